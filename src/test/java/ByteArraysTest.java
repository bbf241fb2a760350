import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteArraysTest {
    private static String s(byte[] b) {
        return new String(b);
    }

    /** A text template is filled the way Config3 fills a slot's name and its count. */
    @Test
    public void fillsTemplateTokensInOrder() {
        byte[] filled = ByteArrays.replaceTokens("Slot %: % stages".getBytes(), "%".getBytes(),
                new byte[][] {"ANNA".getBytes(), ByteArrays.toDecimalBytes(7, 0)});
        assertEquals("Slot ANNA: 7 stages", s(filled));
    }

    @Test
    public void padsAndSignsDecimals() {
        assertEquals("-005", s(ByteArrays.toDecimalBytes(-5, 3)));
        assertEquals("0", s(ByteArrays.toDecimalBytes(0, 0)));
        assertEquals(123, ByteArrays.parseDecimal("123".getBytes()));
    }

    /** A token right after a repeat of its first byte is still found. */
    @Test
    public void findsATokenAfterARepeatOfItsFirstByte() {
        assertEquals("a1", s(ByteArrays.replaceTokens("aaab".getBytes(), "aab".getBytes(),
                new byte[][] {"1".getBytes()})));
    }

    /** Each newline starts a line: three newlines make four lines (a first, empty one). */
    @Test
    public void wrapsTextOfNewlines() {
        BitmapFont.loadFontData(new byte[] {0, 9}, 3, 0); // a font of no glyphs, 9 pixels high
        assertArrayEquals(new int[] {0, 0, 1, 2, 3}, BitmapFont.wrapLines("\n\n\n".getBytes(), 100, 3));
    }

    /**
     * A packed 1 x 1 image (palette, data as one stored block) re-encoded by rebuildPng as
     * Cleanup.loadImage does: a font's trailer chunk after the data changes nothing in the PNG.
     */
    @Test
    public void rebuildsTheSamePngWithATrailer() {
        byte[] packed = {0x24, 0, 1, 0, 1, 0, 0, 0, 3, 1, 2, 3,
                0, 0, 0, 13, 0x78, 1, 1, 2, 0, -3, -1, 0, 0, 0, 2, 0, 1};
        byte[] trailed = ByteArrays.concatBytes(packed, new byte[] {0, 0, 0, 3, 9, 9, 9});
        trailed[0] |= 0x40;
        byte[] png = Renderer.rebuildPng(packed, 0, packed.length, 0, 8);
        assertEquals(85, png.length);
        assertArrayEquals(png, Renderer.rebuildPng(trailed, 0, trailed.length, 0, 8));
    }
}
