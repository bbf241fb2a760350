/*
 * Runs a timed gauge screen. Three buttons are filled and emptied by a turn cursor that moves on
 * timers. The selected button sets mode 1 (filled) or mode 2 (unfilled), and a progress value from
 * 0 to 100 rises or falls every 500 ms depending on that mode and on which of two item layers is
 * active. onEnter builds the layers and precomputes offsets, and onBeginPlay starts the turn,
 * item, progress and flash flows. Every timer posts event 39, and onCommand dispatches on its
 * keyCode: 0 turn, 1 item swap, 2 progress tick, 3 button flash, 4 hint. Stored timer ids are
 * cancelled before rescheduling and cleared in onReset.
 */
import javax.microedition.lcdui.Graphics;

public final class GaugeScreen extends Screen {

    /**
     * Item swap period in ms, indexed by roundIndex: rounds 0, 1 and 2 switch the active item
     * after 4 s, 3.5 s and 3 s.
     */
    private static int[] intervals = { 4000, 3500, 3000 };
    private int baseY;
    /**
     * Index into frameIds; each progress tick flips it between 0 and 1, so paint alternates the
     * two fill images.
     */
    private int frame;
    private int[] frameIds = new int[]{0x10070, 0x20070};
    private PaintedRect[] buttons = new PaintedRect[3];
    private Tile[] tiles;
    /**
     * Parallel to tiles and buttons: true once markDone has switched that tile to its filled
     * image; advanceTurn clears it when the cursor moves onto the tile.
     */
    private boolean[] filled;
    private int cursor;
    /**
     * Steps taken in the current round; -1 means none yet, and it returns to -1 whenever
     * advanceTurn ends a round.
     */
    private int stepCount = -1;
    /**
     * Pending turn timer (event 39, key 0); -1 makes the next advanceTurn start a new round
     * instead of stepping the cursor.
     */
    private int timerId = -1;
    /**
     * Round length, rerolled to 2 or 3 at each new round; extraChance lets stepCount run one step
     * further before the round ends.
     */
    private int maxSteps = 2;
    private boolean extraChance = false;
    /**
     * Per entry of sequenceIds, the x and y distance from that sequence's tile 103 to the
     * on-screen line tile, used to move the sequence slot into place.
     */
    private int[][] offsets;
    private byte[] sequenceIds;
    /**
     * Sequence id loaded by the last setMode; it is passed to SlotManager.add together with the
     * new id when the selection changes.
     */
    private byte lastId = -1;
    /**
     * 0 before play, then 1 while the selected button is filled (progress can only fall) and 2
     * while it is unfilled (progress rises).
     */
    private int mode = -1;
    private int selected = -1;
    private int[][] relOffsets;
    private byte[] itemIds;
    private short[] itemTypes;
    private int activeItem = -1;
    private int itemTimerId = -1;
    private int hintTimerId = -1;
    /**
     * Gauge fill in percent, clamped to 0..100 by the progress tick.
     */
    private int progress;
    private int scoreMultiplier;
    /**
     * Count of event-42 hits since mode 2 was last entered; it drives scoreMultiplier.
     */
    private int hitCount;
    private Tile needle;
    private Tile indicator;
    /**
     * Button the cursor moves to next, or -1 when no further move follows; the flash tick colours
     * the selected filled button differently when it matches.
     */
    private int hintIndex = -1;
    private int stripeOffset;
    private int targetY;
    private int flashTimerId = -1;
    private int flashPhase;

    /**
     * Loads the layout and precomputes what later steps read: all tiles start unfilled, relOffsets
     * and offsets are computed for each item and sequence layer, and the needle is clipped to zero
     * height. It also sets the paint geometry. setMode(0) here loads button 2's sequence locked at
     * value 0.
     */
    public final void onEnter() {
        AudioPlayer.preload(4, (byte) 0);
        ElementRegistry.setSoftKeys(-1, 12);
        int slot = SlotManager.add((byte) 46);
        bounds = ElementRegistry.getPanel(slot, 0).bounds;
        // Keeps the bottom 18 pixels of the screen outside the gauge.
        bounds.setBottom(ElementRegistry.getScreenHeight() - 18);
        stepCount = -1;
        tiles = new Tile[3];
        filled = new boolean[3];

        for (int i = 0; i < 3; ++i) {
            tiles[i] = ElementRegistry.findTile(slot, 0x20071, i);
            filled[i] = false;
        }

        Sprite progBar = ElementRegistry.findTile(slot, 0x10068);
        itemIds = new byte[]{0x33, 0x34};
        itemTypes = new short[]{3, 0};
        relOffsets = new int[2][];
        activeItem = -1;
        int item = 0;

        Sprite sprite;
        // Offsets of each item layer relative to the progress bar anchor
        while (item < 2) {
            relOffsets[item] = new int[2];
            int count = Cleanup.getFrameSize(itemIds[item], 0);
            int i = 0;

            while (i < count) {
                int[] data = Cleanup.decodeEntry(itemIds[item], 0, i);
                // Only tile layers (kind 3) have tile ids; 65640 equals progBar's id 0x10068. The
                // first match gives the distance that moves the item layer onto the on-screen
                // progress bar.
                if ((sprite = Cleanup.createLayer(data)).kind == 3) {
                    Tile tile = (Tile) sprite;
                    if (tile.getTileId() == 65640) {
                        relOffsets[item][0] = progBar.bounds.x - sprite.bounds.x;
                        relOffsets[item][1] = progBar.bounds.y - sprite.bounds.y;
                        sprite.dispose();
                        break;
                    }
                }

                ++i;
            }

            ++item;
        }

        Sprite line = ElementRegistry.findTile(slot, 103);
        // The line tile is only an anchor: its position is read below and it is taken off the
        // display.
        ElementRegistry.removeObject(line);
        offsets = new int[3][];
        sequenceIds = new byte[]{0x30, 47, 0x31};
        lastId = -1;
        mode = -1;
        selected = -1;
        int markerY = -1;

        int b;
        for (b = 0; b < 3; ++b) {
            int size = Cleanup.getFrameSize(sequenceIds[b], 0);
            int i = 0;

            while (i < size) {
                int[] data = Cleanup.decodeEntry(sequenceIds[b], 0, i);
                sprite = Cleanup.createLayer(data);
                if (sprite.kind == 3) {
                    Tile tile = (Tile) sprite;
                    if (tile.getTileId() == 103) {
                        offsets[b] = new int[2];
                        offsets[b][0] = line.bounds.x - tile.bounds.x;
                        offsets[b][1] = line.bounds.y - tile.bounds.y;
                        // Sequences 0 and 1 stop at their tile 103. Sequence 2 also needs the y of
                        // its tile 0x10066, so it stops once both have been seen, in either order.
                        if (b != 2 || markerY >= 0) {
                            sprite.dispose();
                            break;
                        }
                    } else if (tile.getTileId() == 0x10066 && b == 2) {
                        markerY = tile.bounds.y;
                        if (offsets[b] != null) {
                            sprite.dispose();
                            break;
                        }
                    }
                }

                // Unmatched layers are disposed here; matched ones are disposed before the break.
                sprite.dispose();
                ++i;
            }
        }

        // Button 2 starts selected, so setMode shows its sequence.
        selected = 2;
        setMode(0);
        needle = ElementRegistry.findTile(slot, 0x4006F);
        Rect clip = new Rect(needle.bounds);
        // A zero-height clip hides the needle until the first progress tick sets a clip from
        // progress.
        clip.height = 0;
        needle.setClip(clip, true);
        indicator = ElementRegistry.findTile(slot, 0x3006F);

        for (b = 0; b < 3; ++b) {
            buttons[b] = ElementRegistry.getPanel(slot, b + 6);
            buttons[b].setColor(0xFF00FF);
            buttons[b].setStyle((byte)7);
        }

        int layerSlot = SlotManager.add((byte) 50);
        state = 0;
        ElementRegistry.addObject(layerSlot, this);
        this.progress = 25;
        this.scoreMultiplier = 1;
        this.hitCount = 0;
        targetY = bounds.height;
        // Top of the fill's travel, relative to bounds.y: the marker's y in sequence 2, shifted by
        // that sequence's offset to the line. paint fills from targetY up toward it.
        baseY = offsets[2][1] + markerY - bounds.y;
        // Height of the fill image; paint subtracts it so the hatching stops that far below the
        // image top.
        stripeOffset = Cleanup.getImageHeight(frameIds[0]);
    }

    /**
     * Switches a tile to its filled image once; repeated calls do nothing. It recolours the
     * selected button rather than buttons[index]. If the selected tile just became filled in mode
     * 2, the screen drops to mode 1.
     */
    private void markDone(int index) {
        if (!filled[index]) {
            tiles[index].setTileIndex(0x30071, false);
            filled[index] = true;
            buttons[selected].setColors(10142545, 0xFF00FF);
            if (index == selected && mode == 2) {
                setMode(1);
            }
        }
    }

    /**
     * One turn step, run by the key-0 timer, onBeginPlay and stop, and ignored while active. A
     * step fills the cursor tile, moves the cursor on and empties the next tile. After the last
     * step it starts a new round with a fresh length, then reschedules itself.
     */
    private void advanceTurn() {
        int delay = 0;
        boolean immediate = false;

        if (!active) {
            // No pending advance timer means a new round. timerId is -1 before the first call and
            // after start.
            if (timerId < 0) {
                immediate = true;
            } else {
                markDone(cursor);
                ++stepCount;
                if (stepCount < maxSteps) {
                    cursor = (cursor + 1) % 3;
                    if (filled[cursor]) {
                        tiles[cursor].setTileIndex(0x20071, false);
                        filled[cursor] = false;
                        buttons[selected].setColor(0xFF00FF);
                        if (cursor == selected && mode == 1) {
                            setMode(2);
                        }
                    }
                }

                // With maxSteps 2 and no extraChance, the steps take stepCount to 0 and then 1,
                // and the round ends at 1. With extraChance it ends at 2, after a step that fills
                // the cursor tile without moving on.
                if (stepCount == maxSteps || stepCount == maxSteps - 1 && !extraChance) {
                    immediate = true;
                    stepCount = -1;
                }
            }

            if (immediate) {
                maxSteps = 2;
                extraChance = false;
                if (RandomUtil.nextBoolean()) {
                    maxSteps = 3;
                }

                // In round 0 only draws above 7 set extraChance; each later round raises that bar
                // by one.
                int threshold = 7 + this.roundIndex;
                if (RandomUtil.nextInt(10) > threshold) {
                    extraChance = true;
                }

                switch (this.roundIndex) {
                    case 0:
                        delay = 1500;
                        break;
                    case 1:
                        delay = 1250;
                        break;
                    case 2:
                        delay = 1000;
                }

                // The one-shot key-4 timer fires 500 ms before the round's first step and sets
                // hintIndex to the button after the cursor.
                Timer.resume(Timer.scheduleFull(delay - 500, 39, 4, false));
            } else {
                delay = 500;
                // A hint is set only when the next step will still move the cursor.
                if (extraChance && stepCount < maxSteps - 1 || !extraChance && stepCount < maxSteps) {
                    hintIndex = (cursor + 1) % 3;
                } else {
                    hintIndex = -1;
                }
            }

            // Dropping the pending turn timer first keeps a single turn chain running.
            if (timerId >= 0) {
                Timer.cancel(timerId);
            }

            timerId = Timer.scheduleFull(delay, 39, 0, false);
            Timer.resume(timerId);
        }
    }

    /**
     * Shows the selected button's sequence and sets its slot for the mode: 0 locks it at value 0,
     * 1 targets end value 2, and 2 targets end value 4. Leaving mode 0 only unlocks the slot,
     * while switching between 1 and 2 sets the value straight to the other mode's start. The check
     * reads the old mode, so selectButton, which assigns mode first, takes that second branch.
     */
    private void setMode(int newMode) {
        int slotIdx = -1;
        if (newMode == 2) {
            this.hitCount = 0;
            this.scoreMultiplier = 1;
        }

        if (selected < 0) {
            selected = 2;
        }

        // The slot is created only when the selected sequence is not loaded yet. It is then moved
        // by the offset that lines up its tile 103 with the line tile.
        if (!SlotManager.containsId(sequenceIds[selected])) {
            if (lastId >= 0) {
                slotIdx = SlotManager.add(lastId, sequenceIds[selected]);
            } else {
                slotIdx = SlotManager.add(sequenceIds[selected]);
            }

            lastId = sequenceIds[selected];
            if (offsets[selected][0] != 0 || offsets[selected][1] != 0) {
                SlotManager.moveSlot(sequenceIds[selected], this.offsets[selected][0], this.offsets[selected][1], false);
            }
        } else {
            slotIdx = SlotManager.findSlot(sequenceIds[selected]);
        }

        // bonusTime stays -1 unless set below: 4 for mode 1, and 2 only when entering mode 2 from
        // mode 0.
        Config.bonusTime = -1;
        if (newMode == 0) {
            SlotManager.setValueAt(slotIdx, 0);
            SlotManager.setLocked(slotIdx, true);
        } else if (newMode == 1) {
            if (mode == 0) {
                SlotManager.setLocked(slotIdx, false);
            } else {
                SlotManager.setValueAt(slotIdx, 2);
            }

            SlotManager.endValues[slotIdx] = 2;
            Config.bonusTime = 4;
        } else if (newMode == 2) {
            if (mode == 0) {
                SlotManager.setLocked(slotIdx, false);
                Config.bonusTime = 2;
            } else {
                SlotManager.setValueAt(slotIdx, 4);
            }

            SlotManager.endValues[slotIdx] = 4;
        }

        mode = newMode;
    }

    /**
     * The mode follows the new button's filled state (filled gives 1, unfilled gives 2), mode 0
     * stays 0, and setMode then loads that button's sequence.
     */
    private void selectButton(int index) {
        if (selected != index) {
            buttons[selected].setColor(0xFF00FF);
            selected = index;
            if (filled[index] && mode == 2) {
                mode = 1;
            } else if (!filled[index] && mode == 1) {
                mode = 2;
            }

            setMode(mode);
        }
    }

    /**
     * Makes item index the active item layer and rearms the key-1 swap timer. Reselecting the
     * current item, or asking for item 0 while active, only restarts the timer, so while active
     * the swap from item 1 back to 0 is held off.
     */
    private void selectItem(int index) {
        if (activeItem == index || index == 0 && active) {
            if (itemTimerId >= 0) {
                Timer.cancel(itemTimerId);
            }

            itemTimerId = Timer.scheduleFull(intervals[this.roundIndex], 39, 1, false);
            Timer.resume(itemTimerId);
        } else {
            if (index == 0) {
                AudioPlayer.play(4, (byte) 0, 100, 1);
            }

            byte prevId = -1;
            int slotIdx = -1;
            if (activeItem >= 0) {
                prevId = itemIds[activeItem];
            }

            // The first item is added just above slot 50, which holds this screen's own layer;
            // later ones pass the previous item id to SlotManager.add.
            if (activeItem >= 0) {
                slotIdx = SlotManager.add(prevId, itemIds[index], itemTypes[index]);
            } else {
                int order = SlotManager.orderOf((byte)50);
                slotIdx = SlotManager.addSlot(itemIds[index], 0, -10, order + 1);
            }

            SlotManager.moveSlot(itemIds[index], relOffsets[index][0], relOffsets[index][1], false);
            SlotManager.endValues[slotIdx] = itemTypes[index];
            activeItem = index;
            if (itemTimerId >= 0) {
                Timer.cancel(itemTimerId);
            }

            itemTimerId = Timer.scheduleFull(intervals[this.roundIndex], 39, 1, false);
            Timer.resume(itemTimerId);
        }
    }

    /**
     * Arms the 500 ms key-2 timer that runs one progress tick. The tick calls this again, so
     * progress updates every half second until the timer is cancelled.
     */
    private void restartHintTimer() {
        if (hintTimerId >= 0) {
            Timer.cancel(hintTimerId);
        }

        hintTimerId = Timer.scheduleFull(500, 39, 2, false);
        Timer.resume(hintTimerId);
    }

    /**
     * Starts play. All tiles are filled first, so the selected button begins in mode 1. Then it
     * starts the turn chain, item 0, the progress tick and a repeating 100 ms flash timer, and
     * subscribes to events 0, 17 and 42.
     */
    public final void onBeginPlay(int level) {
        int i;
        for (i = 0; i < 3; ++i) {
            markDone(i);
        }

        advanceTurn();
        setMode(filled[selected] ? 1 : 2);
        selectItem(0);
        restartHintTimer();
        if (flashTimerId >= 0) {
            Timer.cancel(flashTimerId);
        }

        flashTimerId = Timer.scheduleFull(100, 39, 3, true);
        Timer.resume(flashTimerId);
        addToList(0);
        addToList(17);
        addToList(42);
    }

    public final void paint(Graphics graphics) {
        // Example: progress 25 over 90 pixels between baseY and targetY gives 25 * 90 / 100 = 22,
        // and the mask clears bit 0, so an odd 23 would become 22.
        int fillHeight = progress * (targetY - baseY) / 100;
        fillHeight &= ~1;
        Cleanup.drawImage(graphics, frameIds[this.frame], bounds.x, bounds.y + targetY - fillHeight);
        graphics.setColor(10401535);
        int right = bounds.right();
        int bottom = bounds.y + targetY;
        // The hatching spans the fill minus stripeOffset, each line running at 45 degrees from (x,
        // top) to (x + stripeLen, bottom).
        int stripeLen = fillHeight - stripeOffset;
        int top = bottom - stripeLen;
        // Diagonal hatching over the filled part, every second column
        for (int x = bounds.x - stripeLen + (stripeLen & 1); x < right; x += 2) {
            // Starting stripeLen left of bounds.x still draws lines whose lower end lands inside
            // the box, and adding stripeLen & 1 keeps x at the same parity as bounds.x.
            graphics.drawLine(x, top, x + stripeLen, bottom);
        }
    }

    /**
     * Handles key events (type 0), event 17, hit events (42) and this screen's timer events (39),
     * which are told apart by keyCode.
     */
    protected final void onCommand(int eventType, int keyCode) {
        if (eventType == 0) {
            // Key -3 moves the selection to the lower index and -4 to the higher, stopping at 0
            // and 2.
            if (keyCode == -3) {
                if (selected != 0) {
                    selectButton(selected - 1);
                }
            } else if (keyCode == -4 && selected != 2) {
                selectButton(selected + 1);
            }
        } else {
            if (eventType == 17) {
                this.addEnergy(1000);
                this.deactivate();
            } else if (eventType == 42) {
                // Example: the 10th hit since entering mode 2 sets the multiplier to 4, so in mode
                // 1 that hit adds 40 energy.
                ++hitCount;
                if (hitCount == 5) {
                    this.scoreMultiplier = 2;
                } else if (hitCount == 10) {
                    this.scoreMultiplier = 4;
                }

                if (mode == 1) {
                    this.addEnergy(this.scoreMultiplier * 10);
                }
            } else if (eventType == 39) {
                if (keyCode == 0) {
                    advanceTurn();
                } else if (keyCode == 1) {
                    if (activeItem == 0) {
                        selectItem(1);
                    } else {
                        selectItem(0);
                    }
                } else if (keyCode != 2) {
                    if (keyCode != 3) {
                        if (keyCode == 4) {
                            this.hintIndex = (this.cursor + 1) % 3;
                        }
                    } else {
                        // Flash tick: only the selected button blinks, and only while filled,
                        // alternating its colour pair with 0xFF00FF; while not active it uses
                        // another pair when it is the hinted button.
                        for (int i = 0; i < 3; ++i) {
                            if (filled[i] && selected == i) {
                                if (!active) {
                                    if (hintIndex == i) {
                                        buttons[i].setColors(14362672, flashPhase == 1 ? 14897481 : 0xFF00FF);
                                    } else {
                                        buttons[i].setColors(10142545, flashPhase == 1 ? 11193193 : 0xFF00FF);
                                    }
                                } else {
                                    buttons[i].setColors(10142545, flashPhase == 1 ? 11193193 : 0xFF00FF);
                                }
                            } else {
                                buttons[i].setColor(0xFF00FF);
                            }
                        }

                        flashPhase = 1 - flashPhase;
                        this.requestRepaint();
                    }
                } else {
                    // Progress tick. In mode 1, item 1 drains 3 points and item 0 leaves progress
                    // unchanged; in mode 2, item 1 adds 3 and item 0 adds 6. Example: 97 in mode 2
                    // with item 0 becomes 103, is clamped to 100 and calls deactivate.
                    Timer.cancel(hintTimerId);
                    hintTimerId = -1;
                    int previous = progress;
                    if (mode == 1) {
                        if (activeItem == 1 && previous > 0) {
                            progress -= 3;
                        }
                    } else if (mode == 2) {
                        if (activeItem == 1) {
                            progress += 3;
                        } else if (activeItem == 0) {
                            progress += 6;
                        }
                    }

                    if (this.progress >= 100) {
                        this.progress = 100;
                        this.deactivate();
                    } else if (this.progress <= 0) {
                        this.progress = 0;
                        ElementRegistry.setSoftKeys(20, 12);
                    } else if (previous == 0) {
                        ElementRegistry.setSoftKeys(-1, 12);
                    }

                    this.frame = (this.frame + 1) % this.frameIds.length;
                    // Example: an 80-pixel needle at progress 25 keeps a 20-pixel clip aligned to
                    // its bottom, so the needle grows upward.
                    Rect clip = new Rect(needle.bounds);
                    clip.height = clip.height * progress / 100;
                    clip.y = needle.bounds.bottom() - clip.height;
                    needle.setClip(clip, false);
                    // The indicator is placed directly above the visible
                    // top of the needle.
                    indicator.setPosition(this.indicator.bounds.x, clip.y - indicator.bounds.height);
                    indicator.setTileIndex(this.frame % 2 == 0 ? 0x2006F : 0x3006F, false);
                    this.requestRepaint();
                    restartHintTimer();
                }
            }
        }
    }

    public final void start() {
        super.start();
        // Clearing timerId makes the next advanceTurn, such as the one from stop, start a new
        // round.
        if (timerId != -1) {
            Timer.cancel(timerId);
            timerId = -1;
        }

        // Filling every tile lets the next round begin from a full row.
        int i = 0;
        while (i < 3) {
            markDone(i++);
        }

        EventDispatcher.postEventWithArg(43, Config3.secondsLeft - 5);
    }

    public final void stop() {
        super.stop();
        advanceTurn();
    }

    public final void deactivate() {
        super.deactivate();
        // Ending the screen awards 10 energy per second left in Config3.secondsLeft.
        addEnergy(Config3.secondsLeft * 10);
    }

    /**
     * onEnter assigns bounds directly from panel 0 of slot 46, so nothing is computed here.
     */
    protected final Rect computeBounds() {
        return null;
    }

    /**
     * Undoes onBeginPlay: it leaves the three event lists, cancels each stored timer and resets
     * its id to -1, and unloads the audio preloaded in onEnter.
     */
    public final void onReset() {
        removeFromList(0);
        removeFromList(17);
        removeFromList(42);
        if (this.timerId >= 0) {
            Timer.cancel(this.timerId);
            this.timerId = -1;
        }

        if (itemTimerId >= 0) {
            Timer.cancel(itemTimerId);
            itemTimerId = -1;
        }

        if (hintTimerId >= 0) {
            Timer.cancel(hintTimerId);
            hintTimerId = -1;
        }

        if (flashTimerId >= 0) {
            Timer.cancel(flashTimerId);
            flashTimerId = -1;
        }

        AudioPlayer.unload(4);
    }
}
