/*
 * Starts the game in the emulator, then checks that the main instance exists, that a game canvas
 * becomes the current display, and that the first painted screen shows the white splash.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.Test;

public class StartTest {
    @Test
    public void constructsStartsAndPaintsTheSplash() {
        Emulator.start();
        assertNotNull(Main.instance);
        assertTrue(Emulator.waitFor(() -> Emulator.display().getCurrent() instanceof GameCanvas, 5000));
        // The splash (no art: a white screen) is the first thing painted.
        assertTrue(Emulator.waitFor(() -> {
            BufferedImage screen = Emulator.screen();
            // A null screen keeps the wait polling; the mask drops the alpha byte so only the
            // colour is compared.
            return screen != null && (screen.getRGB(120, 160) & 0xffffff) == 0xffffff;
        }, 5000));
    }
}
