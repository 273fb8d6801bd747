/*
 * Boots the game once from a jad's properties and checks what start-up loaded, then walks the
 * title menu and the pause that hideNotify triggers. It also checks saving to and loading from the
 * record store. The save tests call Storage directly without keys, comparing fields before and
 * after a load. The menu test ends by exiting the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up, the title menu, the interrupt pause and saves, through the real MIDlet. */
public class GameStartTest {

    @BeforeClass
    public static void boot() {
        Phone.boot("--propertiesjad", "GMIDlet.jad");
        // State -2 is the sound prompt.
        Phone.waitFor(() -> GameScreen.state == -2, 20000);
    }

    private static void pick(int option) {
        for (int i = 0; i < option; i++) {
            Phone.press(Phone.RIGHT);
        }
        // menuOption is a short field, so the expected value is boxed as a Short.
        assertEquals((short) option, Phone.field(GameScreen.class, "menuOption"));
        Phone.press(Phone.FIRE);
    }

    @Test
    public void startsLoadedAndWalksTheTitleMenu() throws Exception {
        // opcode 0 loaded the data and the save before the sound prompt
        assertEquals(3, GameMain.heroStatus[0]);
        assertEquals(5, GameMain.heroList.length);
        assertNotNull(DataLoader.trialFloors);
        assertTrue(RecordStore.openRecordStore("SG_QJSHTFSW", false).getNumRecords() >= 3);

        // The left soft key accepts sound, turning music on at track 0.
        Phone.press(Phone.LSK);
        Phone.toState(2);
        assertTrue(BattleScene.musicOn);
        assertEquals(0, MusicPlayer.currentTrack);

        // The title menu wraps around: left from option 0 gives 6, and right returns to 0.
        Phone.press(Phone.LEFT);
        assertEquals((short) 6, Phone.field(GameScreen.class, "menuOption"));
        Phone.press(Phone.RIGHT);
        assertEquals((short) 0, Phone.field(GameScreen.class, "menuOption"));

        pick(1);
        Phone.toState(4);
        Phone.press(Phone.RSK);
        Phone.toState(2);
        assertFalse(BattleScene.musicOn);

        // Option 6 hands an empty URL to platformRequest.
        pick(6);
        assertEquals("", Phone.requests.get(Phone.requests.size() - 1));

        pick(5);
        Phone.toState(64);
        Object page = Phone.field(GameScreen.instance, "carouselIndex");
        Phone.press(Phone.RIGHT);
        assertNotEquals(page, Phone.field(GameScreen.instance, "carouselIndex"));
        Phone.press(Phone.LSK);
        assertTrue(Phone.requests.get(Phone.requests.size() - 1).matches("http://localhost/tj[123]"));
        Phone.press(Phone.RSK);
        Phone.toState(2);

        // hideNotify pauses into state 9; fire is ignored there, and the right soft key resumes
        // the title.
        GameScreen.instance.hideNotify();
        assertEquals(9, GameScreen.state);
        Phone.press(Phone.FIRE);
        assertEquals(9, GameScreen.state);
        Phone.press(Phone.RSK);
        assertEquals(2, GameScreen.state);

        pick(4);
        Phone.toState(17);
        Phone.press(Phone.RSK);
        Phone.toState(2);
        pick(4);
        Phone.toState(17);
        Phone.press(Phone.LSK);
        // Confirming exit destroys the MIDlet, which clears GMIDlet.instance.
        assertNull(GMIDlet.instance);
    }

    @Test
    public void savesAreReadBack() {
        GameScreen.instance.menuMode = 1;
        GameMain.money = 4321;
        BattleScene.bestScores[2] = 777;
        GameScreen.gold = 3;
        Storage.saveState(0);
        GameScreen.instance.menuMode = 0;
        GameMain.money = 0;
        BattleScene.bestScores[2] = 0;
        GameScreen.gold = 0;
        int state = GameScreen.state;

        assertTrue(Storage.loadState(0));
        assertEquals(1, GameScreen.instance.menuMode);
        assertEquals(4321, GameMain.money);
        assertEquals(777, BattleScene.bestScores[2]);
        assertEquals(3, GameScreen.gold);
        assertEquals(state, GameScreen.state);
    }

    @Test
    public void aMissingOrShortRecordIsRefused() throws Exception {
        GameMain.money = 99;
        RecordStore store = RecordStore.openRecordStore("SG_QJSHTFSW", false);
        // Record 1 is rewritten with only four bytes, so loading fails and leaves money at 99.
        store.setRecord(1, new byte[] {1, 0, 0, 0}, 0, 4);
        store.closeRecordStore();
        assertFalse(Storage.loadState(0));
        assertEquals(99, GameMain.money);

        // With no store at all, loading fails too; initStore then recreates the three records.
        Phone.store.deleteStores();
        assertFalse(Storage.loadState(0));
        Storage.initStore();
        assertEquals(3, RecordStore.openRecordStore("SG_QJSHTFSW", false).getNumRecords());
    }
}
