/*
 * Runs one tower-defense battle. loadStage and loadEnemyTypes read the stage settings and enemy
 * table from SceneData. start() then loads the map, sprites and build points and resets the battle
 * counters. After that, update() and paint() are called every frame: update() advances the duel or
 * the waves, towers, enemies, script triggers and camera, and paint() draws the map, the HUD and
 * the panel for the current uiState. keyPressed and keyReleased move uiState between its states.
 * When a stage ends, finishStage scores it, grants rewards and hands off to GameMain. Almost all
 * state is static and shared with Tower, Enemy, SceneData, MapView and GameScreen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BattleScene {
    /**
     * Static reference to the game object; each new BattleScene overwrites it through the
     * constructor.
     */
    private static GameMain game;
    /**
     * Read from stage data. Value 23 sends finishStage through finishStageSimple and bases
     * experience on rounds survived; value 24 makes expPerHero return 0.
     */
    private static byte resultType;
    private static String titleText;
    private static String mapName;
    private static String deckName;
    /**
     * Stage value copied into MapView.weatherMode by start().
     */
    private static byte mapMode;
    /**
     * Gold the player can spend on towers, upgrades and gold-cost skills. Setting goldChanged
     * makes paint draw the counter in the larger style for 3 frames.
     */
    static int goldCount;
    static boolean goldChanged = false;
    static int soulCount;
    static boolean soulsChanged = false;
    /**
     * Starts a 6-frame jitter in paint that moves scrollY by 2 pixels each frame and draws a
     * framed border; paint clears it when done.
     */
    static boolean screenShake = false;
    /**
     * Number of waves spawned so far; spawnWave increments it and the HUD shows it against
     * maxRounds.
     */
    static int roundCount = 0;
    private static int maxRounds;
    /**
     * lives drops as enemies get through; loadStage sets it to maxLives, and healing skills cap it
     * at maxLives.
     */
    static int lives;
    static int maxLives;
    private static int rewardExp;
    /**
     * Loaded from stage data and added to GameMain.money when rewards are computed.
     */
    static int stageIndex;
    /**
     * Best score per stage, indexed by GameMain.currentStage; findUnplayedLevel treats a 0 entry
     * as a stage not yet cleared.
     */
    static int[] bestScores = new int[25];
    static byte[] unitLevels = new byte[25];
    /**
     * Set to 1 for a stage when it is cleared on difficulty 2.
     */
    static byte[] unitStars = new byte[25];
    static int score;
    /**
     * Parallel arrays indexed by the enemy type number stored in a wave entry; enemySprites holds
     * sprite ids as decimal text that is parsed with Integer.parseInt.
     */
    private static short[] enemyTypeIds;
    private static String[] enemyNames;
    private static String[] enemySprites;
    /**
     * Set while a menu, dialog, duel or animation owns the screen; other classes read it.
     */
    static boolean menuOpen;
    static boolean gamePaused;
    /**
     * Enemy routes as [path][node][x or y], filled by setPath with its +12/-12 shift already
     * applied.
     */
    static short[][][] paths;
    /**
     * While set, update checks each frame whether every enemy sprite has reached state -2, and
     * clears the flag once they all have.
     */
    static boolean waitingForEnemies = false;
    /**
     * Every enemy of the current wave, laid out entry by entry in waveQueue order, so each entry's
     * units are contiguous.
     */
    static Enemy[] enemies;
    /**
     * Either 1 or 2, toggled by key 0; the HUD speed button picks its image region from it.
     */
    static byte gameSpeed = 1;
    /**
     * Forty tower slots, where null means empty; the build preview also occupies a slot
     * (previewSlot) until it is confirmed or removed.
     */
    static Tower[] towers;
    private static short extraValue;
    /**
     * Reward ids from stage data, where -1 means none; computeRewards unlocks only those that are
     * still locked.
     */
    private static short perfectRewardId;
    private static short rewardItemId;
    private static short[] rewardHeroIds;
    private static short[] rewardTowerIds;
    /**
     * Running totals of all gold and souls the stage could give: the starting amounts plus every
     * spawned enemy's reward and drop. They divide the score terms.
     */
    private static int totalGold;
    private static int totalSouls;
    static int extraCounter = 0;
    static int extraLimit = 0;
    /**
     * One flag per hero slot in GameMain.heroList. 1 means the hero is on the map, which blocks a
     * second build and earns the hero a share of experience.
     */
    private static byte[] heroPlaced;
    /**
     * Screen mode: 0 free cursor, 1 build menu, 2 stage info, 3 wave banner, 4 tower menu, 5 sell
     * confirm, 6 skill confirm, 7 skill cast, 8 pause menu, 9 result menu, 10 duel. Both paint and
     * keyPressed switch on it.
     */
    static byte uiState = 0;
    static short uiValue;
    static short battleCounter;
    /**
     * Counts down by one on each update while positive.
     */
    static int pauseTicks;
    static boolean overlayVisible;
    static int overlayColor;
    static int overlayDepth;
    /**
     * Pending wave entries as byte[]{enemy type, count, side}. addWave fills it, spawnWave and the
     * wave banner read it, and the banner empties it when it closes.
     */
    private static Vector waveQueue = new Vector();
    /**
     * Frame counters: goldFlashTimer for the gold flash and shakeTimer for the screen jitter.
     */
    private static byte goldFlashTimer = 0;
    private static byte spareTimer = 0;
    private static byte shakeTimer = 0;
    /**
     * Script triggers. Each one, once its condition holds in update, clears itself and fires the
     * single pending script through runScript.
     */
    static boolean triggerOnClear;
    /**
     * Only one script can wait at a time; setScript replaces any earlier one, and runScript clears
     * it after marking it done.
     */
    private static Script pendingScript;
    private static short pendingScriptArg;
    static boolean finishOnScriptEnd;
    public static int rewardExpEach = 0;
    /**
     * rewardExpEach is each placed hero's experience share, and resultFrame is the frame counter
     * when the stage finished.
     */
    public static int resultFrame = 0;
    private static boolean spareFlag = false;
    static short rewardHero;
    static short[] rewardHeroes;
    static short rewardItem;
    static short[] rewardTowers;
    /**
     * How many more times the path markers may reach the end of a path before drawing stops;
     * showPaths sets it to 3.
     */
    private static byte pathHintCount;
    /**
     * One row per shown path: [path id, current node, direction 0 up, 1 right, 2 down, 3 left or
     * -1 at the end, x, y].
     */
    private static short[][] pathMarkers;
    private static short[][][] pathTrails;
    /**
     * While positive, paint counts it down and draws blinking edge arrows toward each marked
     * path's start.
     */
    static int pathArrowTimer;
    static boolean triggerOnCursor;
    static int triggerCursorX;
    static int triggerCursorY;
    /**
     * triggerOnTower fires when a non-preview tower named triggerTowerName stands at these
     * coordinates; triggerOnCursor fires when the cursor reaches triggerCursorX/Y in the build
     * menu.
     */
    static short[] triggerTowerPos = new short[2];
    static String triggerTowerName;
    static boolean triggerOnTower;
    static boolean hintVisible;
    static String hintText;
    static boolean triggerOnTarget;
    static boolean triggerOnStats;
    /**
     * Thresholds for gold, souls and lives; the stats trigger fires only when all three current
     * values are below them.
     */
    static short[] triggerStats = new short[3];
    /**
     * Each row of the summon animation is [x, y, kind 0-2, draw step 0-2, delay frames before it
     * appears].
     */
    private short[][] summonParticles;
    /**
     * Key-repeat state for cursor movement: moveDelay shrinks from 4 to 1 while a direction is
     * held.
     */
    private static int moveTimer;
    private static byte moveDelay;
    /**
     * Cursor position in map pixels, kept inside the map by updateCursor; build, sell and upgrade
     * all act at this point.
     */
    static short cursorX = 84;
    static short cursorY = 108;
    /**
     * pressedDir is the direction currently held (-1 for none), and moveDir is the last one acted
     * on; a difference between them causes an immediate step.
     */
    private static byte moveDir;
    private static byte pressedDir = -1;
    /**
     * Cursor look: 0 on a free build point, 1 off any build point (selecting is refused), 2 while
     * a menu is open, which also freezes updateCursor.
     */
    private static byte cursorMode;
    static int cameraTargetX;
    static int cameraTargetY;
    /**
     * Selected cell in the build menu's 5x2 grid: 0-4 are the tower buttons and 5-9 are the hero
     * slots.
     */
    private static int buildIndex;
    private static int previewSlot;
    /**
     * Soldier type shown by each of the five tower buttons, used to index GameMain.soldiers and
     * GameMain.towerUnlocks.
     */
    private static byte[] towerTypeIndices = {0, 3, 6, 9, 12};
    private static boolean previewActive;
    /**
     * Result of getBuildStatus for the current build cell; paint recomputes it each frame and
     * keyPressed acts on it.
     */
    private static byte buildStatus;
    /**
     * Buffer filled by RenderQueue.parseColoredText; paint uses the length of titleLines[0] as the
     * character count when wrapping.
     */
    private char[][] titleLines = new char[2][];
    /**
     * Frames left on the wave banner. It slides in over the first 5 frames and out over the last
     * 5, and paint counts it down.
     */
    static int waveBannerTimer = 0;
    /**
     * Index of the tower whose menu is open, or -1 when none is.
     */
    static byte selectedTower = -1;
    /**
     * When non-null, only a tower at exactly these coordinates can be selected. Setting it also
     * fires a pending triggerOnTarget on the next update.
     */
    static short[] requiredTarget = null;
    private static int towerMenuIndex;
    /**
     * Entries of the tower menu. Index 0 is sell. For hero towers the next entries are skill ids;
     * for other towers entry 1 is the upgrade state from checkBuildState.
     */
    private static byte[] towerMenuItems;
    private static byte skillStatus;
    private static short skillCheck = 0;
    private static byte selectedSkill;
    private static byte skillCaster;
    private static byte skillEffect;
    /**
     * Frame counter shared by the summon animation and the skill-cast animation; each resets it to
     * 0 when it ends or starts.
     */
    static int animFrame;
    private static int resultMenuIndex = 0;
    /**
     * Symmetric bounce table with a period of 16 frames, used to rock the result-menu arrows in
     * and out.
     */
    private int[] arrowOffsets = {0, 1, 2, 3, 4, 5, 6, 7, 8, 7, 6, 5, 4, 3, 2, 1};
    /**
     * Image rows for the two result-menu entries; resultMenuIndex selects between them.
     */
    private static byte[] resultMenuItems = {1, 4};
    /**
     * Position in drawResultMenu's fade table; it advances every 4 frames and stops at the last
     * entry.
     */
    private static byte fadeStep;
    private static int pauseMenuIndex = 0;
    static boolean musicOn = false;
    /**
     * Duel hand key currently held, used only to draw that button pressed; releasing the key
     * commits the hand to playerHand.
     */
    private static int pressedHand = -1;
    /**
     * duelPending lets the duel start at most once per BattleScene lifetime; duelActive routes
     * update and uiState to the duel while it runs.
     */
    private static boolean duelPending = true;
    private static boolean duelActive = false;
    /**
     * Duel outcome: 0 when the player won, 1 when the player lost or the countdown ran out, -1
     * while the duel is undecided.
     */
    private static byte duelWinner = -1;
    private Actor playerFighter;
    private Actor enemyFighter;
    /**
     * Chosen hands (0, 1 or 2), with -1 meaning not chosen yet; resetDuelRound clears both.
     */
    private static byte enemyHand = -1;
    private static byte playerHand = -1;
    /**
     * Duel hit points. The duel sets both sides to 5, and each landed hit removes 1.
     */
    private byte playerMaxHp;
    private byte enemyMaxHp;
    private byte playerHp;
    private byte enemyHp;
    /**
     * Set once the player has picked a hand against a shown enemy hand; from then on update plays
     * the attack sequence instead of comparing hands.
     */
    private boolean roundResolved = false;
    /**
     * attackFrame runs from 0 to 30 during a strike. attacker is 0 when the enemy strikes
     * (including on a draw) and 1 when the player strikes.
     */
    private byte attackFrame = 0;
    private byte attacker = -1;
    /**
     * Intro fill of the duel HP bars: barProgress grows by 5 per paint up to barMax, so 80 takes
     * 16 frames, and hands are only drawn after that.
     */
    private static short barProgress = 0;
    private static short barMax = 80;
    /**
     * Frames left for the player to pick a hand; drawDuel shows duelCountdown / 16 + 1, so 799
     * starts at 50.
     */
    private static short duelCountdown = 0;
    private byte resultTimer = 0;
    /**
     * Counts frames since the enemy hand appeared, capped at 20. The hand is drawn enlarged for
     * the first 8 frames, and the countdown and buttons appear after 10.
     */
    private static byte handFlashTimer = 0;

    /**
     * Keeps the game reference in the static field; every other member is static or works on the
     * shared battle state.
     */
    public BattleScene(GameMain game1) {
        game = game1;
    }

    /**
     * Drops the stage tables, enemies and towers, empties the action queue and unloads image
     * groups 0, 1, 2, 3 and 6, then asks for garbage collection. The battle must go through
     * loadStage, loadEnemyTypes and start again before the next update or paint.
     */
    static void releaseResources() {
        enemyTypeIds = null;
        enemyNames = null;
        enemySprites = null;
        paths = null;
        enemies = null;
        towers = null;
        ActionQueue.entries = new Vector();
        RenderQueue.removeImageGroup(0);
        RenderQueue.removeImageGroup(3);
        RenderQueue.removeImageGroup(2);
        RenderQueue.removeImageGroup(6);
        RenderQueue.removeImageGroup(1);
        System.gc();
    }

    /**
     * Per-frame logic. An active duel takes over the frame and returns early. Otherwise it runs
     * waves, towers, enemies, the screen-shake tick, the script triggers and the camera, in that
     * order. Tower and enemy updates run even while paused; only SceneData.update is skipped.
     */
    public final void update() {
        if (pauseTicks > 0) {
            pauseTicks--;
        }
        // Starts the duel at most once: duelPending is cleared here, and towerSlotByName(null)
        // must find a tower slot. Both fighters get 5 HP, and the player has 799 frames to answer.
        if (duelPending && towerSlotByName((String) null) != -1) {
            menuOpen = true;
            duelActive = true;
            duelPending = false;
            GameScreen.overlay = 23;
            playerHp = 5;
            playerMaxHp = 5;
            enemyHp = 5;
            enemyMaxHp = 5;
            barProgress = 0;
            duelCountdown = 799;
            attacker = -1;
            enemyHand = -1;
            playerHand = -1;
            roundResolved = false;
            // Both fighters are fresh Actor copies of the sprite types of the found tower and the
            // first enemy, so the animations on the battlefield are left alone. They stand 60
            // pixels either side of the view's horizontal centre, facing each other with
            // directions 1 and 3.
            playerFighter = new Actor(towers[towerSlotByName((String) null)].actor.type);
            playerFighter.x = MapView.scrollX + 120 - 60;
            playerFighter.y = MapView.scrollY + 160 + 70;
            playerFighter.nextState = -4;
            playerFighter.state = -4;
            playerFighter.visible = true;
            playerFighter.direction = 1;
            enemyFighter = new Actor(enemies[0].sprite.type);
            enemyFighter.x = MapView.scrollX + 120 + 60;
            enemyFighter.y = MapView.scrollY + 160 + 70;
            enemyFighter.nextState = -4;
            enemyFighter.state = -4;
            enemyFighter.visible = true;
            enemyFighter.direction = 3;
        }
        if (duelActive) {
            playerFighter.update();
            enemyFighter.update();
            // Once the HP bars have filled, the enemy picks a random hand; the choice is redrawn
            // after every round because resetDuelRound clears enemyHand.
            if (barProgress == barMax && enemyHand == -1) {
                handFlashTimer = 0;
                enemyHand = (byte) RenderQueue.randomUpTo(2);
            } else if (!roundResolved && enemyHand != -1) {
                // This branch is checked every frame until the player's hand arrives from
                // keyReleased. With no hand yet, the outcome stays -1 and nothing happens.
                byte hand = playerHand;
                if (hand != -1) {
                    roundResolved = true;
                }
                // 0: enemy wins, 1: player wins, 2: draw
                int outcome;
                // The player wins when hand equals (enemyHand + 2) % 3. For example, enemy 1 loses
                // to player 0 and beats player 2, and equal hands draw.
                switch (enemyHand) {
                    case 0:
                        if (hand == 2) {
                            outcome = 1;
                            break;
                        }
                        if (hand == 0) {
                            outcome = 2;
                            break;
                        }
                        if (hand == 1) {
                            outcome = 0;
                            break;
                        }
                        outcome = -1;
                        break;
                    case 1:
                        if (hand == 0) {
                            outcome = 1;
                            break;
                        }
                        if (hand == 1) {
                            outcome = 2;
                            break;
                        }
                        if (hand == 2) {
                            outcome = 0;
                            break;
                        }
                        outcome = -1;
                        break;
                    case 2:
                        if (hand == 1) {
                            outcome = 1;
                            break;
                        }
                        if (hand == 2) {
                            outcome = 2;
                            break;
                        }
                        if (hand == 0) {
                            outcome = 0;
                            break;
                        }
                        outcome = -1;
                        break;
                    default:
                        outcome = -1;
                        break;
                }
                // A draw counts as an enemy strike, so only an outright player win makes the
                // player attack.
                switch (outcome) {
                    case 0:
                    case 2:
                        attacker = 0;
                        attackFrame = 0;
                        break;
                    case 1:
                        attacker = 1;
                        attackFrame = 0;
                        break;
                    default:
                        break;
                }
            } else if (roundResolved) {
                if (attacker == 0) {
                    duelAttack(enemyFighter, playerFighter);
                    if (attackFrame == 30) {
                        if (playerHp == 0) {
                            duelWinner = 1;
                        } else {
                            resetDuelRound();
                            attackFrame = 0;
                        }
                    }
                } else if (attacker == 1) {
                    duelAttack(playerFighter, enemyFighter);
                    if (attackFrame == 30) {
                        if (enemyHp == 0) {
                            duelWinner = 0;
                        } else {
                            resetDuelRound();
                            attackFrame = 0;
                        }
                    }
                }
                // attackFrame stops at 30, so a decided duel stays at frame 30 until drawDuel
                // finishes the result display and clears duelActive.
                if (attackFrame < 30) {
                    attackFrame++;
                }
            }
            // Keeps uiState on the duel screen every frame, so paint draws the duel and keyPressed
            // routes keys to hand picking.
            uiState = 10;
            return;
        }
        // Wave logic runs only in free, build or tower-menu states, when the game is not paused,
        // lives remain and the screen state is 0.
        if ((uiState == 0 || uiState == 1 || uiState == 4) && !gamePaused && lives > 0 && GameScreen.overlay == 0) {
            SceneData.update();
        }
        // Towers tick every frame in any state, including the build preview in its slot.
        for (int i = 0; i < towers.length; i++) {
            if (towers[i] != null) {
                towers[i].tick();
            }
        }
        // enemies stays null until the first spawnWave, so all enemy work is skipped before the
        // first wave.
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                enemies[i].update();
            }
            if (waitingForEnemies) {
                boolean allGone = true;
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].sprite.state != -2) {
                        allGone = false;
                        break;
                    }
                }
                if (allGone) {
                    waitingForEnemies = false;
                }
            }
        }
        GameMain.tickShake();
        // When every enemy in the wave is dead, towers not yet facing direction 2 are turned to
        // face it with nextState -1, and the pending script runs once.
        if (triggerOnClear && enemies != null) {
            boolean allCleared = true;
            for (int i = 0; i < enemies.length; i++) {
                if (!enemies[i].isDead()) {
                    allCleared = false;
                    break;
                }
            }
            if (allCleared) {
                for (int i = 0; i < towers.length; i++) {
                    if (towers[i] != null && towers[i].actor.direction != 2) {
                        towers[i].actor.nextState = -1;
                        towers[i].actor.direction = 2;
                    }
                }
                runScript();
                triggerOnClear = false;
            }
        }
        // Fires only in the build menu, so moving the cursor onto the point in free mode is not
        // enough; the player must open the menu there.
        if (triggerOnCursor && cursorX == triggerCursorX && cursorY == triggerCursorY && uiState == 1) {
            triggerOnCursor = false;
            runScript();
        }
        // State 14 is also the value that build previews pass to placeAt, and the check on it
        // together with the name and exact position keeps the trigger for a placed tower of that
        // name.
        if (triggerOnTower) {
            for (int i = 0; i < towers.length; i++) {
                if (towers[i] != null && towers[i].actor.state != 14 && towers[i].actor.x == triggerTowerPos[0]
                        && towers[i].actor.y == triggerTowerPos[1] && towers[i].name.equals(triggerTowerName)) {
                    runScript();
                    triggerOnTower = false;
                    break;
                }
            }
        }
        if (triggerOnTarget && requiredTarget != null) {
            triggerOnTarget = false;
            runScript();
        }
        // All three of gold, souls and lives must be below their thresholds at the same time.
        if (triggerOnStats && goldCount < triggerStats[0] && soulCount < triggerStats[1] && lives < triggerStats[2]) {
            triggerOnStats = false;
            runScript();
        }
        // The camera follows the cursor only when MapView is not following its own target and the
        // player has control; otherwise the last camera target stays.
        if (!MapView.followTarget && SceneData.playerControl) {
            cameraTargetX = cursorX;
            cameraTargetY = cursorY;
        }
        GameMain.screen.scrollTo(cameraTargetX, cameraTargetY);
    }

    /**
     * Draws one frame and also advances the visual timers: summon particles, screen jitter, path
     * markers, banners, dialogs and the duel. It does nothing unless GameScreen.state is 39, and
     * everything is queued into RenderQueue at depths where larger values sit in front.
     */
    public final void paint(Graphics graphics) {
        if (GameScreen.state != 39) {
            return;
        }
        // Summon animation, which runs 71 paints once GameScreen.fightStarted is set and the stage
        // is not 0. Frame 0 scatters 70 particles over the view with random 15-60 frame delays and
        // starts the screen jitter.
        if (GameScreen.fightStarted && GameMain.currentStage != 0) {
            menuOpen = true;
            if (animFrame == 0) {
                summonParticles = new short[70][5];
                for (int i = 0; i < summonParticles.length; i++) {
                    summonParticles[i][0] = (short) (MapView.scrollX + RenderQueue.randomBetween(20, MapView.screenWidth - 40));
                    summonParticles[i][1] = (short) (MapView.scrollY + RenderQueue.randomBetween(15, MapView.screenHeight - 30));
                    summonParticles[i][2] = (short) RenderQueue.randomUpTo(2);
                    summonParticles[i][3] = 0;
                    summonParticles[i][4] = (short) RenderQueue.randomBetween(15, 60);
                }
                animFrame++;
                screenShake = true;
            } else {
                // Each particle waits out its delay, shows a ground mark for its last 8 delay
                // frames, then draws three frames that drop from 220 and then 150 pixels above its
                // spot down onto it.
                for (int i = 0; i < summonParticles.length; i++) {
                    byte[] frameSteps = {0, 0, 1};
                    short startX = summonParticles[i][0];
                    short startY = summonParticles[i][1];
                    byte kind = (byte) summonParticles[i][2];
                    short step = summonParticles[i][3];
                    // The third draw step uses a different x offset row, because frameSteps maps
                    // steps 0 and 1 to offset index 0 and step 2 to index 1. For example, kind 1
                    // at step 1 draws at startX - 25 - 25 and startY - 150.
                    byte offsetIndex = frameSteps[step];
                    short[][] moves = {{0, -220, 0, -150, 0, 0}, {-40, -220, -25, -150, 0, 0}, {40, -220, 25, -150, 0, 0}};
                    short[][] offsets = {{-11, -11}, {-25, -19}, {-6, -12}};
                    short[] frames = {68, 68, 95};
                    int transform = 0;
                    switch (kind) {
                        case 0:
                            frames = new short[]{68, 68, 95};
                            break;
                        case 1:
                            frames = new short[]{69, 69, 96};
                            break;
                        case 2:
                            frames = new short[]{69, 69, 96};
                            transform = 1;
                            break;
                        default:
                            break;
                    }
                    // The delay counts down every frame and goes negative, so each particle keeps
                    // drawing at its last step once all three steps have shown.
                    if (--summonParticles[i][4] <= 8) {
                        RenderQueue.queueImageById(8, 10, startX - 7 - 12, startY + 4, (byte) 2, (byte) transform, 0);
                    }
                    if (summonParticles[i][4] <= 0) {
                        RenderQueue.queueImageById(0, frames[step], startX + moves[kind][step << 1] + offsets[kind][offsetIndex],
                                startY + moves[kind][(step << 1) + 1], (byte) 2, (byte) transform, startY + 1000);
                        // The step stops at 2, so the particle keeps drawing its landed frame
                        // until the animation ends.
                        if (++summonParticles[i][3] >= frameSteps.length) {
                            summonParticles[i][3] = (short) (frameSteps.length - 1);
                        }
                    }
                }
                // A 40-tick shake starts at frame 20, and full-view rectangles are drawn at frames
                // 68 and 70 just before the end.
                if (animFrame == 20) {
                    GameMain.shakeTicks = 40;
                }
                if (animFrame == 68 || animFrame == 70) {
                    RenderQueue.queueRect(MapView.scrollX, MapView.scrollY, 800, 480, true, (byte) 0, -1, 8000);
                }
                // At frame 71 the animation clears itself. Unless the result menu is open, it sets
                // every enemy's hp to 0 and returns the player to free cursor mode.
                if (++animFrame >= 71) {
                    animFrame = 0;
                    GameScreen.fightStarted = false;
                    summonParticles = null;
                    selectedTower = -1;
                    if (uiState != 9) {
                        for (int i = 0; i < enemies.length; i++) {
                            enemies[i].hp = 0;
                        }
                        menuOpen = false;
                        cursorMode = 0;
                        uiState = 0;
                    }
                }
            }
        }
        // Map first, then each tower's visual update and each enemy's render, all queued below the
        // HUD, which uses depth 4000.
        GameMain.screen.render(graphics);
        for (int i = 0; i < towers.length; i++) {
            if (towers[i] != null) {
                towers[i].updateVisual();
            }
        }
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                enemies[i].render();
            }
        }
        // Alternates scrollY by +2 and -2: odd timer values add 2 and even values subtract 2. Over
        // the 6 frames that makes 3 of each, so the view ends where it began. The border images
        // are drawn on the even frames.
        if (screenShake) {
            if (++shakeTimer % 2 == 0) {
                RenderQueue.queueRect(MapView.scrollX, MapView.scrollY, MapView.screenWidth, MapView.screenHeight, false, (byte) 0, 16711680, 4000);
                RenderQueue.queueImageById(0, 7, MapView.scrollX, MapView.scrollY, (byte) 0, (byte) 2, 4000);
                RenderQueue.queueImageById(0, 7, MapView.scrollX + MapView.screenWidth, MapView.scrollY, (byte) 6, (byte) 3, 4000);
                RenderQueue.queueImageById(0, 7, MapView.scrollX, MapView.scrollY + MapView.screenHeight, (byte) 2, (byte) 0, 4000);
                RenderQueue.queueImageById(0, 7, MapView.scrollX + MapView.screenWidth, MapView.scrollY + MapView.screenHeight, (byte) 8, (byte) 1, 4000);
                MapView.scrollY -= 2;
            } else {
                MapView.scrollY += 2;
            }
            if (shakeTimer == 6) {
                shakeTimer = 0;
                screenShake = false;
            }
        }
        RenderQueue.queueImageById(0, 50, MapView.scrollX + 4, MapView.scrollY + MapView.screenHeight - 2, (byte) 2, (byte) 0, 4000);
        RenderQueue.queueImageById(0, 0, MapView.scrollX, MapView.scrollY + 33, (byte) 2, (byte) 0, 4000);
        RenderQueue.queueImageById(0, 0, MapView.scrollX + 120, MapView.scrollY + 33, (byte) 2, (byte) 1, 4000);
        RenderQueue.queueImageRegion(0, 1, MapView.scrollX + 187, MapView.scrollY + 29, 72, 0, 24, 25, (byte) 2, (byte) 0, 4000);
        // The lives counter switches to the larger number style while the screen jitters.
        if (screenShake) {
            RenderQueue.queueNumber(lives, 0, 4, MapView.scrollX + 219, MapView.scrollY + 18, 11, 0, (byte) 4, 4000);
        } else {
            RenderQueue.queueNumber(lives, 0, 3, MapView.scrollX + 219, MapView.scrollY + 18, 11, 0, (byte) 4, 4000);
        }
        RenderQueue.queueImageRegion(0, 1, MapView.scrollX + 121, MapView.scrollY + 29, 48, 0, 24, 25, (byte) 2, (byte) 0, 4000);
        // Outside stage 24 the round shows as two digits, with a 0 drawn in front for rounds below
        // 10, then a separator and maxRounds; stage 24 shows the bare round count.
        if (GameMain.currentStage != 24) {
            if (roundCount < 10) {
                RenderQueue.queueNumber(0, 0, 3, MapView.scrollX + 153, MapView.scrollY + 25, 11, 0, (byte) 8, 4000);
            }
            RenderQueue.queueNumber(roundCount, 0, 3, MapView.scrollX + 159, MapView.scrollY + 25, 11, 0, (byte) 8, 4000);
            RenderQueue.queueImageRegion(0, 3, MapView.scrollX + 159, MapView.scrollY + 25, 60, 0, 6, 16, (byte) 2, (byte) 0, 4000);
            RenderQueue.queueNumber(maxRounds, 0, 3, MapView.scrollX + 166, MapView.scrollY + 25, 11, 0, (byte) 2, 4000);
        } else {
            RenderQueue.queueNumber(roundCount, 0, 3, MapView.scrollX + 153, MapView.scrollY + 25, 11, 0, (byte) 2, 4000);
        }
        RenderQueue.queueImageRegion(0, 1, MapView.scrollX + 6, MapView.scrollY + 29, 0, 0, 24, 25, (byte) 2, (byte) 0, 4000);
        // The gold counter is drawn in the larger style for 3 frames after any change, then
        // goldChanged is cleared.
        if (goldChanged) {
            RenderQueue.queueNumber(goldCount, 0, 4, MapView.scrollX + 42, MapView.scrollY + 16, 11, 0, (byte) 4, 4000);
            if (++goldFlashTimer == 3) {
                goldFlashTimer = 0;
                goldChanged = false;
            }
        } else {
            RenderQueue.queueNumber(goldCount, 0, 3, MapView.scrollX + 43, MapView.scrollY + 17, 11, 0, (byte) 4, 4000);
        }
        RenderQueue.queueImageRegion(0, 1, MapView.scrollX + 62, MapView.scrollY + 29, 24, 0, 24, 25, (byte) 2, (byte) 0, 4000);
        RenderQueue.queueNumber(soulCount, 0, 3, MapView.scrollX + 95, MapView.scrollY + 17, 11, 0, (byte) 4, 4000);
        // The speed and pause buttons pick their image region from gameSpeed and gamePaused. The
        // GameScreen.gold number is shown only outside stage 0.
        RenderQueue.queueImageRegion(0, 5, MapView.scrollX + 109 - 30, MapView.scrollY + 300, gameSpeed == 2 ? 66 : 44, 0, 22, 19, (byte) 0, (byte) 0, 4000);
        if (GameMain.currentStage != 0) {
            RenderQueue.queueImageById(0, 70, MapView.scrollX + 119, MapView.scrollY + 320, (byte) 2, (byte) 0, 4000);
            RenderQueue.queueNumber(GameScreen.gold, 0, 57, MapView.scrollX + 109 + 50 - 4, MapView.scrollY - 6 + 320, 10, 0, (byte) 2, 4000);
        }
        RenderQueue.queueImageRegion(0, 5, MapView.scrollX + 218, MapView.scrollY + 300, gamePaused ? 22 : 0, 0, 22, 19, (byte) 0, (byte) 0, 4000);
        // The paused label blinks, shown on 7 of every 10 frames.
        if (gamePaused && GameScreen.frameCounter % 10 < 7) {
            RenderQueue.queueOutlinedString("\u6682\u505c\u4e2d", MapView.scrollX + 182, MapView.scrollY + 298, (byte) 4, 3368448, 6750003, 4000);
        }
        // Tower shots and pickups are advanced and drawn here every frame, including while paused.
        Tower.updateShots();
        Tower.updatePickups();
        // Path hint markers travel 24 pixels per frame along each shown path. Each marker restarts
        // when it reaches the last node, and every such restart uses up one of the shared
        // pathHintCount runs.
        if (pathHintCount > 0) {
            for (int m = 0; m < pathMarkers.length; m++) {
                short pathId = pathMarkers[m][0];
                short node = pathMarkers[m][1];
                short dir = pathMarkers[m][2];
                // With frameCounter 7 the slots are current 1, previous 0 and older 2, so each frame
                // overwrites the oldest entry.
                int current = GameScreen.frameCounter % 3;
                int previous = (GameScreen.frameCounter - 1) % 3;
                int older = (GameScreen.frameCounter - 2) % 3;
                // Stores the marker's position before this frame's move in the current ring slot;
                // the previous and older slots then hold the two frames before it, which are drawn
                // as trail.
                pathTrails[m][current][0] = pathMarkers[m][2];
                pathTrails[m][current][1] = pathMarkers[m][3];
                pathTrails[m][current][2] = pathMarkers[m][4];
                // A marker that reached the last node restarts at node 0 and is not drawn this
                // frame.
                if (node >= paths[pathId].length - 1) {
                    resetMarker(m);
                    pathHintCount--;
                } else {
                    switch (dir) {
                        case 0:
                            // Moving up (y decreasing). If the 24-pixel step passes the next node,
                            // the marker snaps to it, advances the node and carries the leftover
                            // pixels onto the new direction. For example, y 100 toward a node at y
                            // 90 leaves 14, which is added to x on a right turn and subtracted
                            // otherwise.
                            if (pathMarkers[m][4] - 24 < paths[pathId][node + 1][1]) {
                                int overshoot = paths[pathId][node + 1][1] - pathMarkers[m][4] + 24;
                                pathMarkers[m][4] = paths[pathId][node + 1][1];
                                pathMarkers[m][1]++;
                                updateMarkerDir(m);
                                pathMarkers[m][3] += pathMarkers[m][2] == 1 ? overshoot : -overshoot;
                                break;
                            }
                            pathMarkers[m][4] -= 24;
                            break;
                        case 1:
                            // Moving right, with the same overshoot rule on the x axis: leftover
                            // pixels are added to y when the new direction is down and subtracted
                            // otherwise.
                            if (pathMarkers[m][3] + 24 > paths[pathId][node + 1][0]) {
                                int overshoot = pathMarkers[m][3] + 24 - paths[pathId][node + 1][0];
                                pathMarkers[m][3] = paths[pathId][node + 1][0];
                                pathMarkers[m][1]++;
                                updateMarkerDir(m);
                                pathMarkers[m][4] += pathMarkers[m][2] == 2 ? overshoot : -overshoot;
                                break;
                            }
                            pathMarkers[m][3] += 24;
                            break;
                        case 2:
                            if (pathMarkers[m][4] + 24 > paths[pathId][node + 1][1]) {
                                int overshoot = pathMarkers[m][4] + 24 - paths[pathId][node + 1][1];
                                pathMarkers[m][4] = paths[pathId][node + 1][1];
                                pathMarkers[m][1]++;
                                updateMarkerDir(m);
                                pathMarkers[m][3] += pathMarkers[m][2] == 1 ? overshoot : -overshoot;
                                break;
                            }
                            pathMarkers[m][4] += 24;
                            break;
                        case 3:
                            if (pathMarkers[m][3] - 24 < paths[pathId][node + 1][0]) {
                                int overshoot = paths[pathId][node + 1][0] - pathMarkers[m][3] + 24;
                                pathMarkers[m][3] = paths[pathId][node + 1][0];
                                pathMarkers[m][1]++;
                                updateMarkerDir(m);
                                pathMarkers[m][4] += pathMarkers[m][2] == 2 ? overshoot : -overshoot;
                                break;
                            }
                            pathMarkers[m][3] -= 24;
                            break;
                        default:
                            break;
                    }
                    // The head uses image row 0 and the two trail frames use rows 19 and 38. The
                    // direction times 20 picks the column, and a direction of -1 is not drawn.
                    if (pathMarkers[m][2] != -1) {
                        RenderQueue.queueImageRegion(0, 20, pathMarkers[m][3] - 10, pathMarkers[m][4] + 9, pathMarkers[m][2] * 20, 0, 20, 19, (byte) 2, (byte) 0, 0);
                    }
                    if (pathTrails[m][previous][0] != -1) {
                        RenderQueue.queueImageRegion(0, 20, pathTrails[m][previous][1] - 10, pathTrails[m][previous][2] + 9, pathTrails[m][previous][0] * 20, 19, 20, 19, (byte) 2,
                                (byte) 0, 0);
                    }
                    if (pathTrails[m][older][0] != -1) {
                        RenderQueue.queueImageRegion(0, 20, pathTrails[m][older][1] - 10, pathTrails[m][older][2] + 9, pathTrails[m][older][0] * 20, 38, 20, 19, (byte) 2,
                                (byte) 0, 0);
                    }
                }
            }
        }
        // For each marked path, an arrow is drawn at the edge of the view (inset 12 pixels)
        // pointing from the view centre toward the path's first node. It blinks, shown on 6 of
        // every 10 frames.
        if (pathArrowTimer > 0) {
            pathArrowTimer--;
            for (int m = 0; m < pathMarkers.length; m++) {
                short startX = paths[pathMarkers[m][0]][0][0];
                short startY = paths[pathMarkers[m][0]][0][1];
                int left = MapView.scrollX + 12;
                int top = MapView.scrollY + 12;
                int width = MapView.screenWidth - 24;
                int height = MapView.screenHeight - 24;
                int centerX = MapView.scrollX + MapView.screenWidth / 2;
                int centerY = MapView.scrollY + MapView.screenHeight / 2;
                int[] edge = RenderQueue.clampToRect(new int[]{left, top, width, height}, new int[]{startX, startY});
                byte[] arrow = Tower.calcShot(centerX, centerY, startX, startY);
                if (GameScreen.frameCounter % 10 > 3) {
                    RenderQueue.queueImageRegion(0, 21, edge[0] - 12, edge[1] + 12, arrow[0] * 24, 0, 24, 24, (byte) 2, arrow[1], 6000);
                }
            }
        }
        // Queued actions are advanced after the world and before the overlays, so effects queued
        // here show this frame.
        ActionQueue.update();
        if (GameScreen.overlay == 22) {
            RenderQueue.queueBar(MapView.scrollX, MapView.scrollY, 800, 480, -1157627904, 7000);
        }
        if (overlayVisible) {
            RenderQueue.queueBar(MapView.scrollX, MapView.scrollY, MapView.screenWidth, MapView.screenHeight, overlayColor, overlayDepth);
        }
        // Wraps the hint at 20-pixel characters in the view width minus 16, rounding the line
        // count up. For example, a 240-wide view gives 11 per line, so 25 characters take 3 lines
        // and a frame 74 pixels tall.
        if (hintVisible) {
            RenderQueue.parseColoredText(hintText, titleLines);
            int perLine = (MapView.screenWidth - 16) / 20;
            int lineCount = titleLines[0].length / perLine + (titleLines[0].length % perLine == 0 ? 0 : 1);
            RenderQueue.queueFrame(8, 1, MapView.scrollX, MapView.scrollY + 34, MapView.screenWidth, lineCount * 20 + 14, true, 7000);
            RenderQueue.queueCharText(titleLines, MapView.scrollX + 8, MapView.scrollY + 34 + 7, 20, 20, perLine, (byte) 0, 7000);
        }
        // The cursor is updated and drawn in every state. updateCursor itself skips cursor mode 2
        // and only moves the cursor in state 0.
        updateCursor();
        drawCursor(cursorX, cursorY, cursorMode, 0);
        switch (uiState) {
            case 0:
                return;
            case 1:
                {
                    // Build menu: a 170x94 panel placed 1.5 tiles below the cursor when the cursor
                    // is in the upper 164 pixels of the view, otherwise above it, and clamped
                    // horizontally inside the view.
                    int gap = MapView.tileH * 3 / 2;
                    boolean below = cursorY - MapView.scrollY <= 164;
                    int[] pos = {cursorX - MapView.scrollX - 85, cursorY - MapView.scrollY + (below ? gap : -(gap + 94))};
                    pos[0] = Math.max(0, pos[0]);
                    pos[0] = Math.min(MapView.screenWidth - 170, pos[0]);
                    int left = pos[0] + MapView.scrollX;
                    int top = pos[1] + MapView.scrollY;
                    RenderQueue.queueFrame(8, 1, left, top, 170, 94, true, 4000);
                    // Top row: the five tower buttons. A locked button gets an extra overlay
                    // image; otherwise the image row shows whether the tower is affordable. The
                    // cost is drawn under every button.
                    for (int k = 0; k < towerTypeIndices.length; k++) {
                        int iconY = top + 10;
                        int iconX = left + k * 31 + 11;
                        byte status = getBuildStatus(k);
                        byte type = towerTypeIndices[k];
                        short cost = GameMain.soldiers[type].cost;
                        switch (status) {
                            case -1:
                                RenderQueue.queueImageRegion(8, 4, iconX, iconY, k * 24, 24, 24, 24, (byte) 0, (byte) 0, 4000);
                                RenderQueue.queueImageById(8, 6, iconX, iconY, (byte) 0, (byte) 0, 4000);
                                break;
                            case 0:
                            case 1:
                                RenderQueue.queueImageRegion(8, 4, iconX, iconY, k * 24, status == 1 ? 0 : 24, 24, 24, (byte) 0, (byte) 0, 4000);
                                break;
                            default:
                                break;
                        }
                        RenderQueue.queueNumber(cost, 0, 11, iconX + 12, iconY + 31, 10, 0, (byte) 4, 4000);
                    }
                    // Bottom row: hero slots. An empty slot (negative id) shows a placeholder, and
                    // an already placed hero shows a marker instead of its cost.
                    for (int k = 0; k < GameMain.heroList.length; k++) {
                        if (GameMain.heroList[k] >= 0) {
                            int iconY = top + 50;
                            int iconX = left + k * 31 + 11;
                            short hero = GameMain.heroList[k];
                            short cost = GameMain.heroes[hero].cost;
                            byte status = getBuildStatus(k + 5);
                            switch (status) {
                                case -2:
                                    RenderQueue.queueImageRegion(8, 7, iconX, iconY, hero * 24, 0, 24, 24, (byte) 0, (byte) 0, 4000);
                                    RenderQueue.queueImageRegion(8, 8, iconX + 12, iconY + 31, 0, 0, 21, 17, (byte) 4, (byte) 0, 4000);
                                    break;
                                case 0:
                                case 1:
                                    RenderQueue.queueImageRegion(8, 7, iconX, iconY, hero * 24, status == 1 ? 0 : 24, 24, 24, (byte) 0, (byte) 0, 4000);
                                    RenderQueue.queueNumber(cost, 0, 11, iconX + 12, iconY + 31, 10, 0, (byte) 4, 4000);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            RenderQueue.queueImageById(8, 11, left + 31 * k + 11, top + 50, (byte) 0, (byte) 0, 4000);
                        }
                    }
                    // The selection cursor sits on the grid cell of buildIndex: 31 pixels per
                    // column and 40 per row.
                    drawCursor(pos[0] + MapView.scrollX + 23 + buildIndex % 5 * 31, pos[1] + MapView.scrollY + 22 + buildIndex / 5 * 40, 0, 4000);
                    // Keeps a live preview of the selected unit in previewSlot, built only when it
                    // is unlocked or not yet placed and affordable. Key handlers null the slot
                    // when the selection changes, so a new preview is built for the new cell.
                    if (buildIndex < 5) {
                        short type = towerTypeIndices[buildIndex];
                        if (GameMain.towerUnlocks[type] == 1 && goldCount >= GameMain.soldiers[type].cost) {
                            if (towers[previewSlot] == null) {
                                towers[previewSlot] = new Tower();
                                towers[previewSlot].initFromFrame(GameMain.soldiers[towerTypeIndices[buildIndex]]);
                                towers[previewSlot].placeAt((byte) 14, cursorX, cursorY);
                            }
                        } else {
                            towers[previewSlot] = null;
                        }
                    } else {
                        short hero;
                        if ((hero = GameMain.heroList[buildIndex - 5]) >= 0 && goldCount >= GameMain.heroes[hero].cost && heroPlaced[buildIndex - 5] == 0) {
                            if (towers[previewSlot] == null) {
                                towers[previewSlot] = new Tower();
                                towers[previewSlot].initFromSquad(GameMain.heroes[hero]);
                                towers[previewSlot].placeAt((byte) 14, cursorX, cursorY);
                            }
                        } else {
                            towers[previewSlot] = null;
                        }
                    }
                    // Cached so the confirm key can act on the same status the menu shows.
                    buildStatus = getBuildStatus(buildIndex);
                    return;
                }
            case 2:
                {
                    // Stage info panel: a dimmed view with a centred 170x180 frame showing the
                    // title and the current stage's rank text, closed by a confirm key.
                    int left = (MapView.screenWidth - 170) / 2 + MapView.scrollX;
                    int top = (MapView.screenHeight - 180) / 2 + MapView.scrollY;
                    RenderQueue.queueBar(MapView.scrollX, MapView.scrollY, MapView.screenWidth, MapView.screenHeight, -1157627904, 4000);
                    RenderQueue.queueFrame(8, 1, left, top, 170, 180, true, 4000);
                    RenderQueue.queueOutlinedString(titleText, left + 85, top + 15 - 10, (byte) 4, 16762368, 8257791, 4000);
                    RenderQueue.parseColoredText(DataLoader.rankValues[GameMain.currentStage], titleLines);
                    RenderQueue.queueCharText(titleLines, left + 13, top + 30, 18, 18, 8, (byte) 0, 4000);
                    return;
                }
            case 3:
                {
                    int centerX = MapView.scrollX + MapView.screenWidth / 2;
                    int centerY = MapView.scrollY + MapView.screenHeight / 2;
                    int startX = 0;
                    int spacing = 0;
                    // Wave banner. Entry k's first unit sits at enemies[firstIndex[k]] because
                    // spawnWave lays entries out in queue order. So the wave must already be
                    // spawned from this same queue, which the banner clears only when it closes.
                    int size = waveQueue.size();
                    int[] firstIndex = new int[size];
                    int[] counts = new int[size];
                    byte[] types = new byte[size];
                    String[] names = new String[size];
                    int total = 0;
                    for (int k = 0; k < waveQueue.size(); k++) {
                        byte[] entry = (byte[]) waveQueue.elementAt(k);
                        types[k] = entry[0];
                        counts[k] = entry[1];
                        names[k] = enemyNames[entry[0]];
                        firstIndex[k] = total;
                        total += counts[k];
                    }
                    // Row 0 slides from the left and row 1 from the right. The panel and the enemy
                    // icons use opposite rows, so they come in from opposite sides.
                    int[][] slide = {{-MapView.screenWidth, -MapView.screenWidth / 2, -MapView.screenWidth * 3 / 10, -MapView.screenWidth / 6, 0},
                            {MapView.screenWidth, MapView.screenWidth / 2, MapView.screenWidth * 3 / 10, MapView.screenWidth / 6, 0}};
                    RenderQueue.queueBar(MapView.scrollX, MapView.scrollY, MapView.screenWidth, MapView.screenHeight, -1157627904, 4000);
                    int panelOffset;
                    int iconOffset;
                    // The banner slides in while the timer goes from 90 to 86, using slide index
                    // 90 - timer. It holds at offset 0, then slides out over the last 5 ticks
                    // using the timer itself as the index. For example, timer 88 gives index 2, so
                    // the panel sits at -screenWidth * 3 / 10.
                    if (waveBannerTimer > 90 - slide[0].length) {
                        panelOffset = slide[0][90 - waveBannerTimer];
                        iconOffset = slide[1][90 - waveBannerTimer];
                    } else if (waveBannerTimer <= 90 - slide[0].length && waveBannerTimer >= slide[0].length) {
                        panelOffset = slide[0][slide[0].length - 1];
                        iconOffset = slide[1][slide[1].length - 1];
                    } else {
                        panelOffset = slide[1][waveBannerTimer];
                        iconOffset = slide[0][waveBannerTimer];
                    }
                    RenderQueue.queueFrame(8, 1, centerX - 88 + panelOffset, centerY - 72, 176, 144, true, 4000);
                    RenderQueue.queueImageById(0, 14, centerX - 46 + iconOffset, centerY - 64, (byte) 2, (byte) 0, 4000);
                    RenderQueue.queueNumber(roundCount, 0, 4, centerX + iconOffset, centerY - 80, 11, 0, (byte) 4, 4000);
                    // Layout for one entry (centred) or two entries (84 pixels apart); with any
                    // other count every entry is drawn at x 0 with no spacing.
                    switch (size) {
                        case 1:
                            startX = centerX + panelOffset;
                            spacing = 0;
                            break;
                        case 2:
                            startX = centerX - 42 + panelOffset;
                            spacing = 84;
                            break;
                        default:
                            break;
                    }
                    for (int k = 0; k < size; k++) {
                        // Each entry gets a fresh preview actor forced into state 16 facing
                        // direction 2, stepped once and drawn on a ground mark, followed by its
                        // unit count and the first unit's hp, defense and speed.
                        short sprite = (short) Integer.parseInt(enemySprites[types[k]]);
                        Actor preview = new Actor(sprite);
                        preview.visible = true;
                        if (preview.state != 16) {
                            preview.facing = 2;
                            preview.direction = 2;
                            preview.nextState = 16;
                            preview.state = 16;
                            preview.step = 0;
                        }
                        preview.x = startX + spacing * k;
                        preview.y = centerY - 32;
                        preview.update();
                        RenderQueue.queueImageById(8, 10, preview.x - 12, preview.y + 5, (byte) 2, (byte) 0, 4000);
                        preview.draw(4000);
                        RenderQueue.queueImageRegion(0, 38, startX + spacing * k + 16, centerY - 34, 80, 0, 8, 12, (byte) 2, (byte) 0, 4000);
                        RenderQueue.queueNumber(counts[k], 0, 38, startX + spacing * k + 26, centerY - 34, 11, 1, (byte) 2, 4000);
                        RenderQueue.queueImageById(0, 23, startX + spacing * k - 34, centerY + 24, (byte) 2, (byte) 0, 4000);
                        RenderQueue.queueNumber(enemies[firstIndex[k]].maxHp, 0, 38, startX + spacing * k - 11, centerY - 11, 11, 0, (byte) 2, 4000);
                        RenderQueue.queueNumber(enemies[firstIndex[k]].defense, 0, 38, startX + spacing * k - 11, centerY + 7, 11, 0, (byte) 2, 4000);
                        RenderQueue.queueNumber(enemies[firstIndex[k]].speed, 0, 38, startX + spacing * k - 11, centerY + 25, 11, 0, (byte) 2, 4000);
                        // Enemies that check towers show an extra icon next to their category
                        // icon; the others show the category icon alone, centred.
                        if (enemies[firstIndex[k]].checksTowers) {
                            RenderQueue.queueImageRegion(0, 22, startX + spacing * k + 2, centerY + 52, 50, 0, 25, 25, (byte) 2, (byte) 0, 4000);
                            RenderQueue.queueImageRegion(0, 22, startX + spacing * k - 27, centerY + 52, enemies[firstIndex[k]].category * 25, 0, 25, 25, (byte) 2, (byte) 0,
                                    4000);
                        } else {
                            RenderQueue.queueImageRegion(0, 22, startX + spacing * k - 12, centerY + 52, enemies[firstIndex[k]].category * 25, 0, 25, 25, (byte) 2, (byte) 0,
                                    4000);
                        }
                    }
                    RenderQueue.queueImageById(0, 27, centerX + panelOffset - 52, centerY + 69, (byte) 2, (byte) 0, 4000);
                    // Remaining banner time in units of 16 frames, never below 0.
                    RenderQueue.queueNumber(Math.max(waveBannerTimer / 16, 0), 0, 38, centerX + panelOffset + 37, centerY + 69, 11, 0, (byte) 2, 4000);
                    // When the banner ends it returns to free mode, empties waveQueue and removes
                    // any build preview left open.
                    if (--waveBannerTimer <= 0) {
                        uiState = 0;
                        updateCursor();
                        waveQueue.removeAllElements();
                        if (previewActive) {
                            towers[previewSlot] = null;
                            menuOpen = false;
                            previewActive = false;
                        }
                    }
                    return;
                }
            case 4:
                // Tower menu alone at the front. The sell and skill dialogs below redraw it at
                // depth 4000 under their boxes.
                drawTowerMenu(8000);
                return;
            case 5:
                {
                    drawTowerMenu(4000);
                    drawConfirmBox(200, 72, 4000, 1);
                    RenderQueue.queueString("\u786e\u5b9a\u8981\u5356\u51fa\u5417\uff1f", MapView.scrollX + MapView.screenWidth / 2, MapView.scrollY + MapView.screenHeight / 2 - 10, (byte) 4,
                            16777215, 4000);
                    return;
                }
            case 6:
                {
                    drawTowerMenu(4000);
                    UnitTemplate skill = GameMain.skills[selectedSkill];
                    // The skill dialog lists the name, the effect text split into 8-character
                    // lines, the cost with a soul or gold suffix, and a question. Each line is 22
                    // pixels, so 2 effect lines make 5 lines and a box (5 + 1) * 22 + 4 = 136
                    // pixels tall.
                    String[] infoLines = RenderQueue.splitByEight("\u6548\u679c\uff1a" + skill.info, 8);
                    int lineCount = infoLines.length + 3;
                    int boxHeight = (lineCount + 1) * 22 + 4;
                    drawConfirmBox(168, boxHeight, 4000, 1);
                    String[] lines = new String[lineCount];
                    lines[0] = "\u540d\u79f0\uff1a" + skill.name;
                    for (int k = 0; k < infoLines.length; k++) {
                        lines[k + 1] = infoLines[k];
                    }
                    lines[lineCount - 2] = "\u6d88\u8017\uff1a" + skill.cost + (skill.costType == 0 ? "\u9b42" : "\u94b1");
                    lines[lineCount - 1] = "\u786e\u5b9a\u4f7f\u7528\u6280\u80fd\u5417\uff1f";
                    for (int k = 0; k < lines.length; k++) {
                        RenderQueue.queueString(lines[k], MapView.scrollX + MapView.screenWidth / 2 - 84 + 6, MapView.scrollY + MapView.screenHeight / 2 - boxHeight / 2 + 24 + k * 22, (byte) 2,
                                16777215, 4000);
                    }
                    return;
                }
            case 7:
                {
                    // Skill cast animation. The first paint raises animFrame to 1, the second
                    // queues the charge effect, and the eleventh (animFrame reaching 11) calls
                    // castSkill. castSkill resets uiState, so it runs once. Effects 0 and 1 play
                    // at the caster and effect 2 at the view centre.
                    switch (skillEffect) {
                        case 0:
                            {
                                int x = towers[selectedTower].actor.x;
                                int y = towers[selectedTower].actor.y;
                                if (animFrame == 1) {
                                    ActionQueue.enqueue(x, y - 15, 29, 0, 4000);
                                }
                                // Effect 0 ends with four bursts around the caster: 35 pixels
                                // left, right and above, and 45 below.
                                if (++animFrame >= 11) {
                                    castSkill();
                                    ActionQueue.enqueue(x - 35, y, 2, 0, 2000);
                                    ActionQueue.enqueue(x + 35, y, 2, 0, 2000);
                                    ActionQueue.enqueue(x, y - 35, 2, 0, 2000);
                                    ActionQueue.enqueue(x, y + 45, 2, 0, 2000);
                                }
                                return;
                            }
                        case 1:
                            {
                                int x = towers[selectedTower].actor.x;
                                int y = towers[selectedTower].actor.y;
                                if (animFrame == 1) {
                                    ActionQueue.enqueue(x, y - 15, 29, 0, 4000);
                                }
                                if (++animFrame >= 11) {
                                    castSkill();
                                    ActionQueue.enqueue(x, y - 15, 30, 0, 2000);
                                }
                                return;
                            }
                        case 2:
                            {
                                int centerX = MapView.scrollX + MapView.screenWidth / 2;
                                int centerY = MapView.scrollY + MapView.screenHeight / 2;
                                if (animFrame == 1) {
                                    ActionQueue.enqueue(centerX, centerY - 15, 29, 0, 4000);
                                }
                                if (++animFrame >= 11) {
                                    castSkill();
                                    ActionQueue.enqueue(centerX, centerY - 15, 30, 0, 2000);
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case 8:
                // The pause, result and duel panels draw at depth 7000 so they cover the HUD.
                drawPauseMenu(7000);
                return;
            case 9:
                drawResultMenu(7000);
                return;
            case 10:
                drawDuel((short) 7000);
                break;
            default:
                break;
        }
    }

    /**
     * Resolves each index in data through SceneData's string and int tables. data must hold at
     * least 17 entries, in the order read here; entry 5 is evaluated but its value is not kept.
     * Most numbers are cut to short. Lives, round and hero flags are then reset for the new stage.
     */
    public static void loadStage(short[] data) {
        resultType = (byte) StringUtil.intValue(data[0], SceneData.strings, SceneData.ints);
        titleText = StringUtil.getText(data[1], SceneData.strings);
        mapName = StringUtil.getText(data[2], SceneData.strings);
        deckName = StringUtil.getText(data[3], SceneData.strings);
        mapMode = (byte) StringUtil.intValue(data[4], SceneData.strings, SceneData.ints);
        StringUtil.intValue(data[5], SceneData.strings, SceneData.ints);
        goldCount = (short) StringUtil.intValue(data[6], SceneData.strings, SceneData.ints);
        soulCount = (short) StringUtil.intValue(data[7], SceneData.strings, SceneData.ints);
        maxRounds = (short) StringUtil.intValue(data[8], SceneData.strings, SceneData.ints);
        maxLives = (short) StringUtil.intValue(data[9], SceneData.strings, SceneData.ints);
        rewardExp = (short) StringUtil.intValue(data[10], SceneData.strings, SceneData.ints);
        stageIndex = (short) StringUtil.intValue(data[11], SceneData.strings, SceneData.ints);
        extraValue = (short) StringUtil.intValue(data[12], SceneData.strings, SceneData.ints);
        perfectRewardId = (short) StringUtil.intValue(data[13], SceneData.strings, SceneData.ints);
        rewardItemId = (short) StringUtil.intValue(data[14], SceneData.strings, SceneData.ints);
        rewardHeroIds = StringUtil.getArray(data[15], SceneData.shorts);
        rewardTowerIds = StringUtil.getArray(data[16], SceneData.shorts);
        // Each stage starts with full lives, round 0 and no heroes placed.
        lives = maxLives;
        roundCount = 0;
        heroPlaced = new byte[5];
    }

    /**
     * Each row of data is {type id, name, sprite id}, resolved through SceneData into three
     * parallel arrays indexed by the row number that wave entries use as their type.
     */
    public static void loadEnemyTypes(short[][] data) {
        int length = data.length;
        enemyTypeIds = new short[length];
        enemyNames = new String[length];
        enemySprites = new String[length];
        for (int i = 0; i < length; i++) {
            enemyTypeIds[i] = (short) StringUtil.intValue(data[i][0], SceneData.strings, SceneData.ints);
            enemyNames[i] = StringUtil.getText(data[i][1], SceneData.strings);
            enemySprites[i] = StringUtil.getText(data[i][2], SceneData.strings);
        }
    }

    /**
     * Must follow loadStage and loadEnemyTypes, since it loads the map named there and reads
     * enemySprites. It creates 40 empty tower slots and seeds totalGold and totalSouls with the
     * starting amounts, which spawnWave then adds to. It also clears every trigger, overlay and
     * menu flag and returns to free cursor mode.
     */
    public final void start() {
        Tower.pendingShots = new Vector();
        Tower.pendingPickups = new Vector();
        GameMain.screen.load(mapName, deckName);
        loadSprites();
        DataLoader.loadCreatePoints(mapName);
        towers = new Tower[40];
        MapView.weatherMode = mapMode;
        resetHeroLevelFlags();
        finishOnScriptEnd = false;
        menuOpen = false;
        gamePaused = false;
        GameScreen.overlay = 0;
        fadeStep = 0;
        gameSpeed = 1;
        totalGold = goldCount;
        totalSouls = soulCount;
        triggerOnClear = false;
        finishOnScriptEnd = false;
        menuOpen = false;
        triggerOnTower = false;
        waitingForEnemies = false;
        previewActive = false;
        hintVisible = false;
        pathHintCount = 0;
        pathArrowTimer = 0;
        requiredTarget = null;
        resetMoveTimer();
        cursorMode = 0;
        uiState = 0;
    }

    /**
     * Clears the level-up marks of the heroes in the active slots, so the result screen only
     * reflects levels gained in this stage.
     */
    private static void resetHeroLevelFlags() {
        for (int i = 0; i < GameMain.heroList.length; i++) {
            if (GameMain.heroList[i] >= 0) {
                GameMain.heroes[GameMain.heroList[i]].leveledUp = false;
            }
        }
    }

    /**
     * Builds a list of sprite id strings with no duplicates and loads them into image group 6. The
     * list covers the active heroes, each unlocked tower type (as type + 12), and the stage's
     * enemy sprites. Stage 24 loads ids 12-29 instead, since its waves pick enemy types at random.
     */
    private void loadSprites() {
        Vector spriteIds = new Vector();
        String id;
        for (int i = 0; i < GameMain.heroList.length; i++) {
            if (GameMain.heroList[i] >= 0) {
                id = "" + GameMain.heroes[GameMain.heroList[i]].spriteId;
                if (!spriteIds.contains(id)) {
                    spriteIds.addElement(id);
                }
            }
        }
        for (int i = 0; i < GameMain.towerUnlocks.length; i++) {
            if (GameMain.towerUnlocks[i] != 0) {
                id = "" + (byte) (i + 12);
                if (!spriteIds.contains(id)) {
                    spriteIds.addElement(id);
                }
            }
        }
        if (GameMain.currentStage != 24) {
            for (int i = 0; i < enemySprites.length; i++) {
                id = "" + enemySprites[i];
                if (!spriteIds.contains(id)) {
                    spriteIds.addElement(id);
                }
            }
        } else {
            for (int i = 12; i < 30; i++) {
                id = "" + i;
                if (!spriteIds.contains(id)) {
                    spriteIds.addElement(id);
                }
            }
        }
        String[] ids = new String[spriteIds.size()];
        spriteIds.copyInto(ids);
        System.out.print("SpriteImage  :  ");
        for (int i = 0; i < ids.length; i++) {
            System.out.print(ids[i] + ",");
        }
        System.out.println();
        RenderQueue.loadSelectedImages(6, ids);
    }

    /**
     * Turns a flat list of x,y pairs into path nodes, shifting each node 12 pixels right and 12
     * up. For example, (36, 60) becomes (48, 48). paths must already be allocated with room for
     * index, and an odd trailing value is dropped.
     */
    static void setPath(int index, short[] points) {
        paths[index] = new short[points.length / 2][2];
        for (int i = 0; i < paths[index].length; i++) {
            paths[index][i][0] = (short) (points[i << 1] + 12);
            paths[index][i][1] = (short) (points[1 + (i << 1)] - 12);
        }
    }

    /**
     * Queues one wave entry. In stage 24 the arguments are ignored: it picks either two random
     * types with 5 units each or one random type with 10, and the side alternates with the round's
     * parity.
     */
    public static void addWave(int type, int count, int side) {
        if (GameMain.currentStage == 24) {
            int roll = RenderQueue.randomUpTo(1);
            int maxType = enemyTypeIds.length - 1;
            byte[][] picks;
            if (roll == 0) {
                picks = new byte[][]{{(byte) RenderQueue.randomUpTo(maxType), 5}, {(byte) RenderQueue.randomUpTo(maxType), 5}};
            } else {
                picks = new byte[][]{{(byte) RenderQueue.randomUpTo(maxType), 10}};
            }
            for (int i = 0; i < picks.length; i++) {
                waveQueue.addElement(new byte[]{picks[i][0], picks[i][1], (byte) (roundCount % 2 == 0 ? 0 : 1)});
            }
            return;
        }
        waveQueue.addElement(new byte[]{(byte) type, (byte) count, (byte) side});
    }

    /**
     * Builds the enemies array for every queued entry. For example, entries (type 2, count 3) and
     * (type 0, count 2) fill slots 0-2 with type 2 and slots 3-4 with type 0. It leaves waveQueue
     * in place for the banner and counts a round only when the queue was not empty.
     */
    static void spawnWave() {
        if (waveQueue.size() == 0) {
            System.out.println("\u6ca1\u6709\u654c\u4eba\u6570\u636e");
            return;
        }
        int total = 0;
        for (int i = 0; i < waveQueue.size(); i++) {
            total += ((byte[]) waveQueue.elementAt(i))[1];
        }
        enemies = new Enemy[total];
        int start = 0;
        int end = 0;
        for (int i = 0; i < waveQueue.size(); i++) {
            byte[] entry = (byte[]) waveQueue.elementAt(i);
            byte type = entry[0];
            byte count = entry[1];
            byte side = entry[2];
            end += count;
            if (i > 0) {
                start += ((byte[]) waveQueue.elementAt(i - 1))[1];
            }
            for (int k = start; k < end; k++) {
                enemies[k] = new Enemy();
                short typeId = enemyTypeIds[type];
                short sprite = (short) Integer.parseInt(enemySprites[type]);
                String name = enemyNames[type];
                enemies[k].init(typeId, sprite, side, name);
                // stagger the units of a wave along their entry direction
                switch (enemies[k].sprite.direction) {
                    case 0:
                        enemies[k].sprite.y += 8 + k * Enemy.entrySpacing;
                        enemies[k].entryCoord = enemies[k].sprite.y;
                        break;
                    case 1:
                        enemies[k].sprite.x -= 8 + k * Enemy.entrySpacing;
                        enemies[k].entryCoord = enemies[k].sprite.x;
                        break;
                    case 2:
                        enemies[k].sprite.y -= 8 + k * Enemy.entrySpacing;
                        enemies[k].entryCoord = enemies[k].sprite.y;
                        break;
                    case 3:
                        enemies[k].sprite.x += 8 + k * Enemy.entrySpacing;
                        enemies[k].entryCoord = enemies[k].sprite.x;
                        break;
                    default:
                        break;
                }
                // These running totals start from the stage's opening gold and souls, and are the
                // denominators of the score in computeRewards.
                totalGold += enemies[k].reward;
                totalSouls += enemies[k].dropValue;
            }
        }
        roundCount++;
    }

    /**
     * Stores the single script and argument that the next trigger firing will complete; a later
     * call replaces one that has not fired yet.
     */
    static void setScript(Script script, short arg) {
        pendingScript = script;
        pendingScriptArg = arg;
    }

    private static void runScript() {
        if (pendingScript != null) {
            pendingScript.markDone(pendingScriptArg);
            pendingScript = null;
        }
    }

    /**
     * Ends the stage: switches GameScreen to state 1, computes score and rewards, records the
     * per-hero experience and the finish frame, grants the experience and schedules task 13. Stage
     * 0 also sets the menu mode to 1.
     */
    static void finishStage() {
        if (resultType == 23) {
            finishStageSimple();
            return;
        }
        GameScreen.setState((byte) 1, 0);
        selectedTower = -1;
        computeRewards();
        if (GameMain.currentStage == 0) {
            GameScreen.instance.menuMode = 1;
        }
        rewardExpEach = expPerHero();
        resultFrame = GameScreen.frameCounter;
        grantExp(expPerHero());
        GameMain.scheduleTask((byte) 13);
    }

    /**
     * Returns the first stage with a best score of 0, or 0 when every stage has a score.
     */
    public static byte findUnplayedLevel() {
        for (int i = 0; i < bestScores.length; i++) {
            if (bestScores[i] == 0) {
                return (byte) i;
            }
        }
        return 0;
    }

    /**
     * Adds stageIndex to the money total, then scores the stage by difficulty. The score divides
     * by maxLives, totalGold and totalSouls, so all three must be nonzero. Only the best score per
     * stage is kept. It then unlocks the stage's reward heroes, item and towers that are still
     * locked; rewards already owned are left at -1 in the result arrays.
     */
    private static void computeRewards() {
        GameMain.money += stageIndex;
        rewardHero = -1;
        int base = 50000;
        switch (GameMenus.selectedDifficulty) {
            case 0:
                base = 15000;
                break;
            case 1:
                base = 24000;
                break;
            case 2:
                base = 36000;
                break;
            case 3:
                base = 50000;
                break;
            default:
                break;
        }
        // Lives count 30%, gold 40% and souls 30% of base, each scaled by what is left. For
        // example, base 15000 with 10/20 lives, 50/100 gold and 30/60 souls gives 2250 + 3000 +
        // 2250 = 7500. The order base * 3 / 10 matters for integer rounding.
        score = base * 3 / 10 * lives / maxLives + (base << 2) / 10 * goldCount / totalGold + base * 3 / 10 * soulCount / totalSouls;
        bestScores[GameMain.currentStage] = score > bestScores[GameMain.currentStage] ? score : bestScores[GameMain.currentStage];
        GameMain.maxLevel = findUnplayedLevel();
        if (GameMenus.selectedDifficulty == 2) {
            unitStars[GameMain.currentStage] = 1;
        }
        rewardHeroes = new short[rewardHeroIds.length];
        for (int i = 0; i < rewardHeroes.length; i++) {
            rewardHeroes[i] = -1;
        }
        rewardItem = -1;
        rewardTowers = new short[rewardTowerIds.length];
        for (int i = 0; i < rewardTowers.length; i++) {
            rewardTowers[i] = -1;
        }
        // The perfect reward needs every life left and the hero still locked.
        if (perfectRewardId != -1 && lives == maxLives && GameMain.heroStatus[perfectRewardId] == 0) {
            GameMain.heroStatus[perfectRewardId] = 2;
            rewardHero = perfectRewardId;
        }
        for (int i = 0; i < rewardHeroIds.length; i++) {
            if (rewardHeroIds[i] != -1 && GameMain.heroStatus[rewardHeroIds[i]] == 0) {
                GameMain.heroStatus[rewardHeroIds[i]] = 1;
                rewardHeroes[i] = rewardHeroIds[i];
            }
        }
        if (rewardItemId != -1 && GameMain.equipmentOwned[rewardItemId] == 0) {
            GameMain.equipmentOwned[rewardItemId] = 1;
            rewardItem = rewardItemId;
        }
        for (int i = 0; i < rewardTowerIds.length; i++) {
            if (rewardTowerIds[i] != -1 && GameMain.towerUnlocks[rewardTowerIds[i]] == 0) {
                GameMain.towerUnlocks[rewardTowerIds[i]] = 1;
                rewardTowers[i] = rewardTowerIds[i];
            }
        }
    }

    /**
     * Shares experience among the heroes placed this stage. Stage type 23 gives 4000 * roundCount
     * / maxRounds in total; the other stage types scale rewardExp by difficulty, as 100, 120, 150
     * or 200 percent. For example, rewardExp 300 on difficulty 2 gives 450, which makes 225 each
     * for 2 heroes. It returns 0 when no hero is placed.
     */
    private static int expPerHero() {
        if (resultType == 24) {
            return 0;
        }
        int placed = 0;
        for (int i = 0; i < heroPlaced.length; i++) {
            if (heroPlaced[i] == 1) {
                placed++;
            }
        }
        int each = 0;
        int total = 0;
        if (resultType == 23) {
            total = 4000 * roundCount / maxRounds;
        } else {
            switch (GameMenus.selectedDifficulty) {
                case 0:
                    total = rewardExp;
                    break;
                case 1:
                    total = rewardExp * 120 / 100;
                    break;
                case 2:
                    total = rewardExp * 150 / 100;
                    break;
                case 3:
                    total = rewardExp * 200 / 100;
                    break;
                default:
                    break;
            }
        }
        if (placed != 0) {
            each = total / placed;
        }
        return each;
    }

    /**
     * Adds amount to each placed hero below level 12. When the total reaches the upgrade cost of
     * the current level, it spends costs level by level, marks the hero as leveled up, and keeps
     * the remainder as exp.
     */
    private static void grantExp(int amount) {
        for (int i = 0; i < heroPlaced.length; i++) {
            if (heroPlaced[i] == 1 && GameMain.heroes[GameMain.heroList[i]].level < 12) {
                int exp;
                if ((exp = GameMain.heroes[GameMain.heroList[i]].exp + amount) >= GameMain.calculateUpgradeCost(GameMain.heroes[GameMain.heroList[i]].level)) {
                    while (exp >= GameMain.calculateUpgradeCost(GameMain.heroes[GameMain.heroList[i]].level)) {
                        exp -= GameMain.calculateUpgradeCost(GameMain.heroes[GameMain.heroList[i]].level);
                        GameMain.heroes[GameMain.heroList[i]].level++;
                        GameMain.heroes[GameMain.heroList[i]].leveledUp = true;
                    }
                    GameMain.heroes[GameMain.heroList[i]].exp = exp;
                } else {
                    GameMain.heroes[GameMain.heroList[i]].exp += amount;
                }
            }
        }
    }

    /**
     * Starts path hints for the given path ids, allowing 3 runs in total. The trail ring is filled
     * with each marker's start, so the first frames draw the trail on the start point.
     */
    static void showPaths(short[] pathIds) {
        pathHintCount = 3;
        pathMarkers = new short[pathIds.length][5];
        // pathTrails keeps the direction and position of the last 3 frames as a ring indexed by
        // frameCounter % 3. It is drawn as two fading trail segments.
        pathTrails = new short[pathIds.length][3][3];
        for (int i = 0; i < pathMarkers.length; i++) {
            pathMarkers[i][0] = pathIds[i];
            resetMarker(i);
        }
        for (int i = 0; i < pathTrails.length; i++) {
            for (int k = 0; k < pathTrails[i].length; k++) {
                pathTrails[i][k][0] = pathMarkers[i][2];
                pathTrails[i][k][1] = pathMarkers[i][3];
                pathTrails[i][k][2] = pathMarkers[i][4];
            }
        }
    }

    /**
     * Puts marker index back on its path's first node and points it at the second; paths for the
     * marker's id must already be set.
     */
    private static void resetMarker(int index) {
        pathMarkers[index][1] = 0;
        pathMarkers[index][3] = paths[pathMarkers[index][0]][0][0];
        pathMarkers[index][4] = paths[pathMarkers[index][0]][0][1];
        updateMarkerDir(index);
    }

    /**
     * Sets the marker direction from the current segment: same x gives 2 when y grows and 0
     * otherwise, and same y gives 1 when x grows and 3 otherwise. At the last node it gives -1. A
     * segment that changes both x and y leaves the old direction in place.
     */
    private static void updateMarkerDir(int index) {
        short node = pathMarkers[index][1];
        short pathId = pathMarkers[index][0];
        if (node >= paths[pathId].length - 1) {
            pathMarkers[index][2] = -1;
            return;
        }
        short fromX = paths[pathId][node][0];
        short fromY = paths[pathId][node][1];
        short toX = paths[pathId][node + 1][0];
        short toY = paths[pathId][node + 1][1];
        if (fromX == toX) {
            pathMarkers[index][2] = toY > fromY ? (short) 2 : (short) 0;
            return;
        }
        if (fromY == toY) {
            pathMarkers[index][2] = toX > fromX ? (short) 1 : (short) 3;
        }
    }

    /**
     * Same as finishStage except that it never changes GameScreen's menu mode.
     */
    static void finishStageSimple() {
        GameScreen.setState((byte) 1, 0);
        selectedTower = -1;
        computeRewards();
        rewardExpEach = expPerHero();
        resultFrame = GameScreen.frameCounter;
        grantExp(expPerHero());
        GameMain.scheduleTask((byte) 13);
    }

    /**
     * Draws the 32-pixel cursor using the frame table for the mode, cycling by frame counter. Mode
     * 0 pulses 0,1,2,1, mode 1 alternates frames 3 and 4 every two frames, and mode 2 holds frame
     * 2.
     */
    private static void drawCursor(int x, int y, int mode, int depth) {
        byte[] frames = {0, 1, 2, 1};
        switch (mode) {
            case 1:
                frames = new byte[]{3, 3, 4, 4};
                break;
            case 2:
                frames = new byte[]{2, 2, 2, 2};
                break;
            default:
                break;
        }
        RenderQueue.queueImageRegion(8, 0, x, y, frames[GameScreen.frameCounter % frames.length] << 5, 0, 32, 32, (byte) 4, (byte) 0, depth);
    }

    private static void resetMoveTimer() {
        moveTimer = 0;
        moveDelay = 4;
    }

    /**
     * Does nothing in cursor mode 2. Otherwise it sets mode 0 when the cursor lies in the tile
     * above a free build point (createPoints entry with a 0 flag) and 1 elsewhere. It moves the
     * cursor only in free mode; other modes drop the held direction.
     */
    private static void updateCursor() {
        if (cursorMode == 2) {
            return;
        }
        short x = cursorX;
        short y = cursorY;
        boolean canBuild = false;
        for (int i = 0; i < DataLoader.createPoints.length; i++) {
            if (DataLoader.createPoints[i][2] == 0 && RenderQueue.pointInRect(new int[]{DataLoader.createPoints[i][0], DataLoader.createPoints[i][1] - MapView.tileH, MapView.tileW, MapView.tileH}, new int[]{x, y})) {
                canBuild = true;
                break;
            }
        }
        if (canBuild) {
            cursorMode = 0;
        } else {
            cursorMode = 1;
        }
        if (uiState != 0) {
            pressedDir = -1;
            resetMoveTimer();
            return;
        }
        // move once on a new direction, then repeat with a shrinking delay while held
        boolean move = false;
        // A held direction steps at once, again after 4 frames, then after 3, 2 and 1 frames, then
        // every frame. Releasing or changing direction restarts at 4.
        if (pressedDir != moveDir) {
            moveDir = pressedDir;
            move = true;
            resetMoveTimer();
        } else if (++moveTimer >= moveDelay) {
            moveTimer = 0;
            if (moveDelay > 1) {
                moveDelay--;
            }
            move = true;
        }
        if (!move) {
            return;
        }
        switch (moveDir) {
            case 0:
                cursorY -= MapView.tileH;
                break;
            case 1:
                cursorX += MapView.tileW;
                break;
            case 2:
                cursorY += MapView.tileH;
                break;
            case 3:
                cursorX -= MapView.tileW;
                break;
            default:
                break;
        }
        // Keeps the cursor half a tile from the left and right map edges, 2.5 tiles below the top
        // and 1.5 tiles above the bottom.
        cursorX = (short) Math.max(MapView.tileW / 2, cursorX);
        cursorX = (short) Math.min(MapView.mapPixelW - MapView.tileW / 2, cursorX);
        cursorY = (short) Math.max(MapView.tileH * 5 / 2, cursorY);
        cursorY = (short) Math.min(MapView.mapPixelH - MapView.tileH * 3 / 2, cursorY);
    }

    /**
     * Routes a key press by uiState. In free mode: -7 toggles pause, -6 opens the pause menu, -5
     * or 5 selects, 0 toggles speed, and the arrow codes -1 to -4 or keys 2/4/6/8 hold a
     * direction. Each other state handles its own keys below.
     */
    static void keyPressed(int key) {
        switch (uiState) {
            case 0:
                switch (key) {
                    case -7:
                        gamePaused = !gamePaused;
                        break;
                    case -6:
                        uiState = 8;
                        cursorMode = 2;
                        menuOpen = true;
                        break;
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Selecting is refused off a build point. An empty point opens the build
                        // menu using the first free tower slot for the preview; an occupied point
                        // opens that tower's menu, but only for the tower at requiredTarget when
                        // one is set.
                        if (cursorMode != 1) {
                            boolean free = true;
                            for (int i = 0; i < towers.length; i++) {
                                if (towers[i] != null && towers[i].actor.x == cursorX && towers[i].actor.y == cursorY) {
                                    free = false;
                                    break;
                                }
                            }
                            if (free) {
                                cursorMode = 2;
                                uiState = 1;
                                buildIndex = 0;
                                byte emptySlot = -1;
                                for (int i = 0; i < towers.length; i++) {
                                    if (towers[i] == null) {
                                        emptySlot = (byte) i;
                                        break;
                                    }
                                }
                                previewSlot = emptySlot;
                                menuOpen = true;
                                previewActive = true;
                                break;
                            }
                            byte found = -1;
                            for (int i = 0; i < towers.length; i++) {
                                if (towers[i] != null && towers[i].actor.x == cursorX && towers[i].actor.y == cursorY
                                        && (requiredTarget == null || requiredTarget != null && towers[i].actor.x == requiredTarget[0] && towers[i].actor.y == requiredTarget[1])) {
                                    found = (byte) i;
                                    break;
                                }
                            }
                            selectedTower = found;
                            if (found != -1) {
                                cursorMode = 2;
                                uiState = 4;
                                towers[selectedTower].selected = true;
                                towers[selectedTower].drawStep = 0;
                                Tower tower = towers[selectedTower];
                                // Hero towers list sell plus each of their skills that is set;
                                // other towers list sell plus the upgrade state returned by
                                // checkBuildState.
                                if (tower.fromSquad) {
                                    Vector items = new Vector();
                                    items.addElement(new byte[]{0});
                                    for (int i = 0; i < tower.attackSkills.length; i++) {
                                        if (tower.attackSkills[i] != -1) {
                                            items.addElement(new byte[]{(byte) tower.attackSkills[i]});
                                        }
                                    }
                                    towerMenuItems = new byte[items.size()];
                                    for (int i = 0; i < items.size(); i++) {
                                        byte[] item = (byte[]) items.elementAt(i);
                                        towerMenuItems[i] = item[0];
                                    }
                                } else {
                                    towerMenuItems = new byte[]{0, tower.checkBuildState()};
                                }
                                towerMenuIndex = 0;
                            }
                        }
                        break;
                    case -4:
                    case Canvas.KEY_NUM6:
                        pressedDir = 1;
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        pressedDir = 3;
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        pressedDir = 2;
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        pressedDir = 0;
                        break;
                    case Canvas.KEY_POUND:
                        break;
                    case Canvas.KEY_NUM0:
                        gameSpeed = (byte) (gameSpeed == 1 ? 2 : 1);
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch (key) {
                    case -7:
                        towers[previewSlot] = null;
                        cursorMode = 0;
                        uiState = 0;
                        menuOpen = false;
                        previewActive = false;
                        break;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Confirming a build acts on the status paint cached. Only status 1
                        // builds: the preview's actor leaves its preview state, the hero slot is
                        // marked, the cost is paid, and the tower stops placing. Any other status
                        // shows a message or does nothing.
                        switch (buildStatus) {
                            case -2:
                                GameScreen.startBubbleText(new String[]{"\u5df2\u7ecf\u5efa\u9020"});
                                return;
                            case -1:
                                GameScreen.startBubbleText(new String[]{"\u5c1a\u672a\u6fc0\u6d3b"});
                                break;
                            case 0:
                                GameScreen.startBubbleText(new String[]{"\u91d1\u94b1\u4e0d\u591f"});
                                break;
                            case 1:
                                towers[previewSlot].actor.nextState = -1;
                                if (buildIndex >= 5) {
                                    heroPlaced[buildIndex - 5] = 1;
                                }
                                goldCount -= towers[previewSlot].cost;
                                towers[previewSlot].placing = false;
                                cursorMode = 0;
                                uiState = 0;
                                menuOpen = false;
                                previewActive = false;
                                break;
                            default:
                                return;
                        }
                        break;
                    case -4:
                    case Canvas.KEY_NUM6:
                        // Moves within the 5x2 build grid without wrapping: right and left step by
                        // 1 within 0-9, and down and up jump by 5 between the rows. Each move
                        // drops the preview so paint builds one for the new cell.
                        buildIndex = buildIndex < 9 ? buildIndex + 1 : buildIndex;
                        towers[previewSlot] = null;
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        buildIndex = buildIndex > 0 ? buildIndex - 1 : buildIndex;
                        towers[previewSlot] = null;
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        buildIndex = buildIndex < 5 ? buildIndex + 5 : buildIndex;
                        towers[previewSlot] = null;
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        buildIndex = buildIndex >= 5 ? buildIndex - 5 : buildIndex;
                        towers[previewSlot] = null;
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (key) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        uiState = 0;
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (key) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Skipping works only after the 5-frame slide-in. It jumps to the last 5
                        // frames so the banner still slides out.
                        if (waveBannerTimer <= 85) {
                            waveBannerTimer = 5;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                towerMenuKey(key);
                return;
            case 5:
                switch (key) {
                    case -11:
                    case -7:
                        closeTowerMenu();
                        break;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        {
                            // Stage 0 refuses selling. Otherwise the tower's sellPrice is
                            // refunded, an effect is queued at the cursor, the slot is emptied and
                            // the menu closes.
                            if (GameMain.currentStage == 0) {
                                GameScreen.startBubbleText(new String[]{"\u672c\u5173\u4e0d\u53ef\u4ee5\u5356\u51fa"});
                                break;
                            }
                            byte heroSlot;
                            // Selling a hero clears its placed flag so it can be built again. The
                            // gold gain sets goldChanged, which flashes the gold counter.
                            if (towers[selectedTower].fromSquad && (heroSlot = heroSlotByName(towers[selectedTower].name)) != -1) {
                                heroPlaced[heroSlot] = 0;
                            }
                            ActionQueue.enqueue(cursorX, cursorY, 9, 0, 2000);
                            goldCount += towers[selectedTower].sellPrice;
                            goldChanged = true;
                            towers[selectedTower] = null;
                            uiState = 0;
                            cursorMode = 0;
                            selectedTower = -1;
                            menuOpen = false;
                            break;
                        }
                    default:
                        break;
                }
                return;
            case 6:
                switch (key) {
                    case -7:
                        menuOpen = false;
                        uiState = 4;
                        break;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        {
                            // Confirming a skill clears the tower's selected and placing flags and
                            // starts the cast animation in state 7 with animFrame at 0; paint then
                            // calls castSkill.
                            towers[selectedTower].selected = false;
                            towers[selectedTower].placing = false;
                            skillEffect = GameMain.skills[selectedSkill].animation;
                            animFrame = 0;
                            uiState = 7;
                            menuOpen = true;
                            break;
                        }
                    default:
                        break;
                }
                return;
            case 8:
                cursorMode = 2;
                menuOpen = true;
                switch (key) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Pause entries: 0 resumes, 1 stops music and returns to the menu via task
                        // 6, 2 toggles music and keeps the menu open, and 3 switches GameScreen to
                        // state 65. Up and down wrap around the four entries.
                        switch (pauseMenuIndex) {
                            case 1:
                                MusicPlayer.stopTrack();
                                GameScreen.setState((byte) 1, 1);
                                GameMain.scheduleTask((byte) 6);
                                break;
                            case 2:
                                if (musicOn) {
                                    musicOn = false;
                                    System.out.println("0000000000000000000000000000");
                                    MusicPlayer.stopTrack();
                                    break;
                                }
                                musicOn = true;
                                System.out.println("111111111111111111111111111111");
                                MusicPlayer.playTrack(MusicPlayer.currentTrack, -1);
                                break;
                            case 3:
                                GameScreen.setState((byte) 65, 0);
                                break;
                            default:
                                break;
                        }
                        if (pauseMenuIndex != 2) {
                            uiState = 0;
                            cursorMode = 0;
                            menuOpen = false;
                            pauseMenuIndex = 0;
                        }
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        if (pauseMenuIndex < 3) {
                            pauseMenuIndex++;
                            break;
                        }
                        pauseMenuIndex = 0;
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (pauseMenuIndex > 0) {
                            pauseMenuIndex--;
                            break;
                        }
                        pauseMenuIndex = 3;
                        break;
                    default:
                        break;
                }
                return;
            case 9:
                switch (key) {
                    case -5:
                        // Result entries: 0 schedules task 6 and 1 schedules task 9. Both switch
                        // GameScreen to state 1 and reset the battle UI to free mode.
                        switch (resultMenuIndex) {
                            case 0:
                                GameScreen.setState((byte) 1, 1);
                                GameMain.scheduleTask((byte) 6);
                                break;
                            case 1:
                                GameMain.scheduleTask((byte) 9);
                                GameScreen.setState((byte) 1, 1);
                                break;
                            default:
                                break;
                        }
                        cursorMode = 0;
                        uiState = 0;
                        menuOpen = false;
                        break;
                    case -2:
                        resultMenuIndex = resultMenuIndex == resultMenuItems.length - 1 ? 0 : resultMenuIndex + 1;
                        break;
                    case -1:
                        resultMenuIndex = resultMenuIndex == 0 ? resultMenuItems.length - 1 : resultMenuIndex - 1;
                        break;
                    default:
                        break;
                }
                return;
            case 10:
                switch (key) {
                    // In the duel, pressing a hand key only highlights its button; the hand is
                    // committed when the key is released.
                    case Canvas.KEY_POUND:
                        pressedHand = 2;
                        break;
                    case Canvas.KEY_STAR:
                        pressedHand = 0;
                        return;
                    case Canvas.KEY_NUM0:
                        pressedHand = 1;
                        return;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * In free mode any release stops cursor movement and restarts the repeat delay. In the duel,
     * releasing *, 0 or # commits hand 0, 1 or 2, and any release clears the pressed highlight.
     */
    static void keyReleased(int key) {
        switch (uiState) {
            case 0:
                pressedDir = -1;
                resetMoveTimer();
                return;
            case 10:
                {
                    switch (key) {
                        case Canvas.KEY_POUND:
                            playerHand = 2;
                            break;
                        case Canvas.KEY_STAR:
                            playerHand = 0;
                            break;
                        case Canvas.KEY_NUM0:
                            playerHand = 1;
                            break;
                        default:
                            break;
                    }
                    pressedHand = -1;
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Status of build cell index. Hero cells (5-9) return -3 for an empty slot, -2 when already
     * placed, 0 when unaffordable and 1 when buildable. Tower cells return -1 when locked, 0 when
     * unaffordable and 1 when buildable. Being placed is checked before cost.
     */
    private static byte getBuildStatus(int index) {
        if (index >= 5) {
            short hero;
            if ((hero = GameMain.heroList[index - 5]) < 0) {
                return -3;
            }
            short cost = GameMain.heroes[hero].cost;
            if (heroPlaced[index - 5] != 0) {
                return -2;
            }
            if (goldCount < cost) {
                return 0;
            }
            return 1;
        }
        byte type = towerTypeIndices[index];
        byte unlocked = (byte) GameMain.towerUnlocks[type];
        short cost = GameMain.soldiers[type].cost;
        if (unlocked == 0) {
            return -1;
        }
        if (goldCount < cost) {
            return 0;
        }
        return 1;
    }

    /**
     * Draws the skill icon in its normal form when castable, otherwise the image five ids later,
     * with the cost under it. The check result is also left in skillStatus.
     */
    private static void drawSkillIcon(int skillIndex, int x, int y, int depth) {
        short icon = GameMain.skills[skillIndex].icon;
        short cost = GameMain.skills[skillIndex].cost;
        switch (skillStatus = checkSkillCost(GameMain.skills[skillIndex])) {
            case 1:
                RenderQueue.queueImageById(1, icon, x, y, (byte) 4, (byte) 0, depth);
                break;
            default:
                RenderQueue.queueImageById(1, icon + 5, x, y, (byte) 4, (byte) 0, depth);
                break;
        }
        RenderQueue.queueNumber(cost, 0, 11, x, y + 22, 10, 0, (byte) 4, depth);
    }

    private static void drawSellIcon(Tower tower, int x, int y, int depth) {
        RenderQueue.queueImageRegion(0, 2, x, y, 0, 0, 32, 32, (byte) 4, (byte) 0, depth);
        RenderQueue.queueNumber(tower.sellPrice, 0, 11, x, y + 22, 10, 0, (byte) 4, depth);
    }

    /**
     * Draws the open tower menu around the tower. drawStep picks 5, 15 or 30 pixels of spread from
     * the offsets table. Sell goes on the left; hero skills go upper-left, right and lower-left,
     * where slots 2 and 3 show only if set. A normal tower shows an upgrade icon on the right
     * chosen by its state.
     */
    private void drawTowerMenu(int depth) {
        Tower tower = towers[selectedTower];
        tower.drawRing(depth);
        int[][] offsets = {{-5, 0, -15, 0, -30, 0}, {5, 0, 15, 0, 30, 0}};
        if (tower.fromSquad) {
            drawSellIcon(tower, tower.actor.x + offsets[0][tower.drawStep << 1], tower.actor.y + offsets[0][(tower.drawStep << 1) + 1], depth);
            drawSkillIcon(towerMenuItems[1], tower.actor.x + offsets[1][tower.drawStep << 1] - 28, tower.actor.y + offsets[1][(tower.drawStep << 1) + 1] - 51, depth);
            if (towers[selectedTower].attackSkills[1] != -1) {
                drawSkillIcon(towerMenuItems[2], tower.actor.x + offsets[1][tower.drawStep << 1], tower.actor.y + offsets[1][(tower.drawStep << 1) + 1], depth);
            }
            if (towers[selectedTower].attackSkills[2] != -1) {
                drawSkillIcon(towerMenuItems[3], tower.actor.x + offsets[1][tower.drawStep << 1] - 28, tower.actor.y + offsets[1][(tower.drawStep << 1) + 1] + 31, depth);
            }
        } else {
            drawSellIcon(tower, tower.actor.x + offsets[0][tower.drawStep << 1], tower.actor.y + offsets[0][(tower.drawStep << 1) + 1], depth);
            // Upgrade states: -4 and -3 show fixed icons only, while -2 (not affordable) and -1
            // (available) also show the cost of the next soldier type.
            switch (towerMenuItems[1]) {
                case -4:
                    RenderQueue.queueImageRegion(0, 2, tower.actor.x + offsets[1][tower.drawStep << 1], tower.actor.y + offsets[1][(tower.drawStep << 1) + 1], 128, 0, 32, 32, (byte) 4,
                            (byte) 0, depth);
                    break;
                case -3:
                    RenderQueue.queueImageRegion(0, 2, tower.actor.x + offsets[1][tower.drawStep << 1], tower.actor.y + offsets[1][(tower.drawStep << 1) + 1], 96, 0, 32, 32, (byte) 4,
                            (byte) 0, depth);
                    break;
                case -2:
                    {
                        int iconX = tower.actor.x + offsets[1][tower.drawStep << 1];
                        int iconY = tower.actor.y + offsets[1][(tower.drawStep << 1) + 1];
                        short cost = GameMain.soldiers[tower.upgradeId].cost;
                        RenderQueue.queueImageRegion(0, 2, iconX, iconY, 64, 0, 32, 32, (byte) 4, (byte) 0, depth);
                        RenderQueue.queueNumber(cost, 0, 11, iconX, iconY + 22, 10, 0, (byte) 4, depth);
                        break;
                    }
                case -1:
                    {
                        int iconX = tower.actor.x + offsets[1][tower.drawStep << 1];
                        int iconY = tower.actor.y + offsets[1][(tower.drawStep << 1) + 1];
                        short cost = GameMain.soldiers[tower.upgradeId].cost;
                        RenderQueue.queueImageRegion(0, 2, iconX, iconY, 32, 0, 32, 32, (byte) 4, (byte) 0, depth);
                        RenderQueue.queueNumber(cost, 0, 11, iconX, iconY + 22, 10, 0, (byte) 4, depth);
                        break;
                    }
                default:
                    break;
            }
        }
        // Column 0 is sell and column 1 is everything else. For hero towers the cursor then takes
        // the same -28/-51, 0/0 and -28/+31 offsets as the skill icons.
        int column;
        if ((column = towerMenuIndex) >= 1) {
            column = 1;
        }
        int cursorPosX;
        int baseY;
        int offsetY;
        if (!towers[selectedTower].fromSquad) {
            cursorPosX = tower.actor.x + offsets[column][tower.drawStep << 1];
            baseY = tower.actor.y;
            offsetY = offsets[column][(tower.drawStep << 1) + 1];
        } else {
            cursorPosX = tower.actor.x + offsets[column][tower.drawStep << 1] + (towerMenuIndex == 0 ? 0 : towerMenuIndex != 1 && towerMenuIndex == 2 ? 0 : -28);
            baseY = tower.actor.y + offsets[column][(tower.drawStep << 1) + 1];
            offsetY = towerMenuIndex == 0 ? 0 : towerMenuIndex == 1 ? -51 : towerMenuIndex == 2 ? 0 : 31;
        }
        drawCursor(cursorPosX, baseY + offsetY, 0, depth);
    }

    /**
     * itemCount is the highest valid menu index: the number of set skills for hero towers, or 1
     * for other towers. Movement keys wrap around 0..itemCount.
     */
    private static void towerMenuKey(int key) {
        int itemCount = 0;
        for (int i = 0; i < towers[selectedTower].attackSkills.length; i++) {
            if (towers[selectedTower].attackSkills[i] != -1) {
                itemCount++;
            }
        }
        if (!towers[selectedTower].fromSquad) {
            itemCount = 1;
        }
        switch (key) {
            case -11:
            case -7:
                closeTowerMenu();
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                switch (towerMenuIndex) {
                    case 0:
                        uiState = 5;
                        menuOpen = true;
                        return;
                    case 1:
                    case 2:
                    case 3:
                        if (towers[selectedTower].fromSquad) {
                            selectedSkill = towerMenuItems[towerMenuIndex];
                            skillCaster = selectedTower;
                            // A hero skill opens the confirm dialog only when checkSkillCost
                            // returns 1; every refusal shows a message and closes the menu.
                            switch (skillCheck = checkSkillCost(GameMain.skills[selectedSkill])) {
                                case -2:
                                    GameScreen.startBubbleText(new String[]{"\u57fa\u5730\u6ee1\u8840"});
                                    closeTowerMenu();
                                    return;
                                case -1:
                                    GameScreen.startBubbleText(new String[]{"\u5efa\u9020\u8d39\u4e0d\u591f"});
                                    closeTowerMenu();
                                    return;
                                case 0:
                                    GameScreen.startBubbleText(new String[]{"\u9b42\u4e0d\u591f"});
                                    closeTowerMenu();
                                    return;
                                case 1:
                                    menuOpen = true;
                                    uiState = 6;
                                    return;
                                default:
                                    return;
                            }
                        }
                        switch (towerMenuItems[1]) {
                            case -4:
                                GameScreen.startBubbleText(new String[]{"\u5c1a\u672a\u89e3\u9501"});
                                break;
                            case -3:
                                GameScreen.startBubbleText(new String[]{"\u5df2\u7ecf\u5347\u5230\u6ee1\u7ea7\u4e86"});
                                break;
                            case -2:
                                GameScreen.startBubbleText(new String[]{"\u5efa\u9020\u8d39\u4e0d\u591f"});
                                break;
                            // Upgrade replaces the tower object in the same slot with a fresh
                            // tower of the upgrade type at the cursor, which is the tower's
                            // position because selection required it, and pays the new type's
                            // cost.
                            case -1:
                                {
                                    short upgradeId = towers[selectedTower].upgradeId;
                                    short cost = GameMain.soldiers[upgradeId].cost;
                                    goldCount -= cost;
                                    towers[selectedTower] = new Tower();
                                    towers[selectedTower].initFromFrame(GameMain.soldiers[upgradeId]);
                                    towers[selectedTower].placeAt((byte) -1, cursorX, cursorY);
                                    ActionQueue.enqueue(cursorX, cursorY, 8, 0, 0);
                                    ActionQueue.enqueue(cursorX, cursorY, 9, 0, 2000);
                                    break;
                                }
                            default:
                                break;
                        }
                        closeTowerMenu();
                        break;
                    default:
                        break;
                }
                return;
            case -4:
            case -2:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                towerMenuIndex = towerMenuIndex + 1 > itemCount ? 0 : towerMenuIndex + 1;
                return;
            case -3:
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
                towerMenuIndex = towerMenuIndex - 1 < 0 ? itemCount : towerMenuIndex - 1;
                return;
            default:
                break;
        }
    }

    /**
     * Centred frame of the given size with two button images on its bottom corners; style is not
     * used.
     */
    private static void drawConfirmBox(int width, int height, int depth, int style) {
        RenderQueue.queueFrame(8, 1, MapView.scrollX + MapView.screenWidth / 2 - width / 2, MapView.scrollY + MapView.screenHeight / 2 - height / 2, width, height, true, depth);
        RenderQueue.queueImageRegion(8, 2, MapView.scrollX + MapView.screenWidth / 2 - width / 2 + 4 + 2, MapView.scrollY + MapView.screenHeight / 2 + height / 2 - 4, 0, 0, 45, 19, (byte) 2, (byte) 0, depth);
        RenderQueue.queueImageRegion(8, 2, MapView.scrollX + MapView.screenWidth / 2 + width / 2 - 4 - 2, MapView.scrollY + MapView.screenHeight / 2 + height / 2 - 4, 0, 19, 45, 19, (byte) 8, (byte) 0, depth);
    }

    /**
     * Finds the hero slot whose hero label equals name, or -1; selling uses it to free that slot
     * for another build.
     */
    private static byte heroSlotByName(String name) {
        for (int i = 0; i < GameMain.heroList.length; i++) {
            if (GameMain.heroList[i] >= 0 && GameMain.heroes[GameMain.heroList[i]].label.equals(name)) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * selectedTower must still point at a tower here, since its flags are cleared before the index
     * is reset to -1.
     */
    private static void closeTowerMenu() {
        towers[selectedTower].selected = false;
        towers[selectedTower].placing = false;
        uiState = 0;
        cursorMode = 0;
        selectedTower = -1;
        menuOpen = false;
    }

    /**
     * Returns 1 if the skill can be cast. Otherwise 0 for too few souls, -1 for too little gold,
     * or -2 for a lone effect 8 while lives are already full.
     */
    private static byte checkSkillCost(UnitTemplate skill) {
        switch (skill.costType) {
            case 0:
                {
                    if (skill.cost > soulCount) {
                        return 0;
                    }
                    if (skill.effectTypes.length == 1 && skill.effectTypes[0] == 8 && lives == maxLives) {
                        return -2;
                    }
                    return 1;
                }
            case 1:
                {
                    if (skill.cost > goldCount) {
                        return -1;
                    }
                    return 1;
                }
            default:
                return 1;
        }
    }

    /**
     * Tests whether index matches a skill target type. Types 0-4 match a tower's attackType, 5 and
     * 8 match anything, 6, 7 and 13 test enemy boss or category flags, 9 matches the selected
     * tower, 10 and 11 test whether a tower comes from a squad, and 12 matches the caster's
     * current target. index must belong to the array that the type reads.
     */
    public static boolean matchesTarget(short targetType, int index, Tower caster) {
        switch (targetType) {
            case 0:
                if (towers[index].attackType == 0) {
                    return true;
                }
                break;
            case 1:
                if (towers[index].attackType == 1) {
                    return true;
                }
                break;
            case 2:
                if (towers[index].attackType == 2) {
                    return true;
                }
                break;
            case 3:
                if (towers[index].attackType == 3) {
                    return true;
                }
                break;
            case 4:
                if (towers[index].attackType == 4) {
                    return true;
                }
                break;
            case 5:
                return true;
            case 6:
                if (enemies[index].boss) {
                    return true;
                }
                break;
            case 7:
                if (enemies[index].category == 1) {
                    return true;
                }
                break;
            case 8:
                return true;
            case 9:
                if (selectedTower == index) {
                    return true;
                }
                break;
            case 10:
                if (!towers[index].fromSquad) {
                    return true;
                }
                break;
            case 11:
                if (towers[index].fromSquad) {
                    return true;
                }
                break;
            case 12:
                if (index == caster.targetIndex) {
                    return true;
                }
                break;
            case 13:
                if (!enemies[index].boss) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Effect types in this list act on towers or the player's stats; any other type acts on
     * enemies.
     */
    static boolean isTowerEffect(byte type) {
        short[] towerTypes = {0, 2, 5, 6, 7, 8, 10, 11, 13, 14};
        for (int i = 0; i < towerTypes.length; i++) {
            if (type == towerTypes[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * A flat amount unless values[0] is 1, in which case values[1] is a percentage of the target's
     * stat. For example, speed 40 at 25 gives 10. The hp-based types return at least 1. If both
     * indices are given, the tower result replaces the enemy one.
     */
    private static int effectAmount(int enemyIndex, int towerIndex, short[] values, byte type) {
        int amount = 0;
        // values[0] == 1 means a percentage of the target's stat, otherwise a flat value
        if (values[0] == 1) {
            if (enemyIndex != -1) {
                switch (type) {
                    case 1:
                        amount = enemies[enemyIndex].speed * values[1] / 100;
                        break;
                    case 3:
                        amount = enemies[enemyIndex].defense * values[1] / 100;
                        break;
                    case 4:
                    case 9:
                        amount = Math.max(enemies[enemyIndex].hp * values[1] / 100, 1);
                        break;
                    case 12:
                        amount = Math.max(enemies[enemyIndex].hp * values[1] / 100, 1);
                        break;
                    default:
                        break;
                }
            }
            if (towerIndex != -1) {
                switch (type) {
                    case 0:
                        amount = towers[towerIndex].attack * values[1] / 100;
                        break;
                    case 2:
                        amount = towers[towerIndex].rangeBase * values[1] / 100;
                        break;
                    case 5:
                        amount = towers[towerIndex].speed * values[1] / 100;
                        break;
                    default:
                        break;
                }
            }
        } else {
            amount = values[1];
        }
        return amount;
    }

    /**
     * Applies one effect of a skill. Effect types 0-7 are timed buffs on the target towers or
     * enemies for the skill's duration. On the tower side the other types heal lives or add gold
     * or souls; on the enemy side types 9 and 12 subtract hp directly. Target type 12 on enemies
     * hits only the first index.
     */
    public static void applySkillEffect(int skillIndex, Tower caster, boolean onTowers, int[] towerIndices, int[] enemyIndices, short effectIndex) {
        UnitTemplate skill = GameMain.skills[skillIndex];
        byte type = skill.effectTypes[effectIndex];
        short[] buffTypes = {0, 1, 2, 3, 4, 5, 6, 7};
        boolean isBuff = false;
        for (int i = 0; i < buffTypes.length; i++) {
            if (type == buffTypes[i]) {
                isBuff = true;
                break;
            }
        }
        if (onTowers) {
            if (isBuff) {
                // Target type 9 buffs only the caster, and only when its buff table exists.
                if (skill.targetType == 9) {
                    if (caster.buffs == null) {
                        return;
                    }
                    caster.setBuff(type, effectAmount(-1, towerIndices[0], skill.effectValues[effectIndex], type), skill.duration);
                    return;
                }
                for (int i = 0; i < towerIndices.length; i++) {
                    int amount = effectAmount(-1, towerIndices[i], skill.effectValues[effectIndex], type);
                    towers[towerIndices[i]].setBuff(type, amount, skill.duration);
                }
                return;
            }
            int amount = effectAmount(-1, 1, skill.effectValues[effectIndex], type);
            switch (type) {
                case 8:
                    // Lives are capped at maxLives. For example, 18 of 20 lives plus 5 gives 20.
                    if (lives + amount > maxLives) {
                        lives = maxLives;
                        return;
                    }
                    lives += amount;
                    return;
                case 10:
                case 13:
                    goldCount += amount;
                    goldChanged = true;
                    return;
                case 11:
                case 14:
                    soulCount += amount;
                    soulsChanged = false;
                    break;
                default:
                    break;
            }
            return;
        }
        if (isBuff) {
            if (skill.targetType == 12 && enemyIndices.length > 0 && enemyIndices[0] != -1) {
                int amount = effectAmount(enemyIndices[0], -1, skill.effectValues[effectIndex], type);
                if (enemies[enemyIndices[0]].effects == null) {
                    return;
                }
                enemies[enemyIndices[0]].setEffect(type, amount, skill.duration);
                return;
            }
            if (enemies == null) {
                return;
            }
            for (int i = 0; i < enemyIndices.length; i++) {
                int amount = effectAmount(enemyIndices[i], -1, skill.effectValues[effectIndex], type);
                enemies[enemyIndices[i]].setEffect(type, amount, skill.duration);
            }
            return;
        }
        switch (type) {
            case 9:
                if (skill.targetType == 12 && enemyIndices.length > 0 && enemyIndices[0] != -1) {
                    int amount = effectAmount(enemyIndices[0], -1, skill.effectValues[effectIndex], (byte) 9);
                    enemies[enemyIndices[0]].hp -= amount;
                    return;
                }
                for (int i = 0; i < enemyIndices.length; i++) {
                    int amount = effectAmount(enemyIndices[i], -1, skill.effectValues[effectIndex], (byte) 9);
                    enemies[enemyIndices[i]].hp -= amount;
                }
                return;
            case 12:
                if (skill.targetType == 12 && enemyIndices.length > 0 && enemyIndices[0] != -1) {
                    int amount = effectAmount(enemyIndices[0], -1, skill.effectValues[effectIndex], (byte) 9);
                    enemies[enemyIndices[0]].hp -= amount;
                    return;
                }
                for (int i = 0; i < enemyIndices.length; i++) {
                    // For area damage of type 12, damage is not applied when the skill's cast type
                    // is 2 and its first effect is type 12.
                    if (skill.castType != 2 || skill.effectTypes[0] != 12) {
                        int amount = effectAmount(enemyIndices[i], -1, skill.effectValues[effectIndex], (byte) 12);
                        enemies[enemyIndices[i]].hp -= amount;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Completes a confirmed skill. For each effect it gathers tower targets through
     * Tower.findTargets or enemy targets by range, then applies the effect. It charges the soul or
     * gold cost once after all effects and returns to free mode. skillCaster and selectedTower
     * point at the same tower because towerMenuKey sets one from the other.
     */
    private void castSkill() {
        byte skillIndex = selectedSkill;
        Tower caster = towers[skillCaster];
        UnitTemplate skill = GameMain.skills[skillIndex];
        System.out.println("sk==" + skill);
        System.out.println("sk.id==" + skill.id);
        System.out.println("sk.info==" + skill.info);
        System.out.println("sk.skillType==" + skill.effectTypes.length);
        for (int i = 0; i < skill.effectTypes.length; i++) {
            System.out.println("sk.skillType[i==" + i + "]=" + skill.effectTypes[i]);
        }
        int[] towerTargets = null;
        int[] enemyTargets = null;
        for (int i = 0; i < skill.effectTypes.length; i++) {
            boolean onTowers;
            if (onTowers = isTowerEffect(skill.effectTypes[i])) {
                towerTargets = Tower.findTargets(skill, caster);
            } else {
                int casterX = caster.actor.x;
                int casterY = caster.actor.y;
                // Enemy targets are visible enemies that match the target type and whose tile
                // overlaps a circle of the skill's radius around the caster; a single-target skill
                // (type 12) takes the tower's own target when it has one.
                if (skill.targetType != 12 || towers[selectedTower].targetIndex == -1) {
                    Vector found = new Vector();
                    for (int k = 0; enemies != null && k < enemies.length; k++) {
                        if (enemies[k].sprite.visible && matchesTarget(skill.targetType, k, caster)) {
                            int left = MapView.centerX(enemies[k].sprite.x) - MapView.tileW / 2;
                            int top = MapView.centerY(enemies[k].sprite.y) - MapView.tileH / 2;
                            if (RenderQueue.rectTouchesCircle(new int[]{left, top, MapView.tileW, MapView.tileH}, new int[]{casterX, casterY, skill.radius})) {
                                found.addElement(new int[]{k});
                            }
                        }
                    }
                    enemyTargets = new int[found.size()];
                    for (int k = 0; k < found.size(); k++) {
                        enemyTargets[k] = ((int[]) found.elementAt(k))[0];
                    }
                } else {
                    enemyTargets = new int[]{towers[selectedTower].targetIndex};
                }
            }
            applySkillEffect(skillIndex, towers[selectedTower], onTowers, towerTargets, enemyTargets, (short) i);
        }
        if (skill.costType == 0) {
            soulCount -= skill.cost;
        } else {
            goldCount -= skill.cost;
        }
        summonParticles = null;
        uiState = 0;
        cursorMode = 0;
        selectedTower = -1;
        menuOpen = false;
    }

    /**
     * Opens the result menu on its first entry and restarts the fade from the first colour.
     */
    static void showResultMenu() {
        uiState = 9;
        menuOpen = true;
        fadeStep = 0;
        resultMenuIndex = 0;
    }

    /**
     * Darkens the view through the fadeColors table, one step every 4 frames, so the menu appears
     * after 10 steps, about 40 frames. The arrows then rock by arrowOffsets on both sides of the
     * selected entry, and each entry uses the highlighted image column when selected.
     */
    private void drawResultMenu(int depth) {
        int[] fadeColors = {301924352, 587137024, 872349696, 1157562368, 1442775040, 1727987712, 2013200384,
                -1996554240, -1711341568, -1426128896, -1140916224};
        int color = fadeColors[fadeStep];
        RenderQueue.queueBar(MapView.scrollX, MapView.scrollY, MapView.screenWidth, MapView.screenHeight, color, 7000);
        if (GameScreen.frameCounter % 4 == 0) {
            fadeStep++;
        }
        boolean fadeDone;
        if (fadeStep >= fadeColors.length - 1) {
            fadeStep = (byte) (fadeColors.length - 1);
            fadeDone = true;
        } else {
            fadeDone = false;
        }
        if (fadeDone) {
            int centerX = MapView.scrollX + MapView.screenWidth / 2;
            int centerY = MapView.scrollY + MapView.screenHeight / 2;
            RenderQueue.queueFrame(8, 1, centerX - 84, centerY - 72, 168, 144, true, 7000);
            RenderQueue.queueImageById(0, 24, centerX, centerY - 35, (byte) 4, (byte) 0, 7000);
            RenderQueue.queueImageById(0, 39, centerX - 60 + arrowOffsets[GameScreen.frameCounter % 16], centerY + 9 + resultMenuIndex * 27, (byte) 4, (byte) 0, 7000);
            RenderQueue.queueImageById(0, 39, centerX + 60 - arrowOffsets[GameScreen.frameCounter % 16], centerY + 9 + resultMenuIndex * 27, (byte) 4, (byte) 1, 7000);
            for (int i = 0; i < resultMenuItems.length; i++) {
                RenderQueue.queueImageRegion(0, 9, centerX, centerY + 8 + i * 27, resultMenuIndex == i ? 56 : 0, resultMenuItems[i] * 15, 56, 15, (byte) 4, (byte) 0, 7000);
            }
        }
    }

    /**
     * Dimmed view with a 142x172 frame, four entries 33 pixels apart with the selected one
     * highlighted, and a music on/off mark beside the third entry.
     */
    private static void drawPauseMenu(int depth) {
        int left = (MapView.screenWidth - 142) / 2 + MapView.scrollX;
        int top = (MapView.screenHeight - 172) / 2 + MapView.scrollY;
        int centerX = MapView.scrollX + MapView.screenWidth / 2;
        int centerY = MapView.scrollY + MapView.screenHeight / 2;
        RenderQueue.queueBar(MapView.scrollX, MapView.scrollY, MapView.screenWidth, MapView.screenHeight, -1157627904, 7000);
        RenderQueue.queueFrame(8, 1, left, top, 142, 172, true, 7000);
        for (int i = 0; i < 4; i++) {
            RenderQueue.queueImageRegion(0, 9, centerX, centerY - 52 + i * 33, i == pauseMenuIndex ? 56 : 0, i * 15, 56, 15, (byte) 4, (byte) 0, 7000);
        }
        RenderQueue.queueImageRegion(0, 9, centerX + 48, centerY - 52 + 66, 112, musicOn ? 0 : 15, 14, 15, (byte) 4, (byte) 0, 7000);
    }

    /**
     * Strike timeline, driven by attackFrame: frame 0 sets the striker to state 17, frame 10 to
     * -5, frame 13 lands the hit (short shake, target state -7, one HP from the target's side),
     * and frame 20 sets the striker to 18.
     */
    private void duelAttack(Actor striker, Actor target) {
        if (attackFrame == 0) {
            striker.nextState = 17;
            return;
        }
        if (attackFrame == 10) {
            striker.nextState = -5;
            return;
        }
        if (attackFrame == 13) {
            GameMain.shakeTicks = 5;
            target.nextState = -7;
            if (striker == enemyFighter) {
                playerHp--;
                return;
            }
            enemyHp--;
            return;
        }
        if (attackFrame == 20) {
            striker.nextState = 18;
        }
    }

    private void resetDuelRound() {
        enemyHand = -1;
        playerHand = -1;
        roundResolved = false;
    }

    /**
     * Returns the first tower slot whose name equals name, or -1 when none matches.
     */
    private static byte towerSlotByName(String name) {
        for (int i = 0; i < towers.length; i++) {
            if (towers[i] != null && towers[i].name.equals(name)) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * Draws the duel and also advances its timers. The HP bars fill for 16 frames and then show
     * the HP share; for example, 3 of 5 HP gives 80 * 3 / 5 = 48 pixels. The enemy hand is drawn
     * enlarged for its first 8 frames. The countdown runs only while the enemy hand is shown and
     * the player has not answered, and reaching 0 loses the duel.
     */
    private void drawDuel(short depth) {
        int centerX = MapView.scrollX + MapView.screenWidth / 2;
        int centerY = MapView.scrollY + MapView.screenHeight / 2;
        RenderQueue.queueRect(MapView.scrollX, MapView.scrollY, 240, 52, true, (byte) 0, 0, 7000);
        RenderQueue.queueRect(MapView.scrollX, MapView.scrollY + 268, 240, 52, true, (byte) 0, 0, 7000);
        RenderQueue.queueString(null, centerX - 75, centerY - 142, (byte) 4, 16777215, 7000);
        RenderQueue.queueString(enemies[0].name, centerX + 75, centerY - 142, (byte) 4, 16777215, 7000);
        for (int i = 0; i < 3; i++) {
            RenderQueue.queueImageById(0, 33, MapView.scrollX + i * 98, MapView.scrollY + 52, (byte) 0, (byte) 1, 7000);
        }
        if (barProgress < barMax) {
            if (barMax - barProgress >= 5) {
                barProgress += 5;
            } else {
                barProgress += barMax - barProgress;
            }
        }
        RenderQueue.queueImageRegion(0, 32, centerX - 30, centerY - 128, 0, 0, 86, 13, (byte) 6, (byte) 0, 7000);
        RenderQueue.queueImageRegion(0, 32, centerX + 30, centerY - 128, 0, 0, 86, 13, (byte) 0, (byte) 0, 7000);
        RenderQueue.queueImageRegion(0, 32, centerX - 113, centerY - 125, 0, 13, barProgress < barMax ? barProgress : barMax * playerHp / playerMaxHp, 7, (byte) 0, (byte) 0, 7000);
        RenderQueue.queueImageRegion(0, 32, centerX + 113, centerY - 125, 0, 13, barProgress < barMax ? barProgress : barMax * enemyHp / enemyMaxHp, 7, (byte) 6, (byte) 0, 7000);
        playerFighter.draw(7000);
        enemyFighter.draw(7000);
        if (barProgress < barMax) {
            RenderQueue.queueScaledImage(0, 31, centerX + 1, centerY - 132, 5, 3, (byte) 4, (byte) 0, 7000);
        } else {
            RenderQueue.queueImageById(0, 31, centerX + 1, centerY - 132, (byte) 4, (byte) 0, 7000);
        }
        if (barProgress == barMax && duelWinner == -1) {
            if (enemyHand != -1 && playerHand == -1) {
                if (handFlashTimer < 8) {
                    RenderQueue.queueScaledImage(0, 34 + enemyHand, centerX, centerY, 2, 1, (byte) 4, (byte) 0, 7000);
                } else {
                    RenderQueue.queueImageById(0, 34 + enemyHand, centerX, centerY, (byte) 4, (byte) 0, 7000);
                }
                if (handFlashTimer < 20) {
                    handFlashTimer++;
                }
            }
            if (handFlashTimer >= 10 && enemyHand != -1 && playerHand == -1) {
                RenderQueue.queueNumber(duelCountdown / 16 + 1, 0, 4, centerX, centerY - 40, 11, 0, (byte) 4, 7000);
                if (--duelCountdown <= 0) {
                    duelWinner = 1;
                }
            }
        }
        int thirdButtonFrame;
        // Hand buttons show a pressed state only once they are active: bars full, more than 10
        // frames since the enemy hand appeared, and no hand chosen yet.
        if (barProgress == barMax && handFlashTimer > 10 && playerHand == -1) {
            RenderQueue.queueImageRegion(0, 30, centerX - 68, centerY + 132, 0, pressedHand == 0 ? 43 : 0, 43, 43, (byte) 4, (byte) 0, 7000);
            RenderQueue.queueImageRegion(0, 30, centerX, centerY + 132, 43, pressedHand == 1 ? 43 : 0, 43, 43, (byte) 4, (byte) 0, 7000);
            if (pressedHand == 2) {
                thirdButtonFrame = 43;
            } else {
                thirdButtonFrame = 0;
            }
        } else {
            RenderQueue.queueImageRegion(0, 30, centerX - 68, centerY + 132, 0, 0, 43, 43, (byte) 4, (byte) 0, 7000);
            RenderQueue.queueImageRegion(0, 30, centerX, centerY + 132, 43, 0, 43, 43, (byte) 4, (byte) 0, 7000);
            thirdButtonFrame = 0;
        }
        RenderQueue.queueImageRegion(0, 30, centerX + 68, centerY + 132, 86, thirdButtonFrame, 43, 43, (byte) 4, (byte) 0, 7000);
        // The winner banner shows for 50 frames, and the loser is knocked back at frame 5. A
        // player win then sets the first enemy's hp to 0 and pays its reward unless its sprite is
        // already in state 13. Either result closes the duel and returns to free mode.
        if (duelWinner != -1) {
            if (resultTimer < 50) {
                if (duelWinner == 0) {
                    if (resultTimer == 5) {
                        knockBack(enemyFighter);
                    }
                    RenderQueue.queueImageRegion(0, 25, centerX, centerY, 0, 0, 72, 38, (byte) 4, (byte) 0, 7000);
                } else {
                    if (resultTimer == 5) {
                        knockBack(playerFighter);
                    }
                    RenderQueue.queueImageRegion(0, 24, centerX, centerY, 0, 0, 72, 38, (byte) 4, (byte) 0, 7000);
                }
                resultTimer++;
                return;
            }
            if (duelWinner == 0) {
                enemies[0].hp = 0;
                if (enemies[0].sprite.state != 13) {
                    goldCount += enemies[0].reward;
                }
                duelActive = false;
                menuOpen = false;
                uiState = 0;
            } else {
                duelActive = false;
                menuOpen = false;
                uiState = 0;
            }
            duelWinner = -1;
            resultTimer = 0;
        }
    }

    /**
     * Throws the actor back with a random amplitude of 8-12 and 16-20, where the second value's
     * sign is picked at random, and switches it to state -6.
     */
    private static void knockBack(Actor actor) {
        actor.setAmplitude(RenderQueue.randomBetween(8, 12), RenderQueue.randomBetween(16, 20) * (RenderQueue.randomUpTo(10) < 5 ? -1 : 1));
        actor.nextState = -6;
    }
}
