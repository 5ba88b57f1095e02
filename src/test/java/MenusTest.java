import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu jobs, in one MIDlet run: each test starts and ends on the main menu (state 19). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void start() {
        Emulator.start();
        assertTrue("main menu after loading", Emulator.waitFor(() -> get(MenuController::getState) == 19, 15000));
    }

    static int get(IntSupplier value) {
        int[] out = new int[1];
        Emulator.onEventThread(() -> out[0] = value.getAsInt());
        return out[0];
    }

    static void keys(int... codes) {
        for (int code : codes) {
            Emulator.key(code);
        }
        Emulator.sync();
    }

    static List<String> items() {
        List<String> out = new ArrayList<>();
        Emulator.onEventThread(() -> {
            for (int i = 0; i < MenuController.getItemCount(); i++) {
                out.add(MenuController.getItemLabel(i));
            }
        });
        return out;
    }

    @Test
    public void a_mainMenuShowsItsItemsAndSoftKeys() {
        assertEquals(List.of("New game", "High scores", "Options", "Help"), items());
        Emulator.onEventThread(() -> assertEquals("Exit", MenuController.getCommandLabel(1)));
    }

    @Test
    public void b_selectionMovesAndWraps() {
        assertEquals(0, get(MenuController::getSelection));
        keys(UP);
        assertEquals(3, get(MenuController::getSelection));
        keys(DOWN, DOWN);
        assertEquals(1, get(MenuController::getSelection));
        keys(UP);
    }

    @Test
    public void c_optionsToggleAndBackSaves() {
        keys(DOWN, DOWN, FIRE);
        assertEquals(25, get(MenuController::getState));
        Main game = Main.instance;
        int music = get(() -> game.optionValue(0));
        keys(FIRE);
        assertNotEquals(music, get(() -> game.optionValue(0)));
        // The menu tune stops when the music is switched off
        assertEquals(music == 0, AudioTest.player() != null);
        keys(DOWN, FIRE, DOWN, DOWN);
        assertEquals(0, get(game::getStartOffset));
        keys(RIGHT_SOFT);
        assertEquals(19, get(MenuController::getState));
        keys(UP, UP);
    }

    @Test
    public void d_helpIsPagedInItsCell() {
        keys(UP, FIRE);
        assertEquals(22, get(MenuController::getState));
        Cell cell = Main.instance.currentSlot();
        assertTrue(get(cell::getPageCount) > 1);
        keys(DOWN);
        assertTrue(Emulator.waitFor(() -> get(cell::getScroll) == 1, 2000));
        keys(UP);
        assertTrue(Emulator.waitFor(() -> get(cell::getScroll) == 0, 2000));
        keys(RIGHT_SOFT);
        assertEquals(19, get(MenuController::getState));
        keys(DOWN);
    }

    @Test
    public void e_highScoresShowsTheTableOfEightRows() {
        keys(DOWN, FIRE);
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
        keys(RIGHT_SOFT, UP);
        assertEquals(19, get(MenuController::getState));
    }

    @Test
    public void z_exitAsksFirstThenEnds() {
        keys(RIGHT_SOFT);
        assertEquals(12, get(MenuController::getState));
        keys(DOWN, FIRE);
        assertEquals(19, get(MenuController::getState));
        Object midlet = org.microemu.MIDletBridge.getMIDletAccess();
        keys(RIGHT_SOFT, UP, FIRE);
        assertTrue(Emulator.waitFor(() -> org.microemu.MIDletBridge.getMIDletAccess() != midlet, 3000));
    }
}
