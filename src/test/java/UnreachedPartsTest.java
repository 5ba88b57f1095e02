import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** First-commit parts joined to their screens: the help text pages itself, a locking turret pulses. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnreachedPartsTest {
    static Main game;

    static void keys(String keys) {
        for (char key : keys.toCharArray()) {
            Emulator.key(key);
        }
    }

    @BeforeClass
    public static void start() {
        Emulator.start();
        game = Main.instance;
        assertTrue(Emulator.reaches(19, 10000));
    }

    @Test
    public void a_helpTextTurnsItsPagesByItself() {
        for (int key : new int[] { -2, -2, -2, -5 }) {
            Emulator.key(key);
        }
        assertTrue(Emulator.reaches(22, 3000));
        int[] page = new int[1];
        Emulator.onEventThread(() -> page[0] = game.currentSlot().getScroll());
        assertEquals(0, page[0]);
        assertTrue(Emulator.waitFor(() -> {
            Emulator.onEventThread(() -> page[0] = game.currentSlot().getScroll());
            return page[0] == 1;
        }, 12000));
        Emulator.key(-7);
        assertTrue(Emulator.reaches(19, 3000));
    }

    // Back up to New game, then level 4 from the level list (all unlocked by *8653#, god mode *7443# keeps the ship alive): a turret that locks on pulses over its
    // sprite (blue 0x80) until it fires.
    @Test
    public void b_lockedTurretPulsesBeforeItFires() {
        keys("*8653#*7443#");
        for (int key : new int[] { -1, -1, -1, -5, -2, -2, -2, -5 }) {
            Emulator.key(key);
        }
        assertTrue(Emulator.reaches(16, 3000));
        Emulator.key(-6);
        assertTrue(Emulator.reaches(13, 3000));
        assertEquals(4, game.currentLevel());
        // *7267# adds points: the game's New record notice comes now, not while the turret locks; Back closes it
        keys("*7267#");
        assertTrue(Emulator.reaches(36, 3000));
        Emulator.key(-7);
        assertTrue(Emulator.reaches(13, 3000));
        int[] at = new int[2];
        assertTrue(Emulator.waitFor(() -> {
            Emulator.onEventThread(() -> {
                Actor turret = game.lockTime > 0 ? game.currentTarget : null;
                at[0] = turret == null ? -1 : 120 + Main.quarterDiff(Main.high(turret.position), 0);
                at[1] = turret == null ? -1 : 243 + Main.negQuarterDiff(Main.low(turret.position), game.scrollY);
            });
            if (at[0] < 0 || at[1] < 0 || at[1] >= 300) {
                return false;
            }
            BufferedImage screen = Emulator.screen();
            return (screen.getRGB(at[0], at[1]) & 0xff) == 0x80;
        }, 30000));
    }

    // Still in play: the compass (frame 1, 0x46466e) circles the upper field by the game clock.
    @Test
    public void c_compassCirclesTheField() {
        int[] at = new int[2];
        assertTrue(Emulator.waitFor(() -> {
            Emulator.onEventThread(() -> {
                int angle = game.clock.getElapsed() / 350 + 180 + 240;
                at[0] = 120 + Main.cosScaled(angle, 80);
                at[1] = 243 + Main.sinScaled(angle, 100) - 100;
            });
            return (Emulator.screen().getRGB(at[0], at[1]) & 0xffffff) == 0x46466e;
        }, 5000));
    }
}
