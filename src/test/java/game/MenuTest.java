/*
 * Checks the party menu's screens and the merchant's shop on one game that has already received
 * the elder's gifts. open() goes from the field through the party menu (scene 15) to an entry: 0
 * status (16), 1 equipment (17), 2 items (19), 3 skills (18), 4 quest (20). close() backs out
 * again. Test values are written, and results read, straight in GameCanvas statics and hero
 * objects by reflection, and each notice is matched on its whole joined text.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The party menu's screens and the shop, after the elder's gifts (a sword, potions, Tô Vân). */
public class MenuTest {
    /**
     * All tests share this single game. The tests that spend gold set it first, and each test ends
     * back on the field.
     */
    @BeforeClass
    public static void boot() throws Exception {
        bootToTitle(false);
        newGame();
        visitElder();
        assertEquals(2, num("partySize"));
    }

    @Test
    public void statusSwitchesBetweenTheTwoHeroes() throws Exception {
        open(0, 16);
        assertEquals(0, num("currentHero"));
        press(RIGHT);
        assertEquals(1, num("currentHero"));
        press(LEFT);
        assertEquals(0, num("currentHero"));
        close();
    }

    @Test
    public void equipmentFitsTheSlotMovesStatsAndLockedSlotsCostGold() throws Exception {
        Object hero = hero(0);
        int attack = num(hero, "attack");
        set("gold", Integer.valueOf(800));
        open(1, 17);
        // The first SELECT picks slot 0. The second opens the item picker only when the bag's
        // sword fits that slot.
        press(SELECT);
        press(SELECT);
        assertTrue("the sword fits slot 0", flag("inItemPicker"));
        press(SELECT);
        press(SELECT);
        waitNotice("Thay Đổi Thành Công");
        press(SELECT);
        // Equipping moves id 0 out of the bag, whose slot becomes -1, into equipment[0] and adds 5
        // attack.
        assertEquals(0, ((int[]) field(hero, "equipment"))[0]);
        assertEquals(attack + 5, num(hero, "attack"));
        assertEquals("the sword left the bag", -1, ((int[]) get("equipmentBag"))[0]);

        press(RIGHT);
        press(SELECT);
        waitNotice("Không Thể Thay Thế Trang Bị");
        press(SELECT);

        // A locked slot reads -2 and an unlocked empty one reads -1. The slot that two DOWN
        // presses reach stays locked at 800 gold (equipment[5] is still -2). One LEFT away, slot 4
        // unlocks for 500, leaving 800 − 500 = 300.
        press(DOWN);
        press(DOWN);
        press(SELECT);
        assertTrue(flag("inPurchase"));
        press(SELECT);
        waitNotice("Tiền Chưa Đủ");
        press(SELECT);
        assertEquals(-2, ((int[]) field(hero, "equipment"))[5]);
        press(LEFT);
        press(SELECT);
        press(SELECT);
        waitNotice("Mở Thành Công");
        press(SELECT);
        assertEquals(300, num("gold"));
        assertEquals(-1, ((int[]) field(hero, "equipment"))[4]);
        press(RSK);
        close();
    }

    @Test
    public void itemsArePotionsToUseAndToBuyWithGold() throws Exception {
        Object hero = hero(0);
        // Setting hp to 10 makes the potion's heal visible: 10 becomes 60.
        setField(hero, "hp", Integer.valueOf(10));
        set("gold", Integer.valueOf(600));
        open(2, 19);
        press(LEFT);
        press(SELECT);
        int potions = ((int[][]) get("itemCounts"))[0][1];
        press(SELECT);
        press(SELECT);
        assertTrue(flag("useTargetOpen"));
        press(SELECT);
        waitNotice("Sử Dụng Thành Công");
        press(SELECT);
        assertEquals(60, num(hero, "hp"));
        assertEquals(potions - 1, ((int[][]) get("itemCounts"))[0][1]);

        press(RIGHT);
        press(SELECT);
        press(SELECT);
        assertTrue(flag("buyOpen"));
        press(RIGHT);
        press(RIGHT);
        press(SELECT);
        waitNotice("Mua Thành Công");
        press(SELECT);
        // The purchase costs 600 − 3 × 30 = 510, and item row 1 then counts 3.
        assertEquals("3 mp potions at 30", 510, num("gold"));
        assertEquals(3, ((int[][]) get("itemCounts"))[1][1]);

        press(RSK);
        close();
    }

    @Test
    public void aPotionIsCountedOffTheRowThatHoldsIt() throws Exception {
        Object hero = hero(0);
        setField(hero, "hp", Integer.valueOf(10));
        // Rows read as {item id, count}. The healing potion, id 0, is moved to row 1 with 2 in
        // stock, and row 0 holds id 1 with none. Using it must count row 1 down from 2 to 1 and
        // leave row 0 at 0. counts is the live array, so the original rows are put back for the
        // later tests.
        int[][] counts = (int[][]) get("itemCounts");
        int[] hpRow = counts[0];
        int[] mpRow = counts[1];
        counts[0] = new int[] {1, 0};
        counts[1] = new int[] {0, 2};
        open(2, 19);
        press(LEFT);
        press(SELECT);
        press(RIGHT);
        press(SELECT);
        press(SELECT);
        press(SELECT);
        waitNotice("Sử Dụng Thành Công");
        press(SELECT);
        assertEquals(60, num(hero, "hp"));
        assertEquals(1, counts[1][1]);
        assertEquals(0, counts[0][1]);
        counts[0] = hpRow;
        counts[1] = mpRow;
        press(RSK);
        close();
    }

    @Test
    public void skillsLevelUpWithPointsAndPassivesRaiseTheHero() throws Exception {
        Object hero = hero(0);
        open(3, 18);
        // At the hero's current points, raising the first skill is refused with the
        // not-enough-points notice.
        press(SELECT);
        press(SELECT);
        assertTrue(flag("levelUpOpen"));
        press(RIGHT);
        waitNotice("Kỹ Năng Điểm Đếm Chưa Đủ");
        press(SELECT);
        press(RSK);

        // Two points buy two levels of the passive in slot 3. That gives maxHp + 20,
        // skillLevels[3][1] at 2 and 0 points left.
        setField(hero, "skillPoints", Integer.valueOf(2));
        int maxHp = num(hero, "maxHp");
        press(DOWN);
        assertEquals("the passive's slot", 3, num("skillSlot"));
        press(SELECT);
        press(RIGHT);
        press(RIGHT);
        press(SELECT);
        assertTrue(flag("confirmUpgrade"));
        press(SELECT);
        waitNotice("Kỹ Năng Thăng Cấp Thành Công");
        press(SELECT);
        assertEquals(2, ((byte[][]) field(hero, "skillLevels"))[3][1]);
        assertEquals(0, num(hero, "skillPoints"));
        assertEquals("10 per level", maxHp + 20, num(hero, "maxHp"));

        press(UP);
        press(RIGHT);
        press(SELECT);
        waitNotice("Kỹ Năng Không Học Được");
        press(SELECT);
        press(RSK);
        close();
    }

    @Test
    public void questScreenShowsTheQuestAndGoesBack() throws Exception {
        open(4, 20);
        assertEquals("Diệt Yêu Rừng Trúc", get("questTitle"));
        press(RSK);
        waitScene(15);
        press(RSK);
        waitField();
    }

    @Test
    public void theShopSellsEquipmentForGoldUntilTheBagIsFull() throws Exception {
        set("gold", Integer.valueOf(150));
        toMerchant();
        press(RIGHT);
        press(SELECT);
        assertTrue(flag("buyOpen"));
        press(SELECT);
        waitNotice("Mua Thành Công");
        press(SELECT);
        assertEquals("the armour costs 120", 30, num("gold"));
        assertEquals(1, bagCount(1));

        press(SELECT);
        press(SELECT);
        waitNotice("Tiền Chưa Đủ");
        press(SELECT);
        assertEquals(1, bagCount(1));

        set("gold", Integer.valueOf(1000));
        ((int[]) get("equipmentBag"))[19] = 2;
        press(SELECT);
        press(SELECT);
        waitNotice("Túi Đồ Đã Đầy");
        press(SELECT);
        assertEquals(1000, num("gold"));
        ((int[]) get("equipmentBag"))[19] = -1;
        press(RSK);
        waitField();

        open(2, 19);
        press(RIGHT);
        press(SELECT);
        // On the items screen's equipment tab the cursor steps one bag slot per RIGHT press. RIGHT
        // is therefore pressed as many times as the armour's slot index.
        int row = 0;
        while (((int[]) get("equipmentBag"))[row] != 1) {
            row++;
        }
        for (int i = 0; i < row; i++) {
            press(RIGHT);
        }
        press(SELECT);
        press(SELECT);
        assertTrue(flag("sellOpen"));
        press(SELECT);
        waitNotice("Thao Tác Thành Công");
        press(SELECT);
        // The armour sells for 60, half its 120 price: 1000 + 60 = 1060.
        assertEquals("sold for 60", 1060, num("gold"));
        assertEquals(0, bagCount(1));
        press(RSK);
        close();
    }

    @Test
    public void aRealmItemRaisesTheRealmOnceAndCancellingItLeavesPotionsAlone() throws Exception {
        Object hero = hero(0);
        set("gold", Integer.valueOf(600));
        toMerchant();
        for (int i = 0; i < 4; i++) {
            press(RIGHT);
        }
        for (int i = 0; i < 2; i++) {
            press(SELECT);
            press(SELECT);
            waitNotice("Mua Thành Công");
            press(SELECT);
        }
        press(RSK);
        waitField();
        assertEquals(2, bagCount(4));

        open(2, 19);
        press(RIGHT);
        press(SELECT);
        // cursorIndex indexes equipmentBag, so RIGHT is pressed until the cursor's slot holds id
        // 4.
        while (((int[]) get("equipmentBag"))[num("cursorIndex")] != 4) {
            press(RIGHT);
        }
        // Opening the realm item and choosing the second option cancels it. Opening it again and
        // backing out of the target list must also leave realmItemSelected false.
        press(SELECT);
        press(DOWN);
        press(SELECT);
        assertFalse("cancelled", flag("realmItemSelected"));
        press(SELECT);
        press(SELECT);
        assertTrue(flag("useTargetOpen"));
        press(RSK);
        assertFalse("backed out", flag("realmItemSelected"));
        press(RSK);
        // A potion is then used from the potion tab. It must heal 10 to 60 and leave realm at 0,
        // proving no realm item stayed selected.
        press(LEFT);
        press(SELECT);
        setField(hero, "hp", Integer.valueOf(10));
        press(SELECT);
        press(SELECT);
        press(SELECT);
        waitNotice("Sử Dụng Thành Công");
        press(SELECT);
        assertEquals("a potion, not the realm item", 60, num(hero, "hp"));
        assertEquals(0, num(hero, "realm"));

        press(RSK);
        press(RIGHT);
        press(SELECT);
        while (((int[]) get("equipmentBag"))[num("cursorIndex")] != 4) {
            press(RIGHT);
        }
        press(SELECT);
        press(SELECT);
        press(SELECT);
        waitNotice("Sử Dụng Thành Công");
        press(SELECT);
        // Using id 4 raises realm from 0 to 1, sets soulToNext to 220 and spends one of the two
        // bought.
        assertEquals(1, num(hero, "realm"));
        assertEquals(220, num(hero, "soulToNext"));
        assertEquals(1, bagCount(4));

        while (((int[]) get("equipmentBag"))[num("cursorIndex")] != 4) {
            press(LEFT);
        }
        press(SELECT);
        press(SELECT);
        press(SELECT);
        waitNotice("Điều Kiện Chưa Đủ Không Cách Nào Sử Dụng");
        press(SELECT);
        assertEquals("one realm at a time", 1, num(hero, "realm"));
        press(RSK);
        close();
    }

    private static void toMerchant() throws Exception {
        // Going down to y 188, then left to x 92, reaches the merchant. talkUntil confirms his
        // dialog until the shop, scene 27, is up.
        walk(DOWN, 1, 188);
        walk(LEFT, 0, 92);
        press(SELECT);
        talkUntil("the shop", new Condition() {
            public boolean holds() throws Exception {
                return scene() == 27;
            }
        });
    }

    private static int bagCount(int id) throws Exception {
        int[] bag = (int[]) get("equipmentBag");
        int n = 0;
        for (int i = 0; i < bag.length; i++) {
            if (bag[i] == id) {
                n++;
            }
        }
        return n;
    }

    /** From the field: the party menu, then its entry, which opens the given scene. */
    private static void open(int entry, int scene) throws Exception {
        waitField();
        press(LSK);
        waitScene(15);
        while (num("partyMenuIndex") != entry) {
            press(DOWN);
        }
        press(SELECT);
        waitScene(scene);
    }

    private static void close() throws Exception {
        // The first RSK leaves the screen for the party menu (15), and the second leaves the menu
        // for the field.
        press(RSK);
        waitScene(15);
        press(RSK);
        waitField();
    }

    private static Object hero(int i) throws Exception {
        return ((Object[]) get("heroes"))[i];
    }
}
