/*
 * Checks the sound through the running MIDlet: keys move it from the main menu into play, and the
 * private sound fields of Main are read by reflection to see which Player is active and in what
 * state. The tests share one emulator start and run in name order, because the second one begins
 * in play with the music that the first one restarted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AudioTest {
    @BeforeClass
    public static void start() {
        Emulator.start();
        assertTrue(Emulator.reaches(19, 10000));
    }

    /**
     * The reflective read runs on the event thread, so it sees the game between two of its events;
     * a missing field turns into an AssertionError that fails the test, and the array carries the
     * value out of the lambda.
     */
    static Object field(String name) {
        Object[] out = new Object[1];
        Emulator.onEventThread(() -> {
            try {
                Field f = Main.class.getDeclaredField(name);
                f.setAccessible(true);
                out[0] = f.get(Main.instance);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        return out[0];
    }

    /** The player of the sound playing now. */
    static Player player() {
        // After pauseApp this field holds null, which the first test checks.
        return (Player) field("activeTrack");
    }

    @Test
    public void a_levelMusicStartsAndComesBackAfterAnInterruption() {
        // The menus play since start-up; New game, Start: play starts the music with a new player
        Player menus = player();
        assertEquals(Player.STARTED, menus.getState());
        // Select on the main menu opens the level intro (16); the left soft key starts play (13).
        Emulator.key(-5);
        assertTrue(Emulator.reaches(16, 3000));
        Emulator.key(-6);
        assertTrue(Emulator.reaches(13, 3000));
        Player music = player();
        // The level music must be a new Player, not the menu's player reused.
        assertNotSame(menus, music);
        assertEquals(Player.STARTED, music.getState());
        // An interruption stops it; the key that resumes the game starts the looping track again
        Emulator.onEventThread(() -> Main.instance.pauseApp());
        assertNull(player());
        assertEquals(Player.CLOSED, music.getState());
        Emulator.key(-6);
        assertEquals(Player.STARTED, player().getState());
    }

    @Test
    public void b_aShotStartsTheShotEffect() {
        Player music = player();
        // One held press of Select keeps firing until the shot effect, track 12, becomes current.
        assertTrue(Emulator.holdUntil(-5, () -> field("currentTrack").equals(12)));
        assertNotSame(music, player());
        assertEquals(Player.STARTED, player().getState());
    }
}
