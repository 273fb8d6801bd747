/*
 * Holds a depth-sorted draw queue for a 2D MIDP screen, and the image tables and small helpers it
 * uses. The queue methods record each command as one slot in a set of parallel ring arrays; the
 * payload tables go into dataTables, and the command keeps only their index. Once per frame,
 * flushQueue sorts the pending slots into depth buckets, orders each bucket by depth and draws
 * them shifted by the MapView scroll. It then clears the queue and the registered tables, so table
 * indices last only until that flush. Images are loaded from .pak resources into group arrays
 * addressed by the id group * 600 + index. The remaining static helpers cover random numbers,
 * rectangle tests, packed-byte fields and text splitting.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class RenderQueue {
    /**
     * Index of the first group used by loadImageTable. It equals the number of named groups, 12,
     * and is set while imageGroups is initialized.
     */
    static int imageGroupBase;

    /**
     * groupNames is assigned inside this initializer. Its own declaration below has no
     * initializer, so the value survives class initialization. The array holds the 12 named groups
     * plus 5 more for loadImageTable.
     */
    private static Image[][] imageGroups = new Image[(imageGroupBase = (groupNames = new String[]{"rank", "icon_skill", "deck", "effect", "more", "open", "sprite", "menu", "public", "challenge", "ui", "th"}).length) + 5][];
    private static String[] groupNames;
    /**
     * Maps anchor codes 0..8 to MIDP anchor bits in a 3x3 grid. Codes 0-2 are LEFT, 3-5 HCENTER
     * and 6-8 RIGHT, each ordered TOP, VCENTER, BOTTOM.
     */
    private static int[] anchorFlags = {20, 6, 36, 17, 3, 33, 24, 10, 40};
    private static byte[] offsetTable = {0, -6, -10, -11, -12, -11, -10, -6, 0};
    /**
     * Next ring slot to write. It wraps to 0 at 800 and is not reset by flushQueue.
     */
    private static int writeIndex = 0;
    /**
     * Number of commands queued since the last flush; it indexes queueSlots.
     */
    private static short queuedCount = 0;
    /**
     * Ring slot numbers in queue order, read by flushQueue.
     */
    private static short[] queueSlots = new short[800];
    /**
     * The arrays from here to pixelMasks are parallel, and one slot index describes one command.
     * The meaning of each field depends on the kind code.
     */
    private static short[] sourceX = new short[800];
    private static short[] sourceY = new short[800];
    private static short[] itemWidth = new short[800];
    private static short[] itemHeight = new short[800];
    private static short[] itemX = new short[800];
    private static short[] itemY = new short[800];
    private static short[] depth = new short[800];
    /**
     * Holds a color, an image id, a table index or the number to draw, depending on the kind.
     */
    private static int[] color = new int[800];
    private static byte[] anchorMode = new byte[800];
    private static byte[] fillFlag = new byte[800];
    private static String[] textItems = new String[800];
    private static byte[] kindCodes = new byte[800];
    /**
     * Tables registered by the queue methods during a frame, referred to by index from command
     * fields.
     */
    private static Vector dataTables = new Vector();
    private static int[] pixelMasks = new int[800];
    static Random random = new Random();
    /**
     * Lower depth bounds of the 9 buckets. Bucket i holds depths from depthLimits[i] up to, but
     * not including, the next bound.
     */
    private static short[] depthLimits = new short[]{0, 1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000};
    /**
     * Each bucket holds at most 600 slots per flush.
     */
    private static short[][] depthBuckets = new short[depthLimits.length][600];
    private static short[] bucketCounts = new short[depthLimits.length];

    public static DataInputStream openResource(String path) {
        InputStream in;
        // Loads by absolute classpath path through the String class and returns null when the
        // resource does not exist.
        if ((in = "".getClass().getResourceAsStream(path)) == null) {
            return null;
        }
        return new DataInputStream(in);
    }

    private static int colorForCode(char code) {
        // Maps a color code from parseColoredText to an RGB value. 'A' and 'T' share a value, and
        // unknown codes use the default.
        switch (code) {
            case 'A':
                return 16777215;
            case 'B':
                return 16711680;
            case 'C':
                return 16740120;
            case 'G':
                return 65280;
            case 'T':
                return 16777215;
            case 'W':
                return 15132922;
            case 'Y':
                return 16179357;
            default:
                return 7208956;
        }
    }

    // Image ids encode group * 600 + index.
    private static Image imageById(int id) {
        // For example, id 6026 gives group 10, index 26.
        return getImage(id / 600, id % 600);
    }

    public static Image getImage(int groupIndex, int imageIndex) {
        // Returns null when the group is not loaded or the slot is empty. An index past the
        // group's length throws.
        if (imageGroups[groupIndex] != null && imageGroups[groupIndex][imageIndex] != null) {
            return imageGroups[groupIndex][imageIndex];
        }
        return null;
    }

    public static void loadImageGroup(int groupIndex) {
        // Reads every entry of /images/<group name>.pak and decodes each one into the group slot
        // named by the entry.
        DataInputStream stream = openResource(new StringBuffer().append("/images/").append(groupNames[groupIndex]).append(".pak").toString());
        try {
            DataLoader.readHeader(stream);
            // An existing group array is reused, so slots the pak does not name keep their earlier
            // images.
            if (imageGroups[groupIndex] == null) {
                int slotCount = DataLoader.countIndexSlots(DataLoader.entryNames);
                imageGroups[groupIndex] = new Image[slotCount];
            }
            for (int i = 0; i < DataLoader.entryNames.length; i++) {
                // entryEnds holds cumulative end offsets: entry i spans from the end of entry
                // i-1 (0 for the first) to entryEnds[i], for example ends 100 and 250 give
                // entry 1 a length of 150.
                int start = i == 0 ? 0 : DataLoader.entryEnds[i - 1];
                int length;
                byte[] data = new byte[length = DataLoader.entryEnds[i] - start];
                // Entries are read back to back in file order, so the stream must be positioned at
                // the first entry's data.
                stream.readFully(data);
                Image image = Image.createImage(data, 0, length);
                // Entry names are decimal slot numbers, so name "7" fills slot 7. The number must
                // be below the group's slot count.
                int index = Integer.parseInt(DataLoader.entryNames[i]);
                imageGroups[groupIndex][index] = image;
            }
            stream.close();
            return;
        } catch (Exception ex) {
            // If decoding fails, images decoded before the failure stay in the group.
            ex.printStackTrace();
            return;
        }
    }

    public static boolean loadSelectedImages(int groupIndex, String[] names) {
        DataInputStream stream;
        // Returns false when the pak resource is missing.
        if ((stream = openResource(new StringBuffer().append("/images/").append(groupNames[groupIndex]).append(".pak").toString())) == null) {
            return false;
        }
        try {
            DataLoader.readHeader(stream);
            if (imageGroups[groupIndex] == null) {
                int slotCount = DataLoader.countIndexSlots(DataLoader.entryNames);
                imageGroups[groupIndex] = new Image[slotCount];
            }
            int[] indices;
            // Returns false when none of the requested names appear in the pak.
            if ((indices = DataLoader.findMatchingIndices(DataLoader.entryNames, names)).length == 0) {
                stream.close();
                return false;
            }
            int lastEnd = 0;
            for (int k = 0; k < indices.length; k++) {
                int idx;
                int start = (idx = indices[k]) == 0 ? 0 : DataLoader.entryEnds[idx - 1];
                byte[] data = new byte[DataLoader.entryEnds[idx] - start];
                // Skips from the end of the previous entry read to this one's start. For example,
                // a previous end of 250 and a start of 400 skip 150 bytes, which only moves
                // forward when the indices ascend.
                stream.skip(start - lastEnd);
                stream.readFully(data);
                Image image = Image.createImage(data, 0, data.length);
                int index = Integer.parseInt(DataLoader.entryNames[idx]);
                imageGroups[groupIndex][index] = image;
                lastEnd = DataLoader.entryEnds[idx];
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    public static Image loadImage(String path) {
        try {
            // Any failure to load the image yields null.
            return Image.createImage(path);
        } catch (Exception ex) {
            return null;
        }
    }

    public static void removeImage(int groupIndex, int imageIndex) {
        if (10 < imageGroups.length && 26 < imageGroups[10].length) {
            imageGroups[10][26] = null;
            return;
        }
        System.out.println("removeImage error!");
    }

    public static void removeImageGroup(int groupIndex) {
        // After this, getImage returns null for every index in the group until it is loaded again.
        imageGroups[groupIndex] = null;
        System.out.println("removeImageGroup");
    }

    public static void queueString(String text, int x, int y, byte anchor, int textColor, int depthValue) {
        // Kind 4 keeps the text color in the color field, and the text is released after drawing.
        enqueue((byte) 4, x, y, 0, 0, 0, 0, depthValue, textColor, anchor, 0, text);
    }

    public static void queueCharText(char[][] chars, int x, int y, int width, int height, int fill, byte anchor, int depthValue) {
        // Draws every character, indices 0 to length, wrapping every fill characters. fill must be
        // nonzero because flushQueue divides by it.
        int colorIndex = registerCharTable(chars);
        enqueue((byte) 10, x, y, 0, chars[0].length, width, height, depthValue, colorIndex, anchor, fill, null);
    }

    public static void queueCharTextAt(char[][] chars, int x, int y, int width, int unusedHeight, int srcX, int srcY, int fill, byte unusedAnchor, int depthValue) {
        // Draws only characters srcX up to srcY, with a fixed row height of 20 and anchor code 0.
        // Width gives the spacing between characters.
        enqueue((byte) 10, x, y, srcX, srcY, width, 20, depthValue, registerCharTable(chars), (byte) 0, fill, null);
    }

    public static void queueArc(int x, int y, int w, int h, int unusedA, int unusedB, boolean unused, byte anchor, int color, int depthValue) {
        // Always queues a full 360 degree outline ellipse with anchor 0, culled as kind 0.
        if (isVisible(x, y, w, h, (byte) 0)) {
            enqueue((byte) 2, x, y, 0, 360, w, h, depthValue, color, (byte) 0, flagOf(false), null);
        }
    }

    public static void queueRoundRect(int x, int y, int w, int h, int arcW, int arcH, boolean filled, byte anchor, int color, int depthValue) {
        // Passes 4 as the culling kind, so round rects are never culled. Anchor 4 is stored, so y
        // stays the top edge when drawn.
        if (isVisible(x, y, w, h, (byte) 4)) {
            enqueue((byte) 0, x, y, arcW, arcH, w, h, depthValue, color, (byte) 4, flagOf(filled), null);
        }
    }

    public static void queueNumber(int colorValue, int group, int index, int x, int y, int height, int width, byte anchor, int depthValue) {
        // width becomes the gap between digits, and height becomes the number of digit cells in
        // the image strip. The image id is stored in sourceX and the value in color.
        enqueue((byte) 6, x, y, group * 600 + index, 0, width, height, depthValue, colorValue, anchor, 0, null);
    }

    public static void queueFrame(int unusedA, int unusedB, int x, int y, int w, int h, boolean unused, int depthValue) {
        // Always draws a filled frame from image id 4801, which is group 8, index 1, and ignores
        // its first two parameters.
        enqueue((byte) 7, x, y, 0, 0, w, h, depthValue, 4801, (byte) 0, flagOf(true), null);
    }

    public static void queueSprite(int groupId, int spriteId, byte[][] frames, byte[][] shapes, int x, int y, int width, boolean mirrored, byte anchor, int colorValue) {
        // Stores the frame index in itemWidth, the two table indices in sourceX and sourceY, and
        // colorValue as the depth. The sprite image id goes in color, the anchor is forced to code
        // 2, and the mirror flag goes in fillFlag.
        enqueue((byte) 8, x, y, registerByteTable(frames), registerByteTable(shapes), width, 0, colorValue, groupId * 600 + spriteId, (byte) 2, mirrored ? 1 : 0, null);
    }

    private static byte flagOf(boolean filled) {
        // flushQueue draws filled shapes only when this flag is 99.
        if (filled) {
            return 99;
        }
        return -1;
    }

    public static void queueRect(int x, int y, int w, int h, boolean filled, byte anchor, int color, int depthValue) {
        // The anchor code doubles as the culling kind, so only anchors 0 and 2 can be culled.
        if (isVisible(x, y, w, h, anchor)) {
            enqueue((byte) 1, x, y, 0, 0, w, h, depthValue, color, anchor, flagOf(filled), null);
        }
    }

    public static void queueBar(int x, int y, int w, int h, int color, int depthValue) {
        // Kind 11 fills the area through drawRGB with one repeated row instead of fillRect.
        if (isVisible(x, y, w, h, (byte) 0)) {
            enqueue((byte) 11, x, y, 0, 0, w, h, depthValue, color, (byte) 0, flagOf(true), null);
        }
    }

    public static void queueCircle(int x, int y, int radius, int colorValue, int depthValue) {
        // Stores the top-left corner of the bounding square, with the radius as both width and
        // height.
        enqueue((byte) 13, x - radius, y - radius, 0, 0, radius, radius, depthValue, colorValue, (byte) 0, flagOf(true), null);
    }

    public static void queueOutlinedString(String text, int x, int y, byte unusedAnchor, int outlineColors, int colorValue, int depthValue) {
        // The 32-bit outline color is split across two shorts and rejoined in flushQueue. The
        // anchor is fixed at 4.
        enqueue((byte) 9, x, y, (short) (outlineColors >> 16), (short) outlineColors, 0, 0, depthValue, colorValue, (byte) 4, 0, text);
    }

    public static void queueImageById(int group, int index, int x, int y, byte anchor, byte fill, int depthValue) {
        int id = group * 600 + index;
        // The image must already be loaded, since its size is read here for culling.
        int width = imageById(id).getWidth();
        int height = imageById(id).getHeight();
        if (isVisible(x, y, width, height, anchor)) {
            enqueue((byte) 5, x, y, 0, 0, width, height, depthValue, id, anchor, fill, null);
        }
    }

    public static void queueScaledImage(int unusedA, int imageId, int x, int y, int w, int h, byte unusedB, byte unusedC, int depthValue) {
        // srcX and srcY of -1 select the scaling path in drawImage, where w is the scale numerator
        // and h the denominator.
        enqueue((byte) 14, x, y, -1, -1, w, h, depthValue, imageId, (byte) 4, 0, null);
    }

    public static void queueImageRegion(int group, int index, int x, int y, int srcX, int srcY, int w, int h, byte anchor, byte fill, int depthValue) {
        int id = group * 600 + index;
        if (isVisible(x, y, w, h, anchor)) {
            enqueue((byte) 5, x, y, srcX, srcY, w, h, depthValue, id, anchor, fill, null);
        }
    }

    public static void queueImageFromBytes(int group, int index, int x, int y, byte[] data, byte anchor, byte fill, int depthValue) {
        int id = group * 600 + index;
        int[] rect;
        // The source region comes from a 4-byte or 8-byte encoding, as decoded by decodeRect.
        int srcX = (rect = decodeRect(data))[0];
        int srcY = rect[1];
        int w = rect[2];
        int h = rect[3];
        if (isVisible(x, y, w, h, anchor)) {
            enqueue((byte) 5, x, y, srcX, srcY, w, h, depthValue, id, anchor, fill, null);
        }
    }

    public static void queueImageFromInts(int unusedA, int index, int x, int y, int[] rect, byte anchor, byte fill, int depthValue) {
        // Ids from 6000 read group 10 (6000 / 600), the named "ui" group, at slot index.
        int id = index + 6000;
        int srcX = rect[0];
        int srcY = rect[1];
        int w = rect[2];
        int h = rect[3];
        if (isVisible(x, y, w, h, anchor)) {
            enqueue((byte) 5, x, y, srcX, srcY, w, h, depthValue, id, anchor, 0, null);
        }
    }

    public static void drawImage(Graphics g, int imageId, int x, int y, int srcX, int srcY, int srcW, int srcH, byte anchor, int transform, int mask) {
        // Draws one region of an image after optional scaling and pixel masking. The region is
        // clipped to the image bounds.
        Image image = imageById(imageId);
        // Builds a scaled copy by nearest-neighbour sampling. The copy then becomes the whole
        // source region.
        if (srcX == -1 && srcY == -1) {
            int scaleDen = srcH;
            int scaleNum = srcW;
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = new int[width * height];
            // For example, width 30 with numerator 3 and denominator 2 gives newW 45.
            int newW = width * scaleNum / scaleDen;
            int newH = height * scaleNum / scaleDen;
            image.getRGB(pixels, 0, width, 0, 0, width, height);
            int[] rowMap = new int[newH];
            int[] colMap = new int[newW];
            int srcRow = 0;
            int dstRow = 0;
            int srcAcc = 0;
            int dstAcc = 0;
            // Both counters advance in steps of limit, the larger size, and rowMap keeps the last
            // source row seen for each destination row. Scaling height 2 to 4 gives rowMap {0, 0,
            // 1, 1}.
            int limit = height > newH ? height : newH;
            for (int step = 0; step <= limit; step++) {
                rowMap[dstRow] = srcRow;
                srcAcc += height;
                dstAcc += newH;
                if (srcAcc > limit) {
                    srcAcc -= limit;
                    srcRow++;
                }
                if (dstAcc > limit) {
                    dstAcc -= limit;
                    dstRow++;
                }
            }
            int srcCol = 0;
            int dstCol = 0;
            int colSrcAcc = 0;
            int colDstAcc = 0;
            // The same stepping maps each destination column to a source column.
            int limitX = width > newW ? width : newW;
            for (int colStep = 0; colStep <= limitX; colStep++) {
                colMap[dstCol] = (short) srcCol;
                colSrcAcc += width;
                colDstAcc += newW;
                if (colSrcAcc > limitX) {
                    colSrcAcc -= limitX;
                    srcCol++;
                }
                if (colDstAcc > limitX) {
                    colDstAcc -= limitX;
                    dstCol++;
                }
            }
            int[] scaledPixels = new int[newW * newH];
            int outIdx = 0;
            int srcBase = -width;
            int prevRow = -1;
            for (int row = 0; row < newH; row++) {
                if (prevRow == rowMap[row]) {
                    // A destination row mapped to the same source row as the one before copies
                    // that finished row instead of sampling again.
                    System.arraycopy(scaledPixels, outIdx - newW, scaledPixels, outIdx, newW);
                } else {
                    // srcBase advances by the rows skipped, from one row above the image, so it
                    // points at the mapped row before that row is sampled.
                    srcBase += (rowMap[row] - prevRow) * width;
                    int px = 0;
                    for (int col = 0; col < newW; col++) {
                        scaledPixels[outIdx + px] = pixels[srcBase + colMap[col]];
                        px++;
                    }
                }
                prevRow = rowMap[row];
                outIdx += newW;
            }
            image = Image.createRGBImage(scaledPixels, newW, newH, true);
            // The scaled image is drawn whole from its origin.
            srcX = 0;
            srcY = 0;
            srcW = image.getWidth();
            srcH = image.getHeight();
        }
        if (mask != 0) {
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = new int[width * height];
            image.getRGB(pixels, 0, width, 0, 0, width, height);
            for (int k = 0; k < pixels.length; k++) {
                // Each ARGB pixel is ANDed with the mask, so a mask of 0xFF00FFFF would clear the
                // red channel. A mask of 0 skips this step.
                pixels[k] &= mask;
            }
            image = Image.createRGBImage(pixels, width, height, true);
        }
        if (image == null) {
            return;
        }
        // Transform codes: 0 none, 1 mirror, 2 mirror rotated 180, 3 rotated 180. Other values
        // draw untransformed.
        int flip = Sprite.TRANS_NONE;
        switch (transform) {
            case 1:
                flip = Sprite.TRANS_MIRROR;
                break;
            case 2:
                flip = Sprite.TRANS_MIRROR_ROT180;
                break;
            case 3:
                flip = Sprite.TRANS_ROT180;
                break;
            default:
                break;
        }
        // A region with a zero or negative size, or a negative origin, is not drawn. One that
        // extends past the image is shortened to fit.
        if (srcW > 0 && srcH > 0 && srcX >= 0 && srcY >= 0) {
            if (srcX + srcW > image.getWidth()) {
                srcW = image.getWidth() - srcX;
            }
            if (srcY + srcH > image.getHeight()) {
                srcH = image.getHeight() - srcY;
            }
            g.drawRegion(image, srcX, srcY, srcW, srcH, flip, x, y, anchorFlags[anchor]);
            return;
        }
    }

    private static void drawText(Graphics g, String text, int x, int y, byte anchor, int textColor) {
        // Anchors 1, 4 and 7 ask for vertical centering, which drawString does not support, so y
        // moves down half a font height and the bottom anchor in the same column is used.
        switch (anchor) {
            case 1:
                y += GameScreen.fontHeight / 2;
                anchor = 2;
                break;
            case 4:
                y += GameScreen.fontHeight / 2;
                anchor = 5;
                break;
            case 7:
                y += GameScreen.fontHeight / 2;
                anchor = 8;
                break;
            default:
                break;
        }
        g.setColor(textColor);
        g.drawString(text, x, y, anchorFlags[anchor]);
    }

    // Screen culling relative to the map scroll position on a 240x320 view.
    private static boolean isVisible(int x, int y, int w, int h, byte kind) {
        // Returns false only when the item is off screen horizontally but on screen vertically; an
        // item off screen on both axes is kept. Kinds other than 0 and 2 are never culled.
        switch (kind) {
            case 0:
                if (x - MapView.scrollX <= -w || x - MapView.scrollX >= 240) {
                    if (y - MapView.scrollY <= -h || y - MapView.scrollY >= 320) {
                        break;
                    }
                    return false;
                }
                break;
            case 1:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            default:
                break;
            case 2:
                // Kind 2 treats y as the item's bottom edge: it counts as vertically on screen
                // only when y lies strictly between 0 and h + 320.
                if (x - MapView.scrollX <= -w || x - MapView.scrollX >= 240) {
                    if (y - MapView.scrollY <= 0 || y - MapView.scrollY >= h + 320) {
                        break;
                    }
                    return false;
                }
                break;
            case 4:
                break;
        }
        return true;
    }

    /**
     * The host's drawRGB throws instead of clipping, so the area is cut to the screen first.
     */
    private static void drawClippedRGB(Graphics g, int[] rgb, int scan, int x, int y, int w, int h) {
        // Cuts the area to the screen and offsets into the pixel array. For example, x = -5 with w
        // = 20 draws 15 columns starting at array column 5.
        int left = Math.max(x, 0);
        int top = Math.max(y, 0);
        int right = Math.min(x + w, MapView.screenWidth);
        int bottom = Math.min(y + h, MapView.screenHeight);
        if (right > left && bottom > top) {
            g.drawRGB(rgb, (top - y) * scan + left - x, scan, left, top, right - left, bottom - top, true);
        }
    }

    private static void pushQueueSlot() {
        // queueSlots is indexed by the running count, while the data slot comes from the ring
        // index.
        queueSlots[queuedCount++] = (short) writeIndex;
        if (++writeIndex == 800) {
            writeIndex = 0;
        }
    }

    private static int registerByteTable(byte[][] table) {
        // The returned index is valid only until the next flushQueue clears the tables.
        dataTables.addElement(table);
        return dataTables.size() - 1;
    }

    private static int registerCharTable(char[][] table) {
        dataTables.addElement(table);
        return dataTables.size() - 1;
    }

    // Stores one draw command in the ring buffer slot at writeIndex.
    private static void enqueue(byte kind, int x, int y, int srcX, int srcY, int width, int height, int depthValue, int colorValue, byte anchor, int fill, String text) {
        kindCodes[writeIndex] = kind;
        // Every numeric field except color is narrowed to short or byte, so values outside those
        // ranges wrap.
        sourceX[writeIndex] = (short) srcX;
        sourceY[writeIndex] = (short) srcY;
        itemWidth[writeIndex] = (short) width;
        itemHeight[writeIndex] = (short) height;
        itemX[writeIndex] = (short) x;
        itemY[writeIndex] = (short) y;
        depth[writeIndex] = (short) depthValue;
        color[writeIndex] = colorValue;
        anchorMode[writeIndex] = anchor;
        fillFlag[writeIndex] = (byte) fill;
        textItems[writeIndex] = text;
        pushQueueSlot();
    }

    private static boolean hasBit(int value, int bit) {
        if ((value & 1) == 1) {
            return true;
        }
        return false;
    }

    static void loadImageTable(String[][] names) {
        // Fills the extra groups from imageGroupBase on, one per row of names, from
        // /images/tile.pak. Row i becomes group imageGroupBase + i, so at most 5 rows fit.
        Vector vector = new Vector();
        for (int i = 0; i < names.length; i++) {
            int length = names[i].length;
            imageGroups[imageGroupBase + i] = new Image[length];
            for (int j = 0; j < length; j++) {
                String name = names[i][j];
                // Each name is collected once, so an image used in several rows is decoded only
                // once.
                if (!vector.contains(name)) {
                    vector.addElement(name);
                }
            }
        }
        String[] uniqueNames = new String[vector.size()];
        vector.copyInto(uniqueNames);
        DataInputStream stream = openResource("/images/tile.pak");
        try {
            DataLoader.readHeader(stream);
            int[] indices = DataLoader.findMatchingIndices(DataLoader.entryNames, uniqueNames);
            int lastEnd = 0;
            for (int k = 0; k < indices.length; k++) {
                int idx;
                int start = (idx = indices[k]) == 0 ? 0 : DataLoader.entryEnds[idx - 1];
                byte[] data = new byte[DataLoader.entryEnds[idx] - start];
                // Moves forward to the next requested entry, as in loadSelectedImages.
                stream.skip(start - lastEnd);
                stream.readFully(data);
                Image image = Image.createImage(data, 0, data.length);
                // Stores the decoded image in every row that lists this name.
                assignImage(names, DataLoader.entryNames[indices[k]], image);
                lastEnd = DataLoader.entryEnds[idx];
            }
            stream.close();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    private static void assignImage(String[][] names, String name, Image image) {
        for (int i = 0; i < names.length; i++) {
            for (int j = 0; j < names[i].length; j++) {
                // Within a row, only the first slot with the name gets the image, because the
                // break ends only the inner loop.
                if (name.equals(names[i][j])) {
                    imageGroups[imageGroupBase + i][j] = image;
                    break;
                }
            }
        }
    }

    private static int unsigned(int value) {
        // Turns a signed byte into 0..255; for example, -1 becomes 255.
        int result = value;
        if (value < 0) {
            result += 256;
        }
        return result;
    }

    public static boolean rollPercent(int percent) {
        // Draws 0..99, so a percent of 0 is never true and 100 or more is always true.
        if (randomBetween(0, 99) < percent) {
            return true;
        }
        return false;
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int unusedW, int unusedH) {
        // The first rectangle's y is its bottom edge. The second is a fixed 40 by 40 square whose
        // bottom is at y2 and whose left edge is at x2.
        int top = y1 - h1;
        int otherTop = y2 - 40;
        if (x1 < x2 + 40 && x2 < x1 + w1 && top < otherTop + 40 && otherTop < top + h1) {
            return true;
        }
        return false;
    }

    // Types 3..6 read signed 10-bit fields packed into bytes 2..6.
    static int getMotionValue(byte[] data, int type) {
        switch (type) {
            case 0:
                // Type 0 is byte 0 unsigned, and type 1 is the low 2 bits of byte 1.
                return unsigned(data[0]);
            case 1:
                return data[1] & 3;
            case 2:
                int raw;
                // Type 2 is a 6-bit sign-and-magnitude field in bits 2..7 of byte 1. For example,
                // byte -100 gives raw 39; its sign bit is set, so the result is -7.
                if (((raw = data[1] >> 2 & 0x3F) >> 5 & 1) == 0) {
                    return raw & 0x1F;
                }
                return -(raw & 0x1F);
            case 3:
            case 4:
            case 5:
            case 6:
                // Bytes 2..6 form a 40-bit big-endian value. Type 3 takes its top 10 bits and type
                // 6 its lowest, with bit 9 as the sign, so raw 515 gives -3.
                if (((raw = (int) (((long) unsigned(data[2]) << 32 | (long) unsigned(data[3]) << 24 | (long) unsigned(data[4]) << 16 | (long) unsigned(data[5]) << 8 | unsigned(data[6])) >> 30 - (type - 3) * 10 & 1023L)) & 512) == 0) {
                    return raw & 511;
                }
                return -(raw & 511);
            default:
                System.out.println("getMotionValue error!");
                // Unknown types return Integer.MAX_VALUE.
                return Integer.MAX_VALUE;
        }
    }

    public static int randomUpTo(int max) {
        // Result is 0..max inclusive.
        return Math.abs(random.nextInt()) % (max + 1);
    }

    public static int randomBetween(int lo, int hi) {
        if (lo == hi) {
            return lo;
        }
        // Bounds may come in either order; both ends are inclusive.
        if (lo > hi) {
            int tmp = lo;
            lo = hi;
            hi = tmp;
        }
        return Math.abs(random.nextInt()) % (hi - lo + 1) + lo;
    }

    static void flushQueue(Graphics graphics) {
        // Places each pending slot in the highest bucket whose lower bound its depth reaches. A
        // depth below 0 matches no bucket, so that command is not drawn.
        for (int slot = 0; slot < queuedCount; slot++) {
            for (int level = depthLimits.length - 1; level >= 0; level--) {
                if (depth[queueSlots[slot]] >= depthLimits[level]) {
                    depthBuckets[level][bucketCounts[level]] = queueSlots[slot];
                    bucketCounts[level]++;
                    break;
                }
            }
        }
        for (int bucket = 0; bucket < depthBuckets.length; bucket++) {
            short[] sorted = depthBuckets[bucket];
            short bucketCount = bucketCounts[bucket];
            // Insertion sort by depth within each bucket. The strict comparison keeps equal depths
            // in queue order, so later commands draw on top.
            for (int i = 1; i < bucketCount; i++) {
                if (depth[sorted[i]] < depth[sorted[i - 1]]) {
                    short key = sorted[i];
                    int j = i - 1;
                    do {
                        sorted[j + 1] = sorted[j];
                    } while (--j >= 0 && depth[key] < depth[sorted[j]]);
                    sorted[j + 1] = key;
                }
            }
        }
        for (int bucket = 0; bucket < depthBuckets.length; bucket++) {
            for (int idx = 0; idx < bucketCounts[bucket]; idx++) {
                short slot = depthBuckets[bucket][idx];
                // Stored coordinates are map coordinates, and the scroll converts them to screen
                // coordinates.
                int x = itemX[slot] - MapView.scrollX;
                int y = itemY[slot] - MapView.scrollY;
                switch (kindCodes[slot]) {
                    case 0:
                        int drawY = y;
                        short arcW = sourceX[slot];
                        short arcH = sourceY[slot];
                        short rectW = itemWidth[slot];
                        short rectH = itemHeight[slot];
                        // Anchor code 2 makes y the bottom edge.
                        if (anchorMode[slot] == 2) {
                            drawY = y - rectH;
                        }
                        graphics.setColor(color[slot]);
                        if (fillFlag[slot] == 99) {
                            graphics.fillRoundRect(x, drawY, rectW, rectH, arcW, arcH);
                            break;
                        } else {
                            graphics.drawRoundRect(x, drawY, rectW, rectH, arcW, arcH);
                            break;
                        }
                    case 1:
                        int rectY = y;
                        short w = itemWidth[slot];
                        short h = itemHeight[slot];
                        if (anchorMode[slot] == 2) {
                            rectY = y - h;
                        }
                        graphics.setColor(color[slot]);
                        if (fillFlag[slot] == 99) {
                            // A filled rectangle 1 pixel wide or tall also gets a line one pixel
                            // longer than the fill.
                            if (w == 1) {
                                graphics.drawLine(x, rectY, x, rectY + h);
                            } else if (h == 1) {
                                graphics.drawLine(x, rectY, x + w, rectY);
                            }
                            graphics.fillRect(x, rectY, w, h);
                            break;
                        } else {
                            graphics.drawRect(x, rectY, w, h);
                            break;
                        }
                    case 2:
                        int arcY = y;
                        short startAngle = sourceX[slot];
                        short arcAngle = sourceY[slot];
                        short arcBoxW = itemWidth[slot];
                        short arcBoxH = itemHeight[slot];
                        // Any anchor other than 0 makes y the bottom edge of the arc's box.
                        if (anchorMode[slot] != 0) {
                            arcY = y - arcBoxH;
                        }
                        graphics.setColor(color[slot]);
                        if (fillFlag[slot] == 99) {
                            graphics.fillArc(x, arcY, arcBoxW, arcBoxH, startAngle, arcAngle);
                            break;
                        } else {
                            graphics.drawArc(x, arcY, arcBoxW, arcBoxH, startAngle, arcAngle);
                            break;
                        }
                    case 3:
                    default:
                        break;
                    case 4:
                        drawText(graphics, textItems[slot], x, y, anchorMode[slot], color[slot]);
                        // Clearing the text lets the string be collected while the slot waits for
                        // reuse.
                        textItems[slot] = null;
                        break;
                    case 5:
                        drawImage(graphics, color[slot], x, y, sourceX[slot], sourceY[slot], itemWidth[slot], itemHeight[slot], anchorMode[slot], fillFlag[slot], pixelMasks[slot]);
                        // Masks are cleared after use, so a mask applies to one draw only.
                        pixelMasks[slot] = 0;
                        break;
                    case 6:
                        int value = color[slot];
                        short imageId = sourceX[slot];
                        short cells = itemHeight[slot];
                        short gap = itemWidth[slot];
                        byte mode = anchorMode[slot];
                        int drawX = x;
                        int digitCount = 0;
                        int[] digits = new int[10];
                        // Digits are stored least significant first, and a value of 0 still yields
                        // one digit. For example, 305 gives {5, 0, 3}.
                        do {
                            digits[digitCount] = value % 10;
                            value /= 10;
                            digitCount++;
                        } while (value > 0);
                        // The image is a horizontal strip of equal digit cells, so digit d starts
                        // at d * digitWidth.
                        int digitWidth = imageById(imageId).getWidth() / cells;
                        int digitHeight = imageById(imageId).getHeight();
                        switch (mode) {
                            case 0:
                            case 1:
                            case 2:
                                for (int k = digitCount - 1; k >= 0; k--) {
                                    drawImage(graphics, imageId, drawX, y, digits[k] * digitWidth, 0, digitWidth, digitHeight, mode, 0, 0);
                                    drawX += gap + digitWidth;
                                }
                                break;
                            case 3:
                            case 4:
                            case 5:
                                // Centers the run: with digitWidth 8, gap 2 and 3 digits, the
                                // first digit starts 10 pixels left of x.
                                int startX = drawX - (digitWidth + gap) * (digitCount - 1) / 2;
                                for (int k = digitCount - 1; k >= 0; k--) {
                                    drawImage(graphics, imageId, startX, y, digits[k] * digitWidth, 0, digitWidth, digitHeight, mode, 0, 0);
                                    startX += gap + digitWidth;
                                }
                                break;
                            case 6:
                            case 7:
                            case 8:
                                // Right-aligned modes draw from the last digit leftward.
                                for (int k = 0; k <= digitCount - 1; k++) {
                                    drawImage(graphics, imageId, drawX, y, digits[k] * digitWidth, 0, digitWidth, digitHeight, mode, 0, 0);
                                    drawX -= gap + digitWidth;
                                }
                                break;
                        }
                        break;
                    case 7:
                        int frameImageId = color[slot];
                        short boxW = itemWidth[slot];
                        short boxH = itemHeight[slot];
                        // A filled frame takes its fill color from the tile's top-left pixel and
                        // insets the fill by 3 pixels on each side.
                        int filled = fillFlag[slot] == 99 ? 1 : 0;
                        Image tile = imageById(frameImageId);
                        if (filled != 0) {
                            int[] sampleRgb = new int[1];
                            tile.getRGB(sampleRgb, 0, 1, 0, 0, 1, 1);
                            graphics.setColor(sampleRgb[0]);
                            graphics.fillRect(x + 3, y + 3, boxW - 6, boxH - 6);
                        }
                        int height = tile.getHeight();
                        // The tile image holds square cells of its height: corner at x 0,
                        // horizontal edge at one height, vertical edge at two. A box 100 wide with
                        // 16-pixel cells gets (100 - 17) / 16 = 5 top tiles.
                        int tilesX = (boxW - height - 1) / height;
                        int tilesY = (boxH - height - 1) / height;
                        for (int i = 0; i < tilesX; i++) {
                            drawImage(graphics, frameImageId, x + height + i * height, y, height, 0, height, height, (byte) 0, 0, 0);
                            drawImage(graphics, frameImageId, x + height + i * height, y + boxH - height, height, 0, height, height, (byte) 0, 2, 0);
                        }
                        for (int i = 0; i < tilesY; i++) {
                            drawImage(graphics, frameImageId, x, y + height + i * height, height << 1, 0, height, height, (byte) 0, 0, 0);
                            drawImage(graphics, frameImageId, x + boxW - height, y + height + i * height, height << 1, 0, height, height, (byte) 0, 1, 0);
                        }
                        // One corner cell is drawn at each corner, with a different transform for
                        // each.
                        drawImage(graphics, frameImageId, x, y, 0, 0, height, height, (byte) 0, 3, 0);
                        drawImage(graphics, frameImageId, x + boxW - height, y, 0, 0, height, height, (byte) 0, 2, 0);
                        drawImage(graphics, frameImageId, x, y + boxH - height, 0, 0, height, height, (byte) 0, 1, 0);
                        drawImage(graphics, frameImageId, x + boxW - height, y + boxH - height, 0, 0, height, height, (byte) 0, 0, 0);
                        break;
                    case 8:
                        byte[][] frames = (byte[][]) dataTables.elementAt(sourceX[slot]);
                        byte[][] shapeTable = (byte[][]) dataTables.elementAt(sourceY[slot]);
                        short frame = itemWidth[slot];
                        int mirror = fillFlag[slot] == 1 ? 1 : 0;
                        // A frame starts with two big-endian 16-bit sizes used for anchoring.
                        // Five-byte parts follow: shape index, x, y, mirrored x, transform.
                        byte[] frameData = frames[frame];
                        short[] offsets;
                        (offsets = new short[2])[0] = (short) (unsigned(frameData[0]) << 8 | unsigned(frameData[1]));
                        offsets[1] = (short) (unsigned(frameData[2]) << 8 | unsigned(frameData[3]));
                        short shiftX = 0;
                        int shiftY = 0;
                        // Codes 1 and 7 lift the sprite by half its height, and 2 and 8 by its
                        // full height. Codes 6 to 8 shift it left by its width.
                        switch (anchorMode[slot]) {
                            case 1:
                                shiftY = offsets[1] / 2;
                                break;
                            case 2:
                                shiftY = offsets[1];
                                break;
                            case 3:
                            case 4:
                            case 5:
                            default:
                                break;
                            case 6:
                                shiftX = offsets[0];
                                break;
                            case 7:
                                shiftX = offsets[0];
                                shiftY = offsets[1] / 2;
                                break;
                            case 8:
                                shiftX = offsets[0];
                                shiftY = offsets[1];
                                break;
                        }
                        int spriteImageId = color[slot];
                        int baseY = y - shiftY;
                        int baseX = x - shiftX;
                        for (int p = 4; p < frameData.length; p += 5) {
                            int[] rect;
                            // Mirroring reads the mirrored x byte and XORs the transform with 1,
                            // swapping none with mirror and rotated 180 with mirror rotated 180.
                            drawImage(graphics, spriteImageId, baseX + unsigned(frameData[p + (mirror != 0 ? 3 : 1)]), baseY + unsigned(frameData[p + 2]), (rect = decodeRect(shapeTable[frameData[p]]))[0], rect[1], rect[2], rect[3], (byte) 0, mirror != 0 ? frameData[p + 4] ^ 1 : frameData[p + 4], pixelMasks[slot]);
                        }
                        pixelMasks[slot] = 0;
                        break;
                    case 9:
                        // With anchor 4, y moves down half a font height here and drawText moves
                        // it again, a full font height in total.
                        int textY = y + (anchorMode[slot] == 4 ? GameScreen.fontHeight / 2 : 0);
                        // Rejoins the halves split by queueOutlinedString; the low half is masked so
                        // that one at or above 0x8000 does not sign-extend into the upper bits.
                        int outlineColor = sourceX[slot] << 16 | sourceY[slot] & 0xFFFF;
                        // Three copies in the outline color, offset right, down-right and down,
                        // are drawn before the main text on top.
                        drawText(graphics, textItems[slot], x + 1, textY, anchorMode[slot], outlineColor);
                        drawText(graphics, textItems[slot], x + 1, textY + 1, anchorMode[slot], outlineColor);
                        drawText(graphics, textItems[slot], x, textY + 1, anchorMode[slot], outlineColor);
                        drawText(graphics, textItems[slot], x, textY, anchorMode[slot], color[slot]);
                        textItems[slot] = null;
                        break;
                    case 10:
                        char[][] chars = (char[][]) dataTables.elementAt(color[slot]);
                        int anchorFlag = anchorFlags[anchorMode[slot]];
                        short charW = itemWidth[slot];
                        short charH = itemHeight[slot];
                        short startIdx = sourceX[slot];
                        short endIdx = sourceY[slot];
                        byte perRow = fillFlag[slot];
                        // Width of the first row. For example, 5 characters with 8 per row, charW
                        // 14 and font height 12 give 5 * 14 - 2 = 68.
                        int lineWidth = Math.min(chars[0].length, perRow) * charW - (charW - GameScreen.fontHeight);
                        int textX = x;
                        // Centering applies when the mapped anchor has its lowest bit set, the
                        // HCENTER bit, which codes 3 to 5 map to.
                        if (hasBit(anchorFlag, 1)) {
                            textX = x - lineWidth / 2;
                        }
                        for (int c = startIdx; c < endIdx; c++) {
                            graphics.setColor(colorForCode(chars[1][c]));
                            // Character c lands at column (c - start) % perRow and row (c - start)
                            // / perRow.
                            graphics.drawChar(chars[0][c], textX + (c - startIdx) % perRow * charW, y + (c - startIdx) / perRow * charH, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    case 11:
                        short rgbW = itemWidth[slot];
                        short rgbH = itemHeight[slot];
                        // One row of the bar color, reused for every line of the area.
                        int[] row = new int[rgbW];
                        for (int k = 0; k < row.length; k++) {
                            row[k] = color[slot];
                        }
                        // A scan length of 0 makes drawRGB read the same row for every line.
                        drawClippedRGB(graphics, row, 0, x, y, rgbW, rgbH);
                        break;
                    case 12:
                        char[][] verticalChars = (char[][]) dataTables.elementAt(color[slot]);
                        int verticalAnchorFlag = anchorFlags[anchorMode[slot]];
                        short verticalCharW = itemWidth[slot];
                        short verticalCharH = itemHeight[slot];
                        short verticalStart = sourceX[slot];
                        short verticalEnd = sourceY[slot];
                        byte perColumn = fillFlag[slot];
                        int verticalLineWidth = Math.min(verticalChars[0].length, perColumn) * verticalCharW - (verticalCharW - GameScreen.fontHeight);
                        int verticalX = x;
                        if (hasBit(verticalAnchorFlag, 1)) {
                            verticalX = x - verticalLineWidth / 2;
                        }
                        for (int c = verticalStart; c < verticalEnd; c++) {
                            graphics.setColor(colorForCode(verticalChars[1][c]));
                            // Vertical layout: each column holds perColumn characters top to
                            // bottom, and later columns step leftward.
                            graphics.drawChar(verticalChars[0][c], verticalX - (c - verticalStart) / perColumn * verticalCharW, y + (c - verticalStart) % perColumn * verticalCharH, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    case 13:
                        short radius = itemWidth[slot];
                        short radiusH = itemHeight[slot];
                        int circleColor = color[slot];
                        // Builds a 2r by 2r square, coloring the pixels within radius r of its
                        // center.
                        int[] circle = new int[radius * 4 * radius];
                        for (int pixel = 0; pixel < radius * 4 * radius; pixel++) {
                            int dy = pixel / (radius * 2);
                            int dx = pixel % (radius * 2);
                            // Pixels outside the radius are set to 0x00FF0000, red with alpha 0, so
                            // drawRGB with processAlpha leaves them transparent.
                            if ((radius - dy) * (radius - dy) + (radius - dx) * (radius - dx) > radius * radius) {
                                circle[pixel] = 16711680;
                            } else {
                                circle[pixel] = circleColor;
                            }
                        }
                        // Draws 2 * radiusH rows; queueCircle stores the same radius in both
                        // fields.
                        drawClippedRGB(graphics, circle, radius * 2, x, y, radius << 1, radiusH << 1);
                        break;
                    case 14:
                        drawImage(graphics, color[slot], x, y, -1, -1, itemWidth[slot], itemHeight[slot], anchorMode[slot], fillFlag[slot], pixelMasks[slot]);
                        break;
                    case 99:
                        // Sets the clip for every later command in this flush.
                        graphics.setClip(x, y, itemWidth[slot], itemHeight[slot]);
                        break;
                }
            }
        }
        // Resetting the counts empties the buckets for the next frame. Old slot data stays in the
        // ring arrays and is overwritten as the queue wraps.
        for (int i = 0; i < bucketCounts.length; i++) {
            bucketCounts[i] = 0;
        }
        queuedCount = 0;
        // Registered tables are dropped, so table indices from before this flush become invalid.
        dataTables.removeAllElements();
    }

    // '#' followed by a color code switches the color of the following characters.
    public static void parseColoredText(String text, char[][] chars) {
        int length;
        // Each '#' and its code character are left out of the output. For example, "ab#Bcd" has
        // length 6 and yields 4 characters.
        int count = length = text.length();
        for (int k = 0; k < length; k++) {
            if (text.charAt(k) == '#') {
                count -= 2;
            }
        }
        chars[0] = new char[count];
        chars[1] = new char[count];
        int out = 0;
        char colorCode = 'A';
        for (int pos = 0; pos < length; pos++) {
            char ch;
            if ((ch = text.charAt(pos)) == '#') {
                // Every '#' must be followed by a code character. Characters start with code 'A'
                // until the first '#', so "ab#Bcd" gives codes A, A, B, B.
                colorCode = text.charAt(++pos);
            } else {
                chars[0][out] = ch;
                chars[1][out] = colorCode;
                out++;
            }
        }
    }

    public static boolean pointInRect(int[] rect, int[] point) {
        // Strict comparisons, so points on the edges are outside.
        if (point[0] > rect[0] && point[0] < rect[0] + rect[2] && point[1] > rect[1] && point[1] < rect[1] + rect[3]) {
            return true;
        }
        return false;
    }

    public static boolean rectTouchesCircle(int[] rect, int[] circle) {
        // Tests the four corners and the center of the rectangle against the circle {x, y,
        // radius}, each strictly inside the radius.
        int[][] corners = {{rect[0], rect[1]}, {rect[0] + rect[2], rect[1]}, {rect[0], rect[1] + rect[3]}, {rect[0] + rect[2], rect[1] + rect[3]}, {rect[0] + (rect[2] / 2), rect[1] + (rect[3] / 2)}};
        for (int k = 0; k < corners.length; k++) {
            if ((circle[0] - corners[k][0]) * (circle[0] - corners[k][0]) + (circle[1] - corners[k][1]) * (circle[1] - corners[k][1]) < circle[2] * circle[2]) {
                return true;
            }
        }
        return false;
    }

    public static boolean pointInCross(int px, int py, int cx, int cy, int thick) {
        int[] point = {px, py};
        // Four strips of width thick just outside a tile-sized box centered at (cx, cy): left,
        // below, right and above. The corner squares are not covered.
        int[][] arms = {{cx - (MapView.tileW / 2) - thick, cy - (MapView.tileH / 2), thick, MapView.tileH}, {cx - (MapView.tileW / 2), cy + (MapView.tileH / 2), MapView.tileW, thick}, {cx + (MapView.tileW / 2), cy - (MapView.tileH / 2), thick, MapView.tileH}, {cx - (MapView.tileW / 2), cy - (MapView.tileH / 2) - thick, MapView.tileW, thick}};
        for (int k = 0; k < arms.length; k++) {
            if (pointInRect(arms[k], point)) {
                return true;
            }
        }
        return false;
    }

    private static int[] decodeRect(byte[] data) {
        int[] rect = new int[4];
        // A 4-byte form gives four values in 0..255, and an 8-byte form gives four big-endian
        // 16-bit values. Any other length yields all zeros.
        if (data.length == 4) {
            for (int i = 0; i < rect.length; i++) {
                rect[i] = unsigned(data[i]);
            }
        } else if (data.length == 8) {
            for (int i = 0; i < rect.length; i++) {
                rect[i] = (unsigned(data[i << 1]) << 8) + unsigned(data[(i << 1) + 1]);
            }
        }
        return rect;
    }

    static byte directionOf(int x, int y, int tx, int ty) {
        // Returns 1 for right and not below, 4 for right and below, 2 for not right and not below,
        // and 3 for not right and below. tx equal to x counts as not right.
        if (tx > x) {
            return (byte) (ty > y ? 4 : 1);
        }
        return (byte) (ty > y ? 3 : 2);
    }

    static int[] clampToRect(int[] rect, int[] point) {
        // A point strictly inside is returned as the same array. Any other point yields a new
        // array holding the nearest point on the rectangle's edge.
        if (pointInRect(rect, point)) {
            return point;
        }
        if (point[0] <= rect[0]) {
            if (point[1] >= rect[1] + rect[3]) {
                return new int[]{rect[0], rect[1] + rect[3]};
            }
            if (point[1] <= rect[1]) {
                return new int[]{rect[0], rect[1]};
            }
            return new int[]{rect[0], point[1]};
        }
        if (point[0] >= rect[0] + rect[2]) {
            if (point[1] >= rect[1] + rect[3]) {
                return new int[]{rect[0] + rect[2], rect[1] + rect[3]};
            }
            if (point[1] <= rect[1]) {
                return new int[]{rect[0] + rect[2], rect[1]};
            }
            return new int[]{rect[0] + rect[2], point[1]};
        }
        if (point[1] >= rect[1] + rect[3]) {
            return new int[]{point[0], rect[1] + rect[3]};
        }
        if (point[1] <= rect[1]) {
            return new int[]{point[0], rect[1]};
        }
        return point;
    }

    public static String[] splitByEight(String text, int unused) {
        byte count;
        // Splits into 8-character pieces with a shorter last piece, so 19 characters give 3
        // pieces. An empty string gives an empty array.
        String[] parts = new String[count = (byte) (text.length() / 8 + (text.length() % 8 == 0 ? 0 : 1))];
        for (int j = 0; j < count; j++) {
            parts[j] = text.substring(j << 3, Math.min((j << 3) + 8, text.length()));
        }
        return parts;
    }

    public static String[] splitByTen(String text, int unused) {
        byte count;
        // Same as splitByEight with 10-character pieces.
        String[] parts = new String[count = (byte) (text.length() / 10 + (text.length() % 10 == 0 ? 0 : 1))];
        for (int j = 0; j < count; j++) {
            parts[j] = text.substring(j * 10, Math.min(j * 10 + 10, text.length()));
        }
        return parts;
    }
}
