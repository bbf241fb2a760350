/*
 * A bordered single-line text field edited by multi-tap on the digit keys: pressing the same key
 * again while its window is open cycles the character just entered, and the window's timer closes
 * it. As a Sprite it registers for five event types and reacts to them in handleEvent. It keeps
 * two Timer handles, one for the caret blink and one for the multi-tap window. Text lives in a
 * fixed-capacity byte buffer with a caret and a length. The constraints bits decide which
 * characters each key offers, whether the caret can move, and what isValid accepts. dispose
 * reverses the registration and cancels both timers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class T9TextField extends Sprite {
    /**
     * Choices for each digit key, indexed by key - KEY_NUM0. Each entry ends with the digit
     * itself, so when digits are allowed the digit comes last in the cycle.
     */
    private static final String[] keyMap = {
        "0", ".,-?!:;/()'\"@1", "abc2", "def3",
        "ghi4", "jkl5", "mno6", "pqrs7",
        "tuv8", "wxyz9"
    };
    private boolean initialized;
    public int minValue;
    public int maxValue;
    protected int caret;
    private byte[] buffer;
    /**
     * Bits: 1 allows letters, 2 digits, 4 space and 8 other characters. 0x10 enables caret moves
     * with keys -4 and -3, and 64 makes isValid require a non-space character.
     */
    private int constraints;
    protected int size;
    private boolean caretVisible;
    private int blinkTimer;
    private int timerHandle;
    /**
     * lastKey and cycleIndex describe the open multi-tap window and only matter while timerHandle
     * is non-negative.
     */
    private int lastKey;
    private int cycleIndex;
    protected boolean upperCase;
    protected byte font = 3;

    public T9TextField(Rect rect, byte font, int maxLen, int constraints) {
        super(rect);
        this.buffer = new byte[maxLen];
        this.constraints |= constraints;
        this.caret = 0;
        this.caretVisible = false;
        this.blinkTimer = -1;
        this.timerHandle = -1;
        this.upperCase = false;
        this.minValue = 0;
        this.maxValue = Integer.MAX_VALUE;
        // initialized is false on every new instance, so this registration always runs; dispose
        // undoes it.
        if (!this.initialized) {
            this.initialized = true;
            // These are the five types handleEvent reacts to: 0 key press, 23 case toggle, 9 caret
            // toggle, 10 end of multi-tap, 11 delete.
            this.addToList(0);
            this.addToList(23);
            this.addToList(9);
            this.addToList(10);
            this.addToList(11);
            this.resetBlinkTimer();
        }

    }

    /**
     * Type 9 comes from the blink timer and type 10 from the multi-tap timer, both scheduled
     * through Timer in this class.
     */
    public void handleEvent(int type, int key) {
        if (type == 9) {
            this.caretVisible = !this.caretVisible;
            this.repaintRegion(bounds);
        }
        if (type == 10) {
            this.cancelMultiTap();
            this.caretVisible = false;
            this.resetBlinkTimer();
        }
        if (type == 23) {
            this.upperCase = !this.upperCase;
        }
        if (type == 11) {
            this.deleteChar();
        }
        if (type == 0) {
            switch (key) {
                // Key -8 deletes before the caret. Keys -4 and -3 move the caret right and left,
                // but only when bit 0x10 is set.
                case -8:
                    this.deleteChar();
                    break;
                case -4:
                    if ((this.constraints & 0x10) != 0) {
                        if (this.caret < this.size) {
                            this.moveCaret(this.caret + 1);
                        }
                        break;
                    }
                    break;
                case -3:
                    if ((this.constraints & 0x10) != 0) {
                        if (this.caret > 0) {
                            this.moveCaret(this.caret - 1);
                        }
                        break;
                    }
                    break;
                default:
                    // Digit keys arrive as KEY_NUM0 to KEY_NUM9, which are the ASCII digit codes,
                    // so isDigit picks them out.
                    if (ByteArrays.isDigit((byte) key)) {
                        // With the buffer full, the only change allowed is cycling in place by
                        // repeating the key of the open window. Any other digit closes an open
                        // window through event 10 and inserts nothing.
                        if (this.size == this.buffer.length && (this.timerHandle < 0 || key != this.lastKey)) {
                            if (this.timerHandle >= 0) {
                                EventDispatcher.postEvent(10);
                                this.cancelMultiTap();
                            }

                        } else {
                            byte ch;
                            String allowed;
                            if (this.timerHandle >= 0 && key == this.lastKey) {
                                // same key pressed again: cycle the last character
                                allowed = this.filterAllowed(keyMap[key - Canvas.KEY_NUM0]);
                                // On KEY_NUM0 a space, when allowed, is offered first: with digits
                                // and space allowed, the cycle is space, then 0.
                                if (key == Canvas.KEY_NUM0 && this.isAllowedChar((byte) 32)) {
                                    allowed = ' ' + allowed;
                                }
                                if (allowed.length() > 0) {
                                    // The first press set cycleIndex to 1, so repeats move on from
                                    // the second choice and wrap around: with letters only, key 2
                                    // gives a, b, c, a.
                                    ch = (byte) allowed.charAt(this.cycleIndex++ % allowed.length());
                                    if (this.upperCase) {
                                        ch = ByteArrays.toUpper(ch);
                                    }
                                    // The character replaced is the one just before the caret,
                                    // where the first press put it.
                                    this.buffer[this.caret - 1] = ch;
                                }
                            } else {
                                this.cycleIndex = 0;
                                allowed = this.filterAllowed(keyMap[key - Canvas.KEY_NUM0]);
                                if (key == Canvas.KEY_NUM0 && this.isAllowedChar((byte) 32)) {
                                    allowed = ' ' + allowed;
                                }
                                if (allowed.length() > 0) {
                                    ch = (byte) allowed.charAt(this.cycleIndex++ % allowed.length());
                                    if (this.upperCase) {
                                        ch = ByteArrays.toUpper(ch);
                                    }
                                    // Bytes from the end down to the caret shift right to open a
                                    // slot, and the caret then moves past the new character.
                                    ++this.size;
                                    int i = this.size - 1;

                                    while (i > this.caret) {
                                        this.buffer[i] = this.buffer[i - 1];
                                        --i;
                                    }

                                    this.buffer[this.caret++] = ch;
                                }
                            }

                            // Only a key with more than one choice opens a multi-tap window. Its
                            // timer is scheduled for 800 with type 10, the type handleEvent treats
                            // as closing the window. The blink timer is stopped so the caret stays
                            // shown while cycling.
                            if (allowed.length() > 1) {
                                this.lastKey = key;
                                Timer.cancel(this.timerHandle);
                                this.timerHandle = Timer.schedule(800, 10, false);
                                Timer.resume(this.timerHandle);
                                this.caretVisible = true;
                                Timer.cancel(this.blinkTimer);
                                this.blinkTimer = -1;
                                this.repaintRegion(this.bounds);
                            } else {
                                // A single choice is final at once, so no window opens and the
                                // caret keeps blinking. An empty choice changes nothing.
                                if (allowed.length() > 0) {
                                    this.caretVisible = true;
                                    this.resetBlinkTimer();
                                }

                            }
                        }
                    } else if (key == Canvas.KEY_NUM0) {
                        this.insertChar((byte) 32);
                    }
            }
        }

    }

    public final boolean isValid() {
        int i;
        // Bit 64 rejects content that is empty or only spaces.
        if ((64 & this.constraints) != 0) {
            boolean found = false;

            for (i = 0; i < this.size; ++i) {
                if (this.buffer[i] != 32) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                return false;
            }
        }

        if (this.isNumeric()) {
            // Numeric content is parsed and must lie within minValue to maxValue, and empty
            // content parses to 0.
            i = ByteArrays.parseDecimal(this.getContent());
            if (i < this.minValue || i > this.maxValue) {
                return false;
            }
        }

        return true;
    }

    public final int getValue() {
        return this.isNumeric() ? ByteArrays.parseDecimal(this.getContent()) : 0;
    }

    /**
     * The caret is clamped to 0..size and shown right away, with the blink restarted. It also
     * closes any multi-tap window, so the next press starts a new character.
     */
    private void moveCaret(int pos) {
        this.cancelMultiTap();
        if (pos > this.size) {
            pos = this.size;
        }

        if (pos < 0) {
            pos = 0;
        }

        this.caret = pos;
        this.caretVisible = true;
        this.resetBlinkTimer();
    }

    public final boolean isTimerPending() {
        return this.timerHandle >= 0;
    }

    private boolean isNumeric() {
        // Numeric means digits are allowed and letters, space and other characters are not:
        // constraints 2 or 0x12 qualify, but 3 does not.
        return (2 & this.constraints) != 0 && (13 & this.constraints) == 0;
    }

    private void resetBlinkTimer() {
        Timer.cancel(this.blinkTimer);
        // Scheduled with type 9, which handleEvent turns into a caret toggle. The old handle is
        // cancelled first, so only one blink timer is kept.
        this.blinkTimer = Timer.schedule(300, 9, true);
        Timer.resume(this.blinkTimer);
        this.repaintRegion(this.bounds);
    }

    private void cancelMultiTap() {
        // A handle of -1 marks that no window is open, which isTimerPending and handleEvent test
        // for.
        Timer.cancel(this.timerHandle);
        this.timerHandle = -1;
    }

    public final int getConstraints() {
        return this.constraints;
    }

    public final void setContent(byte[] val) {
        // val must fit the capacity, or indexing past the buffer throws. The caret is placed at
        // the end.
        for (int i = 0; i < val.length; ++i) {
            this.buffer[i] = val[i];
        }

        this.size = this.caret = val.length;
    }

    public final byte[] getContent() {
        // Returns a copy of the first size bytes, so later edits do not change it.
        byte[] res = new byte[this.size];
        System.arraycopy(this.buffer, 0, res, 0, this.size);
        return res;
    }

    public final int getCapacity() {
        return this.buffer.length;
    }

    private void deleteChar() {
        if (this.caret != 0) {
            this.cancelMultiTap();

            // Shifts everything after the caret left over the byte before it and zeroes the freed
            // last slot: abc with caret 2 becomes ac with caret 1. Nothing happens at caret 0.
            for (int i = this.caret - 1; i < this.size - 1; ++i) {
                this.buffer[i] = this.buffer[i + 1];
            }

            this.buffer[--this.size] = 0;
            --this.caret;
            this.caretVisible = true;
            this.resetBlinkTimer();
        }
    }

    private void insertChar(byte ch) {
        if (this.isAllowedChar((byte) 32)) {
            // When the buffer is full, an open multi-tap window is closed and nothing is inserted.
            if (this.size == this.buffer.length) {
                if (this.timerHandle >= 0) {
                    EventDispatcher.postEvent(10);
                    this.cancelMultiTap();
                }
            } else {
                if (this.upperCase) {
                    ch = ByteArrays.toUpper((byte) 32);
                }

                ++this.size;

                for (int i = this.size - 1; i > this.caret; --i) {
                    this.buffer[i] = this.buffer[i - 1];
                }

                this.buffer[this.caret++] = ch;
                this.caretVisible = true;
                this.resetBlinkTimer();
            }
        }

    }

    private String filterAllowed(String str) {
        String res = "";
        int len = str.length();

        for (int i = 0; i < len; ++i) {
            byte ch = (byte) str.charAt(i);
            if (this.isAllowedChar(ch)) {
                res = res + (char) ch;
            }
        }

        return res;
    }

    private boolean isAllowedChar(byte ch) {
        return (this.constraints & 2) != 0 && ByteArrays.isDigit(ch)
                || (this.constraints & 1) != 0 && ByteArrays.isAlpha(ch)
                || (this.constraints & 8) != 0 && !ByteArrays.isAlpha(ch) && !ByteArrays.isDigit(ch)
                || (this.constraints & 4) != 0 && ch == 32;
    }

    public final void paint(Graphics g) {
        this.paintBorder(g);
        this.paintCaret(g);
        this.paintText(g);
    }

    protected void paintText(Graphics g) {
        BitmapFont.drawTextRange(this.buffer, 0, this.size, this.bounds.x, this.bounds.y, g, this.font);
    }

    protected void paintBorder(Graphics g) {
        // paint calls this first, so the clip set here to the bounds also limits the caret and
        // text drawn after it.
        g.setClip(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        g.setColor(0);
        // drawRect covers width+1 by height+1 pixels, so subtracting one keeps the outline inside
        // the bounds.
        g.drawRect(this.bounds.x, this.bounds.y, this.bounds.width - 1, this.bounds.height - 1);
    }

    protected void paintCaret(Graphics g) {
        if (this.caretVisible) {
            g.setColor(0);
            // The caret x is the pixel width of the text before it, and the caret is drawn as a
            // 2-pixel bar of full height.
            int offset = BitmapFont.rangeWidth(this.buffer, 0, this.caret, this.font);
            g.fillRect(this.bounds.x + offset, this.bounds.y, 2, this.bounds.height);
        }

    }

    public final void dispose() {
        // Unregisters the five types added in the constructor and then cancels both timers.
        this.removeFromList(0);
        this.removeFromList(23);
        this.removeFromList(9);
        this.removeFromList(10);
        this.removeFromList(11);
        Timer.cancel(this.blinkTimer);
        this.blinkTimer = -1;
        this.cancelMultiTap();
    }
}
