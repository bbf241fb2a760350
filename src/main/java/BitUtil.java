/**
 * Reads bit fields and 16- and 32-bit integers from byte arrays, and packs ints and shorts into
 * big-endian bytes; every method is static and keeps no state.
 */
public final class BitUtil {
    public static int readBits(int count, byte[] data, int bitOffset, boolean signed) {
        int result = 0;
        for(int i = bitOffset; i < bitOffset + count; i++) {
            // Bits are taken most significant first: bit i is bit 7 - (i & 7) of byte i >> 3, and
            // the first bit read lands in the highest of the count result bits.
            if((data[i >> 3] & 1 << 7 - (i & 7)) != 0)
                result |= 1 << count - 1 - (i - bitOffset);
        }

        // Signed values use sign and magnitude, not two's complement: with count 4 the bits 1011
        // give 11 unsigned, and -3 signed.
        if(signed && (result & 1 << count - 1) != 0)
            result = -(result & ~(1 << count - 1));
        return result;
    }

    public static int readBitsShort(int count, short[] data, int bitOffset, boolean signed) {
        int result = 0;
        for(int i = bitOffset; i < bitOffset + count; i++) {
            // Each short element is treated as holding eight bits, since the mask only ever tests
            // bits 0 to 7.
            if((data[i >> 3] & 1 << 7 - (i & 7)) != 0)
                result |= 1 << count - 1 - (i - bitOffset);
        }

        if(signed && (result & 1 << count - 1) != 0)
            result = -(result & ~(1 << count - 1));
        return result;
    }

    public static int readInt(byte[] data, int offset, boolean reverse) {
        int result = 0;
        for(int i = offset; i < offset + 4; i++)
            result += (0xff & data[i]) << ((reverse ? (offset + 3) - i : i - offset) << 3);

        return result;
    }

    public static byte[] intToBytes(int value) {
        byte[] data = new byte[4];
        for(int i = 3; i >= 0; i--) {
            // Bytes are filled from the last one backward, so the result is big-endian: 258
            // becomes 00 00 01 02.
            data[i] = (byte) (0xff & value);
            value >>= 8;
        }

        return data;
    }

    public static byte[] shortToBytes(short value) {
        byte[] data;
        (data = new byte[2])[0] = (byte) (value >> 8);
        data[1] = (byte) value;
        return data;
    }

    public static short readShortBE(byte[] data, int offset) {
        return (short) (((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff));
    }

    public static short readShortLE(byte[] data, int offset) {
        return (short) ((0xff & data[offset]) | (data[offset + 1] << 8));
    }
}
