import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import org.junit.Test;

/**
 * Issue 13: the continue menu's stage select with a game's lower total, the checklist's replay
 * queue, and overwriting a slot when none is free.
 */
public class StageSelectTest {
    private MIDlet m;

    private Object cfg(String f) throws Exception {
        return GameStartTest.get(null, GameStartTest.cls(m, "Config3"), f);
    }

    private boolean enabled(int i) throws Exception {
        return (Boolean) GameStartTest.cls(m, "ScrollingMenu").getMethod("isItemEnabled", int.class).invoke(null, i);
    }

    private void go(int state, int... keys) throws Exception {
        for (int k : keys) {
            GameStartTest.press(k);
        }
        assertTrue("state " + state + ", not " + GameStartTest.state(m), GameStartTest.waitFor(m, state, 10000));
        Thread.sleep(400); // the menu's selection animation
    }

    @Test
    public void stageSelectChecklistAndOverwrite() throws Exception {
        m = GameStartTest.start();
        go(8);
        GameStartTest.press(-6);
        for (int i = 0; i < 40 && GameStartTest.state(m) != 11; i++) {
            GameStartTest.press(-5);
        }
        go(11);
        Thread.sleep(1500); // the menu's soft keys come once its fade ends
        byte[][] names = (byte[][]) cfg("slotData");
        int[][] scores = (int[][]) cfg("slotScores");
        names[0] = new byte[] {'A', 'b', 0, 0, 0, 0, 0, 0}; // a used slot with totals for modes 0 and 3
        java.util.Arrays.fill(scores[0], -1);
        scores[0][0] = 900;
        scores[0][3] = 40;
        go(15, -6);
        go(12, -2, -6); // Continue
        go(45, -6);
        go(46, -2, -6); // stage select
        for (int i = 0; i < 10; i++) {
            assertEquals("stage " + i, i == 0 || i == 3, enabled(i));
        }
        go(4, -2, -6); // the next enabled stage is mode 3's game: its intro
        go(38, -6);
        go(46, -7); // back returns to the list
        go(4, -1, -6); // mode 0's game
        go(16, -6);
        Object level = cfg("currentLevel");
        for (int i = 0; i < 50 && !Boolean.TRUE.equals(cfg("playing")); i++) Thread.sleep(100);
        GameStartTest.cls(m, "Screen").getField("energy").setInt(level, 300);
        level.getClass().getMethod("deactivate").invoke(level); // the dive ends with 300
        go(51);
        assertEquals("the lower total is stored", 300, scores[0][0]);
        go(46); // after the results

        ((int[][]) cfg("slotStats"))[0][0] = 2; // the slot has reached group 2, stage 10
        ((int[][]) cfg("slotStats"))[0][1] = 10;
        go(45, -7);
        go(13, -1, -6); // continue the story: the hub, then the checklist row
        go(58);
        go(49, -6);
        go(49, -4, -2, -2, -3); // check rows 0 and 2
        go(60, -6);
        assertArrayEquals(new int[] {1, 3, 4, 5, 6, 7, 8, 9}, (int[]) cfg("extraItems"));
        go(58, -6); // 74 gives way to the queue: stage 1 is replayed
        assertEquals(1, cfg("overrideLevel"));

        names[1] = names[0]; // no slot is free
        names[2] = names[0];
        go(5, 42);
        go(45, -2, -6, -6); // quit
        go(12, -7);
        go(15, -7);
        if (((Number) GameStartTest.get(null, GameStartTest.cls(m, "ScrollingMenu"), "selectedIndex")).intValue() != 0) {
            GameStartTest.press(-1);
        }
        go(4, -6); // new game: "no free slot" opens by itself and closes
        assertEquals(27, GameStartTest.get(null, GameStartTest.cls(m, "Config"), "dialogId"));
        go(12);
        go(4, -2, -6); // "overwrite this save?" on slot 1
        assertEquals(28, GameStartTest.get(null, GameStartTest.cls(m, "Config"), "dialogId"));
        go(13, -6); // yes: slot 1 is cleared and a new game starts there
        assertNull(names[1]);
        assertEquals(1, cfg("currentSlot"));
        go(17);
    }
}
