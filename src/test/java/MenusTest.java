/*
 * Walks the main menu and the screens it opens through queued keys in one MIDlet run, reading
 * MenuController and Main on the event thread after each batch. The tests run in name order, and
 * each one puts the cursor back on New game (index 0) at state 19, so the next test's key counts
 * still land on the right items. z runs last because Exit ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.function.IntSupplier;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu jobs, in one MIDlet run: each test starts and ends on the main menu (state 19). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    /**
     * These are the key codes Emulator.key queues: Up, Down, Select and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void start() {
        Emulator.start();
        assertTrue("main menu after loading", Emulator.waitFor(() -> get(MenuController::getState) == 19, 15000));
    }

    /**
     * The int is read on the event thread, and the array carries it out of the lambda.
     */
    static int get(IntSupplier value) {
        int[] out = new int[1];
        Emulator.onEventThread(() -> out[0] = value.getAsInt());
        return out[0];
    }

    @Test
    public void a_mainMenuShowsItsItemsAndSoftKeys() {
        assertEquals(List.of("New game", "High scores", "Options", "Help"), Emulator.items());
        // Command 1, on the right soft key, is Exit.
        Emulator.onEventThread(() -> assertEquals("Exit", MenuController.getCommandLabel(1)));
    }

    @Test
    public void b_selectionMovesAndWraps() {
        assertEquals(0, get(MenuController::getSelection));
        // Up from 0 wraps to the last item, 3; Down twice then goes 3 to 0 to 1, and Up restores
        // 0.
        Emulator.keys(UP);
        assertEquals(3, get(MenuController::getSelection));
        Emulator.keys(DOWN, DOWN);
        assertEquals(1, get(MenuController::getSelection));
        Emulator.keys(UP);
    }

    @Test
    public void c_optionsToggleAndBackSaves() {
        // Options is the third item (index 2) and opens state 25.
        Emulator.keys(DOWN, DOWN, FIRE);
        assertEquals(25, get(MenuController::getState));
        Main game = Main.instance;
        int music = get(() -> game.optionValue(0));
        Emulator.keys(FIRE);
        assertNotEquals(music, get(() -> game.optionValue(0)));
        // The menu tune stops when the music is switched off
        assertEquals(music == 0, AudioTest.player() != null);
        Emulator.keys(DOWN, FIRE, DOWN, DOWN);
        assertEquals(0, get(game::getScrollOffset));
        Emulator.keys(RIGHT_SOFT);
        assertEquals(19, get(MenuController::getState));
        // Up twice moves from Options (2) back to New game (0).
        Emulator.keys(UP, UP);
    }

    @Test
    public void d_helpIsPagedInItsCell() {
        // Up wraps to Help (3).
        Emulator.keys(UP, FIRE);
        assertEquals(22, get(MenuController::getState));
        Cell cell = Main.instance.currentSlot();
        assertTrue(get(cell::getPageCount) > 1);
        Emulator.keys(DOWN);
        // The page turns in Cell.tick, not when the key event arrives, so this polls for the new
        // scroll.
        assertTrue(Emulator.waitFor(() -> get(cell::getScroll) == 1, 2000));
        Emulator.keys(UP);
        assertTrue(Emulator.waitFor(() -> get(cell::getScroll) == 0, 2000));
        Emulator.keys(RIGHT_SOFT);
        assertEquals(19, get(MenuController::getState));
        // Down wraps from 3 to 0.
        Emulator.keys(DOWN);
    }

    @Test
    public void e_highScoresShowsTheTableOfEightRows() {
        // Down moves to High scores (1), which opens state 10.
        Emulator.keys(DOWN, FIRE);
        assertEquals(10, get(MenuController::getState));
        // Eight lines of score digits are drawn in the left column below the header box
        assertTrue(Emulator.waitFor(() -> {
            java.awt.image.BufferedImage screen = Emulator.screen();
            int lines = 0;
            boolean inLine = false;
            for (int y = 110; y < 290; y++) {
                boolean text = false;
                for (int x = 0; x < 56; x++) {
                    text |= (screen.getRGB(x, y) & 0xff) > 0xc0;
                }
                lines += text && !inLine ? 1 : 0;
                inLine = text;
            }
            return lines == 8;
        }, 2000));
        Emulator.keys(RIGHT_SOFT, UP);
        assertEquals(19, get(MenuController::getState));
    }

    // Exit asks first: No stays in the menu, Yes closes the curtain (state 2), then the MIDlet ends
    @Test
    public void z_exitAsksFirstThenClosesTheCurtainAndEnds() {
        // Exit opens the question (12); Down to the second item, No, and Select stay on the main
        // menu.
        Emulator.keys(RIGHT_SOFT);
        assertEquals(12, get(MenuController::getState));
        Emulator.keys(DOWN, FIRE);
        assertEquals(19, get(MenuController::getState));
        // MIDletBridge drops this access when the MIDlet ends, which the last wait looks for.
        Object midlet = org.microemu.MIDletBridge.getMIDletAccess();
        Emulator.keys(RIGHT_SOFT, UP, FIRE);
        // After the Yes choice, the closing curtain (state 2) must come within 500 ms.
        assertTrue(Emulator.reaches(2, 500));
        assertTrue(Emulator.waitFor(() -> org.microemu.MIDletBridge.getMIDletAccess() != midlet, 5000));
    }
}
