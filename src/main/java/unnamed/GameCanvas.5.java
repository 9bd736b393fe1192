package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen controller for the equipment slot menu, the item picker and the inventory use/equip
 * flows. Almost all state is static, so only one instance should drive these menus at a time.
 */
public final class GameCanvas extends Canvas implements Runnable, GameData {

    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font font;
    public static World world;
    public static Hero[] heroes;
    public static int viewWidth;
    public static int viewHeight;
    public static int[] primaryTable;
    public static int[] secondaryTable;
    public static int gold;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static Actor[] actors;
    public static int layoutMode;
    public static int currentHero;
    public boolean inSlotMenu;
    public boolean inItemPicker;
    public int slotCursor;
    public int[] candidateItems;
    public int pickerCursor;
    public int actionCursor;
    public boolean inPurchase;
    public static int cornerAnimStep;
    public static byte currentMenu;
    public static byte defaultMenu;
    public static byte lastDirection;
    public static byte cursorIndex;
    public static byte actionOptionIndex;
    public static int quantity;
    public static boolean inActionMenu;
    public static boolean detailOpen;
    public static boolean inUnequipFlow;
    public static boolean buyOpen;
    public static boolean inUpgradeFlow;
    public static byte[] actionOptions;
    public static int bonusValue;
    public static short[] bonusIcons;
    public static boolean confirmOpen;
    public static int[][] itemCounts;
    public static int[] equippedSlots;
    public static Skill[] requirements;

    /**
     * Draws the gold icon with the current gold amount beside it, shifted 2 pixels left and up
     * from the given point, after resetting the clip.
     */
    public static void drawGold(Graphics graphics, int x, int y) {
        resetClip(graphics);
        drawSpriteFrame(graphics, 0, getCachedImage(33), x - 2, y, 0, 40, 19, 11);
        // Glyph width is 55 / 11 = 5 pixels per character of "1234567890/", so a sheet 55 pixels
        // wide holds the ten digits and the slash.
        drawDigits(graphics, getCachedImage(57), String.valueOf(gold), "1234567890/", x + 2, y - 2, 55 / "1234567890/".length(), 7, 36, 0,
                String.valueOf(gold).length());
    }

    /**
     * Handles back and left/right input on the top level of the slot screen. Left and right only
     * swap between hero 0 and hero 1 when layoutMode is 2; in any other layout currentHero is
     * never changed here.
     */
    private void handleMenuKeys() {
        if (isKeyPressed(64)) {
            this.inSlotMenu = false;
            unloadImages();
            startScene((byte) 15, 2);
            return;
        }
        // Left and right both toggle the hero, so with exactly two heroes either key reaches the
        // other one.
        if (isKeyPressed(513)) {
            if (layoutMode == 2) {
                currentHero = (currentHero == 0 ? 1 : 0);
            }
        } else if (isKeyPressed(1026) && layoutMode == 2) {
            currentHero = (currentHero == 0 ? 1 : 0);
        }
    }

    /**
     * Handles keys for the equipment slot screen in priority order: the purchase prompt first,
     * then the closed state, then the item picker with its action menu, then slot navigation. Each
     * level returns or falls through, so at most one layer reacts to a key in a single call.
     */
    private void handleSlotKeys() {
        if (this.inPurchase) {
            if (isKeyPressed(176)) {
                // Only slot 4 (cost 500) and slot 5 (cost 1000) can be bought. Any other slot, or
                // too little gold, falls through to the "not enough money" message and closes the
                // prompt without spending.
                if ((gold >= 500) && (this.slotCursor == 4)) {
                    gold -= 500;
                    // -1 marks the slot as open but empty; the -2 locked marker is replaced only
                    // after gold has been taken.
                    heroes[currentHero].equipment[this.slotCursor] = -1;
                    this.inPurchase = false;
                    postMessage("Mở Thành Công");
                    return;
                }
                if ((gold >= 1000) && (this.slotCursor == 5)) {
                    gold -= 1000;
                    heroes[currentHero].equipment[this.slotCursor] = -1;
                    this.inPurchase = false;
                    postMessage("Mở Thành Công");
                    return;
                }
                this.inPurchase = false;
                postMessage("Tiền Chưa Đủ");
            } else if (isKeyPressed(64)) {
                this.inPurchase = false;
            }
            return;
        }
        if (!this.inSlotMenu) {
            handleMenuKeys();
            // Entering the slot menu always starts on slot 0.
            if (isKeyPressed(2232)) {
                this.slotCursor = 0;
                this.inSlotMenu = true;
            } else if (isKeyPressed(64)) {
                this.slotCursor = -1;
                startScene((byte) 15, 2);
            }
            return;
        }
        Hero hero;
        if (this.inItemPicker) {
            if (this.inActionMenu) {
                if (isKeyPressed(260)) {
                    this.actionCursor -= 1;
                    if (this.actionCursor < 0) {
                        // The action menu wraps in both directions, so with options {22, 26}
                        // moving up from 0 lands on 1.
                        this.actionCursor = (this.actionOptions.length - 1);
                    }
                } else if (isKeyPressed(2056)) {
                    this.actionCursor += 1;
                    if (this.actionCursor > this.actionOptions.length - 1) {
                        this.actionCursor = 0;
                    }
                } else if (isKeyPressed(176)) {
                    switch (this.actionOptions[this.actionCursor]) {
                        case 22:
                            // Equips the chosen candidate and then clears the whole picker and
                            // action menu state, so the next key press lands back on the slot
                            // grid.
                            equipItem(currentHero, this.slotCursor, this.candidateItems[this.pickerCursor]);
                            this.actionOptions = null;
                            this.actionCursor = -1;
                            this.inActionMenu = false;
                            this.inItemPicker = false;
                            postMessage("Thay Đổi Thành Công");
                            return;
                        case 26:
                            this.actionOptions = null;
                            this.inActionMenu = false;
                            this.actionCursor = -1;
                            this.inItemPicker = false;
                    }
                } else if (isKeyPressed(64)) {
                    this.actionOptions = null;
                    this.inActionMenu = false;
                    // Backing out of the action menu also drops candidateItems, which closes the
                    // picker entirely rather than returning to it.
                    this.candidateItems = null;
                    this.actionCursor = -1;
                    this.inItemPicker = false;
                }
            } else if (isKeyPressed(513)) {
                // The picker is a 5-column by 4-row grid of 20 cells. Left and right stop at the
                // row edges instead of wrapping, so cell 5 cannot move left to cell 4.
                if (this.pickerCursor % 5 != 0) {
                    this.pickerCursor -= 1;
                }
            } else if (isKeyPressed(1026)) {
                if ((this.pickerCursor + 1) % 5 != 0) {
                    this.pickerCursor += 1;
                }
            } else if (isKeyPressed(260)) {
                if (this.pickerCursor - 5 >= 0) {
                    this.pickerCursor -= 5;
                }
            } else if (isKeyPressed(2056)) {
                // Down stops inside the 20 cells whatever the candidate count, so the cursor can
                // rest on an empty cell.
                if (this.pickerCursor + 5 < 20) {
                    this.pickerCursor += 5;
                }
            } else if (isKeyPressed(64)) {
                this.pickerCursor = -1;
                this.inItemPicker = false;
            } else if (isKeyPressed(176)) {
                // Choosing an empty cell (cursor at or past the candidate count) does nothing, so
                // an action menu only opens over a real item.
                boolean bool = this.pickerCursor < this.candidateItems.length;
                if (bool) {
                    this.actionOptions = new byte[]{22, 26};
                    this.actionCursor = 0;
                    this.inActionMenu = true;
                }
            }
        } else if (this.inSlotMenu) {
            if (isKeyPressed(260)) {
                // Slots sit in a 2-column by 3-row grid, with even indices on the left. Up and
                // down move by 2 and stop at the top row (0,1) and the bottom row (4,5).
                if ((this.slotCursor != 0) && (this.slotCursor != 1)) {
                    this.slotCursor -= 2;
                }
            } else if (isKeyPressed(2056)) {
                if ((this.slotCursor != 4) && (this.slotCursor != 5)) {
                    this.slotCursor += 2;
                }
            } else if (isKeyPressed(513)) {
                if (this.slotCursor % 2 != 0) {
                    this.slotCursor -= 1;
                }
            } else if (isKeyPressed(1026)) {
                if (this.slotCursor % 2 == 0) {
                    this.slotCursor += 1;
                }
            } else if (isKeyPressed(64)) {
                this.inSlotMenu = false;
                this.slotCursor = -1;
            } else if (isKeyPressed(176)) {
                // -2 marks a locked slot that has to be bought first
                if (heroes[currentHero].equipment[this.slotCursor] == -2) {
                    this.inPurchase = true;
                } else {
                    hero = heroes[currentHero];
                    // Two-pass filter: the first pass counts matches so the array can be sized
                    // exactly, and the second pass fills it. Both conditions must stay identical,
                    // or idx will fall short of the array length or run past it.
                    int count = 0;
                    for (int i = 0; i < equippedSlots.length; i++) {
                        // An inventory entry qualifies when it is not -1, belongs to this hero or
                        // to anyone (owner -1), and its level requirement (column 3) is at most
                        // the hero's level.
                        if ((equippedSlots[i] != -1) && ((GameData2.itemData[equippedSlots[i]][1] == currentHero) || (GameData2.itemData[equippedSlots[i]][1] == -1)) && (GameData2.itemData[equippedSlots[i]][3] <= hero.level)) {
                            switch (this.slotCursor) {
                                case 0:
                                case 1:
                                case 2:
                                    if (GameData2.itemData[equippedSlots[i]][2] == this.slotCursor) {
                                        count++;
                                    }
                                    break;
                                // Slots 3 to 5 all accept category 3 items, while slots 0 to 2
                                // each accept only the category equal to their own index.
                                case 3:
                                case 4:
                                case 5:
                                    if (GameData2.itemData[equippedSlots[i]][2] == 3) {
                                        count++;
                                    }
                                    break;
                            }
                        }
                    }
                    // With no candidates the picker is never opened, so candidateItems is not used
                    // while it would be empty.
                    if (count == 0) {
                        postMessage("Không Thể Thay Thế Trang Bị");
                        return;
                    }
                    this.candidateItems = new int[count];
                    this.pickerCursor = 0;
                    int idx = 0;
                    for (int i = 0; i < equippedSlots.length; i++) {
                        if ((equippedSlots[i] != -1) && ((GameData2.itemData[equippedSlots[i]][1] == currentHero) || (GameData2.itemData[equippedSlots[i]][1] == -1)) && (GameData2.itemData[equippedSlots[i]][3] <= hero.level)) {
                            switch (this.slotCursor) {
                                case 0:
                                case 1:
                                case 2:
                                    if (GameData2.itemData[equippedSlots[i]][2] == this.slotCursor) {
                                        this.candidateItems[idx] = equippedSlots[i];
                                        idx++;
                                    }
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                    if (GameData2.itemData[equippedSlots[i]][2] == 3) {
                                        this.candidateItems[idx] = equippedSlots[i];
                                        idx++;
                                    }
                                    break;
                            }
                        }
                    }
                    this.inItemPicker = true;
                }
            }
        }
    }

    /**
     * Draws the slot screen for heroIndex: the hero tabs, the portrait and level, and then either
     * the purchase prompt, the picker grid, or the 2x3 equipment grid, followed by the detail
     * panel for the selected item.
     */
    private void drawSlotMenu(Graphics graphics, int heroIndex) {
        drawScreenBackground(graphics, 1, true);
        if (layoutMode == 2) {
            drawSpriteFrame(graphics,  0, getCachedImage(34), 2, 16, 0, 20, 67, 25);
            drawSpriteFrame(graphics,  0, getCachedImage(34), 174, 16, 0, 24, 67, 25);

            drawSpriteFrame(graphics,  0, heroIndex == 0 ? getCachedImage(53) : getCachedImage(54), 20, 21, 0, 20, 31/*width*/, 15/*height*/);
            drawSpriteFrame(graphics,  1, heroIndex == 1 ? getCachedImage(53) : getCachedImage(54), 156, 21, 0, 24, 31/*width*/, 15/*height*/);
        }  else {
            drawSpriteFrame(graphics,  0, getCachedImage(34), 88, 16, 0, 17, 67, 25);
            drawSpriteFrame(graphics,  0, getCachedImage(53), 88, 21, 0, 17, 31/*width*/, 15/*height*/);
        }
        // While the purchase prompt is open, only the prompt text is drawn; the grid and the
        // detail panel are skipped by the early return.
        if (this.inPurchase) {
            if (this.slotCursor == 4) {
                drawWrappedString(graphics, "Mở Đồ Trang Sức Vị Cần 500 Tiền, Có Mở", 5, 60, 20, 0xffffff, 176, '我', font);
            } else if (this.slotCursor == 5) {
                drawWrappedString(graphics, "Mở Đồ Trang Sức Vị Cần 1000 Tiền, Có Mở", 5, 60, 20, 0xffffff, 176, '我', font);
            }
            return;
        }
        drawBevelBox(graphics, 2, 45, 172, 160, 2);
        graphics.setColor(0x155E64);
        graphics.fillRect(6, 49, 28 + 17, 42+16);
        drawSpriteFrame(graphics,  0, currentHero == 0 ? getCachedImage(69) :  getCachedImage(70), 7, 50, 0, 20, 43/*width*/, 56/*height*/);
        drawBevelBox(graphics, 6, 109, 40 + 3, 13+7, 3);
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[3], 12, 113, 20);
        drawDigits(graphics, getCachedImage(57), String.valueOf(heroes[heroIndex].level), "1234567890/", 40, 115, 55/"1234567890/".length(), 7, 0, 0, String.valueOf(heroes[heroIndex].level).length());

        if (this.inItemPicker) {
            drawBevelBox(graphics, 2, 45, 172, 160, 2);
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 5; j++) {
                    drawBevelBox(graphics, 8 + j * 30, 49 + i * 27, 24, 24, 4);
                    if (j + i * 5 < this.candidateItems.length) {
                        // Column 12 of itemData selects the frame in the item icon sheet (image
                        // 67).
                        drawSpriteFrame(graphics, GameData2.itemData[this.candidateItems[(j + i * 5)]][12],  getCachedImage(67), 8 + j * 30 + 1, 49 + i * 27 + 1, 0, 20,  22,  22);
                    }

                    if (this.pickerCursor == j + i * 5) {
                        drawCornerMarks(graphics, 8 + j * 30 - 1, 49 + i * 27 - 1, 26, 26);
                    }
                }
            }

            // Passes total 4 and progress pickerCursor / 5, so the knob follows the current row of
            // the 20-cell grid.
            drawProgressBar(graphics, 159, 47, 6, 104, 4, this.pickerCursor / 5);
            if (this.inActionMenu) {
                drawBevelBox(graphics, 28, 44, 120, 120, -1);
                for (int i = 0; i < this.actionOptions.length; i++) {
                    if (i == this.actionCursor) {
                        // Rows are spaced 99 / option count apart; with 2 options each row is 49
                        // pixels below the last.
                        drawBlinkingFrame(graphics, 28 + 8, 44 + 18 + 99 / this.actionOptions.length * i, 104, 24);
                    }
                    SpriteRenderer.drawSprites(graphics, 2, SpriteRenderer.frameSequences[this.actionOptions[i]], 28 + 60, 44 + 30 + 99 / this.actionOptions.length * i, 3);
                }
            }
        } else {
            for (int n = 0; n < 3; n++) {
                for (int li = 0; li < 2; li++) {
                    drawBevelBox(graphics, 88 + li * 35, 51 + n * 30, 24, 24, 4);
                    if (heroes[heroIndex].equipment[li + n * 2] != -1) {
                        // -2 (locked) draws a small lock marker in the cell corner, and -1 (empty)
                        // draws nothing.
                        if (heroes[heroIndex].equipment[li + n * 2] == -2) {
                            drawSpriteFrame(graphics, 0,  getCachedImage(39), 88 + li * 35 + 22, 51 + n * 30 + 22, 0, 40, 8, 8);
                        } else {
                            drawSpriteFrame(graphics, /*index*/GameData2.itemData[heroes[heroIndex].equipment[li + n * 2]][12],  getCachedImage(67), 88 + li * 35 + 1, 51 + n * 30 + 1, /*transform*/ 0,  20,  22,  22);
                        }
                    }

                    if ((this.inSlotMenu) && (this.slotCursor == li + n * 2)) {
                        drawCornerMarks(graphics, 88 + li * 35 - 1, 51 + n * 30 - 1, 26, 26);
                    }
                }
            }

        }

        drawBevelBox(graphics, 6, 158, 164, 45, 3);
        int selected = 0;
        if (this.inItemPicker) {
            // A cursor past the last candidate gives -1, so no detail panel is drawn for an empty
            // picker cell.
            if (this.pickerCursor > this.candidateItems.length - 1) {
                selected = -1;
            } else {
                selected = this.candidateItems[(this.pickerCursor)];
            }
        } else if (this.inSlotMenu) {
            if (heroes[currentHero].equipment[(this.slotCursor)] > -1) {
                selected = heroes[currentHero].equipment[(this.slotCursor)];
            } else {
                selected = -2;
            }
        }

        if (((this.inSlotMenu) || (this.inItemPicker)) && (selected > -1)) {
            drawItemDetails(graphics, selected, 6, 158, 164);
        }

    }

    /**
     * Draws the detail panel for an item. Category 4 items show a current-to-next value taken from
     * column 3. Other categories show the owner, the level requirement and stats: columns 4 and 7
     * for category 0, columns 5 and 6 for categories 1 and 2, and for category 3 one stat chosen
     * by column 8 with its value in column 9.
     */
    private static void drawItemDetails(Graphics graphics, int index, int x, int y, int width) {
        resetClip(graphics);
        graphics.setColor(0xffffff);
        if (index > -1) {
            switch (GameData2.itemData[(index)][2]) {
                case 4:
                    SpriteRenderer.drawSprites(graphics, 0, GameData2.itemSprites[index], x + 10, y + 6, 20);
                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[39], 88, y + 6, 17);
                    // frameSequences entries 13 and up are indexed by column 3, so category 4
                    // items need column 3 to be at least 1 to stay in range.
                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[13 + GameData2.itemData[(index)][3] - 1], x + width - 4, y + 6, 24);

                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[40], x + 24, y + 26, 20);
                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[13 + GameData2.itemData[(index)][3]], x + 24 + 72, y + 26, 20);
                    break;
                default:
                    if (GameData2.itemData[index][1] != -1) {
                        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[GameData2.itemData[index][1]], 88, y + 6, 24);
                        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[41], 88, y + 6, 20);
                    }
                    SpriteRenderer.drawSprites(graphics, 0, GameData2.itemSprites[index], x + 10, y + 6, 20);
                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[3], x + 10 - 24 + width, y + 6, 24);
                    drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.itemData[(index)][3]), "1234567890/", x + 10 - 24 + width, y + 8, 55/"1234567890/".length(), 7, 20, 0, String.valueOf(GameData2.itemData[(index)][3]).length());

                    switch (GameData2.itemData[(index)][2]) {
                        case 0:
                            if (GameData2.itemData[(index)][4] > 0) {
                                SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[8], x+30, y + 26, 20);
                                drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.itemData[(index)][4]), "1234567890/", x + 24+30, y + 28, 55/"1234567890/".length(), 7, 20, 0, String.valueOf(GameData2.itemData[(index)][4]).length());
                            }

                            if (GameData2.itemData[(index)][7] > 0) {
                                SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[10], 98, y + 26, 20);
                                drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.itemData[(index)][7]), "1234567890/", 122, y + 28, 55/"1234567890/".length(), 7, 20, 0, String.valueOf(GameData2.itemData[(index)][7]).length());
                            }
                            break;
                        case 1:
                        case 2:
                            if (GameData2.itemData[(index)][5] > 0) {
                                SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[9], x + 30, y + 24, 20);
                                drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.itemData[(index)][5]), "1234567890/", x + 24+30, y + 26, 55/"1234567890/".length(), 7, 20, 0, String.valueOf(GameData2.itemData[(index)][5]).length());
                            }
                            if (GameData2.itemData[(index)][6] > 0) {
                                SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[11], 98, y + 24, 20);
                                drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.itemData[(index)][6]), "1234567890/", 122, y + 26, 55/"1234567890/".length(), 7, 20, 0, String.valueOf(GameData2.itemData[(index)][6]).length());
                            }
                            break;
                        case 3:
                            switch (GameData2.itemData[(index)][8]) {
                                case 0:
                                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[8], x+30, y + 24, 20);
                                    drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.itemData[(index)][9]), "1234567890/", x + 24+30, y + 26, 55/"1234567890/".length(), 7, 20, 0, String.valueOf(GameData2.itemData[(index)][9]).length());
                                    break;
                                case 1:
                                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[9], x+30, y + 24, 20);
                                    drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.itemData[(index)][9]), "1234567890/", x + 24+30, y + 26, 55/"1234567890/".length(), 7, 20, 0, String.valueOf(GameData2.itemData[(index)][9]).length());
                                    break;
                                case 2:
                                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[35], x +30, y + 24, 20);
                                    drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.itemData[(index)][9]), "1234567890/", x + 48+30, y + 26, 55/"1234567890/".length(), 7, 20, 0, String.valueOf(GameData2.itemData[(index)][9]).length());
                                    break;
                                case 3:
                                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[36], x +30, y + 24, 20);
                                    drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.itemData[(index)][9]), "1234567890/", x + 48+30, y + 26, 55/"1234567890/".length(), 7, 20, 0, String.valueOf(GameData2.itemData[(index)][9]).length());
                                    break;
                                case 4:
                                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[37], x + 30, y + 24, 20);
                                    drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.itemData[(index)][9]), "1234567890/", x + 48+30+36, y + 26, 55/"1234567890/".length(), 7, 20, 0, String.valueOf(GameData2.itemData[(index)][9]).length());
                                    break;
                                case 5:
                                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[38], x + 30, y + 24, 20);
                                    drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.itemData[(index)][9]), "1234567890/", x + 48+30+36, y + 26, 55/"1234567890/".length(), 7, 20, 0, String.valueOf(GameData2.itemData[(index)][9]).length());
                                    break;
                            }
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Draws four 11-pixel corner brackets around a rectangle. They pulse outward by cornerAnimStep
     * % 3 pixels, and every call advances the shared step. That step cycles 0 to 9, so the offset
     * runs 0,1,2,0,1,2,0,1,2,0, and drawing several markers in one frame moves the pulse more than
     * once.
     */
    public static void drawCornerMarks(Graphics graphics, int x, int y, int width, int height) {
        drawSpriteFrame(graphics, 0, getCachedImage(15), x - cornerAnimStep % 3, y - cornerAnimStep % 3, /*transform*/0, /*anchor*/20, 11, 11);
        drawSpriteFrame(graphics, 0, getCachedImage(15), x + width + cornerAnimStep % 3, y - cornerAnimStep % 3, /*transform*/5, /*anchor*/24, 11, 11);
        drawSpriteFrame(graphics, 0, getCachedImage(15), x - cornerAnimStep % 3, y + height + cornerAnimStep % 3, /*transform*/6, /*anchor*/36, 11, 11);
        drawSpriteFrame(graphics, 0, getCachedImage(15), x + width + cornerAnimStep % 3, y + height + cornerAnimStep % 3, /*transform*/3, /*anchor*/ 40, 11, 11);
        cornerAnimStep += 1;
        if (cornerAnimStep == 10) {
            cornerAnimStep = 0;
        }
    }

    /**
     * Draws a scroll track with a knob at y + progress * height / total + 3. For example, with
     * height 104 and total 4, progress 2 places the knob 55 pixels down. Nothing is drawn when
     * total is 1.
     */
    public static void drawProgressBar(Graphics graphics, int x, int y, int width, int height, int total, int progress) {
        if (total != 1) {
            drawBevelBox(graphics, x, y, width, height, 3);
            drawSpriteFrame(graphics, 0, getCachedImage(72), x - 1, y + progress * height / total + 3, 0, 20, 9, 18);
        }
    }


    /**
     * Input for the item-use screen. The open sub-dialogs take priority in a fixed order (detail,
     * unequip, buy, upgrade), and only when none is open does the currentMenu state handle the
     * key. Menu 0 picks a tab, 1 and 2 are lists, and 5 is the action popup.
     */
    private void handleUseKeys() {
        if (detailOpen) {
            handleEquipKeys();
            return;
        }
        if (inUnequipFlow) {
            useItem();
            return;
        }
        if (buyOpen) {
            buyItem();
            return;
        }
        if (inUpgradeFlow) {
            confirmAction();
            return;
        }
        switch (currentMenu) {
            case 0:
                if (isKeyPressed(1026)) {
                    if (lastDirection != 2) {
                        lastDirection = 2;
                    }
                } else if (isKeyPressed(513)) {
                    if (lastDirection != 1) {
                        lastDirection = 1;
                    }
                } else if (isKeyPressed(64)) {
                    lastDirection = 1;
                    startScene((byte) 15, 2);
                } else if (isKeyPressed(2232)) {
                    cursorIndex = 0;
                    defaultMenu = currentMenu;
                    // The remembered tab direction (1 or 2) becomes the next menu, so the
                    // left/right choice on menu 0 decides which list opens.
                    currentMenu = lastDirection;
                }
                break;
            case 1:
                moveCursor();
                if (isKeyPressed(64)) {
                    cursorIndex = -1;
                    inActionMenu = false;
                    currentMenu = 0;
                } else {
                    if (isKeyPressed(176)) {
                        int index = GameData2.findSlot(0, cursorIndex);
                        boolean ok = index > -1;
                        if (ok) {
                            // A positive count in column 1 offers option 21 (use); otherwise
                            // option 24 (buy) is offered.
                            if (itemCounts[(index)][1] > 0) {
                                actionOptions = new byte[]{21, 26};
                            } else {
                                actionOptions = new byte[]{24, 26};
                            }
                            actionOptionIndex = 0;
                            inActionMenu = true;
                            defaultMenu = currentMenu;
                            currentMenu = 5;
                        }
                    }
                }
                break;
            case 2:
                moveCursor();
                if (isKeyPressed(64)) {
                    cursorIndex = -1;
                    inActionMenu = false;
                    currentMenu = 0;
                } else if (isKeyPressed(176) && (equippedSlots[(cursorIndex)] != -1)) {
                    // Category 4 items open the rank-up confirmation through confirmOpen, and
                    // handleEquipKeys reads that flag.
                    if (GameData2.itemData[equippedSlots[(cursorIndex)]][2] == 4) {
                        confirmOpen = true;
                        actionOptions = new byte[]{21, 26};
                    } else {
                        actionOptions = new byte[]{25, 26};
                    }
                    actionOptionIndex = 0;
                    defaultMenu = currentMenu;
                    inActionMenu = true;
                    currentMenu = 5;
                }
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                if (isKeyPressed(260)) {
                    actionOptionIndex -= 1;
                    if (actionOptionIndex < 0) {
                        actionOptionIndex = (byte) (actionOptions.length - 1);
                    }
                } else if (isKeyPressed(2056)) {
                    actionOptionIndex += 1;
                    if (actionOptionIndex >= actionOptions.length) {
                        actionOptionIndex = 0;
                    }
                } else if (isKeyPressed(64)) {
                    actionOptions = null;
                    inActionMenu = false;
                    confirmOpen = false;
                    currentMenu = defaultMenu;
                } else if (isKeyPressed(176)) {
                    inActionMenu = false;
                    switch (actionOptions[(actionOptionIndex)]) {
                        case 21:
                            quantity = 0;
                            detailOpen = true;
                            break;
                        case 22:
                            quantity = 0;
                            inUnequipFlow = true;
                            break;
                        case 24:
                            quantity = 1;
                            // Buying starts at quantity 1, so the bonus starts at one unit of
                            // column 6 of the item effect.
                            bonusValue = GameData2.itemEffects[itemCounts[(cursorIndex)][0]][6] * quantity;
                            bonusIcons = GameData2.effectSprites[itemCounts[(cursorIndex)][0]];
                            buyOpen = true;
                            break;
                        case 25:
                            bonusValue = GameData2.itemData[equippedSlots[(cursorIndex)]][11];
                            bonusIcons = GameData2.itemSprites[equippedSlots[(cursorIndex)]];
                            inUpgradeFlow = true;
                            break;
                        case 26:
                            actionOptions = null;
                            currentMenu = defaultMenu;
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Handles the use/confirm dialog. Here quantity doubles as the target hero index: up selects
     * hero 0, and down selects hero 1 only when column 3 of the effect is 0 and layoutMode is 2.
     */
    private static void handleEquipKeys() {
        if (isKeyPressed(260)) {
            quantity = 0;
        } else if (isKeyPressed(2056)) {
            if ((GameData2.itemEffects[itemCounts[(cursorIndex)][0]][3] == 0) && (layoutMode == 2)) {
                quantity = 1;
            }
        } else if (isKeyPressed(64)) {
            detailOpen = false;
            currentMenu = defaultMenu;
        } else if (isKeyPressed(176)) {
            if (confirmOpen) {
                // A rank item is accepted only when its column 3 equals the hero's rank plus one,
                // so ranks can only go up one step at a time.
                int currentRank = heroes[quantity].rank + 1;
                boolean ok = currentRank == GameData2.itemData[equippedSlots[(cursorIndex)]][3];
                if (ok == false) {
                    confirmOpen = false;
                    detailOpen = false;
                    currentMenu = defaultMenu;
                    postMessage("Điều Kiện Chưa Đủ Không Cách Nào Sử Dụng");
                } else {
                    heroes[quantity].rank++;
                    // Raising the rank resets experience and takes the new threshold from
                    // expThresholds for that hero and rank.
                    heroes[quantity].experience = 0;
                    heroes[quantity].expNext = GameData.expThresholds[quantity][ heroes[quantity].rank];
                    for (int i = 0; i < heroes[(quantity)].unlocks.length; i++) {
                        // Only unlocks still marked -1 are checked; those whose level and rank
                        // requirements are now met become 0, and entries already set are left
                        // alone.
                        if (heroes[(quantity)].unlocks[i][1] == -1) {
                            Skill unlocks = requirements[heroes[(quantity)].unlocks[i][0]];
                            if ((unlocks.levelReq <= heroes[(quantity)].level) && (unlocks.rankReq <= heroes[(quantity)].rank)) {
                                heroes[(quantity)].unlocks[i][1] = 0;
                            }
                        }
                    }
                    detailOpen = false;
                    confirmOpen = false;
                    currentMenu = defaultMenu;
                    // The used rank item is removed only after the hero has been updated.
                    clearSlot(1, cursorIndex);
                    postMessage("Sử Dụng Thành Công");
                }
            } else {
                int itemIndex = itemCounts[(cursorIndex)][0];
                applyItemEffect(quantity, itemIndex);
                detailOpen = false;
                currentMenu = defaultMenu;
                postMessage( "Sử Dụng Thành Công");
            }
        }
    }
}
