import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class SlotManagerTest {
    /** Runs frames as GameLoop.run does until event 16 for layout id arrives; returns the 13s seen. */
    private static int runUntilEnd(int id) throws InterruptedException {
        int steps = 0;
        long deadline = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
            Timer.tick();
            if (EventDispatcher.hasAnyBit()) {
                if (SlotManager.animMask != 0) {
                    SlotManager.updateAnimations();
                }
                if (EventDispatcher.isQueued(13, id)) steps++;
                boolean ended = EventDispatcher.isQueued(16, id);
                EventDispatcher.clearQueue();
                if (ended) return steps;
            }
        }
        throw new AssertionError("no event 16");
    }

    /** Layout 0: three 20 ms frames, each one 240x64 rectangle record at x = 0, 2, 4. */
    @Test
    public void framesStepPostingThirteenThenSixteen() throws Exception {
        Field sizes = Cleanup.class.getDeclaredField("sizeTable");
        sizes.setAccessible(true);
        sizes.set(null, new short[] {6, 7, 6, 7, 6, 8, 1, 7});
        Cleanup.frameData = new short[][][] {{
                {20, 0, 1, 0x20, 0x00, 0x00, 0x78, 0x10, 0x00},
                {20, 0, 1, 0x20, 0x08, 0x00, 0x78, 0x10, 0x00},
                {20, 0, 1, 0x20, 0x10, 0x00, 0x78, 0x10, 0x00}}};
        ElementRegistry.layers = new Sprite[15][75];
        ElementRegistry.layerSizes = new int[15];
        ElementRegistry.layerIndexes = new byte[15][75];
        ElementRegistry.layerIndexCount = new int[15];
        SlotManager.initialize();

        int slot = SlotManager.add((byte) 0);
        Sprite rect = ElementRegistry.layers[slot][0];
        assertEquals(0, rect.bounds.x);
        assertEquals(240, rect.bounds.width);
        assertTrue(SlotManager.isAnimating((byte) 0));
        assertEquals(60, SlotManager.duration(slot, 0));

        assertTrue(runUntilEnd(0) > 0);
        assertEquals(2, SlotManager.values[slot]);
        assertSame(rect, ElementRegistry.layers[slot][0]);
        assertEquals(4, rect.bounds.x);
        assertFalse(SlotManager.isAnimating((byte) 0));

        // A closing run plays back to frame 0 and ends with 16 again.
        SlotManager.rewind(slot);
        runUntilEnd(0);
        assertEquals(0, SlotManager.values[slot]);
        assertEquals(0, rect.bounds.x);

        // A late update steps one frame, so each 13 is seen while its frame shows
        // (GameScreen locks the confirm bar 105 only at its 13 of frame 17).
        SlotManager.setValueAt(slot, 0);
        Thread.sleep(50);
        SlotManager.updateAnimations();
        assertEquals(1, SlotManager.values[slot]);
        EventDispatcher.clearQueue();

        SlotManager.removeSlot((byte) 0);
        assertEquals(-1, SlotManager.findSlot((byte) 0));
        assertEquals(0, ElementRegistry.layerSizes[slot]);
        assertEquals(0, SlotManager.size);
    }

    /** A layout frame that shows another tile at the same alpha, as buildLayer sets it, keeps the alpha. */
    @Test
    public void tileKeepsItsAlphaOnANewTile() throws Exception {
        Cleanup.imageSpec = new byte[][][] {{{1, 0, 0x10, 1}}, {{1, 0, 0x10, 1}}}; // frame 0: 1 x 1
        Cleanup.imageRegions = new int[][][] {{{0xFF000001}}, {{0xFF000002}}};
        Tile tile = new Tile(0, 0, 1 << 16, (byte) 0x7F);
        tile.setTile(0, 0, 1 | 1 << 16, (byte) 0x7F);
        Field pixels = Tile.class.getDeclaredField("pixels");
        pixels.setAccessible(true);
        assertArrayEquals(new int[] {0x7F000002}, (int[]) pixels.get(tile));
    }

    /** A text box given a new width with the same text line wraps the line as a box of that width does. */
    @Test
    public void textBoxRewrapsItsLineAtANewWidth() throws Exception {
        BitmapFont.loadFontData(new byte[] {0, 10}, 0, 0); // no glyphs: 5 pixels a character
        Field chunks = Cleanup.class.getDeclaredField("chunkData");
        chunks.setAccessible(true);
        ((byte[][][]) chunks.get(null))[3] = new byte[][] {"aaaa bbbb cccc".getBytes()};
        ScrollText box = new ScrollText(0, 0, 100, 40, 0, (byte) 0, (byte) 0);
        box.setLayout(0, 0, 50, 40, 0, (byte) 0, (byte) 0);
        Field starts = ScrollText.class.getDeclaredField("lineStarts");
        starts.setAccessible(true);
        assertArrayEquals((int[]) starts.get(new ScrollText(0, 0, 50, 40, 0, (byte) 0, (byte) 0)),
                (int[]) starts.get(box));
    }
}
