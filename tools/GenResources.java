// GenResources: writes every resource the game reads into src/main/resources/ (and the application
// descriptor GMIDlet.jad) in its plainest working form: blank placeholder images, silent music, the
// db/scene/map tables and the short text files. The output is committed; the build does not run this.
// Run by hand from the repository root with JDK 17: java tools/GenResources.java
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class GenResources {
    static final String RES = "src/main/resources/";

    /** Big-endian byte builder, the layout DataInputStream reads. */
    static final class B {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        /**
         * write keeps only the low 8 bits, so s stores each value as two bytes, high first,
         * wrapping outside 16 bits: -1 becomes FF FF.
         */
        B b(int... v) { for (int x : v) o.write(x); return this; }
        B s(int... v) { for (int x : v) b(x >> 8, x); return this; }
        B i(int v) { return s(v >> 16, v); }
        B raw(byte[] d) { o.writeBytes(d); return this; }
        /**
         * A two-byte length, then UTF-8, as DataInputStream.readUTF reads it for text with no NUL
         * and no characters outside the BMP.
         */
        B str(String t) { byte[] u = t.getBytes(UTF_8); return s(u.length).raw(u); }
        /** s16 count, then each row as s16 length and its shorts. */
        B rows(int[][] r) { s(r.length); for (int[] x : r) s(x.length).s(x); return this; }
        byte[] get() { return o.toByteArray(); }
    }

    /** The "A" container: magic, names, cumulative end offsets, then the entries back to back. */
    static byte[] pak(Map<String, byte[]> e) {
        // Magic and entry count are two bytes each; a name's length is one byte, so names must
        // stay under 256 bytes.
        B h = new B().s(0x41, e.size());
        for (String name : e.keySet()) { byte[] utf8 = name.getBytes(UTF_8); h.b(utf8.length).raw(utf8); }
        int end = 0;
        // Each offset is where its entry ends: entries of 10 and 20 bytes give 10 and 30. Names,
        // offsets and data line up because keySet and values walk the same map in the same order.
        for (byte[] d : e.values()) h.i(end += d.length);
        for (byte[] d : e.values()) h.raw(d);
        return h.get();
    }

    static byte[] png(int w, int h, int rgb) throws Exception {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) im.setRGB(x, y, rgb);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, "png", o);
        return o.toByteArray();
    }

    /**
     * Image groups in RenderQueue order: "name count defaultWxH [i=WxH | a-b=WxH ...]". The count
     * covers the largest index drawn; the sizes are those the drawing code cuts or spans.
     */
    static final String[] GROUPS = {
        "rank 97 16x16 0=120x33 1=96x25 2=160x32 3=66x16 4=110x16 5=88x19 6=204x35 9=126x75 10=90x26"
            + " 11=100x12 12=120x24 13=18x12 15=84x24 16=140x28 17=120x24 18=82x41 19=91x12 20=80x57"
            + " 21=120x24 22=100x25 24=72x38 25=72x38 26=120x24 28=75x15 29=120x24 30=129x86 32=86x20"
            + " 33=100x16 38=88x12 50=232x24 57=100x16",
        "icon_skill 20 24x24",
        "deck 4 24x24",
        "effect 31 16x16",
        "more 6 16x24 1=106x8 2=160x40 3-5=176x70",
        "open 8 24x24 0=200x80 1-2=28x16 3=120x24 5=240x320 6=91x36 7=82x126",
        "sprite 30 24x32",
        "menu 18 8x8 1-9=72x48 11=96x48 13=72x48 15-17=120x48",
        "public 13 24x24 0=160x32 1=24x8 2=45x57 4=120x48 7=288x48 8=21x17 9=130x25 10=24x8 12=100x16",
        "challenge 7 24x24 0=240x41 2=95x77 3=100x16 6=86x16",
        "ui 41 24x24 2=16x16 3=120x13 5=98x29 20=16x16 21=120x320 26=240x320 29=45x19 31=84x100"
            + " 32=16x24 33=30x31",
        "th 56 146x24 10-55=110x24",
    };

    static void images() throws Exception {
        // A group's position g sets its hues and the 8:1 override, so reordering GROUPS changes
        // both. Every index named must be below the count, or the array fill throws.
        for (int g = 0; g < GROUPS.length; g++) {
            String[] spec = GROUPS[g].split(" ");
            int count = Integer.parseInt(spec[1]);
            String[] size = new String[count];
            Arrays.fill(size, spec[2]);
            for (int k = 3; k < spec.length; k++) {
                String[] kv = spec[k].split("="), range = kv[0].split("-");
                for (int i = Integer.parseInt(range[0]); i <= Integer.parseInt(range[range.length - 1]); i++) size[i] = kv[1];
            }
            Map<String, byte[]> e = new LinkedHashMap<>();
            for (int i = 0; i < count; i++) {
                String[] wh = size[i].split("x");
                // The panel frame 8:1 gives every dialog its fill colour (its top-left pixel).
                int rgb = g == 8 && i == 1 ? 0x203048 : Color.HSBtoRGB((g * 5 + i) % 12 / 12f, 0.45f, 0.55f);
                e.put("" + i, png(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), rgb));
            }
            write("images/" + spec[0] + ".pak", pak(e));
        }
        write("images/tile.pak", pak(entries("0", png(24, 24, 0x4A7A3A), "1", png(24, 24, 0x9A7A50))));
        write("sp.png", png(240, 320, 0x102030));
        write("cp.png", png(240, 320, 0x301020));
    }

    /** One 7-byte motion frame: frame index, delay, x anchor (both facings), y anchor 0. */
    static byte[] motion(int delay, int ax) {
        // ax fills bits 20-29 and again bits 30-39, so it must be under 1024; for ax 12 the five
        // bytes are 03 00 C0 00 00.
        long v = (long) ax << 30 | (long) ax << 20;
        // The delay takes the top six bits of its byte, so it must be under 64.
        return new B().b(0, delay << 2, (int) (v >> 32), (int) (v >> 24), (int) (v >> 16), (int) (v >> 8), (int) v).get();
    }

    /**
     * Animation record. An effect: animation 0 with one frame. A sprite: one clip rect (0,0,w,h),
     * animation 0 with one frame, and the attack animations 8 and 10 with four frames, since the
     * trial battle strikes on the fourth frame of an attack.
     */
    static byte[] anim(int w, int h, int delay) {
        if (w == 0) return new B().b(1).s('m').b(1, 0, 1).raw(motion(delay, 8)).get();
        byte[] m = motion(delay, w / 2);
        // The clip rect is stored in bytes, so w and h must be under 256. The 3 counts the
        // animations: slot 0 here, plus 8 and 10 below.
        B b = new B().b(2).s('c').b(0).s(1).b(0, 0, w, h).s('m').b(3, 0, 1).raw(m);
        for (int slot : new int[]{8, 10}) {
            b.b(slot, 4);
            for (int k = 0; k < 4; k++) b.raw(m);
        }
        return b.get();
    }

    /** Ordered entries from name, data pairs. */
    static Map<String, byte[]> entries(Object... kv) {
        Map<String, byte[]> e = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) e.put((String) kv[i], (byte[]) kv[i + 1]);
        return e;
    }

    static Map<String, byte[]> numbered(int n, byte[] each) {
        Map<String, byte[]> e = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) e.put("" + i, each);
        return e;
    }

    /**
     * Scenes, rankInfo and titles are all STAGES long; 23 is the training ground and 24 endless
     * mode.
     */
    static final int SKILLS = 3, HEROES = 12, TOWERS = 15, TRIALS = 19, STAGES = 25;
    static final String[] CHAIN = {"刀兵", "弓兵", "连弩", "投石", "枪兵"};
    static final int[] CHAIN_ATTACK_TYPE = {0, 1, 2, 3, 4};

    static byte[] db() {
        Map<String, byte[]> e = new LinkedHashMap<>();
        B gem = new B().s(5);
        for (int i = 0; i < 5; i++) {
            gem.str("宝石" + (i + 1)).str("0,0,0");
            for (int j = 0; j < 6; j++) gem.s(j == i ? 10 : 0);
            gem.s(0).b(0);
        }
        e.put("gem", gem.get());
        B equip = new B().s(5);
        for (int i = 0; i < 5; i++)
            equip.str("装备" + (i + 1)).str("0,0,0,0,0,0").b(1).s(10 + 5 * i, 5, 0, 20, 0, 0, 0, 100 + 50 * i, 0, i).b(0).s(i);
        e.put("equip", equip.get());
        // hero: label, skills, attack type, sprite, cost, sell price, attack base and % growth per
        // level, attack-speed divisor, range base and growth, speed, duration, morale, then unused
        // fields and power (the trial battle's health).
        B hero = new B().s(HEROES);
        // Hero i uses sprite i (0-11), towers use 12-26 and trial enemies 27-29, which exactly
        // fills the 30 entries of sprite.pak.
        for (int i = 0; i < HEROES; i++)
            hero.str("英雄" + (i + 1)).str("0,1,2").b(i % 5).s(i, 100, 50, 30 + 5 * i, 110, 100, 128, 0, 10, 0, 0)
                .i(0).s(0, 0, 0, 0, 0, 0).b(0).s(0).b(0).s(1000);
        e.put("hero", hero.get());
        // soldier (tower type i = chain i/3, level i%3): label, passive skills, attack type,
        // sprite 12+i, cost, sell price, upgrade type, attack, attack-speed divisor, range base,
        // speed, duration.
        B soldier = new B().s(TOWERS);
        for (int i = 0; i < TOWERS; i++) {
            // Tower 7 is chain 2 at level 1: it costs 100, sells for 50 and attacks for 45. Its
            // upgrade type is 8, the next level of its chain, and the third level gets -1, so each
            // chain must be three consecutive towers.
            int chain = i / 3, level = i % 3, cost = 50 + 10 * chain + 30 * level;
            soldier.str(CHAIN[chain] + "一二三".charAt(level) + "级").str("-1").b(CHAIN_ATTACK_TYPE[chain])
                .s(12 + i, cost, cost / 2, level < 2 ? i + 1 : -1, 20 + 5 * chain + 15 * level, chain == 3 ? 60 : 100, chain == 1 ? 160 : 128, 10, 0);
        }
        e.put("soldier", soldier.get());
        // enemyTD: hp, defense, speed, lives taken, gold, souls, boss, flying, checks towers.
        e.put("enemyTD", new B().s(3).i(60).s(0, 30, 1, 10, 1).b(0, 0, 0)
            .i(110).s(5, 40, 1, 15, 1).b(0, 0, 0).i(80).s(0, 35, 2, 20, 2).b(0, 1, 0).get());
        // enemyTrials: name, attack type, sprite, accuracy, dodge, agility, crit %.
        B trials = new B().s(TRIALS);
        for (int i = 0; i < TRIALS; i++) trials.str("试炼兵" + (i + 1)).b(i % 5, 27 + i % 3).s(60, 1, 2).b(5);
        e.put("enemyTrials", trials.get());
        // trialsRankInfo floors (by ascending minimum level): map name, power, power per level,
        // rank, minimum level, five enemy types (0 = random), crit bonus, unused. Hero 0 at level 5
        // (what the starting money buys) wins floor 0 to its last trial level, where level 1
        // loses; floor 1 wants level 10 or more, floor 2 more than one hero.
        B floors = new B().s(3);
        int[][] f = {{1930, 5, 1, 1, 1, 5, 6, 10, 11}, {2675, 5, 2, 10, 1, 2, 3, 4, 5}, {3575, 5, 3, 20, 6, 7, 8, 9, 10}};
        // A row is a byte, two shorts, seven bytes and two shorts, which makes twelve values. The
        // crit bonus is 10 + 5 * rank: 15, 20, 25. At level 5, floor 0 has power 1930 + 4 * 5 =
        // 1950.
        for (int[] r : f) floors.b(2).s(r[0], r[1]).b(Arrays.copyOfRange(r, 2, 9)).s(10 + 5 * r[2], 0);
        e.put("trialsRankInfo", floors.get());
        B rank = new B().s(STAGES);
        for (int i = 0; i < STAGES; i++)
            rank.str(title(i)).str(i == 23 ? "敌人一波强过一波，坚持到最后一波！" : i == 24 ? "敌人源源不断，能守多久就守多久。" : "建塔布阵，守住城池，消灭每一波敌人！").str("");
        e.put("rankInfo", rank.get());
        // skill: name, info, cast type (0 = cast from the tower menu), effect types, "mode,value" pairs,
        // then bytes and shorts. Skill 0 damages nearby enemies for souls, skill 1 raises nearby
        // towers' attack for money, skill 2 heals the base for souls. The three bytes that hold the
        // cost kind (0 souls, 1 money), the cast animation and the icon index are equal in the
        // first two, and so are the two shorts that hold the cost and the duration in seconds.
        e.put("skill", new B().s(SKILLS)
            .str("火攻").str("对周围敌人造成50点伤害").b(0).str("9").str("0,50").b(0, 5).s(96).b(0).s(3).b(0).s(3, 0).b(1, 0, 0)
            .str("鼓舞").str("周围的塔攻击力加20，持续30秒").b(0).str("2").str("0,20").b(1, 5).s(96).b(1).s(30).b(0).s(30, 0).b(1, 0, 1)
            .str("回春").str("城池恢复3点生命").b(0).str("8").str("0,3").b(2, 5).s(96).b(0).s(2).b(0).s(0, 0).b(1, 0, 2).get());
        return pak(e);
    }

    /** Map: one layer of 10x14 tiles of 24 px, stored column by column; tile 1 is the road. */
    static byte[] map(boolean road) {
        // One layer of 10 columns by 14 rows of 24-pixel tiles, a 240 x 336 map.
        B b = new B().b(1, 10, 14, 24, 24);
        for (int c = 0; c < 10; c++)
            for (int r = 0; r < 14; r++) b.b(road && (c == 4 && r <= 6 || r == 6 && c >= 4 && c <= 7 || c == 7 && r >= 6) ? 1 : 0);
        return b.s(2).b(1).raw("0".getBytes(UTF_8)).s(0).b(1).raw("1".getBytes(UTF_8)).s(0).get();
    }

    /** Keyed short table: s16 rows, each a byte length and its shorts. */
    static byte[] keyed(int[][] rows) {
        B b = new B().s(rows.length);
        // A row's length is one byte, so a row holds at most 255 shorts.
        for (int[] r : rows) b.b(r.length).s(r);
        return b.get();
    }

    static final String[] ENEMIES = {"步兵", "27", "骑兵", "28", "飞骑", "29"};

    /**
     * One scene of /scene/sPackage.dat. Int operands are literal shorts, string operands index the
     * scene's string table, array operands index its array table, booleans index "true".
     */
    static byte[] scene(int id) {
        // Scene 22 is stage 0, the tutorial. Scenes 0-21 play stages 1-22 (scene 5 is stage 6),
        // and 23 and 24 map to themselves.
        int stage = id == 22 ? 0 : id < 22 ? id + 1 : id;
        boolean training = id == 23, endless = id == 24;
        // String positions matter: 4 is the "true" that booleans index, 6-11 are the name and
        // sprite pairs the enemy kind rows point at, and 12-16 are the tutorial's operands.
        List<String> str = new ArrayList<>(List.of(title(stage), "1", "1", "t expression,1", "true", "方向键移动光标，确认键建塔/塔可以升级或出售，英雄可以放技能"));
        str.addAll(List.of(ENEMIES));
        int waves = training ? 10 : endless ? 99 : 3 + stage / 5;
        // Array 2 holds towers 9-11 for stage 0 and 12-14 for stage 1, the chains global.dat
        // leaves locked. The config's reward equipment stays under 5, the equip count.
        int[][] arrays = {{96, 24, 96, 168, 168, 168, 168, 336}, {stage < 10 ? stage + 1 : -1},
            stage == 0 ? new int[]{9, 10, 11} : stage == 1 ? new int[]{12, 13, 14} : new int[]{-1}, {0}};
        // config: result type, title, map, decorations, weather, unused, gold, souls, waves,
        // lives, exp, coins, unused, perfect-clear hero, reward equipment, reward heroes, towers.
        int[] config = {training ? 23 : endless ? 24 : 0, 0, 1, 2, 0, 0, 150 + 10 * stage, 5, waves, 10,
            100 + 20 * stage, endless ? 0 : 100 + 10 * stage, 0, -1, stage < 5 ? stage : -1, 1, 2};
        // endless waves alternate between paths 0 and 1, here the same road
        List<int[]> code = new ArrayList<>(List.of(new int[]{64, endless ? 2 : 1}, new int[]{65, 0, 0}));
        code.add(endless ? new int[]{65, 1, 0} : new int[]{73});
        if (stage == 0) {
            // the tutorial also opens a talk, a list whose answer nothing reads, and a hint shown
            // until the first wave is cleared
            str.addAll(List.of("军师", "敌人快到了，快在路边建塔！", "敌人从哪里来？", "上方,左方", "杀敌得钱和魂，钱建塔，魂放技能"));
            code.addAll(List.of(new int[]{69, 3}, new int[]{40, 5}, new int[]{33, 0, 0, 0, 12, 13}, new int[]{37, 4, 14, 15}, new int[]{102, 4, 16}));
        }
        if (endless) code.add(new int[]{253, 4});
        for (int w = 0; w < (endless ? 1 : waves); w++) {
            // Each wave adds two enemies: in stage 7, wave w = 2 has 4 + 4 + 3 = 11.
            int count = training ? 5 + 2 * w : endless ? 10 : 4 + 2 * w + stage / 2;
            code.addAll(List.of(new int[]{66, w % (stage == 0 ? 2 : 3), count, 0}, new int[]{67}, new int[]{70}, new int[]{71}));
            if (stage == 0 && w == 0) code.add(new int[]{102, -1, -1});
        }
        code.addAll(endless ? List.of(new int[]{252}) : List.of(new int[]{72}, new int[]{32, 1}));
        B b = new B().b(0).s(config.length).s(config).rows(new int[][]{{0, 6, 7}, {1, 8, 9}, {2, 10, 11}});
        b.s(1).s(4).s(1, -1, 3, -1).rows(code.toArray(new int[0][]));
        b.s(str.size());
        for (String t : str) b.str(t);
        return b.s(0).rows(arrays).get();
    }

    static String title(int stage) {
        return stage == 23 ? "训练场" : stage == 24 ? "无尽模式" : "第" + (stage + 1) + "关";
    }

    /** Writes under src/main/resources/, except the descriptor, which sits at the repository root. */
    static void write(String name, byte[] data) throws Exception {
        Path p = Path.of(name.endsWith(".jad") ? name : RES + name);
        // toAbsolutePath is needed because a bare name such as GMIDlet.jad has a null parent.
        Files.createDirectories(p.toAbsolutePath().getParent());
        Files.write(p, data);
    }

    static void text(String name, String... lines) throws Exception {
        write(name, String.join("\n", lines).getBytes(UTF_8));
    }

    public static void main(String[] args) throws Exception {
        // This is set before any AWT class is touched, so images can be drawn without a display.
        System.setProperty("java.awt.headless", "true");
        images();
        write("data/db.pak", db());
        // There are 31 effects and 30 sprites, one for each image in the effect and sprite groups.
        write("data/effect.pak", pak(numbered(31, anim(0, 0, 6))));
        write("data/sprite.pak", pak(numbered(30, anim(24, 32, 1))));
        write("data/Def_Obj.dat", new B().b(2, 5).s(1, 0, 0, 0, 0, 2, 1, 0, 0, 0).get());
        write("data/map.pak", pak(entries("1", map(true), "2", map(false))));
        write("data/deck.pak", pak(entries("1", keyed(new int[][]{{1, 0, 48, 0}, {2, 216, 120, 0}, {1, 24, 288, 0}}))));
        // build spots [free flag, left x, bottom y] of tiles beside the road, far enough from the
        // screen edges that a tower's range circle stays on the screen
        int[][] spots = new int[8][];
        int[] cr = {3, 3, 5, 3, 3, 5, 5, 5, 6, 5, 5, 7, 6, 7, 6, 9};
        // Each pair is a column and a row: (3,3) gives left x 72 and bottom y 96. No pair falls on
        // a road tile of map 1.
        for (int k = 0; k < 8; k++) spots[k] = new int[]{0, 24 * cr[2 * k], 24 * (cr[2 * k + 1] + 1)};
        write("data/createPonit.pak", pak(entries("1", keyed(spots))));
        Map<String, byte[]> scenes = new LinkedHashMap<>();
        for (int id = 0; id < STAGES; id++) scenes.put("" + id, scene(id));
        write("scene/sPackage.dat", pak(scenes));
        // global: hero data on, no table, no objects; current stage 0, frame delay 30 ms, hero list
        // (array 0), unused, tower-type unlocks (array 1: the first three chains).
        write("scene/global.dat", new B().b(1, 0, 0).s(5, 0, 30, 0, 0, 1).s(0, 0)
            .rows(new int[][]{{0, -1, -1, -2, -2}, {1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0}}).get());
        // silent one-track MIDI: a zero-velocity note and the end of the track
        byte[] mid = new B().raw("MThd".getBytes(UTF_8)).i(6).s(0, 1, 96).raw("MTrk".getBytes(UTF_8)).i(12)
            .b(0, 0x90, 60, 0, 0x60, 0x80, 60, 0, 0, 0xFF, 0x2F, 0).get();
        // The track length 12 must count the event bytes exactly; the delta 0x60 holds the silent
        // note for 96 ticks, one quarter note at the header's division.
        write("mid/0.mid", mid);
        write("mid/1.mid", mid);
        text("payPoint.txt", "#payPoint", "单价#内容#号码#类型#总价#补充#名称#提示",
            "2#TD00#10658888#0#4#0#解锁难度#开启最高难度。",
            "2#TD01#10658888#1#2#1#金钱包#获得10000金钱。",
            "2#TD02#10658888#2#4#0#解锁英雄#解锁隐藏英雄。",
            "1#TD03#10658888#3#2#1#诸葛连弩#获得10次诸葛连弩。",
            "2#TD04#10658888#4#2#1#英雄升级#英雄立即升级。",
            "2#TD05#10658888#5#2#0#英雄栏位#开启全部英雄栏位。",
            "2#TD06#10658888#1#6#1#大金钱包#获得10000金钱。");
        text("help.txt", "方向键：移动光标、选择", "确认键/5键：建塔、升级、出售、放技能",
            "左软键：暂停菜单", "右软键：返回；战斗中暂停", "0键：两倍速度", "9键：诸葛连弩齐射",
            "守住城池，消灭每一波敌人！", "", "【建塔】", "光标移到空地按确认，", "选择塔或英雄，花费金钱。",
            "【升级与出售】", "选中塔按确认，可升级或出售，", "出售返还一半金钱。", "【英雄技能】",
            "英雄可释放技能，消耗魂或钱。", "【营地】", "关卡选择界面按右软键进入，", "可升级英雄、布阵、购买道具。");
        text("about.txt", "塔防策略游戏", "版本 1.0", "建造箭塔，布置英雄，", "抵御一波又一波的敌人。");
        // The final empty line gives the descriptor a closing newline.
        text("GMIDlet.jad", "MIDlet-1: GMIDlet,,GMIDlet", "MIDlet-Name: GMIDlet", "MIDlet-Vendor: GMIDlet",
            "MIDlet-Version: 1.0", "MicroEdition-Profile: MIDP-2.0", "MicroEdition-Configuration: CLDC-1.1",
            "Tj1Url: http://localhost/tj1", "Tj2Url: http://localhost/tj2", "Tj3Url: http://localhost/tj3", "");
    }
}
