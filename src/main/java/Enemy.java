/**
 * Models one enemy walking a waypoint path. init reads base stats from DataLoader.soldierStats by
 * type, scales them for stage and difficulty, and parks an invisible sprite at the path's first
 * point. Each update advances it from entryCoord onto the path and then segment by segment, costs
 * lives at the last waypoint, refreshes nearTower, and pays the reward once hp is gone; render
 * draws it and also ticks timed effects, including damage over time. Damage and effects arrive
 * through takeDamage and setEffect, and feed back into movement and defense through getSpeed and
 * getDefense.
 */
public final class Enemy {
   private int type;
   Actor sprite;
   String name;
   short defense;
   short speed;
   int hp;
   int maxHp;
   private short baseDamage;
   short reward;
   short dropValue;
   boolean boss;
   byte category;
   boolean checksTowers;
   boolean nearTower;
   private byte path;
   private byte waypoint;
   /**
    * activeSpeed drives the current distance formula; targetSpeed is recomputed each update and,
    * when it differs, becomes active only after the distance is rebased.
    */
   private short activeSpeed;
   private short targetSpeed;
   private short ticks;
   private byte hitTimer;
   /**
    * Each row is one effect slot: [0] its strength, [1] its remaining time as seconds*24, counted
    * down by gameSpeed in render; a slot is active only while both are nonzero. Slot 1 lowers
    * speed, 3 lowers defense, 4 deals damage over time.
    */
   short[][] effects = new short[13][2];
   /**
    * Start coordinate on the axis of the first segment; while the sprite is invisible the enemy
    * walks from here to waypoint 0. init does not set it.
    */
   int entryCoord;
   /**
    * Shared by all enemies and recomputed from gameSpeed at the start of every update; e.g.
    * gameSpeed 20 gives 450.
    */
   private static short speedFactor = (short)(225 * BattleScene.gameSpeed / 10);
   static byte entrySpacing = 24;
   // percent multipliers {hp, defense}, indexed by stage tier and difficulty
   private static short[][][] difficultyScale = new short[][][]{
      {{100, 100}, {140, 120}, {200, 150}, {300, 200}},
      {{120, 110}, {170, 135}, {250, 175}, {350, 225}},
      {{140, 120}, {200, 150}, {300, 200}, {400, 250}},
      {{170, 135}, {250, 175}, {350, 225}, {450, 275}},
      {{200, 150}, {300, 200}, {400, 250}, {500, 300}}
   };
   /**
    * Used instead of difficultyScale when soldierStats marks the type as a boss; same
    * [tier][difficulty] layout with a narrower spread.
    */
   private static short[][][] bossScale = new short[][][]{
      {{100, 100}, {130, 120}, {160, 140}, {190, 160}},
      {{115, 110}, {145, 130}, {175, 150}, {205, 170}},
      {{130, 120}, {160, 140}, {190, 160}, {220, 180}},
      {{145, 130}, {175, 150}, {205, 170}, {235, 190}},
      {{160, 140}, {190, 160}, {220, 180}, {250, 200}}
   };
   /**
    * Distance along the current segment (or from entryCoord), derived as distanceBase +
    * ticks*activeSpeed/1000 and reset at every waypoint.
    */
   private int distance;
   private int distanceBase;
   /**
    * Icons of active effects rebuilt each render, at most six; iconIndex picks the one shown,
    * iconTimer counts to 24 between switches, and lastIcon lets a switch skip equal icons.
    */
   private int[] effectIcons;
   private int iconIndex = 0;
   private int iconTimer = 0;
   private int lastIcon = 0;

   final void init(short type, short spriteId, byte path, String name) {
      this.type = type;
      this.name = name;
      this.path = path;
      // soldierStats columns: 0 hp, 1 defense, 2 speed, 3 lives lost at the path end, 4 gold
      // reward, 5 pickup value, 6 boss flag, 7 category, 8 tower-checking flag.
      this.maxHp = DataLoader.soldierStats[this.type][0];
      this.defense = (short)DataLoader.soldierStats[this.type][1];
      this.speed = (short)DataLoader.soldierStats[this.type][2];
      this.baseDamage = (short)DataLoader.soldierStats[this.type][3];
      this.reward = (short)DataLoader.soldierStats[this.type][4];
      this.dropValue = (short)DataLoader.soldierStats[this.type][5];
      this.boss = DataLoader.soldierStats[this.type][6] == 1;
      this.category = (byte)DataLoader.soldierStats[this.type][7];
      this.checksTowers = DataLoader.soldierStats[this.type][8] == 1;
      System.out.println("UI.index_dif_st_cho0000000000000000==========" + GameMenus.selectedDifficulty);
      // difficulty indexes the second level of both scale tables, so it has to be 0 to 3.
      int difficulty = GameMenus.selectedDifficulty;
      int tier;
      // Stages 23 and above use tier 0 here; stage 24 gets its own scaling below from roundCount.
      if (GameMain.currentStage < 23) {
         // Tier by stage: below 4 is 0, 4 to 8 is 1, 9 to 13 is 2, 14 to 17 is 3, 18 to 22 is 4.
         if (GameMain.currentStage >= 18) {
            tier = 4;
         } else if (GameMain.currentStage >= 14) {
            tier = 3;
         } else if (GameMain.currentStage >= 9) {
            tier = 2;
         } else if (GameMain.currentStage >= 4) {
            tier = 1;
         } else {
            tier = 0;
         }
      } else {
         tier = 0;
      }

      short hpScale = difficultyScale[tier][difficulty][0];
      short defenseScale = difficultyScale[tier][difficulty][1];
      if (this.boss) {
         hpScale = bossScale[tier][difficulty][0];
         defenseScale = bossScale[tier][difficulty][1];
      }

      // Integer percent scaling: stage 10 at difficulty 2 gives tier 2 and {250, 175}, so base hp
      // 400 becomes 1000 and defense 20 becomes 35; a boss there uses {175, 150}, giving 700 and
      // 30.
      this.maxHp = this.maxHp * hpScale / 100;
      this.defense = (short)(this.defense * defenseScale / 100);
      this.effects = new short[13][2];
      if (GameMain.currentStage == 24) {
         // On stage 24 hp grows by 105% per roundCount step, and defense and speed rise linearly
         // while reward and drops are halved.
         this.maxHp = Squad.scaleByPercent(this.maxHp, 105, BattleScene.roundCount);
         // e.g. roundCount 7 adds 84 defense and 3 speed, since the division truncates.
         this.defense = (short)(this.defense + BattleScene.roundCount * 12);
         this.speed = (short)(this.speed + BattleScene.roundCount / 2);
         this.reward = (short)(this.reward / 2);
         this.dropValue = (short)(this.dropValue / 2);
      }

      this.hp = this.maxHp;
      // Both speeds start equal, so no rebase happens until the speed actually changes.
      this.activeSpeed = this.targetSpeed = (short)(this.getSpeed() * speedFactor);
      this.ticks = 0;
      this.waypoint = 0;
      // A fresh Actor starts invisible in state -2 at waypoint 0; update treats an invisible enemy
      // as still walking in from entryCoord.
      this.sprite = new Actor(spriteId);
      this.sprite.visible = false;
      this.nearTower = true;
      this.sprite.nextState = -2;
      this.sprite.state = -2;
      this.sprite.x = BattleScene.paths[this.path][this.waypoint][0];
      this.sprite.y = BattleScene.paths[this.path][this.waypoint][1];
      // The direction from waypoint 0 to 1 also decides which axis entryCoord is measured on.
      this.updateDirection();
   }

   final void update() {
      // speedFactor is static, so refreshing it here applies a gameSpeed change to every enemy.
      speedFactor = (short)(225 * BattleScene.gameSpeed / 10);
      this.targetSpeed = (short)(this.getSpeed() * speedFactor);
      // Counts down from the 12 set by takeDamage.
      if (this.hitTimer > 0) {
         --this.hitTimer;
      }

      // Movement runs only while the sprite is in state -2 (the walking state set by init), the
      // scene is neither paused nor locked, triggerOnClear is set and hp is nonzero; otherwise the
      // enemy keeps its position this tick.
      movement:
      if (this.sprite.state == -2 && !BattleScene.gamePaused && !BattleScene.menuOpen && BattleScene.triggerOnClear && this.hp != 0) {
         // The last waypoint ends the path: the enemy costs baseDamage lives and is removed
         // without paying its reward.
         if (this.waypoint >= BattleScene.paths[this.path].length - 1 && !this.isDead()) {
            // reached the end of the path
            BattleScene.lives -= this.baseDamage;
            BattleScene.screenShake = true;
            if (BattleScene.lives <= 0) {
               BattleScene.lives = 0;
               // Stage 23 and stage 24 each have their own ending when lives run out; any other
               // stage opens the lose menu.
               if (GameMain.currentStage == 23) {
                  BattleScene.finishStageSimple();
               } else if (GameMain.currentStage == 24) {
                  int waves = BattleScene.roundCount;
                  int earned = 0;

                  // Sums 1..waves-1, e.g. roundCount 5 gives 1+2+3+4 = 10.
                  for (int wave = 1; wave < waves; ++wave) {
                     earned += wave;
                  }

                  // roundCount is overwritten with the sum before it is credited, so money gains
                  // 10 in that example, not 5.
                  BattleScene.roundCount = earned;
                  GameMain.money += BattleScene.roundCount;
                  GameScreen.setState((byte)1, 0);
                  GameMain.scheduleTask((byte)13);
                  // stageIndex only ever grows here.
                  if (waves - 1 > BattleScene.stageIndex) {
                     BattleScene.stageIndex = waves - 1;
                  }
               } else {
                  BattleScene.showResultMenu();
               }
            }

            // die sets state 13, so the hp check further down does not also pay the reward.
            this.die();
            break movement;
         }

         // restart the distance measurement when the speed changes
         if (this.activeSpeed != this.targetSpeed) {
            // Rebasing keeps the part already walked; without it the new speed would apply to all
            // ticks so far and the sprite would jump. E.g. 10 ticks at 450 give 4, and switching
            // to 225 continues from 4 instead of dropping to 2.
            this.distanceBase = this.distance;
            this.ticks = 0;
            this.activeSpeed = this.targetSpeed;
         }

         ++this.ticks;
         // e.g. activeSpeed 450 after 20 ticks gives 9000/1000 = 9 units.
         this.distance = this.distanceBase + this.ticks * this.activeSpeed / 1000;
         // Direction 0 moves toward smaller y, 2 larger y, 3 smaller x and 1 larger x, as set by
         // updateDirection; a direction of -1 matches no branch and the enemy stays put.
         if (this.sprite.direction == 0) {
            if (this.sprite.visible) {
               // Reaching or passing the next waypoint snaps to it and starts the next segment
               // from distance 0, so any overshoot is dropped.
               if (BattleScene.paths[this.path][this.waypoint][1] - this.distance <= BattleScene.paths[this.path][this.waypoint + 1][1]) {
                  this.sprite.y = BattleScene.paths[this.path][this.waypoint + 1][1];
                  this.nextWaypoint();
                  break movement;
               }

               this.sprite.y = BattleScene.paths[this.path][this.waypoint][1] - this.distance;
            } else {
               // While invisible the target is waypoint 0 itself; arrive makes the sprite visible
               // there.
               if (this.entryCoord - this.distance <= BattleScene.paths[this.path][this.waypoint][1]) {
                  this.sprite.y = BattleScene.paths[this.path][this.waypoint][1];
                  this.arrive();
                  break movement;
               }

               this.sprite.y = this.entryCoord - this.distance;
            }
         }

         if (this.sprite.direction == 2) {
            if (this.sprite.visible) {
               if (BattleScene.paths[this.path][this.waypoint][1] + this.distance >= BattleScene.paths[this.path][this.waypoint + 1][1]) {
                  this.sprite.y = BattleScene.paths[this.path][this.waypoint + 1][1];
                  this.nextWaypoint();
                  break movement;
               }

               this.sprite.y = BattleScene.paths[this.path][this.waypoint][1] + this.distance;
            } else {
               if (this.entryCoord + this.distance >= BattleScene.paths[this.path][this.waypoint][1]) {
                  this.sprite.y = BattleScene.paths[this.path][this.waypoint][1];
                  this.arrive();
                  break movement;
               }

               this.sprite.y = this.entryCoord + this.distance;
            }
         }

         if (this.sprite.direction == 3) {
            if (this.sprite.visible) {
               if (BattleScene.paths[this.path][this.waypoint][0] - this.distance <= BattleScene.paths[this.path][this.waypoint + 1][0]) {
                  this.sprite.x = BattleScene.paths[this.path][this.waypoint + 1][0];
                  this.nextWaypoint();
                  break movement;
               }

               this.sprite.x = BattleScene.paths[this.path][this.waypoint][0] - this.distance;
            } else {
               if (this.entryCoord - this.distance <= BattleScene.paths[this.path][this.waypoint][0]) {
                  this.sprite.x = BattleScene.paths[this.path][this.waypoint][0];
                  this.arrive();
                  break movement;
               }

               this.sprite.x = this.entryCoord - this.distance;
            }
         }

         if (this.sprite.direction == 1) {
            if (this.sprite.visible) {
               if (BattleScene.paths[this.path][this.waypoint][0] + this.distance >= BattleScene.paths[this.path][this.waypoint + 1][0]) {
                  this.sprite.x = BattleScene.paths[this.path][this.waypoint + 1][0];
                  this.nextWaypoint();
               } else {
                  this.sprite.x = BattleScene.paths[this.path][this.waypoint][0] + this.distance;
               }
            } else if (this.entryCoord + this.distance >= BattleScene.paths[this.path][this.waypoint][0]) {
               this.sprite.x = BattleScene.paths[this.path][this.waypoint][0];
               this.arrive();
            } else {
               this.sprite.x = this.entryCoord + this.distance;
            }
         }
      }

      // Only types flagged in soldierStats column 8 refresh nearTower; others keep the true set by
      // init.
      if (this.checksTowers) {
         towerCheck:
         {
            for (int index = 0; index < BattleScene.towers.length; ++index) {
               // Only towers with attackType 2 whose actor is not in state 14 count.
               if (BattleScene.towers[index] != null && BattleScene.towers[index].attackType == 2 && BattleScene.towers[index].actor.state != 14) {
                  // The enemy's footprint is a tile-sized rectangle centred on its map position,
                  // tested against the tower's range circle.
                  int[] bounds = new int[]{MapView.centerX(this.sprite.x) - MapView.tileW / 2, MapView.centerY(this.sprite.y) - MapView.tileH / 2, MapView.tileW, MapView.tileH};
                  int[] range = new int[]{BattleScene.towers[index].actor.x, BattleScene.towers[index].actor.y, BattleScene.towers[index].attackRange()};
                  if (RenderQueue.rectTouchesCircle(bounds, range)) {
                     this.nearTower = true;
                     // Leaving the labelled block skips the false assignment below.
                     break towerCheck;
                  }
               }
            }

            this.nearTower = false;
         }
      }

      this.sprite.update();
      // Catches deaths that takeDamage did not handle, such as damage over time in render; it pays
      // the plain reward without a bonus, and state 13 prevents paying twice.
      if (this.hp <= 0 && this.sprite.state != 13) {
         BattleScene.goldCount += this.reward;
         BattleScene.goldChanged = true;
         this.dropPickup();
         this.die();
      }

      // bonus is cleared after the sprite's own update every tick.
      this.sprite.bonus = 0;
   }

   final void takeDamage(int damage, int bonusReward, int hitEffect) {
      // Hits on an enemy still walking in invisible are ignored entirely.
      if (this.sprite.visible) {
         this.hp -= damage;
         if (this.hp > 0) {
            this.hitTimer = 12;
            ActionQueue.enqueue(this.sprite.x, this.sprite.y - 18, hitEffect, 0, 2000);
         } else if (this.sprite.state != 13) {
            BattleScene.goldCount += this.reward + bonusReward;
            BattleScene.goldChanged = true;
            ActionQueue.enqueue(this.sprite.x, this.sprite.y - 18, 3, 0, 2000);
            ActionQueue.enqueue(this.sprite.x, this.sprite.y - 18, 4, 0, 2000);
            this.dropPickup();
            this.die();
         }
      }
   }

   private void updateDirection() {
      // At the last waypoint nothing changes, so the previous direction stays.
      if (this.waypoint < BattleScene.paths[this.path].length - 1) {
         // -1 remains if the segment is neither horizontal nor vertical.
         this.sprite.direction = -1;
         this.sprite.facing = -1;
         short currentX = BattleScene.paths[this.path][this.waypoint][0];
         short currentY = BattleScene.paths[this.path][this.waypoint][1];
         short nextX = BattleScene.paths[this.path][this.waypoint + 1][0];
         short nextY = BattleScene.paths[this.path][this.waypoint + 1][1];
         // Looks two points ahead to choose facing on vertical segments; near the end it reuses
         // the next point, so afterNextX equals nextX and the second value is chosen.
         short afterNextX = BattleScene.paths[this.path][this.waypoint + 2 > BattleScene.paths[this.path].length - 1 ? this.waypoint + 1 : this.waypoint + 2][0];
         if (currentX == nextX) {
            this.sprite.direction = nextY > currentY ? 2 : 0;
         } else if (currentY == nextY) {
            this.sprite.direction = nextX > currentX ? 1 : 3;
         }

         if (currentY == nextY) {
            this.sprite.facing = nextX > currentX ? 1 : 2;
         } else if (currentX == nextX) {
            if (nextY > currentY) {
               this.sprite.facing = afterNextX > nextX ? 1 : 2;
            } else {
               this.sprite.facing = afterNextX > nextX ? 0 : 3;
            }
         }

      }
   }

   private void arrive() {
      this.sprite.visible = true;
      this.ticks = 0;
      // Clearing distance and base starts the first segment afresh from waypoint 0.
      this.distance = this.distanceBase = 0;
   }

   private void nextWaypoint() {
      ++this.waypoint;
      this.ticks = 0;
      this.distance = this.distanceBase = 0;
      this.updateDirection();
   }

   final void render() {
      // Depth y+1000 makes sprites lower on screen sort in front; the name, effect icon and hp bar
      // use the same depth.
      this.sprite.draw(this.sprite.y + 1000);
      if (this.boss && this.sprite.visible) {
         // animated badge and name label
         byte frame = (byte)(GameScreen.frameCounter % 4);
         // Per-frame x and y offsets of the badge, chosen by frameCounter mod 4.
         byte[][] offsets = new byte[][]{{-13, -15, -19, -24}, {7, 6, 9, 10}};
         RenderQueue.queueImageFromBytes(3, 8, this.sprite.x + offsets[0][frame], this.sprite.y + offsets[1][frame], DataLoader.frameData[8][frame], (byte)2, (byte)0, 0);
         RenderQueue.queueOutlinedString(this.name, this.sprite.x, this.sprite.y - 55, (byte)4, -1398700, -6540030, this.sprite.y + 1000);
      }

      if (!this.isDead() && this.effects != null) {
         // One entry per active effect, -1 for unused slots.
         this.effectIcons = new int[]{-1, -1, -1, -1, -1, -1};
         int iconCount = 0;

         for (int effect = 0; effect < this.effects.length; ++effect) {
            if (this.effects[effect][0] != 0 && this.effects[effect][1] != 0) {
               // Effect time runs only outside pause and menus, shrinking by gameSpeed per frame
               // and never below 0.
               if (!BattleScene.gamePaused && !BattleScene.menuOpen && this.effects[effect][1] > 0) {
                  this.effects[effect][1] = (short)Math.max(this.effects[effect][1] - BattleScene.gameSpeed, 0);
                  switch(effect) {
                     case 4:
                        // damage over time
                        if (this.effects[effect][0] / 24 > 0) {
                           // Each frame costs value/24 times gameSpeed hp, at least gameSpeed:
                           // value 100 at gameSpeed 2 takes 8, value 10 takes 2. hp may reach zero
                           // here, and update then pays and calls die.
                           this.hp -= this.effects[effect][0] / 24 * BattleScene.gameSpeed;
                        } else {
                           this.hp -= 1 * BattleScene.gameSpeed;
                        }
                     default:
                  }
               }

               // Effects 1, 3 and 4 map to icons 0, 2 and 1; any other active effect shows icon 0.
               int icon = 0;
               switch(effect) {
                  case 1:
                     icon = 0;
                     break;
                  case 3:
                     icon = 2;
                     break;
                  case 4:
                     icon = 1;
               }

               this.effectIcons[iconCount] = icon;
               ++iconCount;
            }
         }

         // cycle through the active effect icons
         if (this.iconTimer >= 24) {
            this.iconTimer = 0;

            // Skips entries equal to the icon last shown, wrapping to 0 at the end of the count
            // Tower.countValid reports.
            while(this.effectIcons[this.iconIndex] == this.lastIcon) {
               if (this.iconIndex + 1 >= Tower.countValid(this.effectIcons)) {
                  this.iconIndex = 0;
                  break;
               }

               ++this.iconIndex;
            }
         } else {
            if (!BattleScene.gamePaused && !BattleScene.menuOpen) {
               ++this.iconTimer;
            }

            // Remembered so the next switch moves away from it.
            this.lastIcon = this.effectIcons[this.iconIndex];
         }

         if (Tower.countValid(this.effectIcons) != -1 && Tower.countValid(this.effectIcons) != 0 && this.effectIcons[this.iconIndex] != -1) {
            // Icons are 28x24 cells in one strip, so icon 2 starts at x 56.
            RenderQueue.queueImageRegion(0, 15, this.sprite.x - 3, this.sprite.y - 48, this.effectIcons[this.iconIndex] * 28, 0, 28, 24, (byte)2, (byte)0, this.sprite.y + 1000);
         }
      }

      int depth = this.sprite.y + 1000;
      if (this.hp > 0) {
         // The bar appears only for damaged, living, visible enemies.
         if (this.hp < this.maxHp) {
            if (this.sprite.visible) {
               RenderQueue.queueRect(this.sprite.x - 12, this.sprite.y - 36, 24, 4, true, (byte)0, -16777216, depth);
               // The inner bar scales to 22 px: hp 50 of 200 gives 5 px.
               RenderQueue.queueRect(this.sprite.x - 11, this.sprite.y - 35, 22 * this.hp / this.maxHp, 2, true, (byte)0, -16711936, depth);
            }
         }
      }

   }

   /**
    * Setting effects to null stops all effects, and effectValue and setBonus check for that null.
    */
   private void die() {
      // State 13 is what isDead, update and takeDamage check to treat the enemy as gone.
      this.sprite.nextState = 13;
      this.sprite.state = 13;
      this.sprite.step = 0;
      this.sprite.delay = 0;
      this.hp = 0;
      this.sprite.visible = false;
      this.effects = null;
   }

   private void dropPickup() {
      // Queues a pickup worth dropValue at the death position.
      Tower.pendingPickups.addElement(new int[]{0, this.sprite.x, this.sprite.y, this.dropValue, this.sprite.x, this.sprite.y});
   }

   final boolean isDead() {
      // An enemy drained to 0 by damage over time already counts as dead here before update calls
      // die.
      if (this.sprite.state != 13 && this.hp > 0) {
         return false;
      } else {
         return true;
      }
   }

   private short getSpeed() {
      // An active slow in effect slot 1 is subtracted from the base speed.
      return (short)(this.speed - this.effectValue((byte)1));
   }

   final short getDefense() {
      return (short)(this.defense - this.effectValue((byte)3));
   }

   private short effectValue(byte effect) {
      // Returns 0 after die clears effects, or when the slot's strength or time is zero.
      if (this.effects != null && this.effects[effect][0] != 0 && this.effects[effect][1] != 0) {
         return (this.effects[effect][0]);
      } else {
         return 0;
      }
   }

   final void setEffect(byte effect, int value, int seconds) {
      // A new effect applies only to a visible enemy with effects, and only if the slot has
      // expired or the new value is at least the current one; it then replaces the value and
      // restarts the timer. With an active slow of 30, 20 is ignored while 30 or 40 refreshes it.
      if (this.sprite.visible && this.effects != null && (this.effects[effect][1] <= 0 || this.effects[effect][0] <= value)) {
         this.effects[effect][0] = (short)value;
         this.effects[effect][1] = (short)(seconds * 24);
      }
   }
}
