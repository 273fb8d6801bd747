/*
 * Tests the trial tower by driving the running game through simulated key presses and then
 * checking its static and private state. The setup boots the game once and walks it to the gem
 * screen, state 36, where each test starts. Private BattleScreen fields are read by name through
 * battle(). Direct calls to update() go through onGameThread, so they run between frames on the
 * painting thread. The floor test swaps in its own floor table and restores the shipped one
 * afterwards.
 */
import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

/** The trial tower (BattleScreen): entered from the gem screen, fought turn by turn, its prize drawn. */
public class TrialBattleTest {

    @BeforeClass
    public static void toGems() {
        Phone.boot("--propertiesjad", "GMIDlet.jad");
        Phone.toState(-2);
        // Each key press is paired with the state it should reach before the next key is sent.
        Phone.press(Phone.LSK);
        Phone.toState(2);
        Phone.press(Phone.FIRE);
        Phone.toState(37);
        Phone.press(Phone.RSK);
        Phone.toState(61);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.toState(36);
    }

    private static Object battle(String name) {
        return Phone.field(BattleScreen.class, name);
    }

    /**
     * Sums every gem kind, so one drawn gem of any kind raises the total by exactly one.
     */
    private static int gems() {
        int count = 0;
        for (short ofKind : GameMain.gemCounts) {
            count += ofKind;
        }
        return count;
    }

    /** Runs on the thread that paints, between two frames, as the game's own update does. */
    private static void onGameThread(Runnable task) throws InterruptedException {
        // If the task throws, countDown is never reached, so the test fails on the 10-second await
        // instead.
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(GMIDlet.instance).callSerially(() -> {
            task.run();
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Hero 0 bought up with the starting money in the camp (62) wins floor 0 on the shipped data. */
    @Test
    public void aWonTrialDrawsAGemRaisesTheLevelAndLeadsBackToTheGems() {
        Phone.press(Phone.RSK);
        Phone.toState(61);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.toState(62);
        Squad hero = GameMain.heroes[GameMain.heroList[0]];
        // Each FIRE buys one level while the money still covers the cost at the current level; the
        // starting money stops at level 5.
        while (GameMain.money >= GameMain.calculateUpgradeCost(hero.level)) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(5, hero.level);
        Phone.press(Phone.RSK);
        Phone.toState(61);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.toState(36);
        byte level = BattleScreen.currentLevel;
        int gems = gems();

        Phone.press(Phone.FIRE);
        Phone.toState(43);
        assertEquals(5, ((Creature[]) battle("enemies")).length);
        assertEquals(hero.spriteId, ((Creature[]) battle("heroes"))[0].spriteId);
        // The battle plays itself out, so this waits up to two minutes for the result screen,
        // state 60; phase 1 with hero 0 alive marks a win.
        Phone.waitFor(() -> GameScreen.state == 60, 120000);
        assertEquals((byte) 1, battle("phase"));
        assertFalse(((Creature[]) battle("heroes"))[0].isDead());

        // Once stage 4 is reached, FIRE draws the prize: the trial level rises by one and one gem
        // is added.
        Phone.waitFor(() -> (Byte) battle("stage") == 4, 30000);
        Phone.press(Phone.FIRE);
        assertEquals(level + 1, BattleScreen.currentLevel);
        assertEquals(gems + 1, gems());
        Phone.press(Phone.FIRE);
        assertEquals(60, GameScreen.state);
        Phone.waitFor(() -> (Byte) battle("phase") == 0, 30000);
        Phone.press(Phone.FIRE);
        Phone.toState(36);
    }

    @Test
    public void theFloorIsTheLastOneWhoseLevelIsReached() {
        short[][] table = DataLoader.trialFloors;
        byte level = BattleScreen.currentLevel;
        // Each row's fifth value is the floor's minimum level (1, 5, 9), the second its power and
        // the third its power per level.
        DataLoader.trialFloors = new short[][]{
                {2, 3000, 10, 1, 1, 0, 0, 0, 0, 0, 10, 0},
                {2, 6000, 20, 1, 5, 0, 0, 0, 0, 0, 10, 0},
                {2, 9000, 30, 1, 9, 0, 0, 0, 0, 0, 10, 0}};
        // level, floor, enemies' power grown by the levels above the floor's
        int[][] cases = {{0, 0, 2990}, {4, 0, 3030}, {5, 1, 6000}, {8, 1, 6060}, {100, 2, 11730}};
        try {
            for (int[] c : cases) {
                BattleScreen.currentLevel = (byte) c[0];
                GameMain.battleScreen.startLevel();
                assertEquals(c[1], ((Byte) battle("floorIndex")).intValue());
                assertEquals(c[2], battle("totalPower"));
            }
        } finally {
            DataLoader.trialFloors = table;
            BattleScreen.currentLevel = level;
        }
    }

    @Test
    public void aHitTakesArmourFromPowerACriticalHitScalesPowerAndAtLeastOneIsTaken() throws Exception {
        GameMain.battleScreen.startLevel();
        Creature[] enemies = (Creature[]) battle("enemies");
        Creature hero = ((Creature[]) battle("heroes"))[0];
        // The enemies neither dodge nor strike back, and their large health keeps them alive
        // through every case.
        for (Creature enemy : enemies) {
            enemy.agility = 0;
            enemy.dodge = 0;
            enemy.armour = 100;
            enemy.health = enemy.maxHealth = 10000;
        }
        hero.attackType = 0;
        hero.agility = 200;
        hero.accuracy = 100;
        // power, crit %, damage to the first live enemy
        int[][] cases = {{500, 0, 400}, {500, 100, 1150}, {50, 0, 1}};
        for (int[] c : cases) {
            hero.power = (short) c[0];
            hero.critChance = (byte) c[1];
            int before = enemies[0].health;
            // Updates until the first enemy's health changes and the fight has ended, with a cap
            // of 200 frames.
            for (int i = 0; i < 200 && (enemies[0].health == before || (Boolean) battle("fighting")); i++) {
                onGameThread(GameMain.battleScreen::update);
            }
            assertEquals(c[2], before - enemies[0].health);
        }
        assertEquals(36, GameScreen.state);
    }

    @Test
    public void whenEveryHeroIsDownTheTrialIsLostWithoutAPrize() throws Exception {
        byte level = BattleScreen.currentLevel;
        int gems = gems();
        GameMain.battleScreen.startLevel();
        for (Creature hero : (Creature[]) battle("heroes")) {
            if (hero != null) {
                hero.health = 0;
            }
        }
        // A single update notices that every hero is down and opens the result screen with phase
        // 0, which is a loss.
        onGameThread(GameMain.battleScreen::update);
        Phone.toState(60);
        assertEquals((byte) 0, battle("phase"));
        Phone.press(Phone.FIRE);
        Phone.toState(36);
        assertEquals(level, BattleScreen.currentLevel);
        assertEquals(gems, gems());
    }
}
