import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;

/**
 * A new game through the group-0 profile script, the record it saves, Continue from the
 * save slots into group 1's first game, its results and the way on, then Exit and a new host that
 * loads the slot back.
 */
public class SaveSlotTest {
    private MIDlet m;

    private Object stat(String c, String f) throws Exception {
        return GameStartTest.get(null, GameStartTest.cls(m, c), f);
    }

    private int leftCommand() throws Exception {
        return ((Number) GameStartTest.get(stat("ElementRegistry", "root"), GameStartTest.cls(m, "Container"),
                "leftCommand")).intValue();
    }

    /** Presses the keys, then waits for the state. */
    private void go(int state, int... keys) throws Exception {
        for (int k : keys) {
            GameStartTest.press(k);
        }
        assertTrue("state " + state + ", not " + GameStartTest.state(m), GameStartTest.waitFor(m, state, 10000));
        Thread.sleep(150);
    }

    private static void delete(File f) {
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++) {
            delete(in[i]);
        }
        f.delete();
    }

    @Test
    public void newGameProfileSaveAndContinue() throws Exception {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        m = GameStartTest.start("--rms", "file"); // the headless host keeps records in memory unless told
        go(8);
        GameStartTest.press(-6);
        for (int i = 0; i < 40 && GameStartTest.state(m) != 11; i++) {
            GameStartTest.press(-5);
            Thread.sleep(300);
        }
        for (int i = 0; i < 50 && leftCommand() != 17; i++) {
            Thread.sleep(100); // the menu's soft keys come once its fade ends
        }
        go(13, -6); // Play without a save: a new game in slot 0, the story hub
        go(17); // the hub leads into the first row of group 0
        go(56, -6);
        go(19, -6);
        go(20, -6);
        go(21, -6);
        GameStartTest.press(-6); // the pictures are shown and shuffled, then the cursor moves
        Thread.sleep(2500);
        go(21, -4, -6);
        Thread.sleep(1000);
        go(22, -6);
        go(18, -6); // the row ends: back through the hub to the name entry
        assertEquals("confirm hidden while the name is empty", -1, leftCommand());
        go(18, 50); // the field starts in upper case: 'A'
        Thread.sleep(1000);
        go(18, 35, 50, 50, 51); // '#' lower case, 'b' by multi-tap, then 'd'
        go(18, -7); // the right soft key deletes the 'd'
        assertEquals(17, leftCommand());
        go(23, -6);
        go(23, 49, 48); // 10 is below the age limit 16: no confirm
        assertEquals(-1, leftCommand());
        go(23, -7, -7, 51, 48);
        Class er = GameStartTest.cls(m, "ElementRegistry");
        Object slot = GameStartTest.cls(m, "SlotManager").getMethod("findSlot", byte.class).invoke(null, (byte) 29);
        Object box = er.getMethod("getPanel", int.class, int.class).invoke(null, slot, 0);
        Object digits = er.getMethod("getSlotObject", byte.class, int.class).invoke(null, (byte) 29, 0);
        java.lang.reflect.Field bounds = GameStartTest.cls(m, "Sprite").getField("bounds");
        assertEquals("the box hides the typed digits", Boolean.FALSE, bounds.getType()
                .getMethod("intersects", bounds.getType()).invoke(bounds.get(box), bounds.get(digits)));
        go(24, -6);
        go(25, -6);
        go(26, -6);
        go(27, -6);
        go(27, 50);
        Thread.sleep(1000);
        go(28, -6);
        go(29, -6);
        go(30, 51, -6);
        go(31, 49, 48, 48, 48, -6);
        go(32, 53, -6);
        String profile = new String((byte[]) GameStartTest.cls(m, "Config3").getMethod("getText", int.class)
                .invoke(null, 89)); // the profile page: each label names its value
        assertTrue(profile, profile.endsWith("\nSince: " + (java.util.Calendar.getInstance().get(
                java.util.Calendar.YEAR) - 5) + "\nPer day in coins: 10.00\nTimes a day: 3"));
        go(33, -6, -6);
        go(57, -6, -6);
        go(34, -6); // group 0 done: the hub leads into group 1

        byte[] rec = ((javax.microedition.rms.RecordStore) stat("RecordStoreHolder", "store")).getRecord(1);
        assertEquals(183, rec.length);
        assertArrayEquals(new byte[] {'A', 'b', 0, 0, 0, 0, 0, 0}, java.util.Arrays.copyOf(rec, 8));
        assertEquals("group", 1, rec[8]);
        assertEquals("age", 30, rec[11]);

        go(5, 42); // pause, quit to the continue menu
        go(45, -2, -6, -6);
        go(12, -7);
        go(15, -7);
        go(12, -2, -6); // Continue: the used slot loads into the continue menu
        go(45, -6);
        go(13, -6); // continue the story
        go(34);
        for (int i = 0; i < 30 && GameStartTest.state(m) == 34; i++) {
            GameStartTest.press(-6); // five pages
        }
        go(35);
        go(52, -6, -6);
        go(53, -6);
        go(37, -6);
        go(4, -6); // group 1's first game: its intro
        go(16, -6);
        Object level = stat("Config3", "currentLevel");
        for (int i = 0; i < 50 && !Boolean.TRUE.equals(stat("Config3", "playing")); i++) Thread.sleep(100);
        GameStartTest.cls(m, "Screen").getField("energy").setInt(level, 700);
        level.getClass().getMethod("deactivate").invoke(level); // the dive ends with 700
        go(51);
        assertEquals(700, ((int[][]) stat("Config3", "slotScores"))[0][0]);
        go(54); // the results close by themselves and the row goes on
        go(55, -6);
        go(52, -6); // yes (the default): stage 1 of group 1 starts
        rec = ((javax.microedition.rms.RecordStore) stat("RecordStoreHolder", "store")).getRecord(1);
        assertEquals("stage", 1, rec[9]);
        assertEquals("total of mode 0", 700, java.nio.ByteBuffer.wrap(rec, 21, 4).getInt());

        go(5, 42); // exit, then a new host on the same record-store folder
        go(45, -2, -6, -6);
        go(12, -7);
        go(15, -7);
        go(11, -7);
        go(4, -1, -6);
        MIDlet old = m;
        GameStartTest.press(-6);
        for (int i = 0; i < 50 && org.microemu.MIDletBridge.getCurrentMIDlet() == old; i++) Thread.sleep(100);
        GameStartTest.start("--rms", "file");
        for (int i = 0; i < 100 && (m == old || m == null || !m.getClass().getName().equals("CMIDlet")); i++) {
            Thread.sleep(100);
            m = org.microemu.MIDletBridge.getCurrentMIDlet();
        }
        go(8);
        assertArrayEquals("the name", "Ab".getBytes(), ((byte[][]) stat("Config3", "slotData"))[0]);
        assertEquals(700, ((int[][]) stat("Config3", "slotScores"))[0][0]);
        assertEquals("stage", 1, ((int[][]) stat("Config3", "slotStats"))[0][1]);
    }

    /** In the name field (constraints 85 move the caret with the arrows) left ends a multi-tap. */
    @Test
    public void leftArrowEndsTheNameFieldsMultiTap() {
        T9TextField field = new T9TextField(new Rect(0, 0, 100, 20), (byte) 3, 8, 85);
        field.handleEvent(0, 50); // 'a'
        field.handleEvent(0, -3); // left: the caret goes before it
        field.handleEvent(0, 50); // 2 again within 800 ms: a new 'a' before the first
        assertEquals("aa", new String(field.getContent()));
        field.dispose();
    }
}
