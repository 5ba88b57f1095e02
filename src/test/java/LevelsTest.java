/*
 * Plays each of the six levels in one emulator run and drives each one to its end. It sets fields
 * of Main on the event thread, then waits for the state that the running update loop moves to.
 * boot types the unlock cheat so that play can reach any level through the pause menu's Select
 * level item. The tests run in name order, and each begins wherever the previous one left the
 * game: in play, on a level intro or on the level list, and play accepts all three.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Each level's own rule and its end, reached through the running update loop. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest {
    /**
     * This is set once, in boot, and shared by every test.
     */
    static Main game;

    /**
     * Killed actors can still be active, so only those with health above zero are counted.
     */
    static int count(int kind) {
        return Emulator.count(a -> a.kind == kind && a.health > 0);
    }

    /** From play, a level's intro or the level list: Pause, Select level (26), Down to level n, Select, Start. */
    static void play(int n) {
        // The previous test may leave the game still passing through its end states, so this waits
        // up to 6 s for one of the three starting states.
        assertTrue(Emulator.waitFor(() -> List.of(13, 16, 26).contains(Emulator.state()), 6000));
        // From an intro the left soft key starts play, so the pause path below then applies.
        if (Emulator.state() == 16) {
            Emulator.keys(-6);
        }
        if (Emulator.state() == 13) {
            Emulator.keys(-7);
            // Select level is the fourth pause item (index 3). The presses are capped at six, so a
            // missing item fails at the state check instead of looping forever.
            for (int i = 0; i < 6 && MenusTest.get(MenuController::getSelection) != 3; i++) {
                Emulator.keys(-2);
            }
            Emulator.keys(-5);
        }
        assertEquals(26, Emulator.state());
        // Level ids count from zero, so level n has id n - 1: play(4) presses Down until the id is
        // 3.
        for (int i = 0; i < 6 && Main.instance.levelIdFor(Main.instance.selectedLevel()) != n - 1; i++) {
            Emulator.keys(-2);
        }
        Emulator.keys(-5, -6);
        assertTrue(Emulator.reaches(13, 3000));
        assertEquals(n, Main.instance.currentLevel());
    }

    /** Kills the wave enemies and skips the waves not launched yet. */
    static void clearWaves() {
        Emulator.onEventThread(() -> {
            // With nextWave null, no further wave is launched, so killing the live PathSprites
            // leaves the level with no waves.
            game.nextWave = null;
            for (Actor a = game.getFirstActor(); a != null; a = a.findActiveNext()) {
                if (a instanceof PathSprite) {
                    a.health = 0;
                }
            }
        });
    }

    static void kill(int kind) {
        Emulator.onEventThread(() -> {
            for (Actor a = game.getFirstActor(); a != null; a = a.findActiveNext()) {
                if (a.kind == kind) {
                    a.health = 0;
                }
            }
        });
    }

    @BeforeClass
    public static void boot() {
        Emulator.start();
        game = Main.instance;
        assertTrue(Emulator.reaches(19, 10000));
        // *8653# unlocks all levels: New game opens the level list
        Emulator.keys('*', '8', '6', '5', '3', '#', -5);
    }

    @Test
    public void a_levelOneClearedUnlocksAndSavesLevelTwoThenItsIntro() throws Exception {
        play(1);
        // Level two is relocked, so only the save made at the level's end can set it again.
        Emulator.onEventThread(() -> game.unlockedLevels[1] = false);
        clearWaves();
        assertTrue(Emulator.reaches(32, 6000));
        assertTrue(Emulator.reaches(16, 6000));
        assertEquals(2, game.currentLevel());
        byte[] record = RecordStore.openRecordStore("gamedata", false).getRecord(1);
        // The test reads byte 1 of record 1 as level two's saved unlock flag.
        assertEquals(1, record[1]);
        // The flag is cleared again in memory, so only loadRecord reading the store can bring it
        // back to true.
        Emulator.onEventThread(() -> {
            game.unlockedLevels[1] = false;
            game.loadRecord();
        });
        assertTrue(game.unlockedLevels[1]);
        // Level one's points passed the best: level two's play opens with the notice, Back closes it
        Emulator.key(-6);
        assertTrue(Emulator.reaches(36, 3000));
        Emulator.key(-7);
        assertTrue(Emulator.reaches(13, 1000));
    }

    @Test
    public void b_levelTwoWaitsForItsTimedPickup() throws InterruptedException {
        play(2);
        Emulator.onEventThread(() -> {
            // pickupCycleStart is moved back 10000 ms on the world clock, so the timed pickup
            // (kind 15) is expected within the 2 s wait.
            game.pickupDue = true;
            game.pickupCycleStart = game.clock.getElapsed() - 10000;
        });
        assertTrue(Emulator.waitFor(() -> count(15) == 1, 2000));
        Emulator.onEventThread(() -> {
            for (Actor a = game.getFirstActor(); a != null; a = a.findActiveNext()) {
                if (a.kind == 15) {
                    // With speed zero the pickup stays in play until the test kills it.
                    a.speed = 0;
                }
            }
        });
        clearWaves();
        // For 2.6 s the waves are gone but the pickup lives, and the level must still be in play
        // (13); only kill(15) then ends it.
        Thread.sleep(2600);
        assertEquals(13, Emulator.state());
        kill(15);
        assertTrue(Emulator.reaches(32, 6000));
    }

    @Test
    public void c_levelThreeEnemiesThatGetAwayDrainTheEnergyUntilThePlayerDies() {
        play(3);
        // Each escaped enemy costs 3 energy from 20: after the third one 11 remain, and the
        // seventh leaves 20 - 21 = -1.
        assertEquals(20, game.energy);
        for (int escaped = 1; escaped <= 7; escaped++) {
            Emulator.onEventThread(() -> {
                // Each sprite is placed 4000 units behind scrollY, with lifetime 0 and an empty
                // path; the test relies on it getting away and costing energy.
                PathSprite wave = game.createSprite((byte) 9);
                wave.setup((byte) 8, (short) 0, (short) 0, false, Main.pack(0, game.scrollY - 4000));
                wave.lifetime = 0;
                wave.setPath(new int[3][0]);
                wave.spawn();
            });
            int left = 20 - 3 * escaped;
            assertTrue(Emulator.waitFor(() -> game.energy == left, 4000));
        }
        assertEquals(21, game.hazardCells.length);
        // With the energy gone the player dies, and the game reaches 31.
        assertTrue(Emulator.reaches(31, 6000));
    }

    // One turret destroyed, then Quit level and Continue: the bar shows the two left of three
    @Test
    public void d_levelFourContinuesWithTheTurretsLeft() {
        play(4);
        // With blankRows at zero, the test expects turrets (kind 6) to appear within 10 s.
        Emulator.onEventThread(() -> game.blankRows = 0);
        assertTrue(Emulator.waitFor(() -> count(6) > 0, 10000));
        Emulator.onEventThread(() -> {
            for (Actor a = game.getFirstActor(); a != null; a = a.findActiveNext()) {
                if (a.kind == 6 && a.health > 0) {
                    a.health = 0;
                    // The return stops after the first live turret, so exactly one is destroyed
                    // and remainingTargets goes from 3 to 2.
                    return;
                }
            }
        });
        assertTrue(Emulator.waitFor(() -> game.remainingTargets == 2, 4000));
        // Pause, Down to Quit level (index 2), Select: the quit question (47). Select again leaves
        // for the menu at 20, where Continue is item 0.
        Emulator.keys(-7);
        for (int i = 0; i < 6 && MenusTest.get(MenuController::getSelection) != 2; i++) {
            Emulator.keys(-2);
        }
        Emulator.keys(-5);
        assertEquals(47, Emulator.state());
        Emulator.key(-5);
        assertTrue(Emulator.reaches(20, 4000));
        for (int i = 0; i < 6 && MenusTest.get(MenuController::getSelection) != 0; i++) {
            Emulator.keys(-1);
        }
        Emulator.keys(-5, -6);
        assertTrue(Emulator.reaches(13, 3000));
        // The bar counts the turrets left: 2 of 3.
        assertEquals(2, game.energy);
        assertEquals(3, game.energyMax);
    }

    @Test
    public void d_levelFourEndsWhenItsTurretsAreDestroyed() {
        play(4);
        Emulator.onEventThread(() -> game.blankRows = 0);
        assertEquals(3, game.remainingTargets);
        // kill runs on every poll, because turrets can appear after the first call; it repeats
        // until none remain.
        assertTrue(Emulator.waitFor(() -> {
            kill(6);
            return game.remainingTargets == 0;
        }, 10000));
        assertEquals(0, game.energy);
        assertTrue(Emulator.reaches(32, 6000));
    }

    @Test
    public void e_levelFiveBombKeyStunsChasersAndLosingTheEscortFails() {
        play(5);
        assertEquals(16, game.companion.kind);
        assertTrue(Emulator.waitFor(() -> count(18) > 0, 5000));
        Emulator.onEventThread(() -> {
            // One bomb costs 3, so 16 becomes 13. Moving the chasers onto the player puts them in
            // the bomb's reach.
            game.bombCount = 16;
            for (Actor a = game.getFirstActor(); a != null; a = a.findActiveNext()) {
                if (a.kind == 18) {
                    a.position = game.player.position;
                }
            }
        });
        // '1' is GAME_A, the bomb key, read while held; one use costs 3
        assertTrue(Emulator.holdUntil('1', () -> game.bombCount == 13));
        assertTrue(Emulator.waitFor(() -> count(18) == 0, 2000));
        // When the escort dies, the level fails (31).
        Emulator.onEventThread(() -> game.companion.health = 0);
        assertTrue(Emulator.reaches(31, 6000));
    }

    @Test
    public void f_levelSixStopsAtTheMapEndThenTheOutroAndTheEnding() {
        play(6);
        clearWaves();
        Emulator.onEventThread(() -> {
            // God mode and the shield keep the player alive while the scroll runs to the map's
            // end. scrollY is rounded down to a multiple of 64, for example 1000 becomes 960, and
            // scrolling stops there (speed 0).
            game.godMode = true;
            game.shieldLevel = 1;
            game.blankRows = 0;
            game.scrollY = game.scrollY / 64 * 64;
            game.scrollSpeed = 16;
        });
        assertTrue(Emulator.waitFor(() -> game.scrollSpeed == 0, 8000));
        // Destroying the turrets then ends the level (32), followed by the outro (41) and the
        // ending (7).
        kill(6);
        assertTrue(Emulator.reaches(32, 6000));
        assertTrue(Emulator.reaches(41, 6000));
        assertTrue(Emulator.reaches(7, 7000));
    }
}
