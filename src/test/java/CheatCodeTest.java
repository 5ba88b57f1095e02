import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatCodeTest {
    // Types the keys, then reads the state and the level id of the level-select cursor
    static int[] type(String keys) {
        for (char key : keys.toCharArray()) {
            Emulator.key(key);
        }
        int[] seen = new int[2];
        Emulator.onEventThread(() -> {
            seen[0] = MenuController.getState();
            seen[1] = Main.instance.levelIdFor(Main.instance.selectedLevel());
        });
        return seen;
    }

    // New game, Up (the cursor wraps to the last level), Select: the level card of level 6
    static void assertLastLevelSelectable() {
        for (int key : new int[] { -5, -1, -5 }) {
            Emulator.key(key);
        }
        assertArrayEquals(new int[] { 16, 5 }, type(""));
    }

    @Test
    public void codesUnlockAllLevelsAndCompleteTheLevel() {
        Emulator.start();
        assertTrue(Emulator.waitFor(() -> MenuController.getState() == 19, 10000));
        type("*8653#");
        assertLastLevelSelectable();
        // Start: level 6 runs, and *7822# in play completes it
        Emulator.key(-6);
        assertTrue(Emulator.reaches(13, 3000));
        assertEquals(6, Main.instance.currentLevel());
        assertEquals(32, type("*7822#")[0]);
    }
}
