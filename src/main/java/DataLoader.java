/*
 * Loads game data from binary pak resources into static tables on this class and into arrays on
 * GameMain. Pak files start with a header: a marker short, an entry count, length-prefixed UTF-8
 * names and cumulative end offsets. readHeader stores the names and offsets in entryNames and
 * entryEnds, and seekToEntry and loadEffectData read them afterwards, so a header must be read
 * before either runs, and each new readHeader overwrites the previous one. Effect entries are
 * split into tagged clip, frame and motion sections by readEffectEntry and its three section
 * readers. Each remaining loader reads one fixed record layout from a stream the caller has opened
 * and fills GameMain arrays or the tables here.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class DataLoader {

    /**
     * Each row holds three shorts reordered by loadCreatePoints. It is set to null at the start of
     * every load and stays null when the map's entry cannot be found.
     */
    static short[][] createPoints;
    static byte[][][] spriteClipData;
    static byte[][][] spriteFrameData;
    static byte[][][][] spriteMotionData;
    /**
     * These three arrays are indexed by the numeric entry name in effect.pak, not by header
     * position. They are sized once, to the largest name plus one, so slots with no entry stay
     * null.
     */
    static byte[][][] clipData;
    static byte[][][] frameData;
    static byte[][][][] motionData;
    /**
     * Each record has nine ints: the first comes from a readInt, the next five from shorts and the
     * last three from signed bytes.
     */
    static int[][] soldierStats;
    /**
     * Header state written by readHeader and shared by seekToEntry and loadEffectData;
     * loadEffectData sets both to null when it finishes.
     */
    static String[] entryNames;
    static int[] entryEnds;
    /**
     * Six values per row, each a signed byte or short widened to short; the row's name sits at the
     * same index in enemyTrNames.
     */
    static short[][] enemyTrData;
    static String[] enemyTrNames;
    static short[][] trialFloors;
    /**
     * rankNames and rankValues are parallel: index i in each comes from the same record.
     */
    static String[] rankNames;
    static String[] rankValues;
    private static String[] rankExtras;

    /**
     * Reads the effect.pak header, then reads one effect entry per header name in order, with no
     * seeking. This relies on the entries following the header back to back. The slot arrays are
     * allocated only on the first call, so on later calls every name must fall below the size
     * chosen then.
     */
    static void loadEffectData() {
        DataInputStream resource = RenderQueue.openResource("/data/effect.pak");
        try {
            readHeader(resource);
            // The slot count comes from the largest numeric name. For example, names {"0","3","7"}
            // give 8 slots, and slots 1, 2, 4, 5 and 6 stay null.
            if (clipData == null) {
                final int slotCount;
                clipData = new byte[slotCount = countIndexSlots(entryNames)][][];
                frameData = new byte[slotCount][][];
                motionData = new byte[slotCount][][][];
            }
            for (int i = 0; i < entryNames.length; ++i) {
                final Object[] entry = readEffectEntry(resource);
                // Names must be decimal integers. A non-numeric name throws inside the try, so
                // slots filled earlier keep their data and loading stops. The fourth section, read
                // under tag 'o', is not stored anywhere by this loop.
                final int slot = Integer.parseInt(entryNames[i]);
                clipData[slot] = (byte[][])entry[0];
                frameData[slot] = (byte[][])entry[1];
                motionData[slot] = (byte[][][])entry[2];
            }
            resource.close();
        }
        catch (Exception ex) {}
        entryNames = null;
        entryEnds = null;
    }

    /**
     * Returns the entry count, or -1 when the leading short is not the expected marker. In that
     * case entryNames and entryEnds keep the values from the previous header.
     */
    public static int readHeader(final DataInputStream dataInputStream) throws IOException {
        final char marker = (char)dataInputStream.readShort();
        if (marker != '\u0041') {
            System.out.println("file format error");
            return -1;
        }
        final int count;
        // The count is a signed short. All names come first and then all end offsets, so on return
        // the stream sits at the start of the data area, which seekToEntry's skip depends on.
        entryNames = new String[count = dataInputStream.readShort()];
        entryEnds = new int[count];
        for (int i = 0; i < count; ++i) {
            // Each name length is a single unsigned byte, so a name holds at most 255 bytes.
            final byte[] nameBytes = new byte[dataInputStream.read()];
            dataInputStream.readFully(nameBytes);
            entryNames[i] = new String(nameBytes, "UTF-8");
        }
        for (int j = 0; j < count; ++j) {
            // Each entryEnds value is a cumulative end offset from the start of the data area,
            // not a per-entry length; seekToEntry subtracts the previous value to get a length.
            entryEnds[j] = dataInputStream.readInt();
        }
        return count;
    }

    /**
     * Returns one more than the largest parsed name so the result can size an array indexed by
     * name. Because max starts at 0, an empty or all-negative list gives 1. For example, {"2","5"}
     * gives 6.
     */
    static int countIndexSlots(final String[] names) {
        int max = 0;
        for (int i = 0; i < names.length; ++i) {
            final int value;
            if ((value = Integer.parseInt(names[i])) > max) {
                max = value;
            }
        }
        return max + 1;
    }

    /**
     * Returns the header positions whose name equals some wanted name as an integer, so "07"
     * matches "7". A wanted value listed twice, or a repeated name, puts the same position in the
     * result more than once. Positions pass through the Vector as strings and are parsed back. For
     * example, names {"4","9","2"} with wanted {"2","4"} collect positions 2 and 0, which the sort
     * turns into {0,2}.
     */
    static int[] findMatchingIndices(final String[] names, final String[] wanted) {
        final Vector vector = new Vector();
        for (int i = 0; i < wanted.length; ++i) {
            for (int j = 0; j < names.length; ++j) {
                if (Integer.parseInt(names[j]) == Integer.parseInt(wanted[i])) {
                    vector.addElement("" + j);
                }
            }
        }
        final int[] indices = new int[vector.size()];
        for (int i = 0; i < indices.length; ++i) {
            indices[i] = Integer.parseInt(vector.elementAt(i).toString());
        }
        // ascending sort, swapping values with XOR
        for (int i = 0; i < indices.length; ++i) {
            for (int j = i + 1; j < indices.length; ++j) {
                if (indices[i] > indices[j]) {
                    // The XOR swap works here only because j starts at i + 1, so the two positions
                    // always differ; XOR-swapping a slot with itself would set it to zero.
                    indices[i] ^= indices[j];
                    indices[j] = indices[i] ^ indices[j];
                    indices[i] ^= indices[j];
                }
            }
        }
        return indices;
    }

    // Reads the header and skips to the named entry; returns the entry's length or -1.
    public static int seekToEntry(final DataInputStream dataInputStream, final String name) {
        try {
            readHeader(dataInputStream);
            // Names are matched as exact strings here, unlike the numeric comparison in
            // findMatchingIndices.
            int index = -1;
            int start;
            for (int i = 0; i < entryNames.length; ++i) {
                if (entryNames[i].equals(name)) {
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                return -1;
            }
            // The first entry starts at offset 0, so the previous end offset is taken as 0 instead
            // of reading entryEnds[-1].
            if (index == 0) {
                start = 0;
            }
            else {
                start = entryEnds[index - 1];
            }
            // Worked example: with entryEnds {120, 300, 450} and entry index 1, the skip is 120
            // and the returned length is 300 - 120 = 180.
            final int length = entryEnds[index] - start;
            // The skip is measured from the data-area start, where readHeader leaves the stream.
            dataInputStream.skip(start);
            return length;
        }
        catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Reads a count byte and then that many sections, each introduced by a two-byte char tag.
     * Results go into fixed positions: clip at 0, frame at 1, motion at 2, and an 'o' block in
     * clip format at 3. Positions for tags that never appear stay null. An unknown tag reads no
     * body, so the next two bytes are taken as the following tag.
     */
    public static Object[] readEffectEntry(final DataInputStream dataInputStream) throws IOException {
        // The count is a signed byte; zero or a negative value reads no sections and returns four
        // nulls.
        final byte sectionCount = dataInputStream.readByte();
        final Object[] sections = new Object[4];
        for (int i = 0; i < sectionCount; ++i) {
            switch (dataInputStream.readChar()) {
                case 'c': {
                    sections[0] = readClipData(dataInputStream);
                    break;
                }
                case 'f': {
                    sections[1] = readFrameData(dataInputStream);
                    break;
                }
                case 'm': {
                    sections[2] = readMotionData(dataInputStream);
                    break;
                }
                case 'o': {
                    sections[3] = readClipData(dataInputStream);
                    break;
                }
            }
        }
        return sections;
    }

    /**
     * A flag byte of 0 selects 4-byte records and any other value selects 8, followed by a signed
     * short record count. For example, flag 1 with count 3 reads 24 bytes. On error it prints a
     * message and returns whatever was allocated, and the stream is left inside the section.
     */
    private static byte[][] readClipData(final DataInputStream dataInputStream) {
        byte[][] clips = null;
        try {
            final int recordSize = (dataInputStream.readByte() == 0) ? 4 : 8;
            final int count;
            clips = new byte[count = dataInputStream.readShort()][recordSize];
            for (int i = 0; i < count; ++i) {
                for (int j = 0; j < recordSize; ++j) {
                    clips[i][j] = dataInputStream.readByte();
                }
            }
        }
        catch (Exception ex) {
            System.out.println("read ClipData error!");
            ex.printStackTrace();
        }
        return clips;
    }

    private static byte[][] readFrameData(final DataInputStream dataInputStream) {
        byte[][] frames = null;
        try {
            final int frameCount;
            frames = new byte[frameCount = dataInputStream.readByte()][];
            for (int i = 0; i < frameCount; ++i) {
                // Each stored byte n gives a size of (n - 4) * 5 + 4. For example, n = 6 gives 14
                // bytes and n = 4 gives 4. A value under 4 makes the size negative, which throws
                // and ends the read through the catch.
                final int size = (dataInputStream.readByte() - 4) * 5 + 4;
                frames[i] = new byte[size];
                for (int j = 0; j < size; ++j) {
                    frames[i][j] = dataInputStream.readByte();
                }
            }
        }
        catch (Exception ex) {
            System.out.println("read frameData error!");
            ex.printStackTrace();
        }
        return frames;
    }

    /**
     * The outer array always has 20 slots, indexed by a slot byte read from the stream, and
     * unlisted slots stay null. Each row is 7 bytes; for example, slot 3 with rowCount 2 reads 14
     * bytes into motions[3]. A slot outside 0 to 19 throws, which keeps the slots filled before
     * it.
     */
    private static byte[][][] readMotionData(final DataInputStream dataInputStream) {
        byte[][][] motions = null;
        try {
            final byte motionCount = dataInputStream.readByte();
            motions = new byte[20][][];
            for (int i = 0; i < motionCount; ++i) {
                final byte slot = dataInputStream.readByte();
                final byte rowCount = dataInputStream.readByte();
                motions[slot] = new byte[rowCount][7];
                for (int j = 0; j < rowCount; ++j) {
                    for (int k = 0; k < 7; ++k) {
                        motions[slot][j][k] = dataInputStream.readByte();
                    }
                }
            }
        }
        catch (Exception ex) {
            System.out.println("read motionData error!");
            ex.printStackTrace();
        }
        return motions;
    }

    /**
     * Opens the resource and seeks to the keyed entry. It then reads a signed short row count and,
     * for each row, a byte length followed by that many shorts, so rows can differ in length. It
     * returns null when the resource or key is missing and a partly filled table on a read error.
     */
    static short[][] loadKeyedShortTable(final String path, final String key) {
        final DataInputStream resource = RenderQueue.openResource(path);
        if (resource == null) {
            return null;
        }
        if (seekToEntry(resource, key) == -1) {
            return null;
        }
        short[][] table = null;
        try {
            final int rowCount;
            table = new short[rowCount = resource.readShort()][];
            for (int i = 0; i < rowCount; ++i) {
                final byte rowLength = resource.readByte();
                table[i] = new short[rowLength];
                for (int j = 0; j < rowLength; ++j) {
                    table[i][j] = resource.readShort();
                }
            }
            resource.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return table;
    }

    /**
     * Reads a file with no header: two signed bytes give rows and columns for a rectangular table
     * of shorts. For example, 2 rows by 3 columns read 6 shorts, or 12 bytes after the two size
     * bytes. It returns null on a missing resource or an IOException.
     */
    static short[][] loadShortTable(final String path) {
        final DataInputStream resource = RenderQueue.openResource(path);
        try {
            if (resource == null) {
                return null;
            }
            final byte rows = resource.readByte();
            final byte cols = resource.readByte();
            final short[][] table = new short[rows][cols];
            for (int i = 0; i < rows; ++i) {
                for (int j = 0; j < cols; ++j) {
                    table[i][j] = resource.readShort();
                }
            }
            resource.close();
            return table;
        }
        catch (IOException ex) {
            return null;
        }
    }

    /**
     * Each record holds a short-length UTF-8 name, a short-length comma list and then fixed
     * numeric fields. equipmentOwned is zeroed for every entry reached. On any error the load
     * stops with a message, leaving later array entries null.
     */
    static void loadEquipment(final DataInputStream dataInputStream) {
        try {
            final int count = dataInputStream.readShort();
            GameMain.equipment = new Equipment[count];
            GameMain.equipmentOwned = new short[count];
            for (int i = 0; i < GameMain.equipment.length; ++i) {
                GameMain.equipment[i] = new Equipment();
                GameMain.equipmentOwned[i] = 0;
                GameMain.equipment[i].id = (short)i;
                final byte[] nameBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(nameBytes);
                GameMain.equipment[i].name = new String(nameBytes, "UTF-8");
                final byte[] socketBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(socketBytes);
                final String socketText;
                // The literal text "null" marks a missing slot list and stops the whole load,
                // leaving later entries of equipment null.
                if ((socketText = new String(socketBytes, "UTF-8")).equals("null")) {
                    System.out.println(i + "  镶嵌孔信息错误~");
                    return;
                }
                final String[] split = StringUtil.split(socketText, ",");
                // Exactly six stats come from the first six comma values; a list with fewer values
                // throws and ends the whole load through the catch.
                GameMain.equipment[i].stats = new byte[6];
                for (int j = 0; j < GameMain.equipment[i].stats.length; ++j) {
                    GameMain.equipment[i].stats[j] = (byte)StringUtil.toInt(split[j]);
                }
                GameMain.equipment[i].rarity = dataInputStream.readByte();
                GameMain.equipment[i].attack = dataInputStream.readShort();
                GameMain.equipment[i].defense = dataInputStream.readShort();
                GameMain.equipment[i].speed = dataInputStream.readShort();
                GameMain.equipment[i].hp = dataInputStream.readShort();
                GameMain.equipment[i].luck = dataInputStream.readShort();
                GameMain.equipment[i].critRate = dataInputStream.readShort();
                GameMain.equipment[i].dodge = dataInputStream.readShort();
                GameMain.equipment[i].cost = dataInputStream.readShort();
                // This short is read only to keep the stream aligned with the type field; the byte
                // below it is skipped the same way.
                dataInputStream.readShort();
                GameMain.equipment[i].type = dataInputStream.readShort();
                dataInputStream.readByte();
                GameMain.equipment[i].slot = dataInputStream.readShort();
            }
        }
        catch (Exception ex) {
            System.out.println("equipment data error!");
        }
    }

    /**
     * Each record holds a name, an info string, a cast type byte, a comma list of effect types and
     * a comma list of paired effect values, followed by fixed numeric fields.
     */
    static void loadSkills(final DataInputStream dataInputStream) {
        try {
            final int count = dataInputStream.readShort();
            GameMain.skills = new UnitTemplate[count];
            for (int i = 0; i < GameMain.skills.length; ++i) {
                GameMain.skills[i] = new UnitTemplate();
                GameMain.skills[i].id = (short)i;
                final byte[] nameBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(nameBytes);
                GameMain.skills[i].name = new String(nameBytes, "UTF-8");
                final byte[] titleBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(titleBytes);
                GameMain.skills[i].info = new String(titleBytes, "UTF-8");
                GameMain.skills[i].castType = dataInputStream.readByte();
                final byte[] typeBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(typeBytes);
                // The number of comma values sets the length of effectTypes and also the number of
                // rows in effectValues.
                final String[] split = StringUtil.split(new String(typeBytes, "UTF-8"), ",");
                GameMain.skills[i].effectTypes = new byte[split.length];
                for (int j = 0; j < GameMain.skills[i].effectTypes.length; ++j) {
                    GameMain.skills[i].effectTypes[j] = (byte)StringUtil.toInt(split[j]);
                }
                final byte[] pairBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(pairBytes);
                final String[] pairs = StringUtil.split(new String(pairBytes, "UTF-8"), ",");
                // The position table has one row per enemy type and takes values in x,y pairs, so
                // pairs may hold at most twice as many values as split.
                GameMain.skills[i].effectValues = new short[GameMain.skills[i].effectTypes.length][2];
                for (int k = 0; k < pairs.length; ++k) {
                    // Values alternate: even positions go to column 0 and odd positions to column
                    // 1 of row k / 2. For example, "10,20,30,40" gives rows {10,20} and {30,40}.
                    if (k % 2 == 0) {
                        GameMain.skills[i].effectValues[k / 2][0] = (short)StringUtil.toInt(pairs[k]);
                    }
                    else {
                        GameMain.skills[i].effectValues[k / 2][1] = (short)StringUtil.toInt(pairs[k]);
                    }
                }
                GameMain.skills[i].animation = dataInputStream.readByte();
                GameMain.skills[i].targetType = dataInputStream.readByte();
                GameMain.skills[i].radius = dataInputStream.readShort();
                GameMain.skills[i].costType = dataInputStream.readByte();
                GameMain.skills[i].cost = dataInputStream.readShort();
                GameMain.skills[i].triggerChance = dataInputStream.readByte();
                GameMain.skills[i].duration = dataInputStream.readShort();
                // This short and the byte after minLevel are read only to keep the stream aligned.
                dataInputStream.readShort();
                GameMain.skills[i].minLevel = dataInputStream.readByte();
                dataInputStream.readByte();
                GameMain.skills[i].icon = dataInputStream.readByte();
            }
        }
        catch (Exception ex) {
            System.out.println("equipment data error!");
        }
    }

    /**
     * heroStatus is allocated with one entry per hero but is not filled here, so every entry
     * starts at zero.
     */
    static void loadHeroes(final DataInputStream dataInputStream) {
        try {
            final int count = dataInputStream.readShort();
            GameMain.heroes = new Squad[count];
            GameMain.heroStatus = new short[count];
            for (int i = 0; i < GameMain.heroes.length; ++i) {
                GameMain.heroes[i] = new Squad();
                final byte[] labelBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(labelBytes);
                GameMain.heroes[i].label = new String(labelBytes, "UTF-8");
                final byte[] skillBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(skillBytes);
                final String skillText;
                // The literal text "null" marks a hero with no skill list and leaves skills null
                // rather than an empty array.
                if ((skillText = new String(skillBytes, "UTF-8")).equals("null")) {
                    GameMain.heroes[i].skills = null;
                }
                else {
                    final String[] split = StringUtil.split(skillText, ",");
                    GameMain.heroes[i].skills = new short[split.length];
                    for (int j = 0; j < split.length; ++j) {
                        GameMain.heroes[i].skills[j] = (short)StringUtil.toInt(split[j]);
                    }
                }
                GameMain.heroes[i].attackType = dataInputStream.readByte();
                GameMain.heroes[i].spriteId = dataInputStream.readShort();
                GameMain.heroes[i].cost = dataInputStream.readShort();
                GameMain.heroes[i].sellPrice = dataInputStream.readShort();
                GameMain.heroes[i].attackBase = dataInputStream.readShort();
                GameMain.heroes[i].attackRate = dataInputStream.readShort();
                GameMain.heroes[i].attackSpeed = dataInputStream.readShort();
                GameMain.heroes[i].rangeBase = dataInputStream.readShort();
                GameMain.heroes[i].rangeRate = dataInputStream.readShort();
                GameMain.heroes[i].speed = dataInputStream.readShort();
                GameMain.heroes[i].duration = dataInputStream.readShort();
                GameMain.heroes[i].morale = dataInputStream.readShort();
                // These reads skip one int, six shorts, a byte, a short and a byte so the stream
                // reaches power, the last field of each record.
                dataInputStream.readInt();
                dataInputStream.readShort();
                dataInputStream.readShort();
                dataInputStream.readShort();
                dataInputStream.readShort();
                dataInputStream.readShort();
                dataInputStream.readShort();
                dataInputStream.readByte();
                dataInputStream.readShort();
                dataInputStream.readByte();
                GameMain.heroes[i].power = dataInputStream.readShort();
            }
        }
        catch (Exception ex) {
            System.out.println("Hero data error!");
        }
    }

    /**
     * Each record is a short-length name followed by a byte, a byte, three shorts and a byte,
     * stored in that order in one six-column row.
     */
    static void loadEnemyTrTable(final DataInputStream dataInputStream) {
        try {
            final int count = dataInputStream.readShort();
            enemyTrData = new short[count][6];
            enemyTrNames = new String[count];
            for (int i = 0; i < enemyTrData.length; ++i) {
                final byte[] nameBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(nameBytes);
                enemyTrNames[i] = new String(nameBytes, "UTF-8");
                enemyTrData[i][0] = dataInputStream.readByte();
                enemyTrData[i][1] = dataInputStream.readByte();
                enemyTrData[i][2] = dataInputStream.readShort();
                enemyTrData[i][3] = dataInputStream.readShort();
                enemyTrData[i][4] = dataInputStream.readShort();
                enemyTrData[i][5] = dataInputStream.readByte();
            }
        }
        catch (Exception ex) {
            System.out.println("enenmyTR data error!");
        }
    }

    /**
     * Each row reads a byte, two shorts, seven bytes and two shorts into its twelve columns in
     * stream order.
     */
    static void loadEnemyTrMatrix(final DataInputStream dataInputStream) {
        try {
            final int count = dataInputStream.readShort();
            trialFloors = new short[count][12];
            for (int i = 0; i < trialFloors.length; ++i) {
                trialFloors[i][0] = dataInputStream.readByte();
                trialFloors[i][1] = dataInputStream.readShort();
                trialFloors[i][2] = dataInputStream.readShort();
                trialFloors[i][3] = dataInputStream.readByte();
                trialFloors[i][4] = dataInputStream.readByte();
                trialFloors[i][5] = dataInputStream.readByte();
                trialFloors[i][6] = dataInputStream.readByte();
                trialFloors[i][7] = dataInputStream.readByte();
                trialFloors[i][8] = dataInputStream.readByte();
                trialFloors[i][9] = dataInputStream.readByte();
                trialFloors[i][10] = dataInputStream.readShort();
                trialFloors[i][11] = dataInputStream.readShort();
            }
        }
        catch (Exception ex) {
            System.out.println("enenmyTR data error!");
        }
    }

    /**
     * Works like loadHeroes: each soldier's index is its position, and a skill list given as the
     * text "null" leaves skillIds null.
     */
    static void loadSoldiers(final DataInputStream dataInputStream) {
        try {
            final int count = dataInputStream.readShort();
            GameMain.soldiers = new FrameInfo[count];
            for (int i = 0; i < GameMain.soldiers.length; ++i) {
                GameMain.soldiers[i] = new FrameInfo();
                GameMain.soldiers[i].index = i;
                final byte[] labelBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(labelBytes);
                GameMain.soldiers[i].name = new String(labelBytes, "UTF-8");
                final byte[] frameBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(frameBytes);
                final String frameText;
                if ((frameText = new String(frameBytes, "UTF-8")).equals("null")) {
                    GameMain.soldiers[i].skillIds = null;
                }
                else {
                    final String[] split = StringUtil.split(frameText, ",");
                    GameMain.soldiers[i].skillIds = new short[split.length];
                    for (int j = 0; j < split.length; ++j) {
                        GameMain.soldiers[i].skillIds[j] = (short)StringUtil.toInt(split[j]);
                    }
                }
                GameMain.soldiers[i].attackType = dataInputStream.readByte();
                GameMain.soldiers[i].spriteId = dataInputStream.readShort();
                GameMain.soldiers[i].cost = dataInputStream.readShort();
                GameMain.soldiers[i].sellPrice = dataInputStream.readShort();
                GameMain.soldiers[i].upgradeId = dataInputStream.readShort();
                GameMain.soldiers[i].attack = dataInputStream.readShort();
                GameMain.soldiers[i].attackSpeed = dataInputStream.readShort();
                GameMain.soldiers[i].rangeBase = dataInputStream.readShort();
                GameMain.soldiers[i].speed = dataInputStream.readShort();
                GameMain.soldiers[i].duration = dataInputStream.readShort();
            }
        }
        catch (Exception ex) {
            System.out.println("Soldier data error!");
        }
    }

    static void loadSoldierStats(final DataInputStream dataInputStream) {
        try {
            final int count = dataInputStream.readShort();
            soldierStats = new int[count][9];
            for (int i = 0; i < soldierStats.length; ++i) {
                soldierStats[i][0] = dataInputStream.readInt();
                soldierStats[i][1] = dataInputStream.readShort();
                soldierStats[i][2] = dataInputStream.readShort();
                soldierStats[i][3] = dataInputStream.readShort();
                soldierStats[i][4] = dataInputStream.readShort();
                soldierStats[i][5] = dataInputStream.readShort();
                soldierStats[i][6] = dataInputStream.readByte();
                soldierStats[i][7] = dataInputStream.readByte();
                soldierStats[i][8] = dataInputStream.readByte();
            }
        }
        catch (Exception ex) {
            System.out.println("Soldier data error!");
        }
    }

    /**
     * Looks up the map's entry in the keyed table file; each source row must hold at least three
     * values. Columns are rotated so that source column 0 moves to the end: row {5,120,80} becomes
     * {120,80,5}.
     */
    public static void loadCreatePoints(final String mapName) {
        createPoints = null;
        final short[][] table;
        if ((table = loadKeyedShortTable("/data/createPonit.pak", mapName)) == null) {
            System.out.println("\u5173\u5361: " + mapName + " createPonit\u672a\u8f7d\u5165\uff01");
            return;
        }
        createPoints = new short[table.length][3];
        for (int i = 0; i < createPoints.length; ++i) {
            createPoints[i][0] = table[i][1];
            createPoints[i][1] = table[i][2];
            createPoints[i][2] = table[i][0];
        }
    }

    /**
     * Each record holds three short-length UTF-8 strings stored at the same index in the three
     * arrays; on error the arrays keep the records already read.
     */
    static void loadRankInfo(final DataInputStream dataInputStream) {
        try {
            final int count = dataInputStream.readShort();
            rankNames = new String[count];
            rankValues = new String[count];
            rankExtras = new String[count];
            for (int i = 0; i < rankNames.length; ++i) {
                final byte[] nameBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(nameBytes);
                rankNames[i] = new String(nameBytes, "UTF-8");
                final byte[] valueBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(valueBytes);
                rankValues[i] = new String(valueBytes, "UTF-8");
                final byte[] extraBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(extraBytes);
                rankExtras[i] = new String(extraBytes, "UTF-8");
            }
        }
        catch (Exception ex) {
            System.out.println("rankInfo data error!");
        }
    }
}
