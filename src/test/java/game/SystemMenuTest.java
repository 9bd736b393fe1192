/*
 * Boots with the sound prompt answered the other way and checks that sound stays off. It then
 * drives the field's system menu through saving, the sound screen, help and exit to the title. It
 * also checks that New game over a save asks first and deletes the save once confirmed.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The sound prompt's "off" answer, the system menu on the field and New game over a save. */
public class SystemMenuTest {
    private static boolean soundOn;

    @BeforeClass
    public static void boot() throws Exception {
        bootToTitle(false);
        soundOn = flag("soundEnabled");
    }

    @Test
    public void soundPromptRightKeyTurnsSoundOff() throws Exception {
        assertFalse(soundOn);
        assertEquals(0, num("soundVolume"));
    }

    @Test
    public void systemMenuSavesOpensSoundAndHelpAndReturnsToTitle() throws Exception {
        // A new game starts only from the title. A field left by an earlier test is reused.
        if (scene() == 4) {
            newGame();
        }
        press(RSK);
        waitScene(25);
        press(SELECT);
        assertTrue(flag("saveRequested"));
        // RSK cancels the save request, so the next two SELECT presses must request it again and
        // confirm.
        press(RSK);
        assertFalse(flag("saveRequested"));
        press(SELECT);
        press(SELECT);
        waitMessage("Lưu Trữ Thành Công");
        waitScene(10);
        press(SELECT);
        assertTrue(hasSave());

        press(RSK);
        waitScene(25);
        // The menu keeps its last entry when it reopens. One DOWN reaches sound, the next help and
        // the next exit.
        press(DOWN);
        press(SELECT);
        waitScene(7);
        press(RSK);
        waitScene(25);
        press(DOWN);
        press(SELECT);
        waitScene(6);
        press(RSK);
        waitScene(25);
        press(DOWN);
        press(SELECT);
        assertTrue(flag("exitRequested"));
        press(SELECT);
        waitScene(4);
        assertNull(get("heroes"));
    }

    @Test
    public void newGameOverASaveAsksAndThenClearsIt() throws Exception {
        if (!hasSave()) {
            // Creates the save when this test runs first, since JUnit does not fix the method
            // order.
            systemMenuSavesOpensSoundAndHelpAndReturnsToTitle();
        }
        if (scene() != 4) {
            toTitle();
        }
        while (num("selectedIndex") != 0) {
            press(LEFT);
        }
        press(SELECT);
        assertTrue(flag("newGamePromptOpen"));
        // RSK declines the prompt, and the save must survive that.
        press(RSK);
        assertFalse(flag("newGamePromptOpen"));
        assertTrue(hasSave());
        press(SELECT);
        press(SELECT);
        waitField();
        assertFalse(hasSave());
        assertEquals(35, num("currentStage"));
    }

    private static boolean hasSave() throws Exception {
        return ((Boolean) call("hasRecordStore", new Class[0], new Object[0])).booleanValue();
    }
}
