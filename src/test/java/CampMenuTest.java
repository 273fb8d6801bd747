/*
 * Walks the camp menu and the screens it opens with key presses, on one game booted to the title
 * for the whole class. Before each test, toCamp brings the game to the camp menu from the title,
 * the stage select or a screen that leaves by the right soft key, and resets menuMode to 0. open
 * then moves the menu cursor to an item and waits for the state it leads to. Each test ends at the
 * camp menu or the title, so the next toCamp can start from there.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The camp menu (61) and its screens, and the title's help and about pages, through the keys. */
public class CampMenuTest {

    @BeforeClass
    public static void boot() {
        Phone.bootToTitle();
    }

    /** Goes to the camp menu by the title's start and the stage select's right soft key. */
    @Before
    public void toCamp() {
        if (GameScreen.state == 2) {
            Phone.press(Phone.FIRE);
            Phone.toState(37);
            Phone.press(Phone.RSK);
        } else if (GameScreen.state != 61) {
            Phone.press(Phone.RSK);
        }
        Phone.toState(61);
        // menuMode 0 gives the plain camp menu; with 1, item 0 opens the shop (44) instead of
        // upgrades (62).
        GameScreen.instance.menuMode = 0;
    }

    /** Picks the item of the six-item camp menu and waits for its state. */
    private static void open(int item, int state) {
        // menuIndex is read by reflection and compared as a boxed Integer.
        while (!Phone.field(GameScreen.instance, "menuIndex").equals(item)) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        Phone.toState(state);
    }

    @Test
    public void upgradeCostsMoneyAndIsRefusedWhenShort() {
        open(0, 62);
        Squad hero = GameMain.heroes[GameMain.allUsedHeroIds[0]];
        int level = hero.level;
        // Money set to exactly the cost lets the first upgrade through, leaving 0, and makes the
        // second fail.
        int cost = GameMain.calculateUpgradeCost(level);
        GameMain.money = cost;
        Phone.press(Phone.FIRE);
        assertEquals(level + 1, hero.level);
        assertEquals(0, GameMain.money);
        Phone.press(Phone.FIRE);
        assertEquals("refused when short", level + 1, hero.level);
        // The refusal opens a bubble (overlay 1); five frames pass before fire closes it.
        assertEquals(1, GameScreen.overlay);
        Phone.frames(5);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameScreen.overlay == 0, 5000);
        assertEquals(level + 1, hero.level);
        // The left soft key opens the purchase dialog, 99, and the right soft key leads back.
        Phone.press(Phone.LSK);
        Phone.toState(99);
        Phone.press(Phone.RSK);
        Phone.toState(62);
        Phone.press(Phone.RSK);
        Phone.toState(61);
    }

    @Test
    public void formationKeepsHeroZeroAndSaves() {
        // Status 2 lets hero 3 be chosen for slot 1.
        GameMain.heroStatus[3] = 2;
        open(2, 42);
        assertEquals(0, GameMain.heroList[0]);
        Phone.press(Phone.FIRE);
        assertEquals("hero 0 stays", 0, GameMain.heroList[0]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(3, GameMain.heroList[1]);
        Phone.press(Phone.FIRE);
        assertEquals(-1, GameMain.heroList[1]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.toState(99);
        Phone.press(Phone.RSK);
        Phone.toState(42);
        Phone.press(Phone.RSK);
        Phone.toState(61);
        // Slot 1 is cleared in memory before loading, so only the saved record can bring hero 3
        // back.
        GameMain.heroList[1] = -1;
        assertTrue(Storage.loadState(0));
        assertEquals("saved", 3, GameMain.heroList[1]);
    }

    @Test
    public void rosterAndSkillGridReturnToTheCamp() {
        open(1, 36);
        Phone.press(Phone.RSK);
        Phone.toState(61);
        // In the skill grid (53), one right moves the private cursor to 1.
        open(3, 53);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.field(GameMenus.class, "cursor"));
        Phone.press(Phone.RSK);
        Phone.toState(61);
    }

    @Test
    public void shopOpensItsPayPoints() {
        GameScreen.instance.menuMode = 1;
        open(0, 44);
        Phone.press(Phone.FIRE);
        Phone.toState(99);
        assertEquals(1, PayPoint.selectedIndex);
        Phone.press(Phone.RSK);
        Phone.toState(44);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.toState(99);
        assertEquals(3, PayPoint.selectedIndex);
        Phone.press(Phone.RSK);
        Phone.toState(44);
        Phone.press(Phone.RSK);
        Phone.toState(61);
    }

    @Test
    public void systemMenuTogglesSoundAndReturnsToTheTitle() {
        // Item 5 is the system menu. Fire toggles music, and the next item leads to 65, whose left
        // soft key returns to the title.
        open(5, 29);
        boolean sound = BattleScene.musicOn;
        Phone.press(Phone.FIRE);
        assertEquals(!sound, BattleScene.musicOn);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(65, GameScreen.state);
        Phone.press(Phone.LSK);
        Phone.toState(2);
        helpScrollsWhileHeld();
    }

    private void helpScrollsWhileHeld() {
        for (int page = 2; page <= 3; page++) {
            // Title option 2 opens page 5 and option 3 opens page 6; only page 6 is scrolled.
            for (int i = 0; i < page; i++) {
                Phone.press(Phone.RIGHT);
            }
            Phone.press(Phone.FIRE);
            Phone.toState(page == 2 ? 5 : 6);
            if (page == 2) {
                Phone.press(Phone.RSK);
                Phone.toState(2);
                continue;
            }
            // Holding down for 30 frames must scroll at least one line, and ten frames after
            // release the line must not move.
            Phone.hold(Phone.DOWN);
            Phone.frames(30);
            Phone.release(Phone.DOWN);
            int line = (Integer) Phone.field(GameMenus.class, "scrollLine");
            assertTrue(line > 0);
            Phone.frames(10);
            assertEquals("stops on release", line, Phone.field(GameMenus.class, "scrollLine"));
            Phone.press(Phone.RSK);
            Phone.toState(2);
        }
    }
}
