import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The play jobs in the order a player meets them: one game, one MicroEmulator start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static Main game;

    static boolean any(int kind) {
        return Emulator.count(a -> a.kind == kind) > 0;
    }

    @BeforeClass
    public static void newGame() {
        game = Emulator.newGame();
    }

    @Test
    public void a_newGameStartsLevelOneWithItsWavesAndHud() {
        assertEquals(1, game.currentLevel());
        assertEquals(2, game.lifeCount);
        assertTrue(Emulator.waitFor(() -> any(9), 5000));
        // HUD: the score digits top right, the health bar (0xffcc00) at the bottom.
        assertEquals(0xffcc00, Emulator.screen().getRGB(60, 301) & 0xffffff);
    }

    @Test
    public void b_playerMovesAndFires() {
        int x = Main.high(game.player.position);
        assertTrue(Emulator.holdUntil(-3, () -> Main.high(game.player.position) < x));
        assertTrue(Emulator.holdUntil(53, () -> any(10)));
    }

    @Test
    public void c_enemiesFireAndAreShotForPoints() {
        assertTrue(Emulator.waitFor(() -> any(12) || any(14), 8000));
        int before = game.getScore();
        game.shieldLevel = 1000;
        // FIRE is held while an enemy is kept in front of the ship, until the hit's points count
        assertTrue(Emulator.holdUntil(-5, () -> {
            Emulator.onEventThread(() -> {
                for (Actor a = game.getFirstActor(); a != null; a = a.findActiveNext()) {
                    if (a instanceof PathSprite && a.health > 0) {
                        a.position = Main.addFixed(game.player.position, Main.pack(0, 240));
                        break;
                    }
                }
            });
            return game.getScore() > before;
        }));
        game.shieldLevel = 0;
        // The game's first points pass the best: the New record notice (MenuFlowTest.b_) comes; Back closes it
        assertTrue(Emulator.reaches(36, 4000));
        Emulator.key(-7);
        assertTrue(Emulator.reaches(13, 4000));
    }

    @Test
    public void e_lostLivesEndInGameOverAndTheMenu() {
        Emulator.onEventThread(() -> game.addScore(-1000000));
        for (int lives = 1; lives >= 0; lives--) {
            Emulator.onEventThread(() -> game.player.health = 0);
            assertTrue(Emulator.reaches(31, 6000));
            assertTrue(Emulator.reaches(16, 6000));
            Emulator.key(-6);
            assertTrue(Emulator.reaches(13, 3000));
            assertEquals(lives, game.lifeCount);
        }
        Emulator.onEventThread(() -> game.player.health = 0);
        assertTrue(Emulator.reaches(33, 6000));
        assertTrue(Emulator.reaches(19, 7000));
    }
}
