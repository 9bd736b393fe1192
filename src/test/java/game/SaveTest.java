/*
 * Checks that a saved game comes back after a return to the title. The test starts a new game,
 * visits the elder and changes one hero's level, experience, an equipment slot and a skill level.
 * It records the hero's position and a text snapshot, then saves through the system menu, leaves
 * to the title and picks Continue. Every compared value is joined into one string, so a field that
 * fails to return changes it.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Save from the system menu, leave to the title, Continue: the game comes back as it was. */
public class SaveTest {
    @Test
    public void continueRestoresWhatWasSaved() throws Exception {
        bootToTitle(false);
        newGame();
        visitElder();
        // Index 1 is the second hero. The changes are made before the snapshot, so they are part
        // of what must come back.
        Object hero = ((Object[]) get("heroes"))[1];
        setField(hero, "level", Integer.valueOf(7));
        setField(hero, "exp", Integer.valueOf(33));
        ((int[]) field(hero, "equipment"))[2] = 2;
        ((byte[][]) field(hero, "skillLevels"))[1][1] = 3;
        int[] at = heroAt();
        String before = snapshot();

        // RSK opens the system menu (scene 25). The first SELECT picks the save entry and the
        // second confirms it.
        press(RSK);
        waitScene(25);
        press(SELECT);
        press(SELECT);
        waitMessage("Lưu Trữ Thành Công");
        toTitle();
        // The heroes array is null at the title, so the values read after Continue must come from
        // the save.
        assertNull(get("heroes"));

        assertEquals("the cursor starts on Continue", 1, num("selectedIndex"));
        press(SELECT);
        waitField();
        assertArrayEquals(at, heroAt());
        assertEquals(before, snapshot());
    }

    /** The saved state: stage, gold, party, heroes, bag, quest and flags. */
    private static String snapshot() throws Exception {
        // Each stat is written as its name followed by its value, so a hero with level 7 and exp
        // 33 gives "level7 exp33 ".
        StringBuffer b = new StringBuffer();
        b.append(num("currentStage")).append(' ').append(num("gold")).append(' ').append(num("partySize")).append(' ');
        Object[] heroes = (Object[]) get("heroes");
        String[] stats = {"level", "exp", "hp", "maxHp", "mp", "maxMp", "attack", "defense", "speed", "accuracy", "evasion",
            "critRate", "skillPoints"};
        for (int i = 0; i < heroes.length; i++) {
            for (int j = 0; j < stats.length; j++) {
                b.append(stats[j]).append(num(heroes[i], stats[j])).append(' ');
            }
            b.append(Arrays.toString((int[]) field(heroes[i], "equipment")));
            byte[][] skills = (byte[][]) field(heroes[i], "skillLevels");
            for (int j = 0; j < skills.length; j++) {
                b.append(Arrays.toString(skills[j]));
            }
        }
        int[][] counts = (int[][]) get("itemCounts");
        for (int i = 0; i < counts.length; i++) {
            b.append(Arrays.toString(counts[i]));
        }
        b.append(Arrays.toString((int[]) get("equipmentBag")));
        b.append(get("questTitle"));
        b.append(Arrays.toString((short[]) get("flagBits")));
        return b.toString();
    }
}
