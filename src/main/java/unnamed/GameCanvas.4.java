package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas
        implements Runnable, GameData {

    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font font;
    public static Sprite hero;
    public static boolean isActive;
    public static boolean isFinished;
    public boolean dirty2;
    public boolean isVisible;

    public static boolean inGame;

    public static boolean isDialogOpen;
    public static int currentStage;
    public static AssetLoader battleState;
    public static BattleScreen gameData;
    public static Hero[] heroes;
    public static ObjectList dataHolder;

    public static int targetX;
    public static Image background;

    public static int layoutMode;
    public static int currentHero;
    public static int frame;
    public static int[] levelCosts;
    public static boolean isFirstRun;
    public static int cursorLevel;
    public byte pendingKey;
    public byte menuState;
    public byte mode;
    public static byte transition;

    public static boolean loaded;
    public static boolean dirtyFlag;
    public static boolean[] flags;
    public static int sceneId;

    public static byte currentLayer;
    public static byte lastSpriteType;
    public static boolean menuFlag;
    public static int frameCount;
    public static Sprite cursor;
    public static int frameCounter;
    public static int elapsedFrames;
    public static boolean moveFlag;
    public static byte[] heroIcons;
    public static final int[][] barColors;
    public static int hoverIndex;

    public static boolean keepDialog;
    public static byte sceneId2;
    private byte keyCommand;
    public static boolean isWrapped;

    public static final int MESSAGE_TEXT_Y;

    public static String pendingMessage;
    public static boolean blockInput;

    public static Sprite[] sprites;
    public static Sprite[] visibleActors;
    public static int visibleCount;
    public static int actorCount;
    public static int freeIndex;
    public static int pendingSpriteCount;
    public static Player[] players;
    public static boolean cursorActive;
    public static int currentIndex;
    public static int currentSlot;

    /**
     * Volume control: one key raises cursorLevel, capped at 5, and another lowers it, floored at
     * 0. The player volume is cursorLevel * 12, so the range is 0..60.
     */
    private void handleInput2() {
        if (isKeyPressed(1026)) {
            cursorLevel = cursorLevel + 1;
            if (cursorLevel > 5) {
                cursorLevel = 5;
            }
            // Raising the level from silence starts playback once; cursorActive prevents
            // restarting the sound on every key press.
            if (!cursorActive) {
                cursorActive = true;
                playSound(currentIndex, currentSlot);
            }
            // players may be null, for example when sound is unavailable; the level still changes
            // and only the volume call is skipped.
            if (players != null) {
                setVolume(cursorLevel * 12, players[currentIndex]);
                return;
            }
        } else {
            if (isKeyPressed(513)) {
                cursorLevel = cursorLevel - 1;
                if (cursorLevel < 0) {
                    cursorLevel = 0;
                }
                // Reaching level 0 pauses the sound instead of leaving a player running at volume
                // 0. The next raise restarts it through cursorActive.
                if (cursorLevel == 0) {
                    cursorActive = false;
                    pauseSound();
                }
                if (players != null) {
                    setVolume(cursorLevel * 12, players[currentIndex]);
                    return;
                }
            } else {
                if (isKeyPressed(64)) {
                    startScene(keyCommand, 2);
                    return;
                }
            }
        }
    }

    /**
     * Jitters the whole frame by a per-frame offset chosen by menuState, stepping pendingKey
     * through the pattern each call; nothing happens while mode is 0.
     */
    private void shakeScreen(Graphics graphics) {
        byte _x = 0;
        byte _y = 0;
        if (mode != 0) {
            // per-frame offsets of the selected shake pattern
            byte[] signs1 = {-4, 4, -2, 2, -1, 1};
            // A menuState outside 1..5 keeps the default 6-entry pattern with no offset, so the
            // cycle still counts through 6 frames.
            switch (menuState) {
                case 1: {
                    _x = signs1[pendingKey];
                    break;
                }
                case 2: {
                    byte[] signs1_1 = {-4, 4, -2, 2, -1, 1};
                    signs1 = signs1_1;
                    _y = signs1[pendingKey];
                    break;
                }
                case 3: {
                    byte[] signs1_1 = {1, -1, -1, 0, 0, 0};
                    signs1 = signs1_1;
                    _x = signs1[pendingKey];
                    _y = signs1[pendingKey];
                    break;
                }
                // Cases 4 and 5 only swap in a 2-entry pattern to set the cycle length; neither
                // assigns an offset, so the frame is drawn at (0, 0).
                case 5: {
                    byte[] signs1_1 = {1, 0};
                    signs1 = signs1_1;
                    break;
                }
                case 4: {
                    byte[] signs1_1 = {1, -1};
                    signs1 = signs1_1;
                    break;
                }
            }
            graphics.translate(_x, _y);
            // Post-increment compares the old index: with the 6-entry pattern the step after index
            // 5 wraps to 0, so every offset is shown once per cycle.
            if (pendingKey++ > signs1.length - 2) {
                pendingKey = 0;
                // A mode of -1 never counts down, so the shake repeats until mode is set
                // elsewhere; any positive mode is the number of full cycles left.
                if (mode != -1) {
                    mode = (byte) (mode - 1);
                    if (mode == 0) {
                        mode = 0;
                    }
                }
                // Translating by (0, 0) changes nothing; the offset applied above stays in effect
                // for the rest of this paint.
                graphics.translate(0, 0);
            }
        }
    }

    /**
     * Keeps only the bits of color in pixels that already contain all of them, and leaves every
     * other pixel unchanged. The result is stored in background as well as returned, so each call
     * replaces the previous background.
     */
    public static Image tintImage(Image image, int color) {
        int _sx = image.getWidth();
        int _sy = image.getHeight();
        int[] rgbData = new int[_sx * _sy];
        image.getRGB(rgbData, 0, _sx, 0, 0, _sx, _sy);
        int i = 0;
        try {
            i = 0;
            for (; i < rgbData.length; i++) {
                // The test needs every bit of color to be set. With color 0xFF00FF00, pixel
                // 0xFF12FF34 becomes 0xFF00FF00, while 0xFF12EE34 is left as it is.
                if ((rgbData[i] & color) == color) {
                    rgbData[i] = (rgbData[i] & color);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        background = Image.createRGBImage(rgbData, _sx, _sy, true);
        return background;
    }

    /**
     * Draw order matters here: the white clear, then the map, then the actors. In game, type-6
     * actors are drawn in a second pass after the others and after the cursor moves, so they are
     * painted on top.
     */
    private void paintSprites(Graphics graphics) {
        fillScreen(graphics, 0xffffff);
        // Actors flagged 64 are removed before sorting, so none of them reach the visible list
        // painted below.
        for (int i = 0; i < actorCount; i = i + 1) {
            Sprite sprite;
            if ((sprite = sprites[i]).hasFlag(64)) {
                removeActor(sprite.index);
            }
        }

        // Sorting before painting decides the overlap order of the visible actors.
        sortSprites(visibleActors, visibleCount);
        updateCamera(false);
        drawMap(graphics);
        if (!inGame) {
            for (int i = 0; i < visibleCount; i = i + 1) {
                if (visibleActors[i].image != null) {
                    visibleActors[i].paint(graphics);
                } else {
                    log(new StringBuffer().append(visibleActors[i].type).append("Tinh Linh Bản Chữ Hình Vì Vô Ích").toString());
                }
            }
        } else {
            for (int i = 0; i < visibleCount; i = i + 1) {
                if (visibleActors[i].type != 6) {
                    if (visibleActors[i].image != null) {
                        visibleActors[i].paint(graphics);
                    } else {
                        log(new StringBuffer().append(visibleActors[i].type).append("Tinh Linh Bản Chữ Hình Vì Vô Ích").toString());
                    }
                }
            }
        }
        if (moveFlag && cursor != null && moveToTarget()) {
            moveFlag = false;
        }
        if (inGame) {
            for (int i = 0; i < visibleCount; i = i + 1) {
                if (visibleActors[i].type == 6) {
                    if (visibleActors[i].image != null) {
                        visibleActors[i].paint(graphics);
                    } else {
                        log(new StringBuffer().append(visibleActors[i].type).append("Tinh Linh Bản Chữ Hình Vì Vô Ích").toString());
                    }
                }
            }
        }
        // The overlay is drawn only in scene 10 and only when no dialog is kept open and input is
        // not blocked.
        if (!keepDialog && !blockInput && sceneId2 == 10) {
            drawSpriteFrame(graphics, 0, getCachedImage(76), 0, 208, 0, 36, 22, 15);
        }
    }

    /**
     * Sums levelCosts[i] / 2 + 5 over the first frame entries. With frame = 2 and costs {10, 20},
     * the total is 5+5 + 10+5 = 25. A frame of 0 gives 0.
     */
    private static int computeTurnBudget() {
        int budget = 0;
        for (int i = 0; i < frame; i++) {
            budget += (levelCosts[i] / 2 + 5);
        }
        return budget;
    }

    /**
     * Hands out the end-of-turn rewards and then opens the result sequence that handleTurnState
     * steps through.
     */
    private static void advanceTurn() {
        sceneId = 0;
        // flags has exactly 3 entries, one per hero that levelled up, so heroes must hold at most
        // 3 entries here.
        flags = new boolean[3];
        for (int i = 0; i < heroes.length; i++) {
            // Only living heroes below level 99 gain experience, but the level-up loop below runs
            // for every slot. It reads heroes[i] without a null check.
            if (heroes[i] != null && heroes[i].hp > 0 && heroes[i].level < 99) {
                heroes[i].exp += computeTurnBudget();
            }
            // A loop rather than an if, so one large gain can add several levels. This relies on
            // maxExp being positive, otherwise the loop never ends.
            while (heroes[i].exp >= heroes[i].maxExp) {
                heroes[i].exp -= heroes[i].maxExp;
                addStars(i, 1);
                dirtyFlag = true;
                flags[i] = true;
            }
        }

        // Money reward is 4 * levelCosts[0] / 5 + 10. With levelCosts[0] = 50 that is 40 + 10 =
        // 50. Multiplying first keeps the precision of the integer division.
        sceneId += (4 * levelCosts[0] / 5 + 10);
        addMoney(sceneId, false);
        transition = 0;
        loaded = true;
    }

    /**
     * Result sequence driven by the confirm key: state 0 moves to 1; state 1 moves to 2 only if
     * someone levelled up; state 1 with no level-up, or state 2, closes the results.
     */
    private static void handleTurnState() {
        if (isKeyPressed(176)) {
            switch (transition) {
                case 0:
                    transition = 1;
                    return;
                case 1:
                    if (dirtyFlag) {
                        transition = 2;
                        dirtyFlag = false;
                        return;
                    }
                    isFirstRun = false;
                    loaded = false;
                    return;
                case 2:
                    isFirstRun = false;
                    loaded = false;
                    return;
            }
        }
    }

    /**
     * New sprites staged past the live range are swapped into the slots right after actorCount.
     * actorCount grows only after all of them are placed, so indices 0..actorCount-1 always hold
     * live sprites.
     */
    private static void updateSprites() {
        int slot;
        int j;
        int i;
        if (pendingSpriteCount > 0) {
            i = 0;
            while (true) {
                if (i >= pendingSpriteCount) {
                    actorCount += pendingSpriteCount;
                    break;
                }
                slot = i + actorCount;
                // The staged sprite at freeIndex takes slot i + actorCount. The displaced slot is
                // reset and freeIndex moves forward to the next staged sprite.
                swapActors(sprites, slot, freeIndex);
                // The stored index must match the slot, because removeActor and the update guard
                // below both rely on it.
                sprites[slot].index = slot;
                sprites[freeIndex].reset();
                collectVisible(slot);
                ++freeIndex;
                ++i;
            }
            pendingSpriteCount = 0;
        }
        // Type-2 sprites in action 2 are updated here and then again in the general loop below, so
        // they advance twice this frame.
        for (i = 0; i < actorCount; i++) {
            if (sprites[i].type == 2) {
                if (sprites[i].getAction() == 2) {
                    if (sprites[i] != null) {
                        try {
                            if (sprites[i].index != -1) {
                                sprites[i].update();
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        // Switching into game: the sprite on currentLayer is hidden with flags 8 and 16, and the
        // type-6 sprite takes over the old hero's state and becomes hero.
        if (inGame && isDialogOpen) {
            for (i = 0; i < actorCount; i++) {
                if (sprites[i].type == currentLayer) {
                    lastSpriteType = (byte) sprites[i].type;
                    sprites[i].setFlag(8, true);
                    sprites[i].setFlag(16, true);
                }
                if (sprites[i].type == 6) {
                    sprites[i].copyFrom(hero);
                    sprites[i].setFlag(8, false);
                    sprites[i].setFlag(16, false);
                    sprites[i].setAction(hero.getAction(), true);
                    if (!keepDialog) {
                        setFocus(sprites[i], true);
                    }
                    hero = sprites[i];
                }
            }
            isDialogOpen = false;
        }
        // Switching out of game is the reverse: the currentLayer sprite copies the type-6 sprite
        // and becomes hero. Action values of 4 and above are reduced modulo 4, presumably to a
        // base direction.
        if (isDialogOpen && !inGame) {
            for (i = 0; i < actorCount; i++) {
                if (sprites[i].type == currentLayer) {
                    if (sprites[i].type == currentLayer) {
                        sprites[i].setFlag(8, false);
                        sprites[i].setFlag(16, false);
                        // This relies on a type-6 sprite existing; findSpriteByType returns null
                        // when none is found.
                        sprites[i].copyFrom(findSpriteByType(6));
                        if (findSpriteByType(6).getAction() < 4) {
                            sprites[i].setAction(findSpriteByType(6).getAction(), true);
                        } else {
                            sprites[i].setAction(findSpriteByType(6).getAction() % 4, true);
                        }
                    }
                    if (sprites[i].type == currentLayer) {
                        hero = sprites[i];
                    }
                }
            }
            for (i = 0; i < actorCount; i++) {
                if (sprites[i].type == 6) {
                    sprites[i].setFlag(8, true);
                    sprites[i].setFlag(16, true);
                }
            }
            if (!keepDialog) {
                setFocus(hero, true);
            }
            isDialogOpen = false;
        }
        // Exceptions thrown by single sprites are swallowed, so one faulty sprite does not stop
        // the others from updating. Sprites whose index is -1 are skipped.
        for (j = 0; j < actorCount; j++) {
            if (sprites[j] != null) {
                try {
                    if (sprites[j].index != -1) {
                        sprites[j].update();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Scans the whole array, not just actorCount, and returns the last match, or null if none.
     * Every slot must be non-null, or the scan throws.
     */
    public static Sprite findSpriteByType(int type) {
        Sprite _def = null;
        int i = 0;

        while (i < sprites.length) {
            if (sprites[i].type == type) {
                _def = sprites[i];
            }
            ++i;
        }
        return _def;
    }

    /**
     * Field-screen input, skipped entirely while a wrap, an input block or a kept dialog is
     * active. While results are loaded, only the turn-result keys are handled.
     */
    private void handleMenuInput2() {
        if (!isWrapped && !blockInput && !keepDialog) {
            if (loaded) {
                handleTurnState();
            } else {
                if (isKeyPressed(64)) {
                    startScene((byte) 25, 4);
                    resetKeyState();
                } else {
                    if (!keepDialog) {
                        if (isKeyPressed(32)) {
                            frameCount = 0;
                            startScene((byte) 15, 4);
                            resetKeyState();
                            return;
                        }
                        // Shows the pending quest reminder only when one is set.
                        if (isKeyPressed(65536) && pendingMessage != null) {
                            loadDialog("Nhiệm Vụ Nhắc Nhở", pendingMessage, 0);
                        }
                    }
                }
            }
        }
    }

    private static void enableMenuFlag() {
        menuFlag = true;
    }

    private static void disableMenuFlag() {
        menuFlag = false;
    }

    private static void paintSaveScreen(Graphics graphics) {
        paintPartyMenu(graphics, 0, false);
        // Centred on a 176-pixel-wide screen: (176 - text width) / 2. The subtraction binds before
        // the shift.
        drawOutlinedString(graphics,
                "Lưu Trữ Tiến Độ??",
                176 - font.stringWidth("Lưu Trữ Tiến Độ??") >> 1,
                MESSAGE_TEXT_Y
        );
        drawButtons(graphics, true, true);
    }

    /**
     * Confirm saves and closes the prompt; back only closes it.
     */
    private static void handleSaveInput() {
        if (isKeyPressed(176)) {
            saveGame();
            disableMenuFlag();
            showMessage("Lưu Trữ Thành Công");
            return;
        }
        if (isKeyPressed(64)) {
            disableMenuFlag();
        }
    }

    private void handleMenuSelect(int selectedIndex) {
        currentHero = 0;
        switch (selectedIndex) {
            case 0: {
                startScene((byte) 16, 4);
                return;
            }
            case 1: {
                startScene((byte) 17, 4);
                return;
            }
            case 2: {
                startScene((byte) 19, 4);
                return;
            }
            case 3: {
                startScene((byte) 18, 4);
                return;
            }
            case 4: {
                startScene((byte) 20, 4);
                return;
            }
        }
    }

    /**
     * Releases the detail-panel images before requesting a collection, so the memory can be
     * reclaimed.
     */
    private static void unloadImages() {
        clearCachedImage(53);
        clearCachedImage(54);
        clearCachedImage(34);
        clearCachedImage(57);
        System.gc();
    }

    /**
     * Five entries, 33 pixels apart. When enabled, the highlight follows frameCount and the images
     * come from cached image 8; otherwise it follows hoverIndex with image 9.
     */
    private static void paintSelectionMenu(Graphics graphics, boolean enabled) {
        drawBevelBox(graphics, 33, 0, 110, 208, 1);
        for (int i = 0; i < 5; i++) {
            if (enabled) {
                if (i == frameCount) {
                    drawBlinkingFrame(graphics, 43, 22 + i * 33, 90, 20);
                }
                drawSpriteFrame(graphics, i, getCachedImage(8), 65, 33 * i + 25, 0, 20, 45, 14);
            } else {
                if (i == hoverIndex) {
                    drawBlinkingFrame(graphics, 43, 22 + i * 33, 90, 20);
                }
                drawSpriteFrame(graphics, i, getCachedImage(9), 65, 33 * i + 25, 0, 20, 45, 14);
            }
        }
    }

    /**
     * Up wraps 0 to 4, and down wraps 4 to 0 through % 5, so frameCount always stays within 0..4.
     */
    private void handleSelectNavigation() {
        if (isKeyPressed(260)) {
            frameCount = frameCount - 1;
            if (frameCount < 0) {
                frameCount = 4;
            }
            return;
        }
        if (isKeyPressed(2056)) {
            frameCount = (byte) ((frameCount + 1) % 5);
            return;
        }
        if (isKeyPressed(176)) {
            handleMenuSelect(frameCount);
            return;
        }
        if (isKeyPressed(64)) {
            startScene((byte) 10, 2);
        }
    }

    /**
     * Moves the cursor 4 pixels per call along its direction's axis, clamping so it never passes
     * the target (frameCounter, elapsedFrames). The other axis only snaps when it is on the
     * trailing side. Returns true once the target is reached.
     */
    private static boolean moveToTarget() {
        cursor.animate();
        switch (cursor.direction) {
            case 0:
                if (cursor.x > frameCounter) {
                    cursor.x -= 4;
                    if (cursor.x < frameCounter) {
                        cursor.x = frameCounter;
                    }
                } else if (cursor.x < frameCounter) {
                    cursor.x += 4;
                    if (cursor.x > frameCounter) {
                        cursor.x = frameCounter;
                    }
                }
                if (cursor.y < elapsedFrames) {
                    cursor.y = elapsedFrames;
                    cursor.lastY = cursor.y;
                }
                break;
            case 1:
                if (cursor.x > frameCounter) {
                    cursor.x -= 4;
                    if (cursor.x < frameCounter) {
                        cursor.x = frameCounter;
                    }
                } else if (cursor.x < frameCounter) {
                    cursor.x += 4;
                    if (cursor.x > frameCounter) {
                        cursor.x = frameCounter;
                    }
                }
                if (cursor.y > elapsedFrames) {
                    cursor.y = elapsedFrames;
                    cursor.lastY = cursor.y;
                }
                break;
            case 2:
                if (cursor.y > elapsedFrames) {
                    cursor.y -= 4;
                    if (cursor.y < elapsedFrames) {
                        cursor.y = elapsedFrames;
                        cursor.lastY = cursor.y;
                    }
                } else if (cursor.y < elapsedFrames) {
                    cursor.y += 4;
                    if (cursor.y > elapsedFrames) {
                        cursor.y = elapsedFrames;
                        cursor.lastY = cursor.y;
                    }
                }
                if (cursor.x < frameCounter) {
                    cursor.x = frameCounter;
                }
                break;
            case 3:
                if (cursor.y > elapsedFrames) {
                    cursor.y -= 4;
                    if (cursor.y < elapsedFrames) {
                        cursor.y = elapsedFrames;
                        cursor.lastY = cursor.y;
                    }
                } else if (cursor.y < elapsedFrames) {
                    cursor.y += 4;
                    if (cursor.y > elapsedFrames) {
                        cursor.y = elapsedFrames;
                        cursor.lastY = cursor.y;
                    }
                }
                if (cursor.x > frameCounter) {
                    cursor.x = frameCounter;
                }
                break;
        }
        if (cursor.x == frameCounter && cursor.y == elapsedFrames) {
            cursor.lastY = cursor.y;
            // Arrival subtracts 4 from the action. This assumes the moving actions sit 4 above
            // their standing counterparts.
            cursor.setAction(cursor.getAction() - 4, true);
            return true;
        }
        return false;
    }

    /**
     * Picks the dominant axis of the offset from the sprite to (x, y): 0 or 1 vertically (up or
     * down), 2 or 3 horizontally (left or right). Ties go horizontal, and equal points give 3.
     */
    private static int directionTo(int x, int y, Sprite sprite) {
        int dir = -1;
        if (y >= sprite.y && x >= sprite.x) {
            if (y - sprite.y > x - sprite.x) {
                dir = 1;
            } else {
                dir = 3;
            }
        } else if (y <= sprite.y && x <= sprite.x) {
            if (sprite.y - y > sprite.x - x) {
                dir = 0;
            } else {
                dir = 2;
            }
        } else if (y <= sprite.y && x >= sprite.x) {
            if (sprite.y - y > x - sprite.x) {
                dir = 0;
            } else {
                dir = 3;
            }
        } else if (y >= sprite.y && x <= sprite.x) {
            if (y - sprite.y > sprite.x - x) {
                dir = 1;
            } else {
                dir = 2;
            }
        }
        return dir;
    }

    public static void paintPartyMenu(Graphics graphics, int swayOffset, boolean enabled) {
        drawBevelBox(graphics, -10, -10, 196, 228, 1);
        if (sceneId2 != 5) {
            drawSpriteFrame(graphics, 0, getCachedImage(5), 2, 3, 0, 20, 53, 9);
            drawSpriteFrame(graphics, 1, getCachedImage(5), 174, 3, 0, 24, 53, 9);
            if (enabled) {
                drawSpriteFrame(graphics, swayOffset, getCachedImage(8), 88, 0, 0, 17, 45, 14);
            } else {
                drawSpriteFrame(graphics, swayOffset, getCachedImage(9), 88, 0, 0, 17, 45, 14);
            }
        }
    }

    private static void paintDetailPanel(Graphics graphics, int selectedIndex) {
        paintPartyMenu(graphics, 0, true);
        if (layoutMode == 2) {
            drawSpriteFrame(graphics, 0, getCachedImage(34), 2, 16, 0, 20, 67, 25);
            drawSpriteFrame(graphics, 0, getCachedImage(34), 174, 16, 0, 24, 67, 25);
            drawSpriteFrame(graphics, 0, (selectedIndex == 0 ? getCachedImage(53) : getCachedImage(54)), 20, 21, 0, 20, 31, 15);
            drawSpriteFrame(graphics, 1, (selectedIndex == 1 ? getCachedImage(53) : getCachedImage(54)), 156, 21, 0, 24, 31, 15);
        } else {
            drawSpriteFrame(graphics, 0, getCachedImage(34), 88, 16, 0, 17, 67, 25);
            drawSpriteFrame(graphics, 0, getCachedImage(53), 88, 21, 0, 17, 31, 15);
        }
        drawBevelBox(graphics, 2, 45, 172, 160, 2);
        graphics.setColor(0x155e64);
        graphics.fillRect(6, 49, 56, 72);
        drawSpriteFrame(graphics, 0, ((currentHero == 0) ? getCachedImage(69) : getCachedImage(70)), 12, 57, 0, 20, 43, 56);
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[3], 68, 53, 20);
        // Glyph width is 55 / 11 = 5 pixels per character of "1234567890/".
        drawDigits(graphics, getCachedImage(57), String.valueOf(heroes[selectedIndex].level), "1234567890/", 94, 56, 55 / "1234567890/".length(), 7, 0, 0, String.valueOf(heroes[selectedIndex].level).length());
        SpriteRenderer.drawSprites(graphics, 4, SpriteRenderer.frameSequences[heroIcons[heroes[selectedIndex].role]], 164, 53, 24);
        paintStatBars(graphics, selectedIndex, 68, 70, 70, true);
        paintExpBar(graphics, selectedIndex, 7, 130, 132);
        paintHeroStats(graphics, selectedIndex, 6, 152, 172);
        drawGoldPanel(graphics, 88, 203);
    }

    /**
     * Each bar fills cur * (totalW - 2) / max pixels. With cur 30, max 120 and totalW 70, that is
     * 30*68/120 = 17. A max of 0 throws ArithmeticException.
     */
    public static void paintStatBars(Graphics graphics, int heroIndex, int x, int y, int totalW, boolean showSPBar) {
        int hpCur = heroes[heroIndex].hp;
        int hpMax = heroes[heroIndex].maxHp;
        // HP icon + bar
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[5], x, y, 20);
        drawDigits(graphics, getCachedImage(57), new StringBuffer().append(hpCur).append("/").append(hpMax).toString(), "1234567890/", x + 24 + 4 + (totalW >> 1), y + 4, (55 / "1234567890/".length()), 7, 33, 0, new StringBuffer().append(hpCur).append("/").append(hpMax).toString().length());
        graphics.setColor(0x000000);
        graphics.fillRect(x + 24 + 4, y + 5, totalW, 6);
        graphics.setColor(0x0f5962);
        graphics.fillRect(x + 24 + 5, y + 6, totalW - 2, 4);
        // Four 1-pixel rows, each in its own color from barColors[row], give the bar a shading.
        for (int i = 0; i < 4; i++) {
            graphics.setColor(barColors[0][i]);
            graphics.fillRect(x + 24 + 5, y + 6 + i, (hpCur * (totalW - 2)) / hpMax, 1);
        }
        // MP icon + bar
        int mpCur = heroes[heroIndex].mp;
        int mpMax = heroes[heroIndex].maxMp;
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[6], x, y + 17, 20);
        drawDigits(graphics, getCachedImage(57), new StringBuffer().append(mpCur).append("/").append(mpMax).toString(), "1234567890/", x + 24 + 4 + (totalW >> 1), y + 18 + 4, (55 / "1234567890/".length()), 7, 33, 0, new StringBuffer().append(mpCur).append("/").append(mpMax).toString().length());
        graphics.setColor(0x000000);
        graphics.fillRect(x + 24 + 4, y + 18 + 5, totalW, 6);
        graphics.setColor(0x0f5962);
        graphics.fillRect(x + 24 + 5, y + 18 + 6, totalW - 2, 4);
        for (int i = 0; i < 4; i++) {
            graphics.setColor(barColors[1][i]);
            graphics.fillRect(x + 24 + 5, y + 18 + 6 + i, (mpCur * (totalW - 2)) / mpMax, 1);
        }
        // SP icon + bar
        if (showSPBar) {
            int spCur = heroes[heroIndex].sp;
            int spMax = heroes[heroIndex].maxSp;
            SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[7], x, y + 36, 20);
            drawDigits(graphics, getCachedImage(57), new StringBuffer().append(spCur).append("/").append(spMax).toString(), "1234567890/", x + 24 + 4 + (totalW >> 1), y + 36 + 4, (55 / "1234567890/".length()), 7, 33, 0, new StringBuffer().append(spCur).append("/").append(spMax).toString().length());
            graphics.setColor(0x000000);
            graphics.fillRect(x + 24 + 4, y + 36 + 5, totalW, 6);
            graphics.setColor(0x0f5962);
            graphics.fillRect(x + 24 + 5, y + 36 + 6, totalW - 2, 4);
            for (int i = 0; i < 4; i++) {
                graphics.setColor(barColors[2][i]);
                graphics.fillRect(x + 24 + 5, y + 36 + 6 + i, (spCur * (totalW - 2)) / spMax, 1);
            }
        }
    }

    /**
     * The same fill rule as the stat bars, using exp / maxExp. maxExp must not be 0.
     */
    private static void paintExpBar(Graphics graphics, int heroIndex, int x, int y, int totalW) {
        SpriteRenderer.drawSprites(graphics, 5, SpriteRenderer.frameSequences[4], x, y, 20);
        drawDigits(graphics, getCachedImage(57), new StringBuffer().append(heroes[heroIndex].exp).append("/").append(heroes[heroIndex].maxExp).toString(), "1234567890/", x + 24 + 4 + (totalW >> 1), y + 4, (55 / "1234567890/".length()), 7, 33, 0, new StringBuffer().append(heroes[heroIndex].exp).append("/").append(heroes[heroIndex].maxExp).toString().length());
        graphics.setColor(0x000000);
        graphics.fillRect(x + 24 + 4, y + 5, totalW, 6);
        graphics.setColor(0x0f5962);
        graphics.fillRect(x + 24 + 5, y + 6, totalW - 2, 4);
        for (int i = 0; i < 4; i++) {
            graphics.setColor(barColors[3][i]);
            graphics.fillRect(x + 24 + 5, y + 6 + i, (heroes[heroIndex].exp * (totalW - 2)) / heroes[heroIndex].maxExp, 1);
        }
    }

    private static void paintHeroStats(Graphics graphics, int heroIndex, int x, int y, int totalW) {
        drawBevelBox(graphics, x, y - 6, totalW - 8, 40, 3);
        SpriteRenderer.drawSprites(graphics, 2, SpriteRenderer.frameSequences[8], x + 15, y, 20);
        drawDigits(graphics, getCachedImage(57), String.valueOf(heroes[heroIndex].attack), "1234567890/", x + 24 + 20, y + 2, (55 / "1234567890/".length()), 7, 20, 0, String.valueOf(heroes[heroIndex].attack).length());
        SpriteRenderer.drawSprites(graphics, 2, SpriteRenderer.frameSequences[9], x + 98, y, 20);
        drawDigits(graphics, getCachedImage(57), String.valueOf(heroes[heroIndex].defense), "1234567890/", x + 98 + 5 + 24, y + 2, (55 / "1234567890/".length()), 7, 20, 0, String.valueOf(heroes[heroIndex].defense).length());
        SpriteRenderer.drawSprites(graphics, 2, SpriteRenderer.frameSequences[10], x + 5, y + 12 + 5, 20);
        drawDigits(graphics, getCachedImage(57), String.valueOf(heroes[heroIndex].magic), "1234567890/", x + 10 + 24, y + 12 + 7, (55 / "1234567890/".length()), 7, 20, 0, String.valueOf(heroes[heroIndex].magic).length());
        SpriteRenderer.drawSprites(graphics, 2, SpriteRenderer.frameSequences[11], x + 60, y + 12 + 5, 20);
        drawDigits(graphics, getCachedImage(57), String.valueOf(heroes[heroIndex].spirit), "1234567890/", x + 60 + 24 + 4, y + 12 + 7, (55 / "1234567890/".length()), 7, 20, 0, String.valueOf(heroes[heroIndex].spirit).length());
        SpriteRenderer.drawSprites(graphics, 2, SpriteRenderer.frameSequences[12], x + 120, y + 12 + 5, 20);
        drawDigits(graphics, getCachedImage(57), String.valueOf(heroes[heroIndex].agility), "1234567890/", x + 120 + 24 + 4, y + 12 + 7, (55 / "1234567890/".length()), 7, 20, 0, String.valueOf(heroes[heroIndex].agility).length());
    }
}
