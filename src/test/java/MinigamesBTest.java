/*
 * Plays two minigames through to their results on one emulator that is booted once for the class
 * and reset to save slot 0. play enters a mode's game state the way the stage select does, then
 * polls Config3 until the wanted round is running. Helpers count Timer rows, take a hint from the
 * pause menu, and check that slot 0's score equals the sum of the round scores. Both tests share
 * the running game, so play for round 0 first waits out the previous test's results.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.Test;

/** Minigames 3 (GaugeScreen, st 38) and 4 (DigitPuzzleScreen, st 43), played with keys to st 51. */
public class MinigamesBTest {
    /**
     * One running MIDlet shared by both tests.
     */
    private static MIDlet m;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        m = GameStartTest.start();
        assertTrue(GameStartTest.waitFor(m, 8, 30000));
        GameStartTest.press(-6);
        for (int i = 0; i < 40 && GameStartTest.state(m) != 11; i++) {
            GameStartTest.press(-5);
        }
        // Play with no save starts slot 0 (Config3.resetSlot, as the main menu does)
        GameStartTest.cls(m, "Config3").getMethod("resetSlot", int.class).invoke(null, 0);
    }

    private static Object cfg(String name) throws Exception {
        return GameStartTest.get(null, GameStartTest.cls(m, "Config3"), name);
    }

    /**
     * Tries the field on the level's own class; getDeclaredField does not see inherited fields, so
     * on NoSuchFieldException it falls back to Screen.
     */
    private static Object lvl(String name) throws Exception {
        Object l = cfg("currentLevel");
        try {
            return GameStartTest.get(l, l.getClass(), name);
        } catch (NoSuchFieldException e) {
            return GameStartTest.get(l, GameStartTest.cls(m, "Screen"), name);
        }
    }

    /** Enters the game of the mode as the stage select (46) does, and waits until play runs. */
    private static void play(int mode, int round) throws Exception {
        // Only round 0 changes state; later rounds follow on from the running game.
        if (round == 0) {
            // the results of the last game open their dialog on a timer, which would take the place of st
            assertTrue(MinigamesCTest.until(() -> GameStartTest.state(m) > 4 && GameStartTest.state(m) != 51, 15000));
            // Maps the mode to its game state, for example mode 3 to state 38.
            short st = ((Number) GameStartTest.cls(m, "Config3").getMethod("getGameState", int.class)
                    .invoke(null, mode)).shortValue();
            Object loop = GameStartTest.get(null, GameStartTest.cls(m, "CMIDlet"), "gameLoop");
            GameStartTest.cls(m, "Session").getMethod("changeState", short.class, short.class).invoke(loop, st, (short) 3);
        }
        // Waits up to 20 s until play is on, a level exists and its roundIndex equals the wanted
        // round.
        long end = System.currentTimeMillis() + 20000;
        while (!(Boolean.TRUE.equals(cfg("playing")) && cfg("currentLevel") != null && (Integer) lvl("roundIndex") == round)) {
            assertTrue("round " + round + " of mode " + mode + " starts", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Live timers that post event 39 with the argument. */
    private static int timers(int arg) throws Exception {
        // A row counts when its first entry is not negative and its event and argument entries are
        // 39 and arg.
        int[][] t = (int[][]) GameStartTest.get(null, GameStartTest.cls(m, "Timer"), "timers");
        int n = 0;
        for (int i = 0; i < t.length; i++) {
            if (t[i][0] >= 0 && t[i][2] == 39 && t[i][3] == arg) {
                n++;
            }
        }
        return n;
    }

    /**
     * Pause menu, first item, OK; then the game state must return, and the level must be active.
     */
    private static void hint(int state) throws Exception {
        GameStartTest.press(42); // pause menu
        assertTrue(GameStartTest.waitFor(m, 5, 3000));
        GameStartTest.press(-6); // item "Hint"
        GameStartTest.press(-6); // OK
        assertTrue(GameStartTest.waitFor(m, state, 3000));
        Thread.sleep(300);
        assertEquals(Boolean.TRUE, lvl("active"));
    }

    /**
     * Sums the per-round scores and compares them with slot 0's score for the mode, so rounds of
     * 1200, 1300 and 1100 must give 3600; total > 0 rules out an empty run.
     */
    private static void waitResults(int mode) throws Exception {
        assertTrue("results", GameStartTest.waitFor(m, 51, 20000));
        int[] rounds = (int[]) cfg("levelScores");
        int total = 0;
        for (int i = 0; i < rounds.length; i++) {
            total += rounds[i];
        }
        assertEquals(total, ((int[][]) cfg("slotScores"))[0][mode]);
        assertTrue(total > 0);
    }

    @Test
    public void gaugeHintDrainsTheGaugeAndFinishScoresThreeRounds() throws Exception {
        for (int round = 0; round < 3; round++) {
            if (round > 0) {
                // Waits for the previous round to be cleaned up before counting its timers.
                while ((Integer) lvl("roundIndex") < round) {
                    Thread.sleep(50); // the round before is cleaned up
                }
                assertEquals("its flash timer stops", 0, timers(3));
            }
            play(3, round);
            // Read before the hint, so the drop of at least 5 s can be checked.
            int seconds = (Integer) cfg("secondsLeft");
            hint(38); // every tile lit for 10 s, 5 s off the countdown, no penalty in mode 3
            assertTrue((Integer) cfg("secondsLeft") <= seconds - 5);
            long end = System.currentTimeMillis() + 30000;
            while ((Integer) lvl("progress") > 0) {
                assertTrue("gauge empties", System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
            // Read before Finish: an energy of 340 needs a round score of at least 1340.
            int energy = (Integer) lvl("energy");
            GameStartTest.press(-6); // Finish: +1000 and the round ends
            assertTrue((Integer) ((int[]) cfg("levelScores"))[round] >= energy + 1000);
        }
        waitResults(3);
    }

    @Test
    public void digitPuzzleSpellsFourWordsByTheirDigits() throws Exception {
        play(4, 0);
        // Exactly one timer carries argument 16 when the puzzle starts.
        assertEquals("one chain timeout", 1, timers(16));
        hint(43); // costs 200 at the end
        for (int word = 0; word < 4; word++) {
            byte[] letters = (byte[]) lvl("word");
            int[][] cells = (int[][]) lvl("cells");
            int[] chain = (int[]) lvl("chain");
            long end = System.currentTimeMillis() + 30000;
            while (!(Boolean) lvl("solved")) {
                assertTrue("word " + word, System.currentTimeMillis() < end);
                for (int i = 0; i < 15; i++) {
                    // chain[0] is the index of the last matched letter, so -1 looks for
                    // letters[0]; the key pressed is 48 plus the cell's number, the character code
                    // of that digit.
                    if (cells[i][3] > 0 && cells[i][4] == 1 && cells[i][2] == letters[chain[0] + 1]) {
                        int before = chain[0];
                        GameStartTest.press(48 + cells[i][3]);
                        // The chain either grows by one or resets to -1.
                        assertTrue(chain[0] == before + 1 || chain[0] == -1);
                        break;
                    }
                }
                Thread.sleep(50);
            }
            // Waits for the next word, except after the fourth.
            while ((Integer) lvl("round") == word && word < 3) {
                Thread.sleep(50);
            }
        }
        waitResults(4);
        // The single hint counts as one penalty.
        assertEquals(1, ((Number) GameStartTest.get(null, GameStartTest.cls(m, "Config3"), "penaltyCount")).intValue());
    }
}
