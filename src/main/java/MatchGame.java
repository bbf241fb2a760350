/*
 * Runs a colour-memory puzzle on a grid of cells. Each level's cells are split into groups, and
 * every group gets its own random colour. The solution is shown while the round is paused; the
 * player then moves a cursor over the cells and paints them with the palette colour picked by
 * number keys. Events reach onCommand: event 17 paints, event 0 carries keys, events 13 and 16
 * report animation frames and ends, and event 39 carries timer expiries. When the countdown
 * expires, a slide moves one palette column to an end of the row and reorders order. Once every
 * cell is filled, the score becomes energy, and computeBounds animates a progress bar up to the
 * percentage before an end timer posts event 38.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MatchGame extends Screen {

    // ── Slot IDs ────────────────────────────────────────────────────────────────
    private final byte[] frameSequence = {57, 58, 59};  // level → asset ID
    /**
     * Always a permutation of 0..colors.length-1: column i shows palette tile order[i], so the
     * paint colour is colors[order[selected]].
     */
    private int[]  order;               // column → colour index
    private int     selected;            // which column is currently selected
    /**
     * Set when a slide slot is added on countdown expiry and cleared when that slide's end event
     * arrives.
     */
    private boolean busy;               // slide animation in progress (blocks input)
    private final int[] colors = {     // palette of colours used
            16509696, 10813308, 30463,
            11599871, 16752970, 16725873 };
    /**
     * Values are indices into cells and solution; no group shares a colour with another, so a
     * level may list at most colors.length groups.
     */
    private final int[][][] groups = {  // per level: groups of cells sharing one colour
            { {0}, {1,9}, {2,4,6,8}, {3,7}, {5}, {10} },
            { {0,11,16}, {1,9,13}, {2,6,12}, {3,5,14}, {4,7,15}, {8,10} },
            { {0,10,12,15}, {1,5,16,20}, {2,6,8,17}, {3,7,9,11,14,19}, {4,13,18} }
    };
    private static int highlightColor = 146168; // highlight colour around selected cell

    /**
     * Taken in buildBoard as the x gap between the first cell and the frame panel; findCell also
     * uses it to probe past a cell's edge.
     */
    private int margin;            // space between highlight rect and cell edge
    private int cursor;             // currently highlighted cell index
    private PaintedRect[] cells;          // all grid cell rectangles
    private int[]  cellColors;      // current colour of each cell
    private int[]  solution;        // correct colour of each cell
    /**
     * Changes only when a paint turns a wrong cell right or a right cell wrong, so it counts
     * correct filled cells.
     */
    private int    matches;          // how many cells match the solution
    /**
     * Counts cells that no longer show the unfilled colour 16771536; the board is complete when it
     * reaches cells.length.
     */
    private int    revealed;         // how many cells have been filled
    /**
     * Set to -1 by stopTimer so that suspendTimer and restoreTimer skip pausing or resuming a
     * cancelled timer.
     */
    private int    timerId;          // countdown timer handle
    private int    direction;        // slide animation direction (+1 / -1)
    /**
     * Chosen at the midpoint frame of a slide; it is always 1 or 2 for slot 54 and 3 or 4 for slot
     * 55, never an end column.
     */
    private int    position;         // column that is moved by the slide animation
    private int    step, remainder;  // slide distance per tick
    private int    anchorX;          // x the moved column slides to
    private boolean paused        = false;
    private boolean completed     = false;
    private int    progressShown  = 0;   // current displayed percentage (smooth fill)
    private int    progressTimerId = -1; // timer handle for progress UI

    // ── Reset ───────────────────────────────────────────────────────────────────

    public final void onEnter() {
        // Sound 6 plays on each cell fill and sound 5 on each palette pick; onReset unloads both.
        AudioPlayer.preload(6, (byte) 0);
        AudioPlayer.preload(5, (byte) 0);
        active = false;
        completed = false;
        // The palette is reset before the board is built, so a new board starts with the identity
        // order and the first column selected.
        resetPalette();
        buildBoard();
    }

    /* ── Palette reset ────────────────────────────────────────────────────── */

    private void resetPalette() {
        busy = false;
        order = new int[colors.length];
        for (int i = 0; i < order.length; i++) {
            // The identity order means column i shows colour tile i until a slide rotates it.
            order[i] = i;
        }
        selected = 0;
        // Slot 53 holds one tile per colour plus a marker tile at index colors.length; it is
        // removed and added again so the palette starts afresh with the identity order.
        SlotManager.removeSlot((byte) 53);
        SlotManager.add((byte) 53);
    }

    /* ── Board generation ─────────────────────────────────────────────────── */

    /**
     * Randomly assigns a distinct colour to each group of cells.
     * Stores the correct solution for later checking.
     */
    private void buildBoard() {
        matches = 0;
        revealed = 0;
        cursor = 0;
        SlotManager.add(frameSequence[roundIndex]);
        // Panel 0 of the board slot is the frame, so the cells are the remaining panels.
        cells = new PaintedRect[Cleanup.getFrameSize(frameSequence[roundIndex], 0) - 1];
        cellColors = new int[cells.length];
        solution = new int[cells.length];
        int length = groups[roundIndex].length;
        int[] remaining = new int[colors.length];
        System.arraycopy(colors, 0, remaining, 0, colors.length);
        // Draws one unused colour per group; after i groups, remaining.length - i colours are
        // still unmarked, so the random index counts only unused entries.
        for (int i = 0; i < length; i++) {
            // pick among the colours not used yet (used ones are marked -1)
            int pick = RandomUtil.nextInt(remaining.length - i);
            // Advances pick past each -1 it meets, so pick ends on the pick-th unused entry; e.g.
            // with [a,-1,c,-1,e,f] and a draw of 1, k=1 bumps pick to 2, k=2 stops, and colour c
            // is taken.
            for (int k = 0; k <= pick; k++) {
                if (remaining[k] == -1) {
                    pick++;
                }
            }
            remaining[pick] = -1;
            for (int c = 0; c < groups[roundIndex][i].length; c++) {
                // colors[pick] is the same colour as remaining[pick] before it was marked, since
                // remaining started as a copy of colors.
                solution[groups[roundIndex][i][c]] = colors[pick];
            }
        }
        for (int i = 0; i < cells.length; i++) {
            cells[i] = ElementRegistry.getPanel(SlotManager.findSlot(frameSequence[roundIndex]), i + 1);
            // Every cell starts with the unfilled colour, which is what revealed is counted
            // against.
            cellColors[i] = 16771536;
            cells[i].setColor(16771536);
        }
        PaintedRect frameRect = ElementRegistry.getPanel(SlotManager.findSlot(frameSequence[roundIndex]), 0);
        frameRect.setColor(0);
        // cursor is 0 here, so the margin is measured from the first cell.
        this.margin = cells[cursor].bounds.x - frameRect.bounds.x;
        state = frameRect.state;
        ElementRegistry.addObject(SlotManager.findSlot(frameSequence[roundIndex]), this, true);
    }

    // ── Public API ───────────────────────────────────────────────────────────────

    @Override
    public final void onBeginPlay(int newLevel) {
        SlotManager.removeSlot((byte) 54);
        SlotManager.removeSlot((byte) 55);
        if (!SlotManager.containsId(frameSequence[newLevel])) {
            SlotManager.removeSlot(frameSequence[newLevel - 1]);
            resetPalette();
            buildBoard();
        }
        startTimer();
        ElementRegistry.setSoftKeys(0x18, 0xC);
        suspendTimer();
        Config3.playing = false;
        addToList(0);
        addToList(16);
        addToList(13);
        addToList(17);
        SlotManager.add((byte) 56);
    }

    /**
     * Every branch returns. Only a paused, inactive screen reaches the intro skip at the end, and
     * it does so either for the select case the existing note describes or for event 17 arriving
     * while paused.
     */
    @Override
    public final void onCommand(int eventType, int param) {
        // The body runs unless this is a select key (event 0, key 53) pressed while paused with no
        // input lock and the bar has a centre command; in that case the code after the block skips the
        // intro.
        if (eventType != 17 && (eventType != 0 || param != Canvas.KEY_NUM5 || ElementRegistry.root.centerCommand == -1) || !paused || active) {

            // Painting is ignored while paused, since the cells then show the solution rather than
            // cellColors.
            if (eventType == 17 && !paused) {
                // ── Fill the cursor cell with the selected colour ───────────────────
                if (cellColors[cursor] == solution[cursor] && colors[order[selected]] != solution[cursor]) {
                    matches--;
                } else if (cellColors[cursor] != solution[cursor] && colors[order[selected]] == solution[cursor]) {
                    matches++;
                }
                // Only the first paint of a cell counts toward revealed; repainting a filled cell
                // leaves it unchanged.
                if (cellColors[cursor] == 16771536) {
                    revealed++;
                }
                cellColors[cursor] = colors[order[selected]];
                cells[cursor].setColor(cellColors[cursor]);
                if (revealed == cells.length) {
                    // ── Board complete: score it and build the progress bar ─────────
                    Config3.playing = false;
                    // revealed equals cells.length here; e.g. 9 correct of 11 gives 900/11 = 81 by
                    // integer division.
                    int percentage = matches * 100 / revealed;
                    // The energy factor grows with the round, so 81% gives 810, 1215 or 1620 for
                    // rounds 0, 1 and 2; any other round adds nothing.
                    switch (roundIndex) {
                        case 0:
                            addEnergy(percentage * 10);
                            break;
                        case 1:
                            addEnergy(percentage * 15);
                            break;
                        case 2:
                            addEnergy(percentage * 20);
                            break;
                        default:
                            break;
                    }
                    completed = true;
                    progressShown = 0;
                    int progressSlot;
                    PaintedRect frame;
                    (frame = ElementRegistry.getPanel(progressSlot = SlotManager.findSlot((byte) 12), 2)).color1 = 13174278;
                    frame.color2 = 5963776;
                    frame.lineWidth = 2;
                    frame.setStyle((byte) 5);
                    Sprite bar;
                    (bar = new PaintedRect(frame.bounds.x + 2, frame.bounds.y + 2, 0, frame.bounds.height - 4, 13353987)).state = 1;
                    ElementRegistry.addObject(progressSlot, bar, true);
                    PaintedRect tip = new PaintedRect(bar.bounds.x, bar.bounds.y, bar.bounds.width, bar.bounds.height, 13353987, 13174278);
                    tip.setStyle((byte) 8);
                    tip.state = 1;
                    ElementRegistry.addObject(progressSlot, tip, true);
                    // Cancelling the countdown stops any slide from starting on a finished board.
                    stopTimer();
                    ElementRegistry.setSoftKeys(-1, 12);
                }
                // Plays for every paint, including the one that completes the board.
                AudioPlayer.play(6, (byte) 0, 100, 1);
                return;
            }

            // Keys are ignored once the board is complete, so the palette and cursor freeze while
            // the progress bar runs.
            if (eventType == 0 && !paused && !completed) {
                // ── Navigation ───────────────────────────────────────────────────────
                if (param > Canvas.KEY_NUM0 && param <= Canvas.KEY_NUM0 + colors.length && !busy) {

                    // ── Colour palette selection (keys 1-6) ─────────────────────────
                    int column = param - Canvas.KEY_NUM0 - 1;
                    // The tile at index colors.length is the selection marker; repaintRegion before
                    // and after marks the old and new areas for repainting.
                    Sprite marker = ElementRegistry.getTile(SlotManager.findSlot((byte) 53), colors.length);
                    Sprite target = ElementRegistry.getTile(SlotManager.findSlot((byte) 53), order[column]);
                    marker.repaintRegion(marker.bounds);
                    marker.bounds.center(target.bounds);
                    marker.repaintRegion(marker.bounds);
                    selected = column;
                    AudioPlayer.play(5, (byte) 0, 100, 1);
                    return;
                }

                // ── Cursor movement ─────────────────────────────────────────────────
                switch (param) {
                    case -4:
                        cursor = findCell(2);
                        return;
                    case -3:
                        cursor = findCell(0);
                        return;
                    case -2:
                        cursor = findCell(3);
                        break;
                    case -1:
                        cursor = findCell(1);
                        return;
                    default:
                        break;
                }
                return;
            }

            // ── Animation finished ───────────────────────────────────────────────
            if (eventType == 16) {
                switch (param) {
                    case 54:
                    case 55:
                        {
                            // ── Slide done: put the moved column at its new place ───────
                            busy = false;
                            SlotManager.removeSlot((byte) param);
                            Sprite moved;
                            (moved = ElementRegistry.getTile(SlotManager.findSlot((byte) 53), order[position])).bounds.setPosition(anchorX, moved.bounds.y);
                            moved.setVisible(true);
                            int movedColor = order[position];
                            int index;
                            // Shifts the other columns one step toward the gap and places the
                            // moved colour at the end; e.g. direction 1 and position 4 copy
                            // order[3..0] into order[4..1] and put the moved colour in order[0].
                            for (index = position; index > 0 && index < colors.length - 1; index -= direction) {
                                order[index] = order[index - direction];
                            }
                            order[index] = movedColor;
                            // Restarts the countdown, so slides repeat every period until the
                            // board is done.
                            startTimer();
                            return;
                        }
                    case 56:
                        // The intro has ended: play begins, the countdown resumes and the cells
                        // switch from the solution to the player's colours.
                        Config3.playing = true;
                        restoreTimer();
                        break;
                    default:
                        break;
                }
                return;
            }

            if (eventType == 13) {
                switch (param) {
                    case 54:
                    case 55:
                        // At the midpoint frame it picks the column to move from the half away
                        // from the selection; e.g. selected 4 runs slot 54 and gives position 1 or
                        // 2, while selected 1 runs slot 55 and gives 4 or 3.
                        if (SlotManager.getSlotValue((byte) param) == Cleanup.getFrameCount(param) >> 1) {
                            int offset = RandomUtil.nextInt(2) + 1;
                            this.position = selected < colors.length >> 1 ? colors.length - 1 - offset : offset;
                            // Only the two middle columns change the slot's first tile to its next
                            // variant, with alignment 1 for column 2 and 12 for column 3.
                            if (this.position != 2 && this.position != 3) {
                                break;
                            }
                            Tile indicator = ElementRegistry.getTile(SlotManager.findSlot((byte) param), 0);
                            indicator.setTileFrame(indicator.index, indicator.variant + 1, this.position == 2 ? 1 : 12);
                            return;
                        }
                        // Past the midpoint, tile 1 of the animation slot takes the moving
                        // colour's level, and the row slides one frame.
                        if (SlotManager.getSlotValue((byte) param) > Cleanup.getFrameCount(param) >> 1) {
                            Tile moving = ElementRegistry.getTile(SlotManager.findSlot((byte) 53), order[position]);
                            Tile indicator = ElementRegistry.getTile(SlotManager.findSlot((byte) param), 1);
                            indicator.setLevel(moving.level);
                            direction = param == 54 ? 1 : -1;
                            // On the first frame past the midpoint, it hides the moving tile and
                            // splits its distance to the neighbour over the frames left.
                            if (SlotManager.getSlotValue((byte) param) == (Cleanup.getFrameCount(param) >> 1) + 1) {
                                anchorX = ElementRegistry.getTile(SlotManager.findSlot((byte) 53), order[direction == 1 ? 0 : colors.length - 1]).bounds.x;
                                Sprite neighbour = ElementRegistry.getTile(SlotManager.findSlot((byte) 53), order[position - direction]);
                                moving.setVisible(false);
                                int distance = moving.bounds.x - neighbour.bounds.x;
                                int stepsLeft = Cleanup.getFrameCount((byte) param) - SlotManager.getSlotValue((byte) param);
                                // E.g. a distance of 32 over 5 frames gives step 6 and remainder
                                // 2.
                                step = distance / stepsLeft;
                                remainder = distance % stepsLeft;
                            }
                            // Moves every column from the neighbour outward to the row end,
                            // closing the gap left by the moving tile.
                            for (int column = position - direction; column >= 0 && column < colors.length; column -= direction) {
                                // The remainder is added on the last frame; with one event per
                                // frame value from half+1 to frameCount-1, the columns move
                                // exactly the full distance.
                                if (SlotManager.getSlotValue((byte) param) == Cleanup.getFrameCount(param) - 1) {
                                    ElementRegistry.getTile(SlotManager.findSlot((byte) 53), order[column]).moveBy(step + remainder, 0);
                                } else {
                                    ElementRegistry.getTile(SlotManager.findSlot((byte) 53), order[column]).moveBy(step, 0);
                                }
                            }
                            return;
                        }
                        break;
                    case 56:
                        {
                            int slot = SlotManager.findSlot((byte) 56);
                            // Once the intro is at least half played (rounded up), the soft keys
                            // are set so it can be skipped.
                            if (SlotManager.values[slot] >= (SlotManager.frameCounts[slot] + 1) / 2) {
                                ElementRegistry.setSoftKeys(-1, 0xC);
                            }
                            break;
                        }
                    default:
                        break;
                }
                return;
            }

            // ── Countdown timer ──────────────────────────────────────────────────
            if (eventType == 39) {
                if (param == 0) {
                    stopTimer();
                    // The slide slot depends on which half holds the selection: selected below
                    // colors.length/2 runs slot 55 (direction -1, moved column goes to the last
                    // place), otherwise slot 54 (moved column goes to column 0).
                    SlotManager.add(selected < colors.length >> 1 ? (byte) 55 : (byte) 54);
                    // busy stays set until the slide's end event arrives.
                    busy = true;
                    return;
                }
                // Param 2 is the progress bar's end timer; clearing completed makes computeBounds
                // return bounds again.
                if (param == 2) {
                    Timer.cancel(progressTimerId);
                    progressTimerId = -1;
                    completed = false;
                    EventDispatcher.postEvent(38);
                }
            }
            return;
        }
        ElementRegistry.setSoftKeys(-1, 0xC);
        // Jumps the intro slot straight to half its frame count, skipping the first half.
        SlotManager.setSlotValue((byte) 56, Cleanup.getFrameCount(56) / 2);
    }

    /* ── Timer helpers ─────────────────────────────────────────────────────── */

    private void startTimer() {
        // Schedules event 39 with param 0 after a delay of 10000 and resumes it at once.
        timerId = Timer.scheduleFull(10000, 39, 0, false);
        Timer.resume(timerId);
    }

    private void stopTimer() {
        Timer.cancel(timerId);
        timerId = -1;
    }

    // ── Progress bar sequence ─────────────────────────────────────────────────

    @Override
    public final Rect computeBounds() {
        if (!completed) {
            return bounds;
        }

        // revealed is nonzero here because completed is set only when every cell is filled.
        int percentage = matches * 100 / revealed;
        // Ends once the bar has reached the score and the end timer is set. A score of 0 still
        // runs one pass so the text and end timer are set.
        if (progressTimerId != -1 && progressShown == percentage) {
            return null;
        }

        // ── Animated foreground fill ───────────────────────────────────────────
        progressShown += 5;
        if (progressShown > percentage) {
            progressShown = percentage;
        }

        int slot;
        PaintedRect frame;
        // The inner width is the frame width minus the border on both sides.
        int innerWidth = (frame = ElementRegistry.getPanel(slot = SlotManager.findSlot((byte) 12), 2)).bounds.width - (frame.lineWidth << 1);
        // The tip takes a quarter of the shown percentage in pixels and the bar the rest; e.g. 40%
        // of an inner width of 100 gives tip 10 and bar 30, so the two together cover 40 pixels.
        int tipWidth = progressShown * 25 / 100;
        int barWidth = progressShown * innerWidth / 100 - tipWidth;
        Sprite bar;
        (bar = ElementRegistry.getPanel(slot, 3)).setSize(barWidth, -1);
        Sprite tip;
        (tip = ElementRegistry.getPanel(slot, 4)).setPosition(bar.bounds.right(), tip.bounds.y);
        tip.setSize(tipWidth, -1);

        // ── Full percentage string ───────────────────────────────────────────
        if (progressShown == percentage) {
            ElementRegistry.getTextBox(slot, 0)
                    .setText(ByteArrays.concatBytes(ByteArrays.toDecimalBytes(percentage, 0), ByteArrays.charToBytes('%')));
            // Scheduled once, after which the check above ends the animation; its expiry arrives
            // as event 39 with param 2.
            progressTimerId = Timer.scheduleFull(800, 39, 2, false);
            Timer.resume(progressTimerId);
        }

        return null;
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────────

    @Override
    public final void start() {
        super.start();
        ElementRegistry.setSoftKeys(-1, -1);
        // While suspended, the cells show the solution and the countdown is paused.
        suspendTimer();
    }

    @Override
    public final void stop() {
        super.stop();
        ElementRegistry.setSoftKeys(-1, 0xC);
        // Resuming shows the player's colours again and sets the play soft keys.
        restoreTimer();
    }

    /* ── Timer suspend / restore ──────────────────────────────────────────── */

    private void suspendTimer() {
        if (timerId != -1) {
            Timer.pause(timerId);
        }
        // Only the displayed colour changes; cellColors keeps the player's colours for
        // restoreTimer.
        for (int i = 0; i < cells.length; i++) {
            cells[i].setColor(solution[i]);
        }
        paused = true;
    }

    private void restoreTimer() {
        if (timerId != -1) {
            Timer.resume(timerId);
        }
        for (int i = 0; i < cells.length; i++) {
            cells[i].setColor(cellColors[i]);
        }
        paused = false;
        ElementRegistry.setSoftKeys(15, 0xC);
    }

    /* ── Cursor navigation ────────────────────────────────────────────────── */

    /**
     * Finds the cell next to the cursor on the given side (0 left, 1 up, 2 right, 3 down).
     */
    private int findCell(int side) {
        // Probes a point just past the cursor cell's edge on the given side, starting from its
        // top-left corner; e.g. side 2 probes x + width + margin at the cell's top y.
        int x = cells[cursor].bounds.x;
        int y = cells[cursor].bounds.y;
        if (side == 0) {
            x -= margin;
        } else if (side == 2) {
            x += cells[cursor].bounds.width + margin;
        } else if (side == 1) {
            y -= margin;
        } else if (side == 3) {
            y += cells[cursor].bounds.height + margin;
        }
        // Bounds are tested inclusive on both ends, so the first cell in array order that contains
        // the probe wins.
        for (int i = 0; i < cells.length; i++) {
            if (x >= cells[i].bounds.x && x <= cells[i].bounds.x + cells[i].bounds.width && y >= cells[i].bounds.y
                    && y <= cells[i].bounds.y + cells[i].bounds.height) {
                return i;
            }
        }
        // If no cell contains the probe, the cursor stays put.
        return cursor;
    }

    // ── Paint ─────────────────────────────────────────────────────────────────

    @Override
    public final void paint(Graphics graphics) {
        // The highlight extends margin past each side of the cursor cell; nothing is drawn while
        // paused.
        if (!paused) {
            graphics.setColor(highlightColor);
            graphics.fillRect(cells[cursor].bounds.x - margin, cells[cursor].bounds.y - margin, cells[cursor].bounds.width + (margin << 1),
                    cells[cursor].bounds.height + (margin << 1));
        }
    }

    // ── Cleanup ─────────────────────────────────────────────────────────────────

    @Override
    public final void onReset() {
        // Cancels both timers and drops the event subscriptions and sounds set up in onBeginPlay
        // and onEnter.
        stopTimer();
        Timer.cancel(progressTimerId);
        progressTimerId = -1;
        removeFromList(0);
        removeFromList(16);
        removeFromList(13);
        removeFromList(17);
        AudioPlayer.unload(6);
        AudioPlayer.unload(5);
    }
}
