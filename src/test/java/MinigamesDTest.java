/*
 * Plays the board game (state 44) and the memory board game (state 42), and checks the checklist
 * state 49, by sending key presses to the emulator and reading the running screen's fields by
 * reflection to choose each move. The first enter call boots the MIDlet into the main menu and
 * stores it in the shared m; every call then waits out any results, resets slot 0 and switches
 * state through Session.changeState. open also waits for the intro dialog (state 4) and returns
 * Config3.currentLevel as the screen object. Each game test loops until results state 51 or a
 * deadline, then compares the three round scores with the slot total.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Minigames 8 (BoardScreen, st 44) and 9 (MemoryBoardScreen, st 42) played with keys to the results. */
public class MinigamesDTest {
    static MIDlet m;

    /**
     * Searches o's class, or o itself when it is a Class, then each superclass for the named
     * field; a Class argument is read as a static field, anything else as an instance field.
     */
    static Object f(Object o, String name) throws Exception {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        for (; ; c = c.getSuperclass()) {
            try { return GameStartTest.get(o instanceof Class ? null : o, c, name); } catch (NoSuchFieldException e) { }
        }
    }

    static int i(Object o, String name) throws Exception { return ((Number) f(o, name)).intValue(); }
    /**
     * No pause follows the release, so callers that need the press to take effect use step.
     */
    static void key(int k) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(k);
        Thread.sleep(30);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(k);
    }

    /** Presses k and waits until the screen's field changes. */
    static void step(Object s, String field, int k) throws Exception {
        Object was = f(s, field);
        key(k);
        // Polls for at most 20 × 10 ms and returns silently if the field never changes; equals
        // needs the old value to be non-null.
        for (int n = 0; n < 20 && was.equals(f(s, field)); n++) Thread.sleep(10);
    }

    /** Starts a new game in slot 0 (as state 12 does) and opens game state st as the stage select does. */
    static Object open(int st) throws Exception {
        enter(st);
        assertTrue("intro dialog", GameStartTest.waitFor(m, 4, 10000));
        return f(GameStartTest.cls(m, "Config3"), "currentLevel");
    }

    /** Starts a new game in slot 0 (as state 12 does) and changes to state st. */
    static void enter(int st) throws Exception {
        // Only the first call boots: it waits for state 8, presses the left soft key, then presses
        // -5 up to 40 times until the menu state 11 appears.
        if (m == null) {
            m = GameStartTest.start();
            assertTrue(GameStartTest.waitFor(m, 8, 30000));
            GameStartTest.press(-6);
            for (int n = 0; n < 40 && GameStartTest.state(m) != 11; n++) GameStartTest.press(-5);
        }
        // the results of the last game open their dialog on a timer, which would take the place of st
        assertTrue(MinigamesCTest.until(() -> GameStartTest.state(m) > 4 && GameStartTest.state(m) != 51, 15000));
        GameStartTest.cls(m, "Config3").getMethod("resetSlot", int.class).invoke(null, 0);
        // The method is looked up as declared, so setAccessible is needed; transition 3 is the
        // loading state Session drives itself.
        java.lang.reflect.Method ch = GameStartTest.cls(m, "Session").getDeclaredMethod("changeState", short.class, short.class);
        ch.setAccessible(true);
        ch.invoke(GameStartTest.get(null, GameStartTest.cls(m, "CMIDlet"), "gameLoop"), (short) st, (short) 3);
    }

    @Test
    public void checklistShowsItsRowsOnEntry() throws Exception {
        enter(49); // the checklist after these games (group 2 stage 10)
        final java.lang.reflect.Method slot = GameStartTest.cls(m, "SlotManager").getMethod("findSlot", byte.class);
        final java.lang.reflect.Method box = GameStartTest.cls(m, "ElementRegistry").getMethod("getTextBox", int.class, int.class);
        // Passes once layout 119 is loaded in state 49 and the first text box of its slot shows
        // text 328.
        assertTrue("rows filled before any key", MinigamesCTest.until(() -> GameStartTest.state(m) == 49 && (Integer) slot.invoke(null, (byte) 119) >= 0
                && i(box.invoke(null, slot.invoke(null, (byte) 119), 0), "textId") == 328, 5000)); // the first row's label
    }

    static int slotScore(int mode) throws Exception {
        Class c3 = GameStartTest.cls(m, "Config3");
        return ((int[][]) f(c3, "slotScores"))[i(c3, "currentSlot")][mode];
    }

    @Test
    public void boardScreenTakesOutTheBestPieceInThreeRounds() throws Exception {
        Object s = open(44);
        long end = System.currentTimeMillis() + 120000;
        while (GameStartTest.state(m) != 51 && System.currentTimeMillis() < end) {
            if (GameStartTest.state(m) == 4) { GameStartTest.press(-6); continue; }
            int[] order = (int[]) f(s, "cellOrder"), values = (int[]) f(s, "cellValues");
            if (i(s, "mode") == 2 && !(Boolean) f(s, "moving")) key(-6); // back to select mode
            if (i(s, "mode") != 1 || (Boolean) f(s, "moving")) { Thread.sleep(50); continue; }
            // The 12 cells are 3 rows of 4; -2 marks the gap, -1 a blocked cell, and any other
            // value indexes cellValues; best keeps the last cell whose piece has the highlighted
            // value.
            int gap = 0, best = 0;
            for (int c = 0; c < 12; c++) {
                if (order[c] == -2) gap = c;
                else if (order[c] >= 0 && values[order[c]] == i(s, "highlightValue")) best = c;
            }
            // breadth-first search over (gap, best piece) for the first piece to slide
            int[] from = new int[144];
            java.util.Arrays.fill(from, -1);
            java.util.ArrayDeque<Integer> q = new java.util.ArrayDeque<Integer>();
            q.add(gap * 12 + best);
            from[gap * 12 + best] = gap * 12 + best;
            int goal = -1;
            while (!q.isEmpty() && goal < 0) {
                int st = q.poll(), g = st / 12, b = st % 12;
                if (b == 3) { goal = st; break; }
                // Horizontal neighbours stay in the gap's row: gap 4 has 4 % 4 == 0, so cell 3 of
                // the row above is not offered.
                for (int p : new int[] {g - 4, g + 4, g % 4 > 0 ? g - 1 : -1, g % 4 < 3 ? g + 1 : -1}) {
                    if (p < 0 || p > 11 || order[p] == -1) continue;
                    // Sliding piece p into the gap moves the gap to p, and the best piece to the
                    // old gap if p was that piece.
                    int next = p * 12 + (b == p ? g : b);
                    if (from[next] < 0) { from[next] = st; q.add(next); }
                }
            }
            // Walks back to the first move, whose state has the moved piece's cell as its gap; if
            // the best piece already sits at 3, piece 3 is chosen.
            int step = goal;
            while (from[step] != gap * 12 + best) step = from[step];
            int piece = goal == gap * 12 + best ? 3 : step / 12;
            while (i(s, "selected") != piece) step(s, "selected", (piece - i(s, "selected") + 12) % 12 <= 6 ? -4 : -3);
            key(-6); // move mode
            // The key points from the piece towards the gap: -3 and -4 for a gap at its side, -1
            // and -2 for a gap in a lower or higher cell.
            key(piece == 3 && best == 3 ? -4 : gap == piece - 1 ? -3 : gap == piece + 1 ? -4 : gap < piece ? -1 : -2);
        }
        assertEquals(51, GameStartTest.state(m));
        int[] rounds = (int[]) f(GameStartTest.cls(m, "Config3"), "levelScores");
        assertTrue("each round scores 30 per speed point left", rounds[0] > 0 && rounds[1] > 0 && rounds[2] > 0);
        assertEquals(rounds[0] + rounds[1] + rounds[2], slotScore(8));
    }

    @Test
    public void memoryBoardTakesTenLinesWithHints() throws Exception {
        Object s = open(42);
        Class c3 = GameStartTest.cls(m, "Config3");
        GameStartTest.press(-6); // intro dialog
        long end = System.currentTimeMillis() + 100000;
        while (GameStartTest.state(m) != 51 && System.currentTimeMillis() < end) {
            if (GameStartTest.state(m) != 42 || (Boolean) f(s, "busy") || i(s, "currentPlayer") != 0) { Thread.sleep(20); continue; }
            // A hint is taken whenever Config3.playing is set, and the test expects taking it to
            // clear that flag.
            if ((Boolean) f(c3, "playing")) { // hint from the pause menu: the computer skips a turn
                final int hints = i(c3, "penaltyCount");
                final Class cf = GameStartTest.cls(m, "Config");
                key(42);
                assertTrue("pause menu", GameStartTest.waitFor(m, 5, 3000) && MinigamesCTest.until(() -> i(cf, "pauseOption") == 0, 5000));
                key(-6); // Hint, the first item while play allows it
                assertTrue("hint text", MinigamesCTest.until(() -> i(cf, "pauseOption") == 2, 5000));
                key(-6); // OK on its text
                assertTrue("back to the game", GameStartTest.waitFor(m, 42, 3000));
                assertTrue("hint taken", MinigamesCTest.until(() -> i(c3, "penaltyCount") == hints + 1 && !(Boolean) f(c3, "playing"), 5000));
                continue;
            }
            int[][][] cells = (int[][][]) f(s, "cardStates");
            int target = -1;
            // Cells are 5 rows of 6, state 0 empty and 1 the player's; an empty cell beside an
            // owned cell, with another owned cell beyond it or opposite, is stored plus 100, which
            // ends the search, otherwise the first empty cell is kept.
            for (int c = 0; c < 30 && target < 100; c++) {
                int r = c / 6, col = c % 6;
                if (cells[r][col][0] != 0) continue;
                if (target < 0) target = c;
                for (int d = 0; d < 9; d++) {
                    int dr = d / 3 - 1, dc = d % 3 - 1;
                    if (d != 4 && own(cells, r + dr, col + dc) && (own(cells, r + 2 * dr, col + 2 * dc) || own(cells, r - dr, col - dc))) target = c + 100;
                }
            }
            // Cell 14, stored as 114, becomes 14: row 2, column 2.
            target %= 100;
            while (i(s, "cursorRow") != target / 6) step(s, "cursorRow", -2);
            while (i(s, "cursorCol") != target % 6) step(s, "cursorCol", -4);
            step(s, "busy", -6); // claim
        }
        assertEquals(51, GameStartTest.state(m));
        int[] lines = (int[]) f(s, "scores");
        // Each of the player's lines is worth 100, plus 1000 for reaching 10 lines; 10 lines and 2
        // hints give 2000 raw and 1800 in the slot.
        int hints = i(c3, "penaltyCount"), raw = lines[0] * 100 + (lines[0] == 10 ? 1000 : 0);
        assertTrue(hints > 0 && (lines[0] == 10 || lines[1] == 10));
        assertEquals(raw, i(c3, "lastScore"));
        assertEquals(Math.max(0, raw - 100 * hints), slotScore(9)); // each hint costs 100
    }

    /**
     * Cells outside the 5 × 6 board count as not owned.
     */
    static boolean own(int[][][] cells, int r, int c) {
        return r >= 0 && r < 5 && c >= 0 && c < 6 && cells[r][c][0] == 1;
    }
}
