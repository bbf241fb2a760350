import static org.junit.Assert.*;

import java.lang.reflect.Method;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.*;

/** Main menu, sound, help, about, options, resize, pause menu and exit, with keys. */
public class MenuTest {
    private static MIDlet m;
    private static Object get(String c, String f) throws Exception { return GameStartTest.get(null, GameStartTest.cls(m, c), f); }

    private static Object call(String c, String name, Object target, Class[] types, Object... args) throws Exception {
        Method x = GameStartTest.cls(m, c).getDeclaredMethod(name, types);
        x.setAccessible(true);
        return x.invoke(target, args);
    }

    private static void keys(int wanted, int... keys) throws Exception {
        for (int k : keys) GameStartTest.press(k);
        assertTrue("state " + wanted + ", not " + GameStartTest.state(m), GameStartTest.waitFor(m, wanted, 5000));
        Thread.sleep(300);
    }

    /** Selects main-menu item 0..5 = Play, Catalog, Sound, Help, About, Exit (the JAD has the catalog). */
    private static void choose(int item, int wanted) throws Exception {
        while (((Number) get("ScrollingMenu", "selectedIndex")).intValue() != item) GameStartTest.press(-2);
        keys(wanted, -6);
    }

    /** Sound mode and whether a music player exists (without an audio device it cannot start). */
    private static void sound(int mode, boolean music) throws Exception {
        for (int i = 0; i < 50 && (get("AudioPlayer", "player") == null) == music; i++) Thread.sleep(100);
        assertEquals(mode, get("AudioPlayer", "mode"));
        assertEquals("music", music, get("AudioPlayer", "player") != null);
    }

    /**
     * As the Resize button does: the new size and sizeChanged; once the game has switched, the
     * resized window's listener does it again on a new, blank screen, which is painted.
     */
    private static int resize(int w, int h, int wanted) throws Exception {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, w, h));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        keys(wanted);
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(w, h);
        int[] pixel = new int[1];
        synchronized (get("CMIDlet", "mainCanvas")) { // the game's own paint waits
            MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
            MIDletBridge.getMIDletAccess().getDisplayAccess().paint(screen.getGraphics());
        }
        screen.getRGB(pixel, 0, 1, w / 2, h / 2 + 50, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void menusSoundOptionsResizePauseAndExit() throws Exception {
        m = GameStartTest.start();
        assertTrue(GameStartTest.waitFor(m, 8, 30000));
        keys(10, -7); // no sound; the logo goes on to the splash, fire skips it
        keys(11, -5);
        sound(0, false);
        choose(2, 4);
        assertEquals(2, get("Config", "dialogId")); // "Turn sound on?"
        keys(11, -6);
        sound(1, true);
        choose(2, 4); // "Turn sound off?"
        keys(11, -6);
        sound(0, false);
        choose(3, 62);
        keys(11, -7);
        choose(4, 63);
        Object slot = call("SlotManager", "findSlot", null, new Class[] {byte.class}, (byte) 37);
        Object body = call("ElementRegistry", "getTextBox", null, new Class[] {int.class, int.class}, slot, 0);
        assertEquals("Version 1.0.0", new String((byte[]) GameStartTest.get(body, body.getClass(), "text")));
        call("ElementRegistry", "hideNotify", get("CMIDlet", "mainCanvas"), new Class[0]);
        assertEquals("loop paused", Boolean.TRUE, get("ElementRegistry", "paused"));
        call("ElementRegistry", "showNotify", get("CMIDlet", "mainCanvas"), new Class[0]);
        keys(6); // options over About
        keys(63, -6);
        assertNotEquals("the notice's card", 0xFFFFFF, resize(320, 240, 14));
        assertNotEquals("About again", 0xFFFFFF, resize(240, 320, 63));
        keys(11, -7);
        // a game state is reached directly: the story path to the games is another job's
        call("Config3", "resetSlot", null, new Class[] {int.class}, 0);
        call("Session", "changeState", get("CMIDlet", "gameLoop"), new Class[] {short.class, short.class}, (short) 16, (short) 3);
        keys(16);
        keys(5, 42); // Hint is offered only while playing; Sound follows it
        keys(5, ((Boolean) get("Config3", "playing")).booleanValue() ? new int[] {-2, -6} : new int[] {-6});
        keys(5, -6); // "Turn sound on?" yes
        keys(16, -7); // back to the game, where no music plays
        sound(1, false);
        keys(5, 42);
        keys(5, -1, -6); // Quit (the last item): "Quit to the menu?"
        keys(45, -6);
        sound(1, true);
        keys(11, -7);
        choose(5, 4);
        assertEquals(10, get("Config", "dialogId")); // "Exit the game?"
        GameStartTest.press(-6);
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == m; i++) Thread.sleep(100);
        assertEquals(2, get("CMIDlet", "appState"));
        assertNull(get("AudioPlayer", "player"));
        try { // closed after the save
            ((javax.microedition.rms.RecordStore) get("RecordStoreHolder", "store")).getNumRecords();
            fail("record store still open");
        } catch (javax.microedition.rms.RecordStoreNotOpenException expected) { }
    }
}
