/*
 * Mutable integer rectangle with top-left x and y plus width and height, used for layout, clipping
 * and graphics clip regions; apart from copy and the query methods, each method changes this
 * instance in place.
 */
import javax.microedition.lcdui.Graphics;

public final class Rect {
    int x;
    int y;
    int width;
    int height;

    public Rect(int x, int y, int width, int height) {
        this.y = y;
        this.x = x;
        this.width = width;
        this.height = height;

    }

    public Rect(Rect rect) {
        y = rect.y;
        x = rect.x;
        width = rect.width;
        height = rect.height;
    }

    public final Rect copy() {
        return new Rect(this);
    }

    public final void translate(int dx, int dy) {
        if(dx != 0)
            x += dx;
        if(dy != 0)
            y += dy;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void expand(int width, int height) {
        this.width += width;
        this.height += height;

    }


    /**
     * A negative size is ignored, so passing -1 leaves that dimension unchanged.
     */
    public final void setSize(int width, int height) {
        if(width >= 0)
            this.width = width;
        if(height >= 0)
            this.height = height;
    }

    public final int right() {
        return x + width;
    }

    public final int bottom() {
        return y + height;
    }

    /**
     * A bottom above the top is ignored, so height does not become negative here.
     */
    public final void setBottom(int y) {
        if(y < this.y)
            return;
        else {
            height = y - this.y;
            return;
        }
    }

    /**
     * Clips this rect to be within the bounds of the given other rect.
     * Returns whether a non-empty area remains.
     */
    public final boolean clipTo(Rect clip) {
        // Edges move inward: this (0,0,10,10) clipped to (5,5,20,20) becomes (5,5,5,5) and returns
        // true. Negative sizes are clamped to 0, and a null clip returns false without any change.
        if(clip == null)
            return false;
        if(y < clip.y) {
            height -= clip.y - y;
            y = clip.y;
        }
        if(x < clip.x) {
            width -= clip.x - x;
            x = clip.x;
        }
        if(y + height > clip.y + clip.height)
            height = (clip.y + clip.height) - y;
        if(x + width > clip.x + clip.width)
            width = (clip.x + clip.width) - x;

        if(height < 0)
            height = 0;
        if(width < 0)
            width = 0;
        if(width * height != 0)
            return true;
        else
            return false;
    }

    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Edges are half-open: rects that only touch, such as x 0 to 10 and x 10 to 20, do not
     * intersect.
     */
    public final boolean intersects(Rect rect) {
        if(y + height <= rect.y || y >= rect.y + rect.height || x + width <= rect.x || x >= rect.x + rect.width)
            return false;
        else
            return true;
    }

    public final boolean isOnScreen() {
        // Tests against a fixed 240 by 320 area at the origin.
        if(y + height <= 0 || y >= 320 || x + width <= 0 || x >= 240)
            return false;
        else
            return true;
    }

    /**
     * Grows to the union of both rects: top and left move out first while the far edges stay put,
     * then bottom and right are extended.
     */
    public final void expandTo(Rect rect) {
        if(y > rect.y) {
            height += y - rect.y;
            y = rect.y;
        }
        if(x > rect.x) {
            width += x - rect.x;
            x = rect.x;
        }
        if(bottom() < rect.bottom())
            setBottom(rect.bottom());
        if(right() < rect.right())
            if(rect.right() >= x)
                width = rect.right() - x;
    }

    /**
     * Sets the Graphics clip region to match this rect.
     */
    public final void setClip(Graphics g) {
        g.setClip(x, y, width, height);
    }

    /**
     * Uses / 2, which rounds toward zero, so when this rect is wider than the other the result can
     * differ by one from the >> 1 in alignTo; the boolean is not read.
     */
    public final void centerHorizontally(Rect rect, boolean unused) {
        x = rect.x + ((rect.width - width) / 2);
    }

    public final void centerVertically(Rect rect, boolean unused) {
        y = rect.y + ((rect.height - height) / 2);
    }

    public final void center(Rect rect) {
        centerHorizontally(rect, false);
        centerVertically(rect, false);
    }

    /**
     * Aligns this rect within the given parent rect.
     * Bits: 1 left, 4 right, 0x10 horizontal centre; 2 top, 8 bottom, 0x20 vertical centre.
     */
    public final void alignTo(Rect parent, int alignment) {
        // Alignment 48 (0x10 | 0x20) centres both ways: a 10-wide rect in a 31-wide parent at x 0
        // gets x 10. When several bits are set, left or right wins over centring, and top or
        // bottom wins over vertical centring.
        if((alignment & 1) != 0)
            x = parent.x;
        else if((alignment & 4) != 0)
            x = (parent.x + parent.width) - width;
        else if((alignment & 0x10) != 0)
            x = parent.x + ((parent.width - width) >> 1);

        if((alignment & 2) != 0)
            y = parent.y;
        else if((alignment & 8) != 0)
            y = (parent.y + parent.height) - height;
        else if((alignment & 0x20) != 0)
            y = parent.y + ((parent.height - height) >> 1);
    }
}
