/**
 * Per-unit template fields; the battle screen reads none of them.
 */
public final class UnitTemplate
{
    short maxHp;
    String name;
    String title;
    byte rank;
    byte[] enemyTypes;
    short[][] slotPositions;
    byte baseLevel;
    byte powerGrowth;
    short speed;
    byte rewardRate;
    short defense;
    byte attackRange;
    short growth;
    byte element;
    byte tier;
}
