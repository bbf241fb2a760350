/**
 * The layout slots: each of ElementRegistry's 15 layers holds at most one layout (an /ani.res
 * sprite id) whose current frame's records are built into objects of that layer. A slot plays a
 * run of frames from values to endValues, one step per frame duration; frame header bytes 0 and 1
 * give the duration in ms (low byte first), and 0 holds the frame, which stops a forward run
 * without an event. Each step posts event 13 and the end of a run posts event 16, both with the
 * layout id as argument. A locked slot keeps its frame; a pending slot is locked on the frame
 * where its run stops and still counts as animating. While a slot runs, a one-shot timer of
 * event 12 wakes the loop. order lists the used slots front to back, then the free ones.
 */
public final class SlotManager {
    private static final int TICK = 40;
    private static byte[] ids = new byte[15];
    public static short[] values = new short[15];
    public static short[] endValues = new short[15];
    public static short[] frameCounts = new short[15];
    public static int[] xs = new int[15];
    private static int[] ys = new int[15];
    private static byte[] dirs = new byte[15];
    private static int[] elapsed = new int[15];
    private static Sprite[][] objs;
    private static byte[][] types;
    private static int[] counts = new int[15];
    public static int[] order = new int[15];
    private static int count;
    public static int size;
    public static int lockedMask;
    public static int pendingMask;
    public static int animMask;
    public static short hiddenMask;
    public static int orderFloor;
    private static int tickId = -1;
    private static long lastTime;

    static {
        for (int s = 0; s < 15; s++) ids[s] = -1;
        initialize();
    }

    public static void initialize() {
        for (int s = 0; s < 15; s++) {
            if (ids[s] >= 0) {
                ElementRegistry.clearLayer(0, s);
                ElementRegistry.resetSlots(s);
            }
            ids[s] = -1;
            order[s] = s;
            counts[s] = 0;
        }
        objs = new Sprite[15][75];
        types = new byte[15][75];
        count = 0;
        size = 0;
        lockedMask = 0;
        pendingMask = 0;
        animMask = 0;
        hiddenMask = 0;
        orderFloor = 0;
        Timer.cancel(tickId);
        tickId = -1;
    }

    public static int findSlot(byte id) {
        if (id < 0) return -1;
        for (int s = 0; s < 15; s++) {
            if (ids[s] == id) return s;
        }
        return -1;
    }

    public static boolean containsId(int id) {
        return findSlot((byte) id) >= 0;
    }

    public static int orderOf(byte id) {
        int s = findSlot(id);
        for (int p = 0; s >= 0 && p < count; p++) {
            if (order[p] == s) return p;
        }
        return -1;
    }

    public static int add(byte id) {
        return add(id, 0, -1);
    }

    public static int add(byte id, int frame) {
        return add(id, frame, -1);
    }

    /** Plays from..to; a negative to means the last frame. */
    public static int add(byte id, int from, int to) {
        return addSlot(id, from, to, orderFloor);
    }

    /** Loads newId into oldId's slot and order position, or as a new slot when oldId is absent. */
    public static int add(byte oldId, byte newId) {
        return add(oldId, newId, 0, -1);
    }

    public static int add(byte oldId, byte newId, int frame) {
        return add(oldId, newId, frame, -1);
    }

    public static int add(byte oldId, byte newId, int from, int to) {
        int s = findSlot(oldId);
        if (s < 0) return add(newId, from, to);
        ids[s] = newId;
        return build(s, from, to);
    }

    /** A loaded id is reloaded in place; a new one takes the lowest free slot at order position orderPos. */
    public static int addSlot(byte id, int from, int to, int orderPos) {
        int s = findSlot(id);
        if (s < 0) {
            for (s = 0; s < 15 && ids[s] >= 0; s++) ;
            if (s == 15) return -1;
            int p = count;
            while (order[p] != s) p++;
            if (orderPos > count) orderPos = count;
            if (orderPos < 0) orderPos = 0;
            System.arraycopy(order, orderPos, order, orderPos + 1, p - orderPos);
            order[orderPos] = s;
            count++;
            if (orderPos < orderFloor) orderFloor++;
            ids[s] = id;
        }
        return build(s, from, to);
    }

    private static int build(int s, int from, int to) {
        ElementRegistry.clearLayer(0, s);
        ElementRegistry.resetSlots(s);
        for (int k = 0; k < 75; k++) ElementRegistry.layerIndexes[s][k] = (byte) k;
        counts[s] = 0;
        int last = Cleanup.getFrameCount(ids[s]) - 1;
        frameCounts[s] = (short) (last + 1);
        values[s] = (short) (from < 0 ? 0 : from > last ? last : from);
        endValues[s] = (short) (to < 0 || to > last ? last : to);
        dirs[s] = 1;
        elapsed[s] = 0;
        xs[s] = 0;
        ys[s] = 0;
        int bit = 1 << s;
        lockedMask &= ~bit;
        pendingMask &= ~bit;
        hiddenMask &= ~bit;
        animMask |= bit;
        applyFrame(s);
        updateSize();
        updatePending();
        return s;
    }

    public static void removeSlot(byte id) {
        int p = orderOf(id);
        if (p < 0) return;
        int s = order[p];
        ElementRegistry.clearLayer(0, s);
        ElementRegistry.resetSlots(s);
        for (int r = 0; r < counts[s]; r++) objs[s][r] = null;
        counts[s] = 0;
        ids[s] = -1;
        int keep = ~(1 << s);
        lockedMask &= keep;
        pendingMask &= keep;
        animMask &= keep;
        hiddenMask &= keep;
        System.arraycopy(order, p + 1, order, p, count - p - 1);
        order[--count] = s;
        if (p < orderFloor) orderFloor--;
        updateSize();
        updatePending();
    }

    /** Unloads the n slots at the floor, the latest added there. */
    public static void trim(int n) {
        for (; n > 0 && orderFloor < count; n--) removeSlot(ids[order[orderFloor]]);
    }

    /** Hides the n slots at the floor, the latest added there. */
    public static void hide(int n) {
        for (int p = orderFloor; p < orderFloor + n && p < count; p++) setVisible(order[p], false);
    }

    private static void updateSize() {
        size = 0;
        for (int s = 0; s < 15; s++) {
            if (ids[s] >= 0) size = s + 1;
        }
    }

    public static void setFloor(byte id) {
        int p = orderOf(id);
        if (p >= 0) orderFloor = p;
    }

    public static void clearFloor() {
        orderFloor = 0;
    }

    public static boolean isVisible(int slot) {
        return (hiddenMask & 1 << slot) == 0;
    }

    public static void setVisible(int slot, boolean visible) {
        if (slot < 0 || isVisible(slot) == visible) return;
        if (visible) hiddenMask &= ~(1 << slot);
        else hiddenMask |= 1 << slot;
        for (int k = 0; k < ElementRegistry.layerSizes[slot]; k++) {
            ElementRegistry.setClip(ElementRegistry.layers[slot][k].bounds);
        }
    }

    /** absolute: x, y become the slot's offset from the layout's design position. */
    public static void moveSlot(byte id, int x, int y, boolean absolute) {
        int s = findSlot(id);
        if (s < 0) return;
        if (absolute) {
            x -= xs[s];
            y -= ys[s];
        }
        xs[s] += x;
        ys[s] += y;
        for (int k = 0; k < ElementRegistry.layerSizes[s]; k++) ElementRegistry.layers[s][k].moveBy(x, y);
    }

    public static void setLocked(int slot, boolean locked) {
        if (slot < 0) return;
        if (locked) {
            lockedMask |= 1 << slot;
        } else {
            lockedMask &= ~(1 << slot);
            elapsed[slot] = 0;
        }
        updatePending();
    }

    public static boolean isLocked(byte id) {
        int s = findSlot(id);
        return s >= 0 && (lockedMask & 1 << s) != 0;
    }

    public static boolean isAnimating(byte id) {
        int s = findSlot(id);
        return s >= 0 && (animMask & 1 << s) != 0;
    }

    public static void markPending(byte id) {
        int s = findSlot(id);
        if (s < 0) return;
        pendingMask |= 1 << s;
        updatePending();
    }

    public static void setSlotValue(byte id, int frame) {
        setValueAt(findSlot(id), frame);
    }

    /** Shows the frame and plays forward from it to the last frame; a lock is kept. */
    public static void setValueAt(int slot, int frame) {
        if (slot < 0) return;
        setFrame(slot, frame);
        dirs[slot] = 1;
        endValues[slot] = (short) (frameCounts[slot] - 1);
        elapsed[slot] = 0;
        animMask |= 1 << slot;
        updatePending();
    }

    public static void setSlotValueRaw(byte id, int frame) {
        int s = findSlot(id);
        if (s >= 0) setFrame(s, frame);
    }

    private static void setFrame(int s, int frame) {
        values[s] = (short) (frame < 0 ? 0 : frame >= frameCounts[s] ? frameCounts[s] - 1 : frame);
        applyFrame(s);
    }

    public static short getSlotValue(byte id) {
        int s = findSlot(id);
        return s < 0 ? -1 : values[s];
    }

    /** Plays backward to frame 0, as a closing run. */
    public static void rewind(int slot) {
        if (slot < 0) return;
        dirs[slot] = -1;
        endValues[slot] = 0;
        elapsed[slot] = 0;
        animMask |= 1 << slot;
        pendingMask &= ~(1 << slot);
        updatePending();
    }

    /** Milliseconds from frame `from` to the end of the slot's run, up to the first held frame. */
    public static int duration(int slot, int from) {
        int ms = 0;
        for (int f = from; f <= endValues[slot] && f < frameCounts[slot]; f++) {
            int d = frameTime(ids[slot], f);
            if (d == 0) break;
            ms += d;
        }
        return ms;
    }

    private static int frameTime(int id, int f) {
        short[] frame = Cleanup.frameData[id][f];
        return frame == null ? 0 : (frame[0] & 0xFF) | (frame[1] & 0xFF) << 8;
    }

    public static void updateAnimations() {
        long now = System.currentTimeMillis();
        // Wall time since the last update, at most 1000 ms.
        int dt = (int) Math.max(0, Math.min(1000, now - lastTime));
        lastTime = now;
        for (int s = 0; s < 15; s++) {
            if ((animMask & ~lockedMask & 1 << s) == 0) continue;
            elapsed[s] += dt;
            while (true) {
                int d = frameTime(ids[s], values[s]);
                if (d == 0 && dirs[s] > 0) {
                    stop(s, false);
                    break;
                }
                if (elapsed[s] < d) break;
                elapsed[s] -= d;
                int next = values[s] + dirs[s];
                if ((dirs[s] > 0 ? values[s] >= endValues[s] : values[s] <= endValues[s])
                        || next < 0 || next >= frameCounts[s]) {
                    stop(s, true);
                    break;
                }
                values[s] = (short) next;
                applyFrame(s);
                EventDispatcher.postEventWithArg(13, ids[s]);
                // One step per update: a listener of 13 reads the frame when the frame loop
                // dispatches it, so a second step here would skip the frame it waits for.
                break;
            }
        }
        updatePending();
    }

    private static void stop(int s, boolean end) {
        int bit = 1 << s;
        if ((pendingMask & bit) != 0) {
            lockedMask |= bit;
            pendingMask &= ~bit;
        } else {
            animMask &= ~bit;
        }
        if (end) EventDispatcher.postEventWithArg(16, ids[s]);
    }

    /** Locks pending slots that no longer run, then arms the tick while any unlocked slot runs. */
    public static void updatePending() {
        int stopped = pendingMask & ~animMask;
        lockedMask |= stopped;
        animMask |= stopped;
        pendingMask &= ~stopped;
        if ((animMask & ~lockedMask) != 0) {
            if (tickId < 0) lastTime = System.currentTimeMillis();
            Timer.cancel(tickId);
            Timer.resume(tickId = Timer.schedule(TICK, 12, false));
        } else if (tickId >= 0) {
            Timer.cancel(tickId);
            tickId = -1;
        }
    }

    /**
     * Updates the object built from each record of the current frame in place, so callers keep
     * their references. An object the game removed, or one of another class, is built anew.
     */
    private static void applyFrame(int s) {
        int id = ids[s];
        int f = values[s];
        int n = Cleanup.getFrameSize(id, f);
        for (int r = 0; r < n; r++) {
            int[] cmd = Cleanup.decodeEntry(id, f, r);
            if (cmd == null) continue;
            cmd[1] += xs[s];
            cmd[2] += ys[s];
            Sprite sp = objs[s][r];
            int k = indexIn(s, sp);
            if (k >= 0 && group(types[s][r]) == group(cmd[0])) {
                sp.requestRepaint();
                if (Cleanup.applyLayer(sp, cmd)) sp.requestRepaint();
                continue;
            }
            Sprite made = Cleanup.createLayer(cmd);
            if (k >= 0) ElementRegistry.replaceObject(sp, made, false);
            else ElementRegistry.addObject(s, made);
            made.requestRepaint();
            objs[s][r] = made;
            types[s][r] = (byte) cmd[0];
        }
        for (int r = n; r < counts[s]; r++) {
            if (indexIn(s, objs[s][r]) >= 0) {
                objs[s][r].requestRepaint();
                ElementRegistry.removeObject(objs[s][r]);
            }
            objs[s][r] = null;
        }
        counts[s] = n;
    }

    private static int indexIn(int s, Sprite sp) {
        for (int k = 0; sp != null && k < ElementRegistry.layerSizes[s]; k++) {
            if (ElementRegistry.layers[s][k] == sp) return k;
        }
        return -1;
    }

    /** Record types 0, 1 and 7 all build a Tile. */
    private static int group(int type) {
        return type == 1 || type == 7 ? 0 : type;
    }
}
