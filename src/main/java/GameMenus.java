/*
 * Draws the game's full-screen menu pages and turns their key presses into screen changes,
 * purchases and edits of shared game state. Each draw method builds an array of text rows from
 * GameMain, BattleScene and its own lists. It passes the rows to drawList, which queues the
 * backdrop, title, cells, highlight and up to four info lines through RenderQueue at the map's
 * scroll origin. Key handlers move a clamped cursor through move, open a purchase with
 * PayPoint.select, or leave with GameScreen.setState followed by a GameMain.scheduleTask code. The
 * about, help and gem rows must be built by loadMenuData and rebuildGemList before their key
 * handlers or pages run.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * The menu screens that GameScreen draws and dispatches keys to: about and help (5, 6), gems
 * (36), difficulty (40), battle result (41), formation (42), shop (44), skills (53) and hero
 * upgrade (62). All are plain text lists drawn through RenderQueue in world coordinates.
 */
final class GameMenus {
    static byte resultPage;
    static byte selectedDifficulty;
    static byte trainingLevel;
    static byte lastChosen;
    static int displayedScore;
    static byte cursorSlot;
    /**
     * Holds the upgrade list's cursor while pay point 4 is open, or -1. It is cleared on every
     * upgrade key, so only the left soft key leaves it set.
     */
    static byte pendingUpgrade = -1;

    /**
     * Indexed by difficulty 0..3; its length is also the row count of the difficulty screen.
     */
    private static final String[] DIFFICULTY_NAMES = {"简单", "普通", "困难", "噩梦"};
    private static String[] aboutLines;
    private static String[] helpLines;
    private static String[] gemLines;
    /**
     * The first line shown on the about and help pages. drawPage moves it by scrollDir (-1, 0 or
     * 1), and handlePageKey sets that direction.
     */
    private static int scrollLine;
    private static int scrollDir;
    // list cursor of screens 36, 44, 53 and 62, reset when one of them is left
    private static int cursor;

    static void showAbout(int depth) {
        drawPage("关于", aboutLines, depth);
    }

    static void showHelp(int depth) {
        drawPage("帮助", helpLines, depth);
    }

    /**
     * Scrolls one line every fourth frame while a direction is held, clamped so a full 12-line
     * page stays filled. For a 20-line text the top line runs from 0 to 8; a text of 12 lines or
     * fewer stays at 0.
     */
    private static void drawPage(String title, String[] lines, int depth) {
        if (GameScreen.frameCounter % 4 == 0) {
            scrollLine = Math.max(0, Math.min(scrollLine + scrollDir, lines.length - 12));
        }
        drawList(title, lines, scrollLine, -1, 1, null, depth);
        GameScreen.drawSoftKeys(null, "返回", depth);
    }

    /**
     * A top row of cursor - 7 keeps the cursor on the eighth (last) row once it passes row 7. For
     * cursor 10 the rows 3..10 show. drawList clamps a negative top to 0.
     */
    static void drawGemScreen(int depth) {
        drawList("宝石", gemLines, cursor - 7, cursor, 1, null, depth);
        GameScreen.drawSoftKeys("挑战", "返回", depth);
    }

    static void drawDifficultyScreen(int depth) {
        String[] rows = new String[4];
        for (int d = 0; d < 4; d++) {
            rows[d] = DIFFICULTY_NAMES[d] + (isPlayable(d) ? "" : " (未开启)");
        }
        drawList("选择难度", rows, 0, selectedDifficulty, 1, null, depth);
        GameScreen.drawSoftKeys("确定", "返回", depth);
    }

    /**
     * Page 0 is the battle summary and page 1 the rewards; stage 24 opens on page 1. Normal stages
     * leave for the stage select once the last page is passed.
     */
    static void drawResultScreen(int depth) {
        int stage = GameMain.currentStage;
        // Only stages below 23 take this exit, so stages 23 and 24 draw any page past 0 as their
        // reward page.
        if (stage < 23 && resultPage > 1) {
            GameScreen.setState((byte)1, 1);
            GameMain.scheduleTask((byte)14);
            return;
        }
        Vector rows = new Vector();
        if (resultPage == 0) {
            // Counts up by score/25 + 1 per drawn frame from whatever displayedScore holds, capped
            // at the score. A score of 1000 rises by 41 a frame and reaches 1000 on the 25th frame
            // from 0.
            displayedScore = Math.min(BattleScene.score, displayedScore + BattleScene.score / 25 + 1);
            rows.addElement("得分 " + displayedScore);
            rows.addElement("最高分 " + BattleScene.bestScores[stage]);
            rows.addElement("英雄经验 +" + BattleScene.rewardExpEach);
            // Lists only placed heroes. Slots hold -1 when empty and -2 when locked.
            for (int i = 0; i < GameMain.heroList.length; i++) {
                if (GameMain.heroList[i] >= 0) {
                    rows.addElement(heroText(GameMain.heroList[i]));
                }
            }
        } else if (stage == 24) {
            // Stage 24's reward page labels roundCount as money gained and stageIndex as the
            // highest wave.
            rows.addElement("获得金钱 " + BattleScene.roundCount);
            rows.addElement("最高波数 " + BattleScene.stageIndex);
        } else {
            // Each reward id below 0 means no reward of that kind. The page falls back to "无" when
            // none is left.
            if (BattleScene.rewardHero >= 0) {
                rows.addElement(GameMain.heroes[BattleScene.rewardHero].label);
            }
            for (int i = 0; i < BattleScene.rewardHeroes.length; i++) {
                if (BattleScene.rewardHeroes[i] >= 0) {
                    rows.addElement(GameMain.heroes[BattleScene.rewardHeroes[i]].label);
                }
            }
            if (BattleScene.rewardItem >= 0) {
                rows.addElement(GameMain.equipment[BattleScene.rewardItem].name);
            }
            for (int i = 0; i < BattleScene.rewardTowers.length; i++) {
                if (BattleScene.rewardTowers[i] >= 0) {
                    rows.addElement(GameMain.soldiers[BattleScene.rewardTowers[i]].name);
                }
            }
            if (rows.isEmpty()) {
                rows.addElement("无");
            }
        }
        String[] lines = new String[rows.size()];
        rows.copyInto(lines);
        // A cursor of -1 lets the page show up to 12 rows with no highlight.
        drawList(resultPage == 0 ? "战斗结果" : "获得奖励", lines, 0, -1, 1, null, depth);
        GameScreen.drawSoftKeys("继续", null, depth);
    }

    static void drawEquipScreen(int depth) {
        String[] rows = new String[GameMain.heroList.length];
        for (int i = 0; i < rows.length; i++) {
            short hero = GameMain.heroList[i];
            // Rows are numbered from 1. -2 shows as locked, -1 as empty, and anything else as the
            // hero's label and level.
            rows[i] = (i + 1) + ". " + (hero == -2 ? "未开启" : (hero == -1 ? "空" : heroText(hero)));
        }
        short[] pool = GameMain.unlockedHeroIds;
        // The info line names only the pool's first hero, the one fire puts into an empty slot.
        drawList("出战英雄", rows, 0, cursorSlot, 1, new String[]{"候补 " + (pool.length > 0 ? GameMain.heroes[pool[0]].label : "无")}, depth);
        GameScreen.drawSoftKeys("确定", "返回", depth);
    }

    static void drawShopScreen(int depth) {
        // Hero 11 is marked as owned when its status is 2, the same test that makes handleShopKey
        // ignore it. The crossbow count shown below is GameScreen.gold.
        String[] goods = {"金钱 +10000", GameMain.heroes[11].label + (GameMain.heroStatus[11] == 2 ? " (已拥有)" : ""), "诸葛连弩 x10"};
        drawList("商店", goods, 0, cursor, 1, new String[]{"金钱 " + GameMain.money, "诸葛连弩 " + GameScreen.gold}, depth);
        GameScreen.drawSoftKeys("购买", "返回", depth);
    }

    static void drawSkillScreen(int depth) {
        String[] names = new String[GameMain.skills.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = GameMain.skills[i].name;
        }
        // Three columns. A top row of cursor/3 - 7 keeps the cursor's row at the eighth line;
        // cursor 25 is row 8, so rows 1..8 (cells 3..26) show. The selected skill's info goes in
        // the info lines, at most four of which are drawn.
        drawList("技能", names, cursor / 3 - 7, cursor, 3, RenderQueue.splitByTen(GameMain.skills[cursor].info, 10), depth);
        GameScreen.drawSoftKeys(null, "返回", depth);
    }

    static void drawUpgradeScreen(int depth) {
        short[] ids = GameMain.allUsedHeroIds;
        // A null id list gives an empty page. The cost line is blank at level 12.
        String[] rows = new String[ids == null ? 0 : ids.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = heroText(ids[i]);
        }
        String next = ids == null || GameMain.heroes[ids[cursor]].level >= 12 ? "" : "升级需要 " + GameMain.calculateUpgradeCost(GameMain.heroes[ids[cursor]].level);
        drawList("英雄升级", rows, cursor - 7, cursor, 1, new String[]{"金钱 " + GameMain.money, next}, depth);
        GameScreen.drawSoftKeys("满级", "返回", depth);
    }

    private static String heroText(int hero) {
        return GameMain.heroes[hero].label + " Lv" + GameMain.heroes[hero].level;
    }

    /**
     * Draws an opaque screen with a title, up to 8 rows of cells (12 when there is no cursor)
     * starting at row top, the cursor cell highlighted, and info lines below the rows.
     */
    private static void drawList(String title, String[] cells, int top, int cursorCell, int cols, String[] info, int depth) {
        // The page is placed at the map's scroll offset so it covers the visible 240x320 area
        // wherever the map is scrolled.
        int x = MapView.scrollX;
        int y = MapView.scrollY;
        // Cell width is 220 for one column and 73 for three.
        int width = 220 / cols;
        int first = Math.max(0, top) * cols;
        // first and last are cell indexes: with 3 columns and top 1, cells 3..26 are drawn.
        // Without a cursor, 12 rows fit instead of 8.
        int last = first + (cursorCell < 0 ? 12 : 8) * cols;
        RenderQueue.queueRect(x, y, 240, 320, true, (byte)0, 0, depth);
        RenderQueue.queueString(title, x + 120, y + 8, (byte)3, 16775337, depth);
        for (int i = first; cells != null && i < cells.length && i < last; i++) {
            int cellX = x + 10 + i % cols * width;
            // Rows are 20 pixels apart starting 36 below the top; eight rows end at 196, above the
            // info lines at 210.
            int cellY = y + 36 + (i - first) / cols * 20;
            if (i == cursorCell) {
                RenderQueue.queueRect(cellX, cellY, width, 20, true, (byte)0, 4987403, depth);
            }
            RenderQueue.queueString(cells[i], cellX + 2, cellY + 2, (byte)0, 16777215, depth);
        }
        // At most four info lines are drawn, 20 pixels apart.
        for (int i = 0; info != null && i < info.length && i < 4; i++) {
            RenderQueue.queueString(info[i], x + 10, y + 210 + i * 20, (byte)0, 16777215, depth);
        }
    }

    static void drawWrappedText(String text, int x, int y, int lineHeight, int color, int depth, int charsPerLine, byte anchor) {
        if (text == null) {
            return;
        }
        // Cuts the text into pieces of charsPerLine characters, each lineHeight lower. 25
        // characters at 10 per line give pieces of 10, 10 and 5. Null text draws nothing.
        for (int i = 0; i * charsPerLine < text.length(); i++) {
            RenderQueue.queueString(text.substring(i * charsPerLine, Math.min(i * charsPerLine + charsPerLine, text.length())), x, y + i * lineHeight, anchor, color, depth);
        }
    }

    static void handlePageKey(int keyCode, int mode) {
        switch (keyCode) {
            // The arrow code and its keypad twin share a case.
            case -1:
            case Canvas.KEY_NUM2:
                scrollDir = -1;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                scrollDir = 1;
                break;
            case -7:
                // Back also clears the scroll, so the next about or help page opens at its first
                // line. mode 0 schedules task -2; any other mode schedules task -5.
                scrollDir = 0;
                scrollLine = 0;
                GameScreen.setState((byte)1, 1);
                GameMain.scheduleTask(mode == 0 ? (byte)-2 : (byte)-5);
        }
    }

    /**
     * Confirm enters the trial tower (op 42), whose prize is a gem.
     */
    static void handleGemKey(int keyCode) {
        if (keyCode == -7) {
            back();
        } else if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
            GameScreen.setState((byte)1, 1);
            GameMain.scheduleTask((byte)42);
        } else {
            cursor = move(keyCode, cursor, gemLines.length, 1);
        }
    }

    private static boolean isPlayable(int d) {
        // Difficulty 0 is always open. Another difficulty d is open while d is below unitLevels of
        // the current stage: a value of 2 opens 0 and 1.
        return d == 0 || d < BattleScene.unitLevels[GameMain.currentStage];
    }

    /**
     * Gets the mapped key. A difficulty not yet bought goes to pay point 0, except the hardest
     * one, which first needs a win on 困难.
     */
    static void handleDifficultyKey(int key) {
        switch (key) {
            case -7:
                GameScreen.setState((byte)1, 1);
                // Stages from 23 up return through task 47, lower stages through task 12.
                GameMain.scheduleTask(GameMain.currentStage < 23 ? (byte)12 : (byte)47);
                break;
            case -5:
                if (isPlayable(selectedDifficulty)) {
                    GameScreen.setState((byte)1, 1);
                    GameMain.scheduleTask((byte)6);
                } else if (selectedDifficulty == 3 && BattleScene.unitStars[GameMain.currentStage] != 1) {
                    GameScreen.startBubbleText(new String[]{"需要打通#B困难#A难度"});
                } else {
                    // Records which difficulty is being bought before pay point 0 opens.
                    trainingLevel = selectedDifficulty;
                    PayPoint.select(0);
                }
                break;
            default:
                selectedDifficulty = (byte)move(key, selectedDifficulty, 4, 1);
        }
    }

    /**
     * Fire takes the hero out of the slot into the pool of unplaced heroes, or puts the first
     * pooled hero into an empty slot. Hero 0 (status 3) stays; a locked slot opens pay point 5.
     */
    static void handleEquipKey(int keyCode) {
        short[] pool = GameMain.unlockedHeroIds;
        short hero = GameMain.heroList[cursorSlot];
        switch (keyCode) {
            case -7:
                // The formation is saved to slot 0 before the menu closes.
                Storage.saveState(0);
                back();
                break;
            case -6:
            case -5:
            case 53:
                if (hero == -2) {
                    PayPoint.select(5);
                } else if (hero >= 0 && GameMain.heroStatus[hero] != 3) {
                    // A removed hero is appended to the end of the pool, while placing takes
                    // pool[0]. From pool {4, 7}, placing gives {7}, and removing hero 4 again
                    // gives {7, 4}.
                    short[] grown = new short[pool.length + 1];
                    System.arraycopy(pool, 0, grown, 0, pool.length);
                    grown[pool.length] = hero;
                    GameMain.unlockedHeroIds = grown;
                    GameMain.heroList[cursorSlot] = -1;
                } else if (hero == -1 && pool.length > 0) {
                    short[] rest = new short[pool.length - 1];
                    System.arraycopy(pool, 1, rest, 0, rest.length);
                    GameMain.unlockedHeroIds = rest;
                    GameMain.heroList[cursorSlot] = pool[0];
                }
                break;
            default:
                // 53 is the key code of '5', the same key as Canvas.KEY_NUM5 used by the other
                // handlers.
                cursorSlot = (byte)move(keyCode, cursorSlot, GameMain.heroList.length, 1);
        }
    }

    /**
     * Goods 0..2 are pay points 1..3: money, hero 11 and crossbows. Pay point 3 returns to
     * savedState.
     */
    static void handleShopKey(int keyCode) {
        switch (keyCode) {
            case -7:
                back();
                break;
            case -6:
            case -5:
            case 53:
                if (cursor == 2) {
                    // 44 is this shop's own screen number.
                    GameScreen.savedState = 44;
                }
                // Hero 11 is not offered again once its status is 2.
                if (cursor != 1 || GameMain.heroStatus[11] != 2) {
                    PayPoint.select(cursor + 1);
                }
                break;
            default:
                cursor = move(keyCode, cursor, 3, 1);
        }
    }

    static void handleSkillKey(int keyCode) {
        if (keyCode == -7) {
            back();
        } else {
            // Up and down step by three, one row of the skill grid.
            cursor = move(keyCode, cursor, GameMain.skills.length, 3);
        }
    }

    /**
     * Fire buys one level with money; the left soft key buys the maximum level through pay
     * point 4.
     */
    static void handleUpgradeKey(int keyCode) {
        pendingUpgrade = -1;
        short[] ids = GameMain.allUsedHeroIds;
        if (keyCode == -7) {
            back();
            return;
        }
        if (ids == null) {
            return;
        }
        Squad hero = GameMain.heroes[ids[cursor]];
        // The cost is that of the hero's current level, the same value drawUpgradeScreen shows.
        int cost = GameMain.calculateUpgradeCost(hero.level);
        switch (keyCode) {
            case -5:
            case Canvas.KEY_NUM5:
                if (hero.level >= 12) {
                    GameScreen.startBubbleText(new String[]{"已经升到满级了"});
                } else if (GameMain.money < cost) {
                    GameScreen.startBubbleText(new String[]{"金钱不足"});
                } else {
                    GameMain.money -= cost;
                    hero.level++;
                    // Each level bought with money is saved at once to slot 0.
                    Storage.saveState(0);
                }
                break;
            case -6:
                if (hero.level < 12) {
                    pendingUpgrade = (byte)cursor;
                    PayPoint.select(4);
                }
                break;
            default:
                cursor = move(keyCode, cursor, ids.length, 1);
        }
    }

    static void handleScrollKey(int keyCode) {
        // Any key stops the about or help scroll; the key code is not read.
        scrollDir = 0;
    }

    static void resetScrollOffset(int keyCode) {
    }

    /**
     * Up and down move by a row of cols cells, left and right by one cell, clamped to the
     * count.
     */
    private static int move(int keyCode, int pos, int count, int cols) {
        // Skill grid with 20 cells: down from 18 gives 21, clamped to 19; up from 1 gives -2,
        // clamped to 0. A count of 0 always returns 0.
        switch (keyCode) {
            case -1:
            case Canvas.KEY_NUM2:
                pos -= cols;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                pos += cols;
                break;
            case -3:
            case Canvas.KEY_NUM4:
                pos--;
                break;
            case -4:
            case Canvas.KEY_NUM6:
                pos++;
        }
        return Math.max(0, Math.min(pos, count - 1));
    }

    private static void back() {
        // The list cursor is shared by the gem, shop, skill and upgrade screens, so it is zeroed
        // before another of them opens.
        cursor = 0;
        GameScreen.setState((byte)1, 1);
        GameMain.scheduleTask((byte)47);
    }

    /**
     * Runs at boot on the timer thread. The pages are UTF-8 text, one screen line per line; a
     * missing file gives an empty page.
     */
    static void loadMenuData() {
        aboutLines = StringUtil.split(SceneData.readResource("/about.txt"), "\n");
        helpLines = StringUtil.split(SceneData.readResource("/help.txt"), "\n");
    }

    static void loadGameInfo() {
    }

    static void rebuildGemList() {
        // A null gem table gives an empty list. gemCounts is read by the same index as gems.
        int count = GameMain.gems == null ? 0 : GameMain.gems.length;
        gemLines = new String[count];
        for (int i = 0; i < count; i++) {
            gemLines[i] = GameMain.gems[i].name + " x" + GameMain.gemCounts[i];
        }
        // Pulls the cursor back inside a shrunken list, and to 0 when the list is empty.
        cursor = Math.min(cursor, Math.max(0, count - 1));
    }
}
