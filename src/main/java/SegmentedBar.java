/*
 * Draws a T9 text field as a row of fixed-width character cells, each underlined, with the caret
 * as a filled block over one cell. Cell width is the font-3 width of 'T'. Constraint bit 1 widens
 * the gaps to fit 'W' and adds one extra cell width, and bit 2 right-aligns the content and pins
 * the caret to the last cell.
 */
import javax.microedition.lcdui.Graphics;

final class SegmentedBar extends T9TextField {
    private int cellWidth;
    private int gap;
    private int color;

    public SegmentedBar(Rect r, int maxLen, int constraints) {
        super(r, (byte) 3, maxLen, constraints);
        cellWidth = BitmapFont.charWidth('T',3);
        if((getConstraints() & 1) != 0) {
            int diff = BitmapFont.charWidth('W',3) - cellWidth;
            // Rounds the difference up to an even gap: a difference of 3 gives 4.
            gap = diff + diff % 2;
        } else
            gap = BitmapFont.LETTER_SPACING[3] << 1;
        this.bounds.height = BitmapFont.lineHeight(3);
        // One leading gap plus a cell and a gap per character: capacity 4, cell 6 and gap 2 give
        // 34.
        this.bounds.width = gap + (gap + cellWidth) * getCapacity();
        if((getConstraints() & 1) != 0)
            this.bounds.width += cellWidth;
        color = 0x16238C;
    }

    public final void setLocation(int x, int y) {
        super.setPosition(x, y);
    }

    public final void paintBorder(Graphics g) {
        g.setColor(color);
        int count = getCapacity();
        int left = this.bounds.x + gap;
        for(int index = 0; index < count; index++)
            g.fillRect(left + index * (cellWidth + gap), this.bounds.y + this.bounds.height - 1, cellWidth, 1);

    }

    public final void paintCaret(Graphics g) {
        g.setColor(0x7EA532);
        int width = cellWidth;
        int pos = this.caret;
        int xpos;
        // When a timer is pending or the field is full, the caret stays on the last typed cell,
        // pos - 1.
        if((getConstraints() & 2) != 0)
            xpos = this.bounds.x + gap + (getCapacity() - 1) * (width + gap);
        else if(isTimerPending() || pos == getCapacity())
            xpos = this.bounds.x + gap + (pos - 1) * (width + gap);
        else
            xpos = this.bounds.x + gap + pos * (width + gap);
        g.fillRect(xpos, this.bounds.y, width, this.bounds.height - 1);
    }

    public final void paintText(Graphics g) {
        byte[] digits = getContent();
        int xpos;
        xpos = this.bounds.x + gap;
        if((getConstraints() & 2) != 0)
            xpos += (cellWidth + gap) * (getCapacity() - size);
        for(int idx = 0; idx < size; idx++) {
            char glyph = (char) digits[idx];
            int glyphWidth = BitmapFont.charWidth(glyph, font);
            // Each glyph is centred in its cell by half the difference between cell and glyph
            // width.
            BitmapFont.drawGlyph(glyph, xpos + idx * (cellWidth + gap) + (cellWidth - glyphWidth >> 1), this.bounds.y, g, font);
        }

    }
}
