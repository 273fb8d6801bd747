/**
 * One row of the equipment table (db.pak entry "equip"), loaded by DataLoader.loadEquipment into
 * GameMain.equipment. flags holds the per-socket state saved by Storage; its length of 6 is part
 * of the save format.
 */
public final class Equipment {
    /**
     * Each instance allocates its own six-byte array, so rows never share socket flags.
     */
    short id;
    String name;
    byte[] stats;
    byte rarity;
    short attack;
    short defense;
    short speed;
    short hp;
    short luck;
    short critRate;
    short dodge;
    short cost;
    short type;
    short slot;
    short level;
    short baseAttack;
    byte[] flags = new byte[6];
}
