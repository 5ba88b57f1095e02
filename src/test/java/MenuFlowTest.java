import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menu flow around play, in one game and one MicroEmulator start, through the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuFlowTest {
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Main game;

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

    // Loading ends with the curtain of state 1, then the main menu.
    @BeforeClass
    public static void start() {
        Emulator.start();
        game = Main.instance;
        assertTrue(Emulator.reaches(1, 15000));
        assertTrue(Emulator.reaches(19, 3000));
    }

    @Test
    public void a_theMainMenuShowsTheTitlePicture() {
        assertNotNull(game.frameImage);
        assertTrue(Emulator.waitFor(() -> (Emulator.screen().getRGB(120, 40) & 0xffffff) == 0xa0a0a0, 2000));
    }

    @Test
    public void b_passingTheBestShowsTheNoticeOnceAndSavesIt() throws InterruptedException {
        keys(FIRE, LEFT_SOFT);
        assertTrue(Emulator.reaches(13, 3000));
        game.dangerLevel = 1000;
        for (int i = 0; i < 40 && Emulator.state() == 13; i++) {
            Emulator.onEventThread(() -> {
                for (Actor a = game.getFirstActor(); a != null; a = a.findActiveNext()) {
                    if (a instanceof PathSprite && a.health > 0) {
                        a.position = Main.addFixed(game.player.position, Main.pack(0, 240));
                        break;
                    }
                }
            });
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(FIRE);
            Thread.sleep(100);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(FIRE);
        }
        assertEquals(36, Emulator.state());
        keys(FIRE);
        assertEquals(13, Emulator.state());
        Emulator.onEventThread(() -> {
            assertEquals(game.getScore(), game.getBest());
            game.addScore(100);
            assertEquals(game.getScore(), game.getBest());
            game.setBest(0);
            game.loadRecord();
            assertTrue(game.getBest() > 0);
        });
        Thread.sleep(300);
        assertEquals(13, Emulator.state());
    }

    @Test
    public void c_pauseOpensTheInGameMenuAndEachItemWorks() {
        keys(RIGHT_SOFT);
        assertEquals(35, Emulator.state());
        assertEquals(List.of("Continue", "Restart level", "Quit level", "Select level", "Options", "Help"), items());
        keys(FIRE);
        assertEquals(13, Emulator.state());
        keys(RIGHT_SOFT, UP, FIRE);
        assertEquals(11, Emulator.state());
        keys(RIGHT_SOFT, UP, FIRE);
        assertEquals(37, Emulator.state());
        keys(RIGHT_SOFT, UP, FIRE);
        assertEquals(26, Emulator.state());
        keys(FIRE);
        assertEquals(16, Emulator.state());
        keys(LEFT_SOFT, RIGHT_SOFT, UP, UP, FIRE);
        assertEquals(16, Emulator.state());
        keys(LEFT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(13, Emulator.state());
    }

    @Test
    public void d_anInterruptionAsksOnReturnAndResumeGoesOn() throws InterruptedException {
        Emulator.onEventThread(() -> game.screen.hideNotify());
        keys(FIRE);
        assertTrue(Emulator.reaches(29, 2000));
        keys(DOWN, FIRE);
        assertEquals(47, Emulator.state());
        keys(RIGHT_SOFT);
        assertEquals(29, Emulator.state());
        keys(UP, FIRE);
        Thread.sleep(300);
        assertEquals(13, Emulator.state());
    }

    @Test
    public void e_quittingKeepsACheckpointThatContinueResumes() throws InterruptedException {
        Thread.sleep(1000);
        keys(RIGHT_SOFT, DOWN, FIRE);
        assertEquals(47, Emulator.state());
        int scroll = game.scrollY;
        keys(FIRE);
        assertTrue(Emulator.reaches(4, 500));
        assertTrue(Emulator.reaches(20, 2000));
        assertEquals(List.of("Continue", "New game", "High scores", "Select level", "Options", "Help"), items());
        keys(FIRE, LEFT_SOFT);
        assertTrue(Emulator.reaches(13, 2000));
        assertTrue(game.scrollY >= scroll && scroll > 0);
    }

    // Leaving play pauses the world's clock; the states that go on updating the world restart it.
    @Test
    public void f_theWorldClockRunsOnAfterADeath() throws InterruptedException {
        Emulator.onEventThread(() -> game.player.health = 0);
        assertTrue(Emulator.reaches(31, 4000));
        int before = game.clock.getElapsed();
        Thread.sleep(300);
        assertTrue(game.clock.getElapsed() > before);
        assertTrue(Emulator.reaches(16, 4000));
        keys(LEFT_SOFT);
        assertTrue(Emulator.reaches(13, 2000));
    }

    @Test
    public void z_exitClosesTheCurtainThenEnds() {
        keys(RIGHT_SOFT, FIRE, FIRE);
        assertTrue(Emulator.reaches(20, 2000));
        Object midlet = MIDletBridge.getMIDletAccess();
        keys(RIGHT_SOFT, FIRE);
        assertTrue(Emulator.reaches(2, 500));
        assertTrue(Emulator.waitFor(() -> MIDletBridge.getMIDletAccess() != midlet, 3000));
    }
}
