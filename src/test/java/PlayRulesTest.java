import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules play rests on, checked in a running level 1 (each check runs on the event thread). */
public class PlayRulesTest {
    static Main game;

    @BeforeClass
    public static void play() {
        game = Emulator.newGame();
    }

    @Test
    public void damageAndHealthWithTheShield() {
        Emulator.onEventThread(() -> {
            Actor shot = new Actor(game);
            shot.setKind((byte) 12);
            game.player.health = 32;
            game.player.takeDamage(shot, 5, false);
            assertEquals(27, game.player.health);
            game.shieldLevel = 1;
            game.player.takeDamage(shot, 5, false);
            assertEquals(27, game.player.health);
            assertEquals(0, game.shieldLevel);
            game.player.takeDamage(shot, 40, false);
            assertEquals(0, game.player.health);
            game.player.health = 32;
        });
    }

    @Test
    public void readsAWaveRecord() {
        Emulator.onEventThread(() -> {
            // kind 2 (actor 8), drop 1 (health), x 11, y 1000, flags 0, fire every 1.5 s after 0.5 s, one point
            game.readBuffer = new byte[] { 2, 1, 11, 3, -24, 0, 15, 5, 1, 20, -4, 19 };
            game.readPos = 0;
            game.groupsRemaining = 0;
            game.wavesLeftInGroup = 1;
            PathSprite wave = game.readWave();
            assertEquals(12, game.readPos);
            assertEquals(8, wave.kind);
            assertEquals(4, wave.dropKind);
            assertEquals(Main.pack(150, 1000), wave.position);
            assertEquals(1500, wave.fireInterval);
            assertEquals(500, wave.fireDelay);
            assertEquals(null, game.readWave());
        });
    }

    @Test
    public void scoreCountsInPlayOnlyAndIsCapped() {
        Emulator.onEventThread(() -> {
            assertTrue(game.addScore(2000000));
            assertEquals(9999999, game.getScore());
        });
        // Passing the best opens the New record notice, where points do not count; Back returns to play
        assertTrue(Emulator.reaches(36, 4000));
        Emulator.onEventThread(() -> assertFalse(game.addScore(1)));
        Emulator.key(-7);
        assertTrue(Emulator.reaches(13, 4000));
    }

    @Test
    public void thePlayerStaysInTheField() {
        // LEFT held: the ship reaches the left edge and is still there 500 ms later
        long[] since = { System.currentTimeMillis() };
        assertTrue(Emulator.holdUntil(-3, () -> {
            if (Main.high(game.player.position) != Main.timesFour(-102)) {
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 500;
        }));
    }

    @Test
    public void aRetryUsesOneContinueAndNeverGoesBelowNone() {
        Emulator.onEventThread(() -> {
            game.lifeCount = 1;
            for (int retry = 0; retry < 2; retry++) {
                game.retryLevel();
                game.startLevel();
            }
            assertEquals(0, game.lifeCount);
        });
    }
}
