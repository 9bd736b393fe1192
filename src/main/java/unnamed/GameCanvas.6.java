package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameData {
  public static Font smallFont = Font.getFont(0, 0, 8);
  public static Sprite hero;
  public boolean dirty2;
  public static Hero[] heroes;
  public static int targetY;
  public static int gold;   // player gold
  public static Image background;
  public static Graphics activeGraphics;// current graphics context
  public static Item[] items;
  public static int tickCount;
  public static int screenState;
  public static int layoutMode;
  public static int currentHero;// current hero index
  public static byte[] heroIcons;// hero icon frame ids
  public boolean inSlotMenu;// in skill slot menu
  public static byte currentMenu;// selected menu id
  public static byte defaultMenu;// default menu id to return to
  public static byte cursorIndex;// cursor index: selected item/slot
  public static byte actionOptionIndex;// action option index
  public static int quantity;// quantity selection
  public static boolean inActionMenu;// in action menu
  public static boolean detailOpen;// show detailed info
  public static boolean inUnequipFlow;// unequip action flow
  public static boolean buyOpen;// buy dialog open
  public static boolean inUpgradeFlow;
  public static byte[] actionOptions;// action option list
  public static int bonusValue;// total price
  public static short[] bonusIcons;
  public static boolean confirmOpen;// confirmation dialog open
  public int skillSlot;// skill slot index
  public boolean levelUpOpen;// show level-up window
  public int pendingLevel;// pending upgrade level
  public int originalLevel;// original level before upgrade
  public int pointsLeft;// spare skill points
  public Skill selectedSkill;// currently selected skill
  public boolean confirmUpgrade;// confirm skill upgrade
  public static int[][] slotPositions;// slot coords
  public static int[][] itemCounts;// per slot: {item id, count}
  public static int[] equippedSlots;// per slot: equipment id or -1
  public static Skill[] requirements;

  private static void useItem() {
    // In this flow up and down set quantity to 0 or 1, choosing which of the two stat panels is
    // highlighted; down only moves when layoutMode is 2, since layout 1 shows a single panel.
    if (isKeyPressed(260)) {
      quantity = 0;
      return;
    }
    if (isKeyPressed(2056)) {
      if (layoutMode == 2) {
        quantity = 1;
      }
    } else {
      if (isKeyPressed(64)) {
        // Cancel clears every sub-dialog flag and the option list together, so the painter draws
        // no stale overlay and the action menu loop never sees a half-cleared option array.
        actionOptions = null;// cancel action
        inActionMenu = false;
        confirmOpen = false;
        inUnequipFlow = false;
        currentMenu = defaultMenu;
        return;
      }
      if (isKeyPressed(176)) {
        // The equipment id is read from the slot under the cursor, and column 2 of its equipment
        // data row is passed along with the chosen quantity.
        int slot =equippedSlots[cursorIndex];
        int value = GameData2.equipData[equippedSlots[cursorIndex]][2];
        equipItem(quantity, value, slot);
        postMessage("Thao L\u00e0m Th\u00e0nh C\u00f4ng");
        inUnequipFlow = false;
        currentMenu = defaultMenu;
      }
    }
  }

  private static void buyItem() {
    if (isKeyPressed(513)) {
      quantity--;
      // Quantity wraps within 1..9: stepping down from 1 gives 9 and stepping up from 9 gives 1,
      // so it never reaches zero while the buy dialog is open.
      if (quantity < 1) {
        quantity = 9;// loop back (max 9)
      }
      // Price is the unit price from column 6 of the item's data row times the quantity, e.g. a
      // 15-gold potion at quantity 3 gives 45; it is recomputed on every quantity change so the
      // buy dialog and the gold check always agree.
      bonusValue = GameData2.itemData[itemCounts[cursorIndex][0]][6] * quantity;// price = unit price * qty
      return;
    }
    if (isKeyPressed(1026)) {
      quantity++;
      if (quantity > 9) {
        quantity = 1;// loop back to 1
      }
      bonusValue = GameData2.itemData[itemCounts[cursorIndex][0]][6] * quantity;// recalc price
      return;
    }
    if (isKeyPressed(64)) {
      buyOpen = false;
      currentMenu = defaultMenu;
      return;
    }
    // Confirming either completes the purchase or closes the dialog with a message; only the
    // over-cap case keeps the dialog open so the quantity can be lowered.
    if (isKeyPressed(176)) {
      int owned = itemCounts[cursorIndex][1];
      // The gold check uses the price computed when the quantity last changed, so bonusValue must
      // be set before the dialog opens, or a stale total is compared.
      if (bonusValue <= gold) {
        // Stock per slot is capped at 999; with 995 owned, buying 5 would give 1000, so the
        // purchase is refused before any gold is taken.
        if (owned + quantity > 999) {
          postMessage("Thu\u1ed1c S\u1ed1 L\u01b0\u1ee3ng V\u01b0\u1ee3t Qua Th\u01b0\u1ee3ng H\u1ea1n");
          return;
        }
        // Gold is deducted before the items are granted, and the cap check above returns early so
        // neither step runs on its own.
        addMoney(-bonusValue, false);// deduct gold
        grantReward(0, cursorIndex, (short) quantity, false);
        buyOpen = false;
        currentMenu = defaultMenu;
        postMessage("Mua Th\u00e0nh C\u00f4ng");
      } else {
        buyOpen = false;
        currentMenu = defaultMenu;
        postMessage("Ti\u1ec1n Ch\u01b0a \u0110\u1ee7");
      }
    }
  }

  private static void confirmAction() {
    if (isKeyPressed(64)) {
      actionOptions = null;// cancel selection
      inActionMenu = false;
      confirmOpen = false;
      inUpgradeFlow = false;
      currentMenu = defaultMenu;
      return;
    }
    if (isKeyPressed(176)) {
      removeItem(1, cursorIndex);// apply chosen action
      inUpgradeFlow = false;
      currentMenu = defaultMenu;
      postMessage("Thao T\u00e1c Th\u00e0nh C\u00f4ng");
    }
  }

  private static void paintItemMenu(Graphics graphics, int tab) {
    paintPartyMenu(graphics, 2, true);

    drawSpriteFrame(graphics, 0, getCachedImage(34), 2, 16, 0, 20, getCachedImage(34).getWidth(), getCachedImage(34).getHeight() >> 1);
    drawSpriteFrame(graphics, 0, getCachedImage(34), 174, 16, 0, 24, getCachedImage(34).getWidth(), getCachedImage(34).getHeight() >> 1);
    drawSpriteFrame(graphics, 2, tab == 1 ? getCachedImage(53) : getCachedImage(54), 20, 21, 0, 20, 31, 15);
    drawSpriteFrame(graphics, 3, tab == 2 ? getCachedImage(53) : getCachedImage(54), 156, 21, 0, 24, 31, 15);
    drawBevelBox(graphics, 2, 45, 172, 160, 2);
    // The grid is 5 columns by 4 rows, so slot index is col + row * 5 and ranges over 0..19,
    // matching the bounds moveCursor enforces.
    for (int row = 0; row < 4; ++row) {
      for (int col = 0; col < 5; ++col) {
        drawBevelBox(graphics, 8 + col * 30, 49 + row * 27, 24, 24, 4);
        if (tab == 1) {
          if (itemCounts[col + row * 5][0] != -1) {
            drawSpriteFrame(graphics, GameData2.itemData[itemCounts[col + row * 5][0]][8], getCachedImage(68), 8 + col * 30 + 1, 49 + row * 27 + 1, 0, 20, 22, 22);
            drawDigits(graphics, getCachedImage(57), String.valueOf(itemCounts[col + row * 5][1]), "1234567890/", 32 + col * 30, 73 + row * 27, 55 / "1234567890/".length(), 7, 40, 0, String.valueOf(itemCounts[col + row * 5][1]).length());
          }
        } else if (tab == 2 && equippedSlots[col + row * 5] != -1) {
          drawSpriteFrame(graphics, GameData2.equipData[equippedSlots[col + row * 5]][12], getCachedImage(67), 8 + col * 30 + 1, 49 + row * 27 + 1, 0, 20, 22, 22);
        }
        if (currentMenu != 0 && cursorIndex == col + row * 5) {
          drawCornerMarks(graphics, 5 + col * 30, 46 + row * 27, 30, 30);
        }
      }
    }
    // A cursor of -1 means no slot is selected; the scroll bar then sits at the top, otherwise it
    // shows the row, cursorIndex / 5.
    if (cursorIndex == -1) {
      drawProgressBar(graphics, 159, 47, 6, 104, 4, 0);
    } else {
      drawProgressBar(graphics, 159, 47, 6, 104, 4, cursorIndex / 5);
    }
    drawBevelBox(graphics, 6, 156, 164, 45, 3);
    int detailIndex = 0;
    // Detail panels are skipped for cursor -1 and for empty slots, marked by an id of -1 in
    // itemCounts or equippedSlots.
    if (cursorIndex != -1) {
      int itemId, equipId;
      switch (tab) {
        case 1:
          if ((itemId = itemCounts[cursorIndex][0]) != -1) {
            paintItemInfo(graphics, itemId, 6, 156, 164);// item info panel
          }
          break;
        case 2:
          if ((equipId = equippedSlots[cursorIndex]) != -1) {
            drawItemDetails(graphics, equipId, 6, 156, 164);
          }
          break;
      }
    }
    if (inActionMenu) {
      drawBevelBox(graphics, 28, 44, 120, 120, -1);
      // Option rows share 99 pixels of height evenly, e.g. 3 options are spaced 33 pixels apart;
      // actionOptions must be non-null and non-empty whenever inActionMenu is set, or this divides
      // by zero or throws.
      for (int option = 0; option < actionOptions.length; ++option) {
        if (option == actionOptionIndex) {
          drawBlinkingFrame(graphics, 36, 62 + 99 / actionOptions.length * option, 104, 24);// highlight selected option
        }
        SpriteRenderer.drawSprites(graphics, 2, SpriteRenderer.frameSequences[actionOptions[option]], 88, 74 + 99 / actionOptions.length * option, 3);
      }
    }
    if (buyOpen) {
      drawBevelBox(graphics, 28, 44, 120, 120, -1);
      graphics.setColor(16777215);
      SpriteRenderer.drawSprites(graphics, 0, bonusIcons, 43, 59, 20);
      SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[42], 43, 84, 20);
      drawDigits(graphics, getCachedImage(57), String.valueOf(quantity), "1234567890/", 116, 88, 55 / "1234567890/".length(), 7, 17, 0, String.valueOf(String.valueOf(quantity)).length());
      SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[43], 43, 109, 20);
      drawDigits(graphics, getCachedImage(57), String.valueOf(bonusValue), "1234567890/", 79, 109, 55 / "1234567890/".length(), 7, 20, 0, String.valueOf(bonusValue).length());
      drawGoldPanel(graphics, 88, 144);
      graphics.setColor(9756079);
      graphics.fillTriangle(102, 92, 106, 86, 106, 96);// left arrow
      graphics.fillTriangle(133, 92, 129, 86, 129, 96);// right arrow
    }
    if (inUpgradeFlow) {
      drawBevelBox(graphics, 28, 44, 120, 120, 3);
      drawBevelBox(graphics, 28, 44, 120, 120, -1);
      graphics.setColor(16777215);
      SpriteRenderer.drawSprites(graphics, 0, bonusIcons, 43, 59, 20);
      SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[43], 43, 109, 20);
      drawDigits(graphics, getCachedImage(57), String.valueOf(bonusValue), "1234567890/", 72, 111, 55 / "1234567890/".length(), 7, 20, 0, String.valueOf(bonusValue).length());
      drawGoldPanel(graphics, 88, 144);
    }
    if (inUnequipFlow) {
      drawBevelBox(graphics, 28, 44, 120, 120, -1);
    }
    if (detailOpen) {
      drawBevelBox(graphics, 28, 44, 120, 120, -1);
      if (layoutMode == 1) {
        drawSpriteFrame(graphics, 0, getCachedImage(53), 43, 69, 0, 20, 31, 15);

        paintStatBars(graphics, quantity, 43, 96, 60, false);
      } else {
        drawSpriteFrame(graphics, 0, getCachedImage(53), 43, 56, 0, 20, 31, 15);

        paintStatBars(graphics, 0, 43, 74, 60, false);
        drawSpriteFrame(graphics, 1, getCachedImage(53), 43, 106, 0, 20, 31, 15);

        paintStatBars(graphics, 1, 43, 124, 60, false);
        if (confirmOpen) {
          // The highlight box moves 50 pixels per quantity step, so quantity 0 or 1 marks the
          // upper or lower stat panel.
          drawBevelBox(graphics, 39, 54 + quantity * 50, 98, 50, 6);
        } else if (GameData2.itemData[itemCounts[cursorIndex][0]][3] == 0) {
          drawBevelBox(graphics, 39, 54 + quantity * 50, 98, 50, 6);
        }
      }
    }
  }

  public static void paintItemInfo(Graphics graphics, int itemId, int x, int y, int width) {
    resetClip(graphics);
    graphics.setColor(16777215);// white text color
    SpriteRenderer.drawSprites(graphics, 0, GameData2.itemSprites[itemId], x + 10, y + 4, 20);
    // Item type in column 1 picks the label; types 0 and 1 also show the amount from column 2, and
    // types 6 and 7 add an extra marker at the panel's right edge.
    switch (GameData2.itemData[itemId][1]) {
      case 0 -> {
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[5], 78, y + 24, 24);
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[51], 88, y + 24, 17);
        drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.itemData[itemId][2]), "1234567890/", 98, y + 26, 55 / "1234567890/".length(), 7, 20, 0, String.valueOf(GameData2.itemData[itemId][2]).length());
      }
      case 1 -> {
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[6], 78, y + 24, 24);
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[51], 88, y + 24, 17);
        drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.itemData[itemId][2]), "1234567890/", 98, y + 26, 55 / "1234567890/".length(), 7, 20, 0, String.valueOf(GameData2.itemData[itemId][2]).length());
      }
      case 2 ->
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[45], 88, y + 24, 17);
      case 3 ->
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[46], 88, y + 24, 17);
      case 4 ->
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[47], 88, y + 24, 17);
      case 5 ->
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[48], 88, y + 24, 17);
      case 6 -> {
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[49], 88, y + 24, 17);
        SpriteRenderer.drawSprites(graphics, 5, SpriteRenderer.frameSequences[2], x + width - 10, y + 6, 24);
      }
      case 7 -> {
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[50], 88, y + 24, 17);
        SpriteRenderer.drawSprites(graphics, 5, SpriteRenderer.frameSequences[2], x + width - 10, y + 6, 24);
      }
    }
  }

  /**
   * The left branch returns by falling through the else, so only one direction is handled per
   * call.
   */
  private static void moveCursor() {
    if (isKeyPressed(513)) {
      // Left and right stop at the row edges instead of wrapping: index 5 is a row start, so left
      // does nothing there, and index 4 is a row end, so right does nothing.
      if (cursorIndex % 5 != 0) {
        cursorIndex--;
      }
    } else {
      if (isKeyPressed(1026)) {
        if ((cursorIndex + 1) % 5 != 0) {
          cursorIndex++;
        }
        return;
      }
      if (isKeyPressed(260)) {
        // Up and down stay inside the 20-slot grid; from row 0 up is ignored and from row 3 down
        // is ignored.
        if (cursorIndex - 5 >= 0) {
          cursorIndex -= 5;
        }
        return;
      }
      if (isKeyPressed(2056)) {
        if (cursorIndex + 5 < 20) {
          cursorIndex += 5;
        }
      }
    }
  }

  public static void applyItemEffect(int heroIndex, int itemId) {
    // Type 0 restores hp and type 1 restores mp, each clamped to its maximum; type 7 fully
    // restores every hero whose hp is above zero, so fallen heroes are not revived.
    switch (GameData2.itemData[itemId][1]) {
      case 0:
        heroes[heroIndex].hp += GameData2.itemData[itemId][2];
        if (heroes[heroIndex].hp > heroes[heroIndex].maxHp) {
          heroes[heroIndex].hp = heroes[heroIndex].maxHp;
        }
        break;
      case 1:
        heroes[heroIndex].mp += GameData2.itemData[itemId][2];
        if (heroes[heroIndex].mp > heroes[heroIndex].maxMp) {
          heroes[heroIndex].mp = heroes[heroIndex].maxMp;
        }
        break;
      case 7:
        for (int k = 0; k < heroes.length; ++k) {
          if (heroes[k].hp > 0) {
            heroes[k].hp = heroes[k].maxHp;
            heroes[k].mp = heroes[k].maxMp;
          }
        }
        break;
    }
    // The count is always decremented, even for item types with no effect here. The decrement uses
    // itemId as the row into itemCounts, while slots are indexed by cursor position elsewhere.
    itemCounts[itemId][1]--;// decrement count
  }

  private void updateSkillMenu() {
    if (confirmUpgrade) {
      if (isKeyPressed(64)) {
        confirmUpgrade = false;
        return;
      }
      if (isKeyPressed(176)) {
        switch (skillSlot) {
          case 3 -> {
            // The stat bonus is perLevel times the number of levels gained, e.g. perLevel 20 going
            // from level 1 to 3 adds 40 to both current and maximum hp.
            heroes[currentHero].hp += selectedSkill.perLevel * (pendingLevel - heroes[currentHero].skillLevels[skillSlot][1]);
            heroes[currentHero].maxHp += selectedSkill.perLevel * (pendingLevel - heroes[currentHero].skillLevels[skillSlot][1]);
          }
          case 6 -> {
            heroes[currentHero].mp += selectedSkill.perLevel * (pendingLevel - heroes[currentHero].skillLevels[skillSlot][1]);
            heroes[currentHero].maxMp += selectedSkill.perLevel * (pendingLevel - heroes[currentHero].skillLevels[skillSlot][1]);
          }
          case 7 ->
            heroes[currentHero].attack += selectedSkill.perLevel * (pendingLevel - heroes[currentHero].skillLevels[skillSlot][1]);
        }
        // The reduced point total and new level are written only on confirmation; the earlier
        // steps change only pendingLevel and pointsLeft, so cancelling leaves the hero untouched.
        heroes[currentHero].skillPoints = pointsLeft;
        heroes[currentHero].skillLevels[skillSlot][1] = (byte) pendingLevel;
        levelUpOpen = false;
        confirmUpgrade = false;
        postMessage("K\u1ef9 N\u0103ng Th\u0103ng C\u1ea5p Th\u00e0nh C\u00f4ng");
      }
      return;
    }
    if (inSlotMenu) {
      if (levelUpOpen) {
        if (isKeyPressed(64)) {
          levelUpOpen = false;
          return;
        }
        if (isKeyPressed(176)) {
          // Confirming without changing the level just closes the window, so no zero-level upgrade
          // is ever applied.
          if (originalLevel != pendingLevel) {
            confirmUpgrade = true;
          } else {
            levelUpOpen = false;
          }
          return;
        }
        if (isKeyPressed(513)) {
          // Lowering cannot go below the level the window opened at, and each step refunds the
          // point it had spent.
          if (pendingLevel > originalLevel) {
            pendingLevel--;
            pointsLeft++;
          }
          return;
        }
        if (isKeyPressed(1026)) {
          // Levels are capped at 5 and each step up spends one skill point, so pendingLevel minus
          // originalLevel always equals the points used.
          if (pendingLevel < 5) {
            if (pointsLeft != 0) {
              pointsLeft--;
              pendingLevel++;
            } else {
              postMessage("K\u1ef9 N\u0103ng \u0110i\u1ec3m \u0110\u1ebfm Ch\u01b0a \u0110\u1ee7");
            }
          }
          return;
        }
      } else {
        // Slots form a fixed grid-like layout: up and down only move between the pairs 0-3, 1-6,
        // 2-7 and 5-8, and other slots stay put.
        if (isKeyPressed(260)) {
          if (skillSlot == 3) {
            skillSlot = 0;
          } else if (skillSlot == 6) {
            skillSlot = 1;
          } else if (skillSlot == 7) {
            skillSlot = 2;
          } else if (skillSlot == 8) {
            skillSlot = 5;
          }
          selectedSkill = requirements[heroes[currentHero].skillLevels[skillSlot][0]];// update info panel

          return;
        }
        if (isKeyPressed(2056)) {
          if (skillSlot == 0) {
            skillSlot = 3;
          } else if (skillSlot == 1) {
            skillSlot = 6;
          } else if (skillSlot == 2) {
            skillSlot = 7;
          } else if (skillSlot == 5) {
            skillSlot = 8;
          }
          selectedSkill = requirements[heroes[currentHero].skillLevels[skillSlot][0]];
          return;
        }
        // Left and right follow a hand-made path through slots 0..8 rather than index order,
        // matching where slotPositions places each slot on screen.
        if (isKeyPressed(513)) {
          if (skillSlot == 8 || skillSlot == 7) {
            --skillSlot;
          } else if (skillSlot == 6) {
            skillSlot = 3;
          } else if (skillSlot == 5) {
            skillSlot = 4;
          } else if (skillSlot == 4) {
            skillSlot = 2;
          } else if (skillSlot == 2 || skillSlot == 1) {
            --skillSlot;
          }
          selectedSkill = requirements[heroes[currentHero].skillLevels[skillSlot][0]];
          return;
        }
        if (isKeyPressed(1026)) {
          if (skillSlot < 2) {
            ++skillSlot;
          } else if (skillSlot == 2) {
            skillSlot = 4;
          } else if (skillSlot == 4) {
            skillSlot = 5;
          } else if (skillSlot == 6) {
            skillSlot = 7;
          } else if (skillSlot == 3) {
            skillSlot = 6;
          } else if (skillSlot == 7) {
            skillSlot = 8;
          }
          selectedSkill = requirements[heroes[currentHero].skillLevels[skillSlot][0]];
          return;
        }
        if (isKeyPressed(64)) {
          selectedSkill = null;
          inSlotMenu = false;
          return;
        }
        if (isKeyPressed(176)) {
          // A level below 0 marks a skill not yet learned; such slots cannot open the level-up
          // window.
          if (heroes[currentHero].skillLevels[skillSlot][1] > -1) {
            levelUpOpen = true;
            pendingLevel = heroes[currentHero].skillLevels[skillSlot][1];
            originalLevel = pendingLevel;
            pointsLeft = heroes[currentHero].skillPoints;
          } else {
            postMessage("K\u1ef9 N\u0103ng Kh\u00f4ng H\u1ecdc \u0110\u01b0\u1ee3c");
          }
          return;
        }
      }
    } else {
      // Outside the slot menu the shared menu keys run first, and key mask 2232 then enters slot
      // selection at slot 0.
      handleMenuKeys();
      if (isKeyPressed(2232)) {
        skillSlot = 0;
        selectedSkill = new Skill();
        // The Skill created just above is replaced straight away by the entry for slot 0.
        selectedSkill = requirements[heroes[currentHero].skillLevels[skillSlot][0]];// skill in the current slot

        inSlotMenu = true;
      }
    }
  }

  private void paintHeroSkills(Graphics graphics, int heroIndex) {
    paintPartyMenu(graphics, 3, true);
    if (layoutMode == 2) {
      drawSpriteFrame(graphics, 0, getCachedImage(34), 2, 16, 0, 20, 67, 25);
      drawSpriteFrame(graphics, 0, getCachedImage(34), 174, 16, 0, 24, 67, 25);
      drawSpriteFrame(graphics, 0, heroIndex == 0 ? getCachedImage(53) : getCachedImage(54), 20, 21, 0, 20, 31, 15);// left frame

      drawSpriteFrame(graphics, 1, heroIndex == 1 ? getCachedImage(53) : getCachedImage(54), 156, 21, 0, 24, 31, 15);// right frame

    } else {
      drawSpriteFrame(graphics, 0, getCachedImage(34), 88, 16, 0, 17, 67, 25);
      drawSpriteFrame(graphics, 0, getCachedImage(53), 88, 21, 0, 17, 31, 15);
    }
    drawBevelBox(graphics, 2, 45, 172, 160, 2);// outer frame

    SpriteRenderer.drawSprites(graphics, 4, SpriteRenderer.frameSequences[heroIcons[heroes[heroIndex].iconIndex]], 12, 51, 20);
    SpriteRenderer.drawSprites(graphics, 2, SpriteRenderer.frameSequences[20], 118, 51, 17);
    drawDigits(graphics, getCachedImage(57), String.valueOf(heroes[heroIndex].skillPoints), "1234567890/", 154, 53, 55 / "1234567890/".length(), 7, 20, 0, String.valueOf(heroes[heroIndex].skillPoints).length());
    // These two thin bars connect the slot icons, placed relative to slots 0 and 5.
    drawBevelBox(graphics, 6 + slotPositions[0][0], 67 + slotPositions[0][1] + 8, 150, 7, 7);
    drawBevelBox(graphics, 6 + slotPositions[5][0] + 8, 67 + slotPositions[5][1] + 20, 7, 30, 7);
    drawBevelBox(graphics, 6, 124, 164, 70, 3);
    for (int slot = 0; slot < slotPositions.length; ++slot) {
      drawBevelBox(graphics, 6 + slotPositions[slot][0], 67 + slotPositions[slot][1], 22, 22, 4);// slot background

      drawSpriteFrame(graphics, requirements[heroes[heroIndex].skillLevels[slot][0]].frameIndex,
          getCachedImage(66), 6 + slotPositions[slot][0], 67 + slotPositions[slot][1], 0, 20, 22, 22);
      // Locked skills, with a level below 0, get a lock icon; learned ones show their level unless
      // the skill's showCount is nonzero.
      if (heroes[heroIndex].skillLevels[slot][1] < 0) {
        drawSpriteFrame(graphics, 0, getCachedImage(39), 6 + slotPositions[slot][0] + 22, 67 + slotPositions[slot][1] + 22, 0, 40, 8, 8);// locked icon

      } else {
        if (requirements[heroes[heroIndex].skillLevels[slot][0]].showCount == 0) {
          drawDigits(graphics, getCachedImage(57), String.valueOf(heroes[heroIndex].skillLevels[slot][1]), "1234567890/", 6 + slotPositions[slot][0] + 20, 67 + slotPositions[slot][1] + 20, 55 / "1234567890/".length(), 7, 40, 0, String.valueOf(heroes[heroIndex].skillLevels[slot][1]).length());
        }
      }
      if (skillSlot == slot && inSlotMenu) {
        drawCornerMarks(graphics, 2 + slotPositions[slot][0] + 1, 65 + slotPositions[slot][1], 26, 26);// selection highlight

      }
    }
    if (inSlotMenu) {
      paintSkillDetail(graphics, selectedSkill, 6, 124, 164);// skill detail panel
    }
  }

  private void paintSkillDetail(Graphics graphics, Skill skill, int x, int y, int width) {
    graphics.setColor(16777215);// white
    SpriteRenderer.drawSprites(graphics, 0, skill.icon, x + 5, y + 5, 20);
    SpriteRenderer.drawSprites(graphics, skill.kind == 0 ? 4 : 5, SpriteRenderer.frameSequences[skill.kind == 0 ? 29 : 30], x - 5 + width, y + 5, 24);
    graphics.setColor(13039603);
    if (heroes[currentHero].skillLevels[skillSlot][1] > -1) {
      SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[3], 88, y + 5, 17);// level label
      drawDigits(graphics, getCachedImage(57), String.valueOf(heroes[currentHero].skillLevels[skillSlot][1]), "1234567890/", 100, y + 7, 55 / "1234567890/".length(), 7, 20, 0, String.valueOf(heroes[currentHero].skillLevels[skillSlot][1]).length());
      SpriteRenderer.drawSprites(graphics, 0, skill.frames[0], x + 5, y + 25, 20);
      // Current value is baseValue plus level times perLevel, e.g. base 10, level 2, perLevel 5
      // shows 20.
      drawDigits(graphics, getCachedImage(57), String.valueOf(skill.baseValue + heroes[currentHero].skillLevels[skillSlot][1] * skill.perLevel), "1234567890/", x + 5 + 60, y + 27, 55 / "1234567890/".length(), 7, 20, 0, String.valueOf(skill.baseValue + heroes[currentHero].skillLevels[skillSlot][1] * skill.perLevel).length());
      SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[56], 88, y + 45, 17);
      if (skill.tier == 2) {
        SpriteRenderer.drawSprites(graphics, 3, SpriteRenderer.frameSequences[33], x + width - 10, y + 25, 24);
      }
    } else {
      SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[39], x + 5, y + 25, 20);
      SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[13 + skill.typeIndex], x + 5 + 60, y + 25, 20);
      SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[34], x + 5, y + 45, 20);
      drawDigits(graphics, getCachedImage(57), String.valueOf(skill.cost), "1234567890/", x + 5 + 60, y + 47, 55 / "1234567890/".length(), 7, 20, 0, String.valueOf(skill.cost).length());
    }
    if (levelUpOpen) {
      drawBevelBox(graphics, 28, 44, 120, 120, -1);
      graphics.setColor(13039603);

      if (confirmUpgrade) {
        graphics.drawString("K\u1ef9 N\u0103ng Th\u0103ng C\u1ea5p?", 88, 74, 17);// "Upgrade skill?"

        graphics.drawString("C\u00f3", 43, 149, 36);// "Yes"

        graphics.drawString("Kh\u00f4ng", 133, 149, 40);// "No"

      } else {
        SpriteRenderer.drawSprites(graphics, 0, skill.icon, 43, 54, 20);
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[3], 43, 74, 20);// level label

        for (int star = 0; star < 5; ++star) {
          // Stars 0..4 are filled while star is below pendingLevel, so level 3 shows three filled
          // and two empty.
          drawSpriteFrame(graphics, pendingLevel > star ? 0 : 1, getCachedImage(73), 78 + star * 0xC, 77, 0, 20, 8, 8);// filled vs empty stars

        }
        // Slots 3, 6 and 7 are the ones updateSkillMenu applies to max hp, max mp and attack;
        // every other slot uses the generic label.
        switch (skillSlot) {
          case 3:
            SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[57], 43, 94, 20);// max HP label

            if (pendingLevel != 0) {
              // The preview shows the total bonus at the pending level, pendingLevel times
              // perLevel, not only the difference being bought.
              drawDigits(graphics, getCachedImage(57), String.valueOf(pendingLevel * skill.perLevel), "1234567890/", 115, 96, 55 / "1234567890/".length(), 7, 20, 0, String.valueOf(pendingLevel * skill.perLevel).length());// value bonus

            }
            break;
          case 6:
            SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[58], 43, 94, 20);// max MP label

            if (pendingLevel != 0) {
              drawDigits(graphics, getCachedImage(57), String.valueOf(pendingLevel * skill.perLevel), "1234567890/", 115, 96, 55 / "1234567890/".length(), 7, 20, 0, String.valueOf(pendingLevel * skill.perLevel).length());// value bonus

            }
            break;
          case 7:
            SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[59], 43, 94, 20);// attack label

            if (pendingLevel != 0) {
              drawDigits(graphics, getCachedImage(57), String.valueOf(pendingLevel * skill.perLevel), "1234567890/", 127, 96, 55 / "1234567890/".length(), 7, 20, 0, String.valueOf(pendingLevel * skill.perLevel).length());// value bonus

            }
            break;
          default:
            SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[53], 43, 94, 20);

            if (pendingLevel != 0) {
              drawDigits(graphics, getCachedImage(57), String.valueOf(pendingLevel * skill.perLevel), "1234567890/", 79, 96, 55 / "1234567890/".length(), 7, 20, 0, String.valueOf(pendingLevel * skill.perLevel).length());// value

            }
            break;
        }
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.frameSequences[44], 43, 134, 20);// points label

        drawDigits(graphics, getCachedImage(57), String.valueOf(pointsLeft), "1234567890/", 103, 136, 55 / "1234567890/".length(), 7, 20, 0, String.valueOf(pointsLeft).length());// remaining points

      }
    }
  }

  private void exitMenu() {
    if (isKeyPressed(64)) {
      startScene((byte) 15, 2);
    }
  }
}
