/*
 * Loads and caches resources from five resource files: an entry table, a table of sprite frame
 * records, image chunks, string chunks and one more chunked file. load() must run first. It splits
 * file 4 into entries, gives variant images their own ids above 215, parses file 0 into sizeTable,
 * sharedData and frameData, and reads every chunk of files 3 and 1. Chunk reads go through
 * openStream, seekStream, readOffsets and loadChunks, which share a per-file position. Images load
 * on demand through loadImage, or in batches through prepareLoad and repeated nextLoaded calls,
 * which share pendingBits, nextIndex and the two counters.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static state and static methods, so every caller shares one set of caches and open
 * streams.
 */
public final class Cleanup {
    /**
     * Indexed by file number in every stream method: 0 holds frame records, 1 is read fully by
     * load, 2 holds image chunks, 3 holds string and byte chunks, and 4 holds the entry table.
     */
    private static final String[] resourcePaths =
            {"/ani.res", "/snd.res", "/gfx.res", "/txt.res", "/fsm.res"};
    /**
     * Each row is {base id, slot count}. load() gives each slot k >= 1 a new id above 215, in row
     * order. So {1,2} gets 215, and {3,3} gets 216 and 217. The rows add 36 extra ids, so
     * imageCount becomes 251.
     */
    private static int[][] tileLayout =
            {{1, 2}, {3, 3}, {5, 2}, {29, 2}, {34, 2}, {35, 5}, {74, 2},
                    {76, 4}, {77, 4}, {79, 4}, {80, 8}, {81, 2}, {114, 6},
                    {129, 2}, {130, 2}, {210, 2}};
    /**
     * Byte position that seekStream assumes for each open stream; openStream resets it to 0, and
     * readOffsets and loadChunks set it after their reads.
     */
    private static int[] streamPos = new int[5];
    /**
     * chunkData[file][i] caches chunk i of a file; its length is the offset count minus one
     * because the last offset only marks the end of the last chunk.
     */
    private static byte[][][] chunkData = new byte[5][][];
    /**
     * Absolute stream offsets of each chunk, null until readOffsets runs and reset to null once
     * loadChunks has read a whole file.
     */
    private static int[][] chunkOffsets = new int[5][];
    /**
     * Open stream per file, or null when closed; getChunk and load check for null to decide
     * whether they must close the stream again afterwards.
     */
    private static InputStream[] streams = new InputStream[5];
    /**
     * One bit per image id, 32 ids per int; set by prepareLoad and markPending, and cleared as
     * images are counted or loaded.
     */
    private static int[] pendingBits;
    /**
     * Layout images that prepareLoad loaded at once although they were not pending; unloadPending
     * drops them.
     */
    private static int[] pendingIds;
    /**
     * Scan cursor of nextLoaded; prepareLoad resets it to 0.
     */
    private static short nextIndex;
    /**
     * Images loaded so far in the current batch; nextLoaded returns false once this equals
     * totalPending.
     */
    static short loadedCount;
    static short totalPending;
    private static int imageCount;
    private static Image[] images;
    /**
     * Frame blocks read from an image chunk, per image id; a variant id shares the array of its
     * base id.
     */
    public static byte[][][] imageSpec;
    /**
     * Pixels of the whole image, filled only when loadImage decides to decode the full image.
     */
    public static int[][] imagePixels;
    /**
     * Pixels decoded per frame block, used when decoding frames one by one covers less area than
     * the whole image.
     */
    public static int[][][] imageRegions;
    /**
     * For each base id in tileLayout, idMap[base][k] is the image id of slot k; slot 0 stays 0 and
     * is never used as a target.
     */
    public static int[][] idMap;
    /**
     * frameData[sprite][frame] holds three header values followed by the record bytes of that
     * frame, one byte per short.
     */
    public static short[][][] frameData;
    /**
     * All shared records concatenated in file order; frame records with bit 7 set refer into it by
     * index.
     */
    private static short[] sharedData;
    /**
     * Record length in bytes, indexed by the 4-bit type taken from the high nibble of a record's
     * first byte.
     */
    private static short[] sizeTable;
    /**
     * Per image id, slot frame + 1 is true once some record referenced that frame; slot 0 stands
     * for frame -1, the whole image.
     */
    private static boolean[][] frameFlags;
    public static final byte[] marker;
    /**
     * Whole content of file 4, kept only until load has split it into entries.
     */
    private static byte[] rawBlock;
    /**
     * One byte array per entry: a flag byte, then a 2-byte parent id if bit 7 is set, a count and
     * slot ids if bit 0 is set, and a 2-byte count and 3-byte image refs if bit 1 is set.
     */
    private static byte[][] entries;

    static {
        marker = new byte[]{94};
    }

    /**
     * Must run before any other method here that uses idMap, pendingBits, frameData or entries,
     * since it sizes and fills them.
     */
    public static void load() {
        if (rawBlock == null) {
            boolean opened = false;
            if (streams[4] == null) {
                opened = true;
                openStream(4);
            }
            // File 4 starts with a 16-bit little-endian length, followed by that many bytes of
            // entry data.
            seekStream(4, 0);
            try {
                short low = (short) streams[4].read();
                // The low byte is read first, so the bytes 0x10, 0x02 give 0x0210, which is 528
                // bytes.
                rawBlock = new byte[(short) (low | (short) (streams[4].read() << 8))];
                readFully(streams[4], rawBlock);
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
            if (opened) closeStream(4);
        }
        int pos = 0;
        // The entry data begins with a 16-bit little-endian entry count; each entry's length
        // follows from its flag byte.
        short count = BitUtil.readShortLE(rawBlock, 0);
        pos += 2;
        entries = new byte[count][];
        for (int n = 0; n < count; n++) {
            int start = pos;
            byte flags;
            // A negative flag byte means bit 7 is set, which adds a 2-byte parent entry id.
            if ((flags = rawBlock[pos++]) < 0) {
                pos += 2;
            }
            if ((flags & 1) != 0) {
                byte len = rawBlock[pos++];
                pos += len;
            }
            if ((flags & 2) != 0) {
                short cnt = BitUtil.readShortLE(rawBlock, pos);
                pos += 2;
                // Each image ref takes 3 bytes: a 2-byte id and a 1-byte variant slot.
                pos += cnt * 3;
            }
            // The exact span is copied so that readEntryData can index each entry from offset 0.
            entries[n] = new byte[pos - start];
            System.arraycopy(rawBlock, start, entries[n], 0, pos - start);
        }
        // Dropping rawBlock means a later call to load reads file 4 again.
        rawBlock = null;
        System.gc();
        imageCount = 215;
        int extra = 0;
        idMap = new int[215][];
        for (int l = 0; l < tileLayout.length; l++) {
            int id = tileLayout[l][0];
            int n = tileLayout[l][1];
            idMap[id] = new int[n];
            for (int k = 1; k < n; k++) {
                idMap[id][k] = extra + 215;
                extra++;
            }
        }
        imageCount = 215 + extra;
        // One bit per id; 251 ids give (251 >> 5) + 1 = 8 ints, which cover 256 bits.
        pendingBits = new int[(imageCount >> 5) + 1];
        images = new Image[imageCount];
        imageSpec = new byte[imageCount][][];
        imagePixels = new int[imageCount][];
        imageRegions = new int[imageCount][][];
        frameFlags = new boolean[imageCount][];
        openStream(0);
        seekStream(0, 0);
        try {
            // The first byte gives how many record types sizeTable holds.
            int size = streams[0].read();
            int packedSizes = size;
            sizeTable = new short[size];
            // two 4-bit record sizes per byte, high nibble first
            for (int i = 0; i < size; i++) {
                // Two sizes share a byte, so a new byte is read only on even i; 0x35 gives
                // sizeTable[i] = 3 and sizeTable[i + 1] = 5.
                if ((i & 1) == 0) {
                    packedSizes = streams[0].read();
                }
                sizeTable[i] = (short) (packedSizes >> ((i & 1) == 0 ? 4 : 0) & 0xF);
            }
            // Scratch space for one frame's record bytes, so a frame's records must total at most
            // 6000 values.
            short[] buf = new short[6000];
            int lowByte = streams[0].read() & 0xFF;
            int sharedCount;
            // A 16-bit little-endian count of shared records follows; a count of zero leaves
            // sharedData null.
            if ((sharedCount = lowByte | (streams[0].read() & 0xFF) << 8) > 0) {
                int sharedPos = 0;
                int total = 0;
                short[][] tmpData = new short[sharedCount][];
                for (int i = 0; i < sharedCount; i++) {
                    short head;
                    // The high nibble of the first byte is the record type, and sizeTable gives
                    // how many bytes the whole record takes.
                    int type = (head = (short) streams[0].read()) >> 4 & 0xF;
                    tmpData[i] = new short[sizeTable[type]];
                    total += tmpData[i].length;
                    tmpData[i][0] = head;
                    for (int k = 1; k < tmpData[i].length; k++) {
                        tmpData[i][k] = (short) streams[0].read();
                    }
                    switch (type) {
                        case 1: {
                            // Type-1 records hold a 10-bit tile id at bit 24 and a signed 8-bit
                            // frame at bit 34; a frame above 128 becomes -1, which markFrame
                            // stores in slot 0.
                            short tileId = (short) BitUtil.readBitsShort(10, tmpData[i], 24, false);
                            short frameIdx;
                            if ((frameIdx = (short) BitUtil.readBitsShort(8, tmpData[i], 34, true)) > 128) {
                                frameIdx = -1;
                            }
                            markFrame(packId(tileId, frameIdx, 0));
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Records are stored back to back, so decodeEntry finds record n by walking n
                // records using sizeTable lengths.
                sharedData = new short[total];
                for (int i = 0; i < sharedCount; i++) {
                    System.arraycopy(tmpData[i], 0, sharedData, sharedPos, tmpData[i].length);
                    sharedPos += tmpData[i].length;
                }
            }
            int spriteCount;
            // One byte gives the sprite count, then each sprite starts with one byte giving its
            // frame count.
            frameData = new short[spriteCount = streams[0].read()][][];
            for (int sprite = 0; sprite < spriteCount; sprite++) {
                int frames = streams[0].read();
                frameData[sprite] = new short[frames][];
                frameData[sprite][0] = sharedData;
                for (int frame = 0; frame < frames; frame++) {
                    // Three header bytes come first; the last of them is the record count, which
                    // getFrameSize also returns.
                    short[] header = new short[3];
                    for (int k = 0; k < header.length; k++) {
                        header[k] = (short) streams[0].read();
                    }
                    short records = header[header.length - 1];
                    int len = 0;
                    for (int r = 0; r < records; r++) {
                        buf[len++] = (short) streams[0].read();
                        // Bit 7 marks a 3-byte reference to a shared record instead of an inline
                        // record.
                        if ((buf[len - 1] & 0x80) != 0) {
                            // reference to a shared record: two more bytes
                            buf[len++] = (short) streams[0].read();
                            buf[len++] = (short) streams[0].read();
                        } else {
                            // Positions in buf count bytes, so recStart << 3 converts them to the
                            // bit offsets that readBitsShort takes.
                            int recStart = len - 1;
                            int type = buf[len - 1] >> 4 & 0xF;
                            int remaining = sizeTable[type] - 1;
                            for (int k = 0; k < remaining; k++) {
                                buf[len++] = (short) streams[0].read();
                            }
                            switch (type) {
                                case 1: {
                                    short tileId = (short) BitUtil.readBitsShort(10, buf, (recStart << 3) + 24, false);
                                    short frameIdx;
                                    if ((frameIdx = (short) BitUtil.readBitsShort(8, buf, (recStart << 3) + 34, true)) > 128) {
                                        frameIdx = -1;
                                    }
                                    markFrame(packId(tileId, frameIdx, 0));
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                    // Header first, then records, which is why decodeEntry begins its walk at
                    // position 3.
                    frameData[sprite][frame] = new short[len + header.length];
                    System.arraycopy(header, 0, frameData[sprite][frame], 0, header.length);
                    System.arraycopy(buf, 0, frameData[sprite][frame], header.length, len);
                }
            }
        } catch (IOException ioex) {
        }
        // File 0 is closed before file 3 opens; the chunks of file 3 and then of file 1 are all
        // read into chunkData.
        closeStream(0);
        openStream(3);
        readOffsets(3);
        loadChunks((byte) 3, -1);
        closeStream(3);
        openStream(1);
        if (chunkOffsets[1] == null) readOffsets(1);
        loadChunks((byte) 1, -1);
        closeStream(1);
        chunkOffsets[1] = null;
        AudioPlayer.mode = 1;
    }

    /**
     * Does nothing if the stream is already open; otherwise it opens the resource and resets the
     * tracked position to 0.
     */
    public static void openStream(int file) {
        if (streams[file] != null) return;
        try {
            streams[file] = "".getClass().getResourceAsStream(resourcePaths[file]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        streamPos[file] = 0;
    }

    /**
     * The slot is cleared only after close succeeds; on an exception the stream stays recorded as
     * open.
     */
    public static void closeStream(int file) {
        if (streams[file] == null) return;
        try {
            streams[file].close();
            streams[file] = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Returns a cached chunk if there is one. Otherwise it reads only chunk idx and keeps the
     * offsets, so later calls can seek straight to other chunks. It closes the stream only if it
     * opened it.
     */
    public static byte[] getChunk(byte file, int idx) {
        if (chunkData[file] != null && chunkData[file][idx] != null) return chunkData[file][idx];
        boolean opened = false;
        if (streams[file] == null) {
            openStream(file);
            opened = true;
        }
        if (chunkOffsets[file] == null) readOffsets(file);
        loadChunks(file, idx);
        if (opened) closeStream(file);
        return chunkData[file][idx];
    }

    /**
     * Repeats read until buf.length bytes are counted; an exception ends the loop and leaves the
     * rest of buf unchanged.
     */
    private static void readFully(InputStream input, byte[] buf) {
        try {
            for (int bytesRead = 0; bytesRead < buf.length; bytesRead += input.read(buf, bytesRead, buf.length - bytesRead)) ;
        } catch (Exception ex) {
        }
    }

    /**
     * Streams cannot move backward, so going back reopens the file and skips from its start. From
     * position 100 to target 40 it reopens and skips 40.
     */
    private static void seekStream(int file, int target) {
        if (streamPos[file] == target) return;
        try {
            if (streamPos[file] < target) {
                streams[file].skip(target - streamPos[file]);
            } else {
                closeStream(file);
                openStream(file);
                streams[file].skip(target);
            }
            streamPos[file] = target;
        } catch (Exception ex) {
        }
    }

    /**
     * The table is a 16-bit little-endian count followed by count 4-byte offsets. Offsets are
     * stored as absolute positions by adding the table size. With count 3 the table is 2 + 12 = 14
     * bytes, so a raw offset of 0 becomes 14.
     */
    private static void readOffsets(int file) {
        if (chunkOffsets[file] != null) return;
        boolean opened = false;
        try {
            if (streams[file] == null) {
                opened = true;
                openStream(file);
            } else seekStream(file, 0);
            int count = streams[file].read() & 0xFF;
            count += (streams[file].read() & 0xFF) << 8;
            chunkOffsets[file] = new int[count];
            byte[] buf = new byte[chunkOffsets[file].length << 2];
            readFully(streams[file], buf);
            // offsets are relative to the end of the offset table
            int off = 2 + (count << 2);
            for (int k = 0; k < chunkOffsets[file].length; k++) {
                chunkOffsets[file][k] = off + BitUtil.readInt(buf, k << 2, false);
            }
            // After the table is read the stream sits just past it, so the next seek skips
            // forward.
            streamPos[file] = off;
        } catch (Exception ex) {
        }
        if (opened) closeStream(file);
    }

    /**
     * A startIdx of -1 reads every chunk in order and then frees the offsets; any other value
     * reads that one chunk. Chunk i spans offsets[i] to offsets[i + 1].
     */
    private static void loadChunks(byte file, int startIdx) {
        if (chunkData[file] == null) {
            chunkData[file] = new byte[chunkOffsets[file].length - 1][];
        }
        boolean readAll = false;
        if (startIdx == -1) readAll = true;
        if (startIdx == -1) startIdx = 0;
        if (startIdx >= chunkData[file].length) {
            if (readAll) chunkOffsets[file] = null;
            return;
        }
        do {
            chunkData[file][startIdx] = new byte[chunkOffsets[file][startIdx + 1] - chunkOffsets[file][startIdx]];
            seekStream(file, chunkOffsets[file][startIdx]);
            try {
                readFully(streams[file], chunkData[file][startIdx]);
            } catch (Exception ex) {
            }
            // The position is set to the chunk's end directly, so the next seek in a full read
            // skips nothing.
            streamPos[file] = chunkOffsets[file][startIdx + 1];
            startIdx++;
        } while (startIdx < chunkData[file].length && readAll);
        if (readAll) chunkOffsets[file] = null;
    }

    public static void reset() {
        AudioPlayer.reset();
    }

    /**
     * Ids below 215 are returned as they are. Otherwise it searches idMap and returns base | slot
     * << 24; for 216 that is 3 | 1 << 24. A hint >= 0 checks that slot first, and -1 is returned
     * if nothing matches.
     */
    public static int findIndex(int target, int hint) {
        if (target < 215) return target;
        for (int i = 0; i < 215; i++) {
            if (idMap[i] != null && hint < idMap[i].length) {
                if (hint >= 0 && target == idMap[i][hint]) return i | hint << 24;
                for (int k = 1; k < idMap[i].length; k++) {
                    if (idMap[i][k] == target) return i | k << 24;
                }
            }
        }
        return -1;
    }

    /**
     * Strips the frame bits, splits off the variant slot in bits 24-31, and turns ids from 215 up
     * into base | slot << 24 by recursing. The chunk of the base id in file 2 supplies the data; a
     * variant's results are stored under its idMap id.
     */
    public static void loadImage(int id) {
        int original = id;
        if ((id & 0xFF0000) != 0) id &= ~0xFF0000;
        int variant = 0;
        if ((id & 0xFF000000) != 0) {
            variant = id >> 24;
            id &= 0xFFFFFF;
        }
        if (id >= 215) {
            loadImage(findIndex(id, -1));
            return;
        }
        byte[] tileData;
        if (Renderer.hasFrameTable(tileData = getChunk((byte) 2, id)) && imageSpec[id] == null) imageSpec[id] = Renderer.readBlocks(tileData, 0, tileData.length);
        if (variant > 0) {
            int baseId = id;
            id = idMap[id][variant];
            if (imageSpec[baseId] != null) imageSpec[id] = imageSpec[baseId];
        }
        if (imageSpec[id] != null) {
            imageRegions[id] = new int[imageSpec[id].length][];
        }
        // If any frame of this image was marked, the PNG data is rebuilt and decoded to pixels;
        // otherwise only an Image is created.
        boolean anyFrameMarked = false;
        int flagId = id;
        if (frameFlags[flagId] != null) {
            for (int i = 0; i < frameFlags[flagId].length; i++) {
                if (frameFlags[flagId][i]) {
                    anyFrameMarked = true;
                    break;
                }
            }
        }
        if (anyFrameMarked) {
            byte[] pngData = Renderer.rebuildPng(tileData, 0, tileData.length, variant, 8);
            try {
                images[id] = Image.createImage(pngData, 0, pngData.length);
            } catch (Exception pngex) {
                pngex.printStackTrace();
            }
            boolean wholeFlag = false;
            int wholeId = id;
            // Slot 0 marks a reference to the whole image, which needs its full pixels.
            if (frameFlags[wholeId] != null && 0 < frameFlags[wholeId].length) {
                wholeFlag = frameFlags[wholeId][0];
            }
            if (wholeFlag) imagePixels[id] = Renderer.decodePixels(pngData);
            int numSpecs = (imageSpec[id] == null ? 0 : imageSpec[id].length);
            for (int k = 0; k < numSpecs; k++) {
                // A frame block gets its own decoded region when any of its parts maps to a
                // nonzero transform.
                int partCount = Renderer.readFrameCount(imageSpec[id][k]);
                for (int l = 0; l < partCount; l++) {
                    if (Renderer.mapTransform(Renderer.readFrameValue(imageSpec[id][k], l)) != 0) {
                        imageRegions[id][k] = Renderer.decodeWithMask(pngData, imageSpec[id][k]);
                        break;
                    }
                }
            }
            // The remaining frames are summed by area. If they cover at least the whole image, the
            // image is decoded once; otherwise each frame is decoded on its own. A 32x32 image
            // (1024) with two 32x24 frames (1536) is decoded whole.
            if (imagePixels[id] == null) {
                int area = 0;
                for (int k = 0; k < numSpecs; k++) {
                    if (imageRegions[id][k] == null) area += Renderer.readWidth(imageSpec[id][k]) * Renderer.readHeight(imageSpec[id][k]);
                }
                int fullArea = Renderer.readImageWidth(tileData, 0) * Renderer.readImageHeight(tileData, 0);
                if (area >= fullArea) {
                    imagePixels[id] = Renderer.decodePixels(pngData);
                } else {
                    for (int k = 0; k < numSpecs; k++) {
                        if (imageRegions[id][k] == null) imageRegions[id][k] = Renderer.decodeWithMask(pngData, imageSpec[id][k]);
                    }
                }
            }
        } else {
            images[id] = Renderer.createImage(tileData, tileData.length, variant);
        }
        // A chunk with a trailer also carries font data; fontIdx is where the original id appears
        // in FONT_IMAGES.
        if (Renderer.hasTrailer(tileData)) {
            int fontIdx = 0;
            // If the id is not in FONT_IMAGES, fontIdx ends equal to its length.
            while (fontIdx < BitmapFont.FONT_IMAGES.length && original != BitmapFont.FONT_IMAGES[fontIdx]) {
                fontIdx++;
            }
            BitmapFont.loadFontData(Renderer.extractBlock(tileData, 0, tileData.length), fontIdx, 0);
        }
    }

    /**
     * Resolves a variant to its own id before clearing it; frameFlags is kept, so a later load
     * makes the same decoding choice.
     */
    public static void unloadImage(int id) {
        if ((id & 0xFF0000) != 0) id &= ~0xFF0000;
        if ((id & 0xFF000000) != 0) id = idMap[id & 0xFFFFFF][id >> 24];
        images[id] = null;
        imageSpec[id] = null;
        imagePixels[id] = null;
        imageRegions[id] = null;
    }

    public static Image getImage(int id) {
        if ((id & 0xFF0000) != 0) id &= ~0xFF0000;
        if ((id & 0xFF000000) != 0) id = idMap[id & 0xFFFFFF][id >> 24];
        return images[id];
    }

    private static boolean isImageLoaded(int id) {
        if ((id & 0xFF0000) != 0) id &= ~0xFF0000;
        if ((id & 0xFF000000) != 0) {
            id = idMap[id & 0xFFFFFF][id >> 24];
        }
        if (images[id] != null) return true;
        return false;
    }

    /**
     * Ids with frame bits give the frame block's width; others give the loaded image's width, or
     * read it from the chunk header.
     */
    public static int getImageWidth(int id) {
        if ((id & 0xFF0000) != 0) return getFrameWidth(id & 0xFFFF, getFrameIndex(id));
        if ((id & 0xFF000000) != 0) id = idMap[id & 0xFFFFFF][id >> 24];
        if (images[id] != null) return images[id].getWidth();
        return Renderer.readImageWidth(getChunk((byte) 2, id), 0);
    }

    /**
     * Same as getImageWidth, for height.
     */
    public static int getImageHeight(int id) {
        if ((id & 0xFF0000) != 0) return getFrameHeight(id & 0xFFFF, getFrameIndex(id));
        if ((id & 0xFF000000) != 0) id = idMap[id & 0xFFFFFF][id >> 24];
        if (images[id] != null) return images[id].getHeight();
        return Renderer.readImageHeight(getChunk((byte) 2, id), 0);
    }

    public static int getFrameWidth(int id, int frame) {
        return Renderer.readWidth(imageSpec[id][frame]);
    }

    public static int getFrameHeight(int id, int frame) {
        return Renderer.readHeight(imageSpec[id][frame]);
    }

    public static int getTileId(int packed) {
        return packed & 0xFFFF;
    }

    /**
     * Subtracts the 1 added by packId, so 0 in bits 16-23 means -1, no frame.
     */
    public static int getFrameIndex(int packed) {
        return (packed >> 16 & 0xFF) - 1;
    }

    public static int getRegionIndex(int packed) {
        return (packed >> 24);
    }

    /**
     * Returns the slot count of base id 80, which is 8 with tileLayout as given, or 0 before load.
     */
    public static int getVariantCount(int id) {
        if (idMap[80] == null) return 0;
        return idMap[80].length;
    }

    // bits 0-15 tile id, bits 16-23 frame index + 1, bits 24-31 region index
    public static int packId(int tileId, int frameIdx, int regionIdx) {
        // The + binds before << and & before |; packId(5, 2, 1) gives 5 | 3 << 16 | 1 << 24 =
        // 0x01030005.
        return tileId | frameIdx + 1 << 16 & 0xFF0000 | regionIdx << 24 & 0xFF000000;
    }

    /**
     * Sets slot frame + 1 in the flags of the tile, or of its variant id when bits 24-31 are
     * nonzero. The array grows to twice what is needed: frame 15 first makes boolean[16], then
     * index 16 grows it to 32.
     */
    public static void markFrame(int packed) {
        int tileId = packed & 0xFFFF;
        int frameIdx = getFrameIndex(packed);
        int regionIdx;
        if ((regionIdx = (packed >> 24)) > 0) tileId = idMap[tileId][regionIdx];
        if (frameFlags[tileId] == null) {
            if (frameIdx < 0) frameFlags[tileId] = new boolean[1];
            else if (frameIdx < 16) frameFlags[tileId] = new boolean[16];
            else frameFlags[tileId] = new boolean[frameIdx << 1];
        }
        if (frameIdx + 1 >= frameFlags[tileId].length) {
            boolean[] old = frameFlags[tileId];
            frameFlags[tileId] = new boolean[frameIdx + 1 << 1];
            System.arraycopy(old, 0, frameFlags[tileId], 0, old.length);
        }
        // Any frame below -1 is clamped to -1 so it marks slot 0.
        if (frameIdx < -1) frameIdx = -1;
        frameFlags[tileId][frameIdx + 1] = true;
    }

    /**
     * A frame id is drawn through Renderer.drawFrames with that frame's block from the base tile;
     * a plain id is drawn anchored at its top left.
     */
    public static void drawImage(Graphics g, int id, int x, int y) {
        if ((id & 0xFF0000) != 0) {
            Renderer.drawFrames(g, getImage(id), imageSpec[id & 0xFFFF][getFrameIndex(id)], x, y);
        } else {
            g.drawImage(getImage(id), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The chunk bytes are decoded with the platform's default charset.
     */
    public static String getString(int id) {
        return new String(getChunk((byte) 3, id));
    }

    public static byte[] getBytes(int id) {
        return getChunk((byte) 3, id);
    }

    /**
     * Ids outside frameData count as having a single frame.
     */
    public static int getFrameCount(int id) {
        if (id >= 0 && id < frameData.length) return frameData[id].length;
        return 1;
    }

    /**
     * Index 2 is the last header value, the frame's record count.
     */
    public static int getFrameSize(int sprite, int frame) {
        if (frameData[sprite][frame] == null) return 0;
        return frameData[sprite][frame][2];
    }

    public static Sprite createLayer(int[] cmd) {
        return buildLayer(null, cmd);
    }

    /**
     * Returns false when the existing layer's setter reports failure; its state is updated either
     * way.
     */
    public static boolean applyLayer(Sprite src, int[] cmd) {
        if (buildLayer(src, cmd) != null) return true;
        return false;
    }

    /**
     * cmd holds type, x, y, type-specific fields, and the state last. Tile types 0, 1 and 7 read
     * id, frame (negative for none), z (types 1 and 7; type 0 uses -1) and region slot (type 7).
     * Type 2 reads w, h; type 3 reads w, h, z, align.
     * Type 4 builds a SegmentedBar from (a, b); type 5 a T9TextField from w, h, font, constraints, length.
     */
    private static Sprite buildLayer(Sprite src, int[] cmd) {
        byte type = (byte) cmd[0];
        short x = (short) cmd[1];
        short y = (short) cmd[2];
        // The state is always the last element, whatever the type's field count.
        byte state = (byte) cmd[cmd.length - 1];
        boolean ok = true;
        int packed;
        switch (type) {
            case 0:
            case 1:
            case 7: {
                packed = cmd[3];
                byte frame;
                // The frame is stored as frame + 1, matching packId; a negative frame leaves bits
                // 16-23 at 0.
                if ((frame = (byte) cmd[4]) >= 0) packed |= frame + 1 << 16;
                byte z = type == 0 ? -1 : (byte) cmd[5];
                // The region slot goes into bits 24-31, where markFrame and getImage read it as a
                // variant slot.
                if (type == 7) packed |= cmd[6] << 24;
                if (src == null) {
                    src = new Tile(x, y, packed, z);
                } else {
                    if (((Tile) src).setTile(x, y, packed, z) == false) ok = false;
                }
            } break;
            case 2: {
                short w = (short) cmd[3];
                short h = (short) cmd[4];
                if (src == null) {
                    src = new PaintedRect(x, y, w, h, 0xFF00FF);
                } else {
                    if (((PaintedRect) src).setBounds(x, y, w, h, 0xFF00FF) == false) ok = false;
                }
            } break;
            case 3: {
                short w = (short) cmd[3];
                short h = (short) cmd[4];
                byte z = (byte) cmd[5];
                byte align = (byte) cmd[6];
                if (src == null) {
                    src = new ScrollText(x, y, w, h, -1, z, align);
                } else {
                    if (((ScrollText) src).setLayout(x, y, w, h, -1, z, align) == false) ok = false;
                }
            } break;
            case 4:
                // Types 4 and 5 only build new objects; an existing src keeps its fields and gets
                // only the new state.
                if (src == null) src = new SegmentedBar(new Rect(x, y, 0, 0), cmd[3], cmd[4]);
                break;
            case 5:
                // cmd[7], the length, is passed before cmd[6], the constraints.
                if (src == null) src = new T9TextField(new Rect(x, y, cmd[3], cmd[4]), (byte) cmd[5], cmd[7], cmd[6]);
                break;
            default:
                break;
        }
        src.state = state;
        if (ok == false) return null;
        return src;
    }

    /**
     * Maps 0 and 1 to 3, 2 to 4, 3 to 5, and 4 and 5 to 2; every other value gives -1.
     */
    public static int mapLayerType(int raw) {
        switch (raw) {
            case 0:
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 5;
            case 4:
            case 5:
                return 2;
            default:
                return -1;
        }
    }

    /**
     * Skips recordIdx records from position 3, counting 3 bytes per reference and sizeTable bytes
     * per inline record. It then copies the record, either inline or from sharedData, and unpacks
     * its bit fields by type.
     */
    public static int[] decodeEntry(int sprite, int frame, int recordIdx) {
        short special = -1;
        int pos = 3;
        for (int recordsSkipped = 0; recordsSkipped < recordIdx; recordsSkipped++) {
            if ((frameData[sprite][frame][pos] & 0x80) != 0) {
                pos += 3;
                continue;
            }
            int skipType = frameData[sprite][frame][pos] >> 4;
            pos += sizeTable[skipType];
        }
        int recType;
        short[] data;
        int[] values = null;
        if ((frameData[sprite][frame][pos] & 0x80) != 0) {
            // reference into the shared record table
            int sharedIdx = frameData[sprite][frame][pos++] & ~0x80;
            int sharedPos = 0;
            sharedIdx <<= 8;
            sharedIdx |= frameData[sprite][frame][pos] & 0xFF;
            for (int k = 0; k < sharedIdx; k++) {
                int skipType = sharedData[sharedPos] >> 4;
                sharedPos += sizeTable[skipType];
            }
            recType = sharedData[sharedPos] >> 4;
            data = new short[sizeTable[recType]];
            System.arraycopy(sharedData, sharedPos, data, 0, data.length);
            // The reference's third byte replaces the last field of the decoded values.
            special = frameData[sprite][frame][pos + 1];
        } else {
            recType = frameData[sprite][frame][pos] >> 4;
            data = new short[sizeTable[recType]];
            System.arraycopy(frameData[sprite][frame], pos, data, 0, data.length);
        }
        // Every type starts with a 4-bit type field; type 0 reads 4+10+10+10+8+6 = 48 bits, and
        // type 1 reads 56.
        switch (recType) {
            case 0: {
                values = new int[6];
                values[0] = BitUtil.readBitsShort(4, data, 0, false);
                values[1] = BitUtil.readBitsShort(10, data, 4, true);
                values[2] = BitUtil.readBitsShort(10, data, 14, true);
                values[3] = BitUtil.readBitsShort(10, data, 24, false);
                values[4] = BitUtil.readBitsShort(8, data, 34, true);
                values[5] = BitUtil.readBitsShort(6, data, 42, false);
            }
            break;
            case 1: {
                values = new int[7];
                values[0] = BitUtil.readBitsShort(4, data, 0, false);
                values[1] = BitUtil.readBitsShort(10, data, 4, true);
                values[2] = BitUtil.readBitsShort(10, data, 14, true);
                values[3] = BitUtil.readBitsShort(10, data, 24, false);
                values[4] = BitUtil.readBitsShort(8, data, 34, true);
                values[5] = BitUtil.readBitsShort(8, data, 42, false);
                values[6] = BitUtil.readBitsShort(6, data, 50, false);
            }
            break;
            case 2: {
                values = new int[6];
                values[0] = BitUtil.readBitsShort(4, data, 0, false);
                values[1] = BitUtil.readBitsShort(10, data, 4, true);
                values[2] = BitUtil.readBitsShort(10, data, 14, true);
                values[3] = BitUtil.readBitsShort(9, data, 24, false);
                values[4] = BitUtil.readBitsShort(9, data, 33, false);
                values[5] = BitUtil.readBitsShort(6, data, 42, false);
            }
            break;
            case 3: {
                values = new int[8];
                values[0] = BitUtil.readBitsShort(4, data, 0, false);
                values[1] = BitUtil.readBitsShort(10, data, 4, true);
                values[2] = BitUtil.readBitsShort(10, data, 14, true);
                values[3] = BitUtil.readBitsShort(9, data, 24, false);
                values[4] = BitUtil.readBitsShort(9, data, 33, false);
                values[5] = BitUtil.readBitsShort(5, data, 42, false);
                values[6] = BitUtil.readBitsShort(3, data, 47, false);
                values[7] = BitUtil.readBitsShort(6, data, 50, false);
            }
            break;
            case 4: {
                values = new int[6];
                values[0] = BitUtil.readBitsShort(4, data, 0, false);
                values[1] = BitUtil.readBitsShort(10, data, 4, true);
                values[2] = BitUtil.readBitsShort(10, data, 14, true);
                values[3] = BitUtil.readBitsShort(10, data, 24, false);
                values[4] = BitUtil.readBitsShort(8, data, 34, true);
                values[5] = BitUtil.readBitsShort(6, data, 42, false);
            }
            break;
            case 5: {
                values = new int[9];
                values[0] = BitUtil.readBitsShort(4, data, 0, false);
                values[1] = BitUtil.readBitsShort(10, data, 4, true);
                values[2] = BitUtil.readBitsShort(10, data, 14, true);
                values[3] = BitUtil.readBitsShort(9, data, 24, false);
                values[4] = BitUtil.readBitsShort(9, data, 33, false);
                values[5] = BitUtil.readBitsShort(4, data, 42, false);
                values[6] = BitUtil.readBitsShort(4, data, 46, false);
                values[7] = BitUtil.readBitsShort(8, data, 50, false);
                values[8] = BitUtil.readBitsShort(6, data, 58, false);
            }
            break;
            case 7: {
                values = new int[8];
                values[0] = BitUtil.readBitsShort(4, data, 0, false);
                values[1] = BitUtil.readBitsShort(9, data, 4, true);
                values[2] = BitUtil.readBitsShort(9, data, 13, true);
                values[3] = BitUtil.readBitsShort(9, data, 22, false);
                values[4] = BitUtil.readBitsShort(7, data, 31, true);
                values[5] = BitUtil.readBitsShort(8, data, 38, false);
                values[6] = BitUtil.readBitsShort(4, data, 46, false);
                values[7] = BitUtil.readBitsShort(6, data, 50, false);
            }
            break;
            default:
                break;
        }
        int[] result = values;
        if (special != -1) result[result.length - 1] = special;
        return result;
    }

    // mode 0: slot ids, 1: image ids, 2: flags, 3: parent entry
    private static short[] readEntryData(int recId, int mode) {
        short tag = entries[recId][0];
        if (mode == 2) return new short[]{tag};
        int pos = 1;
        if ((tag & 0x80) != 0) {
            if (mode == 3) {
                short[] parent = new short[1];
                parent[0] = BitUtil.readShortLE(entries[recId], 1);
                return parent;
            }
            pos += 2;
        }
        if ((tag & 1) != 0) {
            byte cnt = entries[recId][pos++];
            if (mode == 0) {
                short[] ids = new short[cnt];
                for (int k = 0; k < cnt; k++) {
                    // Slot ids are single bytes, so values above 127 come out negative.
                    ids[k] = entries[recId][k + pos];
                }
                return ids;
            }
            pos += cnt;
        }
        if ((tag & 2) != 0) {
            short len = BitUtil.readShortLE(entries[recId], pos);
            pos += 2;
            if (mode == 1) {
                short[] ids = new short[len];
                for (int k = 0; k < len; k++) {
                    ids[k] = BitUtil.readShortLE(entries[recId], k * 3 + pos);
                    byte idx;
                    // A nonzero variant slot swaps the base id for that slot's own image id from
                    // idMap.
                    if ((idx = entries[recId][k * 3 + pos + 2]) > 0) ids[k] = (short) idMap[ids[k]][idx];
                }
                return ids;
            }
        }
        return new short[0];
    }

    /**
     * Marks the images of entry 0, of the entry itself and of each ancestor through the parent
     * chain. It then counts pending images that are not yet loaded, drops bits for loaded ones and
     * unloads loaded images no longer needed. It returns false when nothing needs loading.
     */
    public static boolean prepareLoad(short entryId, short layoutId) {
        readEntryData(entryId, 2);
        short[] commonIds = readEntryData(0, 1);
        for (int k = 0; k < commonIds.length; k++) {
            pendingBits[commonIds[k] >> 5] |= 1 << (commonIds[k] & 0x1F);
        }
        short[] entryIds = readEntryData(entryId, 1);
        for (int k = 0; k < entryIds.length; k++) {
            pendingBits[entryIds[k] >> 5] |= 1 << (entryIds[k] & 0x1F);
        }
        // The chain ends at the first entry whose flag byte lacks bit 7.
        for (short[] parent = readEntryData(entryId, 3); parent.length > 0; parent = readEntryData(parent[0], 3)) {
            short[] parentIds = readEntryData(parent[0], 1);
            for (int k = 0; k < parentIds.length; k++) {
                pendingBits[parentIds[k] >> 5] |= 1 << (parentIds[k] & 0x1F);
            }
        }
        nextIndex = 0;
        totalPending = 0;
        loadedCount = 0;
        for (int i = 0; i < imageCount; i++) {
            if ((pendingBits[i >> 5] & 1 << (i & 0x1F)) != 0) {
                if (isImageLoaded(i) == false) totalPending++;
                else pendingBits[i >> 5] &= ~(1 << (i & 0x1F));
            } else if (isImageLoaded(i)) unloadImage(i);
        }
        if (totalPending == 0) return false;
        short[] layoutIds;
        // Only layout ids 0 to 74 are used; their missing images load at once, and those outside
        // the pending set are kept for unloadPending.
        if (layoutId >= 0 && layoutId < 75 && (layoutIds = readEntryData(layoutId, 1)).length > 0) {
            int[] tmp = new int[layoutIds.length];
            int kept = 0;
            for (int k = 0; k < layoutIds.length; k++) {
                if (isImageLoaded(layoutIds[k]) == false) {
                    loadImage(layoutIds[k]);
                    if ((pendingBits[layoutIds[k] >> 5] & 1 << (layoutIds[k] & 0x1F)) == 0) tmp[kept++] = layoutIds[k];
                }
            }
            if (kept < layoutIds.length) {
                pendingIds = new int[kept];
                System.arraycopy(tmp, 0, pendingIds, 0, kept);
            } else {
                pendingIds = tmp;
            }
        }
        return true;
    }

    public static void unloadPending() {
        if (pendingIds == null) return;
        for (int i = 0; i < pendingIds.length; i++) {
            unloadImage(pendingIds[i]);
        }
        pendingIds = null;
        System.gc();
    }

    public static void markPending(int id) {
        pendingBits[id >> 5] |= 1 << (id & 0x1F);
    }

    /**
     * Loads one pending image per call and returns true, so callers can show progress from
     * loadedCount and totalPending. prepareLoad must have set the bits and counters first.
     */
    public static boolean nextLoaded() {
        if (loadedCount == totalPending) return false;
        while ((pendingBits[nextIndex >> 5] & 1 << (nextIndex & 0x1F)) == 0) {
            nextIndex++;
        }
        if (isImageLoaded(nextIndex) == false) loadImage(nextIndex);
        pendingBits[nextIndex >> 5] &= ~(1 << (nextIndex & 0x1F));
        nextIndex++;
        loadedCount++;
        return true;
    }

    /**
     * Passes the entry's slot ids to SlotManager.add; does nothing before load has built entries.
     */
    public static void releaseEntry(int recId) {
        if (entries == null) return;
        short[] ids = readEntryData(recId, 0);
        for (int k = 0; k < ids.length; k++) {
            SlotManager.add((byte) ids[k]);
        }
    }

    /**
     * Calls ElementRegistry.resetState when flag value 4 is clear and Timer.cancelAll when flag
     * value 8 is clear.
     */
    public static void applyEntryFlags(int recId) {
        if (entries == null) return;
        short[] ids;
        if (((ids = readEntryData(recId, 2))[0] & 4) == 0) ElementRegistry.resetState();
        if ((ids[0] & 8) == 0) Timer.cancelAll();
    }
}
