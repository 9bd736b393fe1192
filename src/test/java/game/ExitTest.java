/*
 * Walks the title menu to entry 6 and opens the exit confirm page (scene 9). It backs out to the
 * title (scene 4), reopens the page, then confirms with the left soft key and leaves with the
 * right one.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Exit: the confirm page goes back, the logo page's right soft key leaves without the site. */
public class ExitTest {
    @Test
    public void exitConfirmsThenLeavesWithoutTheSite() throws Exception {
        bootToTitle(false);
        while (num("selectedIndex") != 6) {
            press(LEFT);
        }
        press(SELECT);
        waitScene(9);
        press(RSK);
        waitScene(4);
        press(SELECT);
        waitScene(9);
        press(LSK);
        assertTrue(flag("closingPageShown"));
        press(RSK);
        // engine() reads Main.gameEngine, and null there is taken as the MIDlet having ended.
        waitFor("the MIDlet to end", new Condition() {
            public boolean holds() throws Exception {
                return engine() == null;
            }
        });
        assertFalse(((Boolean) Phone.type("game.Main").getField("openSiteOnExit").get(null)).booleanValue());
    }
}
