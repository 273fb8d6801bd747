public final class Squad {

    String label;
    boolean leveledUp = false;
    int exp = 0;
    short speed;
    short duration;
    short morale;
    short[] skills;

    short level = 1;
    short[] equipmentIds = {-1, -1, -1, -1, -1};
    byte attackType;
    short cost;
    short sellPrice;
    short attackBase;
    short attackRate;
    short power;
    short rangeBase;
    short rangeRate;
    short attackSpeed;
    short spriteId;
    public Squad() {
    }

    /**
     * This is the level-scaled base attack plus the sum of the attack of the equipment it wears.
     */
    final short attackPower() {
        return (short)(scaleByPercent(this.attackBase, this.attackRate, this.level) + this.sumStat(0));
    }

    /**
     * This is the level-scaled base range plus sumStat(2), the total of its equipment's level
     * fields.
     */
    final short rangePower() {
        return (short)(scaleByPercent(this.rangeBase, this.rangeRate, this.level) + this.sumStat(2));
    }

    /**
     * Sums one stat over the member slots, skipping empty slots marked -1. Ids index
     * GameMain.equipment. An unknown stat number yields 0.
     */
    final int sumStat(int stat) {
        int total = 0;

        for(int i = 0; i < this.equipmentIds.length; ++i) {
            if (this.equipmentIds[i] != -1) {
                switch(stat) {
                    case 0:
                        total += GameMain.equipment[this.equipmentIds[i]].attack;
                        break;
                    case 1:
                        total += GameMain.equipment[this.equipmentIds[i]].attack;
                        break;
                    case 2:
                        total += GameMain.equipment[this.equipmentIds[i]].level;
                        break;
                    case 3:
                        total += GameMain.equipment[this.equipmentIds[i]].baseAttack;
                        break;
                    case 4:
                        total += GameMain.equipment[this.equipmentIds[i]].hp;
                        break;
                    case 5:
                        total += GameMain.equipment[this.equipmentIds[i]].defense;
                        break;
                    case 6:
                        total += GameMain.equipment[this.equipmentIds[i]].speed;
                        break;
                    case 7:
                        total += GameMain.equipment[this.equipmentIds[i]].luck;
                        break;
                    case 8:
                        total += GameMain.equipment[this.equipmentIds[i]].critRate;
                }
            }
        }

        return total;
    }

    // applies the percentage rate once per level above the first
    static int scaleByPercent(int base, int rate, int count) {
        int result = base;
        if (rate == 0) {
            return base;
        } else {
            int i = 1;

            for(; i < count; result /= 100) {
                result *= rate;
                ++i;
            }

            return result;
        }
    }

}
