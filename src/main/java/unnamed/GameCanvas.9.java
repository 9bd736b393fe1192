package unnamed;

import game.Main;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Message boxes, scrolling text, hints, fades, screen wipes, flashes, blinks, shaking,
// rewards, equipment, money and the item shop page.
public final class GameCanvas extends Canvas implements Runnable, GameConstants {
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int lineHeight;
    public static boolean running;
    public static boolean paused;
    public static Sprite playerSprite;
    public static Main midlet;
    public boolean repaintNeeded;
    public boolean started;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public boolean keyHeld;
    public boolean keyReleased;
    public static boolean inGame;
    public static boolean isDialogOpen;
    public static int currentStage;
    public static Hero[] heroes;
    public static Controller controller;
    public static int targetX;
    public static int targetY;
    public static int animationFrame;
    public static int gold;
    public static int mapIndex;
    public static Sprite cursorSprite;
    public boolean initialized;
    public short[] tileData;
    public static int cameraX;
    public static int cameraY;
    public static Effect effect;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileCount;
    public static int[] keyCodes;
    public static int[] keyTimes;
    public static boolean isLoading;
    public static boolean isSaved;
    public static String statusText;
    public boolean splashDone;
    public Image offscreen;
    public static int frameCounter;
    public static int tickCounter;
    public byte loadStep;
    public static boolean buyOpen;
    public static boolean isInputLocked;
    public static byte sceneId2;
    public static String[] textSources;
    public static char[][] textChunks;
    public static String textChunkString;
    public static final int TEXT_CHUNK_HALF;
    public static int textStart;
    public static int textEnd;
    public static int textCursor;
    public static boolean isTextFinished;
    public static final int BOX_HEIGHT;
    public static String captionText;
    public static int captionX;
    public static final int CAPTION_Y;
    public static boolean isNoticeShown;
    public static String[] noticeLines;
    public static boolean isMessageShown;
    public static String messageText;
    public static int messageTimer;
    public static boolean isMessageDone;
    public static boolean showsRewardIcon1;
    public static boolean showsRewardIcon2;
    public static int rewardIndex;
    public static int messageX;
    public static final int MESSAGE_BOX_HEIGHT;
    public static final int MESSAGE_BOX_Y;
    public static final int MESSAGE_TEXT_Y;
    public static boolean isTimedMessageShown;
    public static String timedMessageText;
    public static int timedMessageTimer;
    public static int timedMessageX;
    public static boolean isScrollShown;
    public static boolean isScrollDone;
    public static int scrollVisibleHeight;
    public static String[] scrollLines;
    public static int scrollLineCount;
    public static int scrollHeight;
    public static int scrollY;
    public static boolean isHintShown;
    public static String[] hintLines;
    public static int hintTimer;
    public static boolean isHintDone;
    public static boolean hintWrapped;
    public static Image hintImage;
    public static int hintTextY;
    public static int hintImageX;
    public static int hintImageY;
    public static boolean isFading;
    public static boolean isFadeDone;
    public static int fadeMode;
    public static int fadeLevel;
    public static boolean fadeFinishedFlag;
    public static boolean isWipeClosing;
    public static boolean isWipeOpening;
    public static boolean actionHeld;
    public static byte wipeHeight;
    public static boolean isFlagToggled;
    public static int flagValue;
    public static boolean hasPopup;
    public static Sprite popupWidget;
    public static boolean isFlashing;
    public static boolean isFlashDone;
    public static int flashTimer;
    public static int flashDuration;
    public static int blinkTimer;
    public static int blinkDuration;
    public static boolean isBlinking;
    public static boolean isBlinkDone;
    public static boolean isShaking;
    public static int shakeIndex;
    public static int shakeDuration;
    public static final int[] SHAKE_X;
    public static final int[] SHAKE_Y;
    public static String pendingMessage;
    public static int[][] itemCounts;
    public static int[] equippedSlots;
    public static boolean isReady;
    public int pageIndex;
    public static int[][] pageItems;
    public static int cursorIndex2;
    public static Quest[] levelNames;
    public static int popupX;
    public static int popupY;

    private static void nextTextChunk() {
        textCursor = 0;
        // The chunk buffer is allocated only to measure the step size: TEXT_CHUNK_HALF * 2
        // characters per chunk.
        textChunks[0] = new char[TEXT_CHUNK_HALF * 2];
        textStart = textEnd;
        textEnd += textChunks[0].length;
        // Clamping to the source length marks the last chunk; sources 0, 1 and 3 are all cut over
        // the same range, so they must be at least as long as source 0.
        if (textEnd >= textSources[0].length()) {
            textEnd = textSources[0].length();
            isTextFinished = true;
        }
        // This replaces the sized buffer, so the chunk length is textEnd - textStart, which is
        // shorter than the step on the final chunk.
        textChunks[0] = textSources[0].substring(textStart, textEnd).toCharArray();
        textChunks[1] = textSources[1].substring(textStart, textEnd).toCharArray();
        textChunkString = textSources[3].substring(textStart, textEnd);
    }

    private static void drawColoredChar(final Graphics graphics, final char ch, final int x, final int y, final int color) {
        graphics.setColor(color);
        graphics.drawChar(ch, x, y, 20);
    }

    // Draws black text with a one-pixel white outline.
    public static void drawOutlinedString(final Graphics graphics, final String text, final int x, final int y) {
        // The text is drawn four times in white, offset by one pixel in each direction, and then
        // once in black on top; the order matters because the last pass must cover the centre.
        graphics.setColor(16777215);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(0);
        graphics.drawString(text, x, y, 20);
    }

    private static void drawCaption(final Graphics graphics) {
        drawOutlinedString(graphics, captionText, captionX, CAPTION_Y);
    }

    private static void showNotice(final String s) {
        isNoticeShown = true;
        noticeLines = wrapText(s, font, 166, '~');
        resetKeyState();
    }

    private static void hideNotice() {
        isNoticeShown = false;
        noticeLines = null;
        controller.setMode(0);
    }

    private static void drawNotice(final Graphics graphics) {
        // The box holds one extra line for the confirm prompt and 5 pixels of padding above and
        // below, and it is centred on y = 104, half of the 208-pixel screen.
        final int boxHeight = lineHeight * (noticeLines.length + 1) + 10;
        final int boxY = 104 - boxHeight / 2;
        drawBevelBox(graphics, 0, boxY, 176, boxHeight, 3);
        for (int i = 0; i < noticeLines.length; ++i) {
            // The shift binds looser than the subtraction, so this is (176 - width) / 2, which
            // centres the line.
            final int lineX = 176 - font.stringWidth(noticeLines[i]) >> 1;
            drawOutlinedString(graphics, noticeLines[i], lineX, boxY + 5 + i * lineHeight);
        }
        drawOutlinedString(graphics, "\u1ea4n X\u00e1c Nh\u1eadn \u0110\u1ec3 Ti\u1ebfp T\u1ee5c",
                176 - font.stringWidth("\u1ea4n X\u00e1c Nh\u1eadn \u0110\u1ec3 Ti\u1ebfp T\u1ee5c") >> 1,
                boxY + 5 + noticeLines.length * lineHeight);
    }

    private static void updateNotice() {
        // Key mask 144 is the confirm input used by every dialog here; the key state is cleared
        // after closing so that the same press is not seen again.
        if (isKeyPressed(144)) {
            hideNotice();
            resetKeyState();
        }
    }

    public static void showMessage(final String text) {
        isMessageShown = true;
        messageText = text;
        isMessageDone = false;
        messageTimer = 0;
        // Centred horizontally; text wider than 176 pixels gives a negative x and is cut off at
        // both sides.
        messageX = (176 - font.stringWidth(text)) / 2;
        resetKeyState();
    }

    private static void hideMessage() {
        isMessageShown = false;
        messageText = null;
        isMessageDone = true;
        showsRewardIcon2 = false;
        showsRewardIcon1 = false;
        messageTimer = 0;
    }

    private static void drawMessage(final Graphics graphics) {
        drawBevelBox(graphics, 0, GameCanvas.MESSAGE_BOX_Y, 176, GameCanvas.MESSAGE_BOX_HEIGHT, 3);
        // When a reward icon is shown the text is skipped and the icon takes its place; the
        // frame-55 backdrop is drawn first so the item frame lands on top of it.
        if (!showsRewardIcon1 && !showsRewardIcon2) {
            drawOutlinedString(graphics, messageText, messageX, GameCanvas.MESSAGE_TEXT_Y);
        }
        if (showsRewardIcon1) {
            SpriteSheet.drawFrame(graphics, 0, SpriteSheet.frames[55], 88, GameCanvas.MESSAGE_TEXT_Y + 2, 24);
            SpriteSheet.drawFrame(graphics, 0, GameData.equipmentFrames[rewardIndex], 88, GameCanvas.MESSAGE_TEXT_Y + 2, 20);
        }
        if (showsRewardIcon2) {
            SpriteSheet.drawFrame(graphics, 0, SpriteSheet.frames[55], 88, GameCanvas.MESSAGE_TEXT_Y + 2, 24);
            SpriteSheet.drawFrame(graphics, 0, GameData.consumableFrames[rewardIndex], 88, GameCanvas.MESSAGE_TEXT_Y + 2, 20);
        }
    }

    private static void updateMessage() {
        if (isKeyPressed(144)) {
            resetKeyState();
            hideMessage();
            return;
        }
        // The post-increment compares before counting, so the message closes on the 32nd update
        // without a key press.
        if (messageTimer++ > 30) {
            hideMessage();
        }
    }

    private static void showTimedMessage(final String timedMessageText) {
        isTimedMessageShown = true;
        GameCanvas.timedMessageText = timedMessageText;
        timedMessageTimer = 0;
        timedMessageX = (176 - font.stringWidth(timedMessageText)) / 2;
        resetKeyState();
    }

    private static void hideTimedMessage() {
        isTimedMessageShown = false;
        GameCanvas.timedMessageText = null;
        showsRewardIcon1 = false;
        showsRewardIcon2 = false;
        timedMessageTimer = 0;
    }

    private static void drawTimedMessage(final Graphics graphics) {
        // The box hugs the text with 10 pixels on each side and sits at the top of the screen.
        drawBevelBox(graphics, timedMessageX - 10, 0, GameCanvas.font.stringWidth(GameCanvas.timedMessageText) + 20, GameCanvas.BOX_HEIGHT, 3);
        if (!showsRewardIcon1 && !showsRewardIcon2) {
            drawOutlinedString(graphics, GameCanvas.timedMessageText, timedMessageX, 5);
        }
        if (showsRewardIcon1) {
            // The icons are placed at the message-box text position, not inside this top box.
            SpriteSheet.drawFrame(graphics, 0, SpriteSheet.frames[55], 88, GameCanvas.MESSAGE_TEXT_Y + 2, 24);
            SpriteSheet.drawFrame(graphics, 0, GameData.equipmentFrames[rewardIndex], 88, GameCanvas.MESSAGE_TEXT_Y + 2, 20);
        }
        if (showsRewardIcon2) {
            SpriteSheet.drawFrame(graphics, 0, SpriteSheet.frames[55], 88, GameCanvas.MESSAGE_TEXT_Y + 2, 24);
            SpriteSheet.drawFrame(graphics, 0, GameData.consumableFrames[rewardIndex], 88, GameCanvas.MESSAGE_TEXT_Y + 2, 20);
        }
        // Drawing advances the timer, so the message lasts about 47 drawn frames no matter how
        // often update runs.
        if (timedMessageTimer++ > 45) {
            hideTimedMessage();
        }
    }

    private static void showScrollText(final String s) {
        GameCanvas.scrollLines = wrapText(s, GameCanvas.font, 150, '^');
        // Each line takes lineHeight + 2 pixels; the block is centred on the 208-pixel screen and
        // then lifted by 25 pixels.
        GameCanvas.scrollY = (208 - GameCanvas.scrollLines.length * (GameCanvas.lineHeight + 2) >> 1) - 25;
        GameCanvas.scrollHeight = GameCanvas.scrollLines.length * (GameCanvas.lineHeight + 2);
        scrollLineCount = GameCanvas.scrollLines.length;
        scrollVisibleHeight = 0;
        isScrollShown = true;
        isScrollDone = false;
        resetKeyState();
    }

    private static void hideScrollText() {
        isScrollShown = false;
        isScrollDone = true;
        scrollVisibleHeight = 0;
        GameCanvas.scrollLines = null;
        GameCanvas.scrollY = 0;
    }

    private static void drawScrollText(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(16777215);
        // The clip shows only the first scrollVisibleHeight pixels of the block, so raising that
        // height one pixel per update reveals the text line by line.
        graphics.setClip(0, GameCanvas.scrollY, 176, GameCanvas.scrollVisibleHeight);
        for (int i = 0; i < GameCanvas.scrollLineCount; ++i) {
            graphics.drawString(GameCanvas.scrollLines[i], 12, GameCanvas.scrollY + (GameCanvas.lineHeight + 2) * i, 0);
        }
        graphics.setClip(0, 0, 176, 208);
    }

    private static void updateScrollText() {
        if (isKeyPressed(144)) {
            // The first confirm shows all of the text at once; only a second confirm marks the
            // scroll as done.
            if (GameCanvas.scrollVisibleHeight < GameCanvas.scrollHeight) {
                GameCanvas.scrollVisibleHeight = GameCanvas.scrollHeight;
            }
            else {
                isScrollDone = true;
            }
            resetKeyState();
            return;
        }
        if (GameCanvas.scrollVisibleHeight < GameCanvas.scrollHeight) {
            ++GameCanvas.scrollVisibleHeight;
        }
    }

    private static void showHintImage(final int n, final boolean isHintWrapped, final String s) {
        isHintShown = true;
        isHintDone = false;
        // n == -1 means text only; in that case hintImage keeps whatever value it had before.
        if (n != -1) {
            GameCanvas.hintImage = null;
            try {
                GameCanvas.hintImage = Image.createImage("/hint" + n + ".png");
            }
            catch (IOException ex) {}
            if (GameCanvas.hintImage != null) {
                GameCanvas.hintImageX = 176 - GameCanvas.hintImage.getWidth() >> 1;
                GameCanvas.hintImageY = 208 - GameCanvas.hintImage.getHeight() >> 1;
            }
        }
        hintWrapped = isHintWrapped;
        if (hintWrapped) {
            GameCanvas.hintLines = wrapText(s, GameCanvas.font, 150, '^');
            if (GameCanvas.hintImage != null) {
                // The wrapped text starts 5 pixels under the image, or is centred vertically when
                // there is no image.
                GameCanvas.hintTextY = GameCanvas.hintImageY + GameCanvas.hintImage.getHeight() + 5;
            }
            else {
                GameCanvas.hintTextY = 208 - GameCanvas.hintLines.length * (GameCanvas.lineHeight + 2) >> 1;
            }
        }
    }

    private static void hideHint() {
        // A fade that finished on black is reset so that the next screen is not hidden behind it.
        if (fadeLevel >= 10) {
            fadeLevel = 0;
        }
        GameCanvas.hintImage = null;
        GameCanvas.hintTextY = (GameCanvas.hintImageX = (GameCanvas.hintImageY = 0));
        GameCanvas.hintLines = null;
        isHintDone = true;
        isHintShown = false;
        // Scene 14 ends the game session: the party is dropped and scene 4 starts once the hint
        // closes.
        if (sceneId2 == 14) {
            GameCanvas.heroes = null;
            inGame = false;
            isDialogOpen = false;
            getGameCanvas().startScene((byte)4, 6);
        }
    }

    private static void drawHint(final Graphics graphics) {
        fillScreen(graphics, 0);
        if (GameCanvas.hintImage != null) {
            graphics.drawImage(GameCanvas.hintImage, GameCanvas.hintImageX, GameCanvas.hintImageY, 20);
        }
        if (hintWrapped) {
            graphics.setColor(16777215);
            for (int i = 0; i < GameCanvas.hintLines.length; ++i) {
                graphics.drawString(GameCanvas.hintLines[i], 10, GameCanvas.hintTextY + (GameCanvas.lineHeight + 2) * i, 20);
            }
        }
        ++GameCanvas.hintTimer;
        // The hint closes on its own after 60 drawn frames; a key press can close it early, but
        // only after 20 frames.
        if (GameCanvas.hintTimer > 60) {
            hideHint();
        }
    }

    private static void updateHint() {
        if (GameCanvas.hintTimer > 20 && isKeyPressed(144)) {
            hideHint();
        }
    }

    private static void resetFade() {
        fadeMode = -1;
        fadeLevel = 0;
        isFading = true;
        isFadeDone = false;
    }

    // Odd modes fade to black, even modes fade back in.
    private static void startFade(final int fadeMode) {
        if (fadeMode == 0) {
            fadeFinishedFlag = false;
        }
        GameCanvas.fadeMode = fadeMode;
        fadeLevel = 10;
        // The fade level counts 0 to 10; fading out starts at 0 and climbs, fading in starts at 10
        // and falls.
        if (fadeMode % 2 == 1) {
            fadeLevel = 0;
        }
        isFading = true;
        isFadeDone = false;
    }

    private static void updateFade() {
        if (isFading) {
            if (GameCanvas.fadeMode % 2 == 1) {
                ++fadeLevel;
                if (fadeLevel >= 10) {
                    isFadeDone = true;
                    isFading = false;
                    fadeLevel = 10;
                    // This flag is cleared only when startFade(0) is called, so it records that a
                    // fade to black has finished since then.
                    fadeFinishedFlag = true;
                }
            }
            else {
                --fadeLevel;
                if (fadeLevel < 0) {
                    isFadeDone = true;
                    isFading = false;
                    fadeLevel = 0;
                }
            }
        }
    }

    // Fills a 13x11 grid of growing black tiles in 16.16 fixed point; tiles further down and right grow faster.
    private static void drawFade2(final Graphics graphics) {
        if (GameCanvas.fadeMode == -1) {
            return;
        }
        graphics.setColor(0);
        // The fade level becomes a 16.16 fraction; for example, level 5 gives 32768, which is one
        // half.
        final int n = Math.min(GameCanvas.fadeLevel * 65536 / 10, 65536);
        if (!isFadeDone) {
            for (int i = 0; i < 11; ++i) {
                for (int j = 0; j < 13; ++j) {
                    // The column and row edges come from integer division, so the tiles tile the
                    // full 176 x 208 screen with no gaps even though the sizes differ by a pixel.
                    final int n2 = j * 176 / 13;
                    final int n3 = i * 208 / 11;
                    final int n4 = (j + 1) * 176 / 13 - n2;
                    final int n5 = (i + 1) * 208 / 11 - n3;
                    // The growth bonus is 2 * n * i * j / 64; for the bottom-right tile, i = 10
                    // and j = 12, so it is 3.75 n, and that tile fills completely once n reaches
                    // about a fifth of the range.
                    final int min = Math.min(n + 2 * n * (i * j) / 64, 65536);
                    graphics.fillRect(n2 + 0, n3 + 0, n4 * min / 65536, n5 * min / 65536);
                }
            }
        }
        else if (GameCanvas.fadeMode % 2 == 1) {
            graphics.fillRect(0, 0, 176, 208);
        }
    }

    private static void startScreenWipe(final int n) {
        switch (n) {
            case 0: {
                actionHeld = true;
                isWipeClosing = true;
                wipeHeight = 0;
                break;
            }
            case 1: {
                isWipeOpening = true;
                break;
            }
        }
        // Both wipe kinds unlock input.
        isInputLocked = false;
    }

    // Letterbox bars that slide in to 36 pixels and back out.
    private static void drawScreenWipe(final Graphics graphics) {
        resetClip(graphics);
        graphics.setColor(0);
        if (isWipeClosing) {
            graphics.fillRect(0, 0, 176, GameCanvas.wipeHeight);
            graphics.fillRect(0, 208 - GameCanvas.wipeHeight, 176, GameCanvas.wipeHeight);
            // The bars grow by 3 pixels per frame, and the test is for exact equality, so the
            // 36-pixel stop depends on starting from a multiple of 3; 12 frames takes the height
            // from 0 to 36.
            GameCanvas.wipeHeight += 3;
            if (GameCanvas.wipeHeight == 36) {
                isWipeClosing = false;
                // The script moves on only once the bars are fully closed or fully open.
                advanceScript();
            }
        }
        else if (isWipeOpening) {
            graphics.fillRect(0, 0, 176, GameCanvas.wipeHeight);
            graphics.fillRect(0, 208 - GameCanvas.wipeHeight, 176, GameCanvas.wipeHeight);
            GameCanvas.wipeHeight -= 3;
            if (GameCanvas.wipeHeight == 0) {
                isWipeOpening = false;
                actionHeld = false;
                advanceScript();
            }
        }
        else {
            graphics.fillRect(0, 0, 176, GameCanvas.wipeHeight);
            // Between the two wipes the bottom bar is held at its full 36 pixels.
            graphics.fillRect(0, 172, 176, 36);
        }
    }

    private static void pulseFlag(final int n) {
        // Each call toggles the flag, and the value is stored only on the call that turns it on.
        if (!isFlagToggled) {
            isFlagToggled = true;
            GameCanvas.flagValue = n;
        }
        else {
            isFlagToggled = false;
        }
    }

    private static void showPopupAt(final int n, final int n2) {
        GameCanvas.popupWidget = new Sprite();
        // The Sprite made on the line above is replaced at once; the popup is placed relative to
        // the screen centre (88, 104).
        GameCanvas.popupWidget = createActor(n, n2, false);
        GameCanvas.popupWidget.x = 88 + GameCanvas.popupX;
        GameCanvas.popupWidget.y = 104 + GameCanvas.popupY;
        hasPopup = true;
    }

    private static void startFlash(final int flashDuration) {
        isFlashing = true;
        isFlashDone = false;
        GameCanvas.flashTimer = 0;
        GameCanvas.flashDuration = flashDuration;
    }

    private static void stopFlash() {
        isFlashing = false;
        isFlashDone = true;
        GameCanvas.flashTimer = -1;
        GameCanvas.flashDuration = -1;
    }

    private static void drawFlash(final Graphics graphics) {
        // The screen flashes white on odd frames, so it alternates every other frame.
        if (GameCanvas.flashTimer % 2 != 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 208);
        }
        // This only marks the flash done; the flag is cleared by stopFlash.
        if (GameCanvas.flashTimer++ > GameCanvas.flashDuration) {
            isFlashDone = true;
        }
    }

    private static void startBlink(final int blinkDuration) {
        isBlinking = true;
        isBlinkDone = false;
        GameCanvas.blinkTimer = 0;
        GameCanvas.blinkDuration = blinkDuration;
    }

    private static void stopBlink() {
        isBlinking = false;
        isBlinkDone = true;
        GameCanvas.blinkTimer = -1;
        GameCanvas.blinkDuration = -1;
    }

    private static void updateBlink() {
        if (GameCanvas.blinkTimer++ > GameCanvas.blinkDuration) {
            isBlinkDone = true;
        }
    }

    public static void startShake(final int shakeDuration) {
        isShaking = true;
        GameCanvas.shakeIndex = 0;
        GameCanvas.shakeDuration = shakeDuration;
    }

    public static void stopShake() {
        isShaking = false;
        GameCanvas.shakeIndex = -1;
        GameCanvas.shakeDuration = -1;
    }

    private static void applyShake(final Graphics graphics) {
        // The offset alternates between the first two entries of SHAKE_X and SHAKE_Y each frame.
        graphics.translate(GameCanvas.SHAKE_X[GameCanvas.shakeIndex % 2], GameCanvas.SHAKE_Y[GameCanvas.shakeIndex % 2]);
        if (GameCanvas.shakeIndex++ > GameCanvas.shakeDuration) {
            graphics.translate(0, 0);
        }
    }

    private static boolean openQuest(final int n) {
        pendingMessage = GameCanvas.levelNames[n].title;
        // The quest title is kept in pendingMessage for the screen that follows.
        showMessage("\u0110\u1ed5i M\u1edbi Nhi\u1ec7m V\u1ee5,0 \u0110\u1ec3 Xem.");
        return true;
    }

    private static void openScreen(final int currentStage, final int targetX, final int targetY, final int animationFrame) {
        GameCanvas.currentStage = currentStage;
        GameCanvas.targetX = targetX;
        GameCanvas.targetY = targetY;
        GameCanvas.animationFrame = animationFrame;
        Main.gameEngine.startScene((byte)10, 7);
    }

    // Kind 0 adds to a consumable's count, kind 1 puts an equipment item into the first free slot.
    public static boolean grantReward(final int n, final int rewardIndex, final int n2, final boolean b) {
        GameCanvas.rewardIndex = rewardIndex;
        switch (n) {
            case 0: {
                if (b) {
                    showsRewardIcon2 = true;
                    showMessage("\u0110\u1ea1t \u0110\u01b0\u1ee3c");
                }
                final int[] array = itemCounts[rewardIndex];
                final int n3 = 1;
                // Index 1 of an itemCounts row holds the count; index 0 holds the consumable id,
                // as removeItem uses it.
                array[n3] += n2;
                break;
            }
            case 1: {
                if (b) {
                    showsRewardIcon1 = true;
                    showMessage("\u0110\u1ea1t \u0110\u01b0\u1ee3c");
                }
                // equippedSlots is the bag of equipment, where -1 marks an empty slot; when the
                // bag is full the item is dropped without notice, but the method still returns
                // true.
                for (int i = 0; i < GameCanvas.equippedSlots.length; ++i) {
                    if (GameCanvas.equippedSlots[i] == -1) {
                        GameCanvas.equippedSlots[i] = rewardIndex;
                        return true;
                    }
                }
                return true;
            }
        }
        return true;
    }

    // Puts item n3 into slot n2 of hero n, swapping any item already there back into the bag and moving the stat bonuses.
    private static void equipItem(final int n, final int n2, final int n3) {
        // An empty hero slot takes the item, and its bag entry is then cleared and the bag
        // compacted.
        if (GameCanvas.heroes[n].equipment[n2] == -1) {
            GameCanvas.heroes[n].equipment[n2] = n3;
            for (int i = 0; i < GameCanvas.equippedSlots.length; ++i) {
                if (GameCanvas.equippedSlots[i] == n3) {
                    clearSlot(1, i);
                    break;
                }
            }
        }
        else {
            // If the item is not found in the bag, j stays 0, so the bonuses of item 0 are taken
            // away even though nothing was swapped.
            int j = 0;
            for (int k = 0; k < GameCanvas.equippedSlots.length; ++k) {
                if (GameCanvas.equippedSlots[k] == n3) {
                    j = GameCanvas.heroes[n].equipment[n2];
                    GameCanvas.equippedSlots[k] = GameCanvas.heroes[n].equipment[n2];
                    GameCanvas.heroes[n].equipment[n2] = n3;
                    break;
                }
            }
            // Slots 0 to 2 give the four base stats from columns 4 to 7; other slots give one
            // stat, chosen by column 8, in the amount held in column 9.
            switch (n2) {
                case 0:
                case 1:
                case 2: {
                    final Hero[] array = GameCanvas.heroes;
                    final int n4 = n;
                    array[n4].attack -= GameData.items[j][4];
                    final Hero[] array2 = GameCanvas.heroes;
                    final int n5 = n;
                    array2[n5].defense -= GameData.items[j][5];
                    final Hero[] array3 = GameCanvas.heroes;
                    final int n6 = n;
                    array3[n6].magic -= GameData.items[j][6];
                    final Hero[] array4 = GameCanvas.heroes;
                    final int n7 = n;
                    array4[n7].speed -= GameData.items[j][7];
                    break;
                }
                default: {
                    switch (GameData.items[j][8]) {
                        case 0: {
                            final Hero[] array5 = GameCanvas.heroes;
                            final int n8 = n;
                            array5[n8].attack -= GameData.items[j][9];
                            break;
                        }
                        case 1: {
                            final Hero[] array6 = GameCanvas.heroes;
                            final int n9 = n;
                            array6[n9].defense -= GameData.items[j][9];
                            break;
                        }
                        case 2: {
                            final Hero[] array7 = GameCanvas.heroes;
                            final int n10 = n;
                            array7[n10].hitRate -= GameData.items[j][9];
                            break;
                        }
                        case 3: {
                            final Hero[] array8 = GameCanvas.heroes;
                            final int n11 = n;
                            array8[n11].evasion -= GameData.items[j][9];
                            break;
                        }
                        case 4: {
                            final Hero[] array9 = GameCanvas.heroes;
                            final int n12 = n;
                            array9[n12].critical -= GameData.items[j][9];
                            break;
                        }
                        case 5: {
                            final Hero[] array10 = GameCanvas.heroes;
                            final int n13 = n;
                            array10[n13].maxHp -= GameData.items[j][9];
                            break;
                        }
                    }
                    break;
                }
            }
        }
        // The new item's bonuses are always added, using the same column layout that was used for
        // the removal.
        switch (n2) {
            case 0:
            case 1:
            case 2: {
                final Hero[] array11 = GameCanvas.heroes;
                final int n14 = n;
                array11[n14].attack += GameData.items[n3][4];
                final Hero[] array12 = GameCanvas.heroes;
                final int n15 = n;
                array12[n15].defense += GameData.items[n3][5];
                final Hero[] array13 = GameCanvas.heroes;
                final int n16 = n;
                array13[n16].magic += GameData.items[n3][6];
                final Hero[] array14 = GameCanvas.heroes;
                final int n17 = n;
                array14[n17].speed += GameData.items[n3][7];
                break;
            }
            default: {
                switch (GameData.items[n3][8]) {
                    case 0: {
                        final Hero[] array15 = GameCanvas.heroes;
                        final int n18 = n;
                        array15[n18].attack += GameData.items[n3][9];
                        break;
                    }
                    case 1: {
                        final Hero[] array16 = GameCanvas.heroes;
                        final int n19 = n;
                        array16[n19].defense += GameData.items[n3][9];
                        break;
                    }
                    case 2: {
                        final Hero[] array17 = GameCanvas.heroes;
                        final int n20 = n;
                        array17[n20].hitRate += GameData.items[n3][9];
                        break;
                    }
                    case 3: {
                        final Hero[] array18 = GameCanvas.heroes;
                        final int n21 = n;
                        array18[n21].evasion += GameData.items[n3][9];
                        break;
                    }
                    case 4: {
                        final Hero[] array19 = GameCanvas.heroes;
                        final int n22 = n;
                        array19[n22].critical += GameData.items[n3][9];
                        break;
                    }
                    case 5: {
                        final Hero[] array20 = GameCanvas.heroes;
                        final int n23 = n;
                        array20[n23].maxHp += GameData.items[n3][9];
                        break;
                    }
                }
                break;
            }
        }
    }

    private static void clearSlot(final int n, final int n2) {
        switch (n) {
            case 0: {
                GameCanvas.itemCounts[n2][1] = 0;
                break;
            }
            case 1: {
                GameCanvas.equippedSlots[n2] = -1;
                compactSlots(1);
                break;
            }
        }
    }

    // Sells the item in the given slot.
    private static void removeItem(final int n, final int n2) {
        switch (n) {
            case 0: {
                // Column 7 of a consumable is the unit price, so the whole stack is sold; for
                // example, 3 items at 20 gold each give 60 gold.
                addMoney(GameData.consumables[GameCanvas.itemCounts[n2][0]][7] * GameCanvas.itemCounts[n2][1], false);
                GameCanvas.itemCounts[n2][1] = 0;
                break;
            }
            case 1: {
                // Column 11 is the sell price of the equipment item.
                addMoney(GameData.items[GameCanvas.equippedSlots[n2]][11], false);
                GameCanvas.equippedSlots[n2] = -1;
                compactSlots(1);
                break;
            }
        }
    }

    // Moves a bag item one step left into an empty slot in front of it.
    private static void compactSlots(final int n) {
        switch (n) {
            case 0: {
                break;
            }
            case 1: {
                // This is a single forward pass, so one hole closes completely, but after a run of
                // holes later items move only one step each.
                for (int i = 0; i < GameCanvas.equippedSlots.length - 1; ++i) {
                    if (GameCanvas.equippedSlots[i] == -1 && GameCanvas.equippedSlots[i + 1] != -1) {
                        GameCanvas.equippedSlots[i] = GameCanvas.equippedSlots[i + 1];
                        GameCanvas.equippedSlots[i + 1] = -1;
                    }
                }
                break;
            }
        }
    }

    private static void addExperience(final int n, final boolean b) {
        if (b && n != 0) {
            postMessage("\u0110\u1ea1t \u0110\u01b0\u1ee3c Kinh Nghi\u1ec7m" + n);
        }
        for (int i = 0; i < GameCanvas.heroes.length; ++i) {
            if (GameCanvas.heroes[i] != null) {
                final Hero[] array = GameCanvas.heroes;
                final int n2 = i;
                array[n2].experience += n;
                // Experience above the threshold carries over, and any number of levels can be
                // gained at once; each level adds a star.
                while (GameCanvas.heroes[i].experience >= GameCanvas.heroes[i].experienceToNext) {
                    final Hero[] array2 = GameCanvas.heroes;
                    final int n3 = i;
                    array2[n3].experience -= GameCanvas.heroes[i].experienceToNext;
                    addStars(i, 1);
                }
            }
        }
    }

    public static void addMoney(final int n, final boolean b) {
        // A charge that would make gold negative is refused as a whole, and gold is left
        // unchanged.
        if (n < 0) {
            if (GameCanvas.gold + n < 0) {
                onInsufficientMoney();
                postMessage("Ti\u1ec1n Ch\u01b0a \u0110\u1ee7");
                return;
            }
            GameCanvas.gold += n;
        }
        else {
            GameCanvas.gold += n;
            // Income is capped at 9999999; the check for a negative total covers int overflow.
            if (GameCanvas.gold > 9999999) {
                GameCanvas.gold = 9999999;
            }
            if (GameCanvas.gold < 0) {
                GameCanvas.gold = 0;
            }
            if (b && n != 0) {
                postMessage("\u0110\u1ea1t \u0110\u01b0\u1ee3c Ti\u1ec1n" + n);
            }
        }
    }

    private static void markReady() {
        isReady = true;
    }

    private void openPage(final int pageIndex) {
        isReady = false;
        cursorIndex2 = 0;
        this.pageIndex = pageIndex;
        startScene((byte)27, 4);
        resetKeyState();
    }

    private void closePage() {
        markReady();
        cursorIndex2 = 0;
        startScene((byte)10, 2);
        resetKeyState();
    }

    // Shop page: a 5x4 grid of items, the details of the selected one, and the buy confirmation box.
    private void drawItemGrid(final Graphics graphics) {
        paintPartyMenu(graphics, 2, true);
        drawBevelBox(graphics, 2, 45, 172, 160, 2);
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 5; ++j) {
                drawBevelBox(graphics, 8 + j * 30, 49 + i * 27, 24, 24, 4);
                if (j + i * 5 < GameCanvas.pageItems[this.pageIndex].length) {
                    drawTile(graphics, GameData.items[GameCanvas.pageItems[this.pageIndex][j + i * 5]][12], getCachedImage(67), 8 + j * 30 + 1, 49 + i * 27 + 1, 0, 20, 22, 22);
                }
                if (GameCanvas.cursorIndex2 == j + i * 5) {
                    drawCornerMarks(graphics, 5 + j * 30, 46 + i * 27, 30, 30);
                }
            }
        }
        drawBevelBox(graphics, 6, 158, 164, 45, 3);
        int n = 0;
        if (GameCanvas.cursorIndex2 < GameCanvas.pageItems[this.pageIndex].length) {
            drawItemDetails(graphics, GameCanvas.pageItems[this.pageIndex][GameCanvas.cursorIndex2], 6, 158, 164);
        }
        if (GameCanvas.buyOpen) {
            drawBevelBox(graphics, 28, 44, 120, 120, -1);
            graphics.setColor(16777215);
            graphics.drawString("C\u00f3 Mua?", 43, 59, 20);
            SpriteSheet.drawFrame(graphics, 0, SpriteSheet.frames[43], 43, 109, 20);
            // Each glyph in the digit strip is 55 / 11 = 5 pixels wide.
            drawDigits(graphics, getCachedImage(57), String.valueOf(GameData.items[GameCanvas.pageItems[this.pageIndex][GameCanvas.cursorIndex2]][10]), "1234567890/", 79, 111, 55 / "1234567890/".length(),
                    7, 20, n, String.valueOf(GameData.items[GameCanvas.pageItems[this.pageIndex][GameCanvas.cursorIndex2]][10]).length());
            drawGoldPanel(graphics, 88, 144);
            graphics.drawString("C\u00f3", 43, 149, 36);
            graphics.drawString("Kh\u00f4ng", 133, 149, 40);
        }
    }

    private void updateItemPage() {
        if (GameCanvas.buyOpen) {
            if (isKeyPressed(64)) {
                GameCanvas.buyOpen = false;
                return;
            }
            if (isKeyPressed(176)) {
                // A full bag is detected when the last of 20 slots, index 19, is occupied, which
                // relies on the bag being kept packed to the left.
                if (GameCanvas.equippedSlots[19] != -1) {
                    postMessage("T\u00fai \u0110\u1ed3 \u0110\u00e3 \u0110\u1ea7y");
                }
                else if (GameData.items[GameCanvas.pageItems[this.pageIndex][GameCanvas.cursorIndex2]][10] <= GameCanvas.gold) {
                    // The purchase charges the price in column 10 and then adds one copy of the
                    // item to the bag without showing a popup.
                    addMoney(-GameData.items[GameCanvas.pageItems[this.pageIndex][GameCanvas.cursorIndex2]][10], false);
                    grantReward(1, GameCanvas.pageItems[this.pageIndex][GameCanvas.cursorIndex2], 1, false);
                    postMessage("Mua Th\u00e0nh C\u00f4ng");
                }
                else {
                    postMessage("Ti\u1ec1n Ch\u01b0a \u0110\u1ee7");
                }
                GameCanvas.buyOpen = false;
                return;
            }
        }
        else {
            if (isKeyPressed(64)) {
                this.closePage();
                resetKeyState();
                return;
            }
            if (isKeyPressed(176)) {
                if (GameCanvas.cursorIndex2 < GameCanvas.pageItems[this.pageIndex].length) {
                    GameCanvas.buyOpen = true;
                    return;
                }
            }
            else {
                if (isKeyPressed(513)) {
                    // Left and right movement stops at the edges of a row of five columns.
                    if (GameCanvas.cursorIndex2 % 5 != 0) {
                        --GameCanvas.cursorIndex2;
                        return;
                    }
                    return;
                }
                else if (isKeyPressed(1026)) {
                    if ((GameCanvas.cursorIndex2 + 1) % 5 != 0) {
                        ++GameCanvas.cursorIndex2;
                        return;
                    }
                    return;
                }
                else if (isKeyPressed(260)) {
                    if (GameCanvas.cursorIndex2 - 5 >= 0) {
                        GameCanvas.cursorIndex2 -= 5;
                        return;
                    }
                    return;
                }
                else if (isKeyPressed(2056)) {
                    // The cursor may move onto empty cells below the last item; buying and the
                    // details panel check the page length before using it.
                    if (GameCanvas.cursorIndex2 + 5 < 20) {
                        GameCanvas.cursorIndex2 += 5;
                    }
                }
            }
        }
    }

}
