/*
 * Boots the emulated phone once for the class, waits for the splash (scene 1) and answers the
 * sound prompt through bootToTitle(true). The resulting sound state is stored before any test
 * runs. Each test works the title menu and walks back to scene 4, so the next test starts from
 * there.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up, the title menu's screens and pause; each test starts and ends on the title. */
public class StartTest {
    @BeforeClass
    public static void boot() throws Exception {
        start();
        waitFor("the splash", new Condition() {
            public boolean holds() throws Exception {
                return scene() == 1;
            }
        });
        bootToTitle(true);
        // Read once at boot because the sound-screen test later changes both values.
        soundOn = flag("soundEnabled");
        level = num("soundVolume");
    }

    private static boolean soundOn;
    private static int level;

    @Test
    public void soundPromptLeftKeyTurnsSoundOnAtLevelThree() throws Exception {
        assertTrue(soundOn);
        assertEquals(3, level);
    }

    @Test
    public void titleChoiceWrapsBothWays() throws Exception {
        int first = num("selectedIndex");
        press(LEFT);
        // The menu has seven entries. From entry 0, LEFT gives (0+6)%7 = 6 and two RIGHT presses
        // give (0+1)%7 = 1.
        assertEquals((first + 6) % 7, num("selectedIndex"));
        press(RIGHT);
        press(RIGHT);
        assertEquals((first + 1) % 7, num("selectedIndex"));
        // Puts the cursor back on its starting entry for later tests.
        press(LEFT);
    }

    @Test
    public void continueWithoutSaveSaysSo() throws Exception {
        choose(1);
        waitMessage("Không Thể Dùng Tiến Độ");
        assertEquals(4, scene());
        press(SELECT);
        assertFalse(flag("isMessageShown"));
    }

    @Test
    public void soundScreenStepsVolumeAndMutesAtZero() throws Exception {
        choose(3);
        waitScene(7);
        for (int i = 0; i < 4; i++) {
            press(RIGHT);
        }
        assertEquals(5, num("soundVolume"));
        for (int i = 0; i < 5; i++) {
            press(LEFT);
        }
        // Volume 0 must also clear soundEnabled, and the single RIGHT that leaves 0 must set it
        // again.
        assertEquals(0, num("soundVolume"));
        assertFalse(flag("soundEnabled"));
        press(RIGHT);
        assertEquals(1, num("soundVolume"));
        assertTrue(flag("soundEnabled"));
        press(RSK);
        waitScene(4);
    }

    @Test
    public void helpAndAboutShowTheirLineAndScroll() throws Exception {
        choose(4);
        waitScene(6);
        String[] help = (String[]) get("pageLines");
        assertTrue(help[0].startsWith("Phím"));
        // Waits until the page has scrolled above the top (negative pageTextY). Holding UP must
        // then move it back down.
        waitFor("the text to scroll up", new Condition() {
            public boolean holds() throws Exception {
                return num("pageTextY") < 0;
            }
        });
        int y = num("pageTextY");
        hold(UP, 600);
        assertTrue(num("pageTextY") > y);
        press(RSK);
        waitScene(4);
        choose(5);
        waitScene(5);
        // The About page is told apart from Help only by its first line.
        assertFalse(((String[]) get("pageLines"))[0].startsWith("Phím"));
        press(RSK);
        waitScene(4);
    }

    @Test
    public void pauseShowsUntilRightSoftKey() throws Exception {
        // Pauses the MIDlet through the MicroEmulator bridge. SELECT and LEFT must leave the pause
        // screen up; only RSK closes it.
        org.microemu.MIDletBridge.getMIDletAccess(org.microemu.MIDletBridge.getCurrentMIDlet()).pauseApp();
        waitFor("pause", new Condition() {
            public boolean holds() throws Exception {
                return flag("pauseShown");
            }
        });
        press(SELECT);
        press(LEFT);
        assertTrue(flag("pauseShown"));
        press(RSK);
        assertFalse(flag("pauseShown"));
        assertEquals(4, scene());
    }

    /**
     * Steps RIGHT until the cursor reaches entry and then selects it. An entry the cursor never
     * reaches keeps the loop running.
     */
    private static void choose(int entry) throws Exception {
        while (num("selectedIndex") != entry) {
            press(RIGHT);
        }
        press(SELECT);
    }
}
