import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.Test;

public class AudioTest {
    @BeforeClass
    public static void start() {
        Emulator.start();
        assertTrue(Emulator.waitFor(() -> MenuController.getState() == 19, 10000));
    }

    static Player player() {
        Object[] out = new Object[1];
        Emulator.onEventThread(() -> {
            try {
                Field f = Main.class.getDeclaredField("activeTrack");
                f.setAccessible(true);
                out[0] = f.get(Main.instance);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        return (Player) out[0];
    }

    @Test
    public void tableMarksMusicLoopingAndSharesTheMenuTune() {
        Main m = Main.instance;
        // Music (1 menus, 3 game screen, 6 ending): music class, loops, restarted after an interruption
        for (int id : new int[] { 1, 3, 6 }) {
            assertTrue(m.isLooping(id) && m.isPersistent(id));
        }
        assertSame(m.getTrackData(1), m.getTrackData(3));
        assertNotSame(m.getTrackData(1), m.getTrackData(6));
        // Effects play once and follow the sound switch; unused ids are absent
        for (int id = 12; id <= 17; id++) {
            assertTrue(m.getTrackData(id) != null && !m.isLooping(id) && !m.isPersistent(id));
        }
        assertNull(m.getTrackData(0));
    }

    @Test
    public void levelMusicStartsStopsWithTheOptionAndAfterAnInterruption() {
        // The menus play since start-up; entering play restarts the music with a new player
        Player menus = player();
        Emulator.onEventThread(() -> MenuController.setState(13));
        Player music = player();
        assertNotSame(menus, music);
        assertEquals(Player.STARTED, music.getState());
        // Music off in the in-game options (37): the player stops
        Emulator.onEventThread(() -> MenuController.setState(37));
        Emulator.key(-5);
        assertNull(player());
        assertEquals(Player.PREFETCHED, music.getState());
        Emulator.key(-5);
        music = player();
        assertEquals(Player.STARTED, music.getState());
        // An interruption stops it, resuming starts the looping track again
        Emulator.onEventThread(() -> Main.instance.pauseApp());
        assertNull(player());
        Emulator.onEventThread(() -> Main.instance.beginGame());
        assertEquals(Player.STARTED, player().getState());
    }
}
