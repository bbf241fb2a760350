/*
 * Routes events through static state: an immediate queue of up to 30 type and argument pairs, a
 * bitmask marking posted types, a delayed list of up to 30 entries, and Sprite listener arrays
 * kept per type. Entries from postDelayed wait until dispatchDelayed filters them by
 * ElementRegistry's pause flag and moves them into the immediate queue. dispatchQueued then hands
 * each queued entry to the listeners of its type. Queue and bits stay until clearQueue or
 * cancelEvent removes them. pushState and popState save and restore this state on a stack up to
 * three levels deep.
 */
import javax.microedition.lcdui.Canvas;

public final class EventDispatcher {
    /**
     * Bit (type & 31) of word (type >> 5) is set once a type is posted, so type 43 sets bit 11 of
     * word 1. The two words cover types 0 to 63.
     */
    private static int[] eventBits = new int[2];
    private static int[] queueTypes = new int[30];
    private static int[] queueArgs = new int[30];
    private static int queueSize = 0;
    private static int[] delayedTypes = new int[30];
    private static int[] delayedArgs = new int[30];
    private static int delayedSize = 0;
    /**
     * Indexed by event type. Only the first listenerCounts[type] entries of each array are live,
     * and dispatch skips null entries among them.
     */
    public static Sprite[][] listeners = new Sprite[48][];
    public static int[] listenerCounts = new int[48];
    /**
     * Snapshot stack for pushState and popState, allocated on the first push with three levels.
     * stackDepth is the number of levels saved.
     */
    private static int[][] savedQueueTypes;
    private static int[][] savedQueueArgs;
    private static int[] savedQueueSizes;
    private static int[][] savedDelayedTypes;
    private static int[][] savedDelayedArgs;
    private static int[] savedDelayedSizes;
    private static Sprite[][][] savedListeners;
    private static int[][] savedEventBits;
    private static int stackDepth;

    public static void dispatchQueued() {
        // queueSize is read again on every step, so events that a listener posts during dispatch
        // are handled in this same pass while there is room. The queue is not emptied here.
        for (int i = 0; i < queueSize; ++i) {
            int type = queueTypes[i];
            int arg = queueArgs[i];

            for (int j = 0; j < listenerCounts[type]; ++j) {
                if (listeners[type][j] != null) {
                    listeners[type][j].handleEvent(type, arg);
                }
            }
        }

    }

    public static final boolean hasQueued() {
        return queueSize > 0;
    }

    public static void postEvent(int event) {
        postEventWithArg(event, 0);
    }

    public static void postEventWithArg(int event, int arg) {
        // An event of -1 means no event and is ignored.
        if (event != -1) {
            int idx = event >> 5;
            int bit = event & 31;
            // The bit is set before the capacity check, so a type is marked as posted even when
            // its entry is dropped from a full queue.
            eventBits[idx] |= 1 << bit;
            if (queueSize >= 30) {
                return;
            }

            queueTypes[queueSize] = event;
            queueArgs[queueSize++] = arg;
        }

    }

    public static final boolean hasDelayed() {
        return delayedSize > 0;
    }

    public static void postMenuRequest() {
        postDelayed(21, 0);
    }

    /**
     * Synchronized with dispatchDelayed, so an entry cannot be added while the list is being
     * drained and reset.
     */
    public static synchronized void postDelayed(int event, int arg) {
        if (event != -1) {
            if (delayedSize >= 30) {
                return;
            }

            delayedTypes[delayedSize] = event;
            delayedArgs[delayedSize++] = arg;
        }

    }

    public static synchronized void dispatchDelayed() {
        for (int i = 0; i < delayedSize; ++i) {
            // Types 0 and 2 carry a key code, which is normalised first. They are dropped when
            // normalisation gives -128, and while paused only KEY_STAR passes. Types 3, 4 and 5
            // are dropped while paused, and every other type always passes.
            if (delayedTypes[i] == 0 || delayedTypes[i] == 2) {
                int key = ElementRegistry.normalizeKey(delayedArgs[i]);
                if ((!ElementRegistry.paused || key == Canvas.KEY_STAR) && key != -128) {
                    postEventWithArg(delayedTypes[i], key);
                }
            } else if (delayedTypes[i] != 3 && delayedTypes[i] != 4 && delayedTypes[i] != 5 || !ElementRegistry.paused) {
                postEventWithArg(delayedTypes[i], delayedArgs[i]);
            }
        }

        delayedSize = 0;
    }

    public static boolean hasAnyBit() {
        for (int i = 0; i < eventBits.length; ++i) {
            if (eventBits[i] != 0) {
                return true;
            }
        }

        return false;
    }

    public static boolean isBitSet(int event) {
        int idx = event >> 5;
        int bit = event & 31;
        return (eventBits[idx] & 1 << bit) != 0;
    }

    public static boolean isQueued(int event, int arg) {
        int idx = event >> 5;
        int bit = event & 31;
        if ((eventBits[idx] & 1 << bit) == 0) {
            return false;
        }

        for (int i = 0; i < queueSize; ++i) {
            if (queueTypes[i] == event && queueArgs[i] == arg) {
                return true;
            }
        }

        return false;
    }

    public static int findLastArg(int event) {
        // Searches from the newest entry backwards for type 43 and returns its argument, or -128
        // when none is queued.
        if (!isBitSet(43)) {
            return -128;
        }

        for (int i = queueSize - 1; i >= 0; --i) {
            if (queueTypes[i] == 43) {
                return queueArgs[i];
            }
        }

        return -128;
    }

    public static void cancelEvent(int event) {
        if (isBitSet(event)) {
            int idx = event >> 5;
            int bit = event & 31;
            eventBits[idx] &= ~(1 << bit);
            int shift = 0;

            // Matching entries are removed in place by shifting later ones down by the count
            // removed so far, which keeps their order: 5, 7, 5, 2 without type 5 becomes 7, 2.
            for (int i = 0; i < queueSize; ++i) {
                if (queueTypes[i] == event) {
                    ++shift;
                } else if (shift > 0) {
                    queueTypes[i - shift] = queueTypes[i];
                    queueArgs[i - shift] = queueArgs[i];
                }
            }

            queueSize -= shift;
        }
    }

    public static void cancelPendingZero(int event, int arg) {
        // Removes only type 0 entries whose argument is KEY_STAR. Bit 0 is cleared only when no
        // other type 0 entry remains.
        if (isBitSet(0)) {
            int shift = 0;
            boolean noZero = true;

            for (int i = 0; i < queueSize; ++i) {
                if (queueTypes[i] == 0 && queueArgs[i] == Canvas.KEY_STAR) {
                    ++shift;
                } else {
                    if (queueTypes[i] == 0) {
                        noZero = false;
                    }

                    if (shift > 0) {
                        queueTypes[i - shift] = queueTypes[i];
                        queueArgs[i - shift] = queueArgs[i];
                    }
                }
            }

            queueSize -= shift;
            if (noZero) {
                eventBits[0] &= ~1;
            }
        }
    }

    public static void clearListeners() {
        // The per-type arrays are emptied but kept, along with their capacity.
        for (int i = 0; i < listeners.length; ++i) {
            for (int j = 0; j < listenerCounts[i]; ++j) {
                listeners[i][j] = null;
            }

            listenerCounts[i] = 0;
        }

    }

    public static void clearQueue() {
        // With an empty queue the call does nothing, and the bits are left as they are.
        if (queueSize != 0) {
            for (int i = 0; i < 2; ++i) {
                eventBits[i] = 0;
            }

            queueSize = 0;
        }
    }

    public static void pushState(boolean saveQueue) {
        if (savedQueueTypes == null) {
            savedQueueTypes = new int[3][];
            savedQueueArgs = new int[3][];
            savedQueueSizes = new int[3];
            savedDelayedTypes = new int[3][];
            savedDelayedArgs = new int[3][];
            savedDelayedSizes = new int[3];
            savedListeners = new Sprite[3][][];
            savedEventBits = new int[3][];
            stackDepth = 0;
        }

        // A push beyond three levels is ignored without any error.
        if (stackDepth >= 3) {
            return;
        }

        if (saveQueue) {
            savedQueueTypes[stackDepth] = new int[queueTypes.length];
            // copy queueTypes into saved slot
            System.arraycopy(queueTypes, 0, savedQueueTypes[stackDepth], 0, queueTypes.length);
            savedQueueArgs[stackDepth] = new int[queueArgs.length];
            System.arraycopy(queueArgs, 0, savedQueueArgs[stackDepth], 0, queueArgs.length);
            savedQueueSizes[stackDepth] = queueSize;
        } else {
            // A saved size of 0 means popState replays no immediate events for this level.
            savedQueueSizes[stackDepth] = 0;
        }

        savedDelayedTypes[stackDepth] = new int[delayedTypes.length];
        System.arraycopy(delayedTypes, 0, savedDelayedTypes[stackDepth], 0, delayedTypes.length);
        savedDelayedArgs[stackDepth] = new int[delayedArgs.length];
        System.arraycopy(delayedArgs, 0, savedDelayedArgs[stackDepth], 0, delayedArgs.length);
        savedDelayedSizes[stackDepth] = delayedSize;
        savedListeners[stackDepth] = new Sprite[listeners.length][];

        // Only the live entries of each type are copied. Types whose array is null stay null in
        // the snapshot and are left unchanged on pop.
        for (int i = 0; i < listeners.length; ++i) {
            if (listeners[i] != null) {
                savedListeners[stackDepth][i] = new Sprite[listenerCounts[i]];
                System.arraycopy(listeners[i], 0, savedListeners[stackDepth][i], 0, savedListeners[stackDepth][i].length);
            }
        }

        savedEventBits[stackDepth] = new int[eventBits.length];
        System.arraycopy(eventBits, 0, savedEventBits[stackDepth], 0, eventBits.length);
        ++stackDepth;
    }

    /**
     * Saved immediate events come back through the delayed list, so they run only after the next
     * dispatchDelayed. Saved delayed entries are appended after those already pending, and those
     * past 30 are dropped.
     */
    public static void popState() {
        // stackDepth starts at 0, so a pop before any push returns here before it touches the
        // unallocated arrays.
        if (stackDepth - 1 < 0) {
            return;
        }

        --stackDepth;

        // Replayed immediate events go into the delayed list first, ahead of the saved delayed
        // entries appended below.
        for (int i = 0; i < savedQueueSizes[stackDepth]; ++i) {
            postDelayed(savedQueueTypes[stackDepth][i], savedQueueArgs[stackDepth][i]);
        }

        savedQueueTypes[stackDepth] = null;
        savedQueueArgs[stackDepth] = null;
        System.arraycopy(savedDelayedTypes[stackDepth], 0, delayedTypes, delayedSize, delayedTypes.length - delayedSize);
        savedDelayedTypes[stackDepth] = null;
        System.arraycopy(savedDelayedArgs[stackDepth], 0, delayedArgs, delayedSize, delayedArgs.length - delayedSize);
        savedDelayedArgs[stackDepth] = null;
        delayedSize = Math.min(delayedSize + savedDelayedSizes[stackDepth], delayedTypes.length);

        for (int i = 0; i < savedListeners[stackDepth].length; ++i) {
            if (savedListeners[stackDepth][i] != null) {
                listenerCounts[i] = savedListeners[stackDepth][i].length;
                // Saved listeners are copied back into the current per-type arrays, which must
                // still be at least as long as the snapshot.
                System.arraycopy(savedListeners[stackDepth][i], 0, listeners[i], 0, savedListeners[stackDepth][i].length);
            }
        }

        savedListeners[stackDepth] = null;
    }
}
