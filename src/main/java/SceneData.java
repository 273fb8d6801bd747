/*
 * Loads script-driven scene data from packed resources and runs the current scene's scripts each
 * frame. loadScene and loadGlobal parse the same section layout through readSections, which leaves
 * its results in temporary static fields. Each loader then publishes the parts it needs into the
 * scene or global pools, hands stage or hero data to other classes, prepares every Script with
 * readHeader, and calls clearTemporaries. readSections also sorts scripts by the value of their
 * first code word: a script evaluating to 0 becomes the start object that isReady waits on, and
 * those evaluating to 1 or 3 are indexed for update to tick. readResource separately reads a whole
 * resource as UTF-8 text.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class SceneData {
    /**
     * Scripts of the current scene; startObject and objectIndices index into it.
     */
    private static Script[] objects;
    static Script[] globalObjects;
    /**
     * -1 when no script evaluated to 0. readSections writes it for whichever file it reads, and
     * the last such script wins.
     */
    private static int startObject = -1;
    /**
     * Indices of scripts evaluating to 1 or 3; null when there are none.
     */
    private static byte[] objectIndices;
    static String[] strings;
    static String[] globalStrings;
    static int[] ints;
    static int[] globalInts;
    static short[][] shorts;
    static short[][] globalShorts;
    /**
     * Set back to true by every loadScene call.
     */
    static boolean playerControl = true;
    private static int pendingIndex = -1;
    /**
     * update runs scripts only while this is -1.
     */
    private static int state = -1;
    private static short[][] header;
    /**
     * Temporaries filled by readSections; the loaders copy the parts they keep, and
     * clearTemporaries drops them.
     */
    private static short[] sceneShorts;
    private static short[][] extraShorts;
    private static Script[] loadedObjects;
    private static byte[] typedIndices;
    private static String[] sceneStrings;
    private static int[] sceneInts;
    private static short[][] sceneShortTable;

    /**
     * With objectIndices null, update runs no script until the next loadScene.
     */
    public static void clear() {
        clearTemporaries();
        objectIndices = null;
        objects = null;
    }

    public static void clearFlags() {
        for (int index = 0; index < StringUtil.flags.length; ++index) {
            StringUtil.flags[index] = 0;
        }

    }

    public static void update() {
        // While pauseTicks is positive, update only counts it down and runs no script.
        if (Script.pauseTicks > 0) {
            --Script.pauseTicks;
        } else {
            int index;
            // While state is -1 the first ready object in objectIndices gets the frame to itself;
            // with no ready object every indexed object ticks once.
            // objectIndices stays null after loading a scene that has no objects evaluating to
            // type 1 or 3, or none at all; then nothing ticks.
            if (state == -1 && objectIndices != null) {
                pendingIndex = -1;

                for (index = 0; index < objectIndices.length; ++index) {
                    if (objects[objectIndices[index]].ready) {
                        pendingIndex = index;
                        break;
                    }
                }

                if (pendingIndex == -1) {
                    for (index = 0; index < objectIndices.length; ++index) {
                        objects[objectIndices[index]].tick();
                    }

                    return;
                }

                objects[objectIndices[pendingIndex]].tick();
            }

        }
    }

    /**
     * True when the scene has no start object; otherwise it follows that script's isFinished.
     */
    public static boolean isReady() {
        return startObject == -1 ? true : objects[startObject].isFinished();
    }

    /**
     * The entry key is the decimal scene id, e.g. 12 gives "12". If it is missing, objectIndices
     * is null and startObject -1, so update idles and isReady is true; objects from the previous
     * scene stay referenced.
     */
    public static void loadScene(int sceneId) throws IOException {
        playerControl = true;
        objectIndices = null;
        startObject = -1;
        DataInputStream stream;
        if (DataLoader.seekToEntry(stream = RenderQueue.openResource("/scene/sPackage.dat"), (new StringBuffer()).append("").append(sceneId).toString()) == -1) {
            stream.close();
        } else {
            // Header: a byte row count, then per row a byte count and that many shorts.
            header = new short[stream.readByte()][];

            for (int row = 0; row < header.length; ++row) {
                byte count = stream.readByte();
                header[row] = new short[count];

                for (int col = 0; col < count; ++col) {
                    header[row][col] = stream.readShort();
                }
            }

            readSections(stream, true, true, true);
            objectIndices = typedIndices;
            strings = sceneStrings;
            ints = sceneInts;
            shorts = sceneShortTable;
            // The scene's loose shorts go to BattleScene as stage data and its table as enemy
            // types.
            BattleScene.loadStage(sceneShorts);
            BattleScene.loadEnemyTypes(extraShorts);
            objects = loadedObjects;

            for (int index = 0; index < objects.length; ++index) {
                // Kind 0 marks scene scripts; loadGlobal uses 1 for global ones.
                objects[index].kind = 0;
                objects[index].readHeader();
            }

            stream.close();
            clearTemporaries();
        }
    }

    public static void loadGlobal() throws IOException {
        DataInputStream stream;
        // A missing resource leaves the global pools unchanged.
        if ((stream = RenderQueue.openResource("/scene/global.dat")) == null) {
            return;
        } else {
            // Three flag bytes say which optional sections follow; only the value 1 counts as
            // present.
            boolean withHero = stream.readByte() == 1;
            boolean withTable = stream.readByte() == 1;
            boolean withObjects = stream.readByte() == 1;
            readSections(stream, withHero, withTable, withObjects);
            globalStrings = sceneStrings;
            globalInts = sceneInts;
            globalShorts = sceneShortTable;
            if (withHero) {
                // Global files carry hero data where scene files carry stage data.
                GameMain.loadHeroData(sceneShorts);
            }

            if (withTable) {
                String[] names = new String[extraShorts.length];
                short[] values = new short[extraShorts.length];

                for (int index = 0; index < values.length; ++index) {
                    names[index] = StringUtil.getText(extraShorts[index][0], globalStrings);
                    values[index] = (short) StringUtil.intValue(extraShorts[index][1], globalStrings, globalInts);
                }
            }

            if (withObjects) {
                globalObjects = loadedObjects;

                for (int index = 0; index < globalObjects.length; ++index) {
                    globalObjects[index].kind = 1;
                    globalObjects[index].readHeader();
                }
            }

            stream.close();
            clearTemporaries();
        }
    }

    private static void clearTemporaries() {
        sceneShorts = null;
        extraShorts = null;
        loadedObjects = null;
        typedIndices = null;
        sceneStrings = null;
        sceneInts = null;
        sceneShortTable = null;
    }

    /**
     * Layout: optional shorts, table and scripts as the flags select, then always a string pool,
     * an int pool and a short table, each prefixed by a short count.
     */
    private static void readSections(DataInputStream stream, boolean readShorts, boolean readTable, boolean readObjects) throws IOException {
        if (readShorts) {
            sceneShorts = new short[stream.readShort()];

            for (int index = 0; index < sceneShorts.length; ++index) {
                sceneShorts[index] = stream.readShort();
            }
        }

        if (readTable) {
            extraShorts = new short[stream.readShort()][];

            for (int row = 0; row < extraShorts.length; ++row) {
                extraShorts[row] = new short[stream.readShort()];

                for (int col = 0; col < extraShorts[row].length; ++col) {
                    extraShorts[row][col] = stream.readShort();
                }
            }
        }

        if (readObjects) {
            short objectCount = stream.readShort();
            Vector typed = new Vector();
            loadedObjects = new Script[objectCount];

            for (int index = 0; index < objectCount; ++index) {
                loadedObjects[index] = new Script();
                // An empty code array would make evaluate(code[0]) below throw
                // ArrayIndexOutOfBoundsException.
                short codeLength = stream.readShort();
                loadedObjects[index].code = new short[codeLength];

                for (int pos = 0; pos < codeLength; ++pos) {
                    loadedObjects[index].code[pos] = stream.readShort();
                }

                short blockCount = stream.readShort();
                short[][] blocks = new short[blockCount][];

                for (int block = 0; block < blockCount; ++block) {
                    short[] blockData;
                    blocks[block] = blockData = new short[stream.readShort()];

                    for (int pos = 0; pos < blockData.length; ++pos) {
                        blocks[block][pos] = stream.readShort();
                    }
                }

                loadedObjects[index].buildTree(blocks);
                // The first code word classifies the script: 0 marks the start object, 1 and 3
                // mark it for ticking, anything else neither.
                switch (loadedObjects[index].evaluate(loadedObjects[index].code[0])) {
                    case 0:
                        startObject = index;
                        break;
                    case 1:
                    case 3:
                        typed.addElement((new StringBuffer()).append("").append(index).toString());
                        break;
                    default:
                        break;
                }
            }

            // Indices go through Byte.parseByte, so a classified script at index 128 or higher
            // throws NumberFormatException. With no classified scripts typedIndices keeps its
            // earlier value, null after clearTemporaries.
            if (!typed.isEmpty()) {
                typedIndices = new byte[typed.size()];

                for (int index = 0; index < typedIndices.length; ++index) {
                    typedIndices[index] = Byte.parseByte(typed.elementAt(index).toString());
                }
            }
        }

        sceneStrings = new String[stream.readShort()];

        for (int index = 0; index < sceneStrings.length; ++index) {
            byte[] bytes = new byte[stream.readShort()];
            stream.readFully(bytes);
            // Strings are stored as a short byte length followed by UTF-8 bytes.
            sceneStrings[index] = new String(bytes, "UTF-8");
        }

        sceneInts = new int[stream.readShort()];

        for (int index = 0; index < sceneInts.length; ++index) {
            sceneInts[index] = stream.readInt();
        }

        sceneShortTable = new short[stream.readShort()][];

        for (int row = 0; row < sceneShortTable.length; ++row) {
            sceneShortTable[row] = new short[stream.readShort()];

            for (int col = 0; col < sceneShortTable[row].length; ++col) {
                sceneShortTable[row][col] = stream.readShort();
            }
        }

    }

    /**
     * Reads the resource in 2048-byte chunks and decodes all of it as UTF-8. It returns null on
     * any exception, including a missing resource, where getResourceAsStream returns null and the
     * first read fails.
     */
    static String readResource(String path) {
        InputStream input = "".getClass().getResourceAsStream(path);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        String text = null;
        byte[] chunk = new byte[2048];

        try {
            int read;
            while ((read = input.read(chunk)) > 0) {
                output.write(chunk, 0, read);
            }

            text = new String(buffer.toByteArray(), "UTF-8");
            input.close();
            output.close();
            buffer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return text;
    }
}
