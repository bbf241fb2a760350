import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Minigames 5-7 played with keys through their rounds to the results. */
public class MinigamesCTest {
    static MIDlet m;

    @BeforeClass
    public static void toMenu() throws Exception {
        m = GameStartTest.start();
        assertTrue(GameStartTest.waitFor(m, 8, 30000));
        GameStartTest.press(-6);
        for (int i = 0; i < 40 && GameStartTest.state(m) != 11; i++) GameStartTest.press(-5);
        GameStartTest.cls(m, "Config3").getMethod("resetSlot", int.class).invoke(null, 0); // a new game
    }

    static Object st(String c, String f) throws Exception {
        return GameStartTest.get(null, GameStartTest.cls(m, c), f);
    }

    static Object lv(String f) throws Exception {
        Object l = st("Config3", "currentLevel");
        for (Class k = l.getClass();; k = k.getSuperclass()) {
            try { return GameStartTest.get(l, k, f); } catch (NoSuchFieldException e) { }
        }
    }

    static int num(Object o) { return ((Number) o).intValue(); }

    static boolean loaded(int id) throws Exception {
        return java.util.Arrays.toString((byte[]) st("SlotManager", "ids")).matches(".*\\b" + id + "\\b.*");
    }

    static boolean locked(int id) throws Exception {
        byte[] ids = (byte[]) st("SlotManager", "ids");
        for (int s = 0; s < ids.length; s++) if (ids[s] == id) return (num(st("SlotManager", "lockedMask")) & 1 << s) != 0;
        return false;
    }

    static void key(int k) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(k);
        Thread.sleep(40);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(k);
        Thread.sleep(60);
    }

    static boolean until(java.util.concurrent.Callable<Boolean> c, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(30))
            if (c.call()) return true;
        return false;
    }

    static boolean playing(final int state) throws Exception { // the game's play sub-step
        return until(() -> GameStartTest.state(m) == state && num(st("GameLoop", "subState")) == 2, 15000);
    }

    /** The game state is entered directly (the story path and the stage select are other jobs). */
    static int[] start(int state) throws Exception {
        for (int i = 0; i < 5 && GameStartTest.state(m) != state; i++) {
            GameStartTest.cls(m, "Session").getMethod("changeState", short.class, short.class)
                    .invoke(st("CMIDlet", "gameLoop"), (short) state, (short) 3);
            GameStartTest.waitFor(m, state, 3000);
        }
        assertTrue("game " + state, playing(state)); // after the intro and the round dialog
        return ((int[][]) st("Config3", "slotScores"))[num(st("Config3", "currentSlot"))];
    }

    /** The results (51) show the rounds and their sum, which the slot keeps. */
    static void results(int[] slotScores, int mode) throws Exception {
        assertTrue(GameStartTest.waitFor(m, 51, 20000));
        int[] rounds = (int[]) st("Config3", "levelScores");
        assertEquals(3, rounds.length);
        assertEquals(rounds[0] + rounds[1] + rounds[2], slotScores[mode]);
        assertTrue(slotScores[mode] > 0);
        assertTrue(until(() -> num(st("Config", "dialogId")) == 47, 5000)); // "No record" / "New record!"
        assertTrue(until(() -> GameStartTest.state(m) != 51 && GameStartTest.state(m) != 4
                && GameStartTest.state(m) != 3, 15000)); // the results are left
    }

    @Test
    public void gameScreenPicksTheGroupInThreeRoundsWithAHint() throws Exception {
        int[] slot = start(39);
        key(42); // pause menu: Hint, then its OK
        assertTrue(GameStartTest.waitFor(m, 5, 3000));
        key(-6);
        Thread.sleep(800);
        key(-6);
        assertTrue(until(() -> num(st("Config3", "penaltyCount")) == 1 && GameStartTest.state(m) == 39, 5000));
        for (int round = 0; round < 3; round++) {
            assertTrue(playing(39));
            int[] order = (int[]) lv("order");
            int[] picks = (int[]) lv("picks");
            int[] triple = ((int[][]) lv("triples"))[picks[num(lv("pickCount")) - 1]];
            for (int item : triple) {
                int at = 0;
                while (order[at] != item) at++;
                for (int i = 0; i < 10 && num(lv("cursor")) != (at + order.length - 2) % order.length; i++)
                    key(-4); // the centre cell shows order[cursor + 2]
                key(-5);
                assertTrue(until(() -> !loaded(112), 3000)); // the pick has flown to its place
            }
            assertTrue(until(() -> locked(105), 3000)); // the confirm bar waits for the key
            key(-5);
            assertTrue(until(() -> GameStartTest.state(m) != 39 || num(st("GameLoop", "subState")) != 2, 15000));
        }
        results(slot, 5);
    }

    @Test
    public void numberMatchLightsAFlowerByItsNumberEachRound() throws Exception {
        int[] slot = start(40);
        for (int round = 0; round < 3; round++) {
            assertTrue("round " + round + " state " + GameStartTest.state(m), playing(40));
            assertTrue(until(() -> { // a flower has reached its target: type its number
                int[][] items = (int[][]) lv("itemStates");
                int[][] targets = (int[][]) lv("slotStates");
                for (int j = 0; j < targets.length; j++)
                    if (targets[j][0] >= 0 && items[targets[j][0]][4] == 0) {
                        key('0' + items[targets[j][0]][8]);
                        return targets[j][2] == 3;
                    }
                return false;
            }, 10000));
            assertTrue(until(() -> num(lv("energy")) > 0, 3000)); // lit flowers score every second
            // the round ends when no flower is lit any more (3 steps of 3, 2, 1 s)
            assertTrue(until(() -> GameStartTest.state(m) != 40 || num(st("GameLoop", "subState")) != 2, 15000));
        }
        results(slot, 6);
    }

    @Test
    public void matchGamePaintsTheBoardsFromMemory() throws Exception {
        int[] slot = start(47);
        int[] colors = null;
        for (int round = 0; round < 3; round++) {
            assertTrue(playing(47));
            key('5'); // skips the intro to its middle
            assertTrue(until(() -> !(Boolean) lv("paused"), 6000));
            for (int col = 0; col < 6 && !(Boolean) lv("completed"); col++) {
                for (int c = -1; c != num(lv("cursor")) && !(Boolean) lv("completed"); key(-2)) {
                    c = num(lv("cursor"));
                    int[] order = (int[]) lv("order");
                    colors = (int[]) lv("colors");
                    int want = ((int[]) lv("solution"))[c];
                    for (int k = 0; k < 6; k++) if (colors[order[k]] == want) key('1' + k);
                    key(-5); // paints the cell
                }
                for (int i = 0; i < 6; i++) key(-1);
                key(-4);
            }
            assertTrue((Boolean) lv("completed"));
            assertTrue(num(lv("energy")) > 0);
            assertTrue(until(() -> GameStartTest.state(m) != 47 || num(st("GameLoop", "subState")) != 2, 5000));
        }
        results(slot, 7);
    }
}
