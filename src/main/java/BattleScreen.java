/*
 * Runs one trial battle and the prize draw that follows a win. startLevel picks a floor row from
 * DataLoader.trialFloors by currentLevel, derives the enemy power, spawns five enemies and the
 * deployed heroes, and preloads their images. Each frame, update moves the actors and sets phase
 * to 1 when every enemy is dead or 0 when every hero is. While no attack is running, update builds
 * up action values to pick an attacker, then walks that attacker's attack through attackStep and
 * applies damage once its animation is done. render queues the map, units, status bars and
 * floating numbers. renderOverlay, advanceRewardPhase and keyPressed share the static stage and
 * timer fields to run the prize draw, so startLevel has to run before update or render.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen {
    /**
     * Holds five entries after spawnEnemies, and none of them is null there; the enemy status-bar
     * rows in render are indexed in step with this array.
     */
    private static Creature[] enemies;     // 敌人列表
    /**
     * Indexed like GameMain.heroList, so hero slot i stands at screen row i and draws status-bar
     * row i.
     */
    private static Creature[] heroes;      // 出战英雄，空位为 null
    private static String levelName;       // 关卡名
    private static byte[] enemyTypes;      // 敌人类型列表
    /**
     * Selects the floor row in startLevel and raises totalPower above that row's base level;
     * keyPressed increments it when a prize is taken.
     */
    static byte currentLevel = 1;  // 当前关卡等级
    private static boolean fighting;       // 战斗标志

    // 攻击队列
    private static Creature[] targets;

    /**
     * Set to the floor's base power plus (currentLevel - baseLevel) * growth, and each enemy is
     * built from one fifth of it.
     */
    private static int totalPower;        //敌人总战力
    /**
     * Read from column 10 of the floor row and drawn by renderOverlay.
     */
    private static short bonus;
    private static byte rank;             //怪物星级
    private static byte baseLevel;        //参考关卡
    private static short growth;           //战力增量
    /**
     * Row of DataLoader.trialFloors chosen by startLevel; spawnEnemies reads that row's columns 5
     * to 9 as enemy types.
     */
    private static byte floorIndex;

    static byte kind;

    /**
     * Paces the result and prize overlay. update sets it to 0 when a result is reached, and
     * renderOverlay compares it against fixed marks (5, 20, 35, 73, 90, 120) to move between
     * stages.
     */
    private static byte timer = 0;

    //奖励界面相关参数
    private static byte stage = 0;

    /**
     * renderOverlay draws slot i's prize number at row 0's entry i plus 24, for example 289 + 24 =
     * 313 for the first slot.
     */
    private short[][] slotPositions = new short[][]{
            {289, 359, 429, 499},
            {314, 366, 422, 474},
            {339, 373, 415, 449},
            {364, 380, 408, 424},
            {389, 387, 401, 399},
            {394, 394, 394, 394},
            {394, 394, 394, 394},
            {389, 387, 401, 399},
            {364, 390, 416, 434},
            {339, 373, 415, 449},
            {314, 366, 422, 474},
            {289, 359, 429, 499},
    };

    /**
     * Prize numbers are drawn at baseY + 25, which is 250.
     */
    private short baseY = 225;
    /**
     * Entry 0 is a gem index into GameMain.gems and GameMain.gemCounts, and entry 1 is the
     * weighted amount (100 to 1000) rolled in advanceRewardPhase.
     */
    private short[] rewardIds = new short[]{
            -1,
            -1
    };
    /**
     * After stage 0 the four slots hold distinct prize codes. renderOverlay shows 1 for code 0,
     * rewardIds[1] for code 1, 20 for code 2, and nothing for any other code.
     */
    private int[] rewardSlots = new int[]{
            -1, -1, -1, -1
    };

    /**
     * Static and package-visible. update itself increments it only across 2 to 9, and resets it to
     * 0 at 11.
     */
    static int attackStep;
    /**
     * Holds enemy index plus 10, so 10 means enemies[0]. Values below 10 are an index into heroes,
     * and -1 is set once a turn finishes.
     */
    private int attackerIndex; // 当前行动敌人的索引加10

    /**
     * Each entry is an int[6] made of value, kind, x, y, animation frame (an index into
     * offsetTable's columns) and draw depth. render draws each entry and removes it after its last
     * frame.
     */
    private Vector effectQueue;

    /**
     * Row 0 is the x offset and row 1 the y offset for each of nine frames, so a floating number
     * rises 43 pixels and holds there for its last frames.
     */
    private static byte[][] offsetTable = new byte[][]{
            {0, 0, 0, 0, 0, 0, 0, 0, 0},
            {-12, -22, -30, -36, -40, -42, -43, -43, -43}
    };
    /**
     * -1 while the fight goes on, 1 once every enemy is dead, and 0 once every hero is dead.
     * update recomputes it each frame.
     */
    private static byte phase = -1;//1为奖励抽取

    /**
     * Only the effect queue and the reward arrays are per instance; the rest of the battle state
     * is static and is filled by startLevel.
     */
    public BattleScreen(GameMain game) {
        this.effectQueue = new Vector();
    }

    /**
     * Leaves the battle for the title: its state is cleared and the title's images come back.
     */
    public final void leave() {
        phase = -1;
        fighting = false;
        // Image group 9 is the one startLevel loads for the battle layout.
        RenderQueue.removeImageGroup(9);
        RenderQueue.loadImageGroup(5);
    }

    /**
     * 关卡加载，战斗场景初始化
     */
    public final void startLevel() {
        int index;
        // Scans from the last row down for the first row whose column 4 is at most currentLevel.
        // For example, with column 4 values 1, 11 and 21 and currentLevel 15, index stops at 1.
        for (index = DataLoader.trialFloors.length - 1; index >= 0; index--) {
            if (currentLevel >= DataLoader.trialFloors[index][4]) {
                break;
            }
        }
        // When currentLevel is below every row's column 4, the loop ends at -1, so row 0 is used
        // instead.
        if (index < 0) {
            index = 0;
            System.out.println("没有找到楼层信息");
        }
        floorIndex = (byte) index;
        // The floor's column 0 is turned into decimal text, which serves as the map name passed to
        // screen.load.
        levelName = "" + DataLoader.trialFloors[floorIndex][0];
        totalPower = DataLoader.trialFloors[floorIndex][1];
        growth = DataLoader.trialFloors[floorIndex][2];
        rank = (byte) DataLoader.trialFloors[floorIndex][3];
        baseLevel = (byte) DataLoader.trialFloors[floorIndex][4];
        bonus = DataLoader.trialFloors[floorIndex][10];

        //总战力公式更新
        totalPower = totalPower + (currentLevel - baseLevel) * growth;

        System.out.println("敌人战力：   " + totalPower);
        // Clears the previous level's target list, since selectTargets fills it again on the first
        // attack.
        targets = null;

        GameMain.screen.load(levelName, levelName);
        // Centres a 480-wide layout horizontally; an 800-wide screen gives an offset of 160.
        MapView.objectXOffset = (MapView.screenWidth - 480) / 2;

        // Must run before preloadUnitImages, which reads the enemies array.
        spawnEnemies();
        spawnHeroes();

        // render draws its panels, bars and floating numbers from group 9.
        RenderQueue.loadImageGroup(9);
        RenderQueue.loadImageGroup(3);

        //预加载顶部弹窗
        RenderQueue.loadSelectedImages(0, new String[]{"33"});

        preloadUnitImages();
        MapView.resetPosition(0, 0);
        // Clears any reward phase and draw left over from the previous level.
        phase = -1;
        stage = 0;
    }

    /**
     * Gathers distinct image names for deployed heroes (-1 an empty slot, -2 a locked one) and for each
     * enemy's sprite id. It then preloads them all at once, so a name that appears twice loads only
     * once.
     */
    private static void preloadUnitImages() {
        // Vector.contains compares with equals, so two units sharing a sprite id add its name only
        // once.
        Vector names = new Vector();

        // A heroList value of 0 or more indexes GameMain.heroes, and negative values are skipped.
        for (int i = 0; i < GameMain.heroList.length; ++i) {
            if (GameMain.heroList[i] >= 0) {
                String name = "" + GameMain.heroes[GameMain.heroList[i]].spriteId;
                if (!names.contains(name)) {
                    names.addElement(name);
                }
            }
        }

        for (int i = 0; i < enemies.length; ++i) {
            String name = "" + enemies[i].spriteId;
            if (!names.contains(name)) {
                names.addElement(name);
            }
        }

        String[] result = new String[names.size()];
        names.copyInto(result);
        RenderQueue.loadSelectedImages(6, result);
    }

    private void spawnEnemies() {
        // The battle always fields five enemies, one per type column of the floor row.
        enemyTypes = new byte[5];
        byte tableTypes[] = new byte[enemyTypes.length];

        for (int i = 0; i < tableTypes.length; i++) {
            tableTypes[i] = (byte) DataLoader.trialFloors[floorIndex][i + 5];
            // A non-zero table value is used as the type; a zero asks RenderQueue.randomUpTo(18)
            // for one.
            enemyTypes[i] = tableTypes[i] == 0 ? (byte) RenderQueue.randomUpTo(18) : tableTypes[i];
            //排除三个依附型Boss
            if (enemyTypes[i] == 12 || enemyTypes[i] == 13 || enemyTypes[i] == 14) {
                // Types 12, 13 and 14, whether from the table or from the roll, become type 0.
                enemyTypes[i] = 0;
            }
        }
        enemies = new Creature[enemyTypes.length];

        //创建怪物信息
        System.out.println("---------------------敌人信息----------------------");
        for (int i = 0; i < enemyTypes.length; i++) {
            System.out.print(i + "号： " + enemyTypes[i]);
            //创建怪物
            enemies[i] = new Creature();
            // Integer division splits the power evenly: a totalPower of 1202 gives each enemy 240,
            // and the remainder is dropped.
            enemies[i].setup(enemyTypes[i], totalPower / 5, rank);
            Actor enemy = enemies[i].actor;

            enemy.x = 255;  //敌人初始位置
            // Rows are 75 apart, so the five enemies stand at y 135, 210, 285, 360 and 435.
            enemy.y = 135 + i * 75;        //敌人默认站位
            enemy.nextState = -4;          //下一状态
            enemy.state = -4;              //当前状态
            enemy.direction = 1;   //朝向
            enemy.visible = true;

            System.out.println("   力：" + enemies[i].power + "   命：" + enemies[i].health + "   防：" +
                    enemies[i].armour + "   闪：" + enemies[i].dodge + "   准：" + enemies[i].accuracy + "   敏：" + enemies[i].agility);
            System.out.println();
        }
    }

    /**
     * Builds a fighter for each hero placed in GameMain.heroList; an empty or locked slot stays
     * null, which the fight counts as dead. The heroes stand opposite the enemies: the other arm
     * of the enemies' position and facing, which is -15 on a 240-wide screen.
     */
    private static void spawnHeroes() {
        // One entry per heroList slot keeps the hero indexes aligned with heroList and with the
        // right-hand status rows.
        heroes = new Creature[GameMain.heroList.length];
        for (int i = 0; i < heroes.length; i++) {
            if (GameMain.heroList[i] >= 0) {
                heroes[i] = new Creature();
                heroes[i].setup(GameMain.heroes[GameMain.heroList[i]]);
                Actor hero = heroes[i].actor;
                // Mirrors the enemies' x = 255 across the screen width, so an 800-wide screen puts
                // heroes at 545.
                hero.x = MapView.screenWidth - 255;
                hero.y = 135 + i * 75;
                hero.nextState = -4;
                hero.state = -4;
                hero.direction = 3;
                hero.visible = true;
            }
        }
    }

    public final void render(Graphics graphics) {
        // Draws only while GameScreen.state is 43; in any other state nothing is queued.
        if (GameScreen.state != 43) {
            return;
        }

        GameMain.screen.render(graphics);

        // Each unit is queued at depth 1000 plus its y, so units order among themselves by row.
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i] != null) {
                enemies[i].actor.draw(1000 + enemies[i].actor.y);
            }
        }

        //顶部窗口
        RenderQueue.queueImageById(9, 0, 0, 0, (byte) 0, (byte) 0, 5000);
        // Two filled rectangles 172 wide and 439 tall, 41 below the scroll top, at the left edge
        // and at x 628.
        RenderQueue.queueRect(MapView.scrollX, MapView.scrollY + 41, 172, 439, true, (byte) 0, 0x8E5C37, 5000);
        RenderQueue.queueRect(MapView.scrollX + 628, MapView.scrollY + 41, 172, 439, true, (byte) 0, 0x8E5C37, 5000);

        //两侧装饰，右侧为翻转
        RenderQueue.queueImageById(9, 1, 172, MapView.screenHeight, (byte) 2, (byte) 0, 5000);
        RenderQueue.queueImageById(9, 1, MapView.screenWidth - 178, MapView.screenHeight, (byte) 2, (byte) 1, 5000);

        //第几关
        RenderQueue.queueNumber(currentLevel, 0, 33, MapView.screenWidth / 2, 30, 10, 0, (byte) 4, 5000);

        //战力总值
        RenderQueue.queueNumber(totalPower, 8, 9, 112, 33, 13, 0, (byte) 2, 5000);
        RenderQueue.queueNumber(0, 8, 9, 712, 33, 13, 0, (byte) 2, 5000);


        //敌人状态栏纵坐标
        int rowY = 70;
        //敌人状态栏横坐标
        int rowX = 5;
        //敌人血条
        for (int i = 0; i < enemies.length; ++i, rowY += 77) {
            //更新血条框
            RenderQueue.queueImageById(9, 2, rowX, rowY, (byte) 0, (byte) 0, 5000);
            if (enemies[i].isDead()) {
                //更新死亡标志
                RenderQueue.queueImageById(9, 5, rowX + 98, rowY + 22, (byte) 0, (byte) 0, 5000);
            } else {
                //更新血条
                int hpWidth = 0x56 * enemies[i].health / enemies[i].maxHealth;
                RenderQueue.queueImageRegion(9, 6, rowX + 3 + (86 - hpWidth), rowY + 40, 0, 0, hpWidth, 8, (byte) 0, (byte) 0, 5000);

                //更新行动条
                int turnWidth = 0x56 * enemies[i].turn / Creature.turnThreshold;
                RenderQueue.queueImageRegion(9, 6, rowX + 3 + (86 - turnWidth), rowY + 58, 0, 8, turnWidth, 8, (byte) 0, (byte) 0, 5000);
            }
        }

        // Hero panels sit 171 from the right edge, and their bars start at rightX + 3, so they
        // shrink toward the left, the mirror of the enemy bars.
        int rightX = MapView.screenWidth - 171;
        int rightY = 70;
        //英雄及其血条、行动条
        for (int i = 0; i < heroes.length; ++i, rightY += 77) {
            if (heroes[i] != null) {
                heroes[i].actor.draw(1000 + heroes[i].actor.y);
                RenderQueue.queueImageById(9, 2, rightX, rightY, (byte) 0, (byte) 0, 5000);
                if (heroes[i].isDead()) {
                    RenderQueue.queueImageById(9, 5, rightX + 98, rightY + 22, (byte) 0, (byte) 0, 5000);
                } else {
                    RenderQueue.queueImageRegion(9, 6, rightX + 3, rightY + 40, 0, 0, 0x56 * heroes[i].health / heroes[i].maxHealth, 8, (byte) 0, (byte) 0, 5000);
                    RenderQueue.queueImageRegion(9, 6, rightX + 3, rightY + 58, 0, 8, 0x56 * heroes[i].turn / Creature.turnThreshold, 8, (byte) 0, (byte) 0, 5000);
                }
            }
        }

        //更新效果队列
        ActionQueue.update();

        for (int i = 0; i < this.effectQueue.size(); ++i) {
            int[] effect;
            // Kinds 0 and 1 draw the stored value as a number; kind 2 draws image 4 of group 9
            // instead. Each one is moved by the offsetTable column for its current frame.
            int type = (effect = (int[]) this.effectQueue.elementAt(i))[1];

            switch (type) {
                case 0:
                    RenderQueue.queueNumber(effect[0], 9, 3,

                            effect[2] + offsetTable[0][effect[4]],
                            effect[3] + offsetTable[1][effect[4]], 10, 0, (byte) 4, effect[5]);
                    break;
                case 1:
                    RenderQueue.queueNumber(effect[0], 9, 3,

                            effect[2] + offsetTable[0][effect[4]],
                            effect[3] + offsetTable[1][effect[4]],
                            10, 0, (byte) 4, effect[5]);
                    break;
                case 2:
                    RenderQueue.queueImageById(9, 4,  //索引 4
                            effect[2] + offsetTable[0][effect[4]],
                            effect[3] + offsetTable[1][effect[4]]
                            , (byte) 4, (byte) 0, effect[5]);
                    break;
                default:
                    break;
            }

            // Each render advances the entry one frame and removes it after the ninth.
            // Decrementing i keeps the element that shifts into slot i from being skipped.
            if (++effect[4] >= offsetTable[0].length) {
                this.effectQueue.removeElementAt(i);
                --i;
            }
        }
    }

    /**
     * The level and bonus numbers are queued on every call; the prize panel only appears in phase
     * 1 once timer has reached 5.
     */
    public final void renderOverlay(int frame) {
        //战报相关
        RenderQueue.queueNumber(currentLevel, 8, 9, 180, 110, 13, 0, (byte) 4, 0);
        RenderQueue.queueNumber(bonus, 8, 9, 146, 364, 13, 0, (byte) 0, 0);

        // Until timer reaches 5, control falls through to the tick at the end, which adds one per
        // 7 values of GameScreen.frameCounter, so the panel appears after a short delay.
        if (timer >= 5 && phase == 1) {
            RenderQueue.queueBar(220, 120, 360, 200, 0xBB000000, 0);
            RenderQueue.queueString("请抽取奖品", 240, 140, (byte) 0, 0xFFFFFF, 0);
            switch (stage) {
                case 1:
                case 6:
                    // Shows the prize under each of the four slots before the shuffle (stage 1)
                    // and again after the final reveal (stage 6).
                    for (int index = 0; index < 4; index++) {
                        switch (rewardSlots[index]) {
                            case 0:
                                RenderQueue.queueNumber(1, 8, 12, slotPositions[0][index] + 24, baseY + 25, 10, 0, (byte) 8, 0);
                                break;
                            case 1:
                                RenderQueue.queueNumber(rewardIds[1], 8, 12, slotPositions[0][index] + 24, baseY + 25, 10, 0, (byte) 8, 0);
                                break;
                            case 2:
                                RenderQueue.queueNumber(20, 8, 12, slotPositions[0][index] + 24, baseY + 25, 10, 0, (byte) 8, 0);
                                break;
                            default:
                                break;
                        }
                        if (stage == 1) {
                            // Past 35, timer jumps to 51, so the shuffle stage counts from 51 to
                            // 73.
                            if (timer > 35) {
                                stage = 2;
                                timer = 51;
                            } else {
                                tickTimer();
                            }
                        }
                        if (stage == 6) {
                            // After the reveal, the reward text stays up until timer passes 120,
                            // then phase becomes 0, which keyPressed treats as the result being
                            // over.
                            if (timer <= 120) {
                                RenderQueue.queueString(rewardText(), 377, 292, (byte) 4, 16777215, 0);
                                tickTimer();
                            } else {
                                phase = 0;
                            }
                        }
                    }
                    return;
                case 2:
                case 3:
                    // In stages 2 and 3 timer rises once per 3 frame-counter values, so 51 to 73
                    // takes 22 ticks.
                    if (GameScreen.frameCounter % 3 == 0) {
                        ++timer;
                    }
                    if (timer == 73) {
                        stage = 4;
                        return;
                    }
                    break;
                case 4:
                    return;
                case 5:
                    // Only slot 0's prize is drawn in stage 5, together with the reward text.
                    for (int index = 0; index < rewardSlots.length; ++index) {
                        if (index == 0) {
                            RenderQueue.queueString(rewardText(), 377, 292, (byte) 4, 16777215, 0);
                            switch (rewardSlots[index]) {
                                case 0:
                                    RenderQueue.queueNumber(1, 8, 12, slotPositions[0][index] + 24, baseY + 25, 10, 0, (byte) 8, 0);
                                    break;
                                case 1:
                                    RenderQueue.queueNumber(rewardIds[1], 8, 12, slotPositions[0][index] + 24, baseY + 25, 10, 0, (byte) 8, 0);
                                    break;
                                case 2:
                                    RenderQueue.queueNumber(20, 8, 12, slotPositions[0][index] + 24, baseY + 25, 10, 0, (byte) 8, 0);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    if (GameScreen.frameCounter % 3 == 0) {
                        ++timer;
                    }
                    // Stage 5 starts at 73, so 17 more ticks lead to stage 6 at 90.
                    if (timer == 90) {
                        stage = 6;
                        break;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // Outside the prize panel, timer climbs to 20 and stops there.
        if (timer < 20) {
            tickTimer();
        }
    }

    private String rewardText() {
        // Wraps the name of the gem at index rewardIds[0] in fixed text; rewardIds[0] must already
        // be set by stage 0.
        return "\u83B7\u5F97" + GameMain.gems[rewardIds[0]].name + "\u4E00\u9897";
    }

    private static void tickTimer() {
        // Adds at most one per frame-counter value that is a multiple of 7.
        if (GameScreen.frameCounter % 7 == 0) {
            ++timer;
        }
    }

    public final void update() {
        // Counts down any screen shake, such as the 5 ticks set when a unit is knocked out.
        GameMain.tickShake();

        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i] != null) {
                enemies[i].actor.update();
            }
        }
        for (int i = 0; i < heroes.length; ++i) {
            if (heroes[i] != null) {
                heroes[i].actor.update();
            }
        }

        // Phase is recomputed from scratch each frame: 1 when every enemy is dead, 0 when every
        // hero is, so the result check below runs once no attack is in progress.
        phase = -1;

        // 敌人是否全部阵亡
        boolean allDead = true;

        for (int i = 0; i < enemies.length; ++i) {
            // A null entry counts as dead here, so only real, living enemies keep the fight going.
            if (enemies[i] != null ? !enemies[i].isDead() : false) {
                allDead = false;
                break;
            }
        }

        if (allDead) {
            phase = 1;
        } else if (countAlive(heroes) == 0) {
            phase = 0;
        }

        // Once a side is wiped out and no attack is mid-way, timer is reset, the screen state and
        // task 43 are set, and the frame ends before any action values build up.
        if (phase != -1 && !fighting) {
            timer = 0;
            GameScreen.setState((byte) 1, 1);
            GameMain.scheduleTask((byte) 43);
            return;
        }

        /////////////////////战斗数据部分///////////////////////////
        ////积攒行动值，选出行动者
        if (!fighting) {
            // Each live enemy adds its agility to its action value, capped at Creature.turnThreshold. The
            // first one in index order to reach the cap takes the turn, and the others do not
            // accumulate further on that frame.
            for (int i = 0; i < enemies.length; ++i) {
                if (enemies[i] != null ? !enemies[i].isDead() : false) {
                    //怪物攻速积攒
                    enemies[i].turn = (short) (enemies[i].turn + enemies[i].agility);
                    //值限制
                    enemies[i].turn = (short) Math.min(enemies[i].turn, Creature.turnThreshold);

                    if (enemies[i].turn >= Creature.turnThreshold) {
                        fighting = true;
                        this.attackerIndex = i + 10;
                        break;
                    }
                }
            }
            // The live heroes then do the same, unless an enemy took the turn.
            for (int i = 0; !fighting && i < heroes.length; ++i) {
                if (heroes[i] != null && !heroes[i].isDead()) {
                    heroes[i].turn = (short) Math.min(heroes[i].turn + heroes[i].agility, Creature.turnThreshold);
                    if (heroes[i].turn >= Creature.turnThreshold) {
                        fighting = true;
                        this.attackerIndex = i;
                    }
                }
            }
        }

        if (fighting) {
            // Damage is applied only once the attacker's animation reports done. An attackerIndex
            // below 10 is a hero.
            Creature attacker = this.attackerIndex >= 10 ? enemies[this.attackerIndex - 10] : heroes[this.attackerIndex];
            if (attacker.actor.done) {
                for (int i = 0; i < targets.length; ++i) {
                    // Targets already dead, for example because an earlier hit in this list killed
                    // them, are skipped.
                    if (!targets[i].isDead()) {
                        Creature target = targets[i];
                        //命中判定
                        if (RenderQueue.rollPercent(attacker.accuracy - target.dodge)) {
                            //暴击判定
                            boolean critical = RenderQueue.rollPercent(attacker.critChance);
                            int damage = 1;
                            // The effect id is passed to ActionQueue below. Type 3 does not use
                            // it, since it queues effects 19 and 0 instead.
                            int effect = 1;

                            switch (attacker.attackType) {
                                case 0:
                                    effect = 21;
                                    damage = damageOf(attacker, targets[i], critical);
                                    break;
                                case 1:
                                    effect = 23;
                                    damage = damageOf(attacker, targets[i], critical);
                                    break;
                                case 2:
                                    effect = 24;
                                    // Type 2 subtracts half the target's armour instead of all of
                                    // it, with a minimum of 1.
                                    damage = Math.max(attacker.power * (critical ? Creature.critPercent : 100) / 100 - targets[i].armour / 2, 1);
                                    break;
                                case 3:
                                    // Type 3 multiplies power by 2.5 and then splits it across
                                    // every target. For example, power 40 against armour 20 with
                                    // 4 targets gives (100 - 20)/4 = 20.
                                    damage = Math.max(rawDamage(attacker.power * 5 / 2, targets[i].armour, critical) / targets.length, 1);
                                    break;
                                case 4:
                                    effect = 21;
                                    // 伤害按目标顺序递减
                                    int divisor = 1;
                                    // Type 4 falls off by target order: the first target takes
                                    // full damage, the second half, and the third a quarter.
                                    switch (i) {
                                        case 0:
                                            divisor = 1;
                                            break;
                                        case 1:
                                            divisor = 2;
                                            break;
                                        case 2:
                                            divisor = 4;
                                            break;
                                        default:
                                            break;
                                    }
                                    damage = Math.max(rawDamage(attacker.power, targets[i].armour, critical) / divisor, 1);
                                    break;
                                default:
                                    break;
                            }
                            // Queues the floating damage number (kind 0) at the target's position.
                            enqueueEffect(damage, 0, targets[i].actor.x, targets[i].actor.y, 2000);
                            if (critical) {
                                // On a critical hit a full-screen red rectangle is queued at depth
                                // 4000, and effect 20 is shown 18 above the target. The side
                                // argument is 1 when an enemy attacks and 0 when a hero does.
                                RenderQueue.queueRect(MapView.scrollX, MapView.scrollY, MapView.screenWidth, MapView.screenHeight, true, (byte) 0, 0xFF0000, 4000);
                                ActionQueue.enqueue(targets[i].actor.x,
                                        targets[i].actor.y - 18, 20,
                                        this.attackerIndex >= 10 ? 1 : 0, 2000);
                            }

                            if (attacker.attackType == 3) {
                                //怪物攻击特效
                                ActionQueue.enqueue(targets[i].actor.x,
                                        targets[i].actor.y, 19, this.attackerIndex >= 10 ? 1 : 0, 2000);
                                ActionQueue.enqueue(targets[i].actor.x,
                                        targets[i].actor.y, 0, this.attackerIndex >= 10 ? 1 : 0, 0);
                            } else {
                                //怪物攻击特效
                                ActionQueue.enqueue(targets[i].actor.x,
                                        targets[i].actor.y - 18, effect, this.attackerIndex >= 10 ? 1 : 0, 2000);
                            }

                            // Health may go below zero here; isDead decides what happens next.
                            targets[i].health -= damage;
                            if (targets[i].isDead()) {
                                // A target that drops to 0 or below is knocked out, and shakeTicks is set
                                // to 5.
                                targets[i].knockOut();
                                GameMain.shakeTicks = 5;
                            } else {
                                // A target that survives is sent to state -7.
                                targets[i].actor.nextState = -7;
                            }
                        } else {
                            // A miss queues a kind-2 entry, which render draws as an image rather
                            // than a number.
                            enqueueEffect(0, 2, targets[i].actor.x, targets[i].actor.y, 2000);
                        }
                    }
                }
            }

            // attackStep steps the attack sequence: 0 picks targets and starts state 17, 1 moves
            // to state -5, 2 to 9 wait, 10 enters state 18, and 11 ends the turn. Attack type 1 waits at
            // step 2 in state -5.
            if (attackStep == 0 && attacker.actor.state != 17) {
                // Targets are taken from the opposite side: heroes for an enemy attacker and
                // enemies for a hero.
                if (this.attackerIndex >= 10) {
                    selectTargets(enemies[this.attackerIndex - 10], heroes);
                } else {
                    selectTargets(heroes[this.attackerIndex], enemies);
                }
                attacker.actor.nextState = 17;
            }

            if (attackStep == 1 && attacker.actor.state != -5) {
                attacker.actor.nextState = -5;
            }

            // From 2 to 9 the step rises once per update, an 8-frame pause before step 10. A
            // type-1 attacker at step 2 keeps getting state -5 and is not advanced here.
            if (attackStep >= 2 && attackStep < 10) {
                if (attackStep == 2 && attacker.attackType == 1) {
                    attacker.actor.nextState = -5;
                } else {
                    ++attackStep;
                }
            }

            if (attackStep == 10 && attacker.actor.state != 18) {
                attacker.actor.nextState = 18;
            }

            // 攻击过程结束，重置行动值
            if (attackStep == 11) {
                // The attacker's action value restarts from 0, so it has to refill before it acts
                // again.
                attacker.turn = 0;
                fighting = false;
                this.attackerIndex = -1;
                attackStep = 0;
            }
        }
    }

    public final void advanceRewardPhase() {
        // Does nothing unless every enemy is dead.
        if (phase != 1) {
            return;
        }

        switch (stage) {
            case 0: {
                int[] slots = new int[4];

                for (int i = 0; i < slots.length; ++i) {
                    slots[i] = -1;
                }

                // 为每个格子随机分配互不重复的奖品
                for (int i = 0; i < 4; ++i) {
                    // Redraws until the pick matches no slot, so the four slots end up with
                    // distinct values.
                    while (slots[i] == -1) {
                        int pick = RenderQueue.randomBetween(0, 3);
                        boolean unique = true;

                        for (int j = 0; j < slots.length; ++j) {
                            if (pick == slots[j]) {
                                unique = false;
                                break;
                            }
                        }

                        if (unique) {
                            slots[i] = pick;
                        }
                    }
                }
                rewardSlots = slots;

                // The gem index is stored in the short array after a byte cast.
                rewardIds[0] = (byte) RenderQueue.randomUpTo(4);
                byte roll;
                // Weighted amount: rolls 0 to 39 give 100, 40 to 69 give 200, 70 to 84 give 300,
                // 85 to 94 give 500, and any other roll gives 1000.
                rewardIds[1] = (roll = (byte) RenderQueue.randomUpTo(99)) >= 0 && roll < 40 ? (short) 100
                        : roll >= 40 && roll < 70 ? (short) 200
                        : roll >= 70 && roll < 85 ? (short) 300
                        : roll >= 85 && roll < 95 ? (short) 500 : (short) 1000;
                System.out.println("初始化奖品完成！！");
                stage = 1;
                return;
            }

            case 2:
                // Each slot swaps with a randomly chosen slot. A swap only moves values around, so
                // the slots stay distinct.
                for (int i = 0; i < rewardSlots.length; ++i) {
                    byte other;
                    if ((other = (byte) RenderQueue.randomBetween(0, 3)) != i) {
                        int swap = rewardSlots[i];
                        rewardSlots[i] = rewardSlots[other];
                        rewardSlots[other] = swap;
                    }
                }
                stage = 3;
                break;

            default:
                break;
        }

    }

    /**
     * Fire draws the prize once the slots are shuffled (stage 4): the gem is counted in
     * GameMain.gemCounts, one per gem, and the level won is passed and saved. Once the result is
     * over (phase 0), fire goes back to the gem screen.
     */
    public final void keyPressed(int key) {
        // Only key code -5 is handled; every other key is ignored.
        if (key != -5) {
            return;
        }
        if (phase == 1 && stage == 4) {
            stage = 5;
            // Counts the gem, moves to the next level and saves, all in one key press, which takes
            // stage 4 to 5 so it cannot repeat.
            ++GameMain.gemCounts[rewardIds[0]];
            ++currentLevel;
            Storage.saveState(0);
        } else if (phase == 0) {
            // After the result, sets the screen state and schedules task 19.
            GameScreen.setState((byte) 1, 1);
            GameMain.scheduleTask((byte) 19);
        }
    }

    /**
     * Never returns less than 1: power 40 against armour 50 gives -10, which is raised to 1.
     */
    private int damageOf(Creature attacker, Creature defender, boolean critical) {
        return Math.max(rawDamage(attacker.power, defender.armour, critical), 1);
    }

    private static int rawDamage(int power, int armour, boolean critical) {
        // A critical hit scales power by Creature.critPercent percent, otherwise by 100 percent, and
        // then subtracts the target's armour. The result can be negative, and callers clamp it to
        // at least 1.
        return (critical ? Creature.critPercent : 100) * power / 100 - armour;
    }

    private void selectTargets(Creature attacker, Creature[] opponents) {
        byte[] slots = null;
        // Targets are chosen by the attacker's attack type: types 0 and 1 take the first live unit,
        // types 2 and 4 take up to three live units in order, and type 3 takes every live unit.
        switch (attacker.attackType) {
            case 0:
                // 针对单个目标
            case 1:
                slots = new byte[1];
                byte first = 0;
                int i = 0;
                while (true) {
                    // With no live opponent, the target falls back to index 0 and a notice is
                    // printed.
                    if (i >= opponents.length) {
                        System.out.println("没有活人！");
                        first = 0;
                        break;
                    }
                    if (opponents[i] != null && !opponents[i].isDead()) {
                        first = (byte) i;
                        break;
                    }
                    i++;
                }
                slots[0] = first;
                break;
            case 2:
            case 4:
                // 最多三个目标
                slots = new byte[Math.min(countAlive(opponents), 3)];

                for (int k = 0; k < slots.length; k++) {
                    slots[k] = -1;
                }
                for (int k = 0; k < opponents.length; k++) {
                    if (opponents[k] != null && !opponents[k].isDead()) {
                        for (int j = 0; j < slots.length; j++) {
                            if (slots[j] == -1) {
                                slots[j] = (byte) k;
                                break;
                            }
                        }
                    }
                }
                break;
            case 3:
                // 所有存活目标
                slots = new byte[countAlive(opponents)];

                for (int k = 0; k < slots.length; k++) {
                    slots[k] = -1;
                }
                for (int k = 0; k < opponents.length; k++) {
                    if (opponents[k] != null && !opponents[k].isDead()) {
                        for (int j = 0; j < slots.length; j++) {
                            if (slots[j] == -1) {
                                slots[j] = (byte) k;
                                break;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

        // Each stored slot index is turned into the opponent object itself, so damage applies to
        // that entry of enemies or heroes.
        targets = new Creature[slots.length];
        for (int k = 0; k < slots.length; k++) {
            // The stored slot indices refer to the opponents array passed in, and targets is
            // rebuilt on every attack.
            targets[k] = opponents[slots[k]];
        }
    }

    /**
     * A null slot counts as not alive, and the count is returned as a byte.
     */
    private static byte countAlive(Creature[] units) {
        byte alive = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null ? !units[i].isDead() : false) {
                alive = (byte) (alive + 1);
            }
        }
        return alive;
    }

    private void enqueueEffect(int value, int kind, int x, int y, int duration) {
        // Each new entry starts at frame 0 with draw depth 2000.
        effectQueue.addElement(new int[]{value, kind, x, y, 0, 2000});
    }
}
