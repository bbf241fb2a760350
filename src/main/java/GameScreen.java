/*
 * Runs one round of a pick-three puzzle. initLevel builds a shuffled row of tile indices (order)
 * that contains the three tiles of a randomly drawn triple, and onCommand lets the player scroll
 * that row and place the middle tile into up to three slots. The round then advances through
 * completion events (event 16) of the elements it adds to SlotManager: each slot is revealed in
 * turn, checked against the triple and marked right or wrong. The static picks and canContinue are
 * shared with later instances, while order, slots, slot and cursor belong to this instance.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Screen {
    /**
     * Y offset passed to SlotManager.add for the last menu element, menuIds[3], once all three
     * slots are filled.
     */
    private static final int MENU_Y = 41;
    /**
     * Row length for each roundIndex: 6, 8 or 10 tiles, the last using all ten tileIds.
     */
    private int[] sizes;
    private int[] order;
    /**
     * Fixed cell rectangles copied from the row tiles' bounds, so re-aligning a tile into its cell
     * does not drift.
     */
    private Rect[] cells;
    private static final int[] tileIds = {167, 169, 171, 175, 172, 178, 186, 184, 187, 185};
    private static final int[] gemIds = {216, 213, 209, 210, 208, 214, 217, 211, 212, 215};
    private static int[] colorIds = {222, 220, 221, 219};
    /**
     * Each entry lists three indices into tileIds that form one round's answer; colorIds gives the
     * hint text for the same entry.
     */
    private static int[][] triples = {
        {2, 7, 4},
        {6, 5, 8},
        {1, 6, 7},
        {1, 2, 3}
    };
    /**
     * Indices into triples drawn so far; it is static, so it is allocated once with roundCount
     * entries and survives new instances.
     */
    private static int[] picks = null;
    private int pickCount;
    /**
     * Positions in order placed into the three answer slots, -1 while empty; slot counts the
     * filled ones and is counted down again during the reveal.
     */
    private int[] slots;
    private int slot;
    /**
     * Number of visible row cells; the middle one, cellCount >> 1, is the one that gets picked.
     */
    public static int cellCount = 5;
    private int cursor;
    private boolean resultShown;
    /**
     * Cleared by any wrong answer during the reveal; at the end it decides whether the screen
     * deactivates with its bonus.
     */
    public static boolean canContinue = true;
    private Rect cursorRect;
    /**
     * Element ids shown one per slot as the target for the next pick; the last, 105, starts the
     * reveal when its completion event arrives.
     */
    private byte[] menuIds;

    public GameScreen() {
        slot = 0;
        pickCount = 0;
        cursor = 0;
        resultShown = false;
        menuIds = new byte[]{102, 103, 104, 105};
        sizes = new int[]{
            6,
            8,
            10
        };
    }

    public final void onEnter() {
        AudioPlayer.preload(14, (byte) 0);
        AudioPlayer.preload(13, (byte) 0);
        SlotManager.add((byte) 101);
        SlotManager.add((byte) 106);
        initLevel(true);
        ElementRegistry.resetRoot();
    }

    public final void onBeginPlay(int level) {
        addToList(0);
        addToList(17);
        addToList(16);
        addToList(13);
        resultShown = false;
        Timer.resume(Config3.timerHandle);
        Config3.playing = true;
        ElementRegistry.setSoftKeys(22, 12);
    }

    private void initLevel(boolean generate) {
        resultShown = false;
        ElementRegistry.setSoftKeys(22, 12);
        // Result tiles 0 to 2 under element 101 stay hidden until each pick is revealed.
        int resultSlot = SlotManager.findSlot((byte) 101);
        for(int j = 0; j < 3; j++) {
            Tile tile = ElementRegistry.getTile(resultSlot, j);
            tile.setVisible(false);
        }

        if(picks == null) {
            picks = new int[roundCount];
            for(int k = 0; k < picks.length; k++) {
                picks[k] = -1;
            }

        }
        if(generate) {
            // triples that have not been used in an earlier round
            int[] free = new int[triples.length - pickCount];
            int next = 0;
            // Builds the unused triple indices in ascending order: whenever next equals a pick it
            // is advanced and p is reset to -1, so all picks are checked again. With picks {1} and
            // four triples this gives 0, 2, 3.
            for(int n = 0; n < free.length; n++) {
                for(int p = 0; p < pickCount; p++) {
                    if(next != picks[p]) {
                        continue;
                    }
                    next++;
                    p = -1;
                }

                free[n] = next;
                next++;
            }

            int choice = RandomUtil.nextInt(free.length);
            // picks[pickCount - 1] is the current round's answer everywhere below.
            picks[pickCount++] = free[choice];
            int[] tall = new int[5];
            int[] wide = new int[5];
            int wideCount = 0;
            int tallCount = 0;
            // Splits the ten tiles by image shape, wide when width exceeds height; the five-entry
            // arrays need a five and five split.
            for(int t = 0; t < 10; t++) {
                int image = Cleanup.packId(tileIds[t], 0, 0);
                if(Cleanup.getImageWidth(image) > Cleanup.getImageHeight(image)) {
                    wide[wideCount++] = t;
                    continue;
                }
                tall[tallCount++] = t;
            }

            // the three tiles of the chosen triple come first, the rest is filled up alternately
            int[] chosen = new int[sizes[roundIndex]];
            int wideTaken = 0;
            int tallTaken = 0;
            int filled = 0;
            int scan = 0;
            // Finds each triple member by checking wide and tall at the same index; on a hit it
            // moves into chosen, is marked -1, and the scan restarts at 0.
            while(filled < 3) {
                if(triples[picks[pickCount - 1]][filled] == wide[scan]) {
                    chosen[filled++] = wide[scan];
                    wideTaken++;
                    wide[scan] = -1;
                    scan = -1;
                } else
                if(triples[picks[pickCount - 1]][filled] == tall[scan]) {
                    chosen[filled++] = tall[scan];
                    tallTaken++;
                    tall[scan] = -1;
                    scan = -1;
                }
                scan++;
            }
            for(int n = 3; n < chosen.length; n++)
                if(wideTaken >= tallTaken) {
                    int pick = RandomUtil.nextInt(tall.length - tallTaken);
                    int p = 0;
                    // Finds the pick-th remaining entry by skipping -1 holes: with tall
                    // {-1,3,-1,5,8} and pick 1 the loop stops at index 3, giving 5.
                    while(p <= pick)  {
                        if(tall[p] == -1)
                            pick++;
                        p++;
                    }
                    chosen[n] = tall[pick];
                    tall[pick] = -1;
                    tallTaken++;
                } else {
                    int pick = RandomUtil.nextInt(wide.length - wideTaken);
                    int p = 0;
                    while(p <= pick)  {
                        if(wide[p] == -1)
                            pick++;
                        p++;
                    }
                    chosen[n] = wide[pick];
                    wide[pick] = -1;
                    wideTaken++;
                }
            order = new int[chosen.length];
            for(int n = 0; n < order.length; n++)
                order[n] = -1;

            // shuffle into free positions
            for(int n = 0; n < order.length; n++) {
                // The same skip over occupied positions drops chosen[n] into a random empty place
                // of order.
                int pick = RandomUtil.nextInt(order.length - n);
                int p = 0;
                while(p <= pick)  {
                    if(order[p] != -1)
                        pick++;
                    p++;
                }
                order[pick] = chosen[n];
            }

            // reorder so that wide and tall tiles alternate where possible
            System.arraycopy(order, 0, chosen, 0, order.length);
            boolean wantTall = RandomUtil.nextInt(2) == 1;
            // Greedy pass: each position takes the first remaining tile whose shape matches
            // wantTall (width below height counts as tall), then the wanted shape flips.
            for(int n = 0; n < order.length; n++) {
                for(int c = 0; c < chosen.length; c++) {
                    if(chosen[c] == -1)
                        continue;
                    int image = Cleanup.packId(tileIds[chosen[c]], 0, 0);
                    if(wantTall != Cleanup.getImageWidth(image) < Cleanup.getImageHeight(image))
                        continue;
                    order[n] = chosen[c];
                    chosen[c] = -1;
                    wantTall = !wantTall;
                    break;
                }

            }

        }
        ScrollText textBox = ElementRegistry.getTextBox(resultSlot, 0);
        // Text box 0 shows the hint for the current triple; boxes 1 to 3 are cleared and later
        // receive the picked tiles' gem names.
        textBox.setTextId(colorIds[picks[pickCount - 1]]);
        for(int k = 0; k < 3; k++) {
            textBox = ElementRegistry.getTextBox(resultSlot, k + 1);
            textBox.setTextId(-1);
        }

        slots = new int[3];
        for(int l = 0; l < 3; l++)
            slots[l] = -1;

        cursor = 0;
        int cellSlot = SlotManager.findSlot((byte) 106);
        cells = new Rect[cellCount];
        for(int l = 0; l < cellCount; l++)
            cells[l] = new Rect(ElementRegistry.getTile(cellSlot, l).bounds);

        refreshCells();
        slot = 0;
        // cursorRect is the panel of the current menu element, where the flying element 112 is
        // sent when a tile is picked.
        cursorRect = ElementRegistry.getPanel(SlotManager.add(menuIds[slot]), 0).bounds;
        canContinue = true;
    }

    public final void onCommand(int event, int value) {
        if(event == 0) {
            if(resultShown) {
                return;
            }
            // Scrolling stops once three slots are filled or element 105 is shown.
            if(slot >= 3 || SlotManager.containsId((byte) 105)) {
                return;
            }
            // scroll the tile row
            switch(value) {
            case -3:
                // Adding order.length before subtracting keeps the remainder non-negative: cursor
                // 0 in a row of 6 moves to 5.
                cursor = (cursor + order.length - 1) % order.length;
                refreshCells();
                return;

            case -4:
                cursor = (cursor + order.length + 1) % order.length;
                refreshCells();
                return;
            }
            return;
        }
        if(event == 17) {
            if(resultShown) {
                // A press after the result restarts the round on the same triple: the result
                // elements are removed, the row moves back to 0,0, and initLevel(false) keeps
                // order and picks.
                resultShown = false;
                SlotManager.removeSlot((byte) 111);
                SlotManager.removeSlot((byte) 107);
                SlotManager.moveSlot((byte) 106, 0, 0, true);
                initLevel(false);
                Timer.resume(Config3.timerHandle);
                Config3.playing = true;
                ElementRegistry.setSoftKeys(22, 12);
                return;
            }
            // While 105 is locked (see event 13), this press pauses the timer and unlocks it
            // instead of picking.
            if(SlotManager.containsId((byte) 105) && SlotManager.isLocked((byte) 105)) {
                Timer.pause(Config3.timerHandle);
                SlotManager.setLocked(SlotManager.findSlot((byte) 105), false);
                ElementRegistry.setSoftKeys(-1, 12);
                return;
            }
            // The picked position is the middle cell: with cellCount 5 and cursor 4 in a row of 6
            // it is (4 + 2) % 6 = 0.
            int center = (cursor + (cellCount >> 1)) % order.length;
            // A position already in slots is ignored, so the same tile cannot fill two slots.
            if(!isPicked(center)) {
                slots[slot] = center;
                SlotManager.add((byte) 112);
                SlotManager.markPending((byte) 112);
                SlotManager.add((byte) 109);
                SlotManager.markPending((byte) 109);
                // The completion event of 112 (value 112 below) fills the slot's text box and
                // shows the next menu element.
                SlotManager.moveSlot((byte) 112, cursorRect.x, cursorRect.y, false);
                slot++;
                refreshCells();
                AudioPlayer.play(13, (byte) 0, 100, 1);
            }
            return;
        }
        if(event == 13) {
            if(value != 105) {
                return;
            }
            if(SlotManager.getSlotValue((byte) value) != 17) {
                return;
            }
            // 105 is locked only when its slot value is 17.
            SlotManager.setLocked(SlotManager.findSlot((byte) value), true);
            ElementRegistry.setSoftKeys(16, 12);
            Config3.playing = false;
            return;
        }
        if(event != 16) {
            return;
        }
        // 111 ends the round: if every answer was right the screen deactivates and awards the
        // bonus, otherwise soft key 18 is shown and event 17 then restarts the round.
        if(value == 111) {
            SlotManager.removeSlot((byte) 105);
            resultShown = true;
            if(canContinue)
                deactivate();
            else
                ElementRegistry.setSoftKeys(18, 12);
            return;
        }
        if(value == 105) {
            // Starts the reveal: after three picks slot is 3, so index is 0 and slot drops to 2;
            // element 108 marks a right answer and 110 a wrong one.
            int index = 3 - slot--;
            if(index < 3) {
                SlotManager.removeSlot((byte) 107);
                if(isCorrect(slots[index]))
                    SlotManager.add((byte) 108);
                else
                    SlotManager.add((byte) 110);
                AudioPlayer.play(14, (byte) 0, 100, 1);
            }
            return;
        }
        if(value == 108 || value == 110) {
            if(value == 110)
                canContinue = false;
            SlotManager.removeSlot((byte) value);
            // Marks the result tile for the answer just shown: tile 0 while slot is 2, then tile 1
            // with slot 1, then tile 2 with slot 0.
            Tile tile = ElementRegistry.getTile(SlotManager.findSlot((byte) 101), (3 - slot) - 1);
            tile.setVisible(true);
            tile.setTileIndex(value == 108 ? 131242 : 65706, true);
            // index runs 1, 2, 3 over the three answers; at 3 slot is -1, so element 107 is added
            // and locked and 111 is queued once to end the round.
            int index = 3 - slot--;
            if(index < 3) {
                AudioPlayer.play(14, (byte) 0, 100, 1);
                SlotManager.removeSlot((byte) 107);
                if(isCorrect(slots[index]))
                    SlotManager.add((byte) 108);
                else
                    SlotManager.add((byte) 110);
            } else {
                SlotManager.add((byte) 107, 2);
                SlotManager.setLocked(SlotManager.findSlot((byte) 107), true);
                if(!SlotManager.containsId((byte) 111)) {
                    SlotManager.add((byte) 111);
                    SlotManager.markPending((byte) 111);
                }
            }
        } else
        if(value == 109)
            SlotManager.removeSlot((byte) 109);
        else
        if(value == 112) {
            SlotManager.removeSlot((byte) 112);
            // slot was incremented on the pick, so slot - 1 is the slot just filled, and text box
            // slot (1 to 3) gets its gem name.
            SlotManager.removeSlot(menuIds[slot - 1]);
            ScrollText textBox = ElementRegistry.getTextBox(SlotManager.findSlot((byte) 101), slot);
            textBox.setFont((byte) 3);
            textBox.setTextId(gemIds[order[slots[slot - 1]]]);
            // With slot 3 this adds menuIds[3] (105) at MENU_Y and marks it pending instead of
            // moving the cursor target.
            int handle = SlotManager.add(menuIds[slot], 0, slot >= 3 ? MENU_Y : 0);
            if(slot >= 3)
                SlotManager.markPending(menuIds[slot]);
            if(slot < 3)
                cursorRect = ElementRegistry.getPanel(handle, 0).bounds;
        }
    }

    public final void start() {
        super.start();
        // The timer stays paused while this screen is started and is resumed on stop.
        Timer.pause(Config3.timerHandle);
    }

   public final void stop() {
        super.stop();
        Timer.resume(Config3.timerHandle);
    }

    public final void deactivate() {
        super.deactivate();
        // The bonus grows linearly with the seconds left, for example 150 with 3 left.
        addEnergy(Config3.secondsLeft * 50);
    }

    public final Rect computeBounds() {
        return null;
    }

    /**
     * True when the tile at row position i is one of the current triple's three tiles.
     */
    private boolean isCorrect(int i) {
        for(int j = 0; j < 3; j++)
            if(order[i] == triples[picks[pickCount - 1]][j])
                return true;

        return false;
    }

    private boolean isPicked(int i) {
        for(int j = 0; j < 3; j++)
            if(slots[j] == i)
                return true;

        return false;
    }

    private void refreshCells() {
        int cellSlot = SlotManager.findSlot((byte) 106);
        for(int j = 0; j < cellCount; j++) {
            Tile tile = ElementRegistry.getTile(cellSlot, j);
            // Cell j shows row position (cursor + j) wrapped round the row, drawn with frame 1
            // once it has been picked.
            int k = (cursor + j) % order.length;
            tile.changeTile(tileIds[order[k]], isPicked(k) ? 1 : 0, 0, false);
            // 48: centred horizontally and vertically in the cell
            tile.bounds.alignTo(cells[j], 48);
            // Only the middle cell sets the soft keys, the gem label and the marker, whose frame 1
            // marks a tile that is not wider than tall.
            if(j == cellCount >> 1) {
                if(isPicked(k))
                    ElementRegistry.setSoftKeys(-1, 12);
                else
                    ElementRegistry.setSoftKeys(22, 12);
                ElementRegistry.getTextBox(cellSlot, 0).setTextId(gemIds[order[k]]);
                // The marker is the tile just past the last cell, at index cellCount.
                Tile marker = ElementRegistry.getTile(cellSlot, cellCount);
                marker.changeTile(marker.index, tile.bounds.width <= tile.bounds.height ? 1 : 0, 0, true);
            }
        }

    }

    public final void paint(Graphics g) {
    }

    /**
     * Undoes the list registrations of onBeginPlay and the audio preloads of onEnter.
     */
    public final void onReset() {
        removeFromList(0);
        removeFromList(17);
        removeFromList(16);
        removeFromList(13);
        AudioPlayer.unload(14);
        AudioPlayer.unload(13);
    }
}
