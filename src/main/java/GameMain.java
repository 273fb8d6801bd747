/*
 * Holds the game's shared static state (money, hero, gem, equipment and stage tables, screen
 * effects) and the transitions that swap image groups, load data packs and move between menus,
 * stage select and battle. At startup, loadGameData reads the db.pak entries into the tables,
 * loads global scene data and restores the saved state; loadSpriteData then fills the sprite
 * motion tables that getSpriteFrame and getFrameLength read. The hero id arrays are derived data:
 * collectUnlockedHeroes must run before rebuildAllUsedHeroes, because the second merges the
 * first's result. Screen effects are armed through startFlash and shakeTicks and advanced once per
 * call to tickFlash and tickShake.
 */
import java.io.DataInputStream;
import java.util.Timer;
import java.util.Vector;

public final class GameMain {

    static int money = 1500;
    static ActorDef[] gems;
    static Squad[] heroes;
    static FrameInfo[] soldiers;
    static UnitTemplate[] skills;
    static short[] unlockedHeroIds;
    static short[] heroList;
    static short[] heroStatus;
    static short[] heroLevels;
    static short[] towerUnlocks;
    static Equipment[] equipment;
    static short[] allUsedHeroIds;
    static short[] equipmentOwned;
    static short[] heroUpgrades;
    static short[] itemIds;
    static short[] stageIds;
    /**
     * Five counters, each starting at 1.
     */
    static short[] gemCounts = {1, 1, 1, 1, 1};
    static byte maxLevel = 0;
    /**
     * Ten flags; loadGame sets every one of them to true before loading a scene.
     */
    static boolean[] menuFlags = new boolean[10];


    public static MapView screen;
    public static BattleScene battleScene;
    public static BattleScreen battleScreen;

    static byte currentStage = 0;

    static byte difficulty = 0;
    static short selectedHero;
    /**
     * Counts down one per tickFlash call; startFlash stores twice the requested flash count here.
     */
    private static byte flashTicks = 0;
    private static int flashColor = 0;
    static int shakeTicks;
    /**
     * Pixel distance the view moves on each shake tick, and also the margin allowed past the map
     * edges.
     */
    private static int shakeStep = 2;
    static boolean paused;
    static byte pendingState;
    private static Timer timer = new Timer();

    /**
     * The constructor fills the static screen fields, so each new instance replaces the shared
     * screens; both scenes receive this instance.
     */
    public GameMain(){
        screen=new MapView(240,320);
        battleScene=new BattleScene(this);
        battleScreen=new BattleScreen(this);
    }

    /**
     * Makes two passes over heroStatus, one to count and one to fill, so unlockedHeroIds is sized
     * exactly. It keeps heroes with status 2 that are not in heroList; for example, statuses
     * [2,2,1] with heroList [1] give [0]. Both heroStatus and heroList must be set before this
     * runs.
     */
    private static void collectUnlockedHeroes() {
        int count = 0;
        for (int hero = 0; hero < heroStatus.length; ++hero) {
            if (!isHeroInUse(hero) && heroStatus[hero] == 2) {
                count++;
            }
        }

        unlockedHeroIds = new short[count];
        int index = 0;
        for (int hero = 0; hero < heroStatus.length; ++hero) {
            if (!isHeroInUse(hero) && heroStatus[hero] == 2) {
                unlockedHeroIds[index] = (short) hero;
                ++index;
            }
        }

    }

    /**
     * Linear scan of heroList. It returns true on the first matching slot, and false once the scan
     * passes the end.
     */
    private static boolean isHeroInUse(int heroId) {
        int slot = 0;
        while (true) {
            if (slot >= heroList.length) {
                return false;
            }

            if (heroList[slot] == heroId) {
                return true;
            }

            slot++;
        }
    }

    /**
     * Builds the ascending union of the real entries of heroList and the unlocked heroes. Entries
     * of -1 and -2 in heroList are not counted or copied. When both parts are empty, or both
     * arrays are null, allUsedHeroIds becomes null rather than an empty array.
     */
    private static void rebuildAllUsedHeroes() {
        int i;
        int total = 0;
        if (unlockedHeroIds != null) {
            total = unlockedHeroIds.length;
        }

        if (heroList != null) {
            int usedCount = 0;
            if (heroList != null) {
                for (i = 0; i < heroList.length; i++) {
                    if (heroList[i] != -1 && heroList[i] != -2) {
                        ++usedCount;
                    }
                }
            }
            total += usedCount;
        }

        if (total == 0) {
            allUsedHeroIds = null;
            return;
        }

        // The array is sized from the counts above. The two copy loops below must select the same
        // heroList entries that were counted, or index runs past the end.
        allUsedHeroIds = new short[total];
        int index = 0;
        if (heroList != null) {
            i = 0;
            for (; i < heroList.length; i++) {
                if (heroList[i] != -1 && heroList[i] != -2) {
                    System.out.println("allUsedHeroList000[temp]==" + allUsedHeroIds[index]);
                    allUsedHeroIds[index] = heroList[i];
                    System.out.println("allUsedHeroList=======" + allUsedHeroIds[index]+"  temp=="+index);
                    ++index;
                }
            }
        }

        if (unlockedHeroIds != null) {
            i = 0;
            for (; i < unlockedHeroIds.length; ++i) {
                allUsedHeroIds[index] = unlockedHeroIds[i];
                ++index;
            }
        }

        // sort ascending
        int outer = 0;
        // Each outer slot is swapped with any smaller later value. For example, [5,2,7] becomes
        // [2,5,7] after outer 0, and the later passes change nothing.
        for (; outer < allUsedHeroIds.length; ++outer) {
            int inner = outer;
            for (; inner < allUsedHeroIds.length; ++inner) {
                if (allUsedHeroIds[outer] > allUsedHeroIds[inner]) {
                    short swap = allUsedHeroIds[outer];
                    allUsedHeroIds[outer] = allUsedHeroIds[inner];
                    allUsedHeroIds[inner] = swap;
                }
            }
        }

        for (outer = 0; outer < allUsedHeroIds.length; ++outer) {
            System.out.println("allUsedHeroList[i==" + outer + "]=========" + allUsedHeroIds[outer]);
        }
    }

    /**
     * Index 0 holds the stage, 1 the sleep time, 2 the hero list and 4 the hero costs. Index 3 is
     * not read here. SceneData.loadGlobal calls this once the global tables are published.
     */
    static void loadHeroData(short[] saveData) {
        // Each slot is resolved through StringUtil against the global string, int and short
        // tables, so those tables must already be filled when this runs.
        GameMain.currentStage = (byte) StringUtil.intValue(saveData[0], SceneData.globalStrings, SceneData.globalInts);
        GMIDlet.sleepMillis = (short) StringUtil.intValue(saveData[1], SceneData.globalStrings, SceneData.globalInts);
        GameMain.heroList = StringUtil.getArray(saveData[2], SceneData.globalShorts);
        GameMain.towerUnlocks = StringUtil.getArray(saveData[4], SceneData.globalShorts);

        for (int slot = 0; slot < GameMain.heroList.length; ++slot) {
            System.out.println("heroList[i]=" + slot + "==========================" + GameMain.heroList[slot]);
        }

        // Order matters: rebuildAllUsedHeroes merges the unlockedHeroIds that
        // collectUnlockedHeroes has just rebuilt.
        collectUnlockedHeroes();
        rebuildAllUsedHeroes();
    }

    /**
     * A zero count means no flash. Only positive counts are decremented, so a negative count keeps
     * the overlay cycling.
     */
    static void tickFlash() {
        if (GameMain.flashTicks == 0) {
            return;
        }

        if (GameMain.flashTicks > 0) {
            --GameMain.flashTicks;
        }

        // draw the overlay only on every other tick
        if (GameMain.flashTicks % 2 != 0) {
            // The overlay is queued after the decrement, on odd values. With startFlash(3, c) the
            // count runs 5,4,3,2,1,0, so the overlay shows on three of the six ticks.
            RenderQueue.queueRect(MapView.scrollX, MapView.scrollY, MapView.screenWidth, MapView.screenHeight, true, ((byte) 0),
                    GameMain.flashColor, 4000);
        }

    }

    /**
     * colorIndex picks one of six packed RGB values and must be 0 to 5, or the lookup throws.
     * Shifting left doubles the count so each flash has an on tick and an off tick; the byte cast
     * wraps counts above 63.
     */
    static void startFlash(int times, int colorIndex) {
        int[] colors = new int[]{16777215, 16711680, 255, 16776960, 65280, 0};
        GameMain.flashTicks = ((byte) (times << 1));
        GameMain.flashColor = colors[colorIndex];
    }

    /**
     * A negative shakeTicks shakes forever, the same as with flashTicks.
     */
    static void tickShake() {
        // Zero means no shake.
        if (GameMain.shakeTicks == 0) {
            return;
        }

        if (GameMain.shakeTicks > 0) {
            --GameMain.shakeTicks;
        }

        // shake the view up and down, kept within the map bounds
        MapView.scrollY = ((short) (MapView.scrollY
                + (GMIDlet.frameCount % 2 == 0 ? GameMain.shakeStep : -GameMain.shakeStep)));
        // The clamps allow scrollY to go shakeStep past either map edge, so the shake still shows at
        // the borders.
        MapView.scrollY = ((short) Math.max(MapView.scrollY, -GameMain.shakeStep));
        // With shakeStep 2, a map 40 rows of 16 pixels tall and a 320 pixel screen, scrollY stays
        // between -2 and 640 - 320 + 2 = 322.
        MapView.scrollY = ((short) Math.min(MapView.scrollY,
                MapView.mapRows * MapView.tileH - MapView.screenHeight
                        + GameMain.shakeStep));
    }

    /**
     * Clears the map view, releases the battle scene's resources and empties the scene data, in
     * that order. Every level or game load below starts with this call.
     */
    private static void resetScreens() {
        GameMain.screen.reset();
        BattleScene.releaseResources();
        SceneData.clear();
    }

    static void clearToBlack(int unusedX, int unusedY) {
        // The rectangle starts 20 pixels above the view and is 40 pixels taller than the screen,
        // so it covers 20 pixels beyond each vertical edge.
        RenderQueue.queueRect(MapView.scrollX, MapView.scrollY - 20,
                MapView.screenWidth, MapView.screenHeight + 40, true, ((byte) 0), 0, 0);
    }

    /**
     * Clears the pause flag and queues one OpcodeTask on the shared timer. It runs once, after the
     * current sleepMillis delay.
     */
    public static void scheduleTask(byte opcode) {
        GameMain.paused = false;
        GameMain.timer.schedule(new OpcodeTask(opcode), GMIDlet.sleepMillis);
    }

    /**
     * Swaps image group 5 for image 26 of group 10; hideInfoPanel undoes this in the reverse
     * order.
     */
    public static void showInfoPanel() {
        RenderQueue.removeImageGroup(5);
        RenderQueue.loadSelectedImages(10, new String[]{"26"});
    }

    public static void hideInfoPanel() {
        RenderQueue.removeImage(10, 26);
        RenderQueue.loadImageGroup(5);
    }

    /**
     * Builds the image names for the stage select screen, 5 group images followed by 23 level
     * images, even names for reachable entries and odd for locked ones. With maxLevel 7,
     * groupLimit is 1: groups 0 and 1 give "0" and "2", groups 2 to 4 give "5", "7" and "9".
     * Levels 0 to 7 give "10" to "24", and level 8 gives "27".
     */
    private static void showStageSelect() {
        Vector images = new Vector();

        int groupLimit = (GameMain.maxLevel / 5);

        for (int group = 0; group < 5; ++group) {
            if (group <= groupLimit) {
                images.addElement((group << 1) + "");
            } else {
                // The sum is computed as an int before the empty string is appended, so group 2
                // yields "5", not "41".
                images.addElement((group << 1) + 1 + "");
            }
        }

        for (int level = 0; level < 23; ++level) {
            if (level <= GameMain.maxLevel) {
                images.addElement((level << 1) + 10 + "");
            } else {
                images.addElement((level << 1) + 11 + "");
            }
        }

        String[] names = new String[images.size()];
        images.copyInto(names);

        System.out.println("str::  ");

        for (int i = 0; i < names.length; i++) {
            System.out.print(names[i] + ",");
        }
        System.out.println();

        RenderQueue.loadSelectedImages(11, names);
    }


    /**
     * Resets the list cursor to the first page and row.
     */
    public static void startNewGame() {
        useMenuImages();
        RenderQueue.removeImageGroup(11);

        GameScreen.pageIndex = 0;
        GameScreen.rowIndex = 0;
    }

    public static void resumeGame() {
        useUiImages();
        showStageSelect();
    }

    static void startTrial() {
        battleScreen.startLevel();
    }

    public static void leaveTrial() {
        battleScreen.leave();
    }

    public static void refreshStageSelect() {
        showStageSelect();
    }

    public static void resetMenu() {
        GameMenus.selectedDifficulty = 0;
        RenderQueue.removeImageGroup(11);
    }




    /**
     * useMenuImages and useUiImages each swap image groups 7 and 10, so only one of the two is
     * loaded at a time.
     */
    private static void useMenuImages() {
        RenderQueue.removeImageGroup(10);
        RenderQueue.loadImageGroup(7);
    }

    private static void useUiImages() {
        RenderQueue.removeImageGroup(7);
        RenderQueue.loadImageGroup(10);
    }

    /**
     * The hero lists are rebuilt here, because the hero lineup may have changed.
     */
    public static void resumeFromPause() {
        useUiImages();
        RenderQueue.loadImageGroup(1);

        collectUnlockedHeroes();
        rebuildAllUsedHeroes();
    }

    public static void leaveMenu() {
        useMenuImages();
        RenderQueue.removeImageGroup(1);
    }

    public static void startLevel() {
        // Saves to slot 0 before the stage select screen is rebuilt.
        Storage.saveState(0);
        GameMenus.resultPage = 0;
        MusicPlayer.playTrack(0, -1);
        showStageSelect();
    }

    /**
     * Also returns the view to the origin and clears scene data, then follows the same save, music
     * and stage select path as startLevel.
     */
    public static void restartLevel() {
        MapView.resetPosition(0, 0);

        resetScreens();
        RenderQueue.loadImageGroup(10);

        Storage.saveState(0);
        MusicPlayer.playTrack(0, -1);

        showStageSelect();
    }

    public static void continueLevel() {
        resetScreens();
        RenderQueue.loadImageGroup(10);


        GameMenus.displayedScore = 0;

        // Stage 24 opens the results on their second page.
        if (GameMain.currentStage == 24) {
            GameMenus.resultPage = 1;
        }
    }

    /**
     * Reloads image groups 3, 0 and 1, sets every menu flag, then loads the scene for the current
     * difficulty. A failed loadScene is only printed, and the battle scene is started anyway.
     */
    public static void loadGame() {
        resetScreens();
        RenderQueue.removeImageGroup(10);
        RenderQueue.loadImageGroup(3);
        RenderQueue.loadImageGroup(0);
        RenderQueue.loadImageGroup(1);

        MapView.resetPosition(0, 0);

        GameScreen.frameCounter = 0;

        for (int flag = 0; flag < GameMain.menuFlags.length; ++flag) {
            GameMain.menuFlags[flag] = true;
        }

        try {
            SceneData.loadScene(GameMain.difficulty);
        } catch (Exception e) {
            e.printStackTrace();
        }

        GameMain.battleScene.start();

        // wait until the scene has finished loading
        while (!SceneData.isReady()) {
        }

        // This point is reached only after SceneData reports ready, so the overlay reset and the
        // battle music follow a loaded scene.
        GameScreen.overlay = 0;
        MusicPlayer.playTrack(1, -1);
    }

    /**
     * Restores slot 0 and then picks maxLevel from the first unplayed level. The sprite tables are
     * allocated only on the first call and refilled on each later one.
     */
    public static void loadSpriteData() {
        Storage.loadState(0);
        RenderQueue.removeImageGroup(5);

        GameMain.maxLevel = BattleScene.findUnplayedLevel();

        RenderQueue.loadImageGroup(10);
        DataInputStream stream = RenderQueue.openResource("/data/sprite.pak");
        try {
            DataLoader.readHeader(stream);
            if (DataLoader.spriteClipData == null) {
                int count = DataLoader.countIndexSlots(DataLoader.entryNames);
                DataLoader.spriteClipData = new byte[count][][];
                DataLoader.spriteFrameData = new byte[count][][];
                DataLoader.spriteMotionData = new byte[count][][][];
            }

            String[] names = new String[DataLoader.spriteClipData.length];
            int i = 0;
            while (i < names.length) {
                // Sprite entries are named by their index as a decimal string, so the parsed name
                // below is used directly as the table slot.
                names[i] = i + "";
                ++i;
            }

            int[] indices = DataLoader.findMatchingIndices(DataLoader.entryNames, names);
            int position = 0;
            int n = 0;
            while (n < indices.length) {
                int entry = indices[n];
                int spriteId = Integer.parseInt(DataLoader.entryNames[entry]);
                // skip forward from the current position to the start of this entry
                stream.skip((entry == 0 ? 0 : DataLoader.entryEnds[entry - 1]) - position);
                // Before this read, the stream is skipped from position to the end of the previous
                // entry, where this entry starts. This relies on the matched entries being visited
                // in ascending file order, and on readEffectEntry consuming exactly one entry,
                // because position is then set to the entry's end.
                Object[] parts = DataLoader.readEffectEntry(stream);
                DataLoader.spriteClipData[spriteId] = ((byte[][]) parts[0]);
                DataLoader.spriteFrameData[spriteId] = ((byte[][]) parts[1]);
                DataLoader.spriteMotionData[spriteId] = ((byte[][][]) parts[2]);
                position = DataLoader.entryEnds[entry];
                ++n;
            }

            stream.close();
        } catch (Exception e) {
            System.out.println("read sprite.pak error!");
            e.printStackTrace();
        }

        // The pack index is dropped once reading ends, whether or not it succeeded.
        DataLoader.entryNames = null;
        DataLoader.entryEnds = null;

        showStageSelect();
    }


    /**
     * Reads db.pak entries in file order. Each recognised name hands the stream to its loader,
     * which must consume exactly that entry, because no skip follows those loaders. Any exception
     * stops reading silently, and the remaining steps still run.
     */
    public static void loadGameData() {
        RenderQueue.loadImageGroup(5);

        GameMenus.loadMenuData();

        RenderQueue.loadImageGroup(8);

        MapView.objectDefs = DataLoader.loadShortTable("/data/Def_Obj.dat");
        DataInputStream stream = RenderQueue.openResource("/data/db.pak");

        try {
            DataLoader.readHeader(stream);
            String[] names = DataLoader.entryNames;
            int[] offsets = DataLoader.entryEnds;

            int i;
            for (i = 0; i < names.length; ++i) {
                if (names[i].equals("gem")) {
                    try {
                        // A gem record is: a count, then per gem a length-prefixed UTF-8 name, a
                        // length-prefixed UTF-8 text, six shorts for position, size and speed, and
                        // a trailing short and byte that are read past.
                        short count = stream.readShort();
                        GameMain.gems = new ActorDef[count];
                        int gem = 0;
                        while (gem < GameMain.gems.length) {
                            GameMain.gems[gem] = new ActorDef();
                            int length = stream.readShort();
                            byte[] bytes = new byte[length];
                            stream.readFully(bytes);
                            GameMain.gems[gem].name = new String(bytes, "UTF-8");
                            length = stream.readShort();
                            bytes = new byte[length];
                            stream.readFully(bytes);
                            String text = new String(bytes, "UTF-8");
                            StringUtil.split(text, ",");
                            GameMain.gems[gem].posX = stream.readShort();
                            GameMain.gems[gem].posY = stream.readShort();
                            GameMain.gems[gem].sizeW = stream.readShort();
                            GameMain.gems[gem].sizeH = stream.readShort();
                            GameMain.gems[gem].speedX = stream.readShort();
                            GameMain.gems[gem].speedY = stream.readShort();

                            stream.readShort();
                            stream.readByte();

                            ++gem;
                        }
                    } catch (Exception e) {
                        // A bad gem record stops only the gem loop; the outer loop moves on to the
                        // next entry name, from whatever stream position was reached.
                        System.out.println("Gem data error!");
                    }
                } else if (names[i].equals("equip")) {
                    DataLoader.loadEquipment(stream);
                } else if (names[i].equals("hero")) {
                    DataLoader.loadHeroes(stream);
                } else if (names[i].equals("soldier")) {
                    DataLoader.loadSoldiers(stream);
                } else if (names[i].equals("enemyTD")) {
                    DataLoader.loadSoldierStats(stream);
                } else if (names[i].equals("enemyTrials")) {
                    DataLoader.loadEnemyTrTable(stream);
                } else if (names[i].equals("trialsRankInfo")) {
                    DataLoader.loadEnemyTrMatrix(stream);
                } else if (names[i].equals("rankInfo")) {
                    DataLoader.loadRankInfo(stream);
                } else if (names[i].equals("skill")) {
                    DataLoader.loadSkills(stream);
                } else {
                    // skip entries that are not used here
                    int start = i == 0 ? 0 : offsets[i - 1];
                    // offsets holds end positions, so each entry's size is its end minus the
                    // previous end, or minus 0 for the first entry.
                    stream.skip(offsets[i] - start);
                }
            }

            stream.close();
        } catch (Exception ignored) {
        }

        DataLoader.entryNames = null;
        DataLoader.entryEnds = null;
        // Global scene data is loaded after the pack tables are filled, and the saved state is
        // loaded after that, so saved values overwrite defaults.
        DataLoader.loadEffectData();

        try {
            SceneData.loadGlobal();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Storage.initStore();
        Storage.loadState(0);
        Storage.loadPayData();
        // Hero 0 is given status 3 on every start and saved straight away. Status 3 keeps it out
        // of the status 2 list that collectUnlockedHeroes builds.
        GameMain.heroStatus[0] = 3;

        Storage.saveState(0);


    }

    public static void showLoading() {
        RenderQueue.loadImageGroup(4);
    }

    public static void hideLoading() {
        RenderQueue.removeImageGroup(4);
    }

    static void returnToHeroPanel() {
        useUiImages();
    }

    static void openHeroPanel() {
        useUiImages();
        RenderQueue.loadImageGroup(1);
        GameMenus.loadGameInfo();
    }

    /**
     * Drops image groups 10, 11 and 0, loads group 7 and resets the list cursor.
     */
    static void openShopPanel() {
        RenderQueue.removeImageGroup(10);
        RenderQueue.removeImageGroup(11);
        RenderQueue.removeImageGroup(0);
        RenderQueue.loadImageGroup(7);
        GameScreen.rowIndex = 0;
        GameScreen.pageIndex = 0;
    }

    /**
     * Rebuilds the gem list and then both hero lists, unlocked heroes first.
     */
    static void resetHeroData() {
        useUiImages();
        GameMenus.rebuildGemList();

        collectUnlockedHeroes();
        rebuildAllUsedHeroes();
    }

    static void showHeroPanelNoCursor() {
        useMenuImages();
        Storage.saveState(0);
    }

    /**
     * Puts the selection cursor back on the first slot before the hero lists are rebuilt.
     */
    static void resetHeroSelection() {
        useUiImages();
        GameMenus.cursorSlot = 0;

        collectUnlockedHeroes();
        rebuildAllUsedHeroes();
    }

    static void showHeroPanel() {
        useUiImages();
    }

    static void showPanelAOnly() {
        useMenuImages();
    }

    static void updateGemPanel() {
        GameMenus.rebuildGemList();
    }

    /**
     * Reads one field of one frame. frameIndex must be within the chosen animation's frames; a
     * sprite with no motion data returns 0.
     */
    public static byte getSpriteFrame(short spriteIndex, byte animType, byte field, int frameIndex) {

        // falls back to animation 0 when the requested one is missing
        while (DataLoader.spriteMotionData[spriteIndex] != null) {

            // When the requested animation is null, animType becomes 0 and the loop checks
            // animation 0 of the same sprite.
            if (DataLoader.spriteMotionData[spriteIndex][animType] != null) {

                return (byte) RenderQueue.getMotionValue
                        (DataLoader.spriteMotionData[spriteIndex][animType][frameIndex], field);
            }
            animType = 0;
        }
        return 0;
    }

    /**
     * Uses the same fallback to animation 0 as getSpriteFrame. For a sprite with no motion data it
     * returns 0.
     */
    public static int getFrameLength(short spriteIndex, byte animType) {
        if (DataLoader.spriteMotionData[spriteIndex] != null) {
            if (DataLoader.spriteMotionData[spriteIndex][animType] != null) {
                return DataLoader.spriteMotionData[spriteIndex][animType].length;
            }
            return DataLoader.spriteMotionData[spriteIndex][0].length;
        }
        return 0;
    }

    public static int calculateUpgradeCost(int heroLevel) {
        // cost grows by a factor of 1.9 per level, starting at 100
        int cost = 100;
        // The loop runs heroLevel - 1 times, truncating after each step: level 2 gives 190, level
        // 3 gives 361, and level 4 gives 6859 / 10 = 685.
        for (int level = heroLevel; level - 1 != 0; --level) {
            cost *= 19;
            cost /= 10;
        }

        // Level 1 skips the loop and keeps the starting cost of 100.
        if (heroLevel == 1) {
            return 100;
        }

        return cost;
    }
}
