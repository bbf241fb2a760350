/*
 * Loads bit-packed glyph tables into two font slots, measures byte strings with them, splits text
 * into line-break offsets and draws glyphs as regions cut from a font image. loadFontData must run
 * for a font's slot before any measuring or drawing, because findGlyph reads that slot's
 * Hashtable. Font numbers map to slots through the slot array, so fonts sharing a slot share
 * glyphs and line height. Each stored glyph is a byte array holding a part count, a width, two
 * signed offsets and five packed bytes per image part, which drawGlyph unpacks bit by bit.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	/**
	 * Image ids for Cleanup.getImage, indexed by font number like slot and LETTER_SPACING, so the
	 * three arrays stay the same length.
	 */
	public final static int[] FONT_IMAGES = { 3, 16777219, 33554435, 29, 16777245 };
	/**
	 * Fonts 0 to 2 use slot 0 and fonts 3 and 4 use slot 1.
	 */
	private static byte[] slot = { 0, 0, 0, 1, 1 };
	private static int[] heights = new int[2];
	private static Hashtable[] glyphIndex = new Hashtable[2];
	static final byte[] LETTER_SPACING = { 0, 0, 0, 1, 1 };
	/**
	 * Per slot and glyph index: parts, width, offsetX, offsetY, then parts * 5 packed bytes.
	 */
	private static byte[][][] glyphs = new byte[2][][];

	static boolean loadFontData(byte[] data, int font, int reserved) {
		// A filled slot is kept, so a second font sharing it does not reload and its data is not
		// read.
		if (glyphIndex[slot[font]] != null)
			return true;
		int pos = 0;
		// The header is the glyph count byte, then the line height byte.
		byte count = data[pos];
		pos++;
		glyphIndex[slot[font]] = new Hashtable(count);
		glyphs[slot[font]] = new byte[count][];
		heights[slot[font]] = data[pos];
		pos++;
		for (int glyph = 0; glyph < count; glyph++) {
			int offsetX = 0;
			int offsetY = 0;
			int width;
			int parts;
			// The first bit picks the record format: set gives a 3-byte header (7-bit width, two
			// 5-bit signed offsets, 6-bit part count); clear gives a 2-byte header (9-bit width,
			// 6-bit part count) with zero offsets.
			if (BitUtil.readBits(1, data, pos << 3, false) > 0) {
				width = BitUtil.readBits(7, data, (pos << 3) + 1, false);
				// 5-bit two's complement: raw 20 becomes 20 - 32 = -12, while raw 15 stays 15.
				if ((offsetX = BitUtil.readBits(5, data, (pos << 3) + 8, false)) > 15)
					offsetX -= 32;
				if ((offsetY = BitUtil.readBits(5, data, (pos << 3) + 13, false)) > 15)
					offsetY -= 32;
				parts = BitUtil.readBits(6, data, (pos << 3) + 18, false);
				pos += 3;
			} else {
				width = BitUtil.readBits(9, data, (pos << 3) + 1, false);
				parts = BitUtil.readBits(6, data, (pos << 3) + 10, false);
				pos += 2;
			}
			// The character code is a big-endian 16-bit value, with negative bytes lifted into
			// 0..255 before combining.
			int code = 0;
			if (data[pos] > 0)
				code += data[pos] << 8;
			else
				code += data[pos] + 256 << 8;
			if (data[pos + 1] >= 0)
				code += data[pos + 1];
			else
				code += data[pos + 1] + 256;
			pos += 2;
			glyphIndex[slot[font]].put(new Character((char) code), new Integer(glyph));
			// each glyph part takes 5 bytes (40 bits)
			glyphs[slot[font]][glyph] = new byte[4 + parts * 5];
			glyphs[slot[font]][glyph][0] = (byte) parts;
			glyphs[slot[font]][glyph][1] = (byte) width;
			glyphs[slot[font]][glyph][2] = (byte) offsetX;
			glyphs[slot[font]][glyph][3] = (byte) offsetY;
			// Part data is copied unchanged; drawGlyph decodes it from bit 32, just past the four
			// header bytes.
			System.arraycopy(data, pos, glyphs[slot[font]][glyph], 4, parts * 5);
			pos += parts * 5;
		}
		return true;
	}

	private static int findGlyph(char c, int font) {
		Integer glyph;
		// -1 means no glyph, and callers then fall back to a fixed 5-pixel advance.
		if ((glyph = (Integer) glyphIndex[slot[font]].get(new Character(c))) == null)
			return -1;
		return glyph.intValue();
	}

	static int charWidth(char c, int font) {
		int index = findGlyph(c, font);
		if (index == -1)
			return 5;
		return glyphs[slot[font]][index][1];
	}

	static int textWidth(byte[] text, int font) {
		return rangeWidth(text, 0, text.length, font);
	}

	/**
	 * Sums the advance of each byte in [start, end): width, plus any negative offsetX and offsetY,
	 * plus the font's letter spacing. Unknown characters add 5, except a newline, which adds
	 * nothing.
	 */
	static int rangeWidth(byte[] text, int start, int end, int font) {
		int width = 0;
		for (; start < end; start++) {
			char c;
			int index;
			if ((index = findGlyph(c = byteToChar(text, start), font)) == -1) {
				if (c != '\n')
					width += 5;
			} else {
				width += glyphs[slot[font]][index][1];
				if (glyphs[slot[font]][index][2] < 0)
					width += glyphs[slot[font]][index][2];
				if (glyphs[slot[font]][index][3] < 0)
					width += glyphs[slot[font]][index][3];
				width += LETTER_SPACING[font];
			}
		}
		return width;
	}

	static int lineHeight(int font) {
		return heights[slot[font]];
	}

	/**
	 * Returns offsets where lines start and end; the first entry is always 0 and each neighbouring
	 * pair bounds one line. Widths are only tested at spaces, newlines and the last byte. An
	 * over-wide line breaks at the last space after the previous break, or, with none, at the
	 * longest prefix narrower than width; pos is then moved back so the loop rescans from the new
	 * break.
	 */
	public static int[] wrapLines(byte[] text, int width, int font) {
		int length = text.length;
		// There are at most one break per character plus the start and end.
		int[] breaks = new int[length + 2];
		int count = 0;
		count++;
		breaks[0] = 0;
		int lastSpace = 0;
		for (int pos = -1; ++pos < length;) {
			char c;
			if ((c = byteToChar(text, pos)) == '\n' || c == ' ') {
				if (rangeWidth(text, breaks[count - 1], pos, font) > width) {
					if (lastSpace > breaks[count - 1]) {
						breaks[count++] = lastSpace;
						// One before the break, so the loop's ++pos resumes at the space itself.
						pos = lastSpace - 1;
					} else {
						for (pos = breaks[count - 1] + 1; rangeWidth(text, breaks[count - 1], pos,
								font) < width; pos++) {
                            /* empty */
                        }
						// The scan stops at the first prefix that reaches width, so stepping back
						// one keeps the last position that still fits; the second decrement lets
						// ++pos resume there.
						pos--;
						breaks[count++] = pos;
						pos--;
					}
				} else if (c == '\n')
					breaks[count++] = pos;
				if (c == ' ')
					lastSpace = pos;
			}
			// The last byte closes the final line, at length if the rest fits.
			if (pos == length - 1) {
				if (rangeWidth(text, breaks[count - 1], length, font) > width) {
					if (lastSpace > breaks[count - 1]) {
						breaks[count++] = lastSpace;
						pos = lastSpace - 1;
					} else {
						for (pos = breaks[count - 1] + 1; rangeWidth(text, breaks[count - 1], pos,
								font) < width; pos++) {
                            /* empty */
                        }
						pos--;
						breaks[count++] = pos;
						pos--;
					}
				} else
					breaks[count++] = length;
			}
		}
		int[] result = new int[count];
		System.arraycopy(breaks, 0, result, 0, count);
		return result;
	}

	/**
	 * Bytes are read as unsigned: -23 becomes char 233.
	 */
	private static char byteToChar(byte[] text, int index) {
		if (text[index] < 0)
			return (char) (text[index] + 256);
		return (char) text[index];
	}

	public static void drawGlyph(char c, int x, int y, Graphics graphics, int font) {
		int index;
		// A missing glyph is drawn as a 4-pixel-wide filled bar the height of a line.
		if ((index = findGlyph(c, font)) < 0) {
			graphics.setColor(16711680);
			graphics.fillRect(x, y, 4, lineHeight(font));
		} else {
			Image image = Cleanup.getImage(FONT_IMAGES[font]);
			for (int part = -1; ++part < glyphs[slot[font]][index][0];) {
				// Each part is 40 bits after the 32-bit header: 10-bit source x and y, 5-bit width
				// and height stored minus one, then 5-bit destination offsets. Part 1 starts at
				// bit 72.
				int bit = part * 40 + 32;
				int srcX = BitUtil.readBits(10, glyphs[slot[font]][index], bit, false);
				int srcY = BitUtil.readBits(10, glyphs[slot[font]][index], bit + 10, false);
				int partWidth = BitUtil.readBits(5, glyphs[slot[font]][index], bit + 20, false) + 1;
				int partHeight = BitUtil.readBits(5, glyphs[slot[font]][index], bit + 25, false) + 1;
				int destX = x + BitUtil.readBits(5, glyphs[slot[font]][index], bit + 30, false);
				int destY = y + BitUtil.readBits(5, glyphs[slot[font]][index], bit + 35, false);
				graphics.drawRegion(image, srcX, srcY, partWidth, partHeight, 0, destX, destY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	static void drawText(byte[] text, int x, int y, Graphics graphics, int font) {
		drawTextRange(text, 0, text.length, x, y, graphics, font);
	}

	static void drawTextRange(byte[] text, int start, int end, int x, int y, Graphics graphics, int font) {
		// Without the font image, the word null is drawn with the device font instead.
		if (Cleanup.getImage(FONT_IMAGES[font]) == null) {
			graphics.drawString("null", x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			for (int offset = 0, pos = start - 1; ++pos < end;) {
				char c;
				if ((c = byteToChar(text, pos)) != '\n') {
					int index;
					if ((index = findGlyph(c, font)) == -1) {
						drawGlyph(c, x + offset, y, graphics, font);
						offset += 5;
					} else {
						// A negative offsetX pulls the pen left before the glyph, except on the
						// first one, so drawing starts at x.
						if (glyphs[slot[font]][index][2] < 0 && pos != start)
							offset += glyphs[slot[font]][index][2];
						drawGlyph(c, x + offset, y, graphics, font);
						offset += glyphs[slot[font]][index][1];
						if (glyphs[slot[font]][index][3] < 0)
							offset += glyphs[slot[font]][index][3];
						offset += LETTER_SPACING[font];
					}
				}
			}
		}
	}
}
