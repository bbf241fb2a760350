// Pseudo-random numbers from a 48-bit linear congruential generator; ElementRegistry sets the seed and mask.
public final class RandomUtil {
    public static long seedTime;
    public static long seedMask;

    private static int next(int bits) {
        seedTime = (seedTime * 0x5DEECE66DL + 0xBL) & seedMask;
        return (int) (seedTime >>> (48 - bits));
    }

    public static int nextInt() {
        return next(32);
    }

    public static int nextInt(int n) {
        return (int) ((next(31) * (long) n) >> 31);
    }

    public static boolean nextBoolean() {
        return next(1) != 0;
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }
}
