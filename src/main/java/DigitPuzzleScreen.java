/*
 * Runs a word-spelling puzzle over fifteen grid cells: onEnter reads cell positions from the
 * layout, loadRound loads the round's word, letters and hint, and initCells spreads shuffled
 * letters over the cells. Digit key presses reach onCommand, which extends a linked chain of cells
 * whose letters must follow the word in order; a wrong digit or the timeout event (type 39, code
 * 16) calls resetSelection, which undoes the chain. A reveal event (code 15) shows digits on
 * hidden cells in fillOrder and advances fade counters. Once the chain spells the whole word,
 * computeBounds animates it and then loads the next of four rounds or schedules the end event,
 * while paint draws either the grid or the moving word.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Word puzzle screen: letters sit on 15 grid cells and some of the cells show a digit 1..9.
// Typing the digits in the right order chains the cells so that they spell the round's word.
// Digits appear on a repeating timer and fade away again after a few ticks.
public final class DigitPuzzleScreen extends Screen {
    // Per cell: [0] x, [1] y, [2] letter, [3] shown digit or -1, [4] state (0 hidden, 1 active, 2 chained),
    // [5] next cell in the chain, [6] fade counter or -1, [7] cell index
    private int[][] cells = new int[15][8];
    /**
     * Handle returned by SlotManager.add for layout 113; every panel, tile and text box lookup in
     * this screen goes through it.
     */
    private int layout;
    /**
     * Horizontal distance from a cell's top-left corner to its letter box, measured once on cell 1
     * and applied to every cell and to the animated positions.
     */
    private int letterOffsetX;
    /**
     * Vertical letter offset, which also centres one font line inside the letter box height.
     */
    private int letterOffsetY;
    // Bounding rectangle of the letter text box
    private Rect letterBox;
    /**
     * Horizontal distance from a cell to its digit box, measured once on cell 0 and used for all
     * cells.
     */
    private int digitOffsetX;
    /**
     * Vertical digit offset, which also centres one font line inside the digit box height.
     */
    private int digitOffsetY;
    // Bounding rectangle of the digit text box
    private Rect digitBox;
    private int centerX; // half the cell sprite size, used to draw chain lines through the cell centres
    private int centerY;
    private int chainStart; // first cell of the chain (-1 when no cell is chained)
    private int[] chain = new int[2]; // [0] position in the word of the last chained letter, [1] last chained cell
    private int activeCount; // number of cells currently showing a digit
    /**
     * Handle of the reveal event (type 39, code 15); the handler schedules a new one on each tick,
     * so reveals keep coming until solved blocks the handler.
     */
    private int fillTimer;
    /**
     * Handle of the timeout event (type 39, code 16), or -1 when none is pending; every place that
     * schedules a new one cancels the old handle first.
     */
    private int resetTimer = -1;
    private boolean solved; // true once the user finished typing the whole word
    private int animFrame; // current frame of the win animation
    /**
     * Counts computeBounds calls; it is set back to 0 once it reaches 1, so every call while
     * solved advances the animation by one frame.
     */
    private int animTick;
    /**
     * Start position of each letter of the word, taken from the chained cells; sized to
     * word.length when the word is solved.
     */
    private int[][] animFrom;
    /**
     * End position of each letter, spread evenly across the screen area.
     */
    private int[][] animTo;
    private int[][] animPos; // live positions of the word's cells during the win animation
    /**
     * Index into both wordIds and letterIds, so those two arrays must have the same length; it
     * runs from 0 to 3.
     */
    private int round;
    /**
     * The letters placed on the cells; initCells reads letters[i] for each of the 15 cells.
     */
    private byte[] letters;
    private byte[] word;
    private byte[] hint;
    /**
     * Text ids of the four words, one per round.
     */
    private int[] wordIds = {185, 186, 187, 188};
    /**
     * Text ids of each round's letter set, matched by index with wordIds.
     */
    private int[] letterIds = {189, 190, 191, 192};
    /**
     * Handle of the end event (type 38); -1 until the last round is solved, which keeps it from
     * being scheduled twice.
     */
    private int endTimer;
    /**
     * Permutation of the cell indices 0..14 in which the reveal tick looks for hidden cells.
     */
    private byte[] fillOrder = new byte[15];
    /**
     * Position in fillOrder where the next search for a hidden cell starts; it wraps modulo 15.
     */
    private int fillCursor;

    @Override
    public final void onEnter() {
        // Sound 16 is played when the word is completed and sound 15 on each correct letter;
        // onReset unloads both.
        AudioPlayer.preload(16, (byte) 0);
        AudioPlayer.preload(15, (byte) 0);

        this.layout = SlotManager.add((byte) 113);

        // Screen area comes from the frame panel
        this.bounds = ElementRegistry.getPanel(this.layout, 1).bounds;

        this.round = 0;
        // Needs layout, because loadRound writes into the layout's text boxes.
        loadRound();

        // Record cell positions
        for (int i = 14; i >= 0; i--) {
            // Only the position of each cell sprite is kept; the sprite is then removed, and paint
            // draws the cells itself from the stored positions.
            Sprite cellSprite = ElementRegistry.findTile(this.layout, 131263, i);
            this.cells[i][0] = cellSprite.bounds.x;
            this.cells[i][1] = cellSprite.bounds.y;
            this.cells[i][6] = -1;
            this.cells[i][7] = i;
            ElementRegistry.removeObject(cellSprite);
        }

        // With chainStart still -1, resetSelection skips the undo and energy penalty and only
        // recounts active cells and starts the timeout.
        initCells();
        resetSelection();

        // Geometry of the digit and letter text boxes
        this.digitBox = ElementRegistry.getPanel(this.layout, 2).bounds;
        this.letterBox = ElementRegistry.getPanel(this.layout, 3).bounds;

        // Offsets between a cell and its text boxes, used for drawing
        this.digitOffsetY = this.digitBox.y - this.cells[0][1] + (this.digitBox.height - BitmapFont.lineHeight(3) >> 1);
        this.digitOffsetX = this.digitBox.x - this.cells[0][0];
        this.letterOffsetY = this.letterBox.y - this.cells[1][1] + (this.letterBox.height - BitmapFont.lineHeight(3) >> 1);
        this.letterOffsetX = this.letterBox.x - this.cells[1][0];

        // Half of the cell frame size, so that chain lines in paint run between cell centres.
        this.centerX = Cleanup.getFrameWidth(Cleanup.getTileId(131263), Cleanup.getFrameIndex(131263)) >> 1;
        this.centerY = Cleanup.getFrameHeight(Cleanup.getTileId(131263), Cleanup.getFrameIndex(131263)) >> 1;

        if (this.resetTimer >= 0) {
            Timer.cancel(this.resetTimer);
        }
        this.resetTimer = Timer.scheduleFull(10000, 39, 16, false);
        ElementRegistry.addObject(this.layout, this, true);
        Timer.resume(this.resetTimer);

        this.endTimer = -1;

        // The hint layer goes to slot 2; it is placed over this layout's hint button when there is
        // one, and otherwise slot 1 is hidden.
        int hintLayer = SlotManager.add((byte) 2, 0, 0);
        SlotManager.setVisible(hintLayer, true);

        Sprite hintButton = ElementRegistry.findTile(this.layout, 65554);
        Sprite hintAnchor = ElementRegistry.getTile(hintLayer, 0);

        if (hintButton != null) {
            // Move the layer onto the button of this layout
            SlotManager.moveSlot((byte) 2, hintButton.bounds.x - hintAnchor.bounds.x, hintButton.bounds.y - hintAnchor.bounds.y, true);
            ElementRegistry.removeObject(hintButton);
            return;
        }
        SlotManager.hide(1);
    }

    /**
     * Sets up one round from wordIds and letterIds; the untrimmed text is kept as needle so that
     * it can be searched for inside the title text.
     */
    private void loadRound() {
        byte[] needle = Config3.getText(this.wordIds[this.round]);
        this.word = ByteArrays.trimSpaces(needle);
        this.letters = Config3.getText(this.letterIds[this.round]);

        ElementRegistry.getTextBox(this.layout, 0).setText(this.word);

        byte[] title = Config3.getText(184);

        // Find where the word occurs in the title text
        int position = -1;
        // Checks each window of needle.length bytes from the left and keeps the first match; for
        // title "AB CAT" and needle "CAT", end is 4 and the match is at offset 3.
        if (needle.length <= title.length) {
            int end = title.length - needle.length + 1;
            for (int offset = 0; offset < end; offset++) {
                if (ByteArrays.bytesEqual(ByteArrays.copyRange(title, offset, needle.length), needle)) {
                    position = offset;
                    break;
                }
            }
        }

        // Hint text: the title up to the word, followed by one '_' per letter of the word
        this.hint = new byte[position + this.word.length];
        System.arraycopy(title, 0, this.hint, 0, position);
        for (int i = 0; i < this.word.length; i++) {
            this.hint[position + i] = '_';
        }

        ElementRegistry.getTextBox(this.layout, 1).setText(this.hint);

        // Shuffled order in which the timer reveals cells
        for (byte b = 0; b < 15; b++) {
            this.fillOrder[b] = b;
        }
        this.fillOrder = Config3.shuffleBytes(this.fillOrder);
        this.fillCursor = 0;
    }

    /**
     * Prepares the cells for a new round and clears the solved flag and animation counters; chain
     * is left as it is, and resetSelection clears it right after.
     */
    private void initCells() {
        // All digits are cleared first so that pickFreeDigit only sees digits handed out in this
        // pass, which keeps the digits on the first-letter cells distinct.
        for (int i = 0; i < 15; i++) {
            this.cells[i][3] = -1;
        }
        this.activeCount = 0;
        // Shuffle the letters onto the cells; cells holding the word's first letter start active
        this.letters = Config3.shuffleBytes(this.letters);
        for (int i = 0; i < 15; i++) {
            this.cells[i][2] = this.letters[i];
            if (this.cells[i][2] == this.word[0]) {
                this.cells[i][4] = 1;
                this.cells[i][3] = pickFreeDigit();
                this.activeCount++;
            } else {
                this.cells[i][4] = 0;
            }
            // Clears fade counters and chain links left over from the previous round.
            this.cells[i][6] = -1;
            this.cells[i][5] = -1;
        }
        this.chainStart = -1;
        this.solved = false;
        this.animFrame = 0;
        this.animTick = 0;
    }

    /**
     * Undoes any current chain, with a 50-point energy penalty if there was one, then makes every
     * first-letter cell active, recounts activeCount and restarts the timeout. It is called on a
     * wrong digit, on the timeout and during round setup.
     */
    private void resetSelection() {
        if (this.chainStart != -1) {
            // While the inherited active flag is set, chained cells are found by scanning all
            // fifteen states and each gets a new digit; otherwise the chain is walked through its
            // links.
            if (active) {
                for (int i = 0; i < 15; i++) {
                    if (this.cells[i][4] == 2) {
                        this.cells[i][4] = 1;
                        this.cells[i][3] = pickFreeDigit();
                        this.cells[i][5] = -1;
                    }
                }
            } else {
                // Walk the chain from its first cell and release every cell
                int cell = this.chainStart;
                // Visits chain[0] + 1 cells from chainStart along field [5] and clears each link
                // behind it; for chain[0] = 2 that is three cells. First-letter cells go back to
                // active, all others to hidden.
                for (int i = 0; i <= this.chain[0]; i++) {
                    if (this.cells[cell][2] != this.word[0]) {
                        this.cells[cell][4] = 0;
                        this.cells[cell][3] = -1;
                    } else {
                        this.cells[cell][4] = 1;
                        this.cells[cell][3] = pickFreeDigit();
                    }
                    int prev = cell;
                    cell = this.cells[cell][5];
                    this.cells[prev][5] = -1;
                }
            }
            addEnergy(-50);
        }
        // chain[0] = -1 makes the next accepted cell word position 0.
        this.chain[0] = -1;
        this.chain[1] = -1;
        this.chainStart = -1;
        this.activeCount = 0;

        // Every cell holding the first letter is active again
        for (int i = 0; i < 15; i++) {
            if (this.cells[i][2] == this.word[0]) {
                // Cells that are already active keep their digit; clearing the fade counter keeps
                // first-letter cells from fading out.
                if (this.cells[i][4] != 1) {
                    this.cells[i][3] = pickFreeDigit();
                    this.cells[i][4] = 1;
                }
                this.cells[i][6] = -1;
            }
            if (this.cells[i][4] == 1) {
                this.activeCount++;
            }
        }

        if (this.resetTimer >= 0) {
            Timer.cancel(this.resetTimer);
        }
        this.resetTimer = Timer.scheduleFull(10000, 39, 16, false);
        Timer.resume(this.resetTimer);
    }

    /**
     * Lists the digits 1-9 that no cell shows and picks one at random; if cells show 1, 4 and 9,
     * avail holds 2, 3, 5, 6, 7, 8 and RandomUtil.nextInt(6) selects the entry.
     */
    private int pickFreeDigit() {
        // Collect the digits 1-9 that no cell shows at the moment
        int[] avail = new int[9];
        int count = 0;
        for (int d = 1; d <= 9; d++) {
            boolean used = false;
            for (int j = 0; j < 15; j++) {
                if (this.cells[j][3] == d) { used = true; break; }
            }
            if (!used) {
                avail[count++] = d;
            }
        }
        // Return a random free digit
        return avail[RandomUtil.nextInt(count)];
    }

    @Override
    public final void onBeginPlay(int level) {
        // Registers list entries 0 and 17, which onReset removes, starts the reveal timer and
        // hides the hint layer in slot 2.
        addToList(0);
        addToList(17);
        this.fillTimer = Timer.scheduleFull(300, 39, 15, false);
        Timer.resume(this.fillTimer);
        SlotManager.setVisible(SlotManager.findSlot((byte) 2), false);
    }

    @Override
    protected final void onCommand(int type, int code) {
        // Type 0 carries keys and is handled only while the word is unsolved and the key is one of
        // 0-9; type 39 carries this screen's timer events.
        if (type == 0 && !this.solved && code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            // Example: Canvas.KEY_NUM7 minus Canvas.KEY_NUM0 gives 7.
            int digit = code - Canvas.KEY_NUM0;
            boolean added = false;

            // The loop keeps going after a match, so every cell showing the digit gets checked.
            for (int i = 0; i < 15; i++) {
                if (this.cells[i][3] == digit) {
                    // Either the word's first letter starts a chain or the next letter continues it
                    if (this.chain[1] == -1 && this.cells[i][2] == this.word[0] || this.cells[i][2] == this.word[this.chain[0] + 1]) {
                        this.chain[0]++;
                        if (this.chain[1] != -1) {
                            // Links the previous last cell to the new one; these links are what
                            // resetSelection, the win setup and paint follow.
                            this.cells[this.chain[1]][5] = i;
                        }
                        this.chain[1] = i;
                        this.cells[i][4] = 2;
                        // Clearing the digit makes it free again for pickFreeDigit.
                        this.cells[i][3] = -1;

                        if (this.chainStart == -1) {
                            this.chainStart = i;
                        }

                        // Each correct letter gives the player a full timeout again.
                        if (this.resetTimer >= 0) {
                            Timer.cancel(this.resetTimer);
                        }
                        this.resetTimer = Timer.scheduleFull(10000, 39, 16, false);
                        Timer.resume(this.resetTimer);

                        addEnergy(100);

                        // After the first letter, the other active cells start fading; the reveal
                        // tick hides them when their counter reaches 6.
                        if (this.chain[0] == 0) {
                            // Start fading the other active cells
                            for (int j = 0; j < 15; j++) {
                                if (this.cells[j][4] == 1 && this.cells[j][6] == -1) {
                                    this.cells[j][6] = 0;
                                }
                            }
                        }
                        if (this.chain[0] == this.word.length - 1) {
                            // Whole word typed: set up the win animation
                            this.solved = true;
                            int length = this.word.length;
                            this.animTo = new int[length][2];
                            this.animPos = new int[length][2];
                            this.animFrom = new int[length][2];

                            // Targets are laid out evenly across the screen area
                            int cw = Cleanup.getFrameWidth(Cleanup.getTileId(131263), Cleanup.getFrameIndex(131263));
                            int cellHeight = Cleanup.getFrameHeight(Cleanup.getTileId(131263), Cleanup.getFrameIndex(131263));
                            int ty = this.bounds.y + (this.bounds.height - cellHeight >> 1);
                            // Equal gaps before, between and after the cells: width 240, length 3
                            // and cell width 40 give gap (240 - 120) / 4 = 30, so x is 30, 100 and
                            // 170 past bounds.x.
                            int gap = (this.bounds.width - length * cw) / (length + 1);

                            for (int idx = 0; idx < length; idx++) {
                                this.animTo[idx][0] = this.bounds.x + gap + idx * (gap + cw);
                                this.animTo[idx][1] = ty;
                            }

                            // Start positions follow the chain
                            int chainCell = this.chainStart;
                            for (int idx = 0; idx < length; idx++) {
                                this.animFrom[idx][0] = this.cells[chainCell][0];
                                this.animFrom[idx][1] = this.cells[chainCell][1];
                                this.animPos[idx][0] = this.cells[chainCell][0];
                                this.animPos[idx][1] = this.cells[chainCell][1];
                                chainCell = this.cells[chainCell][5];
                            }

                            // computeBounds sets this back to true when the next round starts.
                            Config3.playing = false;
                            addEnergy(200);
                            AudioPlayer.play(16, (byte) 0, 100, 1);
                        } else {
                            AudioPlayer.play(15, (byte) 0, 100, 1);
                        }
                    } else {
                        // The cell shows the typed digit but holds the wrong letter, so the chain
                        // is undone.
                        resetSelection();
                    }
                    added = true;
                }
            }

            if (!added) {
                resetSelection(); // no cell shows this digit
            }

            // stop runs after every digit key, whether or not a cell matched.
            stop();
            return;
        }
        if (type == 39 && !this.solved) {
            switch (code) {
                case 15: {
                    // Reveal tick: show a digit on the next hidden cell in the shuffled order
                    if (!active && this.activeCount - this.chain[0] <= 8) {
                        // Skips cells that are already active or chained; the cursor stays on the
                        // revealed cell, so the next search starts there.
                        while (this.cells[this.fillOrder[this.fillCursor]][4] != 0) {
                            this.fillCursor = (this.fillCursor + 1) % 15;
                        }
                        byte slot = this.fillOrder[this.fillCursor];
                        this.cells[slot][4] = 1;
                        this.cells[slot][3] = pickFreeDigit();
                        // The counter is raised to 1 in the loop below on the same tick, so the
                        // cell is hidden five ticks later when it reaches 6.
                        this.cells[slot][6] = 0;
                        this.activeCount++;
                    }
                    // Schedule next tick
                    this.fillTimer = Timer.scheduleFull(300, 39, 15, false);
                    Timer.resume(this.fillTimer);
                    // Counters are raised only while they are not -1; at 6, an active cell is
                    // hidden only if the active flag is clear.
                    for (int i = 0; i < this.cells.length; i++) {
                        if (this.cells[i][6] != -1) {
                            this.cells[i][6]++;
                        }
                        if (this.cells[i][6] == 6) {
                            // Fade counter ran out: hide the cell's digit
                            if (!active && this.cells[i][4] == 1) {
                                this.activeCount--;
                                this.cells[i][4] = 0;
                                this.cells[i][3] = -1;
                                this.cells[i][6] = -1;
                            }
                        }
                    }
                    return;
                }
                case 16:
                    // Time for the chain ran out
                    if (this.resetTimer >= 0) {
                        Timer.cancel(this.resetTimer);
                        this.resetTimer = -1;
                    }
                    if (!this.solved) {
                        resetSelection();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Restarts the timeout and gives a new digit to every non-chained cell whose letter occurs
     * anywhere in the word; other cells are hidden. Chained cells keep their state and links, and
     * activeCount counts only the cells made active here.
     */
    public final void start() {
        super.start();
        if (this.resetTimer >= 0) {
            Timer.cancel(this.resetTimer);
        }
        this.resetTimer = Timer.scheduleFull(10000, 39, 16, false);
        Timer.resume(this.resetTimer);
        for (int i = 0; i < 15; i++) {
            this.cells[i][3] = -1;
        }
        this.activeCount = 0;
        for (int i = 0; i < 15; i++) {
            byte value = (byte) this.cells[i][2];
            int found = -1;
            for (int j = 0; j < this.word.length; j++) {
                if (this.word[j] == value) { found = j; break; }
            }
            if (found == -1) {
                this.cells[i][4] = 0;
            } else if (this.cells[i][4] != 2) {
                this.cells[i][4] = 1;
                this.cells[i][3] = pickFreeDigit();
                this.activeCount++;
            }
            if (this.cells[i][4] != 2) {
                this.cells[i][6] = -1;
                this.cells[i][5] = -1;
            }
        }
    }

    /**
     * Does nothing while the active flag is clear. Otherwise each active cell gets a random start
     * on its fade counter so the cells vanish on different ticks, and activeCount then counts
     * every cell that is not hidden, chained ones included.
     */
    public final void stop() {
        if (!active) {
            return;
        }
        super.stop();
        this.activeCount = 0;
        for (int i = 0; i < 15; i++) {
            if (this.cells[i][4] == 1) {
                this.cells[i][6] = RandomUtil.nextInt(6);
            }
            if (this.cells[i][4] != 0) {
                this.activeCount++;
            }
        }
    }

    @Override
    protected final Rect computeBounds() {
        // Frames 0-10 move the letters, frames 11-25 hold them in place, and the next call after
        // that changes the round.
        if (this.solved) {
            this.animTick++;
            if (this.animTick >= 1) {
                if (this.animFrame <= 10) {
                    for (int f = 0; f < this.word.length; f++) {
                        // Linear step: going from 20 to 120, frame 5 gives 20 + 100 * 5 / 10 = 70.
                        this.animPos[f][0] = this.animFrom[f][0] + (this.animTo[f][0] - this.animFrom[f][0]) * this.animFrame / 10; // interpolated X
                        this.animPos[f][1] = this.animFrom[f][1] + (this.animTo[f][1] - this.animFrom[f][1]) * this.animFrame / 10; // interpolated Y
                    }
                    this.animFrame++;
                } else if (this.animFrame <= 25) {
                    this.animFrame++;
                } else {
                    // The next round rebuilds the texts, cells and both timers; after the fourth
                    // round the full title replaces the hint and the end event is scheduled after
                    // 4000.
                    this.round++;
                    if (this.round < this.wordIds.length) {
                        loadRound();
                        initCells();
                        resetSelection();

                        this.fillTimer = Timer.scheduleFull(300, 39, 15, false);
                        Timer.resume(this.fillTimer);
                        if (this.resetTimer >= 0) {
                            Timer.cancel(this.resetTimer);
                        }
                        this.resetTimer = Timer.scheduleFull(10000, 39, 16, false);
                        Timer.resume(this.resetTimer);
                        Config3.playing = true;
                    } else {
                        // Last round solved: show the full title and schedule the end event
                        ElementRegistry.getTextBox(this.layout, 1).setText(Config3.getText(184));
                        if (this.endTimer == -1) {
                            this.endTimer = Timer.schedule(4000, 38, false);
                            Timer.resume(this.endTimer);
                        }
                    }
                }
                this.animTick = 0;
            }
        }
        return this.bounds;
    }

    @Override
    public final void paint(Graphics g) {
        if (!this.solved) {
            // Chain lines between linked cells
            for (int i = 0; i < 15; i++) {
                // Lines are drawn before the cells so the cell images cover their ends; drawing
                // each line twice, one pixel apart, makes it two pixels thick.
                if (this.cells[i][5] != -1) {
                    g.setColor(0);
                    g.drawLine(this.cells[i][0] + this.centerX, this.cells[i][1] + this.centerY,
                              this.cells[this.cells[i][5]][0] + this.centerX, this.cells[this.cells[i][5]][1] + this.centerY);
                    g.drawLine(this.cells[i][0] + this.centerX, this.cells[i][1] + this.centerY + 1,
                              this.cells[this.cells[i][5]][0] + this.centerX, this.cells[this.cells[i][5]][1] + this.centerY + 1);
                }
            }
            for (int i = 0; i < 15; i++) {
                // Hidden cells get no image, but their letter is still drawn below.
                if (this.cells[i][4] == 1) { // active
                    Cleanup.drawImage(g, 131263, this.cells[i][0], this.cells[i][1]);
                }
                if (this.cells[i][4] == 2) { // chained
                    Cleanup.drawImage(g, 65727, this.cells[i][0], this.cells[i][1]);
                }

                byte[] str = ("" + (char) this.cells[i][2]).getBytes();
                // Centres the letter across the width of the letter box.
                int x_off = this.letterBox.width - BitmapFont.textWidth(str, 3) >> 1; // centre
                BitmapFont.drawText(str, this.cells[i][0] + this.letterOffsetX + x_off, this.cells[i][1] + this.letterOffsetY, g, 3);

                if (this.cells[i][3] != -1) {
                    byte[] number = ("" + this.cells[i][3]).getBytes();
                    int digit_off = this.digitBox.width - BitmapFont.textWidth(number, 3) >> 1; // centre
                    BitmapFont.drawText(number, this.cells[i][0] + this.digitOffsetX + digit_off, this.cells[i][1] + this.digitOffsetY, g, 3);
                }
            }
            return;
        }
        // Win animation: the word's cells move to their target positions
        for (int i = 0; i < this.word.length; i++) {
            Cleanup.drawImage(g, 65727, this.animPos[i][0], this.animPos[i][1]);
            byte[] str = ("" + (char) this.word[i]).getBytes();
            int x_off = this.letterBox.width - BitmapFont.textWidth(str, 3) >> 1;
            BitmapFont.drawText(str, this.animPos[i][0] + this.letterOffsetX + x_off, this.animPos[i][1] + this.letterOffsetY, g, 3);
        }
    }

    @Override
    public final void onReset() {
        // Removes the list entries added in onBeginPlay and unloads the sounds loaded in onEnter.
        removeFromList(0);
        removeFromList(17);
        AudioPlayer.unload(16);
        AudioPlayer.unload(15);
    }
}
