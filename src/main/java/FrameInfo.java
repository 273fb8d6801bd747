/**
 * Plain data holder for one tower type (an entry of GameMain.soldiers), read by
 * DataLoader.loadSoldiers and applied by Tower.initFromFrame.
 */
public final class FrameInfo {
   int pages;
   String label;
   byte flags;
   short width;
   short cost;
   short sellPrice;
   short height;
   short offsetX;
   short offsetY;
   short originX;
   short originY;
   short duration;
   short[] frameIndices;
}
