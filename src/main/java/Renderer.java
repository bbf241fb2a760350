/*
 * Turns a packed image layout back into standard PNG bytes and draws or flattens framed images
 * built from it. rebuildPng reads a flags byte, an optional palette count and two 16-bit sizes,
 * then length-prefixed chunks with no type or CRC. It keeps one palette, the transparency chunk
 * and the image data chunk, and adds the signature, header, types, CRCs and end chunk. With a
 * nonzero transform it inflates the image data and stores it again flipped or rotated, as
 * uncompressed deflate blocks. Frame records of 64 bits, read by drawFrames, drawPixels and
 * decodeWithMask, place clipped source rectangles with a transform. The inflater keeps its input
 * position, bit buffer and output bounds in static fields, which rebuildPng sets before each use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class Renderer {
	/**
	 * Written at the start of every rebuilt image, and skipped when decodeWithMask walks chunks.
	 */
	private static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };

	/**
	 * Filled once by the static block at the bottom and used for every chunk CRC in rebuildPng.
	 */
	private static final int[] crcTable = new int[256];

	/**
	 * Inflater input window: bytes are read from inputPos, and decodeSymbol returns -1 once it
	 * reaches inputLimit.
	 */
	private static int inputLimit = 0;

	private static int inputPos = 0;

	/**
	 * Bits not yet consumed, lowest bit first, plus how many are valid; readBits and decodeSymbol
	 * both update these, so they must stay in step.
	 */
	private static int bitBuffer = 0;

	private static int bitCount = 0;

	/**
	 * Output bounds in dec: inflateCodes returns 1 rather than write past outputLimit, and
	 * distances are checked against outputPos.
	 */
	private static int outputLimit = 0;

	private static int outputPos = 0;

	/**
	 * Fixed-code tables are built on the first fixed block, then kept in the four static arrays
	 * below for every later call.
	 */
	private static boolean fixedTablesPending = true;

	/**
	 * Per-length code counts (lengths 0 to 15) and symbols sorted by code, as buildHuffman fills
	 * them.
	 */
	private static short[] litLenCounts;

	private static short[] litLenSymbols;

	private static short[] distCounts;

	private static short[] distSymbols;

	/**
	 * True when bit 1 of the flags byte is set, the bit that marks chunk index 1 as present for
	 * findChunk and rebuildPng.
	 */
	public static final boolean hasFrameTable(byte[] data) {
		return (data[0] & 2) != 0;
	}

	/**
	 * Returns the records stored in chunk index 1, or null when the flags say that chunk is
	 * absent.
	 */
	public static byte[][] readBlocks(byte[] data, int offset, int len) {
		byte[][] blocks = null;

		if (!((data[0] & 2) != 0)) {
			return null;
		}
		// findChunk returns the chunk's length field; adding 4 lands on its first data byte, the
		// record count.
		int i = findChunk(data, 0, len, 1) + 4;
		int count = data[i++];
		blocks = new byte[count][];
		for (int block = 0; block < count; block++) {
			// Each record is 4 bytes plus 8 per unit of its own first byte, so a first byte of 3
			// gives a 28-byte record.
			int blockLen = 4 + (data[i] << 3);
			blocks[block] = new byte[blockLen];
			for (int j = i; j < i + blockLen; j++) {
				blocks[block][j - i] = data[j];
			}
			i += blockLen;
		}
		return blocks;
	}

	/**
	 * Maps a 4-bit transform code from a frame record to the 0 to 7 value passed to drawRegion and
	 * used by decodeWithMask's destination formulas; unlisted codes, and code 3, give 0.
	 */
	public static int mapTransform(int tType) {
		switch (tType) {
			case 1:
				return 1;
			case 3:
				return 0;
			case 4:
				return 6;
			case 6:
				return 7;
			case 9:
				return 3;
			case 11:
				return 2;
			case 12:
				return 4;
			case 14:
				return 5;
			default:
				return 0;
		}
	}

	/**
	 * Width is a 12-bit field: all of byte 1 plus the high nibble of byte 2. Bytes 0x01 and 0x23
	 * give 0x012, that is 18.
	 */
	public static final int readWidth(byte[] data) {
		return ((data[1] & 0xFF) << 4) | (data[2] & 0xF0) >> 4;
	}

	/**
	 * Height is the low nibble of byte 2 plus all of byte 3, so 0x23 and 0x45 give 0x345, that is
	 * 837.
	 */
	public static final int readHeight(byte[] data) {
		return ((data[2] & 0xF) << 8) | (data[3] & 0xFF);
	}

	/**
	 * Byte 0 holds the frame-record count; drawFrames, drawPixels and decodeWithMask read it the
	 * same way.
	 */
	public static final int readFrameCount(byte[] data) {
		return data[0];
	}

	/**
	 * Draws each frame record as a region of src, offset from x and y, with its transform code
	 * mapped for drawRegion.
	 */
	public static void drawFrames(Graphics g, Image src, byte[] data, int x, int y) {
		// Records start after the 4 header bytes, at bit 32, and each spans 64 bits: six 10-bit
		// fields, then a 4-bit transform.
		int idx = 32;
		int count = data[0];
		for (int i = 0; i < count; i++) {
			int x0 = BitUtil.readBits(10, data, idx, true);
			idx += 10;
			int y0 = BitUtil.readBits(10, data, idx, true);
			idx += 10;
			int x1 = BitUtil.readBits(10, data, idx, true);
			idx += 10;
			int y1 = BitUtil.readBits(10, data, idx, true);
			idx += 10;
			int dx = BitUtil.readBits(10, data, idx, true);
			idx += 10;
			int dy = BitUtil.readBits(10, data, idx, true);
			idx += 10;
			int t = BitUtil.readBits(4, data, idx, false);
			idx += 4;
			// Corner coordinates are inclusive, so x0 = 3 and x1 = 10 give a width of 8.
			int clipW = x1 - x0 + 1;
			int clipH = y1 - y0 + 1;
			int transform = mapTransform(t);
			// The anchor makes dx and dy place the region's top-left corner.
			g.drawRegion(src, x0, y0, clipW, clipH, transform, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Same record walk as drawFrames, but draws straight from an ARGB array whose rows are width
	 * ints long, with alpha honoured.
	 */
	public static void drawPixels(Graphics g, int[] pixels, int width, byte[] data, int x, int y) {
		int idx = 32;
		int count = data[0];
		for (int i = 0; i < count; i++) {
			int x0 = BitUtil.readBits(10, data, idx, true);
			idx += 10;
			int y0 = BitUtil.readBits(10, data, idx, true);
			idx += 10;
			int x1 = BitUtil.readBits(10, data, idx, true);
			idx += 10;
			int y1 = BitUtil.readBits(10, data, idx, true);
			idx += 10;
			int dx = BitUtil.readBits(10, data, idx, true);
			idx += 10;
			int dy = BitUtil.readBits(10, data, idx, true);
			// Advancing 14 steps over dy and the 4-bit transform field, keeping each record at 64
			// bits.
			idx += 14;
			// The start offset y0 * width + x0 selects the top-left source pixel, and width is the
			// scan length.
			g.drawRGB(pixels, y0 * width + x0, width, x + dx, y + dy, x1 - x0 + 1, y1 - y0 + 1, true);
		}
	}

	/**
	 * Record index starts at bit 32 + 64 * index; bit 60 within it is the 4-bit transform field,
	 * read unsigned.
	 */
	public static final int readFrameValue(byte[] data, int index) {
		return readSignedBits(4, data, 32 + (index << 6) + 60, false);
	}

	/**
	 * Bit 6 of the flags byte marks chunk index 6, the chunk that extractBlock copies out.
	 */
	public static final boolean hasTrailer(byte[] data) {
		return (data[0] & 64) != 0;
	}

	/**
	 * Copies out the data of chunk index 6, which follows its 4-byte length field.
	 */
	public static byte[] extractBlock(byte[] data, int offset, int len) {
		int i = findChunk(data, 0, len, 6);
		byte[] out = new byte[BitUtil.readInt(data, i, true)];
		System.arraycopy(data, i + 4, out, 0, out.length);
		return out;
	}

	/**
	 * Rebuilds the PNG bytes with no transform and lets the platform decode them.
	 */
	public static Image createImage(byte[] data, int length, int paletteIndex) {
		return decodeImage(data, 0, length, paletteIndex, 0);
	}

	private static Image decodeImage(byte[] data, int offset, int length, int paletteIndex, int transform) {
		Image img = null;
		byte[] png;
		// rebuildPng returns null when its size check fails, and Image.createImage errors are
		// printed; both cases yield null.
		if ((png = rebuildPng(data, 0, length, paletteIndex, 0)) != null) {
			try {
				img = Image.createImage(png, 0, png.length);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return img;
	}

	/**
	 * Flattens a rebuilt image to ARGB ints, one per pixel, row by row.
	 */
	public static int[] decodePixels(byte[] src) {
		return decodeWithMask(src, null);
	}

	/**
	 * Reads palette indices straight out of stored (uncompressed) image data, so srcImg must hold
	 * stored blocks, as rebuildPng output with a nonzero transform does. With a mask, composes the
	 * mask's frame records onto a canvas of the mask's size instead.
	 */
	public static int[] decodeWithMask(byte[] srcImg, byte[] mask) {
		int paletteOffset = 0;
		int dataOffset = 0;
		int trnsIdx = -1;

		// Walks the chunks after the signature; each spans its length plus 12 bytes for length,
		// type and CRC. For each of the three compared types, only the last match is remembered.
		for (int i = pngSignature.length; i < srcImg.length; i += BitUtil.readInt(srcImg, i, true) + 12) {
			int chunkType;
			if ((chunkType = BitUtil.readInt(srcImg, i + 4, true)) == 1347179589) {
				paletteOffset = i;
			} else if (chunkType == 1951551059) {
				// Only the first data byte of this chunk is kept, as the palette index to show
				// transparent.
				trnsIdx = srcImg[i + 8];
			} else if (chunkType == 1229209940) {
				dataOffset = i;
			}
		}
		// paletteOffset points at the length field; entries start 8 bytes later, 3 bytes each.
		int paletteSize = BitUtil.readInt(srcImg, paletteOffset, true);
		paletteOffset += 8;
		int[] palette = new int[paletteSize / 3];
		for (int i = 0; i < palette.length; i++) {
			if (trnsIdx == i) {
				// Alpha byte 0 makes this entry fully transparent when drawn with alpha.
				palette[i] = 0xFF00FF;
			} else {
				// Other entries are opaque: alpha 0xFF over the entry's three colour bytes.
				palette[i] = -16777216;
				palette[i] = palette[i] | ((srcImg[paletteOffset + i * 3] & 0xFF) << 16);
				palette[i] = palette[i] | ((srcImg[paletteOffset + i * 3 + 1] & 0xFF) << 8);
				palette[i] = palette[i] | (srcImg[paletteOffset + i * 3 + 2] & 0xFF);
			}
		}
		// Width and height are the first two fields of the header chunk, which directly follows
		// the signature.
		int imgWidth = BitUtil.readInt(srcImg, pngSignature.length + 8, true);
		int imgHeight = BitUtil.readInt(srcImg, pngSignature.length + 12, true);
		// Skips length, type and the 2-byte zlib header, leaving dataOffset on the first
		// stored-block header.
		dataOffset += 10;
		int[] pixels;
		if (mask == null) {
			pixels = new int[imgWidth * imgHeight];
			for (int i = 0; i < pixels.length; i++) {
				// Each row is preceded by one filter byte, so pixel i sits at stream byte i + row
				// + 1. With width 4, pixel 5 (row 1, column 1) is byte 7.
				int pixel = i + i / imgWidth + 1;
				// Stored blocks hold 65497 bytes each, and every block has a 5-byte header,
				// including the first; pixel / 65497 + 1 headers come before this byte.
				int headerCount = pixel / 65497 + 1;
				pixels[i] = palette[srcImg[dataOffset + pixel + headerCount * 5] & 0xFF];
			}
		} else {
			int maskWidth = readWidth(mask);
			int maskHeight = readHeight(mask);
			pixels = new int[maskWidth * maskHeight];
			// Canvas pixels covered by no frame stay at the transparent entry, or at 0 when there
			// is none.
			if (trnsIdx >= 0) {
				for (int i = 0; i < pixels.length; i++) {
					pixels[i] = palette[trnsIdx];
				}
			}
			int frames = mask[0];
			for (int i = 0; i < frames; i++) {
				byte[] out = mask;
				// Same 64-bit record layout as drawFrames: source corners unsigned, destination
				// offsets signed.
				int idx = 32 + (i << 6);
				int xStart = readSignedBits(10, out, idx, false);
				idx += 10;
				int yStart = readSignedBits(10, out, idx, false);
				idx += 10;
				int xEnd = readSignedBits(10, out, idx, false);
				idx += 10;
				int yEnd = readSignedBits(10, out, idx, false);
				idx += 10;
				int dx = readSignedBits(10, out, idx, true);
				idx += 10;
				int dy = readSignedBits(10, out, idx, true);
				Rect dst = new Rect(dx, dy, xEnd - xStart + 1, yEnd - yStart + 1);
				idx = 32 + (i << 6);
				int x = readSignedBits(10, mask, idx, false);
				idx += 10;
				int y = readSignedBits(10, mask, idx, false);
				int transform = mapTransform(readFrameValue(mask, i));
				// Clips the frame against the canvas: a negative offset moves the start in by its
				// size, and a frame running past the edge is cut to fit. With canvas width 100, dx
				// = -5 and width 20 give start 5 and width 15, while dx = 90 and width 20 give
				// width 10.
				Rect srcRect = new Rect((dst.x < 0) ? -dst.x : 0, (dst.y < 0) ? -dst.y : 0,
						((dst.width + dst.x > maskWidth)
								? ((dst.x < 0) ? maskWidth : (maskWidth - dst.x))
								: ((dst.x < 0) ? (dst.width + dst.x) : dst.width)),
						((dst.height + dst.y > maskHeight)
								? ((dst.y < 0) ? maskHeight : (maskHeight - dst.y))
								: ((dst.y < 0) ? (dst.height + dst.y) : dst.height)));
				// Transforms with bit 2 set swap axes, so the clip is taken against the canvas
				// with width and height exchanged.
				if ((transform & 0x4) != 0) {
					srcRect = new Rect((dst.x < 0) ? -dst.x : 0, (dst.y < 0) ? -dst.y : 0,
							((dst.width + dst.x > maskHeight)
									? ((dst.x < 0) ? maskHeight : (maskHeight - dst.x))
									: ((dst.x < 0) ? (dst.width + dst.x) : dst.width)),
							((dst.height + dst.y > maskWidth)
									? ((dst.y < 0) ? maskWidth : (maskWidth - dst.y))
									: ((dst.y < 0) ? (dst.height + dst.y) : dst.height)));
				}
				for (int row = srcRect.y; row < srcRect.bottom(); row++) {
					for (int col = srcRect.x; col < srcRect.right(); col++) {
						// Same stream addressing as the unmasked path: a row stride of imgWidth +
						// 1 and a skipped filter byte, then 5 bytes per stored-block header.
						int pixel = (imgWidth + 1) * (y + row) + x + 1 + col;
						int headerCount = pixel / 65497 + 1;
						int pos = dataOffset + pixel + headerCount * 5;
						int tWidth = dst.width;
						int tHeight = dst.height;
						// topLeft is the canvas index of the frame's top-left corner; each case below
						// maps the offset into the frame to a canvas index measured from it.
						int topLeft = maskWidth * dst.y + dst.x;
						int stride = maskWidth;
						int origin = topLeft, dHeight = tHeight, dWidth = tWidth, offsetX = col, offsetY = row;
						int destPos;
						// Cases follow mapTransform's values: 1 flips rows, 2 mirrors columns and
						// 3 does both, while 4 to 7 exchange rows with columns and apply the same
						// flips.
						switch (transform) {
							case 0:
								destPos = origin + stride * offsetY + offsetX;
								break;
							case 1:
								destPos = origin + stride * (dHeight - offsetY - 1) + offsetX;
								break;
							case 2:
								destPos = origin + stride * offsetY + dWidth - offsetX - 1;
								break;
							case 3:
								destPos = origin + stride * (dHeight - offsetY - 1) + dWidth - offsetX - 1;
								break;
							case 4:
								destPos = origin + stride * offsetX + offsetY;
								break;
							case 5:
								destPos = origin + stride * offsetX + dHeight - offsetY - 1;
								break;
							case 6:
								destPos = origin + stride * (dWidth - offsetX - 1) + offsetY;
								break;
							case 7:
								destPos = origin + stride * (dWidth - offsetX - 1) + dHeight - offsetY - 1;
								break;
							default:
								destPos = -1;
								break;
						}
						pixels[destPos] = palette[srcImg[pos] & 0xFF];
					}
				}
			}
		}
		return pixels;
	}

	/**
	 * Rebuilds a PNG from the packed layout at offset, keeping palette chunk number paletteIndex
	 * when the flags allow several. A nonzero transform re-encodes the pixels flipped or rotated.
	 * Returns null when the bytes written differ from the size worked out in advance.
	 */
	public static byte[] rebuildPng(byte[] data, int offset, int length, int paletteIndex, int transform) {
		int pos = offset;
		int outPos = 0;
		int chunkType = 0;
		int paletteCount = 0;
		int chunkLen = 0;
		int chunkIndex = -1;
		int headerSize = 5;
		int trnsIndex = -1;
		int presentFlags;
		int paletteChunks;
		// Bit 3 of the flags both adds a palette-count byte to the header and marks chunk index 3
		// present; without it there is one palette and index 0 is forced.
		if (((presentFlags = data[pos++] & 255) & 0x8) != 0) {
			paletteChunks = data[pos++] & 255;
			headerSize++;
		} else {
			paletteChunks = 1;
			paletteIndex = 0;
		}
		// Width and height are 16-bit big-endian, and the header is 5 or 6 bytes long.
		int imgWidth = ((data[pos++] & 255) << 8) | (data[pos++] & 255);
		int imgHeight = ((data[pos++] & 255) << 8) | (data[pos++] & 255);
		int destWidth;
		int destHeight;
		if ((transform & 0x4) != 0) {
			destWidth = imgHeight;
			destHeight = imgWidth;
		} else {
			destWidth = imgWidth;
			destHeight = imgHeight;
		}
		// signature, IHDR and IEND add 45 bytes to the packed chunk data
		int newSize = length - headerSize + 45;
		int scanPos = offset + headerSize;
		int index = 0;
		int paletteSeen = 0;
		int end = offset + length;
		int idatLen = 0;
		// First pass sizes the output: dropped chunks remove their 4-byte length and their data,
		// and kept ones gain 8 bytes.
		while (scanPos < end) {
			if ((presentFlags & 1 << index) != 0) {
				chunkLen = BitUtil.readInt(data, scanPos, true);
				// Kept are index 4, index 5 and the palette whose order among indices 2 and 3
				// equals paletteIndex; indices 0, 1 and 6 and the other palettes are dropped.
				if (index != 4 && index != 5 && (index != 2 && index != 3 || paletteSeen != paletteIndex)) {
					newSize -= chunkLen + 4;
				} else {
					// kept chunks gain a type and a CRC
					newSize += 8;
				}
				if (index == 2 || index == 3) {
					paletteSeen++;
				}
				if (index == 5) {
					idatLen = chunkLen;
				}
				// Records the first palette entry whose byte in this chunk is 0, for recolouring
				// later; if no byte is 0, entry 0 is used.
				if (index == 4) {
					trnsIndex = 0;
					for (int i = 0; i < chunkLen; i++) {
						if (data[scanPos + 4 + i] == 0) {
							trnsIndex = i;
							break;
						}
					}
				}
				scanPos += chunkLen + 4;
			}
			// Index 3 repeats until paletteChunks palette chunks have been seen, so several
			// palettes share that index.
			if (index == 3 && paletteSeen != paletteChunks) {
				continue;
			}
			index++;
		}
		int blockCount = 0;
		int idatSize = idatLen;
		// A transformed image is stored uncompressed: one filter byte per destination row, 2 zlib
		// header bytes, 4 Adler bytes and 5 per stored block. A 100 x 50 image with an
		// axis-swapping transform gives (50 + 1) * 100 = 5100 bytes, one block and 5111 bytes in
		// all.
		if (transform != 0) {
			int imgSize = (destWidth + 1) * destHeight;
			int baseSize = newSize - idatLen;
			blockCount = imgSize / 65497 + ((imgSize % 65497 == 0) ? 0 : 1);
			idatSize = imgSize + 6 + blockCount * 5;
			newSize = baseSize + idatSize;
		}
		// Second pass copies the chunks, writing standard length, type, data and CRC.
		byte[] out = new byte[newSize];
		while (pos < end) {
			int skip = 0;
			int len;
			// The first iteration reads no input; it writes the signature and the 13-byte header
			// chunk with bit depth 8 and colour type 3 (indexed).
			if (outPos == 0) {
				len = 13;
				System.arraycopy(pngSignature, 0, out, 0, pngSignature.length);
				outPos += pngSignature.length;
				System.arraycopy(BitUtil.intToBytes(13), 0, out, outPos, 4);
				System.arraycopy(BitUtil.intToBytes(1229472850), 0, out, outPos + 4, 4);
				System.arraycopy(BitUtil.intToBytes(destWidth), 0, out, outPos + 8, 4);
				System.arraycopy(BitUtil.intToBytes(destHeight), 0, out, outPos + 12, 4);
				outPos += 16;
				out[outPos] = 8;
				out[outPos + 1] = 3;
				out[outPos + 2] = 0;
				out[outPos + 3] = 0;
				out[outPos + 4] = 0;
				outPos += 5;
			} else {
				// Moves to the next present chunk index, except while staying on 3 for further
				// palettes, matching the first pass's walk.
				if (chunkIndex != 3 || paletteCount == paletteChunks) {
					do {
						chunkIndex++;
					} while ((presentFlags & 1 << chunkIndex) == 0);
				}
				len = BitUtil.readInt(data, pos, true);
				// Indices 0, 6 and 1 are always skipped; their type codes are set but never
				// written.
				if (chunkIndex == 0) {
					chunkType = 1716473428;
					skip = 1;
				} else if (chunkIndex == 6) {
					chunkType = 1632452934;
					skip = 1;
				} else if (chunkIndex == 1) {
					chunkType = 1632452947;
					skip = 1;
				} else if (chunkIndex == 2 || chunkIndex == 3) {
					chunkType = 1347179589;
					// Only the palette whose position equals paletteIndex is written.
					if (paletteIndex != paletteCount) {
						skip = 1;
					}
					paletteCount++;
				} else if (chunkIndex == 4) {
					chunkType = 1951551059;
				} else if (chunkIndex == 5) {
					chunkType = 1229209940;
				}
				if (skip == 0) {
					System.arraycopy(data, pos, out, outPos, 4);
					pos += 4;
					System.arraycopy(BitUtil.intToBytes(chunkType), 0, out, outPos + 4, 4);
					outPos += 8;
					// When transformed, the image data is rebuilt rather than copied.
					if (chunkType == 1229209940 && transform != 0) {
						byte[] dec;
						int decPos;
						// Data shorter than the image held as one stored block (raw size plus zlib
						// header, Adler and one block header) is inflated into dec. For a 10 x 10
						// image the threshold is 121 bytes.
						if (len < (imgWidth + 1) * imgHeight + 6 + 5) {
							dec = new byte[(imgWidth + 1) * imgHeight];
							decPos = 0;
							outputLimit = dec.length;
							outputPos = 0;
							inputPos = pos;
							// The inflater's static state is set to cover exactly this chunk's
							// data.
							inputLimit = len + inputPos;
							bitBuffer = 0;
							bitCount = 0;
							// skip the zlib header
							readBits(data, 16);
							// Decodes one deflate block per iteration; a result of 0 means the
							// block ended normally.
							while (true) {
								int lastBlock = readBits(data, 1);
								int result;
								decode: {
									int type = readBits(data, 2);
									if (type == 0) {
										// stored block
										bitBuffer = 0;
										bitCount = 0;
										if (inputPos + 4 <= inputLimit) {
											int lo = data[inputPos++] & 0xFF;
											int storedLen = lo | (data[inputPos++] & 0xFF) << 8;
											// Both complement bytes must match, or the block fails
											// with -1.
											if ((data[inputPos++] & 0xFF) != (~storedLen & 0xFF)
													|| (data[inputPos++] & 0xFF) != (~storedLen >> 8 & 0xFF)) {
												result = -1;
											} else if (inputPos + storedLen <= inputLimit && outputPos + storedLen <= outputLimit) {
												while (storedLen-- != 0) {
													dec[outputPos++] = data[inputPos++];
												}
												result = 0;
											} else {
												result = -1;
											}
										} else {
											result = -1;
										}
									} else if (type == 1) {
										// fixed Huffman codes
										if (fixedTablesPending) {
											// Fixed code lengths: 8 bits for 0-143, 9 for 144-255,
											// 7 for 256-279 and 8 for 280-287, with 5 bits for all
											// 30 distances.
											litLenCounts = new short[16];
											litLenSymbols = new short[288];
											distCounts = new short[16];
											distSymbols = new short[30];
											short[] lengths = new short[288];
											int sym;
											for (sym = 0; sym < 144; sym++) {
												lengths[sym] = 8;
											}
											for (; sym < 256; sym++) {
												lengths[sym] = 9;
											}
											for (; sym < 280; sym++) {
												lengths[sym] = 7;
											}
											for (; sym < 288; sym++) {
												lengths[sym] = 8;
											}
											buildHuffman(litLenCounts, litLenSymbols, lengths, 0, 288);
											for (sym = 0; sym < 30; sym++) {
												lengths[sym] = 5;
											}
											buildHuffman(distCounts, distSymbols, lengths, 0, 30);
											fixedTablesPending = false;
										}
										result = inflateCodes(data, dec, litLenCounts, litLenSymbols, distCounts, distSymbols);
									} else if (type == 2) {
										// dynamic Huffman codes
										short[] lengths = new short[316];
										// 316 length slots hold up to 286 literal/length and 30
										// distance code lengths in one run, because repeat codes
										// may cross between them.
										short[] lenCounts = new short[16];
										short[] lenSymbols = new short[286];
										short[] dCounts = new short[16];
										short[] dSymbols = new short[30];
										// Code-length code lengths arrive in this fixed order, and
										// any that are not sent are 0.
										short[] order = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };
										int nlen = readBits(data, 5) + 257;
										int ndist = readBits(data, 5) + 1;
										int ncode = readBits(data, 4) + 4;
										// Counts beyond 286 and 30 are rejected with -3.
										if (nlen <= 286 && ndist <= 30) {
											int idx;
											for (idx = 0; idx < ncode; idx++) {
												lengths[order[idx]] = (short) readBits(data, 3);
											}
											for (; idx < 19; idx++) {
												lengths[order[idx]] = 0;
											}
											// The code-length code must be complete; any nonzero
											// result from buildHuffman gives -4.
											if (buildHuffman(lenCounts, lenSymbols, lengths, 0, 19) != 0) {
												result = -4;
											} else {
												idx = 0;
												while (idx < nlen + ndist) {
													int symbol;
													// Symbols 0-15 are literal lengths; 16 repeats the
													// previous length 3-6 times, 17 writes 3-10 zeros
													// and 18 writes 11-138 zeros.
													if ((symbol = decodeSymbol(data, lenCounts, lenSymbols)) < 16) {
														lengths[idx++] = (short) symbol;
														continue;
													}
													short repeat = 0;
													int count;
													if (symbol == 16) {
														if (idx == 0) {
															result = -5;
															break decode;
														}
														repeat = lengths[idx - 1];
														count = 3 + readBits(data, 2);
													} else if (symbol == 17) {
														count = 3 + readBits(data, 3);
													} else {
														count = 11 + readBits(data, 7);
													}
													// A repeat may not run past nlen + ndist lengths,
													// giving -6.
													if (idx + count > nlen + ndist) {
														result = -6;
														break decode;
													}
													while (count-- != 0) {
														lengths[idx++] = repeat;
													}
												}
												int err = buildHuffman(lenCounts, lenSymbols, lengths, 0, nlen);
												// An incomplete literal/length code is accepted only
												// when exactly one symbol is used, otherwise -7;
												// distances follow the same rule with -8.
												if (err < 0 || (err > 0 && nlen - lenCounts[0] != 1)) {
													result = -7;
												} else {
													err = buildHuffman(dCounts, dSymbols, lengths, nlen, ndist);
													if (err < 0 || (err > 0 && ndist - dCounts[0] != 1)) {
														result = -8;
													} else {
														result = inflateCodes(data, dec, lenCounts, lenSymbols, dCounts, dSymbols);
													}
												}
											}
										} else {
											result = -3;
										}
									} else {
										result = -1;
									}
								}
								// Any nonzero result, error included, ends inflation, as does the
								// final-block bit; pos then moves past the whole chunk however
								// much was consumed.
								if (result != 0 || lastBlock == 1) {
									pos += len;
									break;
								}
							}
						} else {
							// Data long enough is read in place as one stored block.
							dec = data;
							decPos = pos + 2 + 5; // skip zlib header + length/complement
							pos += len;
						}
						// decLen is the raw size of the destination scanlines, which the stored
						// blocks and the Adler sum must cover.
						int decLen = (destWidth + 1) * destHeight;
						len = idatSize;
						// idatStart is the chunk's length field, overwritten at the end with
						// idatSize.
						int idatStart = outPos - 8; // back up to the length field
						out[outPos++] = 120;
						out[outPos++] = -38; // zlib header
						// headers of the uncompressed deflate blocks
						int[] blockStarts = new int[blockCount];
						int headerPos = outPos;
						// Header positions are laid out first, each followed by room for its data,
						// so the copy loops can step over a header when outPos reaches one. Every
						// block but the last holds 65497 bytes; the last holds the remainder, or
						// 65497 when the size divides evenly.
						for (int block = 0; block < blockCount; block++) {
							blockStarts[block] = headerPos;
							int blockLen;
							if (block < blockCount - 1) {
								blockLen = 65497;
								out[headerPos++] = 0;
							} else {
								blockLen = (decLen % 65497 == 0) ? 65497 : decLen % 65497;
								out[headerPos++] = 1;
							}
							out[headerPos++] = (byte) blockLen;
							out[headerPos++] = (byte) (blockLen >> 8);
							// NLEN bytes are the complements of the two LEN bytes written just
							// before them.
							out[headerPos] = (byte) ~out[headerPos - 2];
							headerPos++;
							out[headerPos] = (byte) ~out[headerPos - 2];
							headerPos++;
							headerPos += blockLen;
						}
						int nextBlock = 1;
						// outPos steps over the first header, and nextBlock names the next header
						// to skip.
						outPos += 5;
						// copy the scanlines, stepping over each block header
						switch (transform) {
							// Flip rows: destination row r reads source row imgHeight - 1 - r.
							// Each source row's filter byte is skipped and 0 written, so source
							// scanlines are taken as unfiltered.
							case 1:
								for (int row = 0; row < imgHeight; row++) {
									int src = (imgHeight - row - 1) * (imgWidth + 1) + decPos;
									out[outPos++] = 0;
									src++;
									if (nextBlock < blockCount && outPos == blockStarts[nextBlock]) {
										nextBlock++;
										outPos += 5;
									}
									for (int col = 0; col < imgWidth; col++) {
										out[outPos++] = dec[src++];
										if (nextBlock < blockCount && outPos == blockStarts[nextBlock]) {
											nextBlock++;
											outPos += 5;
										}
									}
								}
								break;
							// Mirror: start on the last pixel of each source row, (row + 1) *
							// imgWidth + row, and read backwards; with width 4, row 0 starts at
							// byte 4.
							case 2:
								for (int row = 0; row < imgHeight; row++) {
									int src = (row + 1) * imgWidth + row + decPos;
									out[outPos++] = 0;
									if (nextBlock < blockCount && outPos == blockStarts[nextBlock]) {
										nextBlock++;
										outPos += 5;
									}
									for (int col = 0; col < imgWidth; col++) {
										out[outPos++] = dec[src--];
										if (nextBlock < blockCount && outPos == blockStarts[nextBlock]) {
											nextBlock++;
											outPos += 5;
										}
									}
								}
								break;
							// Both flips: start on the last pixel of source row imgHeight - 1 - r
							// and read backwards.
							case 3:
								for (int row = 0; row < imgHeight; row++) {
									int src = (imgHeight - row) * (imgWidth + 1) - 1 + decPos;
									out[outPos++] = 0;
									if (nextBlock < blockCount && outPos == blockStarts[nextBlock]) {
										nextBlock++;
										outPos += 5;
									}
									for (int col = 0; col < imgWidth; col++) {
										out[outPos++] = dec[src--];
										if (nextBlock < blockCount && outPos == blockStarts[nextBlock]) {
											nextBlock++;
											outPos += 5;
										}
									}
								}
								break;
							// Swap axes: destination row r is source column r read top to bottom,
							// one source row (imgWidth + 1) per step; decPos++ skips the first
							// filter byte.
							case 4:
								decPos++;
								for (int row = 0; row < destHeight; row++) {
									int src = decPos + row;
									out[outPos++] = 0;
									if (nextBlock < blockCount && outPos == blockStarts[nextBlock]) {
										nextBlock++;
										outPos += 5;
									}
									for (int col = 0; col < destWidth; col++) {
										out[outPos++] = dec[src];
										src += imgWidth + 1;
										if (nextBlock < blockCount && outPos == blockStarts[nextBlock]) {
											nextBlock++;
											outPos += 5;
										}
									}
								}
								break;
							// Destination row r is source column r read bottom to top, starting
							// from the last source row.
							case 5: {
								int start = (imgWidth + 1) * (imgHeight - 1) + 1 + decPos;
								for (int row = 0; row < destHeight; row++) {
									int src = start + row;
									out[outPos++] = 0;
									if (nextBlock < blockCount && outPos == blockStarts[nextBlock]) {
										nextBlock++;
										outPos += 5;
									}
									for (int col = 0; col < destWidth; col++) {
										out[outPos++] = dec[src];
										src -= imgWidth + 1;
										if (nextBlock < blockCount && outPos == blockStarts[nextBlock]) {
											nextBlock++;
											outPos += 5;
										}
									}
								}
								break;
							}
							// Destination row r is source column imgWidth - 1 - r read top to
							// bottom, starting on the first row's last pixel.
							case 6: {
								int start = imgWidth + decPos;
								for (int row = 0; row < destHeight; row++) {
									int src = start - row;
									out[outPos++] = 0;
									if (nextBlock < blockCount && outPos == blockStarts[nextBlock]) {
										nextBlock++;
										outPos += 5;
									}
									for (int col = 0; col < destWidth; col++) {
										out[outPos++] = dec[src];
										src += imgWidth + 1;
										if (nextBlock < blockCount && outPos == blockStarts[nextBlock]) {
											nextBlock++;
											outPos += 5;
										}
									}
								}
								break;
							}
							// Destination row r is source column imgWidth - 1 - r read bottom to
							// top, starting on the last byte of the last row.
							case 7: {
								int start = (imgWidth + 1) * imgHeight - 1 + decPos;
								for (int row = 0; row < destHeight; row++) {
									int src = start - row;
									out[outPos++] = 0;
									if (nextBlock < blockCount && outPos == blockStarts[nextBlock]) {
										nextBlock++;
										outPos += 5;
									}
									for (int col = 0; col < destWidth; col++) {
										out[outPos++] = dec[src];
										src -= imgWidth + 1;
										if (nextBlock < blockCount && outPos == blockStarts[nextBlock]) {
											nextBlock++;
											outPos += 5;
										}
									}
								}
								break;
							}
							// Copies rows unchanged, while still re-encoding them into stored
							// blocks.
							case 8: {
								int src = decPos;
								for (int row = 0; row < imgHeight; row++) {
									out[outPos++] = 0;
									if (nextBlock < blockCount && outPos == blockStarts[nextBlock]) {
										nextBlock++;
										outPos += 5;
									}
									src++;
									for (int col = 0; col < imgWidth; col++) {
										out[outPos++] = dec[src++];
										if (nextBlock < blockCount && outPos == blockStarts[nextBlock]) {
											nextBlock++;
											outPos += 5;
										}
									}
								}
								break;
							}
							default:
								break;
						}
						// Adler-32 over the raw scanlines, skipping block headers
						int sum1 = 1;
						int sum2 = 0;
						int skipped = 0;
						int blockIdx = 0;
						// When the byte index reaches a header position, 5 more bytes are skipped;
						// at n = 0 this steps over the first header.
						for (int n = 0; n < decLen; n++) {
							if (blockIdx < blockCount && blockStarts[blockIdx] == blockStarts[0] + n + skipped) {
								skipped += 5;
								blockIdx++;
							}
							int s1 = sum1 + (out[blockStarts[0] + n + skipped] & 0xFF);
							int s2 = s1 + sum2;
							sum1 = s1 % 65521;
							sum2 = s2 % 65521;
						}
						// The checksum is written big-endian after the data.
						int adler = sum2 << 16 | sum1;
						out[outPos++] = (byte) (adler >> 24);
						out[outPos++] = (byte) (adler >>> 16);
						out[outPos++] = (byte) (adler >>> 8);
						out[outPos++] = (byte) adler;
						System.arraycopy(BitUtil.intToBytes(len), 0, out, idatStart, 4);
					} else {
						// Other kept chunks are copied unchanged.
						System.arraycopy(data, pos, out, outPos, len);
						// The entry chosen from the transparency chunk is recoloured to 0xFF,
						// 0x00, 0xFF in the palette.
						if (chunkType == 1347179589 && trnsIndex >= 0) {
							out[outPos + trnsIndex * 3] = -1;
							out[outPos + trnsIndex * 3 + 1] = 0;
							out[outPos + trnsIndex * 3 + 2] = -1;
						}
						outPos += len;
						pos += len;
					}
				} else {
					// Skipped chunks advance past their length field and data, and nothing is
					// written.
					pos += len + 4;
				}
			}
			if (skip == 0) {
				// The CRC covers the type and the data: len + 4 bytes ending at outPos.
				int crcStart = outPos - len - 4;
				int crcLen = len + 4;
				byte[] buf = out;
				int crc = -1;
				int crcEnd = crcStart + crcLen;
				for (int i = crcStart; i < crcEnd; i++) {
					// Table-driven CRC-32; the mask after the signed shift makes it act as an
					// unsigned shift.
					crc = crcTable[(crc ^ buf[i]) & 0xFF] ^ (crc >> 8 & 0xFFFFFF);
				}
				crc = crc ^ 0xFFFFFFFF;
				System.arraycopy(BitUtil.intToBytes(crc), 0, out, outPos, 4);
				outPos += 4;
			}
		}
		// Closes with the zero-length end chunk and its constant CRC.
		System.arraycopy(BitUtil.intToBytes(0), 0, out, outPos, 4);
		System.arraycopy(BitUtil.intToBytes(1229278788), 0, out, outPos + 4, 4);
		System.arraycopy(BitUtil.intToBytes(-1371381630), 0, out, outPos + 8, 4);
		outPos += 12;
		// A mismatch with the size from the first pass returns null instead of a partly filled
		// array.
		if (outPos != out.length) {
			return null;
		}
		return out;
	}

	/**
	 * Reads the 16-bit field after the flags byte and the optional count byte, the field that
	 * rebuildPng reads as width.
	 */
	public static int readImageWidth(byte[] data, int offset) {
		int i = 0;
		i += ((data[i] & 0xFF & 0x8) != 0) ? 2 : 1;
		return ((data[i++] & 0xFF) << 8) | (data[i] & 0xFF);
	}

	/**
	 * Reads the next 16-bit field, the one rebuildPng reads as height.
	 */
	public static int readImageHeight(byte[] data, int offset) {
		int i = 0;
		i += ((data[i] & 0xFF & 0x8) != 0) ? 4 : 3;
		return ((data[i++] & 0xFF) << 8) | (data[i] & 0xFF);
	}

	/**
	 * Returns the position of the length field of chunk index type, or -1, walking chunks exactly
	 * as rebuildPng's first pass does.
	 */
	private static int findChunk(byte[] data, int offset, int length, int type) {
		int pos = 5;
		int presentFlags;
		int multiChunks;
		if (((presentFlags = data[0] & 255) & 8) != 0) {
			multiChunks = data[1] & 0xFF;
			pos++;
		} else {
			multiChunks = 1;
		}
		int chunkIndex = 0;
		int chunkCount = 0;
		for (int end = length; pos < end; ) {
			if ((presentFlags & 1 << chunkIndex) != 0) {
				if (chunkIndex == type) {
					return pos;
				}
				int chunkLen = BitUtil.readInt(data, pos, true);
				pos += chunkLen + 4;
				if (chunkIndex == 2 || chunkIndex == 3) {
					chunkCount++;
				}
			}
			// Stays on index 3 until multiChunks palette chunks have been passed.
			if (chunkIndex == 3 && chunkCount != multiChunks) {
				continue;
			}
			chunkIndex++;
		}
		return -1;
	}

	/**
	 * Builds canonical Huffman tables: counts[n] is how many symbols have length n, and symbols
	 * lists them by length, then by symbol. Returns 0 for a complete code, a positive count of
	 * unused codes if incomplete, or a negative value if over-subscribed.
	 */
	private static int buildHuffman(short[] counts, short[] symbols, short[] lengths, int lengthOffset, int count) {
		short[] offsets = new short[16];
		for (int i = 0; i <= 15; i++) {
			counts[i] = 0;
		}
		for (int i = 0; i < count; ) {
			counts[lengths[i + lengthOffset]] = (short) (counts[lengths[i + lengthOffset]] + 1);
			i++;
		}
		// All lengths zero: there is nothing to decode, and it is reported as complete.
		if (counts[0] == count) {
			return 0;
		}
		// left is the number of codes still free at each length; it doubles per length and loses
		// that length's count. Lengths 2, 1, 3, 3 leave 1, 1, then 0, so the code is complete.
		int left = 1;
		for (int i = 1; i <= 15; i++) {
			if ((left = (left << 1) - counts[i]) < 0) {
				return left;
			}
		}
		// offsets[n] is where length-n symbols start; for that example they are 0, 1 and 2, so
		// symbols becomes 1, 0, 2, 3.
		offsets[1] = 0;
		for (int i = 1; i < 15; ) {
			offsets[i + 1] = (short) (offsets[i] + counts[i]);
			i++;
		}
		for (int i = 0; i < count; ) {
			if (lengths[i + lengthOffset] != 0) {
				symbols[offsets[lengths[i + lengthOffset]]++] = (short) i;
			}
			i++;
		}
		return left;
	}

	/**
	 * Decodes one symbol bit by bit, lowest bit first, comparing the code built so far with the
	 * first code of each length. Returns -1 when no code of up to 15 bits matches or the input
	 * runs out.
	 */
	private static int decodeSymbol(byte[] data, short[] counts, short[] symbols) {
		int code = 0;
		int first = 0;
		int index = 0;
		int len = 1;
		int val = bitBuffer;
		int cnt = bitCount;
		for (int i = 1; true; ) {
			int k = cnt;
			cnt--;
			if (k != 0) {
				code |= val & 0x1;
				val >>= 1;
				k = counts[i++];
				if (code < first + k) {
					bitBuffer = val;
					// len bits were used and refills come in whole bytes, so the remainder is the
					// old count minus len, mod 8: with 3 bits held and a 5-bit code, (3 - 5) & 7 =
					// 6.
					bitCount = (bitCount - len) & 0x7;
					return symbols[index + (code - first)];
				}
				index += k;
				first += k;
				first <<= 1;
				code <<= 1;
				len++;
			} else {
				// cnt caps each new byte so no more than 15 bits are tried in all.
				if ((cnt = 16 - len) == 0) {
					return -1;
				}
				if (inputPos == inputLimit) {
					return -1;
				}
				val = data[inputPos++] & 0xFF;
				if (cnt > 8) {
					cnt = 8;
				}
			}
		}
	}

	/**
	 * Decodes literal and length/distance symbols into out until end of block (0). Returns 1 if
	 * output would overflow, -9 for a bad length symbol, -10 for a distance before the start, or a
	 * negative decodeSymbol result.
	 */
	private static int inflateCodes(byte[] data, byte[] out, short[] lengthCounts, short[] lengthSymbols, short[] distCounts, short[] distSymbols) {
		short[] lenBase = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258 };
		short[] lengthExtra = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0 };
		short[] distBase = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
		short[] distExtra = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };
		int sym;
		while ((sym = decodeSymbol(data, lengthCounts, lengthSymbols)) >= 0) {
			if (sym < 256) {
				if (outputPos == outputLimit) {
					return 1;
				}
				out[outputPos++] = (byte) sym;
			} else if (sym > 256) {
				sym -= 257;
				if (sym >= 29) {
					return -9;
				}
				// Length and distance are base values plus extra bits, taken from the deflate
				// tables above.
				int len = lenBase[sym] + readBits(data, lengthExtra[sym]);
				if ((sym = decodeSymbol(data, distCounts, distSymbols)) < 0) {
					return sym;
				}
				int dist = distBase[sym] + readBits(data, distExtra[sym]);
				if (dist > outputPos) {
					return -10;
				}
				if (outputPos + len > outputLimit) {
					return 1;
				}
				// Copies one byte at a time so overlapping copies work: distance 1 with length 4
				// repeats the last byte four times. sym ends at 0 here, so the end-of-block test
				// below does not fire.
				while (true) {
					sym = len;
					len--;
					if (sym == 0) {
						break;
					}
					out[outputPos] = out[outputPos - dist];
					outputPos++;
				}
			}
			if (sym == 256) {
				return 0;
			}
		}
		return sym;
	}

	/**
	 * Returns num bits, lowest first, refilling a byte at a time from inputPos, and leaves the
	 * unused bits in bitBuffer. Reading 3 bits from a fresh byte 0xB5 returns 5 and leaves 0x16
	 * with 5 bits.
	 */
	private static int readBits(byte[] data, int num) {
		long buffer = bitBuffer;
		while (bitCount < num) {
			// The mask drops the byte's sign extension, keeping only its 8 bits, placed above the
			// bits already held.
			buffer |= (long)((data[inputPos++] << bitCount) & ((1 << (bitCount + 8)) - 1)) & 0xFFFFFFFF;
			bitCount += 8;
		}
		bitBuffer = (int)(buffer >> num);
		bitCount -= num;
		return (int)(buffer & ((1L << num) - 1));
	}

	/**
	 * Reads num bits most-significant first from a bit offset, where bit 0 is the top bit of byte
	 * 0. If signed, the top bit makes the value negative in two's complement, so 10 bits 0x3FF
	 * give -1 and 0x200 gives -512.
	 */
	private static int readSignedBits(int num, byte[] data, int offset, boolean signed) {
		int value = 0;
		for (int i = offset; i < offset + num; i++) 
			if ((data[i / 8] & (1 << 7 - (i % 8))) != 0)
				value |= 1 << num - 1 - (i - offset);
		if (signed && (value & (1 << num - 1)) != 0)
			value = -((~value) & ((1 << num) - 1)) - 1;
		return value;
	}

	static {
		// Builds the CRC-32 table for the reflected polynomial 0xEDB88320, one entry per byte
		// value.
		for (int i = 0; i < 256; ) {
			int c = i;
			int len = 0;
			while (len < 8) {
				boolean val = (c & 0x1) == 1;
				c >>= 1;
				// Clears the sign bit so the shift acts as unsigned.
				c &= Integer.MAX_VALUE;
				if (val) {
					c ^= 0xEDB88320;
				}
				len++;
			}
			crcTable[i] = c;
			i++;
		}
	}
}
