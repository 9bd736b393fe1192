package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameData {
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font font;
    public static final int lineHeight;
    public static boolean paused;
    public static boolean running;
    public static boolean hasExtraOption;
    public static Sprite hero;
    public static Main midlet;
    public boolean dirty;
    public boolean isHolding;
    public static boolean soundEnabled;
    public boolean waiting;
    public static boolean inGame;
    public static boolean isDialogOpen;
    public static int currentStage;
    public static AssetLoader battleState;
    public static Stage stage;
    public static Hero[] heroes;
    public static DataHolder dataHolder;
    public static int savedHeroX;
    public static int savedHeroY;
    public static int animationFrame;
    public static int[] savedSpriteX;
    public static int[] savedSpriteBaseY;
    public static Image background;
    public static Graphics activeGraphics;
    public static int screenState;
    public static boolean wipeActive;
    public static int wipeMode;
    public static Sprite transitionPanel;
    public static boolean transitioning;
    public static int screenWidth;
    public static int screenHeight;
    public int selection;
    public static int layoutMode;
    public static int messageTimer;
    public static int battleFlag;
    public static int battleId;
    public static int enemyCount;
    public static int[] enemyTypes;
    public static int[] enemyLevels;
    public static boolean inBattle;
    public static boolean isEventBattle;
    public static String pendingScript;
    public boolean highlighted;
    public static byte currentLayer;
    public static boolean menuFlag;
    public static Sprite cursor;
    public static int frameCounter;
    public static int elapsedFrames;
    public static boolean moveFlag;
    public static String[] dialogLines;
    public static boolean scriptPaused;
    public static boolean dialogPending;
    public static int hoverIndex;
    public int menuCount;
    public boolean saveRequested;
    public boolean exitRequested;
    public static long frameStartTime;
    public static long framesPerSecond;
    public static final short[] flagBits;
    public static int layerCount;
    public static int scriptIndex;
    public static int commandIndex;
    public static short[][][] scripts;
    public static short[] scriptIds;
    public static boolean scriptActive;
    public static boolean isInputLocked;
    public static Sprite targetSprite;
    public static boolean waitingOnScene;
    public static int scriptOwner;
    public static int fadeTimer;
    public boolean transitionActive;
    public static boolean dialogClosing;
    public static int effectType;
    public static int effectCount;
    public static int effectSpanV;
    public static int effectPosV;
    public static boolean isMessageShown;
    public static boolean messageFadeOut;
    public static final int MESSAGE_TEXT_Y;
    public static boolean isScrollDone;
    public static boolean isHintDone;
    public static boolean isFadeDone;
    public static int fadeLevel;
    public static boolean isFlashDone;
    public static boolean isBlinkDone;
    public static String pendingMessage;
    public static boolean isReady;
    public static String[] texts;
    public static boolean focusDone;
    public static boolean redraw;
    public static byte[] sceneData;
    public static int spriteCount;
    public static boolean hudHidden;
    public static Sprite[] sprites;
    public static int currentIndex;

    private static void drawQuestTitle(Graphics g) {
        paintPartyMenu(g, 4, true);
        // With no pending message, falls back to the fixed "no quest" text.
        if (pendingMessage == null) {
            drawWrappedString(g, "Ko Có Nhiệm Vụ", 88, 16, 1 | 16, 0xffffff, 0xb0, '\u6211', font);
        } else {
            drawWrappedString(g, pendingMessage, 88, 16, 1 | 16, 0xffffff, 0xb0, '\u6211', font);
        }
    }

    private void drawSaveMenu(Graphics g) {
        drawBorderedRect(g, 33, 0, 110, 208, 1);
        drawBorderedRect(g, 33, 0, 110, 208, 1);
        for (int i = 0; i < menuCount; i++) {
            if (i == hoverIndex) {
                drawBlinkingFrame(g, 43, 22 + i * 33, 90, 20);
            }
            // Menu rows are 33 pixels apart (14 + 19), matching the highlight frame spacing above.
            drawSpriteFrame(g, i, getCachedImage(9), 65, 25 + i * 14 + i * 19, 0, 20, 45, 14);
        }
        if (saveRequested) {
            paintPartyMenu(g, 0, false);
            // Centred on the 176-pixel screen width: (176 - textWidth) / 2.
            drawOutlinedString(g, "Lưu Trữ Tiến Độ??", (176 - font.stringWidth("Lưu Trữ Tiến Độ??")) >> 1,
                    MESSAGE_TEXT_Y);
        }
        if (exitRequested) {
            paintPartyMenu(g, 3, false);
            drawOutlinedString(g, "Có Trở Về Menu Chính??",
                    (176 - font.stringWidth("Có Trở Về Menu Chính??")) >> 1, MESSAGE_TEXT_Y);
        }
    }

    /**
     * Draws the clipW by clipH region at clipX, clipY of img onto destX, destY. The clip is reset
     * afterwards to the full 176x208 screen.
     */
    private static void drawImageClipped(Graphics g, Image img, int destX, int destY, int clipX, int clipY,
            int clipW, int clipH) {
        g.setClip(destX, destY, clipW, clipH);
        g.drawImage(img, destX - clipX, destY - clipY, 0);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Keys are bit masks. 64 cancels and takes priority while a confirmation is pending. Menu
     * items map to actions, with different layouts for running and hasExtraOption.
     */
    private void handleSaveMenuInput() {
        if (saveRequested || exitRequested) {
            if (isKeyPressed(64)) {
                exitRequested = saveRequested = false;
            } else if (isKeyPressed(16 | 32 | 128)) {
                if (exitRequested) {
                    heroes = null;
                    GameCanvas.inGame = false;
                    GameCanvas.isDialogOpen = false;
                    GameCanvas.currentLayer = 7;
                    GameCanvas.animationFrame = -1;
                    exitRequested = false;
                    startScene((byte) 4, 7);
                    // The scene change comes before resetGame, so reset state is built after the
                    // new scene is queued.
                    resetGame();
                }
                if (saveRequested) {
                    saveGame();
                    showMessage("Lưu Trữ Thành Công");
                    saveRequested = false;

                    startScene((byte) 10, 2);
                }
            }
        } else if (isKeyPressed(260)) {

            if (--hoverIndex < 0) {
                hoverIndex = menuCount - 1;
            }
        } else if (isKeyPressed(2056)) {

            // The byte cast wraps the result only when menuCount goes past 127.
            hoverIndex = (byte) ((hoverIndex + 1) % menuCount);
        } else if (isKeyPressed(176)) {
            if (running) {
                if (hasExtraOption) {
                    switch (hoverIndex) {
                    case 0:
                        saveRequested = true;
                        break;
                    case 1:
                        startScene((byte) 7, 4);
                        break;
                    case 2:
                        startScene((byte) 6, 4);
                        break;
                    case 3:
                        exitRequested = true;
                        break;
                    }
                } else {
                    switch (hoverIndex) {
                    case 0:
                        saveRequested = true;
                        break;
                    case 1:
                        startScene((byte) 6, 4);
                        break;
                    case 2:
                        exitRequested = true;
                        break;
                    }

                }
            } else if (hasExtraOption) {
                switch (hoverIndex) {
                case 0:
                    saveRequested = true;
                    break;
                case 1:
                    startScene((byte) 7, 4);
                    break;
                case 2:
                    startScene((byte) 6, 4);
                    break;
                case 3:
                    exitRequested = true;
                    break;
                case 4:
                    startScene((byte) 30, 4);
                    break;
                }
            } else {
                switch (hoverIndex) {
                case 0:
                    saveRequested = true;
                    break;
                case 2:
                    startScene((byte) 6, 4);
                    break;
                case 3:
                    exitRequested = true;
                    break;
                case 4:
                    break;
                }
            }

        } else if (isKeyPressed(64)) {
            startScene((byte) 10, 2);
            return;
        }

    }

    /**
     * Increments the timer and switches scene once it passes 29. The later branches for 30 and
     * above are never reached because of that early return.
     */
    private void drawFade(Graphics g) {
        fadeTimer++;
        if (fadeTimer > 29) {
            startScene((byte) 2, 6);
            return;
        }
        fillScreen(g, 16748544);
        if (fadeTimer < 30) {
            return;
        }

        if (fadeTimer < 60) {
            fillScreen(g, 0xffffff);
            g.drawImage(getCachedImage(10), 88, 104, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }

        fillScreen(g, 0xffffff);
    }

    /**
     * Main loop: input, logic, then either a transition step or a paint. Painting is throttled to
     * framesPerSecond by sleeping off whatever is left of the 1000 / fps ms budget. At 20 fps a 30
     * ms frame sleeps 20 ms. frameStartTime is taken after update, so update time is not counted.
     * Setting isHolding ends the loop, stops sound and exits the app.
     */
    public final void run() {
        while (!isHolding) {
            try {
                updateKeyState();
                update();
                frameStartTime = System.currentTimeMillis();
                if (transitionActive) {
                    finishTransition();
                } else {
                    repaint();
                    serviceRepaints();
                    long currentTimeMillis;
                    if ((currentTimeMillis = (System.currentTimeMillis() - frameStartTime)) < 1000L
                            / framesPerSecond) {
                        long l = 1000L / framesPerSecond - currentTimeMillis;
                        try {
                            Thread.sleep(l);
                        } catch (final Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }
            } catch (final Exception exception) {
                exception.printStackTrace();
            }
        }
        stopSound(currentIndex, true);
        midlet.exitApp();
    }

    /**
     * Reveals the image in horizontal strips of effectSpanV rows, each growing by one row per
     * frame. When effectPosV reaches the span, the whole image is drawn and effectType is reset to
     * -1. The loop pre-decrements, so strip effectCount - 1 is never drawn during the wipe.
     */
    private static void drawImageWipe(Graphics g, Image img, int x, int y) {
        if (effectPosV < effectSpanV) {
            effectPosV++;
            int i = effectCount - 1;
            while (--i >= 0) {
                drawImageClipped(g, img, x, y + i * effectSpanV, 0, i * effectSpanV, img.getWidth(), effectPosV);
            }
            return;
        }
        effectType = -1;
        g.drawImage(img, x, y, 0);
    }

    /**
     * Handles the multi-frame commands. Most follow one pattern: while isInputLocked is true,
     * start the effect once and clear the lock, then on later frames advance only when the
     * effect's done flag is set. Nothing runs unless this canvas is on screen, no pause, message
     * or pending data is active.
     */
    private static void runScriptCommand(short[] S) {
        if (Display.getDisplay(midlet).getCurrent() == Main.gameEngine) {
            if (!scriptPaused && !isMessageShown && dataHolder.isEmpty()) {
                switch (S[0]) {
                case 6: {
                    // Key codes are bit masks, so S[1] is a bit position. A value of 4 waits for
                    // mask 16.
                    if (isKeyPressed(1 << S[1])) {
                        advanceScript();
                    }
                    return;
                }

                case 18:
                    if (isInputLocked) {
                        waitingOnScene = true;
                        targetSprite = findActorById(S[1]);
                        // Actor types -1 and 7 resolve to the hero, so scripts can address the
                        // player through any such id.
                        if (targetSprite.type == -1 || targetSprite.type == 7) {
                            targetSprite = hero;
                        }
                        // Flag 16 is cleared before the action starts and is polled below as the
                        // completion signal, so clearing it here keeps a stale value from ending
                        // the wait at once.
                        targetSprite.animation.setFlag(16, false);
                        targetSprite.animation.setAction(S[2], true);
                        isInputLocked = false;
                        return;
                    }
                    if (targetSprite.animation.hasFlag(16)) {
                        advanceScript();
                        waitingOnScene = false;
                    }
                    return;

                case 15:
                    targetSprite = findActorById(S[1]);
                    if (targetSprite.type == -1 || targetSprite.type == 7) {
                        targetSprite = hero;
                    }
                    // The target is looked up every frame, but the move starts only once. On the
                    // next tick the script advances without waiting for the move to finish.
                    if (isInputLocked) {
                        waitingOnScene = true;
                        if (S[3] == 0) {
                            targetSprite.startMove(S[2], true, true);
                        } else {
                            targetSprite.startMove(S[2], true, false);
                        }
                        isInputLocked = false;
                        return;
                    }
                    waitingOnScene = false;
                    advanceScript();
                    return;

                case 13:
                    targetSprite = findActorById(S[1]);
                    if (targetSprite.type == -1 || targetSprite.type == 7) {
                        targetSprite = hero;
                    }
                    targetSprite.setFlag(8, S[2] != 0);
                    targetSprite.setFlag(16, S[3] == 0);
                    advanceScript();
                    return;

                case 20:
                    if (isInputLocked) {
                        enableMenuFlag();
                        isInputLocked = false;
                        return;
                    }
                    // Waits until something else clears menuFlag after enableMenuFlag sets it.
                    if (menuFlag) {
                        return;
                    }
                    advanceScript();
                    return;

                case 41:
                    if (isInputLocked) {
                        if (S[2] == 0) {
                            int charId = S[1];
                            layoutMode = 2;
                            postMessage(readString(charId) + "Về Chỗ");
                        } else {
                            int charId = S[1];
                            layoutMode = 1;
                            postMessage(readString(charId) + "Bỏ Đội");
                        }
                        isInputLocked = false;
                        advanceScript();
                    }

                    return;

                case 11:
                    if (isInputLocked) {
                        startFade(1);
                        isInputLocked = false;
                        return;
                    } else if (fadeLevel >= 8) {
                        openScreen(S[1], S[2], S[3], S[4]);
                    }
                    return;

                case 29:
                    advanceScript();
                    return;

                case 21:
                    // Switches scene and never advances, so this command stays current.
                    getGameCanvas().startScene((byte) 13, 6);
                    return;

                case 17:
                    if (isInputLocked) {
                        cursor = findActorById(S[1]);
                        if (cursor.type == -1 || cursor.type == 7) {
                            cursor = hero;
                        }
                        frameCounter = S[2];
                        elapsedFrames = S[3];
                        cursor.direction = directionTo(frameCounter, elapsedFrames, cursor);
                        cursor.setAction(cursor.direction + 4, true);
                        moveFlag = true;
                        isInputLocked = false;
                        return;
                    }
                    // Waits until the move logic clears moveFlag. The assignment after it only
                    // repeats the cleared state.
                    if (moveFlag) {
                        return;
                    }
                    moveFlag = false;
                    cursor = null;
                    advanceScript();
                    return;

                case 14:
                    if (isInputLocked) {

                        Sprite sa;
                        if ((sa = findActorById(S[1])).type == -1 || sa.type == 7) {
                            sa = hero;
                        }
                        setFocus(sa, S[2] == 1);
                        isInputLocked = false;
                        redraw = true;
                        return;
                    }
                    if (focusDone) {
                        advanceScript();
                    }
                    return;

                case 25:
                    addMoney(S[1], true);
                    addExperience(S[2], true);
                    advanceScript();
                    return;

                case 38:
                    if (isInputLocked) {
                        int var = S[1];
                        int op = S[2];
                        switch (S[3]) {
                        case 0:
                            // Operand mode S[3]: 0 uses the literal S[4], 1 uses the flag at index
                            // S[5]. The result is then shown as dialog text from S[6].
                            flagBits[var] = computeShort(flagBits[var], op, S[4]);
                            break;
                        case 1:
                            flagBits[var] = computeShort(flagBits[var], op, flagBits[S[5]]);
                            break;
                        }
                        dialogPending = true;
                        dialogLines = wrapText(readString(S[6]), font, 166, '~');
                        isInputLocked = false;
                        return;
                    }
                    if (!dialogPending) {
                        advanceScript();
                    }
                    return;

                case 19:
                    if (isInputLocked) {
                        switch (S[1]) {
                        case 1:
                            // Toggles inGame only when the value changes. isDialogOpen is set only
                            // on a real change, and the wait below ends when it is cleared again.
                            if (!inGame) {
                                inGame = true;
                                isDialogOpen = true;
                                break;
                            }
                            break;
                        case 0:
                            if (inGame) {
                                inGame = false;
                                isDialogOpen = true;
                            }
                            break;
                        }

                        isInputLocked = false;
                        return;
                    }

                    if (isDialogOpen) {
                        return;
                    }

                    advanceScript();
                    return;


                case 28:
                    advanceScript();
                    return;

                case 32:
                    if (isInputLocked) {
                        getGameCanvas().openPage(S[1]);
                        isInputLocked = false;
                        return;
                    }

                    if (isReady) {
                        advanceScript();
                    }

                    return;

                case 37:
                    if (isInputLocked) {
                        if (S[1] == 0) {
                            wipeActive = true;
                        } else {
                            wipeActive = false;
                        }
                        wipeMode = S[2];
                        // Mode 0 ramps screenState up from 0 and finishes at 250 or above. Mode 1
                        // ramps down from 255 and finishes at 10 or below. Any other mode never
                        // advances.
                        if (wipeMode == 0) {
                            screenState = 0;
                        } else if (wipeMode == 1) {
                            screenState = 255;
                        }
                        isInputLocked = false;
                        return;
                    }
                    if (wipeMode == 0) {
                        if (screenState >= 250) {
                            advanceScript();
                            wipeActive = false;
                        }
                        return;
                    }
                    if (wipeMode == 1) {
                        if (screenState <= 10) {
                            advanceScript();
                            wipeActive = false;
                        }
                        return;
                    }

                    return;

                case 35:
                    // Advances before setting up the panel, so the transition runs alongside the
                    // following commands instead of blocking the script.
                    advanceScript();

                    transitionPanel = createActor(S[1], 0, false);
                    transitionPanel.setAction(S[2], true);
                    screenWidth = S[3];

                    transitionPanel.x = 88;
                    transitionPanel.y = 104;
                    screenHeight = 0;

                    transitioning = true;
                    return;

                case 36:
                    advanceScript();
                    if (S[1] == 0) {
                        hudHidden = true;
                    } else {
                        hudHidden = false;
                    }
                    return;

                case 30: {
                    if (isInputLocked) {
                        int rewardId = S[1];
                        int quant = S[2];
                        grantReward(0, rewardId, quant, true);
                        isInputLocked = false;
                        return;
                    }
                    if (messageFadeOut) {
                        hideMessage();
                        advanceScript();
                    }
                    return;
                }

                case 31: {
                    if (isInputLocked) {
                        int rewardId = S[1];
                        grantReward(1, rewardId, 1, true);
                        isInputLocked = false;
                        return;
                    }
                    if (messageFadeOut) {
                        hideMessage();
                        advanceScript();
                    }
                    return;
                }

                case 5:
                    short xs = (short) S[4];
                    if (isInputLocked) {
                        switch (xs) {
                        case 0:
                            loadDialog(readString(S[1]), readString(S[2]), S[3]);
                            break;
                        case 1:
                            showMessage(readString(S[2]));
                            break;
                        case 2:
                            showScrollText(readString(S[2]));
                            break;
                        }

                        // An actor id of -1 means no accompanying animation.
                        if (S[6] != -1) {
                            // Actors of type -1 or 7 fall back to the hero
                            targetSprite = findActorById(S[6]);
                            if (targetSprite.type == -1 || targetSprite.type == 7) {
                                targetSprite = hero;
                            }
                            targetSprite.animation.setFlag(16, false);
                            targetSprite.animation.setAction(S[5], true);
                        }

                        isInputLocked = false;
                        return;
                    }

                    switch (xs) {
                    case 0:
                        if (dialogClosing) {
                            resetDialog();
                            advanceScript();
                        }
                        break;

                    case 1:
                        if (messageFadeOut) {
                            hideMessage();
                            advanceScript();
                        }
                        break;
                    case 2:
                        if (isScrollDone) {
                            hideScrollText();
                            advanceScript();
                        }
                        break;
                    }
                    return;

                case 24: {
                    // Advancing first leaves commandIndex on the next command, so the script
                    // resumes there after the battle scene returns.
                    advanceScript();
                    isEventBattle = true;

                    savedHeroX = hero.x;
                    savedHeroY = hero.y;

                    // Records the hero and all sprite positions and the hero state so the field
                    // can be restored after battle.
                    savedSpriteX = new int[spriteCount];
                    savedSpriteBaseY = new int[spriteCount];
                    for (int i = 0; i < spriteCount; i++) {
                        savedSpriteX[i] = sprites[i].x;
                        savedSpriteBaseY[i] = sprites[i].baseY;
                    }

                    animationFrame = hero.getState();

                    battleId = S[1];
                    battleFlag = S[2];
                    enemyCount = S[3];

                    // enemyTypes reads S[4..3+count] and enemyLevels reads S[7..6+count]. Both
                    // ranges fit the fixed layout only up to three enemies; a larger count
                    // overlaps the level slots and the later string ids.
                    enemyTypes = new int[S[3]];
                    enemyLevels = new int[S[3]];

                    for (int i = 0; i < heroes.length; i++){
                        for (int j = 0; j < heroes[i].skills.length; j++) {
                            // Before an event battle, slot 1 of every skill of every hero is set
                            // to 1.
                            heroes[i].skills[j][1] = 1;
                        }
                    }

                    for (int i = 0; i < S[3]; i++){
                        enemyTypes[i] = S[i + 4];
                    }

                    for (int i = 0; i < enemyCount; i++){
                        enemyLevels[i] = S[i + 7];
                    }

                    pendingScript = readString(S[8]);
                    // Only the result of the first read is kept; the others are discarded.
                    readString(S[10]);
                    readString(S[11]);
                    readString(S[13]);
                    readString(S[14]);

                    Main.gameEngine.startScene((byte) 28, 7);

                    return;
                }

                case 34: {
                    advanceScript();

                    Sprite sa;
                    if ((sa = findActorById(S[2])).type == -1 || sa.type == 7) {
                        sa = hero;
                    }

                    if (S[1] == 0) {
                        sa.customDrawn = true;
                        sa.effectTotal = S[3] + S[4];
                        try {
                            // If image creation throws, battleState may still be null, and the
                            // dereference below then fails.
                            background = Image.createImage(sa.width, sa.height);
                            activeGraphics = background.getGraphics();
                            battleState = new AssetLoader(background);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        sa.effectStep = S[4];
                        battleState.layer = S[5];
                        AssetLoader.setMode(S[6]);
                    } else {
                        if (background != null) {
                            background = null;
                        }
                        if (battleState != null) {
                            battleState = null;
                        }
                        if (activeGraphics != null) {
                            activeGraphics = null;
                        }

                        sa.customDrawn = false;
                    }
                    return;
                }

                case 23: {
                    advanceScript();

                    isEventBattle = false;

                    savedHeroX = hero.x;
                    savedHeroY = hero.y;

                    savedSpriteX = new int[spriteCount];
                    savedSpriteBaseY = new int[spriteCount];
                    for (int i = 0; i < spriteCount; i++) {
                        savedSpriteX[i] = sprites[i].x;
                        savedSpriteBaseY[i] = sprites[i].baseY;
                    }

                    animationFrame = hero.getState();

                    battleId = S[1];
                    battleFlag = S[2];
                    enemyCount = S[3];
                    
                    enemyTypes = new int[S[3]];
                    enemyLevels = new int[S[3]];

                    for (int i = 0; i < S[3]; i++) {
                        enemyTypes[i] = S[i + 4];
                    }
                    for (int i = 0; i < enemyCount; i++) {
                        enemyLevels[i] = S[i + 7];
                    }

                    // A battle already in progress takes a new turn instead of opening the battle
                    // scene again.
                    if (inBattle) {
                        advanceTurn();
                        return;
                    }

                    // Battle flag 0 sets flag 16 on the hero's attached sprite before the scene
                    // starts.
                    if (battleFlag == 0) hero.attached.setFlag(16, true);

                    Main.gameEngine.startScene((byte) 28, 7);

                    return;
                }

                case 26:
                    advanceScript();
                    return;

                case 12:
                    if (!inBattle) {
                        int music = S[1];
                        // Music stops in both branches. Only with S[2] == 0 is track S[1] then
                        // played, with a loop count of -1. During battle the battle music is left
                        // alone.
                        if (S[2] == 0) {
                            pauseSound();
                            playSound(music, -1);
                        } else {
                            pauseSound();
                        }
                    }
                    advanceScript();
                    return;

                case 9:
                    if (openQuest(S[1])) {
                        advanceScript();
                    }
                    return;

                case 16: {

                    Sprite sprite;
                    if ((sprite = findActorById(S[1])).type == -1 || sprite.type == 7) {
                        sprite = hero;
                    }
                    if (isInputLocked) {
                        // baseY follows the new y so later bobbing or restore logic starts from
                        // the placed position.
                        sprite.x = S[2];
                        sprite.y = S[3];
                        sprite.baseY = sprite.y;
                        isInputLocked = false;
                        return;
                    }
                    advanceScript();
                    return;
                }

                case 22:
                    if (isInputLocked) {
                        showHintImage(S[1], S[2] == 0, readString(S[3]));
                        isInputLocked = false;
                        return;
                    }

                    if (isHintDone) {
                        advanceScript();
                    }
                    return;

                case 10:
                    advanceScript();
                    return;

                case 27:
                    advanceScript();
                    return;

                case 7:
                    if (isInputLocked) {
                        startFade(S[1]);
                        if (S[1] == 0) {
                            showTimedMessage(texts[currentStage]);
                        }
                        isInputLocked = false;
                        return;
                    }
                    if (isFadeDone) {
                        advanceScript();
                    }
                    return;

                case 39:
                    // Starts the wipe but never clears the lock or advances, so it restarts every
                    // frame until something else moves the script.
                    if (isInputLocked) {
                        startScreenWipe(S[1]);
                    }
                    return;

                case 43:
                    if (isInputLocked) {
                        showEffect(S[1]);
                        isInputLocked = false;
                        return;
                    }
                    advanceScript();
                    return;

                // Grants the stars and advances in the same frame, with no wait.
                case 45:
                    addStars(0, S[1]);
                    isInputLocked = false;
                    advanceScript();
                    return;

                case 33:
                    advanceScript();
                    return;
                case 44:
                    if (isInputLocked) {
                        showPopupAt(S[1], S[2]);
                        isInputLocked = false;
                    }
                    return;
                case 40:
                case 42:
                    return;

                case 8: {
                    short type = (short) S[1];
                    if (isInputLocked) {
                        switch (type) {
                        case 0:
                            startFlash(S[2]);
                            break;
                        case 2:
                            startBlink(S[2]);
                            break;
                        }

                        isInputLocked = false;
                        return;
                    }
                    switch (type) {
                    case 0:
                        if (isFlashDone) {
                            stopFlash();
                            advanceScript();
                        }
                        break;
                    case 1:
                        advanceScript();
                        return;
                    case 2:
                        if (isBlinkDone) {
                            stopBlink();
                            advanceScript();
                        }
                        break;
                    }
                    // Type 0 waits on the flash and type 2 on the blink. Type 1 advances at once,
                    // and any other type never advances.
                    break;
                }
                }
                return;
            }
        } else {
            return;
        }
    }

    // Reads the script table from sceneData and returns the offset after it
    private static int loadScript(int address) {
        if (address == 0) {
            return address + 1;
        }

        layerCount = readByte2(sceneData, address++);
        scripts = new short[layerCount][][];
        scriptIds = new short[layerCount];

        for (int i = 0; i < scripts.length; i++) {
            scriptIds[i] = readShort2(sceneData, address);
            address += 2;

            short commandCount = readShort2(sceneData, address);
            address += 2;

            scripts[i] = new short[commandCount][];

            for (int j = 0; j < commandCount; j++) {
                byte opcode = readByte2(sceneData, address++);
                // A stored count of 3 allocates 4 slots: the opcode at index 0 and operands at
                // 1..3.
                int length = readByte2(sceneData, address++) + 1; // +1 for opcode
                scripts[i][j] = new short[length];
                scripts[i][j][0] = (short) opcode;
                for (int k = 1; k < length; k++) {
                    scripts[i][j][k] = readShort2(sceneData, address);
                    address += 2;
                }
            }
        }
        return address;
    }

    /**
     * isInputLocked set to true makes the first command run its setup branch on its first tick.
     */
    public static void startScript(int scriptId, int ownerId) {
        scriptActive = true;
        scriptIndex = scriptId;
        commandIndex = 0;
        isInputLocked = true;
        scriptOwner = ownerId;
    }

    /**
     * -1 indexes mark no running script; updateScript checks scriptActive before touching them.
     */
    private static void resetScript() {
        scriptActive = false;
        commandIndex = -1;
        scriptIndex = -1;
        isInputLocked = false;
        scriptOwner = -1;
    }

    public static void updateScript() {
        if (!scriptActive) {
            return;
        }

        // Re-enters the current command every frame, which is how commands that wait on an effect
        // get polled.
        executeScriptCommand(scripts[scriptIndex][commandIndex]);
    }

    /**
     * Executes one script command. Commands -1 to 4 are flow control that finish within the call;
     * all other opcodes go to runScriptCommand, which may wait across frames.
     */
    private static void executeScriptCommand(short[] S) {
        switch (S[0]) {
        case -1:
            advanceScript();
            return;

        case 0:
            int var = S[1];
            int op = S[2];
            switch (S[3]) {
            case 0:
                flagBits[var] = computeShort(flagBits[var], op, S[4]);
                break;
            case 1:
                flagBits[var] = computeShort(flagBits[var], op, flagBits[S[5]]);
                break;
            }
            advanceScript();
            break;

        case 1:
            boolean ok = false;
            var = S[1];
            op = S[2];
            // The last operand of a conditional is the jump target. advanceScript increments
            // commandIndex afterwards, so execution resumes at the command just after jf.
            int jf = S[(S.length - 1)];
            switch (S[3]) {
            case 0:
                ok = compareByOp(flagBits[var], op, S[4]);
                break;
            case 1:
                ok = compareByOp(flagBits[var], op, flagBits[S[5]]);
                break;
            }
            if (ok) {
                advanceScript();
            } else {
                // Jumping sets the index one short of the target, since advanceScript adds one. A
                // jf of 5 continues at command 6.
                commandIndex = jf;
                advanceScript();
            }
            break;

        case 2:
            // Same off-by-one as the conditional: execution continues at S[1] + 1.
            commandIndex = S[1];
            advanceScript();
            break;

        case 3:
            advanceScript();
            return;

        case 4:
            // Does not advance the script; it stays on this command until something else moves
            // commandIndex.
            findActorById(scriptOwner).triggerEvent(S[1]);
            break;

        default:
            // Other commands
            runScriptCommand(S);
            break;
        }
    }

    private static void advanceScript() {
        // Set before stepping so the next command sees its first tick and runs its one-time setup
        // branch.
        isInputLocked = true;
        commandIndex++;
        // The last command of a script is never executed: reaching index length - 1 ends the
        // script instead, so every script must finish with a terminator entry. A three-command
        // script runs commands 0 and 1, then resets.
        if (commandIndex < scripts[scriptIndex].length - 1) {
            executeScriptCommand(scripts[scriptIndex][commandIndex]);
        } else {
            resetScript();
        }
    }
}
