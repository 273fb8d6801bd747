/**
 * Plain data holder for an actor's name, position, size and speed.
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
