import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.function.IntPredicate;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The parts play draws and runs each frame: item dots, the forced burst, bodies, death flash, level end, beams. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayPartsTest {
    static Main game;

    static int count(IntPredicate kind) {
        return Emulator.count(a -> kind.test(a.kind) && a.health > 0);
    }

    /** Waits until a painted screen holds at least min accepted pixels in rows top..bottom-1. */
    static boolean painted(IntPredicate rgb, int top, int bottom, int min, long ms) {
        return Emulator.waitFor(() -> {
            BufferedImage screen = Emulator.screen();
            int n = 0;
            for (int y = top; screen != null && y < bottom; y++) {
                for (int x = 0; x < 240; x++) {
                    n += rgb.test(screen.getRGB(x, y) & 0xffffff) ? 1 : 0;
                }
            }
            return n >= min;
        }, ms);
    }

    @BeforeClass
    public static void newGame() {
        game = Emulator.newGame();
        // *7267# adds points: the game's New record notice comes now, not in a later test; Back closes it
        for (char key : "*7267#".toCharArray()) {
            Emulator.key(key);
        }
        assertTrue(Emulator.reaches(36, 3000));
        Emulator.key(-7);
        assertTrue(Emulator.reaches(13, 3000));
    }

    @Test
    public void a_anItemShowsItsKindsPulsingDot() {
        // Kind 3's dot is 0xff00cc scaled by the pulse: green 0, blue four fifths of red.
        Emulator.onEventThread(() -> game.dropItem(Main.pack(-240, game.scrollY + 560), (byte) 3));
        assertTrue(painted(c -> (c >> 8 & 0xff) == 0 && (c >> 16) > 60 && Math.abs((c >> 16) * 4 - (c & 0xff) * 5) < 10, 0, 300, 1, 3000));
    }

    @Test
    public void b_itemZeroFiresABurstWithoutTheFireKey() {
        assertEquals(0, count(k -> k == 10));
        Emulator.onEventThread(() -> game.dropItem(game.player.position, (byte) 0));
        assertTrue(Emulator.waitFor(() -> count(k -> k == 10) > 0, 2000));
        assertEquals(1, game.weaponLevel);
    }

    @Test
    public void c_theTwoBodiesMoveAndAreDrawn() {
        short x = game.bodyData[1][0];
        short y = game.bodyData[1][1];
        assertTrue(Emulator.waitFor(() -> game.bodyData[1][0] != x || game.bodyData[1][1] != y, 1000));
        assertTrue(painted(c -> c == 0xdd0000, 0, 300, 1, 3000));
    }

    @Test
    public void d_aDeathFlashesThenTheWavesClear() {
        assertTrue(Emulator.waitFor(() -> count(k -> k >= 7 && k <= 9) > 0, 8000));
        // The death comes just after a level-end check, so play goes on for the next 2300 ms.
        Emulator.onEventThread(() -> {
            game.player.health = 0;
            game.lastCheckTime = game.clock.getElapsed();
        });
        // The score digits are white too; the flash fills the field.
        assertTrue(painted(c -> c == 0xffffff, 100, 200, 20000, 1000));
        assertTrue(game.deathWasPlayer);
        assertTrue(Emulator.waitFor(() -> count(k -> k >= 7 && k <= 9 || k == 15 || k == 18) == 0, 1500));
        assertTrue(Emulator.waitFor(() -> game.deathTime == -1, 1500));
        assertTrue(Emulator.reaches(31, 6000));
        assertTrue(Emulator.reaches(16, 6000));
        Emulator.key(-6);
        assertTrue(Emulator.reaches(13, 3000));
    }

    @Test
    public void e_levelCompleteUnlocksTheNextLevelAndSaysSo() {
        assertEquals(false, game.unlockedLevels[1]);
        for (char key : "*7822#".toCharArray()) {
            Emulator.key(key);
        }
        assertTrue(Emulator.reaches(32, 3000));
        assertTrue(game.unlockedLevels[1]);
        assertTrue(game.levelComplete);
        assertTrue(painted(c -> c == 0xffffff, 140, 160, 20, 1000));
        assertTrue(Emulator.reaches(16, 6000));
    }

    @Test
    public void f_levelSixDrawsTheBeamsOfItsTrackedTiles() {
        // Level two's play: *8653# unlocks all levels, then level 6 from the level list
        Emulator.keys(-6, '*', '8', '6', '5', '3', '#');
        LevelsTest.play(6);
        Emulator.onEventThread(() -> {
            game.godMode = true;
            game.blankRows = 0;
        });
        assertTrue(Emulator.waitFor(() -> game.recordedPoints != null, 10000));
        assertTrue(painted(c -> c == 0x00ff00, 0, 300, 1, 3000));
    }
}
