/**
 * Plain data holder for one tower type (an entry of GameMain.soldiers), read by
 * DataLoader.loadSoldiers and applied by Tower.initFromFrame.
 */
public final class FrameInfo {
   int index;
   String name;
   byte attackType;
   short spriteId;
   short cost;
   short sellPrice;
   short upgradeId;
   short attack;
   short attackSpeed;
   short rangeBase;
   short speed;
   short duration;
   short[] skillIds;
}
