public final class Squad {

    String label;
    boolean hasMoved = false;
    int moveCount = 0;
    short speed;
    short range;
    short morale;
    short[] skills;

    short level = 1;
    short[] unitIds = {-1, -1, -1, -1, -1};
    byte attackType;
    short cost;
    short sellPrice;
    short attackBase;
    short attackRate;
    short attackBonus;
    short defenseBase;
    short defenseRate;
    short defenseBonus;
    short hp;
    public Squad() {
    }

    /**
     * This is the level-scaled base attack plus the sum of the member units' attackPower.
     */
    final short attackPower() {
        return (short)(scaleByPercent(this.attackBase, this.attackRate, this.level) + this.sumStat(0));
    }

    /**
     * This is the level-scaled base defense plus sumStat(2), the total of the member units' level
     * fields.
     */
    final short defensePower() {
        return (short)(scaleByPercent(this.defenseBase, this.defenseRate, this.level) + this.sumStat(2));
    }

    /**
     * Sums one stat over the member slots, skipping empty slots marked -1. Ids index
     * GameMain.equipment. An unknown stat number yields 0.
     */
    final int sumStat(int stat) {
        int total = 0;

        for(int i = 0; i < this.unitIds.length; ++i) {
            if (this.unitIds[i] != -1) {
                switch(stat) {
                    case 0:
                        total += GameMain.equipment[this.unitIds[i]].attackPower();
                        break;
                    case 1:
                        total += GameMain.equipment[this.unitIds[i]].attack;
                        break;
                    case 2:
                        total += GameMain.equipment[this.unitIds[i]].level;
                        break;
                    case 3:
                        total += GameMain.equipment[this.unitIds[i]].baseAttack;
                        break;
                    case 4:
                        total += GameMain.equipment[this.unitIds[i]].maxHealth();
                        break;
                    case 5:
                        total += GameMain.equipment[this.unitIds[i]].defensePower();
                        break;
                    case 6:
                        total += GameMain.equipment[this.unitIds[i]].rangeValue();
                        break;
                    case 7:
                        total += GameMain.equipment[this.unitIds[i]].moraleValue();
                        break;
                    case 8:
                        total += GameMain.equipment[this.unitIds[i]].skillValue();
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
