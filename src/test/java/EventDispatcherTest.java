import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import javax.microedition.lcdui.Graphics;
import org.junit.Test;

public class EventDispatcherTest {
    private final StringBuffer seen = new StringBuffer();

    /** A key pressed between frames goes through one frame in the order GameLoop.run calls it. */
    @Test
    public void pressedKeyReachesListenerBeforeTheFrameIsCleared() {
        Sprite listener = new Sprite(null) {
            public void paint(Graphics graphics) {}
            public void tick() {}
            public void resize(int type, int key) { seen.append(type).append('/').append(key); }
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
}
