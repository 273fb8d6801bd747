/*
 * Loads a tiled map and its placed objects, scrolls a fixed 240x320 view over it, and draws it
 * each frame with optional weather effects. load reads the tile layers and the deck's object rows
 * and allocates a wrapping off-screen buffer one tile larger than the screen in each direction.
 * findObjectIndex reads objectDefs, which this class never assigns, so objectDefs must be filled
 * before load or render runs. scrollTo eases scrollX/scrollY toward a target and can fire a Script
 * callback on arrival. render redraws into the buffer only the tile columns and rows that scrolled
 * into view, copies it to the screen in up to four pieces, then queues weather sprites, a screen
 * flash and the map objects through RenderQueue. Nearly all state is static, so every instance
 * shares one map.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView {
    static int screenWidth;
    static int screenHeight;
    /**
     * Set to 24 by load before the buffer is sized, then overwritten by each layer read in
     * loadMapFile; the buffer keeps its 24-pixel sizing.
     */
    static byte tileW;
    static byte tileH;
    /**
     * Overwritten by every layer in loadMapFile, so the last layer's size wins; mapRows is also
     * the column stride of tileData.
     */
    private static int mapCols;
    static int mapRows;
    /**
     * Columns or rows times tile size; scrollTo clamps the view against these.
     */
    static int mapPixelW;
    static int mapPixelH;
    /**
     * Top-left of the view in map pixels; negative when the map is smaller than the screen and
     * scrollTo centres it.
     */
    static int scrollX;
    static int scrollY;
    /**
     * Largest move per axis in one scrollTo call.
     */
    private static int scrollStep = 16;
    /**
     * While set, scrollTo checks whether the view has arrived and then fires the callback.
     */
    static boolean followTarget;
    /**
     * Half the screen, set in load, so scrollTo puts the target at the screen centre.
     */
    private int offsetX;
    private int offsetY;
    private Script callback;
    private short callbackArg;
    /**
     * Per layer, one byte per cell in column-major order (index col * mapRows + row); -1 marks an
     * empty cell.
     */
    private static byte[][] tileData;
    private static short[][] tileFlags;
    private static String[][] tileNames;
    private static int layerCount;
    /**
     * Rows of [id, imageId, layer, offsetX, offsetY], as read by load and render.
     */
    static short[][] objectDefs;
    /**
     * 0 draws no effect; 1, 2 and 3 select the three effect branches in render.
     */
    static int weatherMode = 0;
    /**
     * Rows of [objectId, x, y, transform] read from /data/deck.pak.
     */
    private static short[][] mapObjects;
    /**
     * Zero makes weather modes 1 and 3 rebuild their particles on the next render.
     */
    private int frameCounter;
    private static int[][] particlePos;
    private static int[][] particleVel;
    private static byte particleCount = 8;
    private int[] particleSprite;
    /**
     * Two source rectangles, chosen per particle by particleSprite.
     */
    private byte[][] effectRects;
    /**
     * Rows of [x, y, frame] for weather mode 3.
     */
    private short[][] sparkles;
    private int flashRollCounter;
    private byte[] flashLengths;
    /**
     * Counts down once per render; the flash shows on odd values.
     */
    private static byte flashTimer = 0;
    private static int flashColor = 0;
    /**
     * 40 rows of [x, y, frame, fallSpeed, burstX, drift, burstY] for weather mode 2.
     */
    private static short[][] rainDrops;
    /**
     * Frames since the last burst in mode 2; zero resets every drop to the burst origin.
     */
    private static int rainTimer = 0;
    /**
     * Added to every map object's x in render; load resets it.
     */
    static int objectXOffset;
    static int tickCounter;
    /**
     * Ring buffer of tiles addressed by map pixel modulo bufferW/bufferH, so scrolling redraws
     * only newly exposed tiles.
     */
    private Image buffer;
    private int bufferW;
    private int bufferH;
    private Graphics bufferGraphics;
    /**
     * Forces render to redraw the whole visible tile range once; load sets it.
     */
    private boolean dirtyAll;
    /**
     * Inclusive tile range currently held in the buffer, compared with the new range in render.
     */
    private int cachedCol;
    private int cachedRow;
    private int cachedEndCol;
    private int cachedEndRow;

    // The screen size is fixed; the arguments are ignored.
    public MapView(int width, int height) {
        screenWidth = 240;
        screenHeight = 320;
        resetPosition(0, 0);
    }

    /**
     * Drops the tile data and all weather state, so render draws nothing until a map is loaded.
     * mapObjects, objectDefs, flashTimer and the scroll position survive. Nulling buffer makes
     * load allocate a fresh buffer every time.
     */
    public final void reset() {
        this.buffer = null;
        tileData = null;
        tileFlags = null;
        tileNames = null;
        weatherMode = 0;
        this.frameCounter = 0;
        particlePos = null;
        particleVel = null;
        this.particleSprite = null;
        this.effectRects = null;
        this.sparkles = null;
        this.flashLengths = null;
        this.flashRollCounter = 0;
        rainDrops = null;
        rainTimer = 0;
        System.gc();
    }

    /**
     * Moves each axis at most scrollStep toward target minus offset and snaps once within one
     * step. Example: scrollX 0, offsetX 120, targetX 400 moves to 16, 32 and so on, then snaps
     * when at most 16 pixels remain.
     */
    public final void scrollTo(int targetX, int targetY) {
        if (Math.abs(targetX - scrollX - this.offsetX) > scrollStep) {
            if (targetX - scrollX >= this.offsetX) {
                scrollX = scrollX + scrollStep;
            } else {
                scrollX = scrollX - scrollStep;
            }
        } else {
            scrollX = (short) (targetX - this.offsetX);
        }

        // Clamps to [0, map size - screen]; a narrower map is centred instead, e.g. a 192-pixel
        // map gives scrollX (192 - 240) / 2 = -24.
        scrollX = (short) Math.max(scrollX, 0);
        int mapSize;
        if ((mapSize = mapPixelW) >= screenWidth) {
            scrollX = (short) Math.min(scrollX, mapSize - screenWidth);
        } else {
            scrollX = (mapSize - screenWidth) / 2;
        }

        if (Math.abs(targetY - scrollY - this.offsetY) > scrollStep) {
            if (targetY - scrollY >= this.offsetY) {
                scrollY = scrollY + scrollStep;
            } else {
                scrollY = scrollY - scrollStep;
            }
        } else {
            scrollY = (short) (targetY - this.offsetY);
        }

        scrollY = (short) Math.max(scrollY, 0);
        if ((mapSize = mapPixelH) >= screenHeight) {
            scrollY = (short) Math.min(scrollY, mapSize - screenHeight);
        } else {
            scrollY = (mapSize - screenHeight) / 2;
        }

        if (followTarget) {
            // Once the view has reached its final position, stop following and fire the callback.
            short clamped = (short) Math.max((short) (targetX - this.offsetX), 0);
            // The goal uses the same clamping, so arrival is detected even when the target cannot
            // be centred. With a 480-pixel map and targetX 400, the goal is min(280, 240) = 240.
            int finalX;
            if ((mapSize = mapPixelW) >= screenWidth) {
                finalX = (short) Math.min(clamped, mapSize - screenWidth);
            } else {
                finalX = (short) (mapSize - screenWidth) / 2;
            }

            clamped = (short) Math.max((short) (targetY - this.offsetY), 0);
            int finalY;
            if ((mapSize = mapPixelH) > screenHeight) {
                finalY = (short) Math.min(clamped, mapSize - screenHeight);
            } else {
                finalY = (mapSize - screenHeight) / 2;
            }

            if (scrollX == finalX && scrollY == finalY) {
                followTarget = false;
                if (this.callback != null) {
                    // The callback runs once per setCallback, because it is cleared right after
                    // firing.
                    this.callback.markDone(this.callbackArg);
                    this.callback = null;
                }
            }
        }

    }

    /**
     * The script is told arg when scrollTo next arrives while followTarget is set.
     */
    public final void setCallback(Script script, short arg) {
        this.callback = script;
        this.callbackArg = arg;
    }

    /**
     * Rebuilds everything for a new map: buffer, tiles, tile images, the deck's objects and their
     * images. objectDefs must already be filled.
     */
    public final void load(String mapName, String deckName) {
        this.reset();
        this.dirtyAll = true;
        if (this.buffer == null) {
            tileW = 24;
            tileH = 24;
            // Visible tiles rounded up, plus one spare tile: ceil(240 / 24) + 1 = 11 columns gives
            // 264 pixels; ceil(320 / 24) + 1 = 15 rows gives 360 pixels.
            this.bufferW = ((screenWidth + tileW - 1) / tileW + 1) * tileW;
            this.bufferH = ((screenHeight + tileH - 1) / tileH + 1) * tileH;
            this.buffer = Image.createImage(this.bufferW, this.bufferH);
            this.bufferGraphics = this.buffer.getGraphics();
        }

        this.offsetX = screenWidth / 2;
        this.offsetY = screenHeight / 2;
        mapObjects = null;
        loadMapFile(mapName);
        RenderQueue.loadImageTable(tileNames);
        mapObjects = null;
        // The deck name keys a table in /data/deck.pak; a null result leaves the map without
        // objects.
        mapObjects = DataLoader.loadKeyedShortTable("/data/deck.pak", deckName);
        if (mapObjects != null) {
            Vector imageIds = new Vector();

            for (int index = 0; index < mapObjects.length; ++index) {
                int defIndex;
                // Objects whose id has no definition are skipped here and in render.
                if ((defIndex = findObjectIndex(mapObjects[index][0])) >= 0) {
                    // The image id is turned into a decimal string so the Vector can drop
                    // duplicates by value.
                    String imageId = (new StringBuffer()).append(objectDefs[defIndex][1]).append("").toString();
                    if (!imageIds.contains(imageId)) {
                        imageIds.addElement(imageId);
                    }
                }
            }

            String[] ids = new String[imageIds.size()];
            imageIds.copyInto(ids);
            // Group 2 is the same group render passes to queueImageById for these objects.
            RenderQueue.loadSelectedImages(2, ids);
        }

        tickCounter = 0;
        objectXOffset = 0;
    }

    /**
     * Layout after the entry: unsigned layer count, then per layer unsigned cols and rows, signed
     * tile width and height, cols*rows tile bytes, a short name count, and per name a byte length,
     * its bytes and a short flag.
     */
    private static void loadMapFile(String name) {
        DataInputStream stream;
        int entry = DataLoader.seekToEntry(stream = RenderQueue.openResource("/data/map.pak"), name);

        try {
            // On -1 the method prints a message and closes the stream; tileData stays null from
            // reset, so render draws nothing.
            if (entry == -1) {
                System.out.println("/data/map.pak文件不在~~~~");
                stream.close();
            } else {
                tileData = new byte[layerCount = unsignedByte(stream.readByte())][];
                tileFlags = new short[layerCount][];
                tileNames = new String[layerCount][];

                for (int layer = 0; layer < layerCount; ++layer) {
                    mapCols = unsignedByte(stream.readByte());
                    mapRows = unsignedByte(stream.readByte());
                    tileW = stream.readByte();
                    tileH = stream.readByte();
                    mapPixelW = mapCols * tileW;
                    mapPixelH = mapRows * tileH;
                    int cellCount = mapCols * mapRows;
                    tileData[layer] = new byte[cellCount];
                    stream.readFully(tileData[layer]);
                    short nameCount = stream.readShort();
                    tileNames[layer] = new String[nameCount];
                    tileFlags[layer] = new short[nameCount];

                    for (int index = 0; index < nameCount; ++index) {
                        // Name lengths are single signed bytes.
                        byte[] bytes = new byte[stream.readByte()];
                        stream.readFully(bytes);
                        tileNames[layer][index] = new String(bytes);
                        tileFlags[layer][index] = stream.readShort();
                    }
                }

                stream.close();
            }
        } catch (IOException e) {
            System.out.println("************* Read Map Error !!! ******************");
        }

    }

    /**
     * Snaps a pixel coordinate to the centre of its tile; with 24-pixel tiles x = 50 gives 48 + 12
     * = 60.
     */
    static int centerX(int x) {
        return x / tileW * tileW + tileW / 2;
    }

    static int centerY(int y) {
        return y / tileH * tileH + tileH / 2;
    }

    /**
     * Does nothing until a map is loaded. It brings the tile ring buffer up to date, blits it,
     * then queues the weather effect, the flash and every map object.
     */
    public final void render(Graphics graphics) {
        if (tileData != null) {
            int viewX = scrollX;
            int viewY = scrollY;
            int startCol = viewX / tileW;
            // Inclusive range: scrollX 100 gives startCol 4 and endCol 14, eleven columns,
            // matching the 264-pixel buffer.
            int endCol = startCol + (screenWidth + tileW - 1) / tileW;
            int startRow = viewY / tileH;
            int endRow = startRow + (screenHeight + tileH - 1) / tileH;
            if (this.dirtyAll) {
                this.dirtyAll = false;
                this.drawTiles(this.bufferGraphics, startCol, startRow, endCol, endRow);
                this.cachedCol = startCol;
                this.cachedRow = startRow;
                this.cachedEndCol = endCol;
                this.cachedEndRow = endRow;
            }

            int from;
            int to;
            // Draws only the newly exposed columns. Cached 0..10 moving to 1..11 draws column 11
            // at x = 11 * 24 % 264 = 0, over old column 0.
            if (this.cachedCol != startCol) {
                if (this.cachedCol < startCol) {
                    from = this.cachedEndCol + 1;
                    to = endCol;
                } else {
                    from = startCol;
                    to = this.cachedCol - 1;
                }

                this.drawTiles(this.bufferGraphics, from, startRow, to, endRow);
                this.cachedCol = startCol;
                this.cachedEndCol = endCol;
            }

            // The row strip uses the already updated startCol..endCol, so a diagonal move also
            // fills the corner tile.
            if (this.cachedRow != startRow) {
                if (this.cachedRow < startRow) {
                    from = this.cachedEndRow + 1;
                    to = endRow;
                } else {
                    from = startRow;
                    to = this.cachedRow - 1;
                }

                this.drawTiles(this.bufferGraphics, startCol, from, endCol, to);
                this.cachedRow = startRow;
                this.cachedEndRow = endRow;
            }

            // The buffer wraps around, so the visible area may be split into up to four pieces.
            int srcX = viewX % this.bufferW;
            int srcY = viewY % this.bufferH;
            int endX = (viewX + screenWidth) % this.bufferW;
            int endY = (viewY + screenHeight) % this.bufferH;
            // Example: viewX 100 gives srcX 100 and endX 340 % 264 = 76. This wraps horizontally,
            // so 164 pixels come from x 100 and the last 76 from x 0, drawn at screen x 164.
            if (endX > srcX) {
                if (endY > srcY) {
                    this.drawBufferRegion(graphics, srcX, srcY, screenWidth, screenHeight, 0, 0);
                } else {
                    this.drawBufferRegion(graphics, srcX, srcY, screenWidth, screenHeight - endY, 0, 0);
                    this.drawBufferRegion(graphics, srcX, 0, screenWidth, endY, 0, screenHeight - endY);
                }
            } else if (endY > srcY) {
                this.drawBufferRegion(graphics, srcX, srcY, screenWidth - endX, screenHeight, 0, 0);
                this.drawBufferRegion(graphics, 0, srcY, endX, screenHeight, screenWidth - endX, 0);
            } else {
                this.drawBufferRegion(graphics, srcX, srcY, screenWidth - endX, screenHeight - endY, 0, 0);
                this.drawBufferRegion(graphics, srcX, 0, screenWidth - endX, endY, 0, screenHeight - endY);
                this.drawBufferRegion(graphics, 0, srcY, endX, screenHeight - endY, screenWidth - endX, 0);
                this.drawBufferRegion(graphics, 0, 0, endX, endY, screenWidth - endX, screenHeight - endY);
            }

            switch (weatherMode) {
                case 1: {
                    // The first frame after reset or load spreads the particles over the view and
                    // picks a speed and one of two rectangles for each.
                    if (this.frameCounter == 0) {
                        particlePos = new int[particleCount][2];
                        particleVel = new int[particleCount][2];
                        this.particleSprite = new int[particleCount];

                        for (int index = 0; index < particleCount; ++index) {
                            // Screen width is split into eight 30-pixel bands; a particle starts
                            // in a random band at a random offset inside it.
                            particlePos[index][0] = scrollX + screenWidth / 8 * randomInt(8) + randomInt(screenWidth / 8);
                            particlePos[index][1] = scrollY + randomInt(mapPixelH);
                            particleVel[index][0] = RenderQueue.randomBetween(2, 3);
                            particleVel[index][1] = 0;
                            this.particleSprite[index] = randomInt(2);
                        }

                        this.effectRects = new byte[][]{{0, 0, 120, 35}, {120, 0, 84, 25}};
                    }

                    for (int index = 0; index < particleCount; ++index) {
                        particlePos[index][0] += particleVel[index][0];
                        RenderQueue.queueImageFromBytes(0, 6, particlePos[index][0], particlePos[index][1], this.effectRects[this.particleSprite[index]], (byte) 0, (byte) 1, 2000);
                        // Past 120 pixels beyond the right edge, a particle is reset one screen
                        // width plus 120 further left, so it drifts in again from off-screen.
                        if (particlePos[index][0] > scrollX + screenWidth + 120) {
                            particlePos[index][0] = scrollX + screenWidth / 8 * randomInt(8) + randomInt(screenWidth / 8) - screenWidth - 120;
                            particlePos[index][1] = scrollY + randomInt(mapPixelH);
                            particleVel[index][0] = RenderQueue.randomBetween(2, 3);
                            this.particleSprite[index] = randomInt(2);
                        }
                    }

                    this.frameCounter++;
                    break;
                }
                case 2: {
                    // All drops burst from this point to the left of and below the view's top-left
                    // corner.
                    int originX = scrollX - 80;
                    int originY = scrollY + 50;
                    if (rainTimer == 0) {
                        rainDrops = new short[40][7];

                        for (int index = 0; index < rainDrops.length; ++index) {
                            rainDrops[index][0] = (short) originX;
                            rainDrops[index][1] = (short) originY;
                            rainDrops[index][2] = (short) RenderQueue.randomUpTo(7);
                            rainDrops[index][3] = (short) (1 + RenderQueue.randomUpTo(5));
                            rainDrops[index][4] = (short) (screenWidth / 2 - RenderQueue.randomUpTo(screenWidth));
                            rainDrops[index][5] = (short) (2 - RenderQueue.randomUpTo(5));
                            // Vertical burst spread narrows as the horizontal spread in field 4
                            // grows.
                            rainDrops[index][6] = (short) ((screenWidth / 2 - Math.abs(rainDrops[index][4]) + 1) / 2 - RenderQueue.randomUpTo(screenWidth / 2 - Math.abs(rainDrops[index][4]) + 1));
                        }
                    } else if (rainTimer < 5) {
                        // Burst frames 1 to 4 spread drops by a quarter of field 4 horizontally
                        // and by the signed square of field 6 over 16 vertically.
                        for (int index = 0; index < rainDrops.length; ++index) {
                            rainDrops[index][0] += rainDrops[index][4] / 4;
                            // Example: field 6 = -6 gives 36 * -1 / 16 = -2, moving the drop up
                            // two pixels.
                            rainDrops[index][1] += rainDrops[index][6] * rainDrops[index][6] * (rainDrops[index][6] > 0 ? 1 : -1) / 16;
                        }
                    } else {
                        // After the burst, each drop drifts right with some jitter and falls by
                        // its own speed in field 3.
                        for (int index = 0; index < rainDrops.length; ++index) {
                            rainDrops[index][0] += rainDrops[index][5] + (1 - RenderQueue.randomUpTo(3)) + 6 + RenderQueue.randomUpTo(4);
                            rainDrops[index][1] += rainDrops[index][3];
                        }
                    }

                    // Nothing is drawn on the reset frame itself.
                    if (rainTimer > 0) {
                        for (int index = 0; index < rainDrops.length; ++index) {
                            // Field 2 picks one of seven 13-pixel-wide frames along the source
                            // strip, and it cycles every frame.
                            RenderQueue.queueImageRegion(0, 19, rainDrops[index][0], rainDrops[index][1], rainDrops[index][2] * 13, 0, 13, 12, (byte) 0, (byte) 0, 2000);
                            if (++rainDrops[index][2] >= 7) {
                                rainDrops[index][2] = 0;
                            }
                        }
                    }

                    // The limit is rolled again each frame, so a burst repeats after roughly 200
                    // to 240 frames.
                    if (++rainTimer > RenderQueue.randomBetween(200, 240)) {
                        rainTimer = 0;
                    }

                    break;
                }
                case 3: {
                    if (this.frameCounter == 0) {
                        // Sixty streaks, each with a random position in the view and a frame.
                        this.sparkles = new short[60][3];
                        this.frameCounter = 0;

                        for (int index = 0; index < this.sparkles.length; ++index) {
                            this.sparkles[index][0] = (short) (scrollX + RenderQueue.randomUpTo(screenWidth));
                            this.sparkles[index][1] = (short) (scrollY + RenderQueue.randomUpTo(screenHeight));
                            this.sparkles[index][2] = (short) RenderQueue.randomUpTo(2);
                        }

                        this.flashLengths = new byte[]{1, 1, 1, 1, 2, 2, 2, 2};
                        this.flashRollCounter = 0;
                    }

                    for (int index = 0; index < this.sparkles.length; ++index) {
                        this.sparkles[index][0] += 8;
                        this.sparkles[index][1] += 20;
                        // A streak moving 8 right and 20 down per frame is placed again at random
                        // once it leaves the right or bottom edge.
                        if (this.sparkles[index][0] >= scrollX + screenWidth + 10 || this.sparkles[index][1] >= scrollY + screenHeight + 20) {
                            this.sparkles[index][0] = (short) (scrollX + RenderQueue.randomUpTo(screenWidth));
                            this.sparkles[index][1] = (short) (scrollY + RenderQueue.randomUpTo(screenHeight));
                            this.sparkles[index][2] = (short) RenderQueue.randomUpTo(2);
                        }

                        RenderQueue.queueImageRegion(0, 13, this.sparkles[index][0], this.sparkles[index][1], 6 * this.sparkles[index][2], 0, 6, 12, (byte) 2, (byte) 1, 2000);
                    }

                    this.frameCounter++;
                    // Every 40 frames a random roll may start a white flash lasting 2 or 4
                    // half-steps.
                    if (++this.flashRollCounter == 40) {
                        this.flashRollCounter = 0;
                        if (RenderQueue.rollPercent(RenderQueue.randomUpTo(50))) {
                            byte flashLength = this.flashLengths[RenderQueue.randomUpTo(7)];
                            flashTimer = (byte) (flashLength << 1);
                            flashColor = 16777215;
                        }
                    }
                    break;
                }
                default:
                    break;
            }

            // The post-decrement value must be odd to draw. A timer of 4 draws on 3 and 1 and
            // skips 2 and 0, giving two lit frames.
            if (flashTimer != 0 && --flashTimer % 2 != 0) {
                RenderQueue.queueRect(scrollX, scrollY, screenWidth, screenHeight, true, (byte) 0, flashColor, 3000);
            }

            // Each object is drawn at its own position plus its definition's offset, with
            // objectXOffset added to x.
            if (mapObjects != null) {
                for (int index = 0; index < mapObjects.length; ++index) {
                    short objectId = mapObjects[index][0];
                    short x = (short) (mapObjects[index][1] + objectXOffset);
                    short y = mapObjects[index][2];
                    byte transform = (byte) mapObjects[index][3];
                    int defIndex;
                    if ((defIndex = findObjectIndex(objectId)) != -1) {
                        short defOffsetX = objectDefs[defIndex][3];
                        short defOffsetY = objectDefs[defIndex][4];
                        short imageId = objectDefs[defIndex][1];
                        short layer = objectDefs[defIndex][2];
                        short depth = y;
                        // Definition layer sets the depth: -2 and -1 go to 0, 0 to y + 1000 (e.g.
                        // y 150 gives 1150), 2 to 3000; any other layer sorts by y.
                        switch (layer) {
                            case -2:
                                depth = 0;
                                break;
                            case -1:
                                depth = 0;
                                break;
                            case 0:
                                depth = (short) (y + 1000);
                                break;
                            case 2:
                                depth = 3000;
                                break;
                            default:
                                break;
                        }

                        RenderQueue.queueImageById(2, imageId, x + defOffsetX, y + defOffsetY, (byte) 2, transform, depth);
                    }
                }
            }

        }
    }

    /**
     * Linear search returning the first definition with a matching id, or -1.
     */
    private static int findObjectIndex(int objectId) {
        for (int index = 0; index < objectDefs.length; ++index) {
            if (objectDefs[index][0] == objectId) {
                return index;
            }
        }

        return -1;
    }

    /**
     * The unsigned shift drops the sign bit, so the result lies in [0, bound).
     */
    private static int randomInt(int bound) {
        return (RenderQueue.random.nextInt() >>> 1) % bound;
    }

    /**
     * Both arguments are ignored; the view always returns to the origin.
     */
    public static void resetPosition(int x, int y) {
        scrollY = scrollX = 0;
    }

    /**
     * Maps -128..-1 to 128..255, so -56 becomes 200.
     */
    private static int unsignedByte(byte value) {
        int result = value;
        if (value < 0) {
            result += 256;
        }

        return result;
    }

    /**
     * Clips to the destination rectangle and draws the whole buffer shifted by src - dest; src
     * (100, 0) to dest (0, 0) draws the image at x -100. The clip is reset to the full screen even
     * without a buffer.
     */
    private void drawBufferRegion(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
        if (this.buffer != null) {
            graphics.setClip(destX, destY, width, height);
            // The buffer is drawn shifted so that the clipped window shows the requested source
            // rectangle.
            graphics.drawImage(this.buffer, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws an inclusive tile range into the ring buffer, stacking all layers per cell in order.
     */
    private void drawTiles(Graphics graphics, int fromCol, int fromRow, int toCol, int toRow) {
        // Buffer positions are map positions modulo the buffer size, the same mapping render uses
        // for srcX/srcY.
        int drawY = fromRow * tileH % this.bufferH;

        for (int row = fromRow; row <= toRow; ++row) {
            int drawX = fromCol * tileW % this.bufferW;

            for (int col = fromCol; col <= toCol; ++col) {
                for (int layer = 0; layer < layerCount; ++layer) {
                    // Column-major index, because col * tileW / tileW is just col.
                    int cell = col * tileW / tileW * mapRows + row * tileH / tileH;
                    byte tile;
                    // Cells outside the layer's array count as empty.
                    if (cell >= 0 && cell < tileData[layer].length) {
                        tile = tileData[layer][cell];
                    } else {
                        tile = -1;
                    }

                    // The low six bits select the image, the top two bits its transform.
                    int frame = tile & 0x3f;
                    // Example: tile byte 0x85 gives frame 5 and transform 2, since -123 >> 6 is -2
                    // and & 3 gives 2.
                    int transform = tile >> 6 & 3;
                    // -1 is the empty marker, so frame 63 with transform 3 is never drawn.
                    if (tile != -1) {
                        graphics.setClip(drawX, drawY, tileW, tileH);
                        // Each layer's images live in its own block of 600 ids after
                        // imageGroupBase.
                        RenderQueue.drawImage(graphics, (RenderQueue.imageGroupBase + layer) * 600 + frame, drawX, drawY, 0, 0, tileW, tileH, (byte) 0, transform, 0);
                        graphics.setClip(0, 0, this.bufferW, this.bufferH);
                    } else if (layer == 0) {
                        graphics.setClip(drawX, drawY, tileW, tileH);
                        graphics.setColor(0);
                        graphics.fillRect(drawX, drawY, tileW, tileH);
                        graphics.setClip(0, 0, this.bufferW, this.bufferH);
                    }
                }

                // Wraps within the buffer to match the modulo placement of the first column.
                if ((drawX += tileW) >= this.bufferW) {
                    drawX -= this.bufferW;
                }
            }

            if ((drawY += tileH) >= this.bufferH) {
                drawY -= this.bufferH;
            }
        }

    }
}
