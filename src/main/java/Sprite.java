/*
 * Base for drawable objects held by ElementRegistry. It keeps bounds, visibility and an optional
 * clip rectangle, and turns moves, resizes and visibility changes into a dirty rectangle passed to
 * ElementRegistry.setClip. Repaint areas are cut to the clip rectangle and dropped when off
 * screen, and paintWithin applies the same bounds and clip to the Graphics before calling the
 * subclass paint. It also manages membership in EventDispatcher's per-event listener arrays of 20
 * entries, where event 28 owns a repeating 80 ms timer that runs only while that event has
 * listeners.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Sprite {

    public Rect bounds;
    /**
     * Layer type; code elsewhere casts objects of kind 3 to Tile.
     */
    byte kind;
    boolean visible;
    /**
     * Set by moves, resizes and accepted repaint requests.
     */
    boolean dirty;
    byte state;
    /**
     * Stored as bytes, so setOffset keeps only values in -128..127.
     */
    byte offsetX;
    byte offsetY;
    /**
     * Once setClip is called, clipped stays true and clipRect narrows both repaint areas and
     * painting.
     */
    boolean clipped;
    Rect clipRect;
    public boolean enabled;
    // Registry layer and position in it, set by attach when ElementRegistry stores the object.
    byte layer;
    byte index;
    // When true, ElementRegistry calls dispose when it drops the object from its layer.
    boolean ownsItem;

    /**
     * bounds is a new Rect built from rect, or null for a null rect. New sprites start visible,
     * enabled, dirty and owning their item.
     */
    public Sprite(Rect rect) {
        this.state = 0;
        if (rect != null) {
            this.bounds = new Rect(rect);
        } else {
            this.bounds = null;
        }

        this.visible = true;
        this.dirty = true;
        this.enabled = true;
        this.ownsItem = true;
    }

    final void attach(int index, int layer) {
        this.index = (byte) index;
        this.layer = (byte) layer;
    }

    public void setFocused(boolean focused) {
        requestRepaint();
    }

    public abstract void handleEvent(int event, int arg);

    /**
     * Repaints before and after the change so both the old and the new area get redrawn;
     * setPosition and setSize follow the same pattern.
     */
    public final void moveBy(int dx, int dy) {
        requestRepaint();
        this.bounds.translate(dx, dy);
        this.dirty = true;
        requestRepaint();
    }

    public final void setPosition(int x, int y) {
        requestRepaint();
        bounds.setPosition(x, y);
        dirty = true;
        requestRepaint();
    }

    public final void setSize(int width, int height) {
        requestRepaint();
        bounds.setSize(width, height);
        dirty = true;
        requestRepaint();
    }

    /**
     * Repaints while the old state is still set; a call with the current state does nothing.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            if (!this.visible) {
                requestRepaint();
                this.visible = true;
            }
        } else if (this.visible) {
            requestRepaint();
            this.visible = false;
        }
    }

    /**
     * clipRect holds the caller's Rect object itself; without forceRepaint the new clip is not
     * marked for redraw.
     */
    public final void setClip(Rect clip, boolean forceRepaint) {
        this.clipRect = clip;
        this.clipped = true;
        if (forceRepaint) {
            requestRepaint();
        }
    }

    /**
     * The dirty area is the bounds, cut to clipRect when clipped. If they do not overlap, or the
     * area is off screen, nothing is marked.
     */
    public final void requestRepaint() {
        Rect dirtyRect = new Rect(this.bounds);
        if (!this.clipped || dirtyRect.clipTo(this.clipRect)) {
            if (!dirtyRect.isOnScreen()) {
                return;
            }

            this.dirty = true;
            ElementRegistry.setClip(dirtyRect);
        }
    }

    /**
     * Marks only the part of rect inside the bounds and, when clipped, inside clipRect.
     */
    public final void repaintRegion(Rect rect) {
        Rect region = new Rect(rect);
        if (region.clipTo(this.bounds)) {
            if (!this.clipped || region.clipTo(this.clipRect)) {
                ElementRegistry.setClip(region);
            }
        }
    }

    public final void setOffset(int x, int y) {
        this.offsetX = (byte) x;
        this.offsetY = (byte) y;
        this.requestRepaint();
    }

    /**
     * Registers this sprite for eventType at most once; once a list holds 20 listeners, further
     * adds are ignored. The array is created on first use.
     */
    public final void addToList(int eventType) {
        if (EventDispatcher.listenerCounts[eventType] == 20) {
            return;
        }

        if (EventDispatcher.listeners[eventType] == null) {
            EventDispatcher.listeners[eventType] = new Sprite[20];
            EventDispatcher.listenerCounts[eventType] = 0;
        }

        for (int i = 0; i < EventDispatcher.listenerCounts[eventType]; ++i) {
            if (EventDispatcher.listeners[eventType][i] == this) {
                return;
            }
        }

        // The first listener for event 28 starts its repeating timer
        if (eventType == 28 && EventDispatcher.listenerCounts[28] == 0) {
            Timer.resume(GameLoop.lockTimer = Timer.schedule(80, 28, true));
        }

        EventDispatcher.listeners[eventType][EventDispatcher.listenerCounts[eventType]] = this;
        ++EventDispatcher.listenerCounts[eventType];
    }

    /**
     * Finds this sprite, shifts each later entry one place left and nulls the last array slot. The
     * count drops only if the sprite was found, and eventType -1 is ignored. When event 28's list
     * ends up empty, its timer is cancelled.
     */
    public final void removeFromList(int eventType) {
        if (eventType == -1) {
            return;
        }

        int index = -1;
        
        for (int i = 0; i < EventDispatcher.listenerCounts[eventType]; ++i) {
            if (index == -1) {
                if (EventDispatcher.listeners[eventType][i] == this) {
                    index = i;
                    if (i < EventDispatcher.listeners[eventType].length - 1) {
                        EventDispatcher.listeners[eventType][i] = EventDispatcher.listeners[eventType][i + 1];
                    } else {
                        EventDispatcher.listeners[eventType][i] = null;
                    }
                }
            } else if (i < EventDispatcher.listeners[eventType].length - 1) {
                EventDispatcher.listeners[eventType][i] = EventDispatcher.listeners[eventType][i + 1];
            } else {
                EventDispatcher.listeners[eventType][i] = null;
            }
        }

        if (index != -1) {
            --EventDispatcher.listenerCounts[eventType];
        }

        if (eventType == 28 && EventDispatcher.listenerCounts[28] == 0) {
            Timer.cancel(GameLoop.lockTimer);
            GameLoop.lockTimer = -1;
        }
    }

    public abstract void paint(Graphics graphics);

    /**
     * Paints only when visible. The Graphics clip is set to the bounds, or to clip narrowed to the
     * bounds (no paint if they do not overlap), then cut further by clipRect; an empty result
     * skips paint.
     */
    public final void paintWithin(Graphics g, Rect clip) {
        if (this.visible) {
            if (clip == null) {
                this.bounds.setClip(g);
            } else {
                if (!clip.clipTo(this.bounds)) {
                    return;
                }

                clip.setClip(g);
            }

            if (this.clipped) {
                g.clipRect(this.clipRect.x, this.clipRect.y, this.clipRect.width, this.clipRect.height);
                if (g.getClipWidth() * g.getClipHeight() == 0) {
                    return;
                }
            }

            this.paint(g);
        }
    }

    public abstract void dispose();
}
