/**
 * One gem (an entry of GameMain.gems): its name and six stat values, read by
 * GameMain.loadGameData; nothing reads the stats.
 */
public final class ActorDef
{
    String name;
    short posX;
    short posY;
    short sizeW;
    short sizeH;
    short speedX;
    short speedY;
}
