package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, Callback {

    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int lineHeight;

    public static boolean paused;
    public static boolean running;
    public static Sprite hero;
    public static Main midlet;

    public static int yOffset;
    public static boolean isActive;
    public static boolean isFinished;
    public boolean dirty2;
    public static boolean inGame;
    public static boolean isDialogOpen;

    public static int currentStage;
    public static ObjectList dataHolder;
    public static int targetX;
    public static int targetY;
    public static int animationFrame;
    public static int[] initialX;
    public static int[] initialY;
    public boolean menuOpening;

    public static String[] menuItems;
    public int selectedIndex;
    public int itemCount;
    public boolean animating;
    public short[] extraTileIds;
    public static boolean dirtyFlag;
    public static byte currentLayer;
    public static boolean initialized;
    public static Sprite cursor;

    public static String[] dialogLines;
    public static int cornerAnimStep;
    private byte previousSceneId;
    public static boolean fadeFinishedFlag;
    public static boolean isWipeOpening;
    public static boolean actionHeld;
    public static int[][] itemCounts;
    public static int[] equippedSlots;
    public static int spriteCount;
    public static short[] pointList;
    public static int[] savedStates;
    public static int[] savedFlags;
    public static Animation[] animations;
    public static Sprite[] sprites;
    public static int visibleCount;
    public static int actorCount;

    /**
     * Styles are nested fills, each inset by a pixel or more and drawn after the one it sits in,
     * so reordering the fills hides the inner bands; boxes narrower than twice the deepest inset
     * get negative widths and draw only the outer layers.
     */
    public static void drawBevelBox(Graphics g, int x, int y, int w, int h, int style) {
        resetClip(g);
        switch (style) {
            case 0:
                g.setColor(9042680);
                g.fillRect(x, y + 1, w, h - 2);
                g.fillRect(x + 1, y, w - 2, h);
                g.setColor(5690595);
                g.fillRect(x + 1, y + 3, w - 2, h - 6);
                g.fillRect(x + 2, y + 2, w - 4, h - 4);
                g.fillRect(x + 3, y + 1, w - 6, h - 2);
                g.setColor(2911889);
                g.fillRect(x + 2, y + 3, w - 4, h - 6);
                g.fillRect(x + 3, y + 2, w - 6, h - 4);
                g.setColor(1071456);
                g.fillRect(x + 3, y + 3, w - 6, h - 6);
                break;
            case 1:
                g.setColor(0);
                g.fillRect(x, y, w, h);
                g.setColor(1666675);
                g.fillRect(x + 1, y + 1, w - 2, h - 2);
                g.setColor(11597566);
                g.fillRect(x + 2, y + 2, w - 4, h - 4);
                g.setColor(1666675);
                g.fillRect(x + 3, y + 3, w - 6, h - 6);
                g.setColor(11068);
                g.fillRect(x + 4, y + 4, w - 8, h - 8);
                g.setColor(5224615);
                g.fillRect(x + 7, y + 7, w - 14, h - 14);
                g.setColor(4103827);
                g.fillRect(x + 8, y + 8, w - 16, h - 16);
                g.setColor(3180163);
                g.fillRect(x + 9, y + 9, w - 18, h - 18);
                g.setColor(2323575);
                g.fillRect(x + 10, y + 10, w - 20, h - 20);
                g.setColor(1664875);
                g.fillRect(x + 11, y + 11, w - 22, h - 22);
                g.setColor(1334628);
                g.fillRect(x + 12, y + 12, w - 24, h - 24);
                g.setColor(1071456);
                g.fillRect(x + 13, y + 13, w - 26, h - 26);
                // The four corner ornaments come from image 4 and are placed six pixels outside
                // the box so they overlap its edge.
                drawSpriteFrame(g, 0, getCachedImage(4), x - 6, y - 6, 0, 20, 30, 30);
                drawSpriteFrame(g, 0, getCachedImage(4), x + w + 6, y - 6, 5, 24, 30, 30);
                drawSpriteFrame(g, 0, getCachedImage(4), x - 6, y + h + 6, 6, 36, 30, 30);
                drawSpriteFrame(g, 0, getCachedImage(4), x + w + 6, y + h + 6, 3, 40, 30, 30);
                break;
            case 2:
                g.setColor(9821613);
                g.fillRect(x, y, w, h);
                break;
            case 3:
                g.setColor(0);
                g.fillRect(x, y + 1, w, h - 2);
                g.fillRect(x + 1, y, w - 2, h);
                g.setColor(5224615);
                g.fillRect(x + 1, y + 4, w - 2, h - 8);
                g.fillRect(x + 1, y + 1, w - 2, h - 2);
                g.setColor(1071456);
                g.fillRect(x + 2, y + 2, w - 4, h - 4);
                break;
            case 4:
                g.setColor(0);
                g.fillRect(x, y, w, h);
                g.setColor(3049347);
                g.fillRect(x + 2, y + 2, w - 2, h - 2);
                g.setColor(1071456);
                g.fillRect(x + 2, y + 2, w - 4, h - 4);
                break;
            case 5:
                g.setColor(0);
                g.fillRect(x, y, w, h);
                g.setColor(1071456);
                g.fillRect(x + 1, y + 1, w - 2, h - 2);
                break;
            case 6:
                g.setColor(8977398);
                g.drawRect(x, y + 1, w, h - 2);
                g.drawRect(x + 1, y, w - 2, h);
                g.setColor(5887206);
                g.drawRect(x + 1, y + 1, w - 2, h - 2);
                break;
            case 7:
                g.setColor(1664620);
                g.fillRect(x, y, w, h);
                g.setColor(3180163);
                g.fillRect(x + 1, y + 1, w - 2, h - 2);
                break;
            case 8:
                g.setColor(0);
                // The bar under the box and its ornaments are drawn before the box itself, so the
                // box covers any overlap.
                g.fillRect(x, y + h, w, 1);
                g.setColor(1601139);
                g.fillRect(x, y + h + 1, w, 3);
                g.setColor(11663103);
                g.fillRect(x, y + h + 2, w, 1);
                drawSpriteFrame(g, 0, getCachedImage(4), x, y + h + 11, 6, 36, 30, 30);
                drawSpriteFrame(g, 0, getCachedImage(4), x + w, y + h + 11, 3, 40, 30, 30);
                g.setColor(0);
                g.fillRect(x, y, w, h);
                g.setColor(5224615);
                g.fillRect(x + 1, y + 1, w - 2, h - 2);
                g.setColor(4103827);
                g.fillRect(x + 2, y + 2, w - 4, h - 4);
                g.setColor(3180163);
                g.fillRect(x + 3, y + 3, w - 6, h - 6);
                g.setColor(2323575);
                g.fillRect(x + 4, y + 4, w - 8, h - 8);
                g.setColor(1664875);
                g.fillRect(x + 5, y + 5, w - 10, h - 10);
                g.setColor(1334628);
                g.fillRect(x + 6, y + 6, w - 12, h - 12);
                g.setColor(1071456);
                g.fillRect(x + 7, y + 7, w - 14, h - 14);
                break;
            case 9:
                g.setColor(0);
                g.fillRect(x, y - 2, w, 1);
                g.setColor(1601139);
                g.fillRect(x, y - 5, w, 3);
                g.setColor(11663103);
                g.fillRect(x, y - 4, w, 1);
                drawSpriteFrame(g, 0, getCachedImage(4), x, y - 10, 0, 20, 30, 30);
                drawSpriteFrame(g, 0, getCachedImage(4), x + w, y - 10, 5, 24, 30, 30);
                // Two extra ornaments are pinned at x = 88, the middle of the 176-pixel screen,
                // whatever x is passed in.
                drawSpriteFrame(g, 0, getCachedImage(4), 88, y - 10, 0, 20, 30, 30);
                drawSpriteFrame(g, 0, getCachedImage(4), 88, y - 10, 5, 24, 30, 30);
                g.setColor(0);
                g.fillRect(x, y, w, h);
                g.setColor(5224615);
                g.fillRect(x + 1, y + 1, w - 2, h - 2);
                g.setColor(4103827);
                g.fillRect(x + 2, y + 2, w - 4, h - 4);
                g.setColor(3180163);
                g.fillRect(x + 3, y + 3, w - 6, h - 6);
                g.setColor(2323575);
                g.fillRect(x + 4, y + 4, w - 8, h - 8);
                g.setColor(1664875);
                g.fillRect(x + 5, y + 5, w - 10, h - 10);
                g.setColor(1334628);
                g.fillRect(x + 6, y + 6, w - 12, h - 12);
                g.setColor(1071456);
                g.fillRect(x + 7, y + 7, w - 14, h - 14);
                break;
            case 10:
                g.setColor(0);
                g.fillRect(x, y - 1, w, 1);
                g.setColor(1601139);
                g.fillRect(x, y - 4, w, 3);
                g.setColor(11663103);
                g.fillRect(x, y - 3, w, 1);
                drawSpriteFrame(g, 0, getCachedImage(4), x, y - 10, 0, 20, 30, 30);
                drawSpriteFrame(g, 0, getCachedImage(4), x + w, y - 10, 5, 24, 30, 30);
                g.setColor(0);
                g.fillRect(x, y, w, h);
                g.setColor(5224615);
                g.fillRect(x + 1, y + 1, w - 2, h - 2);
                g.setColor(4103827);
                g.fillRect(x + 2, y + 2, w - 4, h - 4);
                g.setColor(3180163);
                g.fillRect(x + 3, y + 3, w - 6, h - 6);
                g.setColor(2323575);
                g.fillRect(x + 4, y + 4, w - 8, h - 8);
                g.setColor(1664875);
                g.fillRect(x + 5, y + 5, w - 10, h - 10);
                g.setColor(1334628);
                g.fillRect(x + 6, y + 6, w - 12, h - 12);
                g.setColor(1071456);
                g.fillRect(x + 7, y + 7, w - 14, h - 14);
                break;
            default:
                g.setColor(0);
                g.fillRect(x, y, w, h);
                g.setColor(1666675);
                g.fillRect(x + 1, y + 1, w - 2, h - 2);
                g.setColor(11597566);
                g.fillRect(x + 2, y + 2, w - 4, h - 4);
                g.setColor(1666675);
                g.fillRect(x + 3, y + 3, w - 6, h - 6);
                g.setColor(11068);
                g.fillRect(x + 4, y + 4, w - 8, h - 8);
                g.setColor(5224615);
                g.fillRect(x + 7, y + 7, w - 14, h - 14);
                g.setColor(4103827);
                g.fillRect(x + 8, y + 8, w - 16, h - 16);
                g.setColor(3180163);
                g.fillRect(x + 9, y + 9, w - 18, h - 18);
                g.setColor(2323575);
                g.fillRect(x + 10, y + 10, w - 20, h - 20);
                g.setColor(1664875);
                g.fillRect(x + 11, y + 11, w - 22, h - 22);
                g.setColor(1334628);
                g.fillRect(x + 12, y + 12, w - 24, h - 24);
                g.setColor(1071456);
                g.fillRect(x + 13, y + 13, w - 26, h - 26);

        }
    }

    /**
     * Resets the clip to the full 176 by 208 screen so that clipping left over from earlier
     * drawing doesn't cut off these boxes.
     */
    public static void resetClip(Graphics g) {
        g.setClip(0, 0, 176, 208);
    }

    private static void selectDefault() {
        playSound(0, -1);
    }

    private static void clearTopBar(Graphics g) {
        fillScreen(g, 0);
        g.setColor(0);
        g.fillRect(0, 0, 176, 40);
    }


    private void loadResources() {
        // A stored save puts the cursor on the second menu entry so continue is preselected; with
        // no save it starts on the first.
        if (hasRecordStore()) {
            this.selectedIndex = 1;
        } else {
            this.selectedIndex = 0;
        }
        getCachedImage(28);
        getCachedImage(29);
        getCachedImage(30);
        getCachedImage(31);
        this.menuOpening = false;
        pauseSound();
        playSound(0, -1);
        // Sprite data and strings load after the menu images and the sound restart, so the menu
        // shows even while they are still being read.
        SpriteRenderer.load("/zk.zq");
        loadStringTable("/n.zq");
    }

    private static void unloadImages2() {
        clearCachedImage(28);
        clearCachedImage(29);
        clearCachedImage(30);
        clearCachedImage(31);
    }

    /**
     * Draws the title menu over image 28 and moves the corner animation one step per call.
     */
    private void drawMenu2(Graphics g) {
        fillScreen(g, 0);
        g.drawImage(getCachedImage(28), 0, 0, 0);
        g.drawImage(getCachedImage(30), 12, 158 + yOffset, 0);
        drawSpriteFrame(g, 0, getCachedImage(31), 49 - cornerAnimStep, 163 + yOffset, 0, 24, 30, 13);
        drawSpriteFrame(g, 0, getCachedImage(31), 127 + cornerAnimStep, 163 + yOffset, 2, 20, 30, 13);
        // The row height is 133 divided by the number of menu items, so the frame picked by
        // selectedIndex assumes image 29 stacks one row per item; an empty menuItems array throws
        // ArithmeticException here.
        drawSpriteFrame(g, selectedIndex, getCachedImage(29), 49, 163 + yOffset, 0, 0, 78, 133 / menuItems.length);
        if (animating && dialogLines != null) {
            // The dialog box is five pixels of padding above and below the text, so three lines at
            // a 12-pixel lineHeight give a 46-pixel box whose top sits at 104 - 23 = 81.
            int h = (dialogLines.length * lineHeight) + 10;
            int y = 104 - (h / 2);
            drawBevelBox(g, 0, y, 176, h, 3);
            for (int i = 0; i < dialogLines.length; i++) {
                // The shift binds looser than the subtraction, so this is (176 - width) / 2,
                // centring each line on the 176-pixel screen; a 100-pixel line starts at x = 38.
                int x = 176 - font.stringWidth(dialogLines[i]) >> 1;
                drawOutlinedString(g, dialogLines[i], x, y + 5 + (i * lineHeight));
            }
            drawButtons(g, true, true);
        } else {
            g.drawImage(getCachedImage(6), 172, 204, 0);
        }
        // The corner sprites swing out and back: the step counts up to 11 while opening, then down
        // to 0 while closing, moving both corners outward by the same amount.
        if (!menuOpening) {
            cornerAnimStep++;
            if (cornerAnimStep > 10) {
                menuOpening = true;
                return;
            }
        } else {
            cornerAnimStep--;
            if (cornerAnimStep <= 0) {
                menuOpening = false;
            }
        }
    }

    private void handleInput() {
        if (isKeyPressed(513)) {
            this.selectedIndex--;
            // Moving up from the first item wraps to the last one; moving down wraps back to 0
            // through the modulo, so itemCount must be above zero.
            if (this.selectedIndex < 0) {
                this.selectedIndex = this.itemCount - 1;
                return;
            }
            return;
        } else if (isKeyPressed(1026)) {
            this.selectedIndex = (this.selectedIndex + 1) % this.itemCount;
            return;
        } else if (isKeyPressed(176)) {
            // Pressing action also cancels a held wipe, before the dialog or menu choice is
            // handled.
            if (actionHeld) {
                isWipeOpening = false;
                actionHeld = false;
            }
            // While the confirmation dialog is up, pressing action confirms: the record store is
            // wiped and a fresh game starts in scene 10.
            if (this.animating) {
                clearRecordStore();
                this.animating = false;
                isFinished = true;
                this.dirty2 = true;
                startScene((byte) 10, 7);
                return;
            }
            switch (this.selectedIndex) {
                case 0:
                    // When paused is set, a new game only proceeds after the emulator checks pass;
                    // the new-game and continue paths below are otherwise the same as the unpaused
                    // branches.
                    if (paused) {
                        // Refuses to start on an emulator, detected by the permission class or an exact 8 MB heap
                        try {
                            Class.forName("java.lang.RuntimePermission");
                            showMessage("Không Thể Ở KE Mô Phỏng Khí Thượng Vận Hành");
                            return;
                        } catch (ClassNotFoundException err) {
                            err.printStackTrace();
                            if (Runtime.getRuntime().totalMemory() == 8000000) {
                                showMessage("Không Thể Nơi Tay Ky Ngoan Đồng Mô Phỏng Khí Thượng Vận Hành");
                                return;
                            } else if (hasRecordStore()) {
                                // An existing save means starting over would erase it, so the
                                // player is asked first and the choice is handled through the
                                // animating flag.
                                dialogLines = wrapText("Chơi Lại Sẽ Bị Xóa Lưu Trữ, Có Tiếp Tục Không?", font, 164 + 2, '~');
                                this.animating = true;
                                return;
                            } else {
                                isFinished = true;
                                this.dirty2 = true;
                                startScene((byte) 10, 7);
                                return;
                            }
                        }
                    } else if (hasRecordStore()) {
                        dialogLines = wrapText("Chơi Lại Sẽ Bị Xóa Lưu Trữ, Có Tiếp Tục Không?", font, 164 + 2, '~');
                        this.animating = true;
                        return;
                    } else {
                        isFinished = true;
                        this.dirty2 = true;
                        startScene((byte) 10, 7);
                        return;
                    }
                case 1:
                    if (paused) {
                        try {
                            Class.forName("java.lang.RuntimePermission");
                            showMessage("Không Thể Ở KE Mô Phỏng Khí Thượng Vận Hành");
                            return;
                        } catch (ClassNotFoundException err2) {
                            err2.printStackTrace();
                            if (Runtime.getRuntime().totalMemory() == 8000000) {
                                showMessage("Không Thể Nơi Tay Ky Ngoan Đồng Mô Phỏng Khí Thượng Vận Hành");
                                return;
                            } else {
                                // Continue loads the save when one exists; when it doesn't, this
                                // path silently starts a new game instead of showing the message
                                // the unpaused path uses.
                                if (hasRecordStore()) {
                                    isActive = true;
                                } else {
                                    isFinished = true;
                                }
                                this.dirty2 = true;
                                startScene((byte) 10, 7);
                                return;
                            }
                        }
                    } else if (hasRecordStore()) {
                        isActive = true;
                        this.dirty2 = true;
                        startScene((byte) 10, 7);
                        return;
                    } else {
                        showMessage("Không Thể Dùng Tiến Độ");
                        return;
                    }
                case 2:
                    // The flag is set before exitApp so the midlet can read it while shutting
                    // down.
                    Main.openSiteOnExit = true;
                    midlet.exitApp();
                    return;
                case 3:
                    startScene((byte) 7, 4);
                    return;
                case 4:
                    startScene((byte) 6, 4);
                    return;
                case 5:
                    startScene((byte) 5, 4);
                    return;
                case 6:
                    startScene((byte) 9, 4);
                    return;
                default:
                    return;
            }
        } else if (isKeyPressed(64)) {
            if (this.animating) {
                this.animating = false;
            }
        }
    }

    private void rebuildScene() {
        // The data files are parsed only when dirty2 is set; a rebuild without it reuses the
        // tables already in memory.
        if (this.dirty2) {
            loadTileSets("/s.zq");
            loadConfig("/db.zq");
            loadStages("/h.zq");
            loadObjects("/e.zq");
            GameData2.load("/i.zq");
            loadLevelNames("/t.zq");
            loadTexts("/mn.zq");
        }
        // A new game starts at stage 35 on layer 7 with no target position, every equipment slot
        // empty (-1) and item counts taken from the defaults; equippedSlots and itemCounts must
        // have the same length.
        if (isFinished) {
            currentStage = 35;
            targetX = -1;
            targetY = -1;
            initFlagBits();
            currentLayer = 7;
            // Column 1 of each itemCounts row is zeroed while column 0 takes its default, so each
            // row needs at least two entries.
            for (int i = 0; i < equippedSlots.length; i++) {
                equippedSlots[i] = -1;
                itemCounts[i][0] = GameData2.itemDefaults[i][0];
                itemCounts[i][1] = 0;
            }
        } else if (isActive) {
            loadGame();
        }
        allocActors();
        loadScene(currentStage);
        loadScript(parseGroups(parseScene()));
        // Scene points come first and extraTileIds follow, so extraTileIds[0] sits at index
        // pointList.length; both the animation load and the per-id image load below rely on this
        // one combined order.
        short[] combined = new short[pointList.length + extraTileIds.length];
        for (int i = 0; i < combined.length; i++) {
            if (i < pointList.length) {
                combined[i] = pointList[i];
            } else {
                combined[i] = extraTileIds[i - pointList.length];
            }
        }
        // Clearing the old animations before loading means no animation from the previous scene
        // outlives this rebuild.
        animations = null;
        loadAnimations(combined);
        for (int i = 0; i < combined.length; i++) {
            loadAnimImages(combined[i], false);
        }
        loadMapLayers(currentStage);
        initMapView();
        visibleCount = 0;
        actorCount = 0;
        // Saved sprite states survive only when the previous scene was 28; any other entry starts
        // every sprite fresh with state -1 and flags 0, sized to the new spriteCount.
        if (this.previousSceneId != 28) {
            savedStates = new int[spriteCount];
            savedFlags = new int[spriteCount];
            for (int i = 0; i < spriteCount; i++) {
                savedStates[i] = -1;
                savedFlags[i] = 0;
            }
        }
        for (int i = 0; i < spriteCount; i++) {
            sprites[i].setIndex(i);
            sprites[i].reset();
            // A saved state restores state and position only for sprites whose type is not 2;
            // sprites of type 2 always keep the values reset() gave them.
            if (savedStates[i] != -1 && sprites[i].type != 2) {
                sprites[i].state = savedStates[i];
                sprites[i].x = initialX[i];
                sprites[i].y = initialY[i];
                sprites[i].baseY = sprites[i].y;
            }
            collectVisible(i);
            actorCount++;
        }
        // The follower for extraTileIds[0] is created before the hero is reassigned below, so it
        // follows whatever sprite hero held on entry.
        Sprite sprite = createActor(extraTileIds[0], 0, true);
        sprite.follow(hero);
        if (currentLayer != 7) {
            Sprite sprite2 = createActor(currentLayer, 0, true);
            sprite2.follow(hero);
        }
        // When no explicit target was set (both -1), the hero takes its position from the last
        // sprite of the current layer type; baseY and y are swapped on purpose relative to the
        // sprite's own fields.
        for (int i = 0; i < spriteCount; i++) {
            if (targetX == -1 && targetY == -1 && sprites[i].type == currentLayer) {
                hero.x = sprites[i].x;
                hero.y = sprites[i].baseY;
                hero.baseY = sprites[i].y;
            }
            if (sprites[i].type == currentLayer && !sprites[i].hasFlag(8)) {
                sprites[i].follow(hero);
            }
            // Every matching sprite becomes the hero in turn, so the last sprite of this type in
            // the array wins, and each earlier one was told to follow the one before it.
            if (sprites[i].type == currentLayer) {
                hero = sprites[i];
            }
        }
        // This loop runs over sprites.length, not spriteCount, so every entry of the array up to
        // its full length must be non-null.
        for (int i = 0; i < sprites.length; i++) {
            // In game mode the type-6 sprite takes over as hero and the current-layer and type-7
            // sprites get flags 8 and 16; outside it, type 6 is hidden and the current-layer
            // sprite leads instead.
            if (inGame) {
                if (sprites[i].type == 6) {
                    sprites[i].setFlag(8, false);
                    sprites[i].setFlag(16, false);
                    sprites[i].follow(hero);
                    hero = sprites[i];
                } else if (sprites[i].type == currentLayer) {
                    sprites[i].setFlag(8, true);
                    sprites[i].setFlag(16, true);
                }
                if (sprites[i].type == 7) {
                    sprites[i].setFlag(8, true);
                    sprites[i].setFlag(16, true);
                }
            } else {
                if (sprites[i].type == 6) {
                    sprites[i].setFlag(8, true);
                    sprites[i].setFlag(16, true);
                }
                if (currentLayer != 7) {
                    if (sprites[i].type == currentLayer) {
                        sprites[i].setFlag(8, false);
                        sprites[i].setFlag(16, false);
                        sprites[i].follow(hero);
                        hero = sprites[i];
                    }
                    if (sprites[i].type == 7) {
                        sprites[i].setFlag(8, true);
                        sprites[i].setFlag(16, true);
                    }
                } else if (sprites[i].type == currentLayer) {
                    sprites[i].setFlag(8, false);
                    sprites[i].setFlag(16, false);
                    sprites[i].follow(hero);
                    hero = sprites[i];
                }
            }
        }
        // An animationFrame of -1 leaves the hero on whatever action reset() chose.
        if (animationFrame != -1) {
            hero.setAction(animationFrame, true);
        }
        // An explicit target overrides the position chosen above only when both coordinates are
        // set; a single -1 coordinate leaves the layer-derived position in place.
        if (targetX != -1 && targetY != -1) {
            hero.x = targetX;
            hero.y = targetY;
            hero.baseY = hero.y;
        }
        setFocus(hero, true);
        // The one-shot flags are cleared last, so a new game or load happens once per rebuild and
        // the data files reload only when dirty2 is set again.
        fadeFinishedFlag = true;
        isFinished = false;
        isActive = false;
        this.dirty2 = false;
    }

    /**
     * Messages are queued on dataHolder and shown later; dataHolder must exist before this is
     * called.
     */
    public static void postMessage(String text) {
        Message msg;
        msg = new Message();
        msg.text = text;
        dataHolder.add(msg);
    }

}
