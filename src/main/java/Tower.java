/*
 * Holds one placed defender's stats, timed buffs and skill slots, and runs its per-frame combat
 * and drawing. It is filled by initFromSquad or initFromFrame, placed with placeAt, and then
 * driven each frame by tick (targeting and firing) and updateVisual (drawing and buff countdown).
 * tick scans BattleScene.enemies for the first valid target and turns to face it. Once actor.done
 * is set, it fires according to attackType: a direct hit, a splash circle, a directional cross or
 * projectiles. Projectiles and soul pickups live in the static pendingShots and pendingPickups
 * vectors, which the static updateShots and updatePickups advance, draw and resolve once per frame
 * for all towers. On-hit skills are rolled per hit and routed through applySkill or
 * applyTargetSkill into BattleScene.applySkillEffect.
 */
import java.util.Vector;

public final class Tower {
    String name;
    byte attackType;
    short upgradeId;
    short attack;
    short attackSpeed;
    short rangeBase;
    short speed;
    short duration;
    short cost;
    short sellPrice;
    boolean fromSquad;
    /**
     * Timed buffs as {value, remaining ticks} pairs; a slot counts only while both are nonzero.
     * Index 0 is added to attackSpeed in the cooldown, 2 to attack, 5 to range, 6 and 10 to the
     * bonus reward, and 7 and 11 to soul pickups.
     */
    short[][] buffs = new short[13][2];
    /**
     * Skill ids of cast type 0, with -1 marking an empty slot; only initFromSquad fills them.
     */
    short[] attackSkills = {-1, -1, -1};
    /**
     * Skill ids rolled after every hit this tower lands, whether direct, area or by projectile; -1
     * marks an empty slot.
     */
    private short[] onHitSkills = {-1, -1, -1, -1, -1};
    /**
     * Ticks left before the next target search; tick counts it down only while the game runs and
     * no menu is open.
     */
    private byte cooldown;
    /**
     * Either this flag or placing lifts the tower to draw order 4000 in updateVisual.
     */
    boolean selected;
    boolean placing;
    // entries: {age, type, x, y, width, height, stepX, stepY, attack, lifetime, target, bonusReward, shooter, image, frame, transform, size}
    static Vector pendingShots = new Vector();
    // entries: {age, x, y, amount, startX, startY}
    static Vector pendingPickups = new Vector();
    Actor actor;
    /**
     * Index into the three ring radii of drawRing. It advances once per call and stays on the last
     * one; placeAt resets it to 0 so the ring grows again.
     */
    int drawStep;
    /**
     * Index into BattleScene.enemies of the current target, or -1. It is kept across ticks while
     * cooldown runs, so firing uses the index found at the last search.
     */
    byte targetIndex = -1;
    /**
     * These four cut calcShot's vertical share, which runs 0..10000, into five bands that pick
     * shot frames 0 to 4.
     */
    private static int thresholdLow = 381;
    private static int thresholdMid = 3087;
    private static int thresholdHigh = 6913;
    private static int maxThreshold = 9620;
    /**
     * Pickup flight step is baseStep + elapsed * stepScale pixels per frame, so 10 frames into the
     * flight it moves 3 + 10 = 13.
     */
    private static int baseStep = 3;
    private static byte stepScale = 1;

    public final void initFromSquad(Squad squad) {
        actor = new Actor(squad.spriteId);
        name = squad.label;
        cost = squad.cost;
        sellPrice = squad.sellPrice;
        attackType = squad.attackType;
        attack = squad.attackPower();
        attackSpeed = squad.attackSpeed;
        // Squad range is stored at three quarters and then halved again by attackRange. A range
        // power of 200 gives rangeBase 150 and an unbuffed attackRange of 75.
        rangeBase = (short) ((squad.rangePower() * 3) / 4);
        speed = squad.speed;
        duration = squad.duration;
        // With no upgrade id, checkBuildState reports -3 before it indexes any upgrade table.
        upgradeId = -1;
        fromSquad = true;
        // Separate write cursors for the two slot arrays; skills keep their order from
        // squad.skills.
        int attackSlot = 0;
        int onHitSlot = 0;
        for (int i = 0; i < squad.skills.length; i++) {
            // Skills above the squad level are dropped. Cast type 0 fills up to 3 attack slots and cast
            // type 1 fills up to 5 on-hit slots; any more of either kind overflow the array.
            if (squad.skills[i] == -1 || GameMain.skills[squad.skills[i]].minLevel > squad.level) continue;
            if (GameMain.skills[squad.skills[i]].castType == 0) {
                attackSkills[attackSlot++] = squad.skills[i];
                continue;
            }
            if (GameMain.skills[squad.skills[i]].castType != 1) continue;
            onHitSkills[onHitSlot++] = squad.skills[i];
        }
    }

    public final void initFromFrame(FrameInfo frame) {
        actor = new Actor(frame.spriteId);
        name = frame.name;
        cost = frame.cost;
        sellPrice = frame.sellPrice;
        attackType = frame.attackType;
        attack = frame.attack;
        attackSpeed = frame.attackSpeed;
        // Same scaling as initFromSquad: a frame rangeBase of 120 is stored as 90, which gives an
        // attackRange of 45.
        rangeBase = (short) ((frame.rangeBase * 3) / 4);
        speed = frame.speed;
        duration = frame.duration;
        // Unlike squad towers, frame towers carry an upgrade target for checkBuildState.
        upgradeId = frame.upgradeId;
        fromSquad = false;
        int onHitSlot = 0;
        // Every non -1 skill id becomes an on-hit skill, in order. More than 5 of them overflow
        // onHitSkills.
        for (int i = 0; i < frame.skillIds.length; i++) {
            if (frame.skillIds[i] == -1) continue;
            onHitSkills[onHitSlot++] = frame.skillIds[i];
        }
    }

    final short attackRange() {
        // The range buff is added before halving, so it counts half. rangeBase 150 with an active
        // buff of 30 gives (150 + 30) / 2 = 90.
        return (short) ((rangeBase + buffValue(5)) / 2);
    }

    private short totalAttack() {
        return (short) (attack + buffValue(2));
    }

    private short buffValue(int buffIndex) {
        // Yields 0 when the slot has no value or its timer has run out, so expired buffs stop
        // counting even before updateVisual clears them.
        return (buffs == null || buffs[buffIndex][0] == 0 || buffs[buffIndex][1] == 0) ? 0 : buffs[buffIndex][0];
    }

    final void setBuff(byte buffIndex, int value, int duration) {
        // a weaker buff does not replace a stronger one that is still running
        boolean placeOk = buffs != null && (buffs[buffIndex][1] <= 0 || buffs[buffIndex][0] <= value);
        if (placeOk) {
            buffs[buffIndex][0] = (short) value;
            // The duration is kept as 24 ticks per unit. updateVisual subtracts gameSpeed per
            // frame, so value 10 for 5 units is 120 ticks, which lasts 60 frames at gameSpeed 2.
            buffs[buffIndex][1] = (short) (duration * 24);
        }
    }

    public final void placeAt(byte state, int col, int row) {
        this.actor.state = this.actor.nextState = state;
        this.actor.direction = 2;
        this.actor.step = 0;
        this.actor.visible = true;
        this.actor.delay = 0;
        // A zero cooldown lets the tower search for a target on its first tick.
        this.cooldown = 0;
        // A freshly placed tower is marked placing, which keeps it drawn in the top layer (order
        // 4000) until the flag is cleared.
        this.placing = true;
        this.actor.x = col;
        this.actor.y = row;
        // Restarts the growing range ring drawn by drawRing.
        this.drawStep = 0;
    }

    final void tick() {
        // Targeting happens only in actor state -1 and while neither paused nor in a menu; firing
        // below is checked on every call regardless.
        if (this.actor.state == -1 && !BattleScene.gamePaused && !BattleScene.menuOpen) {
            if (this.cooldown > 0) {
                --this.cooldown;
            } else if (this.cooldown == 0) {
                // The first enemy in array order that passes canTarget and is in range wins.
                // Leaving the loop without a break falls through to clear targetIndex.
                find_target:
                {
                    if (BattleScene.enemies != null) {
                        for (int i = 0; i < BattleScene.enemies.length; i++) {
                            if (this.canTarget(BattleScene.enemies[i])) {
                                if (this.attackType == 4) {
                                    // Attack type 4 uses a cross-shaped reach, matching the arms
                                    // drawn by drawRing and hit by fireDirectional; the others use
                                    // the circle test in inRange.
                                    if (RenderQueue.pointInCross(BattleScene.enemies[i].sprite.x, BattleScene.enemies[i].sprite.y, this.actor.x, this.actor.y, this.attackRange())) {
                                        this.targetIndex = (byte) i;
                                        break find_target;
                                    }
                                } else if (Tower.inRange(BattleScene.enemies[i].sprite.x, BattleScene.enemies[i].sprite.y, this.actor.x, this.actor.y, this.attackRange())) {
                                    this.targetIndex = (byte) i;
                                    break find_target;
                                }
                            }
                        }
                    }
                    this.targetIndex = -1;
                }
                if (this.targetIndex != -1) {
                    Actor target = BattleScene.enemies[this.targetIndex].sprite;
                    // Ordinary actors map the four results of RenderQueue.directionOf onto facings
                    // 0, 3, 2 and 1, and fall back to 2 for anything else.
                    if (!this.actor.isSpecialType()) {
                        int direction;
                        switch (RenderQueue.directionOf(this.actor.x, this.actor.y, target.x, target.y)) {
                            case 1:
                                direction = 0;
                                break;
                            case 2:
                                direction = 3;
                                break;
                            case 3:
                                direction = 2;
                                break;
                            case 4:
                                direction = 1;
                                break;
                            default:
                                direction = 2;
                                break;
                        }
                        this.actor.direction = direction;
                    } else {
                        // Special actors face along a row or column only. The target's tile center
                        // is compared with the tower position, and a diagonal target prints a
                        // diagnostic and sets facing -1.
                        int targetX = MapView.centerX(target.x);
                        int targetY = MapView.centerY(target.y);
                        int direction;
                        if (targetX == this.actor.x) {
                            direction = targetY > this.actor.y ? 2 : 0;
                        } else if (targetY == this.actor.y) {
                            direction = targetX > this.actor.x ? 1 : 3;
                        } else {
                            System.out.println("x: " + this.actor.x + "   y:: " + this.actor.y);
                            System.out.println("dx: " + targetX + "   dy:: " + targetY);
                            System.out.println("\u67aa\u5175\u83b7\u53d6\u4e0d\u5230\u76ee\u6807");
                            direction = -1;
                        }
                        this.actor.direction = direction;
                    }
                    // Finding a target only sets the next actor state; the shot is released later,
                    // in the block below, once actor.done is true. At gameSpeed 3 the cooldown
                    // integer math gives 24 / 3 = 8, then 8 * 100 / 50 - 3 = 13 ticks for
                    // attackSpeed 50.
                    this.actor.nextState = -3;
                    // Cooldown in ticks is 24 / gameSpeed * 100 / (attackSpeed + speed buff), less a
                    // speed-dependent margin, never below 0. Example: gameSpeed 1, attackSpeed 50, no
                    // buff gives 24 * 100 / 50 - 5 = 43.
                    this.cooldown = (byte) Math.max(24 / BattleScene.gameSpeed * 100 / (short) (this.attackSpeed + this.buffValue(0)) - (BattleScene.gameSpeed == 3 ? 3 : 5), 0);
                }
            }
        }
        // Firing uses whatever targetIndex the last search left behind, and reads the enemy's
        // current position for projectiles.
        if (this.actor.done && this.targetIndex != -1 && !BattleScene.menuOpen) {
            switch (this.attackType) {
                case 1: {
                    byte bulletType = this.typeFromName();
                    // The tower passes itself as shooter so that the projectile carries this
                    // tower's on-hit skills when it lands.
                    this.launch(BattleScene.enemies[this.targetIndex].sprite.x, BattleScene.enemies[this.targetIndex].sprite.y, bulletType, this.targetIndex, this);
                    break;
                }
                case 0: {
                    this.fireSingle();
                    break;
                }
                case 4: {
                    this.fireDirectional();
                    break;
                }
                case 3: {
                    this.fireArea();
                    break;
                }
                case 2: {
                    // For attack type 2, typeFromName yields 0, 2 or 5, all of which updateShots
                    // moves in a straight line.
                    byte bulletType = this.typeFromName();
                    this.launch(BattleScene.enemies[this.targetIndex].sprite.x, BattleScene.enemies[this.targetIndex].sprite.y, bulletType, this.targetIndex, this);
                    int targetX = BattleScene.enemies[this.targetIndex].sprite.x;
                    int targetY = BattleScene.enemies[this.targetIndex].sprite.y;
                    // two extra shots spread to both sides of the target
                    int firstX = 0;
                    int secondX = 0;
                    int firstY = 0;
                    int secondY = 0;
                    // The vector from tower to target. Each side point sits at the target, shifted
                    // across that vector by the other component times |tan(10)|. With the tower at
                    // (0,0) and the target at (100,0), both points keep x = 100 and take y =
                    // -spread and y = +spread.
                    int[] offset = new int[2];
                    offset[0] = targetX - this.actor.x;
                    offset[1] = targetY - this.actor.y;
                    if (targetX > this.actor.x) {
                        if (targetY >= this.actor.y) {
                            if (targetY == this.actor.y) {
                                int spread = (int) Math.abs(offset[0] * Math.tan(10));
                                firstX = targetX;
                                secondX = targetX;
                                firstY = targetY - spread;
                                secondY = targetY + spread;
                            } else {
                                int spreadX = (int) Math.abs(offset[1] * Math.tan(10));
                                int spreadY = (int) Math.abs(offset[0] * Math.tan(10));
                                firstX = targetX + spreadX;
                                firstY = targetY - spreadY;
                                secondX = targetX - spreadX;
                                secondY = targetY + spreadY;
                            }
                        } else {
                            int spreadX = (int) Math.abs(offset[1] * Math.tan(10));
                            int spreadY = (int) Math.abs(offset[0] * Math.tan(10));
                            firstX = targetX - spreadX;
                            firstY = targetY - spreadY;
                            secondX = targetX + spreadX;
                            secondY = targetY + spreadY;
                        }
                    } else if (targetX == this.actor.x) {
                        if (targetY < this.actor.y) {
                            int spread = (int) Math.abs(offset[1] * Math.tan(10));
                            firstX = targetX - spread;
                            secondX = targetX + spread;
                            firstY = targetY;
                            secondY = targetY;
                        } else if (targetY != this.actor.y) {
                            int spread = (int) Math.abs(offset[1] * Math.tan(10));
                            firstX = targetX + spread;
                            secondX = targetX - spread;
                            firstY = targetY;
                            secondY = targetY;
                        }
                    } else if (targetY < this.actor.y) {
                        int spreadX = (int) Math.abs(offset[1] * Math.tan(10));
                        int spreadY = (int) Math.abs(offset[0] * Math.tan(10));
                        firstX = targetX + spreadX;
                        firstY = targetY - spreadY;
                        secondX = targetX - spreadX;
                        secondY = targetY + spreadY;
                    } else if (targetY == this.actor.y) {
                        int spread = (int) Math.abs(offset[0] * Math.tan(10));
                        firstX = targetX;
                        secondX = targetX;
                        firstY = targetY + spread;
                        secondY = targetY - spread;
                    } else {
                        int spreadX = (int) Math.abs(offset[1] * Math.tan(10));
                        int spreadY = (int) Math.abs(offset[0] * Math.tan(10));
                        firstX = targetX - spreadX;
                        firstY = targetY - spreadY;
                        secondX = targetX + spreadX;
                        secondY = targetY + spreadY;
                    }
                    // The side shots pass no shooter, so their records hold shooter index -1 and
                    // never trigger on-hit skills.
                    this.launch(firstX, firstY, bulletType, this.targetIndex, null);
                    this.launch(secondX, secondY, bulletType, this.targetIndex, null);
                    break;
                }
                default:
                    break;
            }
        }
        this.actor.update();
    }

    public static int countValid(int[] values) {
        // -1 separates a missing array from an array with no valid entries, which returns 0.
        if (values == null) {
            return -1;
        }
        int count = 0;
        for (int i = 0; i < values.length; ++i) {
            if (values[i] != -1) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Enemies that check towers are only targetable while near a type-2 tower. Enemies of kind 1 can only be hit by
     * attack types 1 and 2, the towers that fire projectiles.
     */
    private boolean canTarget(Enemy enemy) {
        // Invisible or dead enemies are always rejected.
        if ((enemy.sprite.visible) && !enemy.isDead() && (!enemy.checksTowers || enemy.nearTower)) {
            if (enemy.category == 1 && this.attackType != 2 && this.attackType != 1) {
                return false;
            }
            return true;
        }
        return false;
    }

    private static boolean inRange(int enemyX, int enemyY, int centerX, int centerY, int radius) {
        // The enemy is widened to the full tile around its tile center, so reach is measured to
        // the tile edge. A tile that only grazes the circle still counts.
        int left = MapView.centerX(enemyX) - MapView.tileW / 2;
        int top = MapView.centerY(enemyY) - MapView.tileH / 2;
        int[] rect = new int[4];
        rect[0] = left;
        rect[1] = top;
        rect[2] = MapView.tileW;
        rect[3] = MapView.tileH;
        int[] circle = new int[3];
        circle[0] = centerX;
        circle[1] = centerY;
        circle[2] = radius;
        if (RenderQueue.rectTouchesCircle(rect, circle)) {
            return true;
        }

        return false;
    }

    private static boolean rollFor(UnitTemplate template) {
        // Each on-hit skill rolls on its own, once per hit event, using the template's
        // triggerChance.
        return RenderQueue.rollPercent(template.triggerChance);
    }

    private byte typeFromName() {
        // Picks the projectile type from the attack type and an exact tower name. Attack type 1
        // yields 1, 4 or 6, which home in, and attack type 2 yields 0, 2 or 5, which fly straight.
        switch (this.attackType) {
            case 1: {
                if (this.name.equals("\u82b1\u8363")) {
                    return 6;
                }
                if (this.name.equals("\u743c\u82f1")) {
                    return 4;
                }
                return 1;
            }
            case 2: {
                if (this.name.equals("\u5434\u7528")) {
                    return 2;
                }
                if (this.name.equals("\u674e\u5e08\u5e08")) {
                    return 5;
                }
                return 0;
            }
            default: {
                return 1;
            }
        }
    }

    private void fireDirectional() {
        Vector hits = new Vector();
        int[] area = new int[4];
        // The area reaches attackRange beyond the tile edge on the facing side and is one tile
        // wide. Facing 1 at (100,100) with 32 px tiles and range 60 covers x 116..176 and y
        // 84..116. A facing outside 0..3 leaves a zero-sized area that no enemy can fall inside.
        switch (this.actor.direction) {
            case 0:
                area = new int[]{this.actor.x - MapView.tileW / 2, this.actor.y - MapView.tileH / 2 - this.attackRange(), MapView.tileW, this.attackRange()};
                break;
            case 1:
                area = new int[]{this.actor.x + MapView.tileW / 2, this.actor.y - MapView.tileH / 2, this.attackRange(), MapView.tileH};
                break;
            case 2:
                area = new int[]{this.actor.x - MapView.tileW / 2, this.actor.y + MapView.tileH / 2, MapView.tileW, this.attackRange()};
                break;
            case 3:
                area = new int[]{this.actor.x - MapView.tileW / 2 - this.attackRange(), this.actor.y - MapView.tileH / 2, this.attackRange(), MapView.tileH};
                break;
            default:
                break;
        }
        for (int i = 0; i < BattleScene.enemies.length; i++) {
            if (this.canTarget(BattleScene.enemies[i])) {
                int enemyX = BattleScene.enemies[i].sprite.x;
                int enemyY = BattleScene.enemies[i].sprite.y;
                // Strict bounds on the enemy's point, so an enemy exactly on an edge is missed.
                if (enemyX > area[0] && enemyX < area[0] + area[2] && enemyY > area[1] && enemyY < area[1] + area[3]) {
                    BattleScene.enemies[i].takeDamage(Tower.damageAfterDefense(this.totalAttack(), BattleScene.enemies[i].getDefense()), this.bonusReward(), 21);
                    // Hit indices are collected so that skills run after all damage is dealt and
                    // can see which enemies died.
                    hits.addElement(new int[]{i});
                }
            }
        }

        // Tower-side effects 10 and 11 fire once per enemy this volley killed; other tower-side
        // effects fire once per successful roll. Enemy-side effects go to every hit enemy unless
        // the skill's targetType is 12 and the current target is dead.
        for (int s = 0; s < this.onHitSkills.length; ++s) {
            if (this.onHitSkills[s] != -1 && Tower.rollFor(GameMain.skills[this.onHitSkills[s]])) {
                UnitTemplate skill = GameMain.skills[this.onHitSkills[s]];
                for (int k = 0; k < skill.effectTypes.length; ++k) {
                    if (BattleScene.isTowerEffect(skill.effectTypes[k])) {
                        if (skill.effectTypes[k] == 11 || skill.effectTypes[k] == 10) {
                            for (int h = 0; h < hits.size(); ++h) {
                                int[] hit = (int[]) hits.elementAt(h);
                                if (BattleScene.enemies[hit[0]].hp <= 0) {
                                    Tower.applySkill(this, this.onHitSkills[s], k);
                                }
                            }
                        } else {
                            Tower.applySkill(this, this.onHitSkills[s], k);
                        }
                    } else if (GameMain.skills[this.onHitSkills[s]].targetType != 12 || !BattleScene.enemies[this.targetIndex].isDead()) {
                        for (int h = 0; h < hits.size(); h++) {
                            int[] hit = (int[]) hits.elementAt(h);
                            BattleScene.applySkillEffect(this.onHitSkills[s], this, false, null, hit, (short) k);
                        }
                    }
                }
            }
        }
    }

    /**
     * Hits every targetable enemy whose tile touches the attack circle around the tower, dealing
     * damage kind 1 in place of the 21 used by the direct and directional attacks.
     */
    private void fireArea() {
        Vector hits = new Vector();
        for (int i = 0; i < BattleScene.enemies.length; i++) {
            if (this.canTarget(BattleScene.enemies[i])) {
                int left = MapView.centerX(BattleScene.enemies[i].sprite.x) - MapView.tileW / 2;
                int top = MapView.centerY(BattleScene.enemies[i].sprite.y) - MapView.tileH / 2;
                if (BattleScene.enemies[i].sprite.visible && !BattleScene.enemies[i].isDead()
                        && RenderQueue.rectTouchesCircle(new int[]{left, top, MapView.tileW, MapView.tileH}, new int[]{this.actor.x, this.actor.y, this.attackRange()})) {
                    BattleScene.enemies[i].takeDamage(Tower.damageAfterDefense(this.totalAttack(), BattleScene.enemies[i].getDefense()), this.bonusReward(), 1);
                    hits.addElement(new int[]{i});
                }
            }
        }

        for (int s = 0; s < this.onHitSkills.length; ++s) {
            if (this.onHitSkills[s] != -1 && Tower.rollFor(GameMain.skills[this.onHitSkills[s]])) {
                UnitTemplate skill = GameMain.skills[this.onHitSkills[s]];
                for (int k = 0; k < skill.effectTypes.length; ++k) {
                    // Unlike fireDirectional, enemy-side effects here skip enemies the volley
                    // already killed.
                    if (!BattleScene.isTowerEffect(skill.effectTypes[k])) {
                        for (int h = 0; h < hits.size(); h++) {
                            int[] hit = (int[]) hits.elementAt(h);
                            if (BattleScene.enemies[hit[0]].hp > 0) {
                                BattleScene.applySkillEffect(this.onHitSkills[s], this, false, null, hit, (short) k);
                            }
                        }
                    } else if (skill.effectTypes[k] == 11 || skill.effectTypes[k] == 10) {
                        for (int h = 0; h < hits.size(); h++) {
                            int[] hit = (int[]) hits.elementAt(h);
                            if (BattleScene.enemies[hit[0]].hp <= 0) {
                                Tower.applySkill(this, this.onHitSkills[s], k);
                            }
                        }
                    } else {
                        Tower.applySkill(this, this.onHitSkills[s], k);
                    }
                }
            }
        }
    }

    private void fireSingle() {
        // The damage goes to the stored target only. Enemy-side skill effects go through
        // applyTargetSkill, which checks again that the target is alive, visible and matching.
        BattleScene.enemies[this.targetIndex].takeDamage(Tower.damageAfterDefense(this.totalAttack(), BattleScene.enemies[this.targetIndex].getDefense()), this.bonusReward(), 21);
        for (int i = 0; i < this.onHitSkills.length; i++) {
            if (this.onHitSkills[i] != -1) {
                if (Tower.rollFor(GameMain.skills[this.onHitSkills[i]])) {
                    UnitTemplate skill = GameMain.skills[this.onHitSkills[i]];
                    for (int k = 0; k < skill.effectTypes.length; k++) {
                        if (BattleScene.isTowerEffect(skill.effectTypes[k])) {
                            if (skill.effectTypes[k] == 11 || (skill.effectTypes[k] == 10)) {
                                if (BattleScene.enemies[this.targetIndex].hp <= 0) {
                                    Tower.applySkill(this, this.onHitSkills[i], k);
                                }
                            } else {
                                Tower.applySkill(this, this.onHitSkills[i], k);
                            }
                        } else {
                            Tower.applyTargetSkill(this, this.onHitSkills[i], k, this.targetIndex);
                        }
                    }
                }
            }
        }
    }

    private void launch(int targetX, int targetY, int bulletType, int targetIdx, Tower shooter) {
        int stepX;
        int stepY;
        int steps;
        // The dominant axis advances 15 px per tick, and the other axis is scaled so that both
        // arrive together. From (0,0) to (100,40), steps = 100 / 15 = 6 and stepY = 40 / 6 = 6, so
        // the shot ends near (90,36), short because of integer division. steps is never below 1.
        if (Math.abs(targetX - this.actor.x) >= Math.abs(targetY - this.actor.y)) {
            if (targetX - this.actor.x >= 0) {
                stepX = 15;
            } else {
                stepX = -15;
            }

            steps = Math.max(Math.abs((targetX - this.actor.x) / stepX), 1);
            stepY = (targetY - this.actor.y) / steps;
        } else {
            if (targetY - this.actor.y >= 0) {
                stepY = 15;
            } else {
                stepY = -15;
            }

            steps = Math.max(Math.abs((targetY - this.actor.y) / stepY), 1);
            stepX = (targetX - this.actor.x) / steps;
        }

        int imageId = 0;
        int iconSize = 0;
        // Sprite sheet and square frame size per bullet type; any other type keeps image 0 and
        // size 0.
        switch (bulletType) {
            case 0: {
                imageId = 26;
                iconSize = 24;
                break;
            }
            case 1: {
                imageId = 12;
                iconSize = 24;
                break;
            }
            case 2: {
                imageId = 28;
                iconSize = 15;
                break;
            }
            case 4: {
                imageId = 17;
                iconSize = 24;
                break;
            }
            case 5: {
                imageId = 29;
                iconSize = 24;
                break;
            }
            case 6: {
                imageId = 16;
                iconSize = 28;
                break;
            }
            default:
                break;
        }

        // The shooter is stored as the index of the first tower standing at the same position; no
        // shooter, or no match, keeps -1.
        int shooterIndex = -1;
        if (shooter != null) {
            for (int i = 0; i < BattleScene.towers.length; i++) {
                if (BattleScene.towers[i] == null ||
                        BattleScene.towers[i].actor.x != shooter.actor.x ||
                        BattleScene.towers[i].actor.y != shooter.actor.y) {
                    continue;
                }
                shooterIndex = i;
                break;
            }
        }

        byte[] shotFrame = Tower.calcShot(this.actor.x, this.actor.y, targetX, targetY);
        // The shot starts 12 px above the tower with a 30 by 30 hit box. Its lifetime is the step
        // count, which updateShots compares with its age to expire straight shots.
        int[] shot = new int[17];
        shot[0] = 0;
        shot[1] = bulletType;
        shot[2] = this.actor.x;
        shot[3] = this.actor.y - 12;
        shot[4] = 30;
        shot[5] = 30;
        shot[6] = stepX;
        shot[7] = stepY;
        shot[8] = this.totalAttack();
        shot[9] = steps;
        shot[10] = targetIdx;
        shot[11] = this.bonusReward();
        shot[12] = shooterIndex;
        shot[13] = imageId;
        shot[14] = shotFrame[0];
        shot[15] = shotFrame[1];
        shot[16] = iconSize;
        Tower.pendingShots.addElement(shot);
    }

    static byte[] calcShot(int fromX, int fromY, int toX, int toY) {
        byte[] result = new byte[2];
        // A zero distance returns frame 0 with transform 0.
        int distanceSq = (toX - fromX) * (toX - fromX) + (toY - fromY) * (toY - fromY);
        if (distanceSq == 0) {
            return result;
        }

        // share of the vertical component, scaled to 10000
        int verticalShare = (toY - fromY) * (toY - fromY) * 10000 / distanceSq;
        // With dx 30 and dy 40, the distance squared is 2500 and the share is 1600 * 10000 / 2500
        // = 6400. That falls between thresholdMid and thresholdHigh, so the frame is 2.
        if (verticalShare >= maxThreshold) {
            result[0] = 4;
        } else if (verticalShare >= thresholdHigh) {
            result[0] = 3;
        } else if (verticalShare >= thresholdMid) {
            result[0] = 2;
        } else if (verticalShare >= thresholdLow) {
            result[0] = 1;
        } else {
            result[0] = 0;
        }

        byte direction = RenderQueue.directionOf(fromX, fromY, toX, toY);
        // The transform comes from the quadrant. The flattest frame only tells directions 1 and 4
        // from the rest, the steepest only 1 and 2 from the rest, and the middle frames map the
        // four directions to 0, 1, 3 and 2.
        switch (result[0]) {
            case 0: {
                result[1] = direction == 1 || direction == 4 ? (byte) 0 : (byte) 1;
                break;
            }
            case 4: {
                result[1] = direction == 1 || direction == 2 ? (byte) 0 : (byte) 2;
                break;
            }
            default: {
                switch (direction) {
                    case 1: {
                        result[1] = 0;
                        break;
                    }
                    case 2: {
                        result[1] = 1;
                        break;
                    }
                    case 3: {
                        result[1] = 3;
                        break;
                    }
                    case 4: {
                        result[1] = 2;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
        }
        return result;
    }

    public static void updateShots() {
        if (Tower.pendingShots == null) {
            return;
        }
        // After a removal, the index steps back so that the element shifted into slot i is not
        // skipped.
        for (int i = 0; i < Tower.pendingShots.size(); i++) {
            int[] shot = (int[]) Tower.pendingShots.elementAt(i);
            switch (shot[1]) {
                // Straight shots move by their fixed step and expire when their age reaches their
                // lifetime. They hit the first visible, living enemy whose 40 px box overlaps
                // them, which need not be the aimed target, and are removed at once.
                case 0:
                case 2:
                case 5: {
                    if (!BattleScene.gamePaused && !BattleScene.menuOpen) {
                        shot[2] += shot[6];
                        shot[3] += shot[7];
                    }
                    Tower.drawIcon(shot[13], shot[14], shot[15], shot[16], shot[2], shot[3]);
                    if (shot[0] >= shot[9]) {
                        Tower.pendingShots.removeElementAt(i);
                        i--;
                        continue;
                    }
                    for (int e = 0; e < BattleScene.enemies.length; ++e) {
                        if (BattleScene.enemies[e].sprite.visible && !BattleScene.enemies[e].isDead()
                                && RenderQueue.rectsOverlap(shot[2] - shot[4] / 2, shot[3] + shot[5] / 2, shot[4], shot[5], BattleScene.enemies[e].sprite.x - 20, BattleScene.enemies[e].sprite.y + 20, 40, 40)) {
                            // Shots carry the attack and reward captured at launch, so buffs that
                            // change in flight do not affect them.
                            BattleScene.enemies[e].takeDamage(Tower.damageAfterDefense(shot[8], BattleScene.enemies[e].getDefense()), shot[11], 24);
                            // A shooter slot that has since emptied still lets the shot deal
                            // damage, but no skills run.
                            if (shot[12] != -1 && BattleScene.towers[shot[12]] != null) {
                                for (int s = 0; s < BattleScene.towers[shot[12]].onHitSkills.length; ++s) {
                                    if (BattleScene.towers[shot[12]].onHitSkills[s] != -1
                                            && Tower.rollFor(GameMain.skills[BattleScene.towers[shot[12]].onHitSkills[s]])) {
                                        UnitTemplate skill = GameMain.skills[BattleScene.towers[shot[12]].onHitSkills[s]];
                                        for (int k = 0; k < skill.effectTypes.length; ++k) {
                                            if (BattleScene.isTowerEffect(skill.effectTypes[k])) {
                                                if (skill.effectTypes[k] != 11 && skill.effectTypes[k] != 10 || BattleScene.enemies[e].hp <= 0) {
                                                    Tower.applySkill(BattleScene.towers[shot[12]], BattleScene.towers[shot[12]].onHitSkills[s], k);
                                                }
                                            } else {
                                                Tower.applyTargetSkill(BattleScene.towers[shot[12]], BattleScene.towers[shot[12]].onHitSkills[s], k, e);
                                            }
                                        }
                                    }
                                }
                            }

                            Tower.pendingShots.removeElementAt(i);
                            --i;
                            break;
                        }
                    }
                    break;
                }
                // Homing shots ignore their lifetime and chase enemies[shot[10]] until they are
                // within 20 px on both axes.
                case 1:
                case 4:
                case 6: {
                    if (BattleScene.enemies[shot[10]].sprite.x == shot[2] && BattleScene.enemies[shot[10]].sprite.y == shot[3]) {
                        break;
                    }
                    // homing step of at most 20 towards the target; next[2] == 1 once it is reached
                    int currentX = shot[2];
                    int currentY = shot[3];
                    int dx = BattleScene.enemies[shot[10]].sprite.x - currentX;
                    int dy = BattleScene.enemies[shot[10]].sprite.y - currentY;
                    int[] next = new int[3];
                    next[0] = currentX;
                    next[1] = currentY;
                    // Within 20 px on each axis the shot snaps onto the target and is marked as
                    // arrived. Otherwise the major axis moves 20 and the minor axis moves in
                    // proportion. With dx = 100 and dy = 50, it moves +20 and +10.
                    if (Math.abs(dx) <= 20 && Math.abs(dy) <= 20) {
                        next[0] += dx;
                        next[1] += dy;
                        next[2] = 1;
                    } else if (Math.abs(dx) >= Math.abs(dy)) {
                        if (dx > 0) {
                            next[0] += 20;
                            next[1] += dy * 20 / dx;
                            next[2] = -1;
                        } else if (dx < 0) {
                            next[0] -= 20;
                            next[1] -= dy * 20 / dx;
                            next[2] = -1;
                        }
                    } else if (dy > 0) {
                        next[1] += 20;
                        next[0] += dx * 20 / dy;
                        next[2] = -1;
                    } else if (dy < 0) {
                        next[1] -= 20;
                        next[0] -= dx * 20 / dy;
                        next[2] = -1;
                    }
                    if (!BattleScene.gamePaused && !BattleScene.menuOpen) {
                        shot[2] = next[0];
                        shot[3] = next[1];
                    }
                    Tower.drawIcon(shot[13], shot[14], shot[15], shot[16], shot[2], shot[3]);
                    if (next[2] == 1) {
                        // An arrived shot whose target has died or vanished is removed without
                        // dealing damage.
                        if (BattleScene.enemies[shot[10]].sprite.visible && !BattleScene.enemies[shot[10]].isDead()) {
                            BattleScene.enemies[shot[10]].takeDamage(Tower.damageAfterDefense(shot[8], BattleScene.enemies[shot[10]].getDefense()), shot[11], 23);
                            if (shot[12] != -1 && BattleScene.towers[shot[12]] != null) {
                                for (int s = 0; s < BattleScene.towers[shot[12]].onHitSkills.length; ++s) {
                                    if (BattleScene.towers[shot[12]].onHitSkills[s] != -1
                                            && Tower.rollFor(GameMain.skills[BattleScene.towers[shot[12]].onHitSkills[s]])) {
                                        UnitTemplate skill = GameMain.skills[BattleScene.towers[shot[12]].onHitSkills[s]];
                                        for (int k = 0; k < skill.effectTypes.length; ++k) {
                                            if (BattleScene.isTowerEffect(skill.effectTypes[k])) {
                                                if (skill.effectTypes[k] != 11 && skill.effectTypes[k] != 10 || BattleScene.enemies[shot[10]].hp <= 0) {
                                                    Tower.applySkill(BattleScene.towers[shot[12]], BattleScene.towers[shot[12]].onHitSkills[s], k);
                                                }
                                            } else {
                                                Tower.applyTargetSkill(BattleScene.towers[shot[12]], BattleScene.towers[shot[12]].onHitSkills[s], k, shot[10]);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        Tower.pendingShots.removeElementAt(i);
                        i--;
                    }
                    break;
                }
                default:
                    break;
            }
            // Age counts only unpaused frames, so pauses do not shorten a straight shot's flight.
            if (!BattleScene.gamePaused && !BattleScene.menuOpen) {
                ++shot[0];
            }
        }
    }

    private static void drawIcon(int imageId, int frameIdx, int transform, int size, int x, int y) {
        // Draws the frameIdx-th square of the sheet centered horizontally on x, at depth 2000.
        RenderQueue.queueImageRegion(0, imageId, x - size / 2, y + size / 2, frameIdx * size, 0, size, size, (byte) 2, (byte) transform, 2000);
    }

    private static void applySkill(Tower tower, int skillId, int effectIndex) {
        UnitTemplate skill = GameMain.skills[skillId];
        // Tower-side effects go to the towers chosen by findTargets and pass no enemy list.
        int[] targets = Tower.findTargets(skill, tower);
        BattleScene.applySkillEffect(skill.id, tower, true, targets, null, (short) effectIndex);
    }

    private static void applyTargetSkill(Tower tower, int skillId, int effectIndex, int enemyIndex) {
        UnitTemplate skill = GameMain.skills[skillId];
        // Target type 8 hands every enemy index to the effect, with no alive or visible check.
        if (skill.targetType == 8) {
            if (BattleScene.enemies == null) {
                return;
            }

            int[] targets = new int[BattleScene.enemies.length];
            int count = 0;
            for (int i = 0; i < BattleScene.enemies.length; i++) {
                targets[count] = i;
                ++count;
            }

            BattleScene.applySkillEffect(skill.id, tower, false, null, targets, (short) effectIndex);
            return;
        }

        if (BattleScene.enemies[enemyIndex].hp > 0 && BattleScene.enemies[enemyIndex].sprite.visible
                && BattleScene.matchesTarget(skill.targetType, enemyIndex, tower)) {
            int[] targets = new int[1];
            targets[0] = enemyIndex;
            BattleScene.applySkillEffect(skill.id, tower, false, null, targets, (short) effectIndex);
        }
    }

    public static void updatePickups() {
        if (Tower.pendingPickups == null) {
            return;
        }
        for (int i = 0; i < Tower.pendingPickups.size(); i++) {
            int[] entry = (int[]) Tower.pendingPickups.elementAt(i);
            int entryX = entry[1];
            int entryY = entry[2];
            byte towerIndex = -1;
            // A pickup is claimed by the first attack-type-2 tower whose reach covers its point;
            // otherwise it only drifts.
            for (int t = 0; t < BattleScene.towers.length; t++) {
                if (BattleScene.towers[t] != null && BattleScene.towers[t].attackType == 2
                        && Tower.inRange(entryX, entryY, BattleScene.towers[t].actor.x, BattleScene.towers[t].actor.y, BattleScene.towers[t].attackRange())) {
                    towerIndex = (byte) t;
                    break;
                }
            }

            // Unclaimed pickups rise 1 px per unpaused frame and disappear once 24 frames old.
            if (towerIndex == -1) {
                if (!BattleScene.gamePaused && !BattleScene.menuOpen) {
                    --entry[2];
                }

                if (entry[0] >= 24) {
                    Tower.pendingPickups.removeElementAt(i);
                    --i;
                    continue;
                }
            } else {
                // Collection needs an exact position match, which the final snap of the flight
                // below provides on the previous frame.
                if (BattleScene.towers[towerIndex].actor.x == entry[1] && BattleScene.towers[towerIndex].actor.y == entry[2]) {
                    Tower tower = BattleScene.towers[towerIndex];
                    // Adds the pickup amount plus the tower's buff 11 value, and buff 7's value
                    // too while buff 7 is active.
                    BattleScene.soulCount += entry[3] + ((tower.buffs[7][0] != 0 && tower.buffs[7][1] != 0) ? (short) (tower.buffs[7][0] + tower.buffs[11][0]) : tower.buffs[11][0]);
                    BattleScene.soulsChanged = false;
                    Tower.pendingPickups.removeElementAt(i);
                    // Returning ends this frame's pass, so later pickups are not moved or drawn
                    // until the next frame.
                    return;
                }

                if (!BattleScene.gamePaused && !BattleScene.menuOpen) {
                    --entry[2];
                }

                // After a 24-frame float, the pickup flies toward the tower, snapping onto it when
                // within one step. Step 13 with dx 50 and dy 20 moves it +13 and +5.
                if (entry[0] >= 24 && !BattleScene.gamePaused && !BattleScene.menuOpen) {
                    // move towards the collecting tower, speeding up over time
                    int fromX = entry[1];
                    int fromY = entry[2];
                    int elapsed = entry[0] - 24;
                    int dx = BattleScene.towers[towerIndex].actor.x - fromX;
                    int dy = BattleScene.towers[towerIndex].actor.y - fromY;
                    int step = Tower.baseStep + elapsed * Tower.stepScale;
                    int[] next = new int[2];
                    next[0] = fromX;
                    next[1] = fromY;
                    if (Math.abs(dx) <= step && Math.abs(dy) <= step) {
                        next[0] += dx;
                        next[1] += dy;
                    } else if (Math.abs(dx) >= Math.abs(dy)) {
                        if (dx > 0) {
                            next[0] += step;
                            next[1] += step * dy / dx;
                        } else if (dx < 0) {
                            next[0] -= step;
                            next[1] -= step * dy / dx;
                        }
                    } else if (dy > 0) {
                        next[1] += step;
                        next[0] += step * dx / dy;
                    } else if (dy < 0) {
                        next[1] -= step;
                        next[0] -= step * dx / dy;
                    }

                    entry[1] = next[0];
                    entry[2] = next[1];
                }
            }

            int currentX = entry[1];
            int currentY = entry[2];
            int startX = entry[4];
            int startY = entry[5];
            // The drawn region shrinks as the pickup closes in. Under one third of the start
            // distance (squared under 1/9) it uses the second region, under two thirds (4/9) the
            // third, and otherwise the full first one. For a start distance squared of 900, the
            // cutoffs are 100 and 400.
            byte[] frame = {0, 0, 32, 41};
            if (towerIndex != -1) {
                int towerX = BattleScene.towers[towerIndex].actor.x;
                int towerY = BattleScene.towers[towerIndex].actor.y;
                int fullDistanceSq = (startX - towerX) * (startX - towerX) + (startY - towerY) * (startY - towerY);
                int distanceSq = (currentX - towerX) * (currentX - towerX) + (currentY - towerY) * (currentY - towerY);
                if (distanceSq < fullDistanceSq / 9) {
                    frame = new byte[]{32, 0, 27, 41};
                } else if (distanceSq >= fullDistanceSq / 9 && distanceSq < (fullDistanceSq << 2) / 9) {
                    frame = new byte[]{59, 0, 23, 41};
                }
            }

            RenderQueue.queueImageFromBytes(0, 18, entry[1], entry[2] - 20, frame, (byte) 4, (byte) 0, 2000);
            if (!BattleScene.gamePaused && !BattleScene.menuOpen) {
                ++entry[0];
            }
        }
    }

    private short bonusReward() {
        // Buff 10's value always counts, even after its timer ends; buff 6's value counts only
        // while active. Buff 6 at {5,48} and buff 10 at {2,0} give 7.
        if (this.buffs[6][0] == 0) {
            return this.buffs[10][0];
        }

        if (this.buffs[6][1] == 0) {
            return this.buffs[10][0];
        }

        return (short) (this.buffs[6][0] + this.buffs[10][0]);
    }

    private static int damageAfterDefense(int attack, int enemyDefense) {
        // Damage never falls below 5. An attack of 20 against defense 30 deals 5, and 40 against
        // 30 deals 10.
        return Math.max(attack - enemyDefense, 5);
    }

    final void updateVisual() {
        switch (this.actor.state) {
            // State 14 shows the range ring behind the tower at depth 3000.
            case 14: {
                this.drawRing(3000);
            }
            break;
            default:
                break;
        }

        // Offsetting y by 1000 keeps towers sorted by row while staying below the fixed 4000 used
        // for selected or placing towers.
        int order = this.actor.y + 1000;
        // Selected or placing towers draw at a fixed order 4000, above the y-sorted range of the
        // others.
        if (this.selected || this.placing) {
            order = 4000;
        }

        this.actor.draw(order);
        if (this.buffs != null) {
            int activeCount = 0;
            int iconLevel = -1;
            for (int i = 0; i < this.buffs.length; i++) {
                // Active buffs are counted before this frame's countdown. Each one loses gameSpeed
                // ticks per unpaused frame, clamped at 0.
                if (this.buffs[i][0] != 0 && this.buffs[i][1] > 0) {

                    ++activeCount;

                    if (!BattleScene.gamePaused && !BattleScene.menuOpen && this.buffs[i][1] > 0) {
                        this.buffs[i][1] = (short) Math.max(this.buffs[i][1] - BattleScene.gameSpeed, 0);
                    }
                }
            }

            int bigGroup = 4;
            // One active buff shows icon column 0, two or three show column 1, and four or more
            // show column 2. Three active buffs draw the region at x offset 30.
            if (activeCount == 1) {
                iconLevel = 0;
            } else if (activeCount > 1 && activeCount < bigGroup) {
                iconLevel = 1;
            } else if (activeCount >= bigGroup) {
                iconLevel = 2;
            }

            if (iconLevel != -1) {
                RenderQueue.queueImageRegion(0, 10, this.actor.x - 3, this.actor.y - 48, iconLevel * 30, 0, 30, 26, (byte) 0, (byte) 0, this.actor.y + 1000);
            }
        }
    }

    final void drawRing(int depth) {
        int fill = -2130771968;
        int stroke = -65536;
        // The ring grows over three calls. A range of 90 draws at 18, then 45, and then stays at
        // 90.
        int[] steps = new int[]{this.attackRange() / 5, this.attackRange() / 2, this.attackRange()};
        int ringRadius = steps[this.drawStep];
        // Attack type 4 draws four arms, each ringRadius long off a tile side, matching its
        // cross-shaped reach; other types get a filled circle and an outline inset by 1 px.
        if (this.attackType == 4) {
            RenderQueue.queueBar(this.actor.x - MapView.tileW / 2 - ringRadius, this.actor.y - MapView.tileH / 2, ringRadius, MapView.tileH, fill, depth);
            RenderQueue.queueRect(this.actor.x - MapView.tileW / 2 - ringRadius, this.actor.y - MapView.tileH / 2, ringRadius, MapView.tileH, false, (byte) 0, stroke, depth);
            RenderQueue.queueBar(this.actor.x - MapView.tileW / 2, this.actor.y + MapView.tileH / 2, MapView.tileW, ringRadius, fill, depth);
            RenderQueue.queueRect(this.actor.x - MapView.tileW / 2, this.actor.y + MapView.tileH / 2, MapView.tileW, ringRadius, false, (byte) 0, stroke, depth);
            RenderQueue.queueBar(this.actor.x + MapView.tileW / 2, this.actor.y - MapView.tileH / 2, ringRadius, MapView.tileH, fill, depth);
            RenderQueue.queueRect(this.actor.x + MapView.tileW / 2, this.actor.y - MapView.tileH / 2, ringRadius, MapView.tileH, false, (byte) 0, stroke, depth);
            RenderQueue.queueBar(this.actor.x - MapView.tileW / 2, this.actor.y - MapView.tileH / 2 - ringRadius, MapView.tileW, ringRadius, fill, depth);
            RenderQueue.queueRect(this.actor.x - MapView.tileW / 2, this.actor.y - MapView.tileH / 2 - ringRadius, MapView.tileW, ringRadius, false, (byte) 0, stroke, depth);
        } else {
            RenderQueue.queueCircle(this.actor.x, this.actor.y, ringRadius, fill, depth);
            RenderQueue.queueArc(this.actor.x - ringRadius + 1, this.actor.y - ringRadius + 1, (ringRadius << 1) - 2, (ringRadius << 1) - 2, 0, 360, false, (byte) 0, stroke, depth);
        }

        ++this.drawStep;
        if (this.drawStep >= steps.length) {
            this.drawStep = steps.length - 1;
        }
    }

    final byte checkBuildState() {
        // The checks must run in this order, since upgradeId -1 would be an invalid index for the
        // unlock and cost tables. -3 means no upgrade, -4 locked, -1 affordable and -2 too little
        // gold.
        if (this.upgradeId == -1) {
            return -3;
        }

        if (GameMain.towerUnlocks[this.upgradeId] == 0) {
            return -4;
        }

        if (BattleScene.goldCount >= GameMain.soldiers[this.upgradeId].cost) {
            return -1;
        }

        return -2;
    }

    public static int[] findTargets(UnitTemplate unit, Tower source) {
        int cx = 0;
        int cy = 0;
        // Cast type 1 centers the search on the source tower and cast type 0 on the selected tower;
        // any other cast type searches around (0,0).
        if (unit.castType == 1) {
            cx = source.actor.x;
            cy = source.actor.y;
        } else if (unit.castType == 0) {
            cx = BattleScene.towers[BattleScene.selectedTower].actor.x;
            cy = BattleScene.towers[BattleScene.selectedTower].actor.y;
        }

        int[] result;
        int idx;
        int i;
        // Target type 9 returns a single tower index, found by an exact position match at the
        // search center; a source without a buffs array gets null.
        if (unit.targetType == 9) {
            result = new int[1];
            if (source.buffs == null) {
                return null;
            }

            for (i = 0; i < BattleScene.towers.length; ++i) {
                if (BattleScene.towers[i] != null && BattleScene.towers[i].actor.x == cx && BattleScene.towers[i].actor.y == cy) {
                    result[0] = i;
                    return result;
                }
            }

            return result;
        }

        Vector found = new Vector();

        // Other target types collect every existing tower that matches the skill's targetType and
        // whose tile touches a circle of the skill's radius around the center.
        for (i = 0; i < BattleScene.towers.length; ++i) {
            if (BattleScene.towers[i] != null && !BattleScene.matchesTarget(unit.targetType, i, source)) {
                continue;
            }

            if (BattleScene.towers[i] == null) {
                continue;
            }

            int checkX = MapView.centerX(BattleScene.towers[i].actor.x) - MapView.tileW / 2;
            int checkY = MapView.centerY(BattleScene.towers[i].actor.y) - MapView.tileH / 2;
            if (RenderQueue.rectTouchesCircle(new int[]{checkX, checkY, MapView.tileW, MapView.tileH}, new int[]{cx, cy, unit.radius})) {
                int[] entry = new int[1];
                entry[0] = i;
                found.addElement(entry);
            }
        }

        // The indices are copied out in tower-array order; no hits give an empty array, not null.
        result = new int[found.size()];
        idx = 0;

        for (i = 0; i < found.size(); ++i) {
            result[idx] = ((int[]) found.elementAt(i))[0];
            ++idx;
        }

        return result;
    }
}
