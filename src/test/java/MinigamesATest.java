import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Minigames 0-2 (Collision, MazeGame, GameScreen2) entered as the stage select enters them. */
public class MinigamesATest {
    private static MIDlet m;
    private static Object field(String c, String name) throws Exception {
        return GameStartTest.get(null, GameStartTest.cls(m, c), name);
    }
    private static int level(String name) throws Exception {
        Object o = field("Config3", "currentLevel");
        Field f = ("roundIndex active".contains(name) ? o.getClass().getSuperclass() : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o) instanceof Boolean ? (((Boolean) f.get(o)) ? 1 : 0) : ((Number) f.get(o)).intValue();
    }

    /** Boots to the main menu once, then enters the game state with slot 0 as the stage select (46) does. */
    private static void enter(int gameState) throws Exception {
        if (m == null) {
            m = GameStartTest.start();
            assertTrue(GameStartTest.waitFor(m, 8, 30000));
            GameStartTest.press(-6);
            for (int i = 0; i < 40 && GameStartTest.state(m) != 11; i++) GameStartTest.press(-5);
            GameStartTest.cls(m, "Config3").getMethod("resetSlot", int.class).invoke(null, 0);
            // the main menu's fade ends first, as a player sees it, or the menu of state 45 resumes it
            for (int i = 0; i < 50 && (Boolean) field("ScrollingMenu", "animating"); i++) Thread.sleep(100);
        }
        for (int i = 0; i < 100 && GameStartTest.state(m) != 11 && GameStartTest.state(m) != 46
                && GameStartTest.state(m) != 45; i++) {
            Thread.sleep(100); // the results of the last game return to the stage select
        }
        GameStartTest.cls(m, "Config").getField("stageMenuOpen").setBoolean(null, true);
        Object loop = field("CMIDlet", "gameLoop");
        GameStartTest.cls(m, "Session").getMethod("changeState", short.class, short.class)
                .invoke(loop, (short) gameState, (short) 3);
        assertTrue("intro dialog", GameStartTest.waitFor(m, 4, 10000));
        playing(gameState);
    }
    /** Waits for sub-step 2 of playLevel (the round is being played). */
    private static void playing(int gameState) throws Exception {
        Object loop = field("CMIDlet", "gameLoop");
        for (int i = 0; i < 150 && (GameStartTest.state(m) != gameState
                || ((Number) GameStartTest.get(loop, loop.getClass(), "subState")).intValue() != 2); i++) Thread.sleep(100);
        assertEquals(gameState, GameStartTest.state(m)); Thread.sleep(200);
    }
    private static void hold(int key, long ms) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed(key); Thread.sleep(ms); d.keyReleased(key);
    }
    private static int slotScore(int mode) throws Exception {
        return ((int[][]) field("Config3", "slotScores"))[0][mode];
    }
    @Test
    public void collisionCollectsToThePearl() throws Exception {
        enter(16);
        // right, left, right, left: each ledge's shell, sinking between them, the pearl last
        for (int i = 0; i < 200 && GameStartTest.state(m) == 16; i++) hold(level("collected") % 2 == 0 ? -4 : -3, 400);
        assertTrue("results", GameStartTest.waitFor(m, 51, 10000));
        assertEquals(50 + 100 + 200 + 750, slotScore(0));
    }

    @Test
    public void mazeRunsToTheGoal() throws Exception {
        enter(36);
        GameStartTest.press(-6); // the map goes, the walk starts
        for (int key : new int[] {-3, -1, -4, -1, -4, -3, -4, -4}) {
            for (int i = 0; i < 50 && level("state") != 2; i++) Thread.sleep(100);
            GameStartTest.press(key);
        }
        assertTrue("results", GameStartTest.waitFor(m, 51, 10000));
        // nine steps of 0.50: the walk in from the start and the eight turns
        assertEquals((1000 - 9 * 50) / 50 * 500, slotScore(1));
    }

    @Test
    public void mazeCountsTheCheapestRouteFromADeadEnd() throws Exception {
        enter(36);
        GameStartTest.press(-6); // the walk starts at node 1
        // ahead to 2, left to 3, right into the dead end 4, then back out and on to the goal
        int[] keys = {-1, -3, -4, -4, -4, -3, -4, -4, -1, -4, -3, -4, -4};
        for (int k = 0; k < keys.length; k++) {
            for (int i = 0; i < 50 && level("state") != 2; i++) Thread.sleep(100);
            if (k == 3) assertEquals("4, 3, 5, 6, 7, 9, 12, 13, 14, 17, 19", 11, ((Number) field("MazeGame", "pathLength")).intValue());
            GameStartTest.press(keys[k]);
        }
        assertTrue("results", GameStartTest.waitFor(m, 51, 10000));
    }

    @Test
    public void catchAndThrowHintAndThreeRounds() throws Exception {
        enter(41);
        Field left = GameStartTest.cls(m, "Config3").getField("secondsLeft");
        int before = left.getInt(null);
        GameStartTest.press(42); // pause menu: hint, OK
        assertTrue(GameStartTest.waitFor(m, 5, 3000));
        GameStartTest.press(-6); GameStartTest.press(-6);
        assertTrue(GameStartTest.waitFor(m, 41, 3000)); Thread.sleep(300);
        assertTrue("hint costs 10 s", left.getInt(null) <= before - 10);
        assertEquals("figures freeze", 1, level("active"));
        for (int round = 0; round < 3; round++) {
            playing(41);
            assertEquals("round " + round, round, level("roundIndex"));
            // each round runs out by the time bar; only its 90 s are cut short here
            left.setInt(null, 1);
            Thread.sleep(1500);
        }
        assertTrue("results", GameStartTest.waitFor(m, 51, 10000));
        assertEquals("no hits, no time left", 0, slotScore(2));
    }

    @Test
    public void quitFromThePauseMenuDropsTheGameListeners() throws Exception {
        enter(41);
        GameStartTest.press(42); // pause menu: up to quit, yes
        assertTrue(GameStartTest.waitFor(m, 5, 3000));
        GameStartTest.press(-1); GameStartTest.press(-6); GameStartTest.press(-6);
        assertTrue(GameStartTest.waitFor(m, 45, 5000));
        assertEquals("key listeners left", 0, ((int[]) field("EventDispatcher", "listenerCounts"))[0]);
    }
}
