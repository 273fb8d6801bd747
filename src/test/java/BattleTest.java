/*
 * Drives the stage select, the difficulty screen and the battle with key presses through Phone,
 * then checks the game's static fields. Each test reaches the stage select through select. That
 * helper works from the title, the difficulty screen or the camp menu, and from any other state by
 * scheduling op 9. play builds on select and skips the stage's scripted intro until the first wave
 * walks. Inside the battle, build, menu and cast act on the grid and its menus. All tests share
 * one booted game and its statics, so values a test overwrites, such as gold, are set again before
 * they matter.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEFontManager;

import pay.sdk.core.BillingClient;

/** The stage select (37), the difficulty screen (40) and the tower-defence battle (39), through the keys. */
public class BattleTest {

    /** Boots to the title with a best score saved for stage 0, so stage 1 is open too. */
    @BeforeClass
    public static void boot() {
        Phone.bootToTitle();
        // Index 0 is stage 0; the stage-select test expects GameMain.maxLevel to read 1 because of
        // this score.
        BattleScene.bestScores[0] = 5000;
        Storage.saveState(0);
    }

    /**
     * Each Phone.press waits until the key is handled and one more frame is painted, so repeated
     * presses act strictly one after another.
     */
    private static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            Phone.press(key);
        }
    }

    /** Picks stage 0 or 1 on the stage select, reached by keys or as a lost battle leaves (op 9). */
    private static void select(int stage) {
        // State 2 is the title, whose fire key opens the stage select; 40 (difficulty) and 61
        // (camp) leave for it by the right soft key.
        if (GameScreen.state == 2) {
            Phone.press(Phone.FIRE);
        } else if (GameScreen.state == 40 || GameScreen.state == 61) {
            Phone.press(Phone.RSK);
        } else if (GameScreen.state != 37) {
            // Any other state, such as a battle, is sent back by setting state 1 and scheduling op
            // 9.
            GameScreen.setState((byte) 1, 1);
            GameMain.scheduleTask((byte) 9);
        }
        Phone.toState(37);
        // Five left presses reach page 0 even from page 4, the last page; down then moves to the
        // stage's row.
        press(Phone.LEFT, 5);
        press(Phone.DOWN, stage);
        Phone.press(Phone.FIRE);
        Phone.toState(40);
    }

    /** Starts the stage on the first difficulty and closes its intro, bubble, talk and list until the first wave walks. */
    private static void play(int stage) {
        select(stage);
        // Fire on the difficulty screen takes the row under the cursor, which is the first
        // difficulty here.
        Phone.press(Phone.FIRE);
        Phone.toState(39);
        // Each poll presses fire while the intro panel (uiState 2) or a talk or list overlay
        // (above 1) is up, and presses on a bubble (overlay 1) only once it rests.
        Phone.waitFor(() -> {
            if (BattleScene.uiState == 2 || GameScreen.overlay > 1 || GameScreen.overlay == 1 && resting()) {
                Phone.press(Phone.FIRE);
            }
            // Done once the wave is triggered with no panel and no overlay left; 30 s covers the
            // scripted delays.
            return BattleScene.triggerOnClear && BattleScene.uiState == 0 && GameScreen.overlay == 0;
        }, 30000);
    }

    private static boolean resting() {
        // equals compares with a boxed Byte, so the field must be a byte holding 3; an Integer 3
        // would not match.
        return Phone.field(GameScreen.class, "bubbleIndex").equals((byte) 3);
    }

    /** Checks the bubble's text and sends it off once it rests. */
    private static void bubble(String text) {
        Phone.waitFor(() -> GameScreen.overlay == 1, 5000);
        // bubbleText is read by reflection, and its first line on the first page must equal the
        // expected text.
        assertEquals(text, new String(((char[][][]) Phone.field(GameScreen.class, "bubbleText"))[0][0]));
        Phone.waitFor(BattleTest::resting, 5000);
        Phone.press(Phone.FIRE);
        // Waiting for the overlay to close leaves the game ready for the next key.
        Phone.waitFor(() -> GameScreen.overlay == 0, 5000);
    }

    /** Moves the cursor onto the spot at x, y, opens the build panel and confirms cell 0-4 (towers) or 5-9 (heroes). */
    private static void build(int x, int y, int cell) {
        // Moves one cell per press, x first and then y, and stops after 30 presses so an
        // unreachable spot cannot loop forever.
        for (int i = 0; i < 30 && (BattleScene.cursorX != x || BattleScene.cursorY != y); i++) {
            Phone.press(BattleScene.cursorX < x ? Phone.RIGHT : BattleScene.cursorX > x ? Phone.LEFT : BattleScene.cursorY < y ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.FIRE);
        // uiState 1 is the build panel.
        assertEquals(1, BattleScene.uiState);
        // The panel is five cells wide, so cell 7 takes two rights and one down.
        press(Phone.RIGHT, cell % 5);
        press(Phone.DOWN, cell / 5);
        Phone.press(Phone.FIRE);
    }

    /** Opens the menu of the tower under the cursor and picks the item (0 sells). */
    private static void menu(int item) {
        Phone.press(Phone.FIRE);
        // uiState 4 is the tower menu, and item counts right presses from item 0.
        assertEquals(4, BattleScene.uiState);
        press(Phone.RIGHT, item);
        Phone.press(Phone.FIRE);
    }

    /** Picks the hero's skill item, confirms it and waits for the cast to end. */
    private static void cast(int item) {
        menu(item);
        // A skill item opens a confirm step, uiState 6, which the next fire press accepts.
        assertEquals(6, BattleScene.uiState);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> BattleScene.uiState == 0, 5000);
    }

    private static Tower towerAt(int x, int y) {
        // Empty tower slots are null and are skipped; the result is null when no tower stands on
        // the spot.
        return Arrays.stream(BattleScene.towers).filter(t -> t != null && t.actor.x == x && t.actor.y == y).findFirst().orElse(null);
    }

    @Test
    public void theStageSelectPagesAndClampsRefusesALockedStageAndLeavesForTheCamp() {
        select(0);
        Phone.press(Phone.RSK);
        Phone.toState(37);
        // maxLevel is 1 because of the stage 0 best score saved in boot.
        assertEquals(1, GameMain.maxLevel);
        // Six downs stop at row 4, the last row, and six rights stop at page 4.
        press(Phone.DOWN, 6);
        assertEquals(4, GameScreen.rowIndex);
        press(Phone.RIGHT, 6);
        assertEquals(4, GameScreen.pageIndex);
        press(Phone.DOWN, 4);
        assertEquals("the last page holds three stages", 2, GameScreen.rowIndex);
        // One page back, fire tries a stage above maxLevel: the state stays 37 with no op pending,
        // and a bubble opens instead.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.frames(5);
        assertTrue("nothing loads", GameScreen.state == 37 && GameMain.paused);
        bubble("尚未开通");
        // The right soft key on the stage select leads to the camp menu, state 61.
        Phone.press(Phone.RSK);
        Phone.toState(61);
    }

    @Test
    public void aLockedDifficultyIsBoughtAndPlayedAndTheHardestNeedsAHardWin() {
        select(0);
        // Three downs pick the fourth, hardest difficulty, which asks for a hard win first.
        press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        bubble("需要打通困难难度");
        // unitStars[0] is set to 1 only for this one press, which counts as that win. The press
        // opens the purchase dialog (99) on point 0, and the star is cleared again.
        BattleScene.unitStars[0] = 1;
        Phone.press(Phone.FIRE);
        BattleScene.unitStars[0] = 0;
        assertEquals(99, GameScreen.state);
        assertEquals(0, PayPoint.selectedIndex);
        Phone.press(Phone.RSK);
        select(0);
        // After the dialog is dismissed and the stage reopened, one down picks the second
        // difficulty.
        Phone.press(Phone.DOWN);
        // The billing client now reports messages as sent, so both of this point's messages
        // succeed.
        BillingClient.reportSent(true);
        Phone.press(Phone.FIRE);
        // Each message is sent with the left soft key; its answer is awaited (sendState above 1)
        // and closed with fire.
        for (int message = 0; message < 2; message++) {
            Phone.press(Phone.LSK);
            Phone.waitFor(() -> PayPoint.sendState > 1, 5000);
            Phone.press(Phone.FIRE);
        }
        // Reset to refusal so later tests see refusals again; the bought difficulty then loads the
        // battle with difficulty 1 and unit 0 at level 2.
        BillingClient.reportSent(false);
        Phone.toState(39);
        assertEquals(1, GameMenus.selectedDifficulty);
        assertEquals(2, BattleScene.unitLevels[0]);
    }

    @Test
    public void theFirstStageScriptShowsItsIntroArrowsBubbleTalkListHintAndWaveBanner() {
        select(0);
        Phone.press(Phone.FIRE);
        Phone.toState(39);
        // uiState 2 is the stage intro panel, and closing it starts the path arrows.
        Phone.waitFor(() -> BattleScene.uiState == 2, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> BattleScene.pathArrowTimer > 0, 5000);
        bubble("方向键移动光标，确认键建塔");
        // Overlay 2 is the talk; at most three fire presses page through it.
        Phone.waitFor(() -> GameScreen.overlay == 2, 5000);
        for (int i = 0; i < 3 && GameScreen.overlay == 2; i++) {
            Phone.press(Phone.FIRE);
        }
        // Overlay 4 is the list.
        Phone.waitFor(() -> GameScreen.overlay == 4, 5000);
        press(Phone.DOWN, 2);
        assertEquals(1, GameScreen.listIndex);
        Phone.press(Phone.FIRE);
        // Choosing from the list shows the hint and the wave banner (uiState 3) for round 1.
        Phone.waitFor(() -> BattleScene.uiState == 3, 5000);
        assertTrue(BattleScene.hintVisible);
        assertEquals(1, BattleScene.roundCount);
        assertEquals(4, BattleScene.enemies.length);
        // In the first wave of four, enemies 1 to 3 share one name. Each enters 24 units behind
        // the one before it, so entryCoord falls by 24 per index.
        for (int k = 1; k < 4; k++) {
            assertEquals("步兵", BattleScene.enemies[k].name);
            assertEquals("a step behind", 24, BattleScene.enemies[k - 1].entryCoord - BattleScene.enemies[k].entryCoord);
        }
    }

    @Test
    public void aTowerIsBuiltForItsCostUpgradedToItsLastLevelAndNotSoldOnTheFirstStage() {
        play(0);
        // The right soft key pauses the battle, so the cursor moves over a still field.
        Phone.press(Phone.RSK);
        // 10 gold is below the first tower's cost of 50 (500 falls to 450 below), so the build is
        // refused with a bubble.
        BattleScene.goldCount = 10;
        build(84, 84, 0);
        bubble("金钱不够");
        // Closes the panel left open by the refusal; the spot stays empty.
        Phone.press(Phone.RSK);
        assertNull(towerAt(84, 84));
        BattleScene.goldCount = 500;
        build(84, 84, 0);
        assertEquals("刀兵一级", towerAt(84, 84).name);
        assertEquals(450, BattleScene.goldCount);
        // Two upgrades cost 80 and then 110 and reach level three; a third upgrade is refused at
        // the last level.
        menu(1);
        menu(1);
        assertEquals("刀兵三级", towerAt(84, 84).name);
        assertEquals(450 - 80 - 110, BattleScene.goldCount);
        menu(1);
        bubble("已经升到满级了");
        build(132, 84, 0);
        // With unlock 1 cleared for a single press, the second tower's upgrade is refused; the
        // unlock is restored before the bubble is checked.
        GameMain.towerUnlocks[1] = 0;
        menu(1);
        GameMain.towerUnlocks[1] = 1;
        bubble("尚未解锁");
        // 79 gold is one short of the 80 upgrade cost.
        BattleScene.goldCount = 79;
        menu(1);
        bubble("建造费不够");
        // Item 0 sells and asks for confirmation (uiState 5); this stage refuses the sale, so the
        // tower stays.
        menu(0);
        assertEquals(5, BattleScene.uiState);
        Phone.press(Phone.FIRE);
        bubble("本关不可以卖出");
        Phone.press(Phone.RSK);
        assertEquals("刀兵一级", towerAt(132, 84).name);
    }

    @Test
    public void aHeroIsPlacedOnceCastsItsSkillsForSoulsOrMoneyAndIsSoldForItsPrice() {
        play(1);
        Enemy enemy = BattleScene.enemies[0];
        // Waits for the first enemy to appear so the skills have something to hit.
        Phone.waitFor(() -> enemy.sprite.visible, 10000);
        Phone.press(Phone.RSK);
        BattleScene.goldCount = 500;
        // Cell 5 is the first hero, which costs 100.
        build(84, 84, 5);
        Tower hero = towerAt(84, 84);
        assertEquals(400, BattleScene.goldCount);
        // skills 1 火攻 (enemies -50 hp, 3 souls), 2 鼓舞 (towers +20 attack, 30 money), 3 回春 (base +3, 2 souls)
        cast(1);
        // Enemy 0 started at 60 hp, and the soul count at 5.
        assertEquals(60 - 50, enemy.hp);
        assertEquals(5 - 3, BattleScene.soulCount);
        cast(2);
        assertEquals(20, hero.buffs[2][0]);
        assertEquals(400 - 30, BattleScene.goldCount);
        // Healing is refused while the base has all its lives.
        menu(3);
        bubble("基地满血");
        // From 8 lives the +3 heal stops at 10.
        BattleScene.lives = 8;
        cast(3);
        assertEquals("capped", 10, BattleScene.lives);
        assertEquals(0, BattleScene.soulCount);
        // No souls are left for skill 1; 29 money is one short of skill 2's 30.
        menu(1);
        bubble("魂不够");
        BattleScene.goldCount = 29;
        menu(2);
        bubble("建造费不够");
        // A second copy of the hero is refused while one already stands on the field.
        build(132, 84, 5);
        bubble("已经建造");
        Phone.press(Phone.RSK);
        // Two cells left is the hero's spot; its sale is confirmed and refunds 50 of its 100
        // price.
        press(Phone.LEFT, 2);
        menu(0);
        Phone.press(Phone.FIRE);
        assertNull(towerAt(84, 84));
        assertEquals(29 + 50, BattleScene.goldCount);
        BattleScene.goldCount = 100;
        build(84, 84, 5);
        assertEquals("placed again", 0, BattleScene.goldCount);
        // 火攻 made single-target (type 12) hits only the hero's target, and nothing without one
        Tower again = towerAt(84, 84);
        // The hero's first attack skill template is changed in place, and its target type is saved
        // so it can be restored afterwards.
        UnitTemplate fire = GameMain.skills[again.attackSkills[0]];
        byte targets = fire.targetType;
        fire.targetType = 12;
        BattleScene.soulCount = 6;
        Phone.press(Phone.RSK);
        // Unpauses until the hero has a target, then pauses again so hp is read on a still field.
        Phone.waitFor(() -> again.targetIndex != -1, 10000);
        Phone.press(Phone.RSK);
        int[] hp = Arrays.stream(BattleScene.enemies).mapToInt(e -> e.hp).toArray();
        cast(1);
        for (int k = 0; k < hp.length; k++) {
            assertEquals(k == again.targetIndex ? hp[k] - 50 : hp[k], BattleScene.enemies[k].hp);
        }
        // The second cast, with no target, hits nobody but still costs its souls: 6 - 3 - 3 = 0.
        menu(1);
        again.targetIndex = -1;
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> BattleScene.uiState == 0, 5000);
        fire.targetType = targets;
        assertEquals(0, BattleScene.soulCount);
        // a buff with an odd number of ticks left at double speed still runs out
        BattleScene.goldCount = 30;
        cast(2);
        // Key 0 switches to double speed. The buff is then left with three ticks, an odd count,
        // and the battle is unpaused until the count reaches 0.
        Phone.press(Canvas.KEY_NUM0);
        again.buffs[2][1] = 3;
        Phone.press(Phone.RSK);
        Phone.waitFor(() -> again.buffs[2][1] == 0, 5000);
    }

    /** A boss's name is outlined in 0xEAA854, whose low half is at or above 0x8000. */
    @Test
    public void anOutlinedNameKeepsItsOutlineColour() {
        Image screen = Image.createImage(60, 30);
        J2SEFontManager fonts = (J2SEFontManager) DeviceFactory.getDevice().getFontManager();
        // Antialiasing is off so glyph edges keep their exact colours; the previous setting is
        // restored after drawing.
        boolean smooth = fonts.getAntialiasing();
        fonts.setAntialiasing(false);
        AtomicBoolean drawn = new AtomicBoolean();
        // Drawing runs on the display's event thread through callSerially, the same thread that
        // handles the game's keys.
        Display.getDisplay(GMIDlet.instance).callSerially(() -> {
            // Placed at the map's scroll offset plus the image centre, so the text lands inside
            // the 60x30 image.
            RenderQueue.queueOutlinedString("步兵", MapView.scrollX + 30, MapView.scrollY + 15, (byte) 4, 0xEAA854, 0, 0);
            RenderQueue.flushQueue(screen.getGraphics());
            drawn.set(true);
        });
        Phone.waitFor(drawn::get, 5000);
        fonts.setAntialiasing(smooth);
        int[] rgb = new int[60 * 30];
        screen.getRGB(rgb, 0, 60, 0, 0, 60, 30);
        // The outline colour must survive unchanged in at least one pixel, with alpha masked off.
        assertTrue(Arrays.stream(rgb).anyMatch(c -> (c & 0xFFFFFF) == 0xEAA854));
    }

    @Test
    public void wavesWalkInOrderCostLivesAtTheRoadsEndAndPayMoneyAndSoulsWhenKilled() {
        play(1);
        Phone.press(Canvas.KEY_NUM0);
        // Key 0 sets gameSpeed to 2.
        assertEquals(2, BattleScene.gameSpeed);
        // an effect with an odd number of ticks left at double speed still runs out
        Enemy walker = BattleScene.enemies[0];
        Phone.waitFor(() -> walker.sprite.visible, 10000);
        // Effect slot 3 is given {5, 3}; the wait ends once getDefense is back to the base
        // defense.
        walker.effects[3] = new short[] {5, 3};
        Phone.waitFor(() -> walker.getDefense() == walker.defense, 5000);
        // The first enemy to reach the road's end takes one life, 10 to 9, while gold stays at
        // 160.
        Phone.waitFor(() -> BattleScene.lives < 10, 60000);
        assertEquals(9, BattleScene.lives);
        assertEquals("no pay for reaching the end", 160, BattleScene.goldCount);
        // Round 2 brings six enemies, the last of them a rider.
        Phone.waitFor(() -> BattleScene.roundCount == 2, 60000);
        assertEquals(6, BattleScene.enemies.length);
        assertEquals("骑兵", BattleScene.enemies[5].name);
        // a crossbow at the corner, built once the first rider is deep in its range, keeps its soul in range
        Enemy first = BattleScene.enemies[0];
        // Waits for the first rider to reach x 108 and y of at least 110, inside the reach of the
        // corner spot at 132, 132.
        Phone.waitFor(() -> first.sprite.visible && first.sprite.x == 108 && first.sprite.y >= 110, 60000);
        Phone.press(Phone.RSK);
        int y = first.sprite.y;
        BattleScene.goldCount = 500;
        // Cell 2 is the third tower, and two upgrades bring it to level three.
        build(132, 132, 2);
        menu(1);
        menu(1);
        assertEquals("连弩三级", towerAt(132, 132).name);
        assertEquals("nothing walks while paused", y, first.sprite.y);
        Phone.press(Phone.RSK);
        // Once unpaused, both gold and souls must rise, which a kill pays.
        int gold = BattleScene.goldCount;
        int souls = BattleScene.soulCount;
        Phone.waitFor(() -> BattleScene.goldCount > gold && BattleScene.soulCount > souls, 60000);
    }
}
