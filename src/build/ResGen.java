import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Adler32;
import java.util.zip.Deflater;

/**
 * Build-time generator of the five resource files that Cleanup loads: /ani.res, /gfx.res,
 * /txt.res, /snd.res and /fsm.res, in their plainest working form (placeholder images, a font
 * drawn from a JDK font, texts, silent sounds, layouts and the state table).
 *
 * Usage, from the project root: java src/build/ResGen.java <outdir> [resdir]
 * resdir defaults to src/build/res and holds texts.txt, images.txt, layouts.txt, states.txt.
 * Formats: see Cleanup.load/readOffsets/decodeEntry/readEntryData, Renderer.rebuildPng/readBlocks,
 * BitmapFont.loadFontData, AudioPlayer.MIME_TYPES.
 */
public class ResGen {
    static final int BASE_IMAGES = 215;
    static final int TEXTS = 452;
    static final int SOUNDS = 17;
    static final int SPRITES = 128;
    static final int STATES = 75;
    /** Variant (palette) counts, the same table as Cleanup.tileLayout. */
    static final int[][] TILE_LAYOUT = {{1, 2}, {3, 3}, {5, 2}, {29, 2}, {34, 2}, {35, 5}, {74, 2},
            {76, 4}, {77, 4}, {79, 4}, {80, 8}, {81, 2}, {114, 6}, {129, 2}, {130, 2}, {210, 2}};
    /** Glyphs drawn into the fonts: printable ASCII (the texts are ASCII only). */
    static final int FIRST_CHAR = 32, LAST_CHAR = 126;

    static Path resDir;

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java src/build/ResGen.java <outdir> [resdir]");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        Path out = Path.of(args[0]);
        resDir = Path.of(args.length > 1 ? args[1] : "src/build/res");
        Files.createDirectories(out);
        Map<Integer, String> texts = readTexts();
        Files.write(out.resolve("txt.res"), txtRes(texts));
        Files.write(out.resolve("snd.res"), sndRes());
        Files.write(out.resolve("gfx.res"), gfxRes(texts));
        Files.write(out.resolve("ani.res"), aniRes());
        Files.write(out.resolve("fsm.res"), fsmRes());
        System.out.println("ResGen: wrote ani.res gfx.res txt.res snd.res fsm.res to " + out);
    }

    // ---------------------------------------------------------------- input helpers

    /** Non-empty, non-comment lines of a resource input file. */
    static List<String> lines(String name) throws IOException {
        List<String> res = new ArrayList<>();
        for (String l : Files.readAllLines(resDir.resolve(name), StandardCharsets.UTF_8)) {
            String t = l.strip();
            if (t.isEmpty() || t.startsWith("#")) continue;
            res.add(l);
        }
        return res;
    }

    static int num(String s) {
        s = s.trim();
        if (s.startsWith("0x")) return Integer.parseInt(s.substring(2), 16);
        return Integer.parseInt(s);
    }

    // ---------------------------------------------------------------- container (§2.1)

    /** u16le K = n+1, K u32le offsets relative to the end of the table, then the chunk data. */
    static byte[] container(List<byte[]> chunks) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int k = chunks.size() + 1;
        le16(o, k);
        int off = 0;
        le32(o, 0);
        for (byte[] c : chunks) {
            off += c.length;
            le32(o, off);
        }
        for (byte[] c : chunks) o.writeBytes(c);
        return o.toByteArray();
    }

    static void le16(ByteArrayOutputStream o, int v) {
        o.write(v & 255);
        o.write(v >> 8 & 255);
    }

    static void le32(ByteArrayOutputStream o, int v) {
        le16(o, v & 0xFFFF);
        le16(o, v >>> 16);
    }

    static void be16(ByteArrayOutputStream o, int v) {
        o.write(v >> 8 & 255);
        o.write(v & 255);
    }

    static void be32(ByteArrayOutputStream o, int v) {
        be16(o, v >>> 16);
        be16(o, v & 0xFFFF);
    }

    // ---------------------------------------------------------------- txt.res (§2.7)

    /** texts.txt: id TAB text; "\n" in the text is a line break. Unlisted ids get "T<id>". */
    static Map<Integer, String> readTexts() throws IOException {
        Map<Integer, String> m = new TreeMap<>();
        for (String l : lines("texts.txt")) {
            int tab = l.indexOf('\t');
            if (tab < 0) throw new IllegalArgumentException("texts.txt: no TAB in: " + l);
            int id = num(l.substring(0, tab));
            String t = l.substring(tab + 1).replace("\\n", "\n").replace("\\t", "\t");
            if (id < 0 || id >= TEXTS) throw new IllegalArgumentException("text id out of range: " + id);
            for (char c : t.toCharArray()) {
                if (c != '\n' && (c < FIRST_CHAR || c > LAST_CHAR))
                    throw new IllegalArgumentException("text " + id + ": non-ASCII char " + (int) c);
            }
            m.put(id, t);
        }
        for (int i = 0; i < TEXTS; i++) m.putIfAbsent(i, "T" + i);
        return m;
    }

    static byte[] txtRes(Map<Integer, String> texts) {
        List<byte[]> chunks = new ArrayList<>();
        for (int i = 0; i < TEXTS; i++) chunks.add(texts.get(i).getBytes(StandardCharsets.ISO_8859_1));
        return container(chunks);
    }

    // ---------------------------------------------------------------- snd.res (§2.6)

    /** Chunk 0: silent type-0 MIDI file; chunks 1..16: silent 8 kHz 8-bit mono PCM WAV files. */
    static byte[] sndRes() {
        List<byte[]> chunks = new ArrayList<>();
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        midi.writeBytes("MThd".getBytes(StandardCharsets.US_ASCII));
        be32(midi, 6);
        be16(midi, 0); // format 0
        be16(midi, 1); // one track
        be16(midi, 96); // ticks per quarter note
        byte[] track = {0x00, (byte) 0xFF, 0x51, 0x03, 0x07, (byte) 0xA1, 0x20, // tempo 500000 us
                (byte) 0x83, 0x00, (byte) 0xFF, 0x2F, 0x00}; // end of track after 384 ticks
        midi.writeBytes("MTrk".getBytes(StandardCharsets.US_ASCII));
        be32(midi, track.length);
        midi.writeBytes(track);
        chunks.add(midi.toByteArray());
        for (int i = 1; i < SOUNDS; i++) {
            int samples = 800; // 0.1 s
            ByteArrayOutputStream w = new ByteArrayOutputStream();
            w.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
            le32(w, 36 + samples);
            w.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
            le32(w, 16);
            le16(w, 1); // PCM
            le16(w, 1); // mono
            le32(w, 8000);
            le32(w, 8000);
            le16(w, 1);
            le16(w, 8);
            w.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
            le32(w, samples);
            for (int s = 0; s < samples; s++) w.write(0x80); // 8-bit silence
            chunks.add(w.toByteArray());
        }
        return container(chunks);
    }

    // ---------------------------------------------------------------- gfx.res (§2.4, §2.5)

    /** One image spec from images.txt: frame cell size, cell count, exact frame count. */
    static final class ImageSpec {
        int fw = 16, fh = 16, cells = 1;
        boolean exact;
        /** Text id drawn centred on every cell instead of the id label, or -1. */
        int caption = -1;
        java.util.Set<Integer> hollow = new java.util.HashSet<>();
        Map<Integer, Integer> repeats = new HashMap<>();
        int[] fills;
    }

    /**
     * images.txt: "id fw fh [cells] [exact]" = cells frames of fw x fh laid out left to right
     * (wrapping at 512 px). The frame table holds max(cells, 16) frames, frame i = cell i % cells,
     * unless "exact" (then exactly cells frames). "hollow=a,b" draws cells a, b as a transparent
     * box with a 4-pixel outline in the label colour (a cursor that shows over the 3-pixel outlines
     * of odd cells). Unlisted images are 16 x 16, one cell.
     * A last field "caption=T" draws text T of texts.txt (lines split at \n) on every cell.
     * Options after cells: "fK=N" makes frame K its cell N times side by side (N*fw wide);
     * "fills=RRGGBB,..." gives the fill colour of each palette variant.
     * "id font SIZE [bold]" makes a font image (only 3 and 29).
     */
    static Map<Integer, ImageSpec> specs = new HashMap<>();
    static Map<Integer, String[]> fontSpecs = new HashMap<>();

    static void readImages() throws IOException {
        for (String l : lines("images.txt")) {
            String[] f = l.trim().split("\\s+");
            int id = num(f[0]);
            if (id < 0 || id >= BASE_IMAGES) throw new IllegalArgumentException("image id: " + id);
            if (f[1].equals("font")) {
                if (id != 3 && id != 29) throw new IllegalArgumentException("font only on 3 and 29");
                fontSpecs.put(id, f);
                continue;
            }
            ImageSpec s = new ImageSpec();
            s.fw = num(f[1]);
            s.fh = num(f[2]);
            if (f.length > 3) s.cells = num(f[3]);
            for (int i = 4; i < f.length; i++) {
                if (f[i].equals("exact")) s.exact = true;
                else if (f[i].startsWith("caption=")) s.caption = num(f[i].substring(8));
                else if (f[i].startsWith("hollow=")) {
                    for (String c : f[i].substring(7).split(",")) s.hollow.add(num(c));
                } else if (f[i].startsWith("fills=")) {
                    String[] c = f[i].substring(6).split(",");
                    s.fills = new int[c.length];
                    for (int k = 0; k < c.length; k++) s.fills[k] = Integer.parseInt(c[k], 16);
                } else if (f[i].matches("f\\d+=\\d+")) {
                    String[] r = f[i].substring(1).split("=");
                    s.repeats.put(num(r[0]), num(r[1]));
                } else throw new IllegalArgumentException("images.txt: " + l);
            }
            specs.put(id, s);
        }
    }

    static int variants(int id) {
        for (int[] r : TILE_LAYOUT) if (r[0] == id) return r[1];
        return 1;
    }

    /** A palette of 4 entries: 0 transparent key, 1 fill, 2 outline, 3 label. */
    static byte[] palette(int id, int variant) {
        float hue = (id * 0.137f) % 1f;
        float bright = 0.95f - 0.09f * variant;
        if (variant > 0 && id != 80) hue = (hue + 0.17f * variant) % 1f;
        int fill = Color.HSBtoRGB(hue, 0.30f, bright);
        ImageSpec spec = specs.get(id);
        if (spec != null && spec.fills != null && variant < spec.fills.length) fill = spec.fills[variant];
        int line = Color.HSBtoRGB(hue, 0.8f, 0.35f * bright);
        int[] c = {0xFF00FF, fill, line, 0x000000};
        byte[] p = new byte[12];
        for (int i = 0; i < 4; i++) {
            p[i * 3] = (byte) (c[i] >> 16);
            p[i * 3 + 1] = (byte) (c[i] >> 8);
            p[i * 3 + 2] = (byte) c[i];
        }
        return p;
    }

    static byte[] gfxRes(Map<Integer, String> texts) throws IOException {
        readImages();
        List<byte[]> chunks = new ArrayList<>();
        for (int id = 0; id < BASE_IMAGES; id++) {
            chunks.add(fontSpecs.containsKey(id) ? fontImage(id, fontSpecs.get(id)) : placeholder(id, texts));
        }
        return container(chunks);
    }

    /** Placeholder: every cell filled and outlined, labelled "id" (and ".frame") if there is room. */
    static byte[] placeholder(int id, Map<Integer, String> texts) {
        ImageSpec s = specs.getOrDefault(id, new ImageSpec());
        int perRow = Math.max(1, Math.min(s.cells, 512 / s.fw));
        int rows = (s.cells + perRow - 1) / perRow;
        int w = perRow * s.fw, h = rows * s.fh;
        if (w > 512 || h > 512) throw new IllegalArgumentException("image " + id + " larger than 512");
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 9));
        FontMetrics fm = g.getFontMetrics();
        int[] cx = new int[s.cells], cy = new int[s.cells];
        for (int c = 0; c < s.cells; c++) {
            cx[c] = c % perRow * s.fw;
            cy[c] = c / perRow * s.fh;
            if (s.hollow.contains(c)) {
                g.setColor(new Color(3, 3, 3));
                g.fillRect(cx[c], cy[c], s.fw, s.fh);
                g.setColor(new Color(0, 0, 0));
                g.fillRect(cx[c] + 4, cy[c] + 4, s.fw - 8, s.fh - 8);
                continue;
            }
            g.setColor(new Color(1, 1, 1));
            g.fillRect(cx[c], cy[c], s.fw, s.fh);
            g.setColor(new Color(2, 2, 2));
            // odd cells (e.g. the selected frame of a menu item) get a 3 px outline
            for (int t = 0; t < (c % 2 == 1 && s.fw > 8 && s.fh > 8 ? 3 : 1); t++) {
                g.drawRect(cx[c] + t, cy[c] + t, s.fw - 1 - 2 * t, s.fh - 1 - 2 * t);
            }
            String label = s.cells > 1 ? id + "." + c : String.valueOf(id);
            if (s.caption >= 0) {
                g.setColor(new Color(3, 3, 3));
                Font font = g.getFont();
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
                FontMetrics cm = g.getFontMetrics();
                String[] lines = texts.get(s.caption).split("\n");
                int y0 = cy[c] + (s.fh - lines.length * cm.getHeight()) / 2 + cm.getAscent();
                for (int r = 0; r < lines.length; r++) {
                    g.drawString(lines[r], cx[c] + (s.fw - cm.stringWidth(lines[r])) / 2, y0 + r * cm.getHeight());
                }
                g.setFont(font);
            } else if (fm.stringWidth(label) + 2 <= s.fw && fm.getAscent() + 2 <= s.fh) {
                g.setColor(new Color(3, 3, 3));
                g.drawString(label, cx[c] + 2, cy[c] + 1 + fm.getAscent());
            }
        }
        g.dispose();
        byte[] idx = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) idx[y * w + x] = (byte) (img.getRGB(x, y) & 3);
        int n = s.exact ? s.cells : Math.max(s.cells, 16);
        if (n > 127) throw new IllegalArgumentException("image " + id + ": too many frames");
        ByteArrayOutputStream ft = new ByteArrayOutputStream();
        ft.write(n);
        for (int f = 0; f < n; f++) {
            int c = f % s.cells;
            int r = s.repeats.getOrDefault(f, 1);
            ft.write(r);
            ft.write(r * s.fw >> 4);
            ft.write((r * s.fw & 15) << 4 | s.fh >> 8);
            ft.write(s.fh & 255);
            for (int k = 0; k < r; k++) part(ft, s.fw, s.fh, cx[c], cy[c], k * s.fw);
        }
        int nv = variants(id);
        byte[][] pals = new byte[nv][];
        for (int v = 0; v < nv; v++) pals[v] = palette(id, v);
        return imageChunk(w, h, idx, ft.toByteArray(), pals, null);
    }

    /** One frame of a frame table (§2.4.1): one part, the fw x fh cell at (sx,sy), drawn at 0,0. */
    static void frame(ByteArrayOutputStream o, int fw, int fh, int sx, int sy) {
        o.write(1);
        o.write(fw >> 4);
        o.write((fw & 15) << 4 | fh >> 8);
        o.write(fh & 255);
        part(o, fw, fh, sx, sy, 0);
    }

    /** One 8-byte part: the fw x fh cell at (sx,sy), drawn at (dx,0) of the frame. */
    static void part(ByteArrayOutputStream o, int fw, int fh, int sx, int sy, int dx) {
        long part = (long) sx << 54 | (long) sy << 44 | (long) (sx + fw - 1) << 34 | (long) (sy + fh - 1) << 24
                | (long) dx << 14;
        for (int i = 7; i >= 0; i--) o.write((int) (part >>> (i * 8)) & 255);
    }

    /**
     * Packed image chunk: flags, [P], W, H, then chunks 1 (frame table), 2 or 3 (palettes),
     * 4 (tRNS: index 0 transparent), 5 (IDAT), 6 (font data), each u32be length + data.
     */
    static byte[] imageChunk(int w, int h, byte[] idx, byte[] frameTable, byte[][] pals, byte[] font) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int flags = 0x02 | 0x10 | 0x20 | (pals.length > 1 ? 0x08 : 0x04) | (font != null ? 0x40 : 0);
        o.write(flags);
        if (pals.length > 1) o.write(pals.length);
        be16(o, w);
        be16(o, h);
        be32(o, frameTable.length);
        o.writeBytes(frameTable);
        for (byte[] p : pals) {
            be32(o, p.length);
            o.writeBytes(p);
        }
        be32(o, 1);
        o.write(0);
        byte[] z = zlib(w, h, idx);
        be32(o, z.length);
        o.writeBytes(z);
        if (font != null) {
            be32(o, font.length);
            o.writeBytes(font);
        }
        return o.toByteArray();
    }

    /** zlib stream of the rows (filter byte 0 + W indices), compressed; one stored block if that is not smaller. */
    static byte[] zlib(int w, int h, byte[] idx) {
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) System.arraycopy(idx, y * w, raw, y * (w + 1) + 1, w);
        Deflater d = new Deflater(9);
        d.setInput(raw);
        d.finish();
        byte[] buf = new byte[raw.length * 2 + 64];
        int n = d.deflate(buf);
        d.end();
        if (n < raw.length + 11) {
            byte[] r = new byte[n];
            System.arraycopy(buf, 0, r, 0, n);
            return r;
        }
        // Renderer reads data of this length in place as one stored block.
        if (raw.length > 65497) throw new IllegalArgumentException("incompressible image too large");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0x78);
        o.write(0x01);
        o.write(1);
        le16(o, raw.length);
        le16(o, ~raw.length & 0xFFFF);
        o.writeBytes(raw);
        Adler32 a = new Adler32();
        a.update(raw);
        be32(o, (int) a.getValue());
        return o.toByteArray();
    }

    /**
     * Font image (images.txt "id font SIZE [bold]"): glyphs of printable ASCII drawn from the
     * JDK's SansSerif font, one cell per glyph, and the glyph table of §2.5 as chunk 6.
     */
    static byte[] fontImage(int id, String[] f) {
        int size = num(f[2]);
        boolean bold = f.length > 3 && f[3].equals("bold");
        Font font = new Font(Font.SANS_SERIF, bold ? Font.BOLD : Font.PLAIN, size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D pg = probe.createGraphics();
        pg.setFont(font);
        FontMetrics fm = pg.getFontMetrics();
        pg.dispose();
        int lh = fm.getAscent() + fm.getDescent();
        if (lh > 32) throw new IllegalArgumentException("font too tall: " + lh);
        int count = LAST_CHAR - FIRST_CHAR + 1;
        int[] adv = new int[count], gx = new int[count], gy = new int[count];
        int x = 0, y = 0, maxW = 256;
        for (int i = 0; i < count; i++) {
            adv[i] = Math.max(1, Math.min(32, fm.charWidth((char) (FIRST_CHAR + i))));
            if (x + adv[i] > maxW) {
                x = 0;
                y += lh;
            }
            gx[i] = x;
            gy[i] = y;
            x += adv[i];
        }
        int w = maxW, h = y + lh;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        for (int i = 0; i < count; i++) {
            g.setClip(gx[i], gy[i], adv[i], lh);
            g.drawString(String.valueOf((char) (FIRST_CHAR + i)), gx[i], gy[i] + fm.getAscent());
        }
        g.dispose();
        byte[] idx = new byte[w * h];
        for (int yy = 0; yy < h; yy++)
            for (int xx = 0; xx < w; xx++) idx[yy * w + xx] = (byte) ((img.getRGB(xx, yy) & 0xFFFFFF) != 0 ? 1 : 0);
        ByteArrayOutputStream fd = new ByteArrayOutputStream();
        fd.write(count);
        fd.write(lh);
        for (int i = 0; i < count; i++) {
            int parts = FIRST_CHAR + i == ' ' ? 0 : 1;
            // short header: 0:1 width:9 parts:6
            int hdr = adv[i] << 6 | parts;
            be16(fd, hdr);
            be16(fd, FIRST_CHAR + i);
            if (parts == 1) {
                // srcX:10 srcY:10 (w-1):5 (h-1):5 dx:5 dy:5
                long p = (long) gx[i] << 30 | (long) gy[i] << 20 | (long) (adv[i] - 1) << 15 | (long) (lh - 1) << 10;
                for (int k = 4; k >= 0; k--) fd.write((int) (p >>> (k * 8)) & 255);
            }
        }
        // Palettes: the text colour of each font slot (BitmapFont.FONT_IMAGES).
        int[][] colours = id == 3 ? new int[][]{{0x000000}, {0xFFFFFF}, {0x9C1010}} : new int[][]{{0x000000}, {0xFFFFFF}};
        byte[][] pals = new byte[colours.length][];
        for (int v = 0; v < colours.length; v++) {
            int c = colours[v][0];
            pals[v] = new byte[]{(byte) 0xFF, 0, (byte) 0xFF, (byte) (c >> 16), (byte) (c >> 8), (byte) c};
        }
        ByteArrayOutputStream ft = new ByteArrayOutputStream();
        ft.write(16);
        for (int k = 0; k < 16; k++) frame(ft, w, h, 0, 0);
        return imageChunk(w, h, idx, ft.toByteArray(), pals, fd.toByteArray());
    }

    // ---------------------------------------------------------------- ani.res (§2.3)

    /** MSB-first bit writer; signed fields are sign-magnitude (BitUtil.readBits). */
    static final class Bits {
        final byte[] b;
        int pos;

        Bits(int bytes) {
            b = new byte[bytes];
        }

        Bits put(int count, int v, boolean signed) {
            int lim = signed ? (1 << (count - 1)) - 1 : (1 << count) - 1;
            if (Math.abs(v) > lim || (!signed && v < 0))
                throw new IllegalArgumentException("field value " + v + " does not fit " + count + " bits");
            int raw = signed && v < 0 ? (1 << (count - 1)) | -v : v;
            for (int i = count - 1; i >= 0; i--, pos++)
                if ((raw >> i & 1) != 0) b[pos >> 3] |= (byte) (0x80 >> (pos & 7));
            return this;
        }
    }

    /** One layout: frames, frame duration (ms, 0 = hold) and the records of each frame. */
    static final class Layout {
        int frames = 1, ms = 250;
        List<List<byte[]>> perFrame = new ArrayList<>();
        List<byte[]> common = new ArrayList<>();
        /** Frames with their own duration ("F k ms=D"). */
        Map<Integer, Integer> frameMs = new HashMap<>();
    }

    /**
     * layouts.txt. A line "L id [frames=N] [ms=D]" starts layout id (ids 0..127); following
     * record lines go into every frame, or into frame k only after a line "F k" ("F k ms=D" also
     * gives frame k its own duration):
     *   T x y w h [font] [align]   text box (type 3, ScrollText; kind 5)
     *   P x y w h                  panel / hit box (type 2, PaintedRect; kind 4)
     *   I x y image [frame]        tile (type 0, Tile; kind 3); frame -1 = whole image
     *   A x y image [frame] [alpha] tile with alpha (type 1; marks the image for RGB decoding)
 *   R x y image frame variant [alpha] tile of a palette variant (type 7)
     *   TS n x y w h dy [font] [align]  n text boxes, each dy lower (also PS, IS with image frame)
     * The z order (record state field, 0 = front) is the record index in its frame, or N for a
     * record line ending in "z=N" (N, N+1... for the boxes of TS, PS, IS).
     * "D id..." = default layout copied to these ids; unlisted ids get layout "L default".
     */
    static Map<Integer, Layout> layouts = new TreeMap<>();

    static byte[] aniRes() throws IOException {
        Layout cur = null;
        int frameSel = -1;
        Map<String, Layout> named = new HashMap<>();
        for (String l : lines("layouts.txt")) {
            String[] f = l.trim().split("\\s+");
            switch (f[0]) {
                case "L": {
                    cur = new Layout();
                    frameSel = -1;
                    for (int i = 2; i < f.length; i++) {
                        if (f[i].startsWith("frames=")) cur.frames = num(f[i].substring(7));
                        else if (f[i].startsWith("ms=")) cur.ms = num(f[i].substring(3));
                    }
                    for (int i = 0; i < cur.frames; i++) cur.perFrame.add(new ArrayList<>());
                    if (f[1].matches("\\d+")) {
                        if (layouts.put(num(f[1]), cur) != null) throw new IllegalArgumentException("layout twice: " + f[1]);
                    } else named.put(f[1], cur);
                    break;
                }
                case "F":
                    frameSel = num(f[1]);
                    if (f.length > 2 && f[2].startsWith("ms=")) cur.frameMs.put(frameSel, num(f[2].substring(3)));
                    break;
                case "TS": case "PS": case "IS": {
                    int n = num(f[1]);
                    // "z=N" at the end gives the first box z order N, the next N+1, N+2...
                    Integer z0 = f[f.length - 1].startsWith("z=") ? num(f[f.length - 1].substring(2)) : null;
                    if (z0 != null) f = Arrays.copyOf(f, f.length - 1);
                    String one = f[0].substring(0, 1);
                    for (int k = 0; k < n; k++) {
                        String[] g;
                        if (one.equals("I")) {
                            // IS n x y dx dy image [frame]: n tiles stepping by dx,dy
                            g = new String[]{"I", String.valueOf(num(f[2]) + k * num(f[4])),
                                    String.valueOf(num(f[3]) + k * num(f[5])), f[6], f.length > 7 ? f[7] : "-1"};
                        } else {
                            g = new String[f.length - 2];
                            g[0] = one;
                            g[1] = f[2];
                            g[2] = String.valueOf(num(f[3]) + k * num(f[6]));
                            g[3] = f[4];
                            g[4] = f[5];
                            for (int i = 7; i < f.length; i++) g[i - 2] = f[i];
                        }
                        if (z0 != null) {
                            g = Arrays.copyOf(g, g.length + 1);
                            g[g.length - 1] = "z=" + (z0 + k);
                        }
                        add(cur, frameSel, g);
                    }
                    break;
                }
                case "D": {
                    Layout src = named.get(f[1]);
                    for (int i = 2; i < f.length; i++) {
                        String[] r = f[i].split("-");
                        int a = num(r[0]), b = r.length > 1 ? num(r[1]) : a;
                        for (int id = a; id <= b; id++) {
                            if (layouts.put(id, src) != null) throw new IllegalArgumentException("layout twice: " + id);
                        }
                    }
                    break;
                }
                default:
                    add(cur, frameSel, f);
            }
        }
        Layout def = named.get("default");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // size table: 8 types, 6,7,6,7,6,8,1,7 bytes (types 4, 5 and 6 are never written)
        o.writeBytes(new byte[]{8, 0x67, 0x67, 0x68, 0x17});
        le16(o, 0); // no shared records
        o.write(SPRITES);
        for (int id = 0; id < SPRITES; id++) {
            Layout lay = layouts.getOrDefault(id, def);
            o.write(lay.frames);
            for (int fr = 0; fr < lay.frames; fr++) {
                List<byte[]> recs = new ArrayList<>(lay.common);
                recs.addAll(lay.perFrame.get(fr));
                if (recs.size() > 74) throw new IllegalArgumentException("layout " + id + ": too many records");
                le16(o, lay.frameMs.getOrDefault(fr, lay.ms));
                o.write(recs.size());
                for (int r = 0; r < recs.size(); r++) {
                    byte[] rec = recs.get(r).clone();
                    // state (z order): the frame's own records first, then the shared ones; the last 6
                    // bits of every record type used
                    int bits = rec.length * 8;
                    int state = zOrders.getOrDefault(recs.get(r), r);
                    Bits z = new Bits(rec.length);
                    int type = rec[0] >> 4 & 15;
                    z.pos = type == 1 || type == 3 || type == 7 ? 50 : 42;
                    z.put(6, state, false);
                    for (int i = 0; i < rec.length; i++) rec[i] |= z.b[i];
                    o.writeBytes(rec);
                }
            }
        }
        return o.toByteArray();
    }

    /** Records given an explicit z order ("z=N" after the record's fields). */
    static Map<byte[], Integer> zOrders = new IdentityHashMap<>();

    static void add(Layout cur, int frameSel, String[] f) {
        if (cur == null) throw new IllegalArgumentException("record before L: " + String.join(" ", f));
        Integer zOrder = null;
        if (f[f.length - 1].startsWith("z=")) {
            zOrder = num(f[f.length - 1].substring(2));
            f = Arrays.copyOf(f, f.length - 1);
        }
        byte[] rec = record(f);
        if (zOrder != null) zOrders.put(rec, zOrder);
        if (frameSel < 0) cur.common.add(rec);
        else cur.perFrame.get(frameSel).add(rec);
    }

    /** Encodes a record with state 0 (set later). */
    static byte[] record(String[] f) {
        int x = num(f[1]), y = num(f[2]);
        switch (f[0]) {
            case "T": {
                int font = f.length > 5 ? num(f[5]) : 0;
                int align = f.length > 6 ? num(f[6]) : 0;
                return new Bits(7).put(4, 3, false).put(10, x, true).put(10, y, true)
                        .put(9, num(f[3]), false).put(9, num(f[4]), false).put(5, font, false).put(3, align, false).b;
            }
            case "P":
                return new Bits(6).put(4, 2, false).put(10, x, true).put(10, y, true)
                        .put(9, num(f[3]), false).put(9, num(f[4]), false).b;
            case "I": {
                int frame = f.length > 4 ? num(f[4]) : -1;
                return new Bits(6).put(4, 0, false).put(10, x, true).put(10, y, true)
                        .put(10, num(f[3]), false).put(8, frame, true).b;
            }
            case "A": {
                int frame = f.length > 4 ? num(f[4]) : -1;
                int alpha = f.length > 5 ? num(f[5]) : 255;
                return new Bits(7).put(4, 1, false).put(10, x, true).put(10, y, true)
                        .put(10, num(f[3]), false).put(8, frame, true).put(8, alpha, false).b;
            }
            case "R": {
                int alpha = f.length > 6 ? num(f[6]) : 255;
                return new Bits(7).put(4, 7, false).put(9, x, true).put(9, y, true)
                        .put(9, num(f[3]), false).put(7, num(f[4]), true).put(8, alpha, false).put(4, num(f[5]), false).b;
            }
            default:
                throw new IllegalArgumentException("unknown record: " + String.join(" ", f));
        }
    }

    // ---------------------------------------------------------------- fsm.res (§2.2)

    /**
     * states.txt: "state flags=F slots=a,b,c images=i,j:slot,k-l". Entry 0 is common to every
     * state; flags bit 2 keeps the ElementRegistry, bit 3 the Timer (overlays). "ALL" in images
     * = every base image. Unlisted states get an empty entry.
     */
    static byte[] fsmRes() throws IOException {
        byte[][] entries = new byte[STATES][];
        for (String l : lines("states.txt")) {
            String[] f = l.trim().split("\\s+");
            int st = num(f[0]);
            int flags = 0;
            List<Integer> slots = new ArrayList<>();
            List<int[]> imgs = new ArrayList<>();
            for (int i = 1; i < f.length; i++) {
                String[] kv = f[i].split("=", 2);
                if (kv[0].equals("flags")) flags = num(kv[1]);
                else if (kv[0].equals("slots")) {
                    for (String s : kv[1].split(",")) slots.add(num(s));
                } else if (kv[0].equals("images")) {
                    for (String s : kv[1].split(",")) {
                        if (s.equals("ALL")) {
                            for (int id = 0; id < BASE_IMAGES; id++)
                                for (int v = 0; v < variants(id); v++) imgs.add(new int[]{id, v});
                            continue;
                        }
                        String[] iv = s.split(":");
                        String[] r = iv[0].split("-");
                        int a = num(r[0]), b = r.length > 1 ? num(r[1]) : a;
                        for (int id = a; id <= b; id++) {
                            if (iv.length > 1) {
                                if (num(iv[1]) >= variants(id)) throw new IllegalArgumentException("no variant " + s);
                                imgs.add(new int[]{id, num(iv[1])});
                            } else {
                                for (int v = 0; v < variants(id); v++) imgs.add(new int[]{id, v});
                            }
                        }
                    }
                } else throw new IllegalArgumentException("states.txt: " + f[i]);
            }
            ByteArrayOutputStream e = new ByteArrayOutputStream();
            int fl = flags & 0x0C | (slots.isEmpty() ? 0 : 1) | (imgs.isEmpty() ? 0 : 2);
            e.write(fl);
            if (!slots.isEmpty()) {
                e.write(slots.size());
                for (int s : slots) e.write(s);
            }
            if (!imgs.isEmpty()) {
                le16(e, imgs.size());
                for (int[] iv : imgs) {
                    le16(e, iv[0]);
                    e.write(iv[1]);
                }
            }
            entries[st] = e.toByteArray();
        }
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        le16(block, STATES);
        for (int i = 0; i < STATES; i++) block.writeBytes(entries[i] == null ? new byte[]{0} : entries[i]);
        byte[] b = block.toByteArray();
        if (b.length > 32767) throw new IllegalArgumentException("fsm block too long");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        le16(o, b.length);
        o.writeBytes(b);
        return o.toByteArray();
    }
}
