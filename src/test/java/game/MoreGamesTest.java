/*
 * Steps the title menu right to entry 2 and selects it. The MIDlet must end, with Main.gameEngine
 * null, and with Main.openSiteOnExit set, the opposite of the exit path.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** More games opens the publisher's site and exits. */
public class MoreGamesTest {
    @Test
    public void moreGamesOpensTheSiteAndExits() throws Exception {
        bootToTitle(false);
        while (num("selectedIndex") != 2) {
            press(RIGHT);
        }
        press(SELECT);
        waitFor("the MIDlet to end", new Condition() {
            public boolean holds() throws Exception {
                return engine() == null;
            }
        });
        assertTrue(((Boolean) Phone.type("game.Main").getField("openSiteOnExit").get(null)).booleanValue());
    }
}
