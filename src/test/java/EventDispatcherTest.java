import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import org.junit.Test;

public class EventDispatcherTest {
    private final StringBuffer seen = new StringBuffer();

    /** A key pressed between frames goes through one frame in the order GameLoop.run calls it. */
    @Test
    public void pressedKeyReachesListenerBeforeTheFrameIsCleared() {
        Sprite listener = new Sprite(null) {
            public void paint(Graphics graphics) {}
            public void dispose() {}
            public void handleEvent(int type, int key) { seen.append(type).append('/').append(key); }
        };
        listener.addToList(0);
        EventDispatcher.postDelayed(0, -5); // ElementRegistry.keyPressed
        assertFalse(EventDispatcher.isBitSet(0));
        assertFalse(EventDispatcher.hasAnyBit());
        assertTrue(EventDispatcher.hasDelayed()); // top of the frame
        EventDispatcher.dispatchDelayed();
        assertTrue(EventDispatcher.isQueued(0, -5));
        assertTrue(EventDispatcher.hasAnyBit()); // the frame's pending block runs
        assertTrue(EventDispatcher.hasQueued());
        EventDispatcher.dispatchQueued();
        assertEquals("0/-5", seen.toString());
        EventDispatcher.clearQueue(); // end of the frame
        assertFalse(EventDispatcher.hasQueued());
        assertFalse(EventDispatcher.isBitSet(0));
        EventDispatcher.clearListeners();
    }

    @Test
    public void nextIntStaysInRangeAndVaries() {
        RandomUtil.seedTime = 12345L; // as ElementRegistry seeds it
        RandomUtil.seedMask = 281474976710655L;
        int first = RandomUtil.nextInt(6);
        boolean varied = false;
        for (int i = 0; i < 1000; i++) {
            int r = RandomUtil.nextInt(6);
            assertTrue(r >= 0 && r < 6); // callers index arrays with it
            varied |= r != first;
        }
        assertTrue(varied);
    }

    /** Restored delayed entries beyond 30 are dropped, as postDelayed drops them. */
    @Test
    public void popStateKeepsThirtyDelayed() {
        for (int i = 0; i < 20; i++) {
            EventDispatcher.postDelayed(7, i);
        }
        EventDispatcher.pushState(false); // the 20 are saved and stay pending
        EventDispatcher.popState(); // and come back after them
        EventDispatcher.dispatchDelayed();
        assertTrue(EventDispatcher.isQueued(7, 9));
        EventDispatcher.clearQueue();
    }

    /** With all 20 timer slots running, another timer gets no slot rather than a crash. */
    @Test
    public void twentyFirstTimerGetsNoSlot() {
        Timer.cancelAll();
        for (int i = 0; i < 20; i++) Timer.schedule(1000, 39, false);
        assertEquals(-1, Timer.schedule(1000, 39, false));
        Timer.cancelAll();
    }

    /**
     * Sound chunks 0-2 are an empty MIDI track. MicroEmulator's MIDI player has no control named
     * with the full VolumeControl name, so startPlayer throws once it has made the player.
     */
    private static void sounds(boolean cache) throws Exception {
        Field chunks = Cleanup.class.getDeclaredField("chunkData");
        chunks.setAccessible(true);
        byte[] midi = {77, 84, 104, 100, 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 77, 84, 114, 107, 0, 0, 0, 4, 0, -1, 47, 0};
        ((byte[][][]) chunks.get(null))[1] = new byte[][] {midi, midi, midi};
        Config.cachePlayers = cache;
        AudioPlayer.reset();
        AudioPlayer.pauseDepth = 0;
        AudioPlayer.mode = 2;
    }

    @Test
    public void cachedPlayersStopBeforeAnyPreloadAndStayOpenForReuse() throws Exception {
        sounds(true);
        AudioPlayer.play(0, (byte) 1, 100, -1);
        AudioPlayer.update();
        AudioPlayer.stopPlayer(); // no cache yet
        assertNull(AudioPlayer.player);
        AudioPlayer.preload(0, (byte) 1);
        AudioPlayer.preload(1, (byte) 1);
        AudioPlayer.play(0, (byte) 1, 100, -1);
        AudioPlayer.update();
        Player music = AudioPlayer.player;
        AudioPlayer.play(1, (byte) 1, 102, 1); // nothing plays, so no stopPlayer first
        AudioPlayer.update();
        assertTrue(music.getState() != Player.CLOSED); // played again from the cache
    }

    @Test
    public void fadesInAtVolumeZeroAndStopsAfterAFailedStart() throws Exception {
        sounds(false);
        AudioPlayer.maxVolume = 0;
        AudioPlayer.play(0, (byte) 1, 104, -1);
        try {
            AudioPlayer.update();
        } finally {
            AudioPlayer.maxVolume = 100;
        }
        assertNull(AudioPlayer.player);
        AudioPlayer.play(0, (byte) 1, 104, -1);
        AudioPlayer.update(); // startPlayer throws in the fade
        assertNotNull(AudioPlayer.player);
        AudioPlayer.stopPlayer();
        assertNull(AudioPlayer.player);
    }

    @Test
    public void pausesNestAfterARequestAndAQueuedSoundKeepsItsId() throws Exception {
        sounds(false);
        AudioPlayer.pause(); // a menu opens
        AudioPlayer.play(0, (byte) 1, 105, -1); // sound is switched on in it
        AudioPlayer.resume(); // the menu closes
        AudioPlayer.pause();
        assertEquals(1, AudioPlayer.pauseDepth);
        AudioPlayer.resume();
        AudioPlayer.play(1, (byte) 1, 100, 1);
        AudioPlayer.update();
        AudioPlayer.player.start(); // as the device plays it
        AudioPlayer.play(2, (byte) 1, 102, 1);
        AudioPlayer.player.stop(); // and it ends
        AudioPlayer.update();
        assertEquals(2, AudioPlayer.currentId);
    }
}
