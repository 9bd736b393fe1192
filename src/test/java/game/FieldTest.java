/*
 * Plays the running game through key presses on stage 35 and its neighbour, stage 34, then reads
 * the results from GameCanvas statics and actor fields by reflection. The class boots to the title
 * once, and every test starts from a new game through freshGame, either directly or through
 * toStage34. A test therefore never depends on where the previous one left the hero. Most waits go
 * through waitField or talkUntil, which press SELECT on each dialog or notice that opens on the
 * way.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The field: walking, and the stages' scripts started by talking and stepping on triggers. */
public class FieldTest {
    @BeforeClass
    public static void boot() throws Exception {
        bootToTitle(false);
    }

    @Test
    public void walkingMovesAndAnimatesTheHeroUntilAWallAndTheCameraFollows() throws Exception {
        freshGame();
        assertArrayEquals(new int[] {88, 60}, heroAt());
        // The first hold ends once x is past 100 while animation state 7 is showing, so the state
        // is read with the key still down.
        holdUntil(RIGHT, new Condition() {
            public boolean holds() throws Exception {
                return heroAt()[0] > 100 && anim() == 7;
            }
        });
        holdUntil(RIGHT, new Condition() {
            public boolean holds() throws Exception {
                return heroAt()[0] == 140 && num("cameraX") > 0;
            }
        });
        // The pause after release gives any further step time to show, proving 140 is a stop and
        // not a point the hero passed.
        Thread.sleep(300);
        assertEquals("the wall at column 9 stops him", 140, heroAt()[0]);
        assertEquals("standing, facing right", 3, anim());
        hold('2', 300);
        assertTrue("key 2 walks up", heroAt()[1] < 60);
    }

    @Test
    public void talkingRunsTheScriptOnceWithItsRewardsAndQuest() throws Exception {
        freshGame();
        quest();
        assertFalse("no quest yet: key 0 shows nothing", flag("dialogOpen"));
        walk(DOWN, 1, 76);
        walk(RIGHT, 0, 100);
        press(SELECT);
        // This is read as soon as press returns, before the dialog opens, so the script must start
        // on the press itself.
        assertTrue(flag("scriptRunning"));
        waitFor("the elder's dialog", new Condition() {
            public boolean holds() throws Exception {
                return flag("dialogOpen");
            }
        });
        waitField();
        // The gifts are 800 gold, the quest title, a count of 3 in item row 0, equipment id 0 in
        // bag slot 0, 50 exp for the first hero and flagBits[11] at 1, with nothing left in
        // noticeQueue.
        assertEquals(800, num("gold"));
        assertEquals("Diệt Yêu Rừng Trúc", get("questTitle"));
        assertEquals(3, ((int[][]) get("itemCounts"))[0][1]);
        assertEquals(0, ((int[]) get("equipmentBag"))[0]);
        assertEquals(50, ((Integer) field(((Object[]) get("heroes"))[0], "exp")).intValue());
        assertEquals(1, ((short[]) get("flagBits"))[11]);
        assertTrue(((Boolean) invoke(get("noticeQueue"), "isEmpty")).booleanValue());

        // Talking again reruns the script, but gold stays at 800. Key 0 then opens the reminder
        // dialog, which waitField closes.
        press(SELECT);
        waitField();
        assertEquals("the gifts come once", 800, num("gold"));
        quest();
        assertEquals("Nhiệm Vụ Nhắc Nhở", get("dialogTitle"));
        waitField();
    }

    @Test
    public void doorsChangeTheStageAndBack() throws Exception {
        freshGame();
        // Stage 34 is entered at (104, 28). Walking up until y is 12 or less returns the hero to
        // stage 35 at (168, 236).
        walkThroughSouthDoor();
        assertArrayEquals(new int[] {104, 28}, heroAt());
        walk(UP, 1, 12);
        waitStage(35);
        assertArrayEquals(new int[] {168, 236}, heroAt());
    }

    @Test
    public void theGuardsScriptMovesHimAndPutsHimBack() throws Exception {
        toStage34();
        walk(DOWN, 1, 124);
        walk(LEFT, 0, 76);
        press(SELECT);
        final Object guard = call("findActorById", new Class[] {int.class}, new Object[] {Integer.valueOf(3)});
        // far keeps the guard's largest x and smallest y, sampled every poll while the script
        // runs. far[1] starts at 0, which the condition reads as unset and replaces with 999, so
        // the first sample becomes the minimum.
        final int[] far = new int[2];
        talkUntil("the guard's walk and slide", new Condition() {
            public boolean holds() throws Exception {
                far[0] = Math.max(far[0], ((Integer) field(guard, "posX")).intValue());
                far[1] = Math.min(far[1] == 0 ? 999 : far[1], ((Integer) field(guard, "posY")).intValue());
                return !flag("scriptRunning");
            }
        });
        // From x 56, two tiles right reach 88, which is 16 pixels a tile. From y 124, one tile up
        // reaches 108. Afterwards the guard stands at (56, 124) again.
        assertEquals("walked two tiles right", 88, far[0]);
        assertEquals("slid a tile up", 108, far[1]);
        assertEquals(56, ((Integer) field(guard, "posX")).intValue());
        assertEquals(124, ((Integer) field(guard, "posY")).intValue());
        assertFalse("shown again", ((Boolean) guard.getClass().getMethod("hasFlag", new Class[] {int.class})
                .invoke(guard, new Object[] {Integer.valueOf(16)})).booleanValue());
        assertSame(get("hero"), get("focus"));
    }

    @Test
    public void theSavePointAndTheShopRunFromTheirScripts() throws Exception {
        freshGame();
        // Going down to y 188 and right to x 216 reaches the save point. Confirming its prompt
        // must create a record store, which the headless device keeps in memory.
        walk(DOWN, 1, 188);
        walk(RIGHT, 0, 216);
        press(SELECT);
        waitFor("the save prompt", new Condition() {
            public boolean holds() throws Exception {
                return flag("savePromptOpen");
            }
        });
        press(SELECT);
        waitField();
        assertTrue(((Boolean) call("hasRecordStore", new Class[0], new Object[0])).booleanValue());

        walk(LEFT, 0, 92);
        press(SELECT);
        talkUntil("the shop", new Condition() {
            public boolean holds() throws Exception {
                return scene() == 27;
            }
        });
        press(RSK);
        waitField();
        assertTrue(flag("shopClosed"));
    }

    @Test
    public void aSecondHintStaysOnScreenAsLongAsTheFirst() throws Exception {
        freshGame();
        // The same hint is shown twice. One second after each start it must still be on screen,
        // and the loop waits for isHintDone before the next one.
        for (int i = 0; i < 2; i++) {
            call("showHintImage", new Class[] {int.class, boolean.class, String.class},
                    new Object[] {Integer.valueOf(-1), Boolean.TRUE, "Nhắc Nhở"});
            Thread.sleep(1000);
            assertTrue("hint " + i + " is still shown", flag("isHintShown"));
            waitFor("the hint to close", new Condition() {
                public boolean holds() throws Exception {
                    return flag("isHintDone");
                }
            });
        }
    }

    private static void toStage34() throws Exception {
        freshGame();
        walkThroughSouthDoor();
    }

    private static void quest() throws Exception {
        press('0');
    }

    private static int anim() throws Exception {
        return ((Integer) invoke(get("hero"), "getAnimState")).intValue();
    }
}
