import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;

/**
 * The continue menu's stage select with a game's lower total, the checklist's replay
 * queue, and overwriting a slot when none is free.
 */
public class StageSelectTest {
    private MIDlet m;

    private Object cfg(String f) throws Exception { return GameStartTest.get(null, GameStartTest.cls(m, "Config3"), f); }

    private boolean enabled(int i) throws Exception { return (Boolean) GameStartTest.cls(m, "ScrollingMenu").getMethod("isItemEnabled", int.class).invoke(null, i); }

    private void go(int state, int... keys) throws Exception {
        for (int k : keys) GameStartTest.press(k);
        assertTrue("state " + state + ", not " + GameStartTest.state(m), GameStartTest.waitFor(m, state, 10000));
        Thread.sleep(400); // the menu's selection animation
    }

    /** Moves the menu's cursor with the key until it is on the item, then selects it. */
    private void choose(int state, int item, int key) throws Exception {
        for (int i = 0; i < 20 && ((Number) GameStartTest.get(null, GameStartTest.cls(m, "ScrollingMenu"),
                "selectedIndex")).intValue() != item; i++) GameStartTest.press(key);
        go(state, -6);
    }

    private void play() throws Exception {
        for (int i = 0; i < 100 && !Boolean.TRUE.equals(cfg("playing")); i++) {
            if (GameStartTest.state(m) == 4) GameStartTest.press(-6); // the intro and round dialogs
            Thread.sleep(100);
        }
    }

    @Test
    public void stageSelectChecklistAndOverwrite() throws Exception {
        m = GameStartTest.start();
        go(8);
        GameStartTest.press(-6);
        for (int i = 0; i < 40 && GameStartTest.state(m) != 11; i++) GameStartTest.press(-5);
        go(11);
        Thread.sleep(1500); // the menu's soft keys come once its fade ends
        byte[][] names = (byte[][]) cfg("slotData");
        int[][] scores = (int[][]) cfg("slotScores");
        names[0] = new byte[] {'A', 'b', 0, 0, 0, 0, 0, 0}; // a used slot with totals for modes 0 and 3
        java.util.Arrays.fill(scores[0], -1);
        scores[0][0] = 900;
        scores[0][3] = 40;
        choose(15, 0, -1);
        choose(12, 1, -2); // Continue
        choose(45, 0, -2);
        choose(46, 1, -2); // stage select
        for (int i = 0; i < 10; i++) {
            assertEquals("stage " + i, i == 0 || i == 3, enabled(i));
        }
        choose(4, 3, -2); // the next enabled stage, mode 3's game
        play();
        go(46, -7); // back returns to the list
        choose(4, 0, -1); // mode 0's game
        play();
        Object level = cfg("currentLevel");
        GameStartTest.cls(m, "Screen").getField("energy").setInt(level, 300);
        level.getClass().getMethod("deactivate").invoke(level); // the dive ends with 300
        go(51);
        assertEquals("the lower total is stored", 300, scores[0][0]);
        go(46); // after the results

        ((int[][]) cfg("slotStats"))[0][0] = 2; // the slot has reached group 2, stage 10
        ((int[][]) cfg("slotStats"))[0][1] = 10;
        go(45, -7);
        choose(13, 0, -1); // continue the story: the hub, then the checklist row
        go(58);
        go(49, -6);
        go(49, -4, -2, -2, -3); // check rows 0 and 2
        go(60, -6);
        assertArrayEquals(new int[] {1, 3, 4, 5, 6, 7, 8, 9}, (int[]) cfg("stageQueue"));
        go(58, -6); // 74 gives way to the queue: stage 1 is replayed
        assertEquals(1, cfg("overrideStage"));

        names[1] = names[0]; // no slot is free
        names[2] = names[0];
        go(5, 42);
        go(45, -2, -6, -6); // quit
        go(12, -7);
        go(15, -7);
        choose(4, 0, -1); // new game: "no free slot" opens by itself and closes
        assertEquals(27, GameStartTest.get(null, GameStartTest.cls(m, "Config"), "dialogId"));
        go(12);
        choose(4, 1, -2); // "overwrite this save?" on slot 1
        assertEquals(28, GameStartTest.get(null, GameStartTest.cls(m, "Config"), "dialogId"));
        go(13, -6); // yes: slot 1 is cleared and a new game starts there
        assertNull(names[1]);
        assertEquals(1, cfg("currentSlot"));
        go(17);
    }
}
