package unnamed;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameData {
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int charWidth;
    public static final int lineHeight;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static Sprite cursor;
    public boolean keyStates;
    public static boolean transitioning;
    public static int paramA;
    public static int paramB;
    public boolean running;
    public static String[] menuItems;
    public int bonusX;
    public int bonusY;
    public boolean initialized;
    public static boolean loading;
    public static String pendingScript;
    public static Sprite selectedSprite;
    public static boolean keepDialog;
    public static boolean isHidden;
    public static byte currentSceneId;
    private byte previousSceneId;
    public static byte pendingSceneId;
    public static int fadeTimer;
    public int transitionFlags;
    public boolean transitionDone;
    public boolean transitionActive;
    public boolean hasTransition;
    public int transitionAlpha;
    public int transitionStep;
    public Sprite transitionSprite;
    public String[] transitionLines;
    public static String[] messageText;
    public static int messageHeight;
    public static int messageY;
    public static int messageScrollCount;
    public static Image messageImage;
    public static boolean messageHasImage;
    public static boolean dialogOpen;
    public static String dialogTitle;
    public static int dialogIcon;
    public static boolean dialogClosing;
    public static String[] dialogParts;
    public static char[][] charBuffer;
    public static String dialogColorCodes;
    public static final int CHUNK_SIZE;
    public static int chunkStart;
    public static int chunkEnd;
    public static int chunkIndex;
    public static int charDelay;
    public static int charTick;
    public static boolean dialogComplete;
    public static int dialogSlide;
    public static int dialogAnim;
    public static boolean dialogReady;
    public static int[] colorPalette;
    public static final int dialogHeight;
    public static final int dialogTop;
    public static int titleWidth;
    public static final int BOX_HEIGHT;
    public static final int titleY;
    public static final int titleTextY;
    public static final int textTop;
    public static int titleX;
    public static Image dialogIconImage;
    public static int[] dialogIconIds;
    public static String[] stringTable;
    public static int effectType;
    public static int effectSpan;
    public static int effectCount;
    public static int effectPos;
    public static int effectSpanV;
    public static int effectPosV;
    public static int effectSpeed;
    public static int effectSpeedV;
    public static int stripeCount;
    public static int columnCount;
    public static int currentIndex;
    public static int currentSlot;

    // Compares n and n3 with the operator selected by n2 (<, <=, >, >=, ==, !=).
    private static boolean compareByOp(final int n, final int n2, final int n3) {
        switch (n2) {
            case 0: {
                if (n < n3) {
                    return true;
                }
                return false;
            }
            case 1: {
                if (n <= n3) {
                    return true;
                }
                return false;
            }
            case 2: {
                if (n > n3) {
                    return true;
                }
                return false;
            }
            case 3: {
                if (n >= n3) {
                    return true;
                }
                return false;
            }
            case 4: {
                if (n == n3) {
                    return true;
                }
                return false;
            }
            case 5: {
                if (n != n3) {
                    return true;
                }
                return false;
            }
            default: {
                return false;
            }
        }
    }

    // Applies the arithmetic or bitwise operation selected by n2 and fails if the result exceeds a short.
    private static short computeShort(final int n, final int n2, final int n3) {
        int n4 = n;
        switch (n2) {
            case 0: {
                n4 = n3;
                break;
            }
            case 1: {
                n4 = n + n3;
                break;
            }
            case 2: {
                n4 = n - n3;
                break;
            }
            case 3: {
                n4 = n * n3;
                break;
            }
            case 4: {
                // Division and remainder by a zero n3 throw ArithmeticException before the range
                // check.
                n4 = n / n3;
                break;
            }
            case 5: {
                n4 = n % n3;
                break;
            }
            case 6: {
                n4 = n + n3;
                break;
            }
            case 7: {
                n4 = Math.abs(n3);
                break;
            }
            case 8: {
                n4 = (n & n3);
                break;
            }
            case 9: {
                n4 = (n | n3);
                break;
            }
            case 10: {
                n4 = (n ^ n3);
                break;
            }
            case 11: {
                n4 = ~n3;
                break;
            }
            case 12: {
                n4 = (n << n3);
                break;
            }
            case 13: {
                n4 = (n >> n3);
                break;
            }
            default: {
                break;
            }
        }
        // Only the upper bound is checked: 200 * 200 = 40000 throws, while results below -32768
        // reach the cast and wrap to 16 bits.
        if (n4 > 32767) {
            throw new NumberFormatException("Số Liệu Tràn Ra");
        }
        return (short)n4;
    }

    /**
     * The first hide clears key state once; sound for the current index is stopped on every hide.
     */
    public final void hideNotify() {
        isHidden = true;
        if (!this.keyStates) {
            this.keyStates = true;
            resetKeyState();
        }
        stopSound(currentIndex, false);
    }

    public final void showNotify() {
        isHidden = false;
    }

    /**
     * Flag bits used here: 0x1 shows the animated loading screen, 0x2 and 0x4 run scene hooks once
     * the screen is covered, 0x8 pauses sound now and 0x10 restarts it when the new scene takes
     * over.
     */
    public final void startScene(final byte pendingSceneId, final int transitionFlags) {
        // Key state is cleared first so a press that started the change is not read again by the
        // next scene.
        resetKeyState();
        this.transitionFlags = transitionFlags;
        if ((transitionFlags & 0x8) != 0x0) {
            pauseSound();
        }
        fadeTimer = 0;
        GameCanvas.pendingSceneId = pendingSceneId;
        // The outgoing scene id is kept so finishTransition can hand it to handleMenuAction after
        // currentSceneId has moved on.
        this.previousSceneId = currentSceneId;
        this.hasTransition = ((transitionFlags & 0x1) != 0x0);
        startTransition();
    }

    /**
     * Alpha starts at 0 with step 1; the helper thread raises it every 30 ms until it reaches
     * exactly 255, which ends the thread.
     */
    private void startTransition() {
        this.transitionDone = false;
        this.transitionActive = true;
        this.transitionAlpha = 0;
        this.transitionStep = 1;
        if (this.hasTransition) {
            // The sprite and help lines are only built when hasTransition is set; drawMessageLines
            // returns early in the other case, so it never touches them as null.
            this.transitionSprite = createActor(7, 0, false);
            this.transitionSprite.setAction(11, true);
            this.transitionLines = wrapText(GameData.helpTexts[randomInt(0, 0, GameData.helpTexts.length)], font, 166, '^');
            new Thread() {
                private final GameCanvas canvas = GameCanvas.this;

                public final void run() {
                    // The loop exits only on an exact 255, so every path below clamps to 255
                    // rather than overshooting.
                    while (this.canvas.transitionAlpha != 255) {
                        final GameCanvas canvas = this.canvas;
                        canvas.transitionAlpha += this.canvas.transitionStep;
                        if (this.canvas.transitionDone) {
                            if (this.canvas.hasTransition) {
                                // Once the scene work is done the step jumps from 1 to 10 (1 + 10
                                // = 11, clamped), so the remaining fade runs about ten times
                                // faster.
                                this.canvas.transitionStep += 10;
                                if (this.canvas.transitionStep > 10) {
                                    this.canvas.transitionStep = 10;
                                }
                            }
                            else {
                                // Without a loading screen there is nothing to fade, so alpha is
                                // forced to 255 and the thread stops on its next check.
                                this.canvas.transitionAlpha = 255;
                            }
                        }
                        if (this.canvas.transitionAlpha > 255) {
                            this.canvas.transitionAlpha = 255;
                        }
                        try {
                            this.canvas.repaint();
                            ((Canvas)this.canvas).serviceRepaints();
                            Thread.sleep(30L);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    private void clearTransition() {
        this.transitionSprite = null;
    }

    /**
     * Runs every frame during a change: the first call does the scene hooks once, later calls wait
     * for the fade to reach 255 before switching.
     */
    private void finishTransition() {
        if (!this.transitionDone) {
            if ((this.transitionFlags & 0x2) != 0x0) {
                handleMenuAction(this.previousSceneId);
            }
            if ((this.transitionFlags & 0x4) != 0x0) {
                this.handleKeyCommand(pendingSceneId);
            }
            if (!this.hasTransition) {
                // Without a loading screen the check below does not wait, so this value is
                // overwritten by 255 in the same call.
                this.transitionAlpha = 253;
            }
            this.transitionDone = true;
        }
        // With a loading screen this returns until the helper thread has raised alpha to 255;
        // without one it falls through at once.
        if (!this.transitionDone || this.transitionAlpha < 255) {
            if (this.hasTransition) {
                return;
            }
        }
        this.transitionActive = false;
        resetKeyState();
        // The visible scene id changes only here, after the hooks ran, so drawing code sees the
        // old scene during the whole fade.
        currentSceneId = pendingSceneId;
        this.transitionAlpha = 255;
        resetFade();
        clearTransition();
        if ((this.transitionFlags & 0x10) != 0x0) {
            playSound(currentIndex, currentSlot);
        }
    }

    private void drawMessageLines(final Graphics graphics) {
        if (!this.hasTransition) {
            return;
        }
        fillScreen(graphics, 0);
        this.transitionSprite.paint(graphics, this.transitionAlpha, 158, false, false, false);
        this.transitionSprite.nextFrame();
        // The help lines start at y 40, one lineHeight apart.
        for (int i = 0; i < this.transitionLines.length; ++i) {
            graphics.setColor(16777215);
            graphics.drawString(this.transitionLines[i], 5, 40 + i * lineHeight, 0);
        }
    }

    private static void setMessage(final String s, final boolean messageHasImage, final Image messageImage) {
        messageText = wrapText(s, font, 176, '^');
        messageHeight = messageText.length * lineHeight;
        // Scenes 5 and 6 start the text lower, at 228 instead of 208.
        if (pendingSceneId != 6 && pendingSceneId != 5) {
            messageY = 208;
        }
        else {
            messageY = 228;
        }
        messageScrollCount = 0;
        GameCanvas.messageImage = messageImage;
        GameCanvas.messageHasImage = messageHasImage;
    }

    /**
     * Outside scenes 5 and 6 the text scrolls up 2 pixels per frame until its bottom passes y 208,
     * then holds; with an image it is cleared about 40 frames later.
     */
    private static void scrollMessage() {
        if (currentSceneId != 6 && currentSceneId != 5) {
            final int bottom = messageY + messageHeight;
            messageY -= 2;
            if (bottom < 208) {
                messageY += 2;
                if (messageHasImage && messageScrollCount++ > 40) {
                    clearMessage();
                }
            }
        }
        else if (isKeyHeld(260)) {
            // In scenes 5 and 6 key 260 scrolls back 8 pixels at a time, but only while the top is
            // above y 40.
            if (messageY < 40) {
                messageY += 8;
                return;
            }
        }
        else if (isKeyHeld(2056)) {
            messageY -= 8;
            final int bottom = messageY + messageHeight + 228;
            if (bottom < 228) {
                messageY = 228;
                return;
            }
        }
        else {
            final int bottom = messageY + messageHeight + 228;
            messageY -= 4;
            if (bottom < 228) {
                messageY = 228;
                return;
            }
        }
    }

    private static void clearMessage() {
        messageText = null;
        removeCachedImage(messageImage);
        messageImage = null;
    }

    private static void drawMessage(final Graphics graphics) {
        // The clip keeps text inside the band from y 30 to 208.
        graphics.setClip(-10, 30, 196, 178);
        for (int i = 0; i < messageText.length; ++i) {
            graphics.setColor(16777215);
            graphics.drawString(messageText[i], 88, messageY + i * lineHeight, 17);
        }
    }

    public static void loadDialog(final String dialogTitle, final String currentText, final int dialogIcon) {
        if (dialogIcon != 0) {
            // Icon ids are 1-based here; 0 means no icon and leaves dialogIconImage unchanged.
            dialogIconImage = getCachedImage(dialogIconIds[dialogIcon - 1]);
        }
        dialogSlide = 0;
        dialogAnim = randomInt(0, 1, 2);
        dialogReady = false;
        if (dialogIconImage != null) {
            effectType = 1;
            effectSpanV = 6;
            // The icon is split into 6-pixel rows for the wipe effect, e.g. a 48-pixel icon gives
            // 8 rows.
            effectCount = dialogIconImage.getHeight() / 6;
            effectPosV = 0;
            effectPos = 0;
            effectSpan = 0;
            effectSpeedV = 1;
        }
        dialogOpen = true;
        dialogClosing = false;
        GameCanvas.dialogTitle = dialogTitle;
        GameCanvas.dialogIcon = dialogIcon;
        // The title box is sized from the fixed char width plus 20 pixels padding, then the text
        // is centred inside it from x = 5.
        titleWidth = charWidth * dialogTitle.length() + 20;
        titleX = 5 + (titleWidth - font.stringWidth(dialogTitle)) / 2;
        // Four slots filled by parseMarkup; charBuffer holds two char rows that drawDialog indexes
        // in parallel.
        dialogParts = new String[4];
        charBuffer = new char[2][];
        chunkStart = 0;
        chunkEnd = 0;
        dialogComplete = false;
        // parseMarkup must run before loadTextChunk and the palette read, since both use
        // dialogParts.
        parseMarkup(currentText);
        loadTextChunk();
        if (!dialogParts[2].equals("")) {
            // Each palette entry takes 8 chars, and the substring skips the leading "0x":
            // "0xff0000" parses as hex ff0000.
            colorPalette = new int[dialogParts[2].length() / 8];
            for (int i = 0; i < colorPalette.length; ++i) {
                colorPalette[i] = Integer.parseInt(dialogParts[2].substring(2 + i * 8, (i + 1) * 8), 16);
            }
        }
        resetKeyState();
    }

    /**
     * Resource format: an int count followed by that many UTF strings. Any failure is printed and
     * leaves stringTable as it was or partly filled.
     */
    private static void loadStringTable(final String s) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(s.getClass().getResourceAsStream(s));
            final int count = dataInputStream.readInt();
            stringTable = new String[count];
            for (int i = 0; i < count; ++i) {
                stringTable[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void resetDialog() {
        dialogOpen = false;
        dialogClosing = true;
        dialogTitle = null;
        dialogIconImage = null;
        if (dialogIcon != 0) {
            clearCachedImage(dialogIconIds[dialogIcon - 1]);
        }
        dialogParts = null;
        charBuffer = null;
        dialogColorCodes = null;
    }

    // Opaque colors are filled directly; translucent ones are blended through an ARGB buffer.
    private static void fillColorRect(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        if (n3 <= 0 || n4 <= 0) {
            return;
        }
        if ((n5 & 0xFF000000) == 0xFF000000) {
            graphics.setColor(n5);
            graphics.fillRect(n, n2, n3, n4);
        }
        else {
            if ((n5 & 0xFF000000) == 0x0) {
                return;
            }
            // One int per pixel; a 176 by 60 box allocates 10560 ints on every call.
            final int[] array = new int[n3 * n4];
            array[0] = n5;
            int n6;
            // The filled prefix is doubled with each copy: 1, 2, 4, 8 entries and so on. For 30
            // entries the copies are 1, 2, 4, 8 and then 15, clamped so the last copy stops at the
            // array end.
            for (int i = 1; i < array.length; i += n6) {
                n6 = i;
                if (i + n6 > array.length) {
                    n6 = array.length - i;
                }
                System.arraycopy(array, 0, array, i, n6);
            }
            // The last argument asks drawRGB to blend with the alpha byte of each pixel instead of
            // overwriting.
            graphics.drawRGB(array, 0, n3, n, n2, n3, n4, true);
        }
    }

    private static void drawDialog(final Graphics graphics, final boolean b) {
        if (dialogOpen) {
            if (b) {
                // Mode 0 widens the box from the left by 40 pixels per frame; mode 1 raises it
                // from y 208 by 10 pixels per frame. The text starts only when dialogReady is set.
                if (dialogAnim == 0) {
                    fillColorRect(graphics, 0, dialogTop, dialogSlide, dialogHeight, 1342987002);
                    if (dialogSlide < 176) {
                        dialogSlide += 40;
                    }
                    else if (dialogSlide >= 176) {
                        dialogReady = true;
                    }
                }
                else if (dialogAnim == 1) {
                    fillColorRect(graphics, 0, 208 - dialogSlide, 176, dialogSlide, 1342987002);
                    if (dialogSlide < dialogHeight) {
                        dialogSlide += 10;
                    }
                    else if (dialogSlide >= dialogHeight) {
                        dialogReady = true;
                    }
                }
                if (dialogReady) {
                    if (dialogIcon != 0) {
                        drawImageWipe(graphics, dialogIconImage, 176 - dialogIconImage.getWidth(), dialogTop - dialogIconImage.getHeight() + 5);
                    }
                    // Only the first chunkIndex chars are drawn, so text appears one char at a
                    // time; a '&' marks a colored char taken from row 1 with its palette index
                    // from dialogColorCodes.
                    for (int i = 0; i < chunkIndex; ++i) {
                        if (charBuffer[0][i] == '&') {
                            // Char i sits in column i % CHUNK_SIZE and row i / CHUNK_SIZE of the
                            // text box.
                            drawChar(graphics, charBuffer[1][i], 10 + i % CHUNK_SIZE * charWidth, textTop + i / CHUNK_SIZE * lineHeight + 2, colorPalette[Integer.parseInt(dialogColorCodes.substring(i, i + 1))]);
                        }
                        else {
                            drawChar(graphics, charBuffer[0][i], 10 + i % CHUNK_SIZE * charWidth, textTop + i / CHUNK_SIZE * lineHeight + 2, 16777215);
                        }
                    }
                    // One more char is revealed after charDelay + 1 frames without a reveal, until
                    // the whole chunk is shown.
                    if (charTick++ > charDelay && chunkIndex < charBuffer[0].length) {
                        ++chunkIndex;
                        charTick = 0;
                        return;
                    }
                }
            }
            else {
                if (dialogIcon != 0) {
                    drawImageWipe(graphics, dialogIconImage, 176 - dialogIconImage.getWidth(), dialogTop - dialogIconImage.getHeight() + 5);
                }
                drawBevelBox(graphics, 0, dialogTop, 176, dialogHeight, 10);
                // Dialogs with this title literal are drawn without the title box.
                if (!dialogTitle.equals("Nhắc Nhở")) {
                    drawBevelBox(graphics, 5, titleY + 3, titleWidth, BOX_HEIGHT, 3);
                    drawOutlinedString(graphics, dialogTitle, titleX, titleTextY + 2);
                }
                for (int j = 0; j < chunkIndex; ++j) {
                    if (charBuffer[0][j] == '&') {
                        drawChar(graphics, charBuffer[1][j], 10 + j % CHUNK_SIZE * charWidth, textTop + j / CHUNK_SIZE * lineHeight + 2, colorPalette[Integer.parseInt(dialogColorCodes.substring(j, j + 1))]);
                    }
                    else {
                        drawChar(graphics, charBuffer[0][j], 10 + j % CHUNK_SIZE * charWidth, textTop + j / CHUNK_SIZE * lineHeight + 2, 16777215);
                    }
                }
                if (charTick++ > charDelay && chunkIndex < charBuffer[0].length) {
                    ++chunkIndex;
                    charTick = 0;
                }
            }
        }
    }

    private void paintFrame(final Graphics graphics) {
        drawScreen(graphics);
    }

    // Reveals the screen step by step through clip regions; effectType -1 draws it whole.
    private void paintTransition(final Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        switch (effectType) {
            case -1:
                drawScreen(graphics);
                return;
            case 0:
                if (effectPos < effectSpan) {
                    // The position grows by a rising speed, so the reveal speeds up: with speed 1
                    // the position runs 1, 3, 6, 10 and so on.
                    effectPos += effectSpeed++;
                    int column = effectCount;
                    while (--column >= 0) {
                        graphics.setClip(column * effectSpan, 0, effectPos, 208);
                        paintFrame(graphics);
                        graphics.setClip(0, 0, 176, 208);
                    }
                    break;
                }
                effectType = -1;
                return;
            case 1:
                // While a dialog is open the row wipe is held and the frame is drawn whole.
                if (!dialogOpen) {
                    if (effectPosV < effectSpanV) {
                        effectPosV += effectSpeedV++;
                        int row = effectCount;
                        while (--row >= 0) {
                            graphics.setClip(0, row * effectSpanV, 176, effectPosV);
                            paintFrame(graphics);
                            graphics.setClip(0, 0, 176, 208);
                        }
                        break;
                    }
                    effectType = -1;
                    return;
                }
                paintFrame(graphics);
                return;
            case 2:
                if (effectPosV < effectSpanV) {
                    effectPosV += effectSpeedV++;
                    effectPos += effectSpeed++;
                    int row = effectCount;
                    while (--row >= 0) {
                        int column = effectCount;
                        while (--column >= 0) {
                            graphics.setClip(column * effectSpan, row * effectSpanV, effectPos, effectPosV);
                            paintFrame(graphics);
                            graphics.setClip(0, 0, 176, 208);
                        }
                    }
                    break;
                }
                effectType = -1;
                return;
            case 3:
                if (effectPosV < effectSpanV) {
                    effectPosV += effectSpeedV++;
                    effectPos += effectSpeed++;
                    // Clips a rectangle centred on (88, 104) that grows by twice the position each
                    // way.
                    graphics.setClip(88 - effectPos, 104 - effectPosV, effectPos << 1, effectPosV << 1);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 4:
                if (effectPosV < effectSpanV) {
                    effectPosV += effectSpeedV++;
                    effectPos += effectSpeed++;
                    graphics.setClip(0, 0, 176, effectPosV);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setClip(0, 208 - effectPosV, 176, effectPosV);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    // Shift binds looser than subtraction, so the height is (104 - effectPosV) *
                    // 2, the band left between the top and bottom bars.
                    graphics.setClip(0, effectPosV, effectPos, 104 - effectPosV << 1);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setClip(176 - effectPos, effectPosV, effectPos, 104 - effectPosV << 1);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 5:
                if (effectPos < effectSpan) {
                    effectPos += effectSpeed++;
                    graphics.setClip(0, 0, effectPos, 208);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 6:
                if (effectPos < effectSpan) {
                    effectPos += effectSpeed++;
                    graphics.setClip(176 - effectPos, 0, effectPos, 208);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 7:
                if (effectPosV < effectSpanV) {
                    effectPosV += effectSpeedV++;
                    graphics.setClip(0, 0, 176, effectPosV);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 8:
                if (effectPosV < effectSpanV) {
                    effectPosV += effectSpeedV++;
                    graphics.setClip(0, 208 - effectPosV, 176, effectPosV);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 9:
                if (effectPosV < effectSpanV) {
                    effectPosV += effectSpeedV++;
                    graphics.setClip(0, 0, 176, effectPosV);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setClip(0, 208 - effectPosV, 176, effectPosV);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 10:
                if (effectPosV < effectSpanV) {
                    effectPosV += effectSpeedV++;
                    graphics.setClip(0, effectSpanV - effectPosV, 176, effectPosV << 1);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 11:
                if (effectPos < effectSpan) {
                    effectPos += effectSpeed++;
                    graphics.setClip(0, 0, effectPos, 208);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setClip(176 - effectPos, 0, effectPos, 208);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 12:
                if (effectPos < effectSpan) {
                    effectPos += effectSpeed++;
                    graphics.setClip(effectSpan - effectPos, 0, effectPos << 1, 208);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 13:
                if (effectPosV < effectSpanV) {
                    effectPosV += effectSpeedV++;
                    effectPos += effectSpeed++;
                    graphics.setClip(0, effectSpanV - effectPosV, 176, effectPosV << 1);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setClip(effectSpan - effectPos, 0, effectPos << 1, effectSpanV - effectPosV);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setClip(effectSpan - effectPos, effectSpanV + effectPosV, effectPos << 1, effectSpanV - effectPosV);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 14:
                if (effectPos < effectSpan) {
                    effectPosV += effectSpeedV++;
                    effectPos += effectSpeed++;
                    final int width = effectPos;
                    final int height = effectPosV;
                    graphics.setClip(0, 0, width, height);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setClip(0, 208 - effectPosV, width, height);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setClip(176 - effectPos, 0, width, height);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 176);
                    graphics.setClip(176 - effectPos, 208 - effectPosV, width, height);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 15:
                if (effectPosV < effectSpanV) {
                    effectPosV += effectSpeedV++;
                    effectPos += effectSpeed++;
                    graphics.setClip(0, 208 - effectPosV, effectPos, effectPosV);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 16:
                if (effectPosV < effectSpanV) {
                    effectPosV += effectSpeedV++;
                    effectPos += effectSpeed++;
                    graphics.setClip(effectSpan - effectPos, effectSpanV - effectPosV, effectPos, effectPosV);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 17:
                if (effectPosV < effectSpanV) {
                    effectPosV += effectSpeedV++;
                    effectPos += effectSpeed++;
                    graphics.setClip(0, 0, effectPos, effectPosV);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 18:
                if (effectPosV < effectSpanV) {
                    effectPosV += effectSpeedV++;
                    effectPos += effectSpeed++;
                    graphics.setClip(176 - effectPos, 0, effectPos, effectPosV);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 19:
                if (effectPos < effectSpan) {
                    effectPos += effectSpeed++;
                    int stripe = stripeCount;
                    while (--stripe >= 0) {
                        if ((stripe & 0x1) == 0x0) {
                            graphics.setClip(0, stripe * effectSpanV, effectPos, effectSpanV);
                        }
                        else {
                            graphics.setClip(176 - effectPos, stripe * effectSpanV, effectPos, effectSpanV);
                        }
                        paintFrame(graphics);
                        graphics.setClip(0, 0, 176, 208);
                    }
                    break;
                }
                effectType = -1;
                return;
            case 20:
                if (effectPosV < effectSpanV) {
                    effectPosV += effectSpeedV++;
                    int column = columnCount;
                    while (--column >= 0) {
                        if ((column & 0x1) == 0x0) {
                            graphics.setClip(column * effectSpan, 0, effectSpan, effectPosV);
                        }
                        else {
                            graphics.setClip(column * effectSpan, effectSpanV - effectPosV, effectSpan, effectPosV);
                        }
                        paintFrame(graphics);
                        graphics.setClip(0, 0, 176, 208);
                    }
                    break;
                }
                effectType = -1;
                break;
            default:
                return;
        }
    }

    /**
     * The first press completes a chunk still being typed; the next press either loads the next
     * chunk or, after the last chunk, closes the dialog.
     */
    private static void handleConfirm() {
        if (isKeyPressed(144)) {
            if (effectType != -1) {
                effectType = -1;
            }
            if (chunkIndex < charBuffer[0].length) {
                chunkIndex = charBuffer[0].length;
            }
            else if (dialogComplete) {
                dialogClosing = true;
                // Scene 28 always closes the dialog and drops the pending script, even when
                // keepDialog is set.
                if (currentSceneId == 28) {
                    resetDialog();
                    pendingScript = null;
                }
                if (!keepDialog) {
                    resetDialog();
                }
            }
            else {
                loadTextChunk();
            }
            resetKeyState();
        }
    }

    // Splits text with '@'-delimited colored segments into plain text, colored chars, color codes and segment indexes.
    private static void parseMarkup(final String s) {
        final StringBuffer sb = new StringBuffer(s);
        final StringBuffer sb2 = new StringBuffer();
        final StringBuffer sb3 = new StringBuffer();
        final StringBuffer sb4 = new StringBuffer();
        final StringBuffer sb5 = new StringBuffer();
        int n = 0;
        boolean hasColor = false;
        int n2 = 0;
        for (int i = 0; i < sb.length(); ++i) {
            final char char1 = sb.charAt(i);
            if (!hasColor) {
                // The first '@' opens a colored segment and the next one closes it; the '@' chars
                // themselves are never copied.
                if (char1 == '@') {
                    hasColor = true;
                    continue;
                }
            }
            else if (char1 == '@') {
                hasColor = false;
                n2 = 0;
                // n counts closed segments and is both the index of the next segment's color and
                // the code written to dialogParts[3].
                ++n;
                continue;
            }
            if (!hasColor) {
                sb2.append(char1);
                sb5.append(char1);
                sb3.append('我');
            }
            else {
                // A segment starting with '0' is read as its own color: its first 8 chars form a
                // code such as "0xff0000", and chars after those become colored text.
                if (char1 == '0') {
                    n2 = 1;
                }
                if (n2 != 0) {
                    // While the color for segment n is incomplete, sb4 holds fewer than 8 * (n +
                    // 1) chars, so chars keep going into the code.
                    if (sb4.length() / 8 == n) {
                        sb4.append(char1);
                    }
                    else {
                        sb5.append(n);
                        sb2.append('&');
                        sb3.append(char1);
                    }
                }
                else {
                    // A segment that does not start with '0' gets the default code "0xff0000", and
                    // its first char is already text.
                    sb4.append("0xff0000");
                    sb5.append(n);
                    sb2.append('&');
                    sb3.append(char1);
                    n2 = 1;
                }
            }
        }
        dialogParts[0] = sb2.toString();
        dialogParts[1] = sb3.toString();
        dialogParts[2] = sb4.toString();
        dialogParts[3] = sb5.toString();
    }
}
