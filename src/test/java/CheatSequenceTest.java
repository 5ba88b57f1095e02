/*
 * Checks that *#010 typed on the main menu makes the last level selectable, as the other unlock
 * code does.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatSequenceTest {
    @Test
    public void starHashZeroOneZeroMakesEveryLevelSelectable() {
        Emulator.start();
        assertTrue(Emulator.waitFor(() -> MenuController.getState() == 19, 10000));
        CheatCodeTest.type("*#010");
        CheatCodeTest.assertLastLevelSelectable();
    }
}
