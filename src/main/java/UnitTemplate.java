/**
 * One skill (an entry of GameMain.skills), read by DataLoader.loadSkills from db.pak's "skill".
 */
public final class UnitTemplate
{
    short id;
    String name;
    String info;
    byte castType;
    byte[] effectTypes;
    short[][] effectValues;
    byte animation;
    byte targetType;
    short radius;
    byte costType;
    short cost;
    byte triggerChance;
    short duration;
    byte minLevel;
    byte icon;
}
