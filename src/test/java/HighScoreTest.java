import static org.junit.Assert.*;

import java.util.function.Supplier;
import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoreTest {
    static Main game;

    @BeforeClass
    public static void startToMainMenu() {
        Emulator.start();
        assertTrue(Emulator.reaches(19, 10000));
        game = Main.instance;
    }

    static <T> T get(Supplier<T> s) {
        Object[] out = new Object[1];
        Emulator.onEventThread(() -> out[0] = s.get());
        return (T) out[0];
    }

    // One key a frame: handleTextKey takes one key per clock tick, so each key waits for the clock to move on
    static void keys(int... codes) {
        for (int code : codes) {
            Emulator.key(code);
            int tick = get(MenuController::currentTime);
            assertTrue(Emulator.waitFor(() -> get(MenuController::currentTime) != tick, 4000));
        }
    }

    static void type(String keys) {
        for (char key : keys.toCharArray()) {
            Emulator.key(key);
        }
    }

    @Test
    public void gameOverWithAQualifyingScoreAsksANameAndShowsItAtItsRank() {
        // New game, Start; in play *7267# adds 50000 points (a new record: Back closes its notice) and
        // *5455# loses the last life
        Emulator.key(-5);
        assertTrue(Emulator.reaches(16, 3000));
        Emulator.key(-6);
        assertTrue(Emulator.reaches(13, 3000));
        type("*7267#");
        assertTrue(Emulator.reaches(36, 3000));
        Emulator.key(-7);
        assertTrue(Emulator.reaches(13, 3000));
        type("*5455#");
        assertTrue(Emulator.reaches(33, 6000));
        assertTrue(Emulator.reaches(5, 7000));
        int score = get(game::getScore);
        // OK needs a name: hidden from its soft key (condition 2) and refused; '0' again within 800 ms
        // cycles through "0"; '3' has no characters; LEFT deletes
        assertEquals(null, get(() -> MenuController.getCommandLabel(0)));
        keys(-6, '1', '0', '0', '3', -3);
        assertEquals("5 1", get(() -> MenuController.getState() + " " + game.enteredName));
        Emulator.waitFor(() -> false, 900);
        // A name has at most nine characters
        keys('0', '1', '0', '1', '0', '1', '0', '1', '0', -6);
        assertTrue(Emulator.reaches(6, 2000));
        assertEquals(score + " 101010101 20000", get(() -> Main.highScores[0] + " " + Main.highScoreNames[0] + " "
                + Main.highScores[1]));
        // The table and the options come back from the record store
        assertEquals(score + " true", get(() -> {
            game.toggleOption(2);
            Main.highScores[0] = 0;
            game.loadRecord();
            return Main.highScores[0] + " " + game.isOptionOn(2);
        }));
    }

    @Test
    public void onlyAScoreAboveAnEntryQualifies() {
        assertEquals("false true", get(() -> {
            game.setScore(Main.highScores[7]);
            boolean equal = game.qualifiesForHighScore();
            game.setScore(Main.highScores[7] + 1);
            return equal + " " + game.qualifiesForHighScore();
        }));
    }
}
