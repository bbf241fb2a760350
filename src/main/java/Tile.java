/*
 * Draws one image as a sprite, either a tile from the Cleanup tables (index, variant as frame,
 * level as remap) or a custom Image. setTile, changeTile and placeTile unpack or take a tile,
 * remap the index through idMap for levels above 0, resize bounds and mark the sprite dirty. An
 * alpha below full builds a private RGB copy whose top byte is replaced, and paint draws from that
 * copy when it exists; otherwise it draws the image itself. clearCache discards both the copy and
 * any custom image whenever the tile changes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite showing a single tile from the tile tables or a custom image.
 * An alpha value can be applied to a copy of its pixels.
 */
public final class Tile extends Sprite {

    // ── Tile data ───────────────────────────────────────────────────────────────
    public short  index      = -1;      // tile index in tileset (-1 = empty/custom)
    /**
     * With a variant of 0 or more, the size comes from getFrameWidth and getFrameHeight; with -1,
     * the whole image's size is used.
     */
    public short  variant;              // variant number (-1 = no variants)
    /**
     * When above 0, index already holds the idMap-mapped id, which getTileId undoes with
     * findIndex.
     */
    public byte   level      = 0;       // level selecting the tile variant table

    private Image image;                // custom image (if not from tileset)
    private byte  alpha      = -1;      // alpha applied to the pixels (-1 = none)
    /**
     * Null whenever alpha is -1 or 0; it is built only when a partial alpha is first applied.
     */
    private int[] pixels;               // RGB pixel copy used for alpha drawing

    // ── Constructors ────────────────────────────────────────────────────────────

    public Tile(int screenX, int screenY, int tileIdx) {
        // The bounds start at zero size; setTile sets the size from the tile, or leaves it at 0
        // for tileIdx -1.
        super(new Rect(screenX, screenY, 0, 0));
        kind = 3;
        setTile(screenX, screenY, tileIdx, (byte) -1);
    }

    public Tile(int screenX, int screenY, int tileIdx, byte opacity) {
        super(new Rect(screenX, screenY, 0, 0));
        kind = 3;
        setTile(screenX, screenY, tileIdx, opacity);
    }

    public Tile(Image img) {
        // Bounds take the image's size, and the tile fields mark the sprite as not coming from the
        // tables.
        super(new Rect(0, 0, img.getWidth(), img.getHeight()));
        index = -1;
        variant = -1;
        level = 0;
        image = img;
        // alpha is already -1 from its initialiser, so this call returns at once and builds no
        // pixel copy.
        setAlpha((byte) -1);
        state = 0;
        kind = 3;
    }

    // ── Configuration ─────────────────────────────────────────────────────────

    public final boolean setTile(int screenX, int screenY, int tileIdx, byte opacity) {
        // Returns whether position, tile or alpha changed; an unchanged call leaves dirty alone.
        boolean changed = false;
        short id;
        short vid;
        byte lv;
        if (tileIdx == -1) {
            id = -1; vid = -1; lv = 0;
        } else {
            // Unpacks the packed value into image id, frame index and level.
            id = (short) Cleanup.getTileId(tileIdx);
            vid = (short) Cleanup.getFrameIndex(tileIdx);
            lv = (byte) Cleanup.getRegionIndex(tileIdx);
            if (lv > 0) {
                // At a level above 0, the id is replaced by its entry for that level in idMap.
                id = (short) Cleanup.idMap[id][lv];
            }
        }
        if (bounds.x != screenX || bounds.y != screenY) {
            bounds.x = screenX;
            bounds.y = screenY;
            changed = true;
        }
        // clearCache also drops any custom image, so after a change the tile draws from the
        // tables.
        if ((id != index || vid != variant || alpha != opacity || level != lv)) {
            changed = true;
            clearCache();
            // Forcing alpha to -1 makes setAlpha below rebuild the pixel copy from the new tile
            // instead of returning early.
            alpha = -1;
            if (id != index || vid != variant) {
                index = id;
                variant = vid;
                if (variant == -1) {
                    bounds.width = (index != -1) ? Cleanup.getImageWidth(index) : 0;
                    bounds.height = (index != -1) ? Cleanup.getImageHeight(index) : 0;
                } else {
                    bounds.width = Cleanup.getFrameWidth(index, variant);
                    bounds.height = Cleanup.getFrameHeight(index, variant);
                }
            }
            setAlpha(opacity);
            level = lv;
        }
        // Any change to position or tile marks the Sprite dirty so the next paint redraws it.
        if (changed) {
            dirty = true;
        }
        return changed;
    }

    /**
     * Rebuilds nothing if the alpha is unchanged; -1 drops the copy, 0 builds none (paint then
     * skips the tile), and other values rewrite the copy's top byte.
     */
    public final void setAlpha(byte opacity) {
        if (alpha == opacity) {
            return;
        }
        if (pixels == null && opacity != -1 && opacity != 0) {
            if (index != -1) {
                // A frame's own pixel region is preferred, then the whole image's pixels; a custom
                // image is read with getRGB.
                if (variant > -1 && Cleanup.imageRegions[index][variant] != null) {
                    pixels = new int[Cleanup.imageRegions[index][variant].length];
                    System.arraycopy(Cleanup.imageRegions[index][variant],
                             0, pixels, 0, pixels.length);
                } else if (Cleanup.imagePixels[index] != null) {
                    pixels = new int[Cleanup.imagePixels[index].length];
                    System.arraycopy(Cleanup.imagePixels[index],
                             0, pixels, 0, pixels.length);
                }
            } else if (image != null) {
                pixels = new int[image.getWidth() * image.getHeight()];
                image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            }
            alpha = -1;
        }
        alpha = opacity;
        if (opacity == -1) {
            pixels = null;
            dirty = true;
            requestRepaint();
            return;
        }
        if (pixels != null) {
            // magenta marks transparent pixels and keeps its value
            for (int i = 0; i < pixels.length; i++) {
                if (pixels[i] != 0x00FF00FF) {
                    // The top byte is replaced rather than scaled, so a later alpha on the same
                    // copy simply overwrites it; e.g. opacity (byte)0x80 turns 0xFF336699 into
                    // 0x80336699.
                    pixels[i] = (pixels[i] & 0x00FFFFFF) | ((opacity & 0xFF) << 24);
                }
            }
        }
        dirty = true;
        requestRepaint();
    }

    public final void handleEvent(int event, int arg) {
        // Any event only marks the sprite for redraw.
        dirty = true;
    }

    public final void changeTile(int newIdx, int newVariant, int newLevel, boolean centerOrigin) {
        // Remapping through idMap applies only to ids below 215 at levels above 0.
        if (newLevel > 0 && newIdx < 215) {
            newIdx = Cleanup.idMap[newIdx][newLevel];
        }
        if (index == newIdx && variant == newVariant && level == newLevel) {
            return;
        }
        clearCache();
        Rect oldBounds = new Rect(bounds);
        index = (short) newIdx;
        variant = (short) newVariant;
        level = (byte) newLevel;
        alpha = -1;
        dirty = true;
        requestRepaint();
        if (variant >= 0) {
            bounds.setSize(Cleanup.getFrameWidth(index, variant),
                Cleanup.getFrameHeight(index, variant));
        } else {
            bounds.setSize(Cleanup.getImageWidth(index),
                Cleanup.getImageHeight(index));
        }
        // Centring keeps the new size centred on the old bounds; without it the top-left corner
        // stays put.
        if (centerOrigin) {
            bounds.centerHorizontally(oldBounds, false);
            bounds.centerVertically(oldBounds, false);
        }
    }

    private void placeTile(int newIdx, int newVariant, int newLevel, int alignment) {
        if (newLevel > 0 && newIdx < 215) {
            newIdx = Cleanup.idMap[newIdx][newLevel];
        }
        if (index == newIdx && variant == newVariant && level == newLevel) {
            return;
        }
        clearCache();
        Rect oldBounds = new Rect(bounds);
        index = (short) newIdx;
        variant = (short) newVariant;
        level = (byte) newLevel;
        alpha = -1;
        dirty = true;
        requestRepaint();
        if (variant >= 0) {
            bounds.setSize(Cleanup.getFrameWidth(index, variant),
                Cleanup.getFrameHeight(index, variant));
        } else {
            bounds.setSize(Cleanup.getImageWidth(index),
                Cleanup.getImageHeight(index));
        }
        // The new size is placed against the old bounds using the given alignment code.
        bounds.alignTo(oldBounds, alignment);
    }

    // ── Public API ──────────────────────────────────────────────────────────────

    /** Set tile index and variant, aligned to the old bounds */
    public final void setTileFrame(int newIdx, int newVariant, int alignment) {
        // Keeps the current level, which placeTile uses to remap the new index.
        placeTile(newIdx, newVariant, level, alignment);
    }

    /** Set tile index and variant with the default alignment */
    public final void setTileAt(int newIdx, int newVariant) {
        // Uses alignment code 3.
        placeTile(newIdx, newVariant, level, 3);
    }

    /** Set tile by tile ID */
    public final void setTileIndex(int tileIdx, boolean centerOrigin) {
        // Unpacks the packed id the same way setTile does, then applies it through changeTile.
        changeTile(Cleanup.getTileId(tileIdx), Cleanup.getFrameIndex(tileIdx),
                Cleanup.getRegionIndex(tileIdx), centerOrigin);
    }

    /**
     * Rebuilds the packed tile ID. At levels above 0, index holds the mapped variant, so findIndex
     * is applied before packing.
     */
    public final int getTileId() {
        if (level > 0) {
            return Cleanup.packId(Cleanup.findIndex(index, level), variant, level);
        }
        return Cleanup.packId(index, variant, level);
    }

    // ── Painting ────────────────────────────────────────────────────────────────

    @Override
    public final void paint(Graphics g) {
        if (alpha == 0) return;  // fully transparent
        // An empty clip means nothing can show, so drawing is skipped.
        if (g.getClipWidth() == 0 || g.getClipHeight() == 0) return;

        try {
            if (pixels != null) {
                // Starts from the whole image's size, which is the scan width for the masked path.
                int tw = image != null ? image.getWidth()
                        : Cleanup.getImageWidth(index);
                int th = image != null ? image.getHeight()
                        : Cleanup.getImageHeight(index);

                // A frame without its own pixel region is drawn from the whole-image copy through
                // the frame's imageSpec mask.
                if (index >= 0 && variant >= 0 && Cleanup.imageRegions[index][variant] == null) {
                    byte[] mask = Cleanup.imageSpec[index][variant];
                    Renderer.drawPixels(g, pixels, tw, mask, bounds.x, bounds.y);
                } else {
                    if (variant >= 0) {
                        tw = Cleanup.getFrameWidth(index, variant);
                        th = Cleanup.getFrameHeight(index, variant);
                    }

                    // Clamp to the 240x320 screen
                    int paintW = bounds.x + tw > 240 ? 240 - bounds.x : tw;
                    int paintH = bounds.y + th > 320 ? 320 - bounds.y : th;

                    g.drawRGB(pixels, 0, tw, bounds.x, bounds.y, paintW, paintH, true);
                }
            } else {
                Image img = image != null ? image : Cleanup.getImage(index);
                // With no frame or no table index, the image is drawn whole; otherwise the frame's
                // imageSpec selects what to draw.
                if (variant == -1 || index < 0) {
                    g.drawImage(img, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
                } else {
                    Renderer.drawFrames(g, img, Cleanup.imageSpec[index][variant], bounds.x, bounds.y);
                }
            }
        } catch (Exception e) {
            // drawing errors are ignored
        }
    }

    /**
     * Changes only the level; the index is mapped with findIndex and the current variant is kept.
     */
    public final void setLevel(int newLevel) {
        if (level == newLevel) return;
        // The 0xFFFF mask reads the result as an unsigned 16-bit value; changeTile then remaps it
        // through idMap for the new level when it is below 215.
        int rawId = Cleanup.findIndex(index, newLevel) & 0xFFFF;
        changeTile(rawId, variant, newLevel, false);
    }

    private void clearCache() {
        // Dropping the image also turns a custom-image tile into a table tile from then on.
        pixels = null;
        image = null;
    }

    public final void dispose() {
        clearCache();
    }
}
