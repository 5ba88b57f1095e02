import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu flow around play, in one game and one MicroEmulator start, through the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuFlowTest {
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Main game;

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
        assertNotNull(game.titleImage);
        assertTrue(Emulator.waitFor(() -> (Emulator.screen().getRGB(120, 40) & 0xffffff) == 0xa0a0a0, 2000));
    }

    // The game's first points (the cheat *7267#) pass the best: the New record notice comes once, Back returns to play
    @Test
    public void b_passingTheBestShowsTheNoticeOnceAndSavesIt() throws InterruptedException {
        Emulator.keys(FIRE, LEFT_SOFT);
        assertTrue(Emulator.reaches(13, 3000));
        Emulator.keys('*', '7', '2', '6', '7', '#');
        assertTrue(Emulator.reaches(36, 3000));
        Emulator.keys(FIRE);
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
        Emulator.keys(RIGHT_SOFT);
        assertEquals(35, Emulator.state());
        assertEquals(List.of("Continue", "Restart level", "Quit level", "Select level", "Options", "Help"), Emulator.items());
        Emulator.keys(FIRE);
        assertEquals(13, Emulator.state());
        Emulator.keys(RIGHT_SOFT, UP, FIRE);
        assertEquals(11, Emulator.state());
        Emulator.keys(RIGHT_SOFT, UP, FIRE);
        assertEquals(37, Emulator.state());
        Emulator.keys(RIGHT_SOFT, UP, FIRE);
        assertEquals(26, Emulator.state());
        Emulator.keys(FIRE);
        assertEquals(16, Emulator.state());
        Emulator.keys(LEFT_SOFT, RIGHT_SOFT, UP, UP, FIRE);
        assertEquals(16, Emulator.state());
        Emulator.keys(LEFT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(13, Emulator.state());
    }

    // An interruption shows the pause bar: the screen may be redrawn under it while the world holds; a key asks
    // whether to go on (29), its second item asks to quit (47) and Back returns to 29; Resume goes on
    @Test
    public void d_theWorldHoldsUnderThePauseBarThenAKeyAsksAndResumeGoesOn() throws InterruptedException {
        Emulator.onEventThread(() -> game.screen.hideNotify());
        Thread.sleep(200);
        int scroll = game.scrollY;
        for (int i = 0; i < 5; i++) {
            Emulator.onEventThread(() -> game.screen.repaintScreen());
            Emulator.onEventThread(() -> game.screen.serviceRepaints());
        }
        Thread.sleep(300);
        assertEquals(scroll, game.scrollY);
        Emulator.keys(FIRE);
        assertTrue(Emulator.reaches(29, 2000));
        Emulator.keys(DOWN, FIRE);
        assertEquals(47, Emulator.state());
        Emulator.keys(RIGHT_SOFT);
        assertEquals(29, Emulator.state());
        Emulator.keys(UP, FIRE);
        assertTrue(Emulator.waitFor(() -> game.scrollY > scroll, 2000));
        assertEquals(13, Emulator.state());
    }

    @Test
    public void e_quittingKeepsACheckpointThatContinueResumes() throws InterruptedException {
        Thread.sleep(1000);
        Emulator.keys(RIGHT_SOFT, DOWN, FIRE);
        assertEquals(47, Emulator.state());
        int scroll = game.scrollY;
        int waves = game.groupsRemaining;
        Emulator.keys(FIRE);
        assertTrue(Emulator.reaches(4, 500));
        assertTrue(Emulator.reaches(20, 4000));
        assertEquals(List.of("Continue", "New game", "High scores", "Select level", "Options", "Help"), Emulator.items());
        Emulator.keys(FIRE, LEFT_SOFT);
        assertTrue(Emulator.reaches(13, 2000));
        assertTrue(game.scrollY >= scroll && scroll > 0);
        assertEquals(waves, game.groupsRemaining);
    }

    // Leaving play pauses the world's clock; the states that go on updating the world restart it.
    @Test
    public void f_theWorldClockRunsOnAfterADeath() {
        Emulator.onEventThread(() -> game.player.health = 0);
        assertTrue(Emulator.reaches(31, 6000));
        int before = game.clock.getElapsed();
        assertTrue(Emulator.waitFor(() -> game.clock.getElapsed() > before, 3000));
        assertTrue(Emulator.reaches(16, 6000));
        Emulator.keys(LEFT_SOFT);
        assertTrue(Emulator.reaches(13, 2000));
    }

    // A stay in the in-game menu, then an interruption and the key that ends it: the world's clock
    // counts neither the menu nor the interruption
    @Test
    public void g_theWorldClockSkipsTheMenuAndTheInterruption() throws InterruptedException {
        Emulator.keys(RIGHT_SOFT);
        assertEquals(35, Emulator.state());
        int before = game.clock.getElapsed();
        Thread.sleep(1500);
        Emulator.onEventThread(() -> game.screen.hideNotify());
        Emulator.keys(FIRE);
        int[] after = new int[1];
        Emulator.onEventThread(() -> after[0] = game.clock.getElapsed());
        assertTrue(after[0] - before < 1000);
    }
}
