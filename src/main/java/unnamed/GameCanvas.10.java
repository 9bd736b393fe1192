package unnamed;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The app's main canvas.
 */

public final class GameCanvas extends Canvas implements Runnable, GameData {

    public static Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
    public static Font font;                          // font used for on-screen messages
    public static final int lineHeight;
    public static boolean running;
    public static boolean isPlaying;
    public static Sprite hero;
    public boolean dirty;
    public static boolean isActive;
    public boolean busy;
    public static int currentStage;                    // index of the current stage
    public static AssetLoader battleState;
    public static BattleScreen gameData;
    public static Hero[] heroes;
    public byte menuState;
    public byte mode;
    public static byte transition;
    public static boolean loaded;
    public static boolean dirtyFlag;
    public static boolean[] flags;
    public static final int MESSAGE_TEXT_Y;           // baseline of the message line
    public static boolean menuActive;                 // true while the option menu is open
    public int itemCount2;                            // number of options in the menu
    public String[] items2;                           // option texts of the menu
    public int selected;                              // highlighted menu option
    public static LevelInfo[] levelNames;
    public static Skill[] requirements;
    public static int[][] tileIndex;
    public static Enemy[] objects;
    public static String[] texts;
    public static boolean hasBounds;                  // when set, the camera is kept inside bounds
    public static short[] bounds;                     // camera limits: minX, minY, maxX, maxY
    public static int cameraX;                        // top-left of the visible part of the map, in pixels
    public static int cameraY;
    public static int targetX2;                       // point the camera centres on
    public static int targetY2;
    public static int shakeTicks;                     // frames of screen shake left
    public static Sprite focus;                       // sprite the camera follows
    public static boolean redraw;
    public static int shiftX;                         // shifts that turn tile coordinates into pixels
    public static int shiftY;
    public static boolean buffered;                   // draw the map through a wrapping back buffer
    public static short[][][] tileMap;
    public static Image[] tileImages;
    public static byte[] tilesPerRow;
    public static boolean needsRedraw;
    public static boolean flipped;
    public static int layerCount;
    public static short[] layerRows;
    public static short[] layerCols;
    public static byte[] tileW;
    public static byte[] tileH;
    public static byte[] layerFlags;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int bufWidth;                       // size of the back buffer in pixels
    public static int bufHeight;
    public static int mapRows;                        // layer 0 size in tiles
    public static int mapCols;
    public static int cellW;                          // layer 0 tile size in pixels
    public static int cellH;
    public static int viewW;                          // map size in pixels
    public static int viewH;
    public static int bufRows;                        // back buffer size in tiles
    public static int bufCols;
    public static int dirtyX1;                        // tile range currently held in the back buffer
    public static int dirtyX2;
    public static int dirtyY1;
    public static int dirtyY2;
    public static int layer2Rows;
    public static int layer2Cols;
    public static int layer2W;
    public static int layer2H;

    /**
     * Opens the option menu with up to four entries and starts scene 26. Only the first count
     * options are stored, so count sets both the array size and how many rows drawMenu and
     * updateMenu use.
     */
    public final void showMenu(int count, String opt1, String opt2, String opt3, String opt4) {
            menuActive = true;
            this.itemCount2 = count;
            this.items2 = new String[count];
            if ((!opt1.equals("") || opt1 != null) && count >= 1) {
                this.items2[0] = opt1;
            }
            if ((!opt2.equals("") || opt2 != null) && count >= 2) {
                this.items2[1] = opt2;
            }
            if ((!opt3.equals("") || opt3 != null) && count >= 3) {
                this.items2[2] = opt3;
            }
            if ((!opt4.equals("") || opt4 != null) && count >= 4) {
                this.items2[3] = opt4;
            }
            // Each time the menu opens, the highlight starts on the first option.
            this.selected = 0;
            startScene((byte) 26, 4);
        }

        /**
         * Drops the option texts and starts scene 10. The menu must not be drawn after this,
         * because items2 is null.
         */
        private void closeMenu() {
            this.items2 = null;
            menuActive = false;
            startScene((byte) 10, 2);
        }

        /**
         * Rows are 40 pixels apart. With two options, the text baselines sit at y=76 and y=116,
         * and each blinking frame starts 6 pixels above its text.
         */
        private void drawMenu(Graphics g) {
            drawBevelBox(g, 20, 30, 136, 148, -1);
            for (int i = 0; i < itemCount2; i++) {
                if (i == selected) {
                    drawBlinkingFrame(g, 35, 70 + (40 * i), 106, 30);
                }
            g.setColor(0xFFFFFF);
                g.drawString(this.items2[i], 88, 76 + (i * 40), 17);
            }
        }

        /**
         * One key press moves the highlight by one row. It wraps at both ends, so moving up from
         * row 0 with three options lands on row 2.
         */
        private void updateMenu() {
            if (isKeyPressed(176)) {
                closeMenu();
                return;
            }

            if (isKeyPressed(260)) {
                selected--;
                if (selected < 0) {
                    selected = itemCount2 - 1;
                }
            } else if (isKeyPressed(2056)) {
                selected++;
                if (selected > itemCount2 - 1) {
                    selected = 0;
                }
            }
        }

    // ======================================================================
    //  HELPERS
    // ======================================================================
    /**
     * Shows the "locked chest" message.
     */
    private static final void drawLockedMessage(Graphics g)
    {
        // Centres the text across the 176-pixel screen width. The x value is half of the width
        // that is left over around the text.
        drawOutlinedString(g,
				"Bảo Rương Có Khóa, Có Mở Ra",
                (176 - font.stringWidth("Bảo Rương Có Khóa, Có Mở Ra")) >> 1, MESSAGE_TEXT_Y);
        drawButtons(g, true, true);
    }


    /**
     * Evaluates {@code id} against {@code owner} and returns the result as an int.
     *
     * @param owner the object the lookup runs on
     * @param id    the text to evaluate
     * @return the evaluated value
     */
    private static final int lookupInt(Object owner, String id) throws ScriptException {
        // The evaluator's result is cast down to int, so any fraction or out-of-range part is
        // dropped.
        return (int) new ScriptEvaluator(owner).evaluate(id);
    }

    // ======================================================================
    //  DATA LOADING
    // ======================================================================
    private static final void loadLevelNames(String filename)
    {
        try {
            DataInputStream dis = new DataInputStream(filename.getClass().getResourceAsStream(filename));
            int count = dis.readInt();
            levelNames = new LevelInfo[count];
            for (int i = 0; i < count; i++) {
                LevelInfo info = new LevelInfo();

                dis.readUTF();                   // skipped field

                info.name = dis.readUTF();

		levelNames[i] = info;
            }
            dis.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the skill table and then the tile index rows. loadObjects looks up skills in this
     * table, so this loader must run first.
     */
    private static final void loadTileSets(String filename)
    {
        try {
            DataInputStream dis = new DataInputStream(filename.getClass().getResourceAsStream(filename));
            int count = dis.readInt();
            requirements = new Skill[count];
            for (int i = 0; i < count; i++) {
                if (requirements[i] == null) {
                    requirements[i] = new Skill();
                }
                requirements[i].values = new short[dis.readShort()];
                for (int j = 0; j < requirements[i].values.length; j++) {
                    requirements[i].values[j] = dis.readShort();
                }
                // The subValues array length comes from Skill itself, not from the file. Only each
                // inner array length is read from the stream.
                for (int j = 0; j < requirements[i].subValues.length; j++) {
                    requirements[i].subValues[j] = new short[dis.readShort()];
                    for (int k = 0; k < requirements[i].subValues[j].length; k++) {
                        requirements[i].subValues[j][k] = dis.readShort();
                    }
                }
                // Two int fields are read and dropped, which keeps the stream aligned with the
                // rest of the record.
                dis.readInt();
                dis.readInt();
                requirements[i].power = dis.readInt();
                requirements[i].cost = dis.readInt();
                requirements[i].range = dis.readInt();
                requirements[i].duration = dis.readInt();
                requirements[i].cooldown = dis.readInt();
                requirements[i].hitCount = dis.readInt();
                requirements[i].effectId = dis.readInt();
                requirements[i].soundId = dis.readInt();
                requirements[i].offsetX = dis.readInt();
                requirements[i].offsetY = dis.readInt();
                requirements[i].width = dis.readInt();
                requirements[i].height = dis.readInt();
                requirements[i].speed = dis.readInt();
                requirements[i].delay = dis.readInt();
            }
            int rowCount = dis.readInt();
            tileIndex = new int[rowCount][];
            for (int row = 0; row < rowCount; row++) {
                int length = dis.readInt();
                tileIndex[row] = new int[length];
                for (int k = 0; k < length; k++) {
                    tileIndex[row][k] = dis.readInt();
                }
            }
            dis.close();
            System.gc();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * The enemy count is a single signed byte, so at most 127 enemies can be read. A skill index
     * other than -1 must be a valid index into requirements.
     */
    private static final void loadObjects(String filename)
    {
        try {
            DataInputStream dis = new DataInputStream(filename.getClass().getResourceAsStream(filename));
            byte count = dis.readByte();
            objects = new Enemy[count];
            for (int i = 0; i < count; i++) {
                objects[i] = new Enemy();
                objects[i].name = dis.readUTF();
                dis.readInt();
                objects[i].maxHp = dis.readInt();
                objects[i].attack = dis.readInt();
                objects[i].defense = dis.readInt();
                objects[i].agility = dis.readInt();
                objects[i].experience = dis.readInt();
                objects[i].gold = dis.readInt();
                objects[i].dropItem = dis.readInt();
                objects[i].dropRate = dis.readInt();
                // skill references: -1 means none
                int first = dis.readInt();
                if (first != -1) {
                    objects[i].firstSkill = requirements[first];
                } else {
                    objects[i].firstSkill = null;
                }
                int second = dis.readInt();
                if (second != -1) {
                    objects[i].secondSkill = requirements[second];
                } else {
                    objects[i].secondSkill = null;
                }
                int third = dis.readInt();
                if (third != -1) {
                    objects[i].thirdSkill = requirements[third];
                } else {
                    objects[i].thirdSkill = null;
                }
            }
            dis.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The file is an int count followed by that many UTF strings. If reading fails, the stack
     * trace is printed and texts may be left partly filled.
     */
    private static final void loadTexts(String filename)
    {
        try {
            DataInputStream dis = new DataInputStream(filename.getClass().getResourceAsStream(filename));
            int count = dis.readInt();
            texts = new String[count];
            for (int i = 0; i < count; i++) {
                texts[i] = dis.readUTF();
            }
            dis.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ======================================================================
    //  MAP RENDERING (tile-based map + camera + double-buffered rendering)
    //   Tile map = a tile array; buffer = an off-screen image canvas.
    // ======================================================================

    /**
     * Resets the camera and drops its focus.
     */
    private static final void resetView() {
        cameraX = 0;
        cameraY = 0;
        focus = null;
    }

    /**
     * Focuses the camera on a sprite (it tracks that sprite).
     */
    public static final void setFocus(Sprite sprite, boolean isMsgFinish) {
        // When isMsgFinish is true, the camera jumps to the sprite at once and both redraw flags
        // are set. That forces drawMap to rebuild the whole back buffer from the new position.
        focus = sprite;
        needsRedraw = isMsgFinish;
        redraw = isMsgFinish;
        updateCamera(isMsgFinish);
    }

    /**
     * Moves the camera toward its focus, kept inside the map or the bounds;
     * jumps there at once when {@code snap} is true.
     */
    private static final void updateCamera(boolean snap) {
        // With no focus, the camera keeps aiming at the last target point.
        if (focus != null) {
            targetX2 = focus.x;
            targetY2 = focus.y;
        }
        // The target is placed at the centre of the 176x208 view, which is why 88 and 104 are
        // subtracted here.
        int x = targetX2 - 88;
        int minX = hasBounds ? bounds[0] : 0;
        // The limit is exclusive, so x is kept below maxX. For example, a 320-pixel-wide map gives
        // maxX = 144 and a largest camera x of 143.
        int maxX = hasBounds ? bounds[2] : viewW - 176;
        if (x < minX) {
            x = minX;
        } else if (x >= maxX) {
            x = maxX - 1;
        }
        int y = targetY2 - 104;
        int minY = hasBounds ? bounds[1] : 0;
        int maxY = hasBounds ? bounds[3] : viewH - 208;
        if (y < minY) {
            y = minY;
        } else if (y >= maxY) {
            // When the map is shorter than the screen, maxY is negative. y is then held at 0.
            y = maxY - 1;
            if (y < 0) {
                y = 0;
            }
        }
        // screen shake: move the camera up and down by turns
        if (shakeTicks > 0) {
            // The shake moves the camera 4 pixels up or down, switching direction each frame. It
            // is applied before the move below, so a snap overwrites it.
            cameraY += shakeTicks % 2 == 1 ? 4 : -4;
            shakeTicks--;
        }
        if (snap) {
            cameraX = x;
            cameraY = y;
            targetX2 = x + 88;
            targetY2 = y + 104;
        } else {
            int dx = x - cameraX;
            int dy = y - cameraY;
            int absX = Math.abs(dx);
            int absY = Math.abs(dy);
            // limit the longer axis to 30 pixels and scale the other one along (8.8 fixed point)
            if (absX > absY) {
                if (absX > 30) {
                    int slope = (dy << 8) / dx;
                    dx = dx > 0 ? 30 : -30;
                    dy = dx * slope >> 8;
                }
            } else if (absX < absY && absY > 30) {
                int slope = (dx << 8) / dy;
                dy = dy > 0 ? 30 : -30;
                dx = dy * slope >> 8;
            }
            // The camera covers only half the remaining step each frame, so it eases in rather
            // than jumping. With the example above, it moves 15 and 4 pixels.
            cameraX += dx / 2;
            cameraY += dy / 2;
        }
        // Sets redraw when the camera x is within one 4-pixel step of its target.
        if (x >> 2 == cameraX >> 2 || (x >> 2) - 1 == cameraX >> 2 || x >> 2 == (cameraX >> 2) - 1) {
            redraw = true;
        }
    }


    /**
     * Drops the loaded map layers.
     */
    private static final void releaseMapData() {
        tilesPerRow = null;
        layerRows = null;
        layerCols = null;
        tileW = null;
        tileH = null;
        tileMap = (short[][][]) null;
    }


    /**
     * Each layer header is read in this order: flag byte, column count, row count, tile width,
     * tile height. The header is followed by row-major cells. If reading fails, the arrays stay
     * partly filled and only a log line is written.
     */
    private static final void loadMapLayers(int id) {
        DataInputStream dis = null;
        try {
            dis = openEntry(Assets.names[60], id);
            layerCount = dis.readUnsignedByte();

            layerFlags = new byte[layerCount];
            layerRows = new short[layerCount];
            layerCols = new short[layerCount];
            tileW = new byte[layerCount];
            tileH = new byte[layerCount];
            tileMap = new short[layerCount][][];
            for (int layer = 0; layer < layerCount; layer++) {
                layerFlags[layer] = dis.readByte();
                layerCols[layer] = dis.readShort();
                layerRows[layer] = dis.readShort();
		tileW[layer] = dis.readByte();
                tileH[layer] = dis.readByte();
                tileMap[layer] = new short[layerRows[layer]][layerCols[layer]];
                // the last layer is stored as bytes, the others as shorts
                if (layer + 1 == layerCount) {
                    for (int row = 0; row < layerRows[layer]; row++) {
                        for (int col = 0; col < layerCols[layer]; col++) {
                            // readByte sign-extends, so a stored value from 128 to 255 ends up
                            // negative in this layer.
                            tileMap[layer][row][col] = (short) dis.readByte();
                        }
                    }
                } else {
                    for (int row = 0; row < layerRows[layer]; row++) {
                        for (int col = 0; col < layerCols[layer]; col++) {
                            tileMap[layer][row][col] = dis.readShort();
                        }
                    }
                }
            }
        } catch (Exception e) {
            log("plfd");
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e2) {
                }
            }
        }
    }

    /**
     * Loads the tile images of the current stage, either from the packed archive
     * or from separate image files.
     */
    private static void loadTileImages(boolean isLoaded) {
        // This does nothing while tileImages is still set. releaseAll must clear it before tiles
        // for another stage can load.
        if (tileImages == null) {
            tileImages = new Image[ImageNames.stageImages[currentStage].length];
            tilesPerRow = new byte[tileImages.length];
            for (int i = 0; i < tileImages.length; i++) {
                try {
                    int imageId = ImageNames.stageImages[currentStage][i];

                    // When an image id repeats in the next slot, the previous Image object is
                    // shared instead of being decoded again.
                    if (i > 0 && ImageNames.stageImages[currentStage][i - 1] == imageId)
                        tileImages[i] = tileImages[i - 1];
                    else if (isLoaded) {
                        DataInputStream dis = null;
                        try {
                            dis = openEntry(Assets.names[3], imageId);
                            // Each packed entry starts with an unsigned 16-bit length, followed by
                            // the encoded image bytes.
                            byte[] imgBuff = new byte[dis.readUnsignedShort()];
                            dis.read(imgBuff);

                            tileImages[i] = Image.createImage(imgBuff, 0, imgBuff.length);
                        } catch (Exception e) {
                        } finally {
                            if (dis != null) {
                                try {
                                    dis.close();
                                } catch (IOException e2) {
                                }
                            }
                        }
                    } else if ((currentStage >= 43 && currentStage <= 47) || currentStage == 50 || currentStage == 51 || currentStage == 53 || currentStage == 59 || currentStage == 62 || currentStage == 68)
                        tileImages[i] = invertImage(Image.createImage("/" + ImageNames.imageFiles[imageId]));
                    else
                        tileImages[i] = Image.createImage("/" + ImageNames.imageFiles[imageId]);
                }

                catch (IOException e) {
                    log("!!! /" + ImageNames.imageFiles[ImageNames.stageImages[currentStage][i]]);
                }
                // Image i is sliced using the tile width of layer i. For example, a 256-pixel-wide
                // sheet with 16-pixel tiles holds 16 tiles per row.
                tilesPerRow[i] = (byte) (tileImages[i].getWidth() / tileW[i]);
            }
        }
    }

    /**
     * Sets up the map view from the loaded layers and loads the tile images.
     */
    private static final void initMapView() {
        // Needs at least three loaded layers, because layer 2 is read below. The flag of the last
        // layer selects the shifts set further down.
        flipped = layerFlags[layerCount - 1] == 1;

        mapRows = layerRows[0];
        mapCols = layerCols[0];

        cellW = tileW[0];
        cellH = tileH[0];

        // These are the map dimensions in pixels. For example, 40 columns of 16-pixel tiles give
        // viewW = 640.
        viewW = (mapCols) * cellW;
        viewH = (mapRows * cellH);

        layer2Rows = layerRows[2];
        layer2Cols = layerCols[2];
        layer2W = tileW[2];
        layer2H = tileH[2];

        // The buffer is at least one tile larger than the screen in each direction. With 16-pixel
        // tiles, 176 gives 192 and 208 gives 224, which is 12 x 14 tiles.
        bufWidth = (176 + (176 % cellW)) / cellW * cellW + cellW;
        bufHeight = (208 + (208 % cellH)) / cellH * cellH + cellH;

        bufRows = bufHeight / cellH;
        bufCols = bufWidth / cellW;

        if (buffered) {
            backBuffer = Image.createImage(bufWidth, bufHeight);
            backGraphics = backBuffer.getGraphics();
        }

        // This must run after the layer sizes are set, because tilesPerRow depends on tileW.
        loadTileImages(true);

        // The shifts are used in place of multiplying by the tile size. A shift of 4 stands for 16
        // pixels and a shift of 3 for 8 pixels, so tiles must be those sizes.
        if (flipped) {
            shiftX = 4;
            shiftY = 3;
        } else {
            shiftX = 4;
            shiftY = 4;
        }
        needsRedraw = true;
    }


    /**
     * Also clears tileImages, so the next loadTileImages call loads images again.
     */
    private static void releaseAll() {
        tileMap = (short[][][]) null;
        tileImages = null;
        layerRows = null;
        layerCols = null;
        tileW = null;
        tileH = null;
        backBuffer = null;
        backGraphics = null;
        System.gc();
    }


    /**
     * Draws the visible part of the map, through the wrapping back buffer when buffering is on.
     */
    private static final void drawMap(Graphics g) {
        if (tileImages == null)
            return;

        int anchorX = cameraX;
        int anchorY;
        // A camera value of -1 is treated as 0.
        if ((anchorY = cameraY) == -1)
            anchorY = 0;
        if (anchorX == -1)
            anchorX = 0;

        int startCol = anchorX >> shiftX;
        int endCol = (anchorX + 176) >> shiftX;
        int startRow = anchorY / cellH;
        int endRow = (anchorY + 208) >> shiftY;

        if (startRow < 0)
            startRow = 0;
        if (endRow >= mapRows)
            endRow = mapRows - 1;

        if (startCol < 0)
            startCol = 0;
        if (endCol >= mapCols)
            endCol = mapCols - 1;

        // The clip is saved here so it can be restored after the drawRegion calls.
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        if (buffered) {
            // Redraw the buffer (needsRedraw = true triggers a full redraw)
            if (needsRedraw) {
                // Tracks which tile range the buffer currently holds. Later frames compare against
                // this range and redraw only the edge that came into view.
                dirtyX1 = startCol;
                dirtyX2 = endCol;
                dirtyY1 = startRow;
                dirtyY2 = endRow;
                drawTileRange(backGraphics, dirtyX1, dirtyY1, dirtyX2, dirtyY2, true, 0, 0);
                needsRedraw = false;
            } else {
                // only draw the columns and rows that came into view
                if (startCol != dirtyX1 || endCol != dirtyX2) {
                    // This assumes the view moved less than a full buffer width since the last
                    // frame. Otherwise tiles between the old and new ranges would not be drawn.
                    if (endCol > dirtyX2)
                        drawTileRange(backGraphics, dirtyX2 + 1, startRow, endCol, endRow, true, 0, 0);
                    else
                        drawTileRange(backGraphics, startCol, startRow, dirtyX1 - 1, endRow, true, 0, 0);

                    dirtyX1 = startCol;
                    dirtyX2 = endCol;
                }
                if (startRow != dirtyY1 || endRow != dirtyY2) {
                    if (endRow > dirtyY2)
                        drawTileRange(backGraphics, startCol, dirtyY2 + 1, endCol, endRow, true, 0, 0);
                    else
                        drawTileRange(backGraphics, startCol, startRow, endCol, dirtyY1 - 1, true, 0, 0);

                    dirtyY1 = startRow;
                    dirtyY2 = endRow;
                }
            }

            // the buffer wraps around, so the view may need up to four pieces
            int x1 = anchorX % bufWidth;
            int y1 = anchorY % bufHeight;
            int x2 = (anchorX + 176) % bufWidth;
            int y2 = (anchorY + 208) % bufHeight;

            if (x2 > x1) {
                if (y2 > y1)
                    drawImageTransformed(g, backBuffer, x1, y1, 176, 208, 0, 0, 0, 0);
                else {
                    drawImageTransformed(g, backBuffer, x1, y1, 176, 208 - y2, 0, 0, 0, 0);
                    drawImageTransformed(g, backBuffer, x1, 0, 176, y2, 0, 0, 208 - y2, 0);
                }
            } else {
                if (y2 > y1) {
                    drawImageTransformed(g, backBuffer, x1, y1, 176 - x2, 208, 0, 0, 0, 0);
                    drawImageTransformed(g, backBuffer, 0, y1, x2, 208, 0, 176 - x2, 0, 0);
                } else {
                    drawImageTransformed(g, backBuffer, x1, y1, 176 - x2, 208 - y2, 0, 0, 0, 0);
                    drawImageTransformed(g, backBuffer, x1, 0, 176 - x2, y2, 0, 0, 208 - y2, 0);
                    drawImageTransformed(g, backBuffer, 0, y1, x2, 208 - y2, 0, 176 - x2, 0, 0);
                    drawImageTransformed(g, backBuffer, 0, 0, x2, y2, 0, 176 - x2, 208 - y2, 0);
                }
            }
        } else
            drawTileRange(g, startCol, startRow, endCol, endRow, false, anchorX, anchorY);

        // Restores the clip size saved before the buffer pieces were drawn.
        g.setClip(0, 0, clipW, clipH);
    }

    /**
     * Draws layers 0 and 1 for a range of tiles, either into the wrapping back buffer
     * or straight to the screen at the given view offset.
     */
    private static final void drawTileRange(Graphics g, int startCol, int startRow, int endCol, int endRow, boolean forBuffer, int viewX, int viewY) {
        // each cell: low 12 bits = tile number + 1 (0 = empty), high 4 bits = drawRegion transform
        if (forBuffer) {
            for (int row = startRow; row <= endRow; row++) {
                for (int col = startCol; col <= endCol; col++) {
                    short s;
                    int tile = ((s = tileMap[0][row][col]) & 4095) - 1;
                    int transform = (s & 61440) >> 12;
                    // The destination wraps with the same modulo as drawMap uses, so a tile always
                    // lands in the same buffer cell.
                    int x = (col % bufCols) << shiftX;
                    int y = (row % bufRows) << shiftY;
                    // Converts the tile number to its position in the sheet. With 16 tiles per
                    // row, tile 20 is at column 4, row 1, which is source (64, 16).
                    int srcX = (tile % tilesPerRow[0]) << shiftX;
                    int srcY = (tile / tilesPerRow[0]) << shiftY;
                    if (tile >= 0)
                        g.drawRegion(tileImages[0], srcX, srcY, cellW, cellH, transform, x, y, 0);
                    short s1;
                    int tile1 = ((s1 = tileMap[1][row][col]) & 4095) - 1;
                    int transform1 = (s1 & 61440) >> 12;
                    x = (col % bufCols) << shiftX;
                    y = (row % bufRows) << shiftY;
                    srcX = (tile1 % tilesPerRow[1]) << shiftX;
                    srcY = (tile1 / tilesPerRow[1]) << shiftY;
                    if (tile1 >= 0)
                        g.drawRegion(tileImages[1], srcX, srcY, cellW, cellH, transform1, x, y, 0);
                }
            }
        } else {
            for (int row = startRow; row <= endRow; row++) {
                for (int col = startCol; col <= endCol; col++) {
                    short s2;
                    int tile = ((s2 = tileMap[0][row][col]) & 4095) - 1;
                    int transform = (s2 & 61440) >> 12;
                    int x = col * cellW - viewX;
                    int y = row * cellH - viewY;

                    int srcX = (tile % tilesPerRow[0]) << shiftX;
                    int srcY = (tile / tilesPerRow[0]) << shiftY;
                    if (tile >= 0)
                        g.drawRegion(tileImages[0], srcX, srcY, cellW, cellH, transform, x, y, 0);
                    short s3;
                    int tile1 = ((s3 = tileMap[1][row][col]) & 4095) - 1;
                    int transform1 = (s3 & 61440) >> 12;
                    x = (col << shiftX) - viewX;
                    y = (row << shiftY) - viewY;
                    srcX = (tile1 % tilesPerRow[1]) << shiftX;
                    srcY = (tile1 / tilesPerRow[1]) << shiftY;
                    if (tile1 >= 0) {
                        g.drawRegion(tileImages[1], srcX, srcY, cellW, cellH, transform1, x, y, 0);
                    }
                }
            }
        }
    }

    /**
     * Converts a pixel position to a cell of the diamond (isometric) grid of layer 2,
     * packed as (column << 16) | row. Rows alternate between full and half-shifted diamonds.
     */
    private static final int tileIndexIso(int x, int y) {
        int blockX = 0, blockY = 0;
        int offX = x / layer2W * layer2W + layer2W / 2;
        int offY = y / layer2H * layer2H + layer2H / 2;
        int rotOffX = (x - offX) * layer2H / 2;
        int rotOffY = (y - offY) * layer2W / 2;
        // inside the diamond centred in this rectangle?
        if (Math.abs(rotOffX) + Math.abs(rotOffY) <= layer2W * layer2H / 4) {
            blockX = x / layer2W;
            blockY = y / layer2H * 2;
        } else {
            x -= layer2W / 2;
            y -= layer2H / 2;

            blockX = x / layer2W;
            blockY = y / layer2H * 2 + 1;
        }

        return (blockX << 16) | blockY;
    }

    /**
     * Converts a map-relative pixel position to a cell of the rotated (diamond) grid,
     * packed as (column << 16) + row.
     */
    private static final int isoKey(int x, int y) {
        // Adds the map size first so that negative positions still divide into non-negative cells.
        x = x + viewW;
        y = y + (viewH + (layer2H >> 1));

        int halfW = layer2W >> 1;
        int halfX = x >> 1;
        // Rotates the axes by adding and subtracting half of x. Each result step covers half a
        // layer 2 cell width.
        int bx = (y + halfX) / halfW;
        int by = (y - halfX) / halfW;

        return (bx << 16) + by;
    }

    /**
     * Packs pixel coordinates into square tile coordinates of layer 0 size. A negative row ORs
     * ones into the high half, so the unpacked column reads -1 and getTile returns -1.
     */
    private static final int tileKey(int x, int y) {
        int bx = x / cellW;
        int by = y / cellH;

        return (bx << 16) | by;
    }

    /**
     * Returns the tile number stored at a position of a map layer.
     *
     * @param layer     map layer
     * @param isometric for layer 2: use the diamond grid instead of the square one
     * @param isFixedXY x and y are already tile coordinates rather than pixels
     * @return the tile number (stored value - 1), or -1 outside the layer
     */
    public static final int getTile(int x, int y, int layer, boolean isometric, boolean isFixedXY) {
        // Only the layer 0 size is checked here, even when another layer is read.
        if (isFixedXY) {
            if (x >= 0 && y >= 0 && x < mapCols && y < mapRows) {
                return tileMap[layer][y][x] - 1;
            } else {
                return -1;
            }
        } else {
            // Layer 2 has its own size, so its bounds are checked against layer2Cols and
            // layer2Rows.
            if (layer == 2) {
                int key = tileKey(x, y);
                if (isometric)
                    key = tileIndexIso(x, y);

                // The column is taken back with a signed shift. Together with the check below,
                // this turns negative coordinates into -1.
                int bx = (key & 0xffff0000) >> 16;
                int by = (key & 0x0000ffff);

                if (bx < 0 || by < 0 || bx >= layer2Cols || by >= layer2Rows)
                    return -1;
                return tileMap[layer][by][bx] - 1;
            } else {
                int key = tileKey(x, y);
                int bx = (key & 0xffff0000) >> 16;
                int by = (key & 0x0000ffff);

                if (bx < 0 || by < 0 || bx >= mapCols || by >= mapRows)
                    return -1;

                return tileMap[layer][by][bx] - 1;
            }
        }
    }
}
