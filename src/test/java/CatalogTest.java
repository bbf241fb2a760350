/*
 * Drives the running game through its Catalog screen and checks both the pages the JAD yields and
 * the URL handed to the host when an entry is chosen. A Message listener fills the shared host
 * buffer, so it is registered before the emulator starts. The test edits the emulator's live JAD
 * attributes and calls Preferences.loadProperties to reread them. It clears Config2.initDone so
 * that the next catalog opening rebuilds its pages from the changed JAD. The steps rely on the
 * emulator staying up between them, so their order matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Main menu Catalog -> state 7 shows the JAD's pages; back returns; choosing an entry quits with its URL. */
public class CatalogTest {
    /**
     * Collects the text of every message the emulator shows; static so the anonymous listener and
     * the final assertion share it, and the chosen URL arrives here.
     */
    private static final StringBuffer host = new StringBuffer();

    /**
     * Reads a static field (null target) of a game class resolved through the MIDlet's own class
     * loader.
     */
    private static Object get(MIDlet m, String c, String name) throws Exception {
        Field f = GameStartTest.cls(m, c).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Polls every 50 ms for up to 10 s and returns false on timeout; a null slot array skips the
     * scan and keeps waiting.
     */
    private static boolean loaded(MIDlet m) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // the catalog screen listens to the soft keys (17) once its loading bar is done
            Object[] l = ((Object[][]) get(m, "EventDispatcher", "listeners"))[17];
            for (int i = 0; l != null && i < l.length; i++) {
                if (l[i] != null && l[i].getClass().getName().equals("Config2")) return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private static void openCatalog(MIDlet m) throws Exception {
        // At most 200 polls of 50 ms, about 10 s; if the menu is still animating after that, the
        // presses go ahead anyway.
        for (int i = 0; i < 200 && Boolean.TRUE.equals(get(m, "ScrollingMenu", "animating")); i++) Thread.sleep(50);
        // Capped at six presses, so a menu that never reaches index 1 fails the state wait below
        // instead of looping forever.
        for (int i = 0; i < 6 && ((Number) get(m, "ScrollingMenu", "selectedIndex")).intValue() != 1; i++) {
            GameStartTest.press(-2); // to item 1, Catalog
        }
        GameStartTest.press(-5);
        assertTrue("catalog state", GameStartTest.waitFor(m, 7, 10000));
        assertTrue("catalog loaded", loaded(m));
    }

    @Test
    public void catalogShowsThePagesAndHandsTheChosenUrlToTheHost() throws Exception {
        // Registered before start so no message the game sends is missed.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                host.append(text);
            }
        });
        MIDlet m = GameStartTest.start();
        assertTrue("sound question", GameStartTest.waitFor(m, 8, 30000));
        GameStartTest.press(-6);
        // Up to 40 fire presses, 300 ms apart, until the main menu state is reached.
        for (int i = 0; i < 40 && GameStartTest.state(m) != 11; i++) {
            GameStartTest.press(-5);
            Thread.sleep(300);
        }
        assertEquals(11, GameStartTest.state(m));
        assertEquals("[4, 5, 6, 7, 8, 9]", Arrays.toString(((int[][]) get(m, "ScrollingMenu", "modeItemIds"))[0]));

        // a link with Link-Extra set to neither "yes" nor "on": the link found is kept, no extra one
        Attributes jad = ((Manifest) GameStartTest.get(MIDletBridge.getMicroEmulator(), Common.class, "jad")).getMainAttributes();
        // Written into the running emulator's JAD manifest, so loadProperties sees them without a
        // restart.
        jad.putValue("Link-1", "http://127.0.0.1/one");
        jad.putValue("Link-Extra", "no");
        jad.putValue("Link-Extra-State", "1");
        Method links = GameStartTest.cls(m, "Preferences").getMethod("loadProperties");
        assertEquals(Boolean.TRUE, links.invoke(null));
        // Only the one link counts, since Link-Extra is "no".
        assertEquals(1, get(m, "Preferences", "itemCount"));
        // Removes the test keys and reloads, so the later catalog openings use the JAD as shipped.
        for (String k : new String[] {"Link-1", "Link-Extra", "Link-Extra-State"}) jad.remove(new Attributes.Name(k));
        links.invoke(null);

        openCatalog(m);
        // main items, BS list, WN list, operator page
        assertEquals("[0, 1, 2, 3]", Arrays.toString((int[]) get(m, "Config2", "pageOrder")));
        GameStartTest.press(-7); // back: main menu, nothing to open
        assertTrue("back to the menu", GameStartTest.waitFor(m, 11, 10000));
        // Going back must leave no URL pending.
        assertNull(get(m, "Config2", "pendingText"));

        // a JAD with no main items: the catalog opens on its first page, the BS list
        Object main = jad.remove(new Attributes.Name("Catalog-Main"));
        // Cleared so the next openCatalog rebuilds its pages from the JAD without Catalog-Main.
        Field done = GameStartTest.cls(m, "Config2").getDeclaredField("initDone");
        done.setAccessible(true);
        done.set(null, false);
        openCatalog(m);
        assertEquals("[1, 2, 3]", Arrays.toString((int[]) get(m, "Config2", "pageOrder")));
        // Finds the Config2 instance in listener slot 17 and checks that its BS list was built.
        for (Object c : ((Object[][]) get(m, "EventDispatcher", "listeners"))[17]) {
            if (c != null && c.getClass().getName().equals("Config2")) assertTrue("BS list", GameStartTest.get(c, c.getClass(), "bsItems") != null);
        }
        GameStartTest.press(-7);
        assertTrue("back to the menu", GameStartTest.waitFor(m, 11, 10000));
        // Restores the main items and forces another rebuild, so the last opening again has four
        // pages.
        jad.put(new Attributes.Name("Catalog-Main"), main);
        done.set(null, false);

        openCatalog(m);
        for (int i = 0; i < 3; i++) GameStartTest.press(-4); // past the 3 main items to the BS list
        GameStartTest.press(-2); // second row
        GameStartTest.press(-6); // choose
        // Waits up to 10 s for the host to get the message.
        long end = System.currentTimeMillis() + 10000;
        while (host.length() == 0 && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals(2, ((Number) get(m, "CMIDlet", "appState")).intValue());
        // The chosen URL ends the message text, after a space.
        assertTrue(host.toString(), host.toString().endsWith(" http://127.0.0.1/catalog/best-two"));
    }
}
