/**
 * One row of the equipment table (db.pak entry "equip"), loaded by DataLoader.loadEquipment into
 * GameMain.equipment. flags holds the per-socket state saved by Storage; its length of 6 is part
 * of the save format. The stat methods return the base stats only.
 */
public final class Equipment {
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

    final int attackPower() {
        return this.attack;
    }

    final int maxHealth() {
        return this.hp;
    }

    final int defensePower() {
        return this.defense;
    }

    final int rangeValue() {
        return this.speed;
    }

    final int moraleValue() {
        return this.luck;
    }

    final int skillValue() {
        return this.critRate;
    }
}
