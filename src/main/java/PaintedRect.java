/*
 * Draws a rectangle in one of ten styles (0 to 9) chosen by style, with color1 as the main colour
 * and color2 as the second colour for frames, stripes and gradients. The value 16711935 serves as
 * "no colour" throughout: a colour equal to it is never set on the Graphics, and when both colours
 * equal it paint draws nothing. Bounds live in the inherited Sprite bounds. setColor and setStyle
 * request a repaint, while changing bounds only clears dirty.
 */
import javax.microedition.lcdui.Graphics;

// Colored rectangle with flexible gradient and fill styles. Supports solid, hollow, rounded and pattern fills.
public final class PaintedRect extends Sprite {
    int color1;
    int color2;
    /**
     * Frame thickness for style 5, gap between stripes for style 6, and strip width for gradients
     * 8 and 9.
     */
    int lineWidth;
    /**
     * Arc size for rounded styles, where a negative value means derive it from the height; style 6
     * also uses it as the stripe height.
     */
    int arcSize;
    private byte style;

    public PaintedRect(int x, int y, int width, int height, int color1) {
        super(new Rect(x, y, width, height));
        lineWidth = 3;
        arcSize = -1;
        style = 0;
        kind = 4;
        setBounds(x, y, width, height, color1);
    }

    public PaintedRect(int x, int y, int width, int height, int color1, int color2) {
        super(new Rect(x, y, width, height));
        lineWidth = 3;
        arcSize = -1;
        style = 0;
        kind = 4;
        setBoundsAndColors(x, y, width, height, color1, color2);
    }

    public final boolean setBounds(int x, int y, int width, int height, int color1) {
        // The single-colour form sets color2 to the no-colour value.
        return setBoundsAndColors(x, y, width, height, color1, 16711935);
    }

    /**
     * Returns true only when the bounds actually changed; the colours are always overwritten.
     */
    private boolean setBoundsAndColors(int x, int y, int width, int height, int color1, int color2) {
        boolean boundsChanged = false;
        // Setting bounds clears the dirty marker but does not call requestRepaint, unlike setColor and
        // setStyle.
        dirty = false;

        if (super.bounds.x != x || super.bounds.y != y || super.bounds.width != width || super.bounds.height != height) {
            super.bounds.set(x, y, width, height);
            boundsChanged = true;
        }

        setColors(color1, color2);
        return boundsChanged;
    }

    public final void setColors(int color1, int color2) {
        this.color1 = color1;
        this.color2 = color2;
    }

    public final void setColor(int color) {
        color1 = color;
        color2 = 16711935;
        requestRepaint();
    }

    public final void setStyle(byte style) {
        this.style = style;
        requestRepaint();
    }

    public final void handleEvent(int event, int arg) {
    }

    public final void paint(Graphics g) {
        int cornerRadius;

        if (color1 == 16711935 && color2 == 16711935) {
            return;
        }

        // If color1 is the no-colour value, the styles below draw in whatever colour the Graphics
        // already holds.
        if (color1 != 16711935) {
            g.setColor(color1);
        }

        if (style == 0) {
            g.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
            return;
        }

        if (style == 1) {
            // Width and height minus 1 keep the outline inside the bounds, since drawRect covers
            // one extra pixel.
            g.drawRect(super.bounds.x, super.bounds.y, super.bounds.width - 1, super.bounds.height - 1);
            return;
        }

        if (style == 2) {
            // The default arc is 6/16 of the height: height 32 gives 192 >> 4 = 12.
            cornerRadius = (arcSize >= 0) ? arcSize : super.bounds.height * 6 >> 4;
            g.fillRoundRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height, cornerRadius, cornerRadius);
            g.drawRoundRect(0, 0, 0, 0, 0, 0);
            return;
        }

        if (style == 3) {
            cornerRadius = (arcSize >= 0) ? arcSize : super.bounds.height * 6 >> 4;
            g.drawRoundRect(super.bounds.x, super.bounds.y, super.bounds.width - 1, super.bounds.height - 1, cornerRadius, cornerRadius);
            g.drawRoundRect(0, 0, 0, 0, 0, 0);
            return;
        }

        if (style == 4) {
            g.setClip(g.getClipX(), g.getClipY(), g.getClipWidth() - 1, g.getClipHeight() - 1);
            int endX = super.bounds.right();
            int endY = super.bounds.bottom();

            for (int x = super.bounds.x - super.bounds.height; x < endX; x += 2) {
                g.drawLine(x, super.bounds.y, x + super.bounds.height, endY);
            }

            g.setClip(g.getClipX(), g.getClipY(), g.getClipWidth() + 1, g.getClipHeight() + 1);
            return;
        }

        if (style == 6) {
            // Fills the whole clip, not just the bounds, then lays bands of height arcSize every
            // lineWidth + arcSize pixels, aligned to bounds.y.
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            g.setColor(color2);
            // First band start: with bounds.y 10, lineWidth 3, arcSize 2 and clip top 21, (21 - 10
            // + 3) / 5 * 5 = 10, so bands begin at y 20 and the band covering 21 is drawn.
            int startY = super.bounds.y + (g.getClipY() - super.bounds.y + lineWidth) / (lineWidth + arcSize) * (lineWidth + arcSize);
            int endY = g.getClipY() + g.getClipHeight();

            for (int y = startY; y < endY; y += lineWidth + arcSize) {
                g.fillRect(super.bounds.x, y, super.bounds.width, arcSize);
            }

            return;
        }

        // Framed box, with color2 forming a border lineWidth thick and color1 filling the inside.
        // With both colours set, color2 fills everything and color1 then overwrites the interior;
        // with only color2, four strips draw just the border. Width 20 and lineWidth 3 leave an
        // inner fill 14 wide.
        if (style == 5) {
            if (color2 != 16711935) {
                g.setColor(color2);

                if (color1 != 16711935) {
                    g.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
                } else {
                    g.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, lineWidth);
                    g.fillRect(super.bounds.x, super.bounds.y + lineWidth, lineWidth, super.bounds.height - (lineWidth << 1));
                    g.fillRect(super.bounds.x + super.bounds.width - lineWidth, super.bounds.y + lineWidth, lineWidth, super.bounds.height - (lineWidth << 1));
                    g.fillRect(super.bounds.x, super.bounds.y + super.bounds.height - lineWidth, super.bounds.width, lineWidth);
                }
            }

            if (color1 != 16711935) {
                g.setColor(color1);
                g.fillRect(super.bounds.x + lineWidth, super.bounds.y + lineWidth, super.bounds.width - (lineWidth << 1), super.bounds.height - (lineWidth << 1));
            }

            return;
        }

        if (style == 7) {
            // Double frame: color1 draws the inner pair of outlines at insets 2 and 3, and color2
            // the outer pair at insets 0 and 1.
            g.drawRect(super.bounds.x + 2, super.bounds.y + 2, super.bounds.width - 5, super.bounds.height - 5);
            g.drawRect(super.bounds.x + 3, super.bounds.y + 3, super.bounds.width - 7, super.bounds.height - 7);

            if (color2 != 16711935) {
                g.setColor(color2);
                g.drawRect(super.bounds.x, super.bounds.y, super.bounds.width - 1, super.bounds.height - 1);
                g.drawRect(super.bounds.x + 1, super.bounds.y + 1, super.bounds.width - 3, super.bounds.height - 3);
            }

            return;
        }

        if (style == 8 || style == 9) {
            // Per-channel differences; the alpha byte comes from a signed shift, so it can be
            // negative.
            int alphaFactor = (color2 >> 24) - (color1 >> 24);
            int redFactor = (color2 >> 16 & 0xFF) - (color1 >> 16 & 0xFF);
            int greenFactor = (color2 >> 8 & 0xFF) - (color1 >> 8 & 0xFF);
            int blueFactor = (color2 & 0xFF) - (color1 & 0xFF);
            int endX = super.bounds.right();
            int endY = super.bounds.bottom();
            int totalSize = (style == 8) ? super.bounds.width : super.bounds.height;

            // Each strip gets color1 plus the channel difference scaled by offset / totalSize.
            // Going from black to pure blue over width 100, offset 50 gets blue 255 * 50 / 100 =
            // 127. A rect of zero size draws no strips.
            for (int offset = 0; offset < totalSize; offset += lineWidth) {
                int currentColor = (color1 >> 24) + alphaFactor * offset / totalSize << 24
                        | (color1 >> 16 & 0xFF) + redFactor * offset / totalSize << 16
                        | (color1 >> 8 & 0xFF) + greenFactor * offset / totalSize << 8
                        | (color1 & 0xFF) + blueFactor * offset / totalSize;
                g.setColor(currentColor);

                if (lineWidth == 1) {
                    if (style == 8) {
                        g.drawLine(super.bounds.x + offset, super.bounds.y, super.bounds.x + offset, endY);
                    } else {
                        g.drawLine(super.bounds.x, super.bounds.y + offset, endX, super.bounds.y + offset);
                    }
                } else if (style == 8) {
                    // The last strip is trimmed to the bounds: width 25 with lineWidth 10 gives
                    // strips at 0, 10 and 20, the last one 5 wide.
                    g.fillRect(super.bounds.x + offset, super.bounds.y, (offset + lineWidth > super.bounds.width) ? super.bounds.width - offset : lineWidth, super.bounds.height);
                } else {
                    g.fillRect(super.bounds.x, super.bounds.y + offset, super.bounds.width, (offset + lineWidth > super.bounds.height) ? super.bounds.height - offset : lineWidth);
                }
            }
        }
    }

    /**
     * Debug text with the identity hash, class, both colours and bounds.
     */
    public final String toString() {
        return new StringBuffer()
                .append("adr: ")
                .append(hashCode())
                .append("; type: ")
                .append(getClass())
                .append("; color1: ")
                .append(color1)
                .append("; color2: ")
                .append(color2)
                .append("; bounds: ")
                .append(super.bounds)
                .toString();
    }

    public final void dispose() {
    }
}
