import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import java.util.concurrent.Callable;
import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Minigames 5-7 (GameScreen, NumberMatchScreen, MatchGame) played with keys to the results. */
public class MinigamesCTest {
    static MIDlet m;
    @BeforeClass
    public static void toMenu() throws Exception {
        new GameStartTest().startsToTheMainMenu(); m = MIDletBridge.getCurrentMIDlet();
        GameStartTest.cls(m, "Config3").getMethod("resetSlot", int.class).invoke(null, 0); // a new game
    }
    static Object st(String c, String f) throws Exception { return GameStartTest.get(null, GameStartTest.cls(m, c), f); }
    static Object lv(String f) throws Exception { // a field of the running game
        Object l = st("Config3", "currentLevel"); for (Class k = l.getClass();; k = k.getSuperclass()) try { return GameStartTest.get(l, k, f); } catch (NoSuchFieldException e) { }
    }
    static int num(Object o) { return ((Number) o).intValue(); }
    static boolean slot(int id, boolean locked) throws Exception { // loaded, or loaded and locked
        byte[] ids = (byte[]) st("SlotManager", "ids"); for (int s = 0; s < 15; s++) if (ids[s] == id) return !locked || (num(st("SlotManager", "lockedMask")) & 1 << s) != 0;
        return false;
    }
    static void key(int k) throws Exception { // a quick press
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(k); Thread.sleep(40);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(k); Thread.sleep(60);
    }
    static boolean until(Callable<Boolean> c, long ms) throws Exception { // polls c for up to ms
        for (long end = System.currentTimeMillis() + ms; !c.call(); Thread.sleep(30)) if (System.currentTimeMillis() > end) return false;
        return true;
    }
    static boolean playing(int state, boolean in) throws Exception { // in (or out of) the play sub-step
        return until(() -> in == (GameStartTest.state(m) == state && num(st("GameLoop", "subState")) == 2), 15000);
    }
    /** The game state is entered directly (the story path and the stage select are other jobs). */
    static int[] start(int state) throws Exception {
        for (int i = 0; i < 5 && GameStartTest.state(m) != state; GameStartTest.waitFor(m, state, 3000 * ++i)) GameStartTest.cls(m,
                "Session").getMethod("changeState", short.class, short.class).invoke(st("CMIDlet", "gameLoop"), (short) state, (short) 3);
        return ((int[][]) st("Config3", "slotScores"))[num(st("Config3", "currentSlot"))];
    }
    /** The results (51) show the three rounds and their sum, which the slot keeps. */
    static void results(int[] slotScores, int mode) throws Exception {
        assertTrue(GameStartTest.waitFor(m, 51, 20000)); int[] rounds = (int[]) st("Config3", "levelScores"); assertTrue(rounds[0] + rounds[1] + rounds[2] == slotScores[mode] && slotScores[mode] > 0);
        assertTrue(until(() -> num(st("Config", "dialogId")) == 47, 5000)); // "No record" / "New record!"
        assertTrue(until(() -> GameStartTest.state(m) > 4 && GameStartTest.state(m) != 51, 15000));
    }

    @Test
    public void gameScreenPicksTheGroupInThreeRoundsWithAHint() throws Exception {
        int[] slot = start(39); assertTrue(playing(39, true));
        key(42); assertTrue(GameStartTest.waitFor(m, 5, 3000)); // the pause menu: Hint, then its OK
        key(-6); Thread.sleep(800); key(-6);
        assertTrue(until(() -> num(st("Config3", "penaltyCount")) == 1 && GameStartTest.state(m) == 39, 5000));
        for (int round = 0; round < 3; round++) {
            assertTrue(playing(39, true));
            int[] order = (int[]) lv("order"), triple = ((int[][]) lv("triples"))[((int[]) lv("picks"))[num(lv("pickCount")) - 1]];
            for (int item : triple) {
                int at = 0; while (order[at] != item) at++;
                for (int i = 0; i < 10 && num(lv("cursor")) != (at + order.length - 2) % order.length; i++) key(-4);
                key(-5); // takes the centre item, order[cursor + 2]
                assertTrue(until(() -> !slot(112, false), 3000)); // the pick has flown to its place
            }
            assertTrue(until(() -> slot(105, true), 3000)); // the confirm bar waits for the key
            key(-5); assertTrue(until(() -> num(lv("slot")) < 3, 5000)); // the check counts slot down
            int[] picked = ((int[]) lv("slots")).clone();
            for (int i = 0; i < 6; i++) key(i % 2 == 0 ? -4 : -5); // scrolls and selects while the picks are checked
            assertArrayEquals(picked, (int[]) lv("slots")); assertTrue(playing(39, false));
        }
        results(slot, 5);
    }

    @Test
    public void numberMatchLightsAFlowerByItsNumberEachRound() throws Exception {
        int[] slot = start(40);
        for (int round = 0; round < 3; round++) {
            assertTrue(playing(40, true) && until(() -> { // a flower has reached its target: type its number
                int[][] items = (int[][]) lv("itemStates"); for (int[] t : (int[][]) lv("slotStates")) if (t[0] >= 0 && items[t[0]][4] == 0) { key('0' + items[t[0]][8]); return t[2] == 3; }
                return false;
            }, 10000)); // lit flowers score each second; the round ends when none is lit (3 steps of 3, 2, 1 s)
            if (round == 2) { // a hint's end (event 41) in the last round's continue state
                assertTrue(until(() -> num(lv("state")) == 2, 20000));
                GameStartTest.cls(m, "Screen").getMethod("stop").invoke(st("Config3", "currentLevel"));
            }
            assertTrue(until(() -> num(lv("energy")) > 0, 3000) && playing(40, false));
        }
        results(slot, 6);
    }

    @Test
    public void matchGamePaintsTheBoardsFromMemory() throws Exception {
        int[] slot = start(47);
        for (int round = 0; round < 3; round++) {
            assertTrue(playing(47, true)); key('5'); // skips the intro to its middle
            assertTrue(until(() -> !(Boolean) lv("paused"), 6000));
            for (int id : new int[] {53, 57 + round}) { // the palette and the board, frame and highlight included, are drawn
                int layer = num(GameStartTest.cls(m, "SlotManager").getMethod("findSlot", byte.class).invoke(null, (byte) id)), n = ((int[]) st("ElementRegistry", "layerSizes"))[layer];
                for (int i = 0; i < n; i++) assertTrue(num(GameStartTest.get(((Object[][]) st("ElementRegistry", "layers"))[layer][i], GameStartTest.cls(m, "Sprite"), "state")) < n);
            }
            paint(true);
            assertTrue(num(lv("energy")) > 0 && playing(47, false));
        }
        results(slot, 7);
    }
    /** Paints every cell of the board in its solution's colour, or in another one. */
    static void paint(boolean right) throws Exception {
        for (int col = 0; col < 6 && !(Boolean) lv("completed"); col++) {
            for (int c = -1; c != num(lv("cursor")) && !(Boolean) lv("completed"); key(-2)) {
                c = num(lv("cursor")); int[] order = (int[]) lv("order"), colors = (int[]) lv("colors");
                for (int k = 0; k < 6; k++) if ((colors[order[k]] == ((int[]) lv("solution"))[c]) == right) { key('1' + k); break; }
                key(-5); } // paints the cell
            for (int i = 0; i < 7; i++) key(i < 6 ? -1 : -4); // back to the top, then the next column
        }
    }

    @Test
    public void matchGameEndsAWronglyPaintedRoundOnce() throws Exception {
        int[] slot = start(47);
        for (int round = 0; round < 3; round++) {
            assertTrue(playing(47, true)); key('5');
            assertTrue(until(() -> !(Boolean) lv("paused"), 6000));
            paint(round > 0);
            if (round == 0) { // 0%: the end timer fires, and no other is left to end the round again
                assertTrue(until(() -> !(Boolean) lv("completed"), 5000) && num(lv("matches")) == 0);
                for (int[] t : (int[][]) st("Timer", "timers")) assertTrue(t[0] < 0 || t[2] != 39 || t[3] != 2);
            }
            assertTrue(playing(47, false));
        }
        results(slot, 7);
    }
}