/*
 * JUnit tests that play battles through the Phone key and reflection helpers. Each test begins
 * from freshGame, either directly or through toFight, walks the hero to an opponent and talks
 * until scene 28 is shown. It then presses keys and reads or overwrites game fields by name to
 * check damage, costs, purchases, fleeing and defeat. bootToTitle runs once for the whole class.
 * Chance is pinned with rolls, and the tests that call it put a new Random back at their end.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Battles started by script op 23: the commands, their rules and the three ways out. */
public class BattleTest {
    /**
     * Runs once before all tests of the class.
     */
    @BeforeClass
    public static void boot() throws Exception {
        bootToTitle(false);
    }

    @Test
    public void attacksWinTheFightRewardsLevelTheHeroAndTheScriptGoesOn() throws Exception {
        toFight();
        Object hero = ((Object[]) get("heroes"))[0];
        // Exp and soul start at 90 so that one victory's rewards carry both past 100, giving the
        // level and realm rise checked below.
        setField(hero, "exp", Integer.valueOf(90));
        setField(hero, "soul", Integer.valueOf(90));
        Object[] enemies = (Object[]) field(battle(), "enemies");
        attack();
        assertEquals("60 hp less attack 30 over defense 4, landed once", 34, hp(enemies[0]));
        while (bstate() != 2) {
            attack();
        }
        // Gold is still 600 on the result screen; the rewards land with the first SELECT.
        assertEquals(600, num("gold"));
        press(SELECT);
        assertEquals("the level and realm screen", 1, ((Integer) field(battle(), "resultPhase")).intValue());
        assertEquals(2, ((Integer) field(hero, "level")).intValue());
        assertEquals("90 + 30 + 45 - 100", 65, ((Integer) field(hero, "exp")).intValue());
        assertEquals(1, ((Integer) field(hero, "realm")).intValue());
        assertEquals("90 + 10 + 15 - 100", 15, ((Integer) field(hero, "soul")).intValue());
        assertEquals("gold 20 + 30", 650, num("gold"));
        // This SELECT closes the battle, and the calling script resumes with the fighter's
        // dialogue on scene 10.
        press(SELECT);
        talkUntil("the fighter's last line", new Condition() {
            public boolean holds() throws Exception {
                return scene() == 10 && flag("dialogOpen");
            }
        });
        assertEquals("Khá lắm! Ngươi mạnh hơn ta tưởng.", readString(7));
        waitField();
    }

    @Test
    public void aSkillCostsMpAndHitsHarderAndIsRefusedWithoutMp() throws Exception {
        toFight();
        Object hero = ((Object[]) get("heroes"))[0];
        Object[] enemies = (Object[]) field(battle(), "enemies");
        // LEFT then SELECT opens the skill list, state 11; the next two SELECTs confirm the use.
        press(LEFT);
        press(SELECT);
        assertEquals(11, bstate());
        press(SELECT);
        press(SELECT);
        waitTurn();
        assertEquals("mp 40 less 5 + 1 x level 1", 34, ((Integer) field(hero, "mp")).intValue());
        assertEquals("attack 30 + power 20 + 5 x level 1 over defense 4", 9, hp(enemies[0]));

        // The cost is 40 - 34 = 6, so 5 mp is one short: the skill is refused, the list stays open
        // and mp is unchanged.
        setField(hero, "mp", Integer.valueOf(5));
        press(LEFT);
        press(SELECT);
        press(SELECT);
        waitNotice("Nội Lực Chưa Đủ");
        assertEquals(11, bstate());
        assertEquals(5, ((Integer) field(hero, "mp")).intValue());
    }

    @Test
    public void itemsAreBoughtWithGoldAndUsedOnAHero() throws Exception {
        toFight();
        Object hero = ((Object[]) get("heroes"))[0];
        set("gold", Integer.valueOf(10));
        openItems();
        press(SELECT);
        press(SELECT);
        assertTrue(is(battle(), "buying"));
        // With gold 10, below the potion price of 20, the purchase is refused and the count stays
        // 0.
        press(SELECT);
        waitNotice("Tiền Chưa Đủ");
        press(SELECT);
        assertEquals(0, ((int[][]) get("itemCounts"))[0][1]);

        set("gold", Integer.valueOf(600));
        press(SELECT);
        press(SELECT);
        // Two RIGHT presses set the quantity to 3 before buying.
        press(RIGHT);
        press(RIGHT);
        assertEquals(3, ((Number) field(battle(), "quantity")).intValue());
        press(SELECT);
        waitNotice("Mua Thành Công");
        press(SELECT);
        assertEquals("3 potions at 20", 540, num("gold"));
        assertEquals(3, ((int[][]) get("itemCounts"))[0][1]);

        // Low hp and a fixed roll of 50 make the result exact: 10 + 50 - (14 - 10) - (16 - 10) =
        // 50.
        setField(hero, "hp", Integer.valueOf(10));
        rolls(50);
        press(SELECT);
        press(SELECT);
        assertEquals(5, bstate());
        press(SELECT);
        waitTurn();
        assertEquals(2, ((int[][]) get("itemCounts"))[0][1]);
        assertEquals("hp 10 + 50, less the enemies' blows 14 and 16 over defense 10", 50,
                ((Integer) field(hero, "hp")).intValue());
        set("random", new java.util.Random());
    }

    @Test
    public void killAllTakesAThousandGoldOrIsRefused() throws Exception {
        toFight();
        set("gold", Integer.valueOf(999));
        // 999 is one short of the 1000 price, so the request is refused and gold is untouched;
        // exactly 1000 later succeeds and leaves 0.
        press(UP);
        press(SELECT);
        assertEquals(15, bstate());
        press(SELECT);
        waitNotice("Tiền Chưa Đủ");
        press(SELECT);
        assertEquals(999, num("gold"));

        set("gold", Integer.valueOf(1000));
        press(UP);
        press(SELECT);
        press(SELECT);
        waitFor("the result screen", new Condition() {
            public boolean holds() throws Exception {
                return bstate() == 2;
            }
        });
        assertEquals(0, num("gold"));
        press(SELECT);
        waitField();
    }

    @Test
    public void fleeingFailsOnHighRollsAndEndsTheBattleWithoutRewardsOnLowOnes() throws Exception {
        toFight();
        // A roll of 50 makes the escape fail and lets the enemies act; a roll of 10 then gets
        // away, back on the field with no battle state and no gold change.
        rolls(50);
        press(DOWN);
        press(SELECT);
        waitNotice("Chạy Trốn Thất Bại.");
        press(SELECT);
        waitTurn();
        assertEquals(28, scene());
        assertTrue("the enemies had their turn", ((Integer) field(((Object[]) get("heroes"))[0], "hp")).intValue() < 120);
        rolls(10);
        press(DOWN);
        press(SELECT);
        waitField();
        assertNull(get("battleState"));
        assertEquals(600, num("gold"));
        set("random", new java.util.Random());
    }

    @Test
    public void theBanditCannotBeFledAndDefeatEndsTheGame() throws Exception {
        freshGame();
        walkThroughSouthDoor();
        walk(DOWN, 1, 172);
        walk(RIGHT, 0, 116);
        press(SELECT);
        waitBattle();
        // DOWN and SELECT ask to escape, which this battle refuses; after the attack the game
        // moves to scene 13, then scene 4 with the heroes cleared.
        press(DOWN);
        press(SELECT);
        waitNotice("Bổn Tràng Chiến Đấu Không Cách Nào Chạy Trốn.");
        press(SELECT);
        press(UP);
        attack();
        waitScene(13);
        press(SELECT);
        waitScene(4);
        assertNull(get("heroes"));
    }

    @Test
    public void stunnedEnemiesCanBeTargetedAndAStunnedPartyLetsTheRoundGoOn() throws Exception {
        toFight();
        Object[] enemies = (Object[]) field(battle(), "enemies");
        int[][] status = (int[][]) field(battle(), "statusEffects");
        // Writes straight into the battle's statusEffects array, so the change takes effect
        // without any setter.
        status[1][0] = 0;
        status[1][1] = 0;
        status[2][0] = 0;
        status[2][1] = 0;
        attack();
        assertTrue("the stunned wolf was hit", hp(enemies[0]) < 60);

        // Row 0 gets 0 and 1; the round still finishes, and its first column reads -1 afterwards.
        status[0][0] = 0;
        status[0][1] = 1;
        attack();
        assertEquals(28, scene());
        assertEquals("the stun wore off at the round's end", -1, status[0][0]);
    }

    @Test
    public void aHeroWithoutSkillsSeesAnEmptySkillList() throws Exception {
        freshGame();
        byte[][] skills = (byte[][]) field(((Object[]) get("heroes"))[0], "skillLevels");
        for (int i = 0; i < skills.length; i++) {
            // Zeroing column 1 of every skillLevels row gives the hero the empty skill list the
            // test name describes.
            skills[i][1] = 0;
        }
        fight();
        press(LEFT);
        press(SELECT);
        assertEquals(11, bstate());
        Object battle = battle();
        // Rendering the empty list once on a 176x208 image checks that drawing it does not throw.
        battle.getClass().getMethod("render", new Class[] {Graphics.class})
                .invoke(battle, new Object[] {Image.createImage(176, 208).getGraphics()});
        // SELECT on the empty list changes nothing; RSK goes back to the command menu, state 0.
        press(SELECT);
        assertEquals(11, bstate());
        press(RSK);
        assertEquals(0, bstate());
    }

    /** Every random roll of the game becomes v (randomInt(0, 0, 100) gives v). */
    private static void rolls(final int v) throws Exception {
        set("random", new java.util.Random() {
            // Only the no-argument nextInt is replaced; other Random methods keep their normal
            // results.
            public int nextInt() {
                return 2 * v;
            }
        });
    }

    private static void toFight() throws Exception {
        freshGame();
        fight();
    }

    private static void fight() throws Exception {
        // Walks to the fighter and talks to it with SELECT, which starts the battle.
        walk(DOWN, 1, 108);
        walk(RIGHT, 0, 224);
        press(SELECT);
        waitBattle();
    }

    private static void waitBattle() throws Exception {
        talkUntil("the battle", new Condition() {
            public boolean holds() throws Exception {
                return scene() == 28;
            }
        });
        // Reaching scene 28 is not enough: the first command menu must also be up before keys are
        // pressed.
        waitTurn();
    }

    /** Waits for the hero's command menu (or the end of the battle). */
    private static void waitTurn() throws Exception {
        waitFor("the hero's turn", new Condition() {
            public boolean holds() throws Exception {
                // Any exit from the battle also ends the wait, so calls made as the fight finishes
                // do not hang; an action of 0 on the menu sprite means the menu is not up yet.
                return scene() != 28 || battle() == null || bstate() == 2
                        || bstate() == 0 && ((Integer) invoke(field(battle(), "menu"), "getAnimState")).intValue() != 0;
            }
        });
    }

    private static void attack() throws Exception {
        // The command under the cursor when the menu opens is the attack, so two SELECTs carry it
        // out.
        press(SELECT);
        press(SELECT);
        waitTurn();
    }

    private static void openItems() throws Exception {
        press(RIGHT);
        press(SELECT);
        assertEquals(7, bstate());
    }

    private static Object battle() throws Exception {
        return get("battleState");
    }

    private static int bstate() throws Exception {
        return ((Integer) field(battle(), "state")).intValue();
    }

    private static boolean is(Object o, String name) throws Exception {
        return ((Boolean) field(o, name)).booleanValue();
    }

    private static int hp(Object enemy) throws Exception {
        return ((Integer) field(enemy, "hp")).intValue();
    }

    private static String readString(int id) throws Exception {
        return (String) call("readString", new Class[] {int.class}, new Object[] {Integer.valueOf(id)});
    }
}
