/**
 * Plain data holder for one animation frame's layout and timing.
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
