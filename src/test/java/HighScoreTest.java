import static org.junit.Assert.*;

import java.util.function.Supplier;
import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoreTest {
    static Main game;

    @BeforeClass
    public static void startToMainMenu() {
        Emulator.start();
        assertTrue(Emulator.waitFor(() -> get(MenuController::getState) == 19, 10000));
        game = Main.instance;
    }

    static <T> T get(Supplier<T> s) {
        Object[] out = new Object[1];
        Emulator.onEventThread(() -> out[0] = s.get());
        return (T) out[0];
    }

    // One key a frame: handleTextKey takes one key per clock tick.
    static void keys(int... codes) {
        for (int code : codes) {
            Emulator.key(code);
            Emulator.waitFor(() -> false, 150);
        }
    }

    @Test
    public void gameOverWithAQualifyingScoreAsksANameAndShowsItAtItsRank() {
        Emulator.onEventThread(() -> {
            game.setScore(12000);
            MenuController.setState(33);
        });
        assertTrue(Emulator.waitFor(() -> get(MenuController::getState) == 5, 5000));
        // '0' again within 800 ms cycles through "0"; '3' has no characters; LEFT deletes
        keys('1', '0', '0', '3', -3);
        assertEquals("1", get(() -> game.enteredName));
        Emulator.waitFor(() -> false, 900);
        keys('0', -6);
        assertTrue(Emulator.waitFor(() -> get(MenuController::getState) == 6, 2000));
        assertEquals("[20000, 15000, 12000, 10000, 7500, 5000, 2500, 1000] 10",
                get(() -> java.util.Arrays.toString(Main.highScores) + " " + Main.highScoreNames[2]));
        // The table and the options come back from the record store
        assertEquals("12000 true", get(() -> {
            game.toggleOption(2);
            Main.highScores[2] = 0;
            game.loadRecord();
            return Main.highScores[2] + " " + game.isOptionOn(2);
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

    @Test
    public void aNameHasAtMostNineCharactersAndOkNeedsOne() {
        assertFalse(get(() -> {
            MenuController.setState(5);
            game.enteredName = "";
            return game.canSubmitName();
        }));
        keys('0', '1', '0', '1', '0', '1', '0', '1', '0', '1');
        assertEquals("010101010 true", get(() -> game.enteredName + " " + game.canSubmitName()));
    }
}
