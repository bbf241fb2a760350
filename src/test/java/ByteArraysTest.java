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
}
