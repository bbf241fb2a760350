/**
 * Static helpers for ASCII byte arrays: they format and parse decimal numbers, compare, slice,
 * join, trim spaces, upper-case, and replace successive occurrences of a token with a list of
 * replacements. The methods share no state. Several return null, or the input array itself, for
 * null, empty or unmatched input, so callers must check what comes back.
 */
public final class ByteArrays {
    public static byte[] toDecimalBytes(int value, int pad) {
        // Digits are written right to left into a 33-byte scratch buffer, and idx marks the first
        // used slot, so 33 - idx is the length so far.
        byte[] buf = new byte[33];
        int idx = 33;
        boolean neg = false;
        if (value < 0) {
            neg = true;
            value = -value;
        }

        // The idx == 33 test makes the loop run once for zero, which yields 0. Example: -42 with
        // pad 4 becomes 42, then 0042, then -0042. The sign is not counted in pad.
        while (value > 0 || idx == 33) {
            int digit = value % 10;
            value /= 10;
            --idx;
            buf[idx] = (byte) (digit + 48);
        }

        while (33 - idx < pad) {
            --idx;
            buf[idx] = 48;
        }

        if (neg) {
            --idx;
            buf[idx] = 45;
        }

        byte[] res = new byte[33 - idx];
        System.arraycopy(buf, idx, res, 0, res.length);
        return res;
    }

    public static int parseDecimal(byte[] digits) {
        int res = 0;

        for (int i = 0; i < digits.length; ++i) {
            // Each byte minus 48 is its digit, scaled by ten once per place from the right: for
            // 123 this gives 3 + 2*10 + 1*100. An empty array gives 0.
            int digit = digits[digits.length - i - 1] - 48;

            for (int k = 0; k < i; ++k) {
                digit *= 10;
            }

            res += digit;
        }

        return res;
    }

    public static byte[] charToBytes(char c) {
        return new byte[]{(byte) c};
    }

    public static boolean bytesEqual(byte[] a, byte[] b) {
        int idx;
        if ((idx = a.length) - b.length != 0) {
            return false;
        }

        while (--idx >= 0) {
            if (a[idx] != b[idx]) {
                return false;
            }
        }

        return true;
    }

    public static byte[] copyRange(byte[] source, int start, int count) {
        // Returns null when the range runs past the source's end or start is past its end.
        if (count <= source.length - start && start < source.length) {
            byte[] res = new byte[count];
            System.arraycopy(source, start, res, 0, count);
            return res;
        } else {
            return null;
        }
    }

    public static byte[] concatBytes(byte[] a, byte[] b) {
        // Unless both are null, the result is always a new array, even when one side is null and
        // the other is copied alone.
        if (a == null & b == null) {
            return null;
        } else if (a == null) {
            byte[] res = new byte[b.length];
            System.arraycopy(b, 0, res, 0, b.length);
            return res;
        } else if (b == null) {
            byte[] res = new byte[a.length];
            System.arraycopy(a, 0, res, 0, a.length);
            return res;
        } else {
            byte[] res = new byte[a.length + b.length];
            System.arraycopy(a, 0, res, 0, a.length);
            System.arraycopy(b, 0, res, a.length, b.length);
            return res;
        }
    }

    /**
     * The k-th occurrence of token is replaced by replacement[k], a null entry deletes that
     * occurrence, and occurrences after replacement.length are kept. The first pass finds matches
     * and the output length, and the second builds the result. With null or empty arguments, or no
     * match, the method returns source itself and not a copy.
     */
    public static byte[] replaceTokens(byte[] source, byte[] token, byte[][] replacement) {
        if (source != null && token != null && replacement != null && token.length != 0 && replacement.length != 0) {
            int matchPos = 0;
            // No more than source.length / token.length occurrences can fit, which bounds how many
            // offsets are recorded.
            int[] starts = new int[source.length / token.length + 1];
            int count = 0;
            int totalLen = 0;
            int i = 0;

            while (true) {
                if (i >= source.length) {
                    break;
                }

                if (source[i] == token[matchPos]) {
                    ++matchPos;
                } else {
                    // A failed partial match restarts one byte after where it began.
                    i -= matchPos;
                    totalLen -= matchPos;
                    matchPos = 0;
                }

                // totalLen counts output bytes before byte i, which is only added at the loop end.
                // Subtracting matchPos leaves the match offset minus one, hence the + 1. Example:
                // source aXbXc, token X, replacements YY and Z give starts 1 and 4 and output
                // aYYbZc of length 6.
                if (matchPos == token.length) {
                    totalLen += -matchPos;
                    starts[count] = totalLen + 1;
                    if (replacement[count] != null) {
                        totalLen += replacement[count].length;
                    }

                    matchPos = 0;
                    ++count;
                    if (count == replacement.length) {
                        // source.length - i is the tail after the match plus one, and the extra
                        // one makes up for the offset being stored as totalLen + 1.
                        totalLen += source.length - i;
                        break;
                    }
                }

                ++i;
                ++totalLen;
            }

            byte[] res = source;
            if (count > 0) {
                res = new byte[totalLen];
                int dstIdx = 0;
                int srcIdx = 0;

                for (int j = 0; j < count; ++j) {
                    if (dstIdx < starts[j]) {
                        int copyLen = starts[j] - dstIdx;
                        System.arraycopy(source, srcIdx, res, dstIdx, copyLen);
                        srcIdx += copyLen;
                        dstIdx = starts[j];
                    }

                    if (replacement[j] != null) {
                        System.arraycopy(replacement[j], 0, res, dstIdx, replacement[j].length);
                        dstIdx += replacement[j].length;
                    }

                    // The matched token is skipped in source whether it was replaced or deleted.
                    srcIdx += token.length;
                }

                // The tail after the last replaced occurrence, including any later unreplaced
                // tokens, is copied unchanged.
                if (dstIdx < res.length) {
                    System.arraycopy(source, srcIdx, res, dstIdx, res.length - dstIdx);
                }
            }

            return res;
        } else {
            return source;
        }
    }

    public static byte[] trimSpaces(byte[] data) {
        // Null or empty input gives null, and input made only of spaces gives an empty array.
        if (data != null && data.length != 0) {
            int removed = 0;
            int len = data.length;

            int start;
            for (start = 0; start < len && data[start] == 32; ++start) {
                ++removed;
            }

            if (start == len) {
                return new byte[0];
            }

            int end;
            for (end = len - 1; end > start && data[end] == 32; --end) {
                ++removed;
            }

            byte[] res = new byte[len - removed];
            System.arraycopy(data, start, res, 0, end - start + 1);
            return res;
        } else {
            return null;
        }
    }

    public static boolean isLowerChar(char ch) {
        return ch >= 97 && ch <= 122;
    }

    public static byte toUpper(byte b) {
        // Masking with 255 reads the byte as unsigned. Only a to z are shifted down by 32.
        char ch = (char) (b & 255);
        if (isLowerChar(ch)) {
            return (byte) (ch - 32);
        } else {
            return b;
        }
    }

    public static boolean isAlpha(byte b) {
        return b >= 97 && b <= 122 ? true : b >= 65 && b <= 90;
    }

    public static boolean isDigit(byte b) {
        return b >= 48 && b <= 57;
    }

    public static byte[] toUpperBytes(byte[] data) {
        if (data == null) {
            return null;
        } else {
            byte[] res = new byte[data.length];

            for (int i = -1; ++i < data.length; res[i] = toUpper(data[i])) {
            }

            return res;
        }
    }
}
