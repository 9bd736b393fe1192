package unnamed;

import game.Main;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameData {

    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int lineHeight;

    public static boolean paused;
    public static boolean running;
    public static Sprite hero;
    public static Main midlet;
    public boolean pauseShown;
    public boolean isHolding;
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
    public static int targetY;
    public static int animationFrame;
    public static int[] initialX;
    public static int gold;

    public static int tickCount;
    public static int fadeAlpha;
    public static boolean paletteShifting;
    public static int fadeDirection;
    public static Sprite transitionPanel;
    public static boolean transitioning;
    public static int transitionLength;
    public static int transitionTicks;
    public boolean menuOpening;
    public int selectedIndex;
    public int itemCount;
    public static int layoutMode;
    public static int currentHero;
    public static Config config;
    public static int selectedIndex2;
    public static int tick;
    public static int frame;
    public static int[] levelCounts;
    public static int[] levelCosts;
    public static boolean isLoadingScreen;
    public boolean logoShown;
    public Image iconImage;
    public static int cursorLevel;

    public static int maxLevel;
    public byte pendingKey;
    public byte mode;
    public static byte transition;
    public static boolean rewardShown;
    public static boolean[] flags;
    public static byte lastSpriteType;
    public static boolean menuFlag;
    public static int frameCount;
    public static boolean initialized;
    public static String[] dialogLines;
    public static byte lastDirection;
    public static boolean showPrimaryList;
    public static boolean showSecondaryList;
    public static byte sceneId2;
    private byte previousSceneId;
    public boolean transitionActive;
    public static boolean dialogOpen;
    public static int effectType;
    public static boolean showCaption;
    public static boolean isWrapped;
    public static boolean isMessageShown;
    public static boolean isTimedMessageShown;
    public static boolean isScrollShown;
    public static boolean isHintShown;
    public static boolean isFading;
    public static boolean fadeFinishedFlag;
    public static boolean actionHeld;
    public static boolean isFlagToggled;
    public static int flagValue;
    public static boolean hasPopup;
    public static Sprite popupWidget;
    public static boolean isFlashing;
    public static boolean isBlinking;
    public static boolean isShaking;
    public static boolean isLocked;
    public static int popupX;
    public static int popupY;
    public static boolean blockInput;
    public static boolean soundEnabled;
    public static int currentIndex;
    public static int currentSlot;

    /**
     * Reads the party from a bundled binary resource in a fixed order: a signed byte hero count,
     * then for each hero a UTF name, ten ints, a byte-counted int list and a byte-counted list of
     * byte pairs, and finally a short gold value. Any change to the read order must match the
     * resource layout exactly.
     */
    public static void loadStages(String path) {
        try {
            // The resource is resolved through String's class, so the path is looked up from the
            // root of the application archive and should start with a slash.
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            byte heroCount = stream.readByte();
            // The array is only allocated while heroes is null. If it already exists it is reused
            // with its old length, so a file with more heroes than the array holds throws and
            // leaves the loop unfinished.
            if (heroes == null) {
                heroes = new Hero[heroCount];
            }
            for (int heroIndex = 0; heroIndex < heroCount; heroIndex++) {
                // Existing Hero objects are refilled in place rather than replaced, so any fields
                // this loop does not set keep their earlier values.
                if (heroes[heroIndex] == null) {
                    heroes[heroIndex] = new Hero();
                }
                heroes[heroIndex].name = stream.readUTF();
                heroes[heroIndex].level = stream.readInt();
                heroes[heroIndex].exp = stream.readInt();
                heroes[heroIndex].hp = stream.readInt();
                // The value read from the file sets the current, base and maximum HP together, so
                // a freshly loaded hero starts at full health.
                heroes[heroIndex].baseHp = heroes[heroIndex].hp;
                heroes[heroIndex].maxHp = heroes[heroIndex].hp;
                heroes[heroIndex].mp = stream.readInt();
                heroes[heroIndex].baseMp = heroes[heroIndex].mp;
                heroes[heroIndex].maxMp = heroes[heroIndex].mp;
                heroes[heroIndex].attack = stream.readInt();
                heroes[heroIndex].baseAttack = heroes[heroIndex].attack;
                heroes[heroIndex].defense = stream.readInt();
                heroes[heroIndex].baseDefense = heroes[heroIndex].defense;
                heroes[heroIndex].speed = stream.readInt();
                heroes[heroIndex].accuracy = stream.readInt();
                heroes[heroIndex].evasion = stream.readInt();
                // These two stats are derived from config keys rather than read from the stream,
                // so loadConfig must have run before this method or config is null.
                heroes[heroIndex].extraStat = lookupInt(heroes[heroIndex], config.extraKey);
                heroes[heroIndex].primaryStat = lookupInt(heroes[heroIndex], config.primaryKey);
                heroes[heroIndex].stars = 0;
                byte bonusCount = stream.readByte();
                // A negative count byte makes the array allocation throw, which abandons the rest
                // of the load through the catch below.
                heroes[heroIndex].skillIds = new int[bonusCount];
                for (int j = 0; j < bonusCount; j++) {
                    heroes[heroIndex].skillIds[j] = stream.readInt();
                }
                byte pairCount = stream.readByte();
                heroes[heroIndex].skillPairs = new byte[pairCount][2];
                for (int j = 0; j < pairCount; j++) {
                    for (int col = 0; col < 2; col++) {
                        heroes[heroIndex].skillPairs[j][col] = stream.readByte();
                    }
                }
                // nextExp is indexed by hero slot and by rank. The shown code never assigns rank,
                // so it relies on whatever value that field already holds, and the threshold table
                // needs a row for every hero slot.
                heroes[heroIndex].nextExp = GameData.expThresholds[heroIndex][heroes[heroIndex].rank];
            }
            // initKeys writes slots 0 and 1, so the resource must contain at least two heroes or
            // this call fails.
            initKeys();
            // Gold is read as a signed 16-bit value, so it ranges from -32768 to 32767.
            gold = stream.readShort();
            stream.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads six UTF strings in order and keeps only the first, third and sixth as the primary, MP
     * and extra lookup keys. The skipped reads must stay so the offsets line up.
     */
    private static void loadConfig(String path) {
        try {
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            config = new Config();
            config.primaryKey = stream.readUTF();
            stream.readUTF();
            config.mpKey = stream.readUTF();
            stream.readUTF();
            stream.readUTF();
            config.extraKey = stream.readUTF();
            stream.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Key codes of '1' and '2'
    private static void initKeys() {
        heroes[0].hotkey = 49;
        heroes[1].hotkey = 50;
    }

    /**
     * Raises a hero's level by amount, adds stars for every second level, grows the maximum stats
     * and refills HP and MP. Stars are rounded up only when the starting level is odd and amount
     * is odd. For example, from level 3 with amount 3, stars grow by 3/2+1 = 2, counting the new
     * even levels 4 and 6. From level 4 with amount 3 they grow by 1.
     */
    public static void addStars(int heroIndex, int amount) {
        if (heroes[heroIndex].level % 2 == 0) {
            heroes[heroIndex].stars += amount / 2;
        } else if (amount % 2 == 0) {
            heroes[heroIndex].stars += amount / 2;
        } else {
            heroes[heroIndex].stars += amount / 2 + 1;
        }

        // The level must be raised before the lookups below, because the derived stats are read
        // back from the hero at its new level.
        heroes[heroIndex].level += amount;
        try {
            heroes[heroIndex].primaryStat = lookupInt(heroes[heroIndex], config.primaryKey);
            heroes[heroIndex].maxHp += 50 * amount;
            // maxMp is first replaced by the looked-up value and then has 30 per level added.
            // maxHp, by contrast, is only increased by 50 per level.
            heroes[heroIndex].maxMp = lookupInt(heroes[heroIndex], config.mpKey);
            heroes[heroIndex].maxMp += 30 * amount;
            heroes[heroIndex].attack += 20 * amount;
            heroes[heroIndex].defense += 10 * amount;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        heroes[heroIndex].hp = heroes[heroIndex].maxHp;
        heroes[heroIndex].mp = heroes[heroIndex].maxMp;

        // The message only fires when the level lands exactly on 99. A jump past 99 says nothing,
        // and the shown code sets no cap.
        if (heroes[heroIndex].level == 99) {
            postMessage(heroes[heroIndex].name + "Đã Đến Đạt Cấp Bậc Lớn Nhất");
        }
    }

    /**
     * Tears down the game session. Input is unblocked and palette shifting stopped first, then
     * each subsystem is cleared before a final garbage collection pass.
     */
    private static void resetGame() {
        blockInput = false;
        paletteShifting = false;
        resetDialog();
        resetView();
        clearScene();
        clearGroups();
        clearImages();
        resetActors();
        releaseMapData();
        releaseAll();
        resetPlayState();
        System.gc();
    }

    /**
     * Takes a copy of levelCounts so the battle cannot change the shared array. The popup offset
     * is reset before the new battle screen replaces any earlier one.
     */
    private void openBattle() {
        Object placeholder = null;
        int[] counts = new int[levelCounts.length];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = levelCounts[i];
        }
        popupX = 0;
        popupY = 0;
        gameData = new BattleScreen(isLoadingScreen);
        gameData.startBattle(this, tick, counts, selectedIndex2);
    }

    /**
     * Runs once per tick. Overlays are checked in priority order: pause, message, wrapped message,
     * menu, hint, then lock, transition, blink and dialog states, which swallow input entirely.
     * Only when none of them is active does the current scene get to handle keys.
     */
    private void update() {
        if (pauseShown) {
            // Only this key dismisses the pause overlay; every other key is ignored while paused.
            if (isKeyPressed(64)) {
                pauseShown = false;
                playSound(currentIndex, currentSlot);
                return;
            } else {
                return;
            }
        }
        if (isMessageShown) {
            updateMessage();
            return;
        }
        if (isWrapped) {
            updateWrappedMessage();
            return;
        }
        if (menuFlag) {
            updateMenu2();
            return;
        }
        if (isHintShown) {
            updateHint();
            return;
        }
        if (isLocked) {
            return;
        }
        if (transitionActive) {
            return;
        }
        if (isBlinking) {
            return;
        }
        if (dialogOpen) {
            return;
        }
        switch (sceneId2) {
            case 1: {
                return;
            }
            case 2: {
                // This is the sound prompt. Either answer moves on to scene 4. Choosing yes
                // enables sound and sets cursorLevel to 3; choosing no disables it and sets
                // cursorLevel to 0.
                if (isKeyPressed(32)) {
                    startScene((byte) 4, 7);
                    soundEnabled = true;
                    cursorLevel = 3;
                    return;
                } else if (isKeyPressed(64)) {
                    startScene((byte) 4, 7);
                    soundEnabled = false;
                    cursorLevel = 0;
                    return;
                } else {
                    return;
                }
            }
            case 3: {
                return;
            }
            case 4: {
                handleInput();
                return;
            }
            case 5:
            case 6: {
                if (isKeyPressed(64)) {
                    // Scenes 5, 6 and 9 return to the scene that was active before, which
                    // previousSceneId must hold at this point.
                    startScene(previousSceneId, 2);
                    return;
                } else {
                    return;
                }
            }
            case 7: {
                handleInput2();
                return;
            }
            case 9: {
                // The exit screen has two steps. The first confirm loads the closing image, and
                // the second confirm flags the site to open and exits the app. Pressing back on
                // the closing image only sets isHolding.
                if (logoShown) {
                    if (isKeyPressed(32)) {
                        Main.openSiteOnExit = true;
                        midlet.exitApp();
                        return;
                    } else if (isKeyPressed(64)) {
                        isHolding = true;
                        return;
                    } else {
                        return;
                    }
                } else if (isKeyPressed(32)) {
                    logoShown = true;
                    try {
                        iconImage = Image.createImage("/logo/last.png");
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    return;
                } else if (isKeyPressed(64)) {
                    startScene(previousSceneId, 2);
                    return;
                } else {
                    return;
                }
            }
            case 10: {
                handleMenuInput2();
                return;
            }
            case 13:
            case 14: {
                // Ending scenes 13 and 14 drop the party and switch to scene 4 before resetGame
                // clears the remaining state. Because heroes is null afterwards, loadStages will
                // allocate a fresh array next time.
                if (isKeyPressed(176)) {
                    heroes = null;
                    inGame = false;
                    isDialogOpen = false;
                    startScene((byte) 4, 6);
                    resetGame();
                    return;
                } else {
                    return;
                }
            }
            case 15: {
                handleSelectNavigation();
                return;
            }
            case 16: {
                handleMenuKeys();
                return;
            }
            case 17: {
                handleSlotKeys();
                return;
            }
            case 18: {
                updateSkillMenu();
                return;
            }
            case 19: {
                handleUseKeys();
                return;
            }
            case 20: {
                handleHeroKeys();
                return;
            }
            case 25: {
                handleMenuInput();
                return;
            }
            case 26: {
                updateMenu();
                return;
            }
            case 27: {
                updateItemPage();
                return;
            }
            case 28: {
                // While a dialog is open the battle does not advance. The earlier dialogOpen check
                // already returns first, so this test is never false here.
                if (!dialogOpen) {
                    gameData.update();
                    return;
                } else {
                    return;
                }
            }
            case 30: {
                return;
            }
            default:
                break;
        }
    }

    private void drawConfirmExit(Graphics graphics) {
        fillScreen(graphics, 0);
        if (logoShown) {
            graphics.drawImage(iconImage, 0, 0, 0);
            graphics.setColor(16777215);
            graphics.drawString("Thêm Đặc Sắc Trò Chơi", 88, 69, 17);
            graphics.drawString("Đều Ở Trò Chơi Băng Tần", 88, 89, 17);
            graphics.drawString("wap.mobilegames.example", 88, 109, 17);
        } else {
            graphics.setColor(16777215);
            // Centres text on the 176-pixel-wide screen. Subtraction binds tighter than the shift,
            // so this is (176 - width) / 2; for example, a 100-pixel string starts at x = 38.
            graphics.drawString("Xác Nhận Thoát Ra?", 176 - graphics.getFont().stringWidth("Xác Nhận Thoát Ra?") >> 1, 104, 20);
        }
        drawButtons(graphics, true, true);
    }

    /**
     * Draws one frame. The transition, pause and menu states replace the scene entirely. Otherwise
     * the scene is drawn first and the overlays are drawn over it in a fixed order, so later
     * overlays appear on top.
     */
    private void drawScreen(Graphics graphics) {
        graphics.setFont(font);
        if (transitionActive) {
            drawMessageLines(graphics);
        } else if (pauseShown) {
            fillScreen(graphics, 0);
            drawBevelBox(graphics, 0, 0, 176, 208, 3);
            graphics.setColor(0);
            graphics.drawString("Tạm Dừng", 176 - graphics.getFont().stringWidth("Tạm Dừng") >> 1, 104, 20);
            drawButtons(graphics, false, true);
        } else if (menuFlag) {
            paintSprites(graphics);
            drawDialogLines(graphics);
        } else {
            // Pending messages are shown one at a time, the head of the queue first, and only when
            // no effect is running and no wrapped message is already on screen.
            if (!dataHolder.isEmpty() && effectType == -1 && !isWrapped) {
                showWrappedMessage(((Message) dataHolder.get(0)).text);
            }
            switch (sceneId2) {
                case 1: {
                    drawFade(graphics);
                    break;
                }
                case 2: {
                    fillScreen(graphics, 0);
                    graphics.setColor(16777215);
                    graphics.drawString("Có Mở Âm Thanh?", 176 - graphics.getFont().stringWidth("Có Mở Âm Thanh?") >> 1, 104, 20);
                    graphics.setColor(16776960);
                    graphics.drawString("Tắt Âm Nhạc Trò Chơi Sẽ Nhanh Hơn", 176 - graphics.getFont().stringWidth("Tắt Âm Nhạc Trò Chơi Sẽ Nhanh Hơn") >> 1, 134, 20);
                    drawButtons(graphics, true, true);
                    break;
                }
                case 3: {
                    clearTopBar(graphics);
                    break;
                }
                case 4: {
                    drawMenu2(graphics);
                    break;
                }
                case 5:
                case 6: {
                    paintPartyMenu(graphics, 2, false);
                    scrollMessage();
                    // The message is clipped below y = 40 so it does not draw over the party panel
                    // above it. The full-screen clip is then restored for the buttons.
                    graphics.setClip(0, 40, 176, 208);
                    drawMessage(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    drawButtons(graphics, false, true);
                    break;
                }
                case 7: {
                    drawStart(graphics);
                    drawButtons(graphics, false, true);
                    break;
                }
                case 9: {
                    drawConfirmExit(graphics);
                    break;
                }
                case 10: {
                    updateSprites();
                    paintSprites(graphics);
                    if (paletteShifting) {
                        int index = 0;
                        // The alpha sits in the top byte of an ARGB black. It moves by 10 each
                        // frame but is not clamped here, so whatever drives fadeDirection has to
                        // stop it before it leaves the 0 to 255 range.
                        fillColorRect(graphics, 0, 0, 176, 208, 0 | fadeAlpha << 24);
                        if (fadeDirection == 0) {
                            fadeAlpha += 10;
                        } else if (fadeDirection == 1) {
                            fadeAlpha -= 10;
                        }
                    }
                    if (isTimedMessageShown) {
                        drawTimedMessage(graphics);
                    }
                    if (rewardShown) {
                        drawBevelBox(graphics, -10, -10, 176 + 20, 208 + 20, 1);
                        drawOutlinedString(graphics, "Đạt Được Phần Thưởng", (176 - font.stringWidth("Đạt Được Phần Thưởng")) / 2, 0);
                        drawOutlinedString(graphics, "Ấn Xác Nhận Để Tiếp Tục", (176 - font.stringWidth("Ấn Xác Nhận Để Tiếp Tục")) / 2, 208 - lineHeight);
                        break;
                    }
                    break;
                }
                case 13: {
                    fillScreen(graphics, 0);
                    graphics.drawImage(getCachedImage(14), 88, 104, 3);
                    drawOutlinedString(graphics, "Ấn Xác Nhận Để Tiếp Tục", 176 - graphics.getFont().stringWidth("Ấn Xác Nhận Để Tiếp Tục") >> 1, 208 - 2 * lineHeight);
                    drawButtons(graphics, true, false);
                    break;
                }
                case 15: {
                    paintSprites(graphics);
                    paintSelectionMenu(graphics, true);
                    // The buttons are hidden while messages are queued or either confirmation list
                    // is showing, because those overlays draw their own buttons.
                    if (dataHolder.isEmpty() && !showPrimaryList && !showSecondaryList) {
                        drawButtons(graphics, true, true);
                    }
                    break;
                }
                case 16: {
                    paintSprites(graphics);
                    paintDetailPanel(graphics, currentHero);
                    if (dataHolder.isEmpty() && !showPrimaryList && !showSecondaryList) {
                        drawButtons(graphics, true, true);
                    }
                    break;
                }
                case 17: {
                    paintSprites(graphics);
                    drawSlotMenu(graphics, currentHero);
                    if (dataHolder.isEmpty() && !showPrimaryList && !showSecondaryList) {
                        drawButtons(graphics, true, true);
                    }
                    break;
                }
                case 18: {
                    paintSprites(graphics);
                    paintHeroSkills(graphics, currentHero);
                    if (dataHolder.isEmpty() && !showPrimaryList && !showSecondaryList) {
                        drawButtons(graphics, true, true);
                    }
                    break;
                }
                case 19: {
                    paintSprites(graphics);
                    paintItemMenu(graphics, lastDirection);
                    if (dataHolder.isEmpty() && !showPrimaryList && !showSecondaryList) {
                        drawButtons(graphics, true, true);
                    }
                    break;
                }
                case 20: {
                    paintSprites(graphics);
                    drawQuestTitle(graphics);
                    if (dataHolder.isEmpty() && !showPrimaryList && !showSecondaryList) {
                        drawButtons(graphics, true, true);
                    }
                    break;
                }
                case 25: {
                    paintSprites(graphics);
                    drawSaveMenu(graphics);
                    if (dataHolder.isEmpty() && !showPrimaryList && !showSecondaryList) {
                        drawButtons(graphics, true, true);
                    }
                    break;
                }
                case 26: {
                    drawMenu(graphics);
                    break;
                }
                case 27: {
                    paintSprites(graphics);
                    drawItemGrid(graphics);
                    break;
                }
                case 28: {
                    if (gameData != null) {
                        gameData.render(graphics);
                        break;
                    } else {
                        break;
                    }
                }
            }
        }
        if (!pauseShown) {
            // These scene overlays are only drawn before initialized is set. The message, list,
            // caption and transition overlays below still draw regardless.
            if (!initialized) {
                if (isFading) {
                    updateVisible();
                    drawFade2(graphics);
                }
                if (fadeFinishedFlag && !transitionActive) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                }
                if (actionHeld && sceneId2 == 10) {
                    drawScreenWipe(graphics);
                }
                if (isFlagToggled) {
                    int index1 = 0;
                    int index2 = 0;
                    int index3 = 0;
                    drawBevelBox(graphics, 10, 30, 176 - 20, 208 - 60, -1);
                    resetClip(graphics);
                    graphics.setColor(16777215);
                    drawSpriteFrame(graphics, ItemTable.stats[flagValue][12], getCachedImage(67), 151, 45, 0, 24, 22, 22);
                    SpriteRenderer.drawSprites(graphics, 0, ItemTable.labels[flagValue], 25, 45, 20);
                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[34], 25, 67, 20);
                    // The digit strip is 55 pixels wide and holds the 11 glyphs "1234567890/", so
                    // each glyph cell is 55 / 11 = 5 pixels wide.
                    drawDigits(graphics, getCachedImage(57), String.valueOf(ItemTable.stats[flagValue][3]), "1234567890/", 97, 69, 55 / "1234567890/".length(), 7, 17, 0, String.valueOf(ItemTable.stats[flagValue][3]).length());
                    // Column 2 of the item row selects which stat lines are shown. For type 3,
                    // column 8 picks the label and column 9 holds the value, with the x offset
                    // adjusted to the label's width.
                    switch (ItemTable.stats[flagValue][2]) {
                        case 0: {
                            if (ItemTable.stats[flagValue][4] > 0) {
                                SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[8], 45, 90, 20);
                                drawDigits(graphics, getCachedImage(57), String.valueOf(ItemTable.stats[flagValue][4]), "1234567890/", 69, 92, 55 / "1234567890/".length(), 7, 20, 0, String.valueOf(ItemTable.stats[flagValue][4]).length());
                            }
                            if (ItemTable.stats[flagValue][7] > 0) {
                                SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[10], 25, 120, 20);
                                drawDigits(graphics, getCachedImage(57), String.valueOf(ItemTable.stats[flagValue][7]), "1234567890/", 49, 122, 55 / "1234567890/".length(), 7, 20, 0, String.valueOf(ItemTable.stats[flagValue][7]).length());
                            }
                            break;
                        }
                        case 1:
                        case 2: {
                            if (ItemTable.stats[flagValue][5] > 0) {
                                SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[9], 25, 90, 20);
                                drawDigits(graphics, getCachedImage(57), String.valueOf(ItemTable.stats[flagValue][5]), "1234567890/", 49, 92, 55 / "1234567890/".length(), 7, 20, 0, String.valueOf(ItemTable.stats[flagValue][5]).length());
                            }
                            if (ItemTable.stats[flagValue][6] > 0) {
                                SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[11], 25, 120, 20);
                                drawDigits(graphics, getCachedImage(57), String.valueOf(ItemTable.stats[flagValue][6]), "1234567890/", 49, 122, 55 / "1234567890/".length(), 7, 20, 0, String.valueOf(ItemTable.stats[flagValue][6]).length());
                            }
                            break;
                        }
                        case 3: {
                            switch (ItemTable.stats[flagValue][8]) {
                                case 0: {
                                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[8], 25, 90, 20);
                                    drawDigits(graphics, getCachedImage(57), String.valueOf(ItemTable.stats[flagValue][9]), "1234567890/", 49, 92, 55 / "1234567890/".length(), 7, 20, 0, String.valueOf(ItemTable.stats[flagValue][9]).length());
                                    break;
                                }
                                case 2: {
                                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[35], 25, 90, 20);
                                    drawDigits(graphics, getCachedImage(57), String.valueOf(ItemTable.stats[flagValue][9]), "1234567890/", 73, 92, 55 / "1234567890/".length(), 7, 20, 0, String.valueOf(ItemTable.stats[flagValue][9]).length());
                                    break;
                                }
                                case 4: {
                                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[37], 25, 90, 20);
                                    drawDigits(graphics, getCachedImage(57), String.valueOf(ItemTable.stats[flagValue][9]), "1234567890/", 109, 92, 55 / "1234567890/".length(), 7, 20, 0, String.valueOf(ItemTable.stats[flagValue][9]).length());
                                    break;
                                }
                                case 5: {
                                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[38], 25, 90, 20);
                                    drawDigits(graphics, getCachedImage(57), String.valueOf(ItemTable.stats[flagValue][9]), "1234567890/", 109, 92, 55 / "1234567890/".length(), 7, 20, 0, String.valueOf(ItemTable.stats[flagValue][9]).length());
                                    break;
                                }
                                case 1: {
                                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[9], 25, 90, 20);
                                    drawDigits(graphics, getCachedImage(57), String.valueOf(ItemTable.stats[flagValue][9]), "1234567890/", 49, 92, 55 / "1234567890/".length(), 7, 20, 0, String.valueOf(ItemTable.stats[flagValue][9]).length());
                                    break;
                                }
                                case 3: {
                                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[36], 25, 90, 20);
                                    drawDigits(graphics, getCachedImage(57), String.valueOf(ItemTable.stats[flagValue][9]), "1234567890/", 73, 92, 55 / "1234567890/".length(), 7, 20, 0, String.valueOf(ItemTable.stats[flagValue][9]).length());
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    graphics.setColor(16776960);
                    if (ItemTable.stats[flagValue][1] != -1) {
                        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[ItemTable.stats[flagValue][1]], 88, 136, 36);
                        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[41], 88, 136, 40);
                    }
                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[43], 25, 128, 36);
                    drawDigits(graphics, getCachedImage(57), String.valueOf(ItemTable.stats[flagValue][10]), "1234567890/", 61, 118, 55 / "1234567890/".length(), 7, 0, 0, String.valueOf(ItemTable.stats[flagValue][10]).length());
                    graphics.setColor(16711680);
                    graphics.drawString("Ấn Bên Trái Để Tiếp Tục", 88, 163, 33);
                }
                if (dialogOpen) {
                    handleConfirm();
                    drawDialog(graphics, false);
                }
                if (hasPopup) {
                    resetClip(graphics);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    popupWidget.draw(graphics);
                    popupWidget.update();
                    // Once the popup animation finishes it is released and the script moves on, so
                    // advanceScript runs exactly once per popup.
                    if (popupWidget.finished) {
                        popupWidget = null;
                        hasPopup = false;
                        advanceScript();
                    }
                }
                if (isScrollShown) {
                    updateScrollText();
                    drawScrollText(graphics);
                }
                if (isHintShown) {
                    drawHint(graphics);
                }
                if (isFlashing) {
                    drawFlash(graphics);
                }
                if (isLocked) {
                    drawLockedMessage(graphics);
                }
            }
            if (isMessageShown) {
                drawMessage2(graphics);
            }
            if (showPrimaryList && dialogLines != null) {
                // The box is one line taller than the text plus 10 pixels of padding and is
                // centred on y = 104. For example, 2 lines at a 14-pixel line height give 14*3+10
                // = 52, so the top sits at 78.
                int boxHeight = lineHeight * (dialogLines.length + 1) + 10;
                int boxTop = 104 - boxHeight / 2;
                drawBevelBox(graphics, 0, boxTop, 176, boxHeight, 3);
                for (int i = 0; i < dialogLines.length; i++) {
                    int textX = 176 - font.stringWidth(dialogLines[i]) >> 1;
                    drawOutlinedString(graphics, dialogLines[i], textX, boxTop + 5 + i * lineHeight);
                }
                drawButtons(graphics, true, true);
            }
            if (showSecondaryList && dialogLines != null) {
                int boxHeight = lineHeight * (dialogLines.length + 1) + 10;
                int boxTop = 104 - boxHeight / 2;
                drawBevelBox(graphics, 0, boxTop, 176, boxHeight, 3);
                for (int i = 0; i < dialogLines.length; i++) {
                    int textX = 176 - font.stringWidth(dialogLines[i]) >> 1;
                    drawOutlinedString(graphics, dialogLines[i], textX, boxTop + 5 + i * lineHeight);
                }
                drawButtons(graphics, true, true);
            }
            if (isWrapped) {
                drawWrappedMessage(graphics);
            }
            if (showCaption) {
                drawCaption(graphics);
            }
            if (transitioning) {
                fillScreen(graphics, 0);
                transitionPanel.drawAt(graphics, transitionPanel.x, transitionPanel.y, false, false, false);
                transitionPanel.update();
                transitionTicks++;
                // The transition ends only when the panel has finished and more than
                // transitionLength frames have been painted, so a slow panel can hold it longer
                // than that.
                if (transitionPanel.finished && transitionTicks > transitionLength) {
                    transitioning = false;
                }
            }
        }
    }

    @Override
    public final void paint(Graphics graphics) {
        if (isShaking) {
            applyShake(graphics);
        }
        shakeScreen(graphics);
        if (isBlinking) {
            updateBlink();
        }
        paintTransition(graphics);
    }

    private static void drawStart(Graphics graphics) {
        paintPartyMenu(graphics, 1, false);
        drawSpriteFrame(graphics, 0, getCachedImage(37), 88, 66, 0, 17, 19, 15);
        if (cursorLevel == 0) {
            drawSpriteFrame(graphics, 0, getCachedImage(71), 88, 60, 0, 17, 29, 29);
        }
        SpriteRenderer.drawSprites(graphics, 2, SpriteRenderer.frameSequences[27], 10, 158, 36);
        SpriteRenderer.drawSprites(graphics, 2, SpriteRenderer.frameSequences[28], 166, 158, 40);
        // Draws a staircase of bars: column c has c+1 segments, 20 pixels apart horizontally and
        // 10 pixels apart vertically. Columns below cursorLevel are filled in colour and the rest
        // in black. Once a black segment is drawn the colour stays black, but lit columns come
        // first, so this ordering holds.
        for (int col = 0; col < maxLevel; col++) {
            graphics.setColor(2156287);
            for (int row = 0; row <= col; row++) {
                if (col < cursorLevel) {
                    graphics.fillRect(38 + col * 20, 146 - row * 10, 14, 8);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(38 + col * 20, 146 - row * 10, 14, 8);
                }
            }
        }
    }

}
