/*
 * Runs JUnit tests that drive the game through a simulated phone to check how a battle ends: a
 * win, a loss, the pause menu, the crossbow volley, the training ground and the reward and
 * experience formulas. The game boots once, and since all its state is static, toStageSelect
 * returns every test to the stage select, state 37. battle, enter and firstWave bring a stage to
 * its first wave at double speed, and playUntil steps frames and closes pop-ups with a 90-second
 * limit. The last test calls BattleScene's private methods by reflection after setting its private
 * fields, and several tests put back fields they change.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** How a battle ends: the win, the loss, the pause menu, the 诸葛连弩 volley and the training ground. */
public class BattleEndTest {

    @BeforeClass
    public static void boot() {
        Phone.bootToTitle();
    }

    /** Every test starts on the stage select; a battle left open is quit through the pause menu. */
    @Before
    public void toStageSelect() {
        // State 39 is the battle. Left soft key, up and fire choose the pause menu's title entry
        // (state 65), and a second left soft key confirms it and reaches the title, state 2.
        if (GameScreen.state == 39) {
            playUntil(() -> BattleScene.uiState == 0 && GameScreen.overlay == 0);
            keys(Phone.LSK, Phone.UP, Phone.FIRE, Phone.LSK);
            Phone.toState(2);
        }
        // Fire leaves the title and the right soft key leaves the camp (61), both ending at the
        // stage select.
        if (GameScreen.state == 2) {
            Phone.press(Phone.FIRE);
        } else if (GameScreen.state == 61) {
            Phone.press(Phone.RSK);
        }
        Phone.toState(37);
    }

    private static void keys(int... keys) {
        for (int key : keys) {
            Phone.press(key);
        }
    }

    /** Plays on, closing the intro, talks, lists and wave banners with fire, until done holds. */
    private static void playUntil(BooleanSupplier done) {
        // Wall-clock limit; a battle still running after 90 seconds fails with "still playing".
        long end = System.currentTimeMillis() + 90000;
        while (!done.getAsBoolean()) {
            assertTrue("still playing", System.currentTimeMillis() < end);
            if (GameScreen.state == 39 && (GameScreen.overlay != 0 || BattleScene.uiState == 2
                    || BattleScene.uiState == 3 && BattleScene.waveBannerTimer > 20)) {
                Phone.frames(8);
                Phone.press(Phone.FIRE);
            }
            Phone.frames(5);
        }
    }

    /** Opens the stage (from the stage select) at the easiest difficulty and plays on to its first wave at double speed. */
    private static void battle(int stage) {
        // Five up presses come first, then one down per stage index: stage 1 gives up five times,
        // then down once.
        for (int i = -5; i < stage; i++) {
            Phone.press(i < 0 ? Phone.UP : Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        enter();
    }

    /** Starts the battle from the difficulty screen, the cursor where it stands at boot. */
    private static void enter() {
        Phone.toState(40);
        // Fixes the battle cursor so placeHero's key path always starts from the same square.
        BattleScene.cursorX = 84;
        BattleScene.cursorY = 108;
        Phone.press(Phone.FIRE);
        Phone.toState(39);
        firstWave();
    }

    private static void firstWave() {
        playUntil(() -> BattleScene.roundCount > 0 && BattleScene.uiState == 0 && GameScreen.overlay == 0);
        // '0' switches to double speed, asserted as gameSpeed 2.
        Phone.press(Canvas.KEY_NUM0);
        assertEquals(2, BattleScene.gameSpeed);
    }

    /** From the cursor's start, places hero 0 (level 1, no exp) on the build spot below. */
    private static Squad placeHero() {
        Squad hero = GameMain.heroes[GameMain.heroList[0]];
        // Level 1 with no experience gives the level and experience assertions a known start.
        hero.level = 1;
        hero.exp = 0;
        keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        // heroPlaced is read from BattleScene's private array; 1 in entry 0 means slot 0's hero is
        // on the map.
        assertEquals(1, ((byte[]) Phone.field(BattleScene.class, "heroPlaced"))[0]);
        return hero;
    }

    @Test
    public void aWonStageGrantsExpShowsTheResultAndUnlocksTheNextStage() {
        // Both are zeroed so the win itself must raise the best score and open stage 1.
        BattleScene.bestScores[0] = GameMain.maxLevel = 0;
        battle(0);
        Squad hero = placeHero();
        keys(Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE, Phone.DOWN);
        playUntil(() -> GameScreen.state == 41);
        int score = BattleScene.score;
        assertTrue(score > 0);
        // Equal because the best score started at 0.
        assertEquals(score, BattleScene.bestScores[0]);
        assertEquals("the next stage is open", 1, GameMain.maxLevel);
        // 100 experience takes a level-1 hero to level 2, the same 100 grantExp needs for that
        // step in the last test.
        assertEquals("stage 0's exp, one hero", 100, BattleScene.rewardExpEach);
        assertEquals(2, hero.level);
        // The first left soft key turns to the reward page; the second leaves, and resultPage is
        // back at 0.
        Phone.press(Phone.LSK);
        assertEquals(1, GameMenus.resultPage);
        assertEquals(41, GameScreen.state);
        Phone.press(Phone.LSK);
        Phone.toState(37);
        assertEquals(0, GameMenus.resultPage);
        // The best score is cleared in memory, then slot 0 is reloaded, so the saved value must
        // come back.
        BattleScene.bestScores[0] = 0;
        assertTrue(Storage.loadState(0));
        assertEquals("saved", score, BattleScene.bestScores[0]);
    }

    @Test
    public void aLostStageOffersARetryOrTheStageSelect() {
        battle(0);
        // uiState 9 is the defeat state, reached with no hero placed. Fire retries with full
        // lives, and down then fire goes back to the stage select.
        playUntil(() -> BattleScene.uiState == 9);
        assertEquals(0, BattleScene.lives);
        Phone.press(Phone.FIRE);
        Phone.toState(39);
        assertEquals("retried afresh", BattleScene.maxLives, BattleScene.lives);
        firstWave();
        playUntil(() -> BattleScene.uiState == 9);
        keys(Phone.DOWN, Phone.FIRE);
        Phone.toState(37);
    }

    @Test
    public void thePauseMenuContinuesRestartsTogglesMusicAndReturnsToTheTitle() {
        battle(0);
        Phone.press(Phone.LSK);
        // The left soft key opens the pause menu as uiState 8, and fire on its first entry
        // continues.
        assertEquals(8, BattleScene.uiState);
        Phone.press(Phone.FIRE);
        assertEquals("continue", 0, BattleScene.uiState);
        boolean music = BattleScene.musicOn;
        keys(Phone.LSK, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(!music, BattleScene.musicOn);
        assertEquals("the music choice keeps the menu", 8, BattleScene.uiState);
        // One entry above the music entry is restart, which sets roundCount back to 0.
        keys(Phone.UP, Phone.FIRE);
        Phone.toState(39);
        assertEquals("restarted", 0, BattleScene.roundCount);
        firstWave();
        keys(Phone.LSK, Phone.UP, Phone.FIRE);
        assertEquals(65, GameScreen.state);
        Phone.press(Phone.LSK);
        Phone.toState(2);
        // Image group 5 must be loaded once the title is shown again.
        assertNotNull("the title art is loaded", group(5));
    }

    @Test
    public void theVolleyHitsEveryEnemyWaitsAfterThePauseMenuAndOffersMoreWhenNoneLeft() {
        // Stage 1 can only be chosen once maxLevel is at least 1.
        GameMain.maxLevel = (byte) Math.max(GameMain.maxLevel, 1);
        battle(1);
        GameScreen.gold = 1;
        // Opens the pause menu and backs out of its title prompt, so the volley key is pressed
        // straight after the pause.
        keys(Phone.LSK, Phone.UP, Phone.FIRE, Phone.RSK);
        assertEquals(39, GameScreen.state);
        Phone.press(Canvas.KEY_NUM9);
        assertEquals("waits the pause ticks", 1, GameScreen.gold);
        Phone.frames(10);
        int money = BattleScene.goldCount;
        Phone.press(Canvas.KEY_NUM9);
        assertEquals(0, GameScreen.gold);
        // Waits for the volley to finish, then checks every enemy dead and, two frames later,
        // their gold paid.
        Phone.waitFor(() -> !GameScreen.fightStarted, 10000);
        for (Enemy enemy : BattleScene.enemies) {
            assertTrue(enemy.isDead());
        }
        Phone.frames(2);
        assertTrue("their gold is paid", BattleScene.goldCount > money);

        // With no crossbows, '9' opens the offer screen (70), whose left soft key opens pay point
        // 3 (state 99). The right soft key goes back to the battle both times. remainingSends[0]
        // is restored to 2 at the end.
        PayPoint.remainingSends[0] = 0;
        Phone.press(Canvas.KEY_NUM9);
        assertEquals(70, GameScreen.state);
        Phone.press(Phone.LSK);
        assertEquals(99, GameScreen.state);
        assertEquals(3, PayPoint.selectedIndex);
        Phone.press(Phone.RSK);
        assertEquals(39, GameScreen.state);
        keys(Canvas.KEY_NUM9, Phone.RSK);
        assertEquals(39, GameScreen.state);
        PayPoint.remainingSends[0] = 2;
    }

    @Test
    public void theTrainingGroundGrantsExpByTheWavesSurvivedAndReturnsToTheCamp() {
        Phone.press(Phone.RSK);
        Phone.toState(61);
        GameScreen.instance.menuMode = 0;
        // Moves right through the camp menu until its private menuIndex is 4, the entry that opens
        // the training ground.
        while (!Phone.field(GameScreen.instance, "menuIndex").equals(4)) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        enter();
        int crossbows = GameScreen.gold;
        Phone.press(Canvas.KEY_NUM9);
        assertEquals(1, GameScreen.overlay);
        // bubbleText holds char arrays, so the first line is rebuilt as a String to compare.
        assertEquals("训练场无法使用！", new String(((char[][][]) Phone.field(GameScreen.class, "bubbleText"))[0][0]));
        assertEquals(crossbows, GameScreen.gold);
        playUntil(() -> GameScreen.overlay == 0);
        Squad hero = placeHero();
        playUntil(() -> GameScreen.state == 41);
        assertTrue(BattleScene.roundCount > 0);
        // With one placed hero and 5 waves survived, the expected value is 4000 * 5 / 10 = 2000.
        assertEquals("4000 for the 10 waves, one hero", 4000 * BattleScene.roundCount / 10, BattleScene.rewardExpEach);
        assertTrue(hero.level > 1);
        Phone.press(Phone.LSK);
        Phone.toState(61);
        assertFalse(GameScreen.trainingLocked);
        assertNotNull("the camp menu's icons are loaded", group(7));
    }

    private static Object group(int id) {
        // Reads RenderQueue's private image table; a non-null slot means that group is loaded.
        return ((Object[]) Phone.field(RenderQueue.class, "imageGroups"))[id];
    }

    private static Object call(String name, Object... args) throws Exception {
        // Takes the first declared method with the name and invokes it statically, so overloads
        // are not told apart.
        for (Method m : BattleScene.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Sets BattleScene's private fields from name, value pairs. */
    private static void set(Object... pairs) throws Exception {
        // Field.set does not narrow an Integer, so byte and short fields need the casts the
        // callers write.
        for (int i = 0; i < pairs.length; i += 2) {
            Field f = BattleScene.class.getDeclaredField((String) pairs[i]);
            f.setAccessible(true);
            f.set(null, pairs[i + 1]);
        }
    }

    @Test
    public void rewardsAndExpRiseWithTheDifficultyAndExpIsSplitAmongThePlacedHeroes() throws Exception {
        set("resultType", (byte) 0, "rewardExp", 100, "totalGold", 200, "totalSouls", 20, "perfectRewardId", (short) -1,
            "rewardItemId", (short) -1, "rewardHeroIds", new short[0], "rewardTowerIds", new short[0], "heroPlaced", new byte[] {1, 1, 0, 0, 0});
        GameMain.currentStage = 22;
        BattleScene.lives = BattleScene.maxLives = 10;
        BattleScene.goldCount = 200;
        BattleScene.soulCount = 20;
        // The expected scores per difficulty are 15000, 24000, 36000 and 50000. The experience
        // values 50, 60, 75 and 100 match 100 split over two placed heroes, then times 1, 1.2, 1.5
        // and 2.
        int[] base = {15000, 24000, 36000, 50000};
        int[] exp = {50, 60, 75, 100};
        for (int d = 0; d < 4; d++) {
            GameMenus.selectedDifficulty = (byte) d;
            // The star is cleared each round so only difficulty 2 is seen to set it.
            BattleScene.unitStars[22] = 0;
            call("computeRewards");
            assertEquals("everything kept scores the base", base[d], BattleScene.score);
            assertEquals(exp[d], call("expPerHero"));
            assertEquals("a star for 困难", d == 2 ? 1 : 0, BattleScene.unitStars[22]);
        }
        BattleScene.lives = 5;
        call("computeRewards");
        assertEquals("a lower score keeps the best", 50000, BattleScene.bestScores[22]);
        BattleScene.bestScores[22] = BattleScene.unitStars[22] = 0;

        short[] list = GameMain.heroList.clone();
        GameMain.heroList[0] = 0;
        GameMain.heroList[1] = 1;
        GameMain.heroes[0].level = 1;
        GameMain.heroes[1].level = 12;
        GameMain.heroes[0].exp = GameMain.heroes[1].exp = 0;
        // Hero 0 takes 300: 100 to reach level 2 and 190 to reach 3, leaving 10. Hero 1 at level
        // 12 gains nothing.
        call("grantExp", 300);
        assertEquals("100 and 190 for two levels", 3, GameMain.heroes[0].level);
        assertEquals(10, GameMain.heroes[0].exp);
        assertEquals("no exp past level 12", 0, GameMain.heroes[1].exp);
        GameMain.heroes[0].level = GameMain.heroes[1].level = 1;
        GameMain.heroes[0].exp = 0;
        System.arraycopy(list, 0, GameMain.heroList, 0, list.length);
    }
}
