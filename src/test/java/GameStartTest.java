/*
 * Shared helpers that launch the game in MicroEmulator's headless host and drive it. start runs
 * the host on a daemon thread with the game's JAD and waits until the MIDlet and its access object
 * exist; the other helpers need that to have happened first. Other helpers read fields by
 * reflection through the MIDlet's class loader, poll the game state, and press keys on the
 * display. The test plays from the sound question to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Starts CMIDlet in MicroEmulator's headless host and plays it to the main menu with keys. */
public class GameStartTest {
    /**
     * Looks the field up on the given class rather than o.getClass(), so fields declared in a
     * superclass can be read; pass null for static fields.
     */
    static Object get(Object o, Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * The game's classes come from the emulator's class loader; initialize is true, so static
     * initialisers run.
     */
    static Class cls(MIDlet m, String name) throws Exception {
        return Class.forName(name, true, m.getClass().getClassLoader());
    }

    /**
     * The state field is declared in Session and read from the gameLoop object held statically by
     * CMIDlet.
     */
    static int state(MIDlet m) throws Exception {
        Object loop = get(null, cls(m, "CMIDlet"), "gameLoop");
        return ((Number) get(loop, cls(m, "Session"), "state")).intValue();
    }

    /**
     * Returns false at the deadline instead of failing, so callers choose the message.
     */
    static boolean waitFor(MIDlet m, int wanted, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (state(m) == wanted) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Holds the key 100 ms, then waits 200 ms after release, giving the game loop time to handle
     * both events.
     */
    static void press(int key) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed(key);
        Thread.sleep(100);
        d.keyReleased(key);
        Thread.sleep(200);
    }

    /** Starts the host; extra arguments (e.g. "--rms", "file") follow the defaults. */
    static MIDlet start(final String... more) throws Exception {
        System.setProperty("java.awt.headless", "true");
        // A daemon thread, so the host does not keep the JVM running after the tests.
        Thread host = new Thread() {
            public void run() {
                // Caller arguments first, then the defaults.
                java.util.List<String> args = new java.util.ArrayList<String>(java.util.Arrays.asList(more));
                args.addAll(java.util.Arrays.asList("--resizableDevice", "240", "320",
                        "--propertiesjad", "src/main/jad/game.jad", "CMIDlet"));
                org.microemu.app.Headless.main(args.toArray(new String[0]));
            }
        };
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 30000;
        // Fails through assertTrue once 30 s pass without both the MIDlet and its access object.
        while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getMIDletAccess() == null) {
            assertTrue("MIDlet started", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        return MIDletBridge.getCurrentMIDlet();
    }

    @Test
    public void startsToTheMainMenu() throws Exception {
        MIDlet m = start();
        assertTrue("sound question", waitFor(m, 8, 30000));
        press(-6); // yes: sound on
        for (int i = 0; i < 40 && state(m) != 11; i++) {
            press(-5); // fire skips the logo and the splash
            Thread.sleep(300);
        }
        assertEquals(11, state(m));
        int[][] items = (int[][]) get(null, cls(m, "ScrollingMenu"), "modeItemIds");
        // Play, Catalog, Sound, Help, About, Exit: the JAD carries the catalog properties
        assertEquals("[4, 5, 6, 7, 8, 9]", java.util.Arrays.toString(items[0]));
    }
}
