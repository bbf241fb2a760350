/*
 * Runs a sliding-piece round on a 4x3 grid of twelve cells, where cellOrder holds a piece index,
 * -2 for a gap or -1 for a blocked cell. onEnter measures cell and board geometry from template
 * layers 78 and 79 and reads per-stage positions from resource group 80, and onBeginPlay builds,
 * shuffles and starts dealing the pieces. setState does each mode's entry work, and onCommand
 * reacts to key events 0 and 17 and to timer event 39. A single timer from scheduleStep drives
 * both stepMotion, which animates the piece held at cursorX and cursorY, and runPhase or the gap
 * walk, which run multi-tick sequences. paint draws cellOrder plus the held piece, and the static
 * speedLevel is spent by moves and tosses and paid out in deactivate.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Sliding puzzle board screen. Pieces sit on a 4x3 grid; a piece slid out
 * through cell 3 is carried through the door and compared with the best
 * value of the level.
 */
public final class BoardScreen extends Screen {

    // Piece sprite resource ids, one per level
    private static int[] frameIds = {137, 138, 139};

    // Player tile ids, one per stage
    private static int[] playerKeys = {65676, 131212, 196748};
    // Pointer tile ids, one per level
    private static int[] markerKeys = {196671, 262207, 327743};

    // Cells that take the blocked (-1) slots after shuffling, so the outer ring stays free
    private static int[] skipCells = {6, 5};

    /** Game state (onCommand switch) */
    private int mode = -1;
    /**
     * Mode values kept in mode. setState does each mode's entry work, and onCommand and paint
     * branch on the current one. MODE_NONE means no round is set up, so paint draws nothing.
     */
    private static final int MODE_NONE = -1;
    private static final int MODE_SHUFFLE = 0;
    private static final int MODE_SELECT = 1;
    private static final int MODE_MOVE = 2;
    private static final int MODE_WAITING = 3;
    private static final int MODE_DRAGGING = 4;
    private static final int MODE_AUTO_SHIFT = 5;
    /**
     * Handle of the one pending timer, or -1 when none. scheduleStep cancels it before creating
     * another, so this screen keeps at most one step queued.
     */
    private int stepTimer = -1;

    /** Board layout area, computed from template geometry */
    private Rect boardBounds;
    /**
     * Cell size in pixels, copied from template object 1 of layer 78. Cells are laid out with a
     * one-pixel separator, so the pitch is cellWidth + 1.
     */
    private int cellWidth, cellHeight;
    /**
     * Left and top inset of template object 2 inside object 1. drawCell uses them with marginRight
     * and marginBottom to place a cell's inner frame.
     */
    private int gapX, gapY;
    private int marginRight, marginBottom;

    /**
     * Per-piece sprite and layout data
     */
    private int[] spriteIds;
    /**
     * Offsets that centre each piece's image in a cell, e.g. cellWidth 24 and image width 16 give
     * (24 - 16) >> 1 = 4.
     */
    private int[] spriteX, spriteY;

    /**
     * Per-piece values, derived from each piece's text
     */
    private int[] cellValues;
    private int[] cellCodes; // text ids of the piece names
    /**
     * Board state
     */
    private int[] cellOrder;
    /**
     * Cell index in use: the cell being filled during the deal, the selection while playing, the
     * destination during a slide, and the gap's position during the drag walk.
     */
    private int selected;
    /**
     * Largest piece value of the level. A piece with this value ends the round when carried out,
     * and MODE_AUTO_SHIFT never tosses one.
     */
    private int highlightValue;

    /**
     * Position of the held piece while it is shown outside the grid or moving.
     */
    private int cursorX, cursorY;
    /**
     * Piece index that is off the grid and drawn at cursorX, cursorY, or -1 for a blocked slot
     * during the deal. It is written back into cellOrder when a slide or the walk ends, and
     * dropped when tossed.
     */
    private int heldCell;

    /**
     * Linear move state: velocity, acceleration, target.
     */
    private int velX, velY;
    private int accelX, accelY;
    private int targetX, targetY;
    /**
     * Milliseconds between motion ticks for the current move.
     */
    private int moveDelay;
    /**
     * True while the held piece has not reached its target. Key events are ignored meanwhile.
     */
    private boolean moving = false;
    /**
     * X at which a cell-wide piece is centred over the door, the first target of the exit
     * sequence.
     */
    private int startX;
    /**
     * Step of the multi-tick sequence in runPhase (MODE_WAITING) or of the gap walk in
     * MODE_DRAGGING.
     */
    private int phase;
    /**
     * Tick counter for the first part of runPhase phase 4. It starts at -1, so the first tick sees
     * 0.
     */
    private int blinkCount;

    /**
     * Player positions per stage
     */
    private int[][] playerPositions;
    /**
     * Pointer offsets per level
     */
    private int[][] markerOffsets;
    /**
     * Pointer positions per stage
     */
    private int[][] startOffsets;

    /**
     * Held piece positions per stage
     */
    private int[][] goalPositions;

    /**
     * Labels from layers 78 and 79: hudLabel shows the level text, messageLabel the carried
     * piece's value, and nameLabel the selected piece's name.
     */
    private ScrollText hudLabel;
    private ScrollText messageLabel;
    private ScrollText nameLabel;
    /**
     * Tile in layer 79 whose tile id and position follow the stage shown by showPiece.
     */
    private Tile player;
    /**
     * Door tile of layer 78. runPhase swaps its tile and shifts it so its bottom edge stays in
     * place.
     */
    private Tile doorNode;

    /**
     * Second door tile, swapped and restored once in each exit sequence.
     */
    private Tile exitNode;
    /**
     * Created by onBeginPlay in layer 79 with the level's marker tile. It is null before that and
     * after onReset.
     */
    private Tile pointer;

    /**
     * Remaining speed level; starts at 99, drops by 1 per move and by 10 per
     * idle shift. Shared across all levels.
     */
    private static int speedLevel = 99;

    /**
     * Blink animation state
     */
    private int blinkFrame;

    /**
     * Idle periods handled by start in this round. onEnter and onBeginPlay reset it.
     */
    private int idleCount;

    @Override
    public final void onEnter() {
        // Mode NONE keeps paint silent until onBeginPlay builds the board.
        setState(MODE_NONE);
        AudioPlayer.preload(9, (byte) 0);
        byte boardId = 78;
        int boardSlot = SlotManager.add(boardId);
        // The screen bounds come from panel 0 but end 18 pixels above the screen bottom.
        // MODE_AUTO_SHIFT tosses pieces down to this bottom edge, and runPhase phase 7 slides them
        // out to its right edge.
        this.bounds = ElementRegistry.getPanel(boardSlot, 0).bounds.copy();
        this.bounds.setBottom(ElementRegistry.getScreenHeight() - 18);
        int topY = ElementRegistry.getSlotObject(boardId, 0).bounds.y;
        Sprite tile = (PaintedRect) ElementRegistry.getSlotObject(boardId, 1);
        Sprite gap = (PaintedRect) ElementRegistry.getSlotObject(boardId, 2);
        // Object 1 gives the cell size, and object 2, placed inside it, gives the inner frame
        // insets. Both are removed after measuring, so only this screen paints cells.
        this.cellWidth = tile.bounds.width;
        this.cellHeight = tile.bounds.height;
        this.gapX = gap.bounds.x - tile.bounds.x;
        this.gapY = gap.bounds.y - tile.bounds.y;
        this.marginRight = tile.bounds.right() - gap.bounds.right();
        this.marginBottom = tile.bounds.bottom() - gap.bounds.bottom();
        ElementRegistry.removeObject(tile);
        ElementRegistry.removeObject(gap);
        this.state = 0;
        ElementRegistry.addObject(boardSlot, this, true);
        /** Compute board area from template geometry */
        this.boardBounds = ElementRegistry.getPanel(boardSlot, 1).bounds.copy();
        // Four columns plus three one-pixel separators, and three rows plus two, matching the
        // cellX and cellY pitch. For example, cellWidth 20 and cellHeight 16 give an 83 x 50 board
        // centred in panel 1.
        int boardWidth = (this.cellWidth << 2) + 3;
        int boardHeight = (this.cellHeight << 1) + this.cellHeight + 2;
        this.boardBounds.x += (this.boardBounds.width - boardWidth) >> 1;
        this.boardBounds.width = boardWidth;
        this.boardBounds.y += (this.boardBounds.height - boardHeight) >> 1;
        this.boardBounds.height = boardHeight;

        this.nameLabel = ElementRegistry.getTextBox(boardSlot, 0);

        /** Door sprites of the board layer */
        this.doorNode = ElementRegistry.findTile(boardSlot, 65678);
        this.exitNode = ElementRegistry.findTile(boardSlot, 196750);
        // Example: door x 100, door width 30 and cellWidth 20 give startX 105.
        this.startX = this.doorNode.bounds.x + (this.doorNode.bounds.width - this.cellWidth) / 2;
        /** Align layer 79 with the board layer */
        byte sceneId = 79;
        int sceneSlot = SlotManager.add(sceneId);
        int gridTop = ElementRegistry.findTile(sceneSlot, 65677).bounds.bottom();
        // Layer 79 is shifted vertically so that its tile 65677 ends exactly at the top of
        // panel 0 of layer 78. Every position read later from layer 79 depends on this alignment.
        if (topY != gridTop) {
            SlotManager.moveSlot(sceneId, 0, topY - gridTop, false);
        }
        this.player = ElementRegistry.findTile(sceneSlot, playerKeys[0]);
        this.hudLabel = ElementRegistry.getTextBox(sceneSlot, 0);
        this.messageLabel = ElementRegistry.getTextBox(sceneSlot, 1);
        // runPhase phase 4 recolours this panel through color2.
        ElementRegistry.getPanel(sceneSlot, 0).setStyle((byte) 5);
        ElementRegistry.getPanel(sceneSlot, 0).lineWidth = 2;

        /** Init level-related matrices slots */
        this.playerPositions = new int[playerKeys.length][2];
        this.goalPositions = new int[playerKeys.length][2];
        this.markerOffsets = new int[markerKeys.length][2];
        this.startOffsets = new int[playerKeys.length][2];

        /** Read stage and pointer positions from resource group 80 */
        int resourceId = 80;
        // Groups 0 to 2 of resource 80 hold one layout per stage, and later groups hold one per
        // extra level. Each node is created only to read its bounds and is disposed right after.
        int groupCount = Cleanup.getFrameCount(resourceId);
        int offsetX = 0;
        int offsetY = 0;
        for (int idx = 0; idx < playerKeys.length; idx++) {
            int nodeCount = Cleanup.getFrameSize(resourceId, idx);
            for (int j = 0; j < nodeCount; j++) {
                int[] itemKey = Cleanup.decodeEntry(resourceId, idx, j);
                Sprite node = Cleanup.createLayer(itemKey);
                // A kind 4 node marks where the held piece sits at this stage: centred
                // horizontally on the node, with its bottom edge on the node's bottom edge.
                if (node.kind == 4) {
                    int relX = node.bounds.x - offsetX;
                    int relY = node.bounds.y - offsetY;
                    this.goalPositions[idx][0] = relX + ((node).bounds.width - this.cellWidth) / 2;
                    this.goalPositions[idx][1] = relY + (node).bounds.height - this.cellHeight;
                } else if (node.kind == 3) {
                    int tileId = ((Tile) node).getTileId();
                    if (tileId == playerKeys[idx]) {
                        // The stage-0 player tile sets the offset from resource coordinates to the
                        // live player tile. For example, resource x 50 against live x 30 gives
                        // offsetX 20, which is subtracted from every later position. Positions
                        // read before it in group 0 keep offset zero.
                        if (idx == 0) {
                            offsetX = node.bounds.x - this.player.bounds.x;
                            offsetY = node.bounds.y - this.player.bounds.y;
                        }
                        this.playerPositions[idx][0] = node.bounds.x - offsetX;
                        this.playerPositions[idx][1] = node.bounds.y - offsetY;
                    } else if (tileId == markerKeys[0]) {
                        this.startOffsets[idx][0] = node.bounds.x - offsetX;
                        this.startOffsets[idx][1] = node.bounds.y - offsetY;
                    }
                }
                node.dispose();
            }
        }
        // Level 0 uses the stage start positions as they are, and each later level gets the shift
        // of its marker from the stage-0 start. If resource groups run out, the remaining levels
        // keep offset zero.
        this.markerOffsets[0][0] = 0;
        this.markerOffsets[0][1] = 0;
        int nextGroup = playerKeys.length;
        int level = 1;
        while (level < markerKeys.length && nextGroup < groupCount) {
            int nodeCount = Cleanup.getFrameSize(resourceId, nextGroup);
            for (int j = 0; j < nodeCount; j++) {
                int[] itemKey = Cleanup.decodeEntry(resourceId, nextGroup, j);
                Sprite node = Cleanup.createLayer(itemKey);
                if (node.kind == 3) {
                    if (((Tile) node).getTileId() == markerKeys[level]) {
                        this.markerOffsets[level][0] = node.bounds.x - offsetX - this.startOffsets[0][0];
                        this.markerOffsets[level][1] = node.bounds.y - offsetY - this.startOffsets[0][1];
                        node.dispose();
                        break;
                    }
                }
                node.dispose();
            }
            nextGroup++;
            level++;
        }
        /** Restore the speed level, refilling it when used up */
        if (speedLevel == 0) {
            this.setSpeed(99);
        } else {
            this.setSpeed(speedLevel);
        }
        Config3.playing = false;
        this.idleCount = 0;
    }

    /** Convenience: set speedLevel (not below 0) and apply it in one call.*/
    private void setSpeed(int base) {
        speedLevel = base;
        // Negative values are clamped: subtracting 10 from 4 stores 0, which the end of a slide or
        // toss then treats as the end of the round.
        if (base < 0) speedLevel = 0;
        this.sendRowsA(speedLevel);
    }

    @Override
    public final void onBeginPlay(int levelId) {
        super.roundIndex = levelId;
        if (this.cellOrder == null) {
            // The array is kept across rounds, and all 12 entries are rewritten below.
            this.cellOrder = new int[12];
        }

        /** Set up sprite/cell values for the shuffle phase*/
        int spriteBase = frameIds[super.roundIndex];
        // There is one piece per frame of the level's image, capped at 11 so that at least one
        // cell stays free for the gap.
        int cellCount = Cleanup.imageSpec[Cleanup.getTileId(spriteBase)].length;
        int cellLimit = this.cellOrder.length - 1;

        if (cellCount > cellLimit) cellCount = cellLimit;
        this.spriteIds = new int[cellCount];
        this.spriteX = new int[cellCount];
        this.spriteY = new int[cellCount];
        this.cellValues = new int[cellCount];
        this.cellCodes = new int[cellCount];
        this.highlightValue = 0;

        /** First text id of the piece names for the current level */
        int codeBase = 0;
        // Any level past 2 gets codeBase -1, so its text ids are computed from -1.
        switch (super.roundIndex) {
            case 0:
                codeBase = 247;
                break;
            case 1:
                codeBase = 269;
                break;
            case 2:
                codeBase = 289;
                break;
            default:
                codeBase = -1;
                break;
        }

        /** Init cell data */
        for (int i = 0; i < cellCount; i++) {
            this.spriteIds[i] = Cleanup.packId(Cleanup.getTileId(spriteBase), i, Cleanup.getRegionIndex(spriteBase));
            int sw = Cleanup.getImageWidth(this.spriteIds[i]);
            int sh = Cleanup.getImageHeight(this.spriteIds[i]);
            this.spriteX[i] = (this.cellWidth - sw) >> 1;
            this.spriteY[i] = (this.cellHeight - sh) >> 1;
            // Names and values alternate in the text table: piece 3 gets name id codeBase + 6, and
            // its value is parsed from text codeBase + 7.
            this.cellCodes[i] = codeBase + (i << 1);
            // The value is the number parsed from the value text. highlightValue keeps the largest
            // value, which marks the best pieces of the level.
            this.cellValues[i] = ByteArrays.parseDecimal(Config3.getText(this.cellCodes[i] + 1));
            if (this.highlightValue < this.cellValues[i]) {
                this.highlightValue = this.cellValues[i];
            }
        }

        /** Init grid cells order, put the gap (-2) after the pieces*/
        for (int i = 0; i < cellCount; i++) {
            this.cellOrder[i] = i;
        }
        // With 9 pieces the array is 0 to 8, then -2, then -1, -1 before shuffling.
        this.cellOrder[cellCount] = -2;

        /** Remaining slots are blocked (-1) */
        for (int i = cellCount + 1; i < this.cellOrder.length; i++) {
            this.cellOrder[i] = -1;
        }
        /** Shuffle cells order, then keep the gap in cell 3*/
        Config3.shuffleInts(this.cellOrder);
        if (this.cellOrder[3] != -2) {
            for (int i = 0; i < this.cellOrder.length; i++) {
                if (this.cellOrder[i] == -2) {
                    int tmp = this.cellOrder[3];
                    this.cellOrder[3] = -2;
                    this.cellOrder[i] = tmp;
                    break;
                }
            }
        }
        /** Move blocked slots into the cells listed in skipCells*/
        if (cellCount + 1 < this.cellOrder.length) {
            /** Number of blocked slots */
            int emptyCells = this.cellOrder.length - cellCount - 1;
            // No more skip cells are filled than there are blocked slots. Each filled skip cell
            // takes its blocked slot from a cell outside skipCells, which gets the skip cell's
            // piece in exchange.
            int maxCheck = emptyCells < skipCells.length ? emptyCells : skipCells.length;
            for (int s = 0; s < maxCheck; s++) {
                if (this.cellOrder[skipCells[s]] == -1) continue;
                for (int i = 0; i < this.cellOrder.length; i++) {
                    if (this.cellOrder[i] != -1) continue;
                    boolean safe = true;
                    // A blocked slot found in another skip cell is not used, since it already sits
                    // where a block belongs.
                    for (int k = 0; k < skipCells.length; k++) {
                        if (skipCells[k] == i) {
                            safe = false;
                            break;
                        }
                    }
                    if (safe) {
                        int tmp = this.cellOrder[skipCells[s]];
                        this.cellOrder[skipCells[s]] = -1;
                        this.cellOrder[i] = tmp;
                        break;
                    }
                }
            }
        }

        /** Create or set pointer model node and place it to start position */
        if (this.pointer == null) {
            // The pointer is created once and then reused with a new tile each round, and it is
            // placed at the stage-0 start plus this level's marker offset.
            this.pointer = new Tile(0, 0, markerKeys[levelId]);
            this.pointer.state = (byte) (this.player.state + 1);
            int sceneSlot = SlotManager.findSlot((byte) 79);
            ElementRegistry.addObject(sceneSlot, this.pointer, true);
        } else {
            this.pointer.setTileIndex(markerKeys[levelId], false);
        }
        this.pointer.setPosition(
                this.startOffsets[0][0] + this.markerOffsets[levelId][0],
                this.startOffsets[0][1] + this.markerOffsets[levelId][1]);

        /** Show the level text */
        this.hudLabel.setTextId(244 + super.roundIndex);
        /** Init board view*/
        this.requestRepaint();

        /**Reset game */
        this.setSpeed(99);
        this.idleCount = 0;
        this.setState(MODE_SHUFFLE);
        /** Listen for key events */
        this.addToList(0);
        // Registers for events 0 and 17, which onCommand handles. Event 0 carries a direction in
        // arg (-3 left, -4 right, -1 up, -2 down, judging by the moves it makes).
        this.addToList(17);
    }

    /**
     * Completes the screen and passes on the remaining speed level times 30.
     */
    @Override
    public final void deactivate() {
        super.deactivate();
        // For example, 57 remaining speed levels give 1710.
        this.addEnergy(speedLevel * 30);
    }

    @Override
    protected final void onCommand(int event, int arg) {
        if (event == 39) {
            // Event 39 is the timer scheduled by scheduleStep. It has just fired, so its handle is
            // dropped and a new step can schedule another.
            if (this.stepTimer >= 0) {
                Timer.cancel(this.stepTimer);
                this.stepTimer = -1;
            }
            if (arg == 0) {
                // Event 39 with arg 0 comes from the motion timer (scheduleStep mode 0). Each
                // event advances the animation one step, and the code below runs only once the
                // piece has reached its target.
                if (!this.stepMotion()) {
                    if (this.mode == MODE_MOVE) {
                        /** A piece move finished*/
                        if (speedLevel == 0) {
                            deactivate();
                            return;
                        }
                        // selected was set to the destination when the slide began, so the piece
                        // lands there and stays selected.
                        this.cellOrder[this.selected] = this.heldCell;
                        this.setState(MODE_SELECT);
                        return;
                    }
                    if (this.mode == MODE_SHUFFLE) {
                        // In a deal step the held piece first flies to cell 0, then drops down
                        // column 0 to its row, then slides right to its column. Dealing cell 9,
                        // for instance, goes via cell 0 and cell 8's position. On arrival, the
                        // next lower cell is dealt, skipping the gap in cell 3.
                        int cx = this.cellX(this.selected);
                        int cy = this.cellY(this.selected);
                        if (this.cursorX == cx && this.cursorY == cy) {
                            if (this.selected == 0) {
                                this.setState(MODE_SELECT);
                                return;
                            }
                            // Cells above selected have already been dealt, which is all that
                            // paint draws besides the held piece.
                            do {
                                this.selected--;
                            } while (this.cellOrder[this.selected] == -2);
                            this.heldCell = this.cellOrder[this.selected];
                            this.resetCursor();
                            this.moveCursorTo(this.cellX(0), this.cellY(0), this.cellWidth / 3, this.cellHeight / 3, 0);
                        } else {
                            if (this.cursorY != cy) {
                                cx = this.cursorX;
                            }
                            this.moveCursorTo(cx, cy, this.cellWidth / 3, this.cellHeight / 3, 0);
                        }
                        return;
                    }
                    if (this.mode == MODE_WAITING) {
                        this.runPhase();
                        return;
                    }
                    // The tossed piece has reached the bottom edge of the screen bounds.
                    if (this.mode == MODE_AUTO_SHIFT && this.cursorY >= this.bounds.bottom()) {
                        this.setState(MODE_SELECT);
                        if (speedLevel == 0) {
                            deactivate();
                            return;
                        }
                    }
                }
            } else if (arg == 1) {
                // arg 1 comes from scheduleStep mode 1 timers, which drive the step-by-step
                // sequences.
                if (this.mode == MODE_WAITING) {
                    this.runPhase();
                    return;
                }
                // A rejected piece is returned one cell per 100 ms tick. Phase 0 shifts the top
                // row right until the piece can enter cell 0, phase 1 brings the board's other gap
                // to cell 0, phase 2 walks it once round the outer ring, and phase 3 snakes it
                // through the middle back to cell 3.
                if (this.mode == MODE_DRAGGING) {
                    switch (this.phase) {
                        case 0:
                            // moveSelection pulls the left neighbour into the gap, so the gap from
                            // cell 3 moves left to cell 0, shifting the top row one cell right.
                            if (this.selected > 0) {
                                this.moveSelection(this.selected - 1);
                            } else {
                                // The rejected piece fills cell 0, and the board's other gap
                                // becomes the walk's start. If that gap is already in column 0 or
                                // the bottom row, the walk goes straight to phase 2, where the
                                // ring walk can start.
                                this.cellOrder[0] = this.heldCell;
                                int freeSlot = 0;
                                for (int idx = 0; idx < this.cellOrder.length; idx++) {
                                    if (this.cellOrder[idx] == -2) {
                                        freeSlot = idx;
                                        break;
                                    }
                                }
                                this.selected = freeSlot;
                                if (this.selected % 4 == 0 || this.selected / 4 == 2) {
                                    this.phase = 2;
                                } else {
                                    this.phase = 1;
                                }
                            }
                            break;
                        // Phase 1 moves the gap up its column to the top row, then left to cell 0.
                        // The gap never starts in column 0 here.
                        case 1:
                            if (this.selected / 4 > 0) {
                                this.moveSelection(this.selected - 4);
                            } else if (this.selected % 4 > 0) {
                                this.moveSelection(this.selected - 1);
                                if (this.selected == 0) {
                                    this.phase = 2;
                                }
                            }
                            break;
                        // Phase 2 moves the gap down column 0, right along the bottom row, up
                        // column 3 and left along the top row to cell 0, e.g. 0, 4, 8, 9, 10, 11,
                        // 7, 3, 2, 1, 0. Each pass moves the ring pieces one cell the other way.
                        case 2:
                            if (this.selected % 4 == 0 && this.selected / 4 < 2) {
                                this.moveSelection(this.selected + 4);
                            } else if (this.selected / 4 == 2 && this.selected % 4 < 3) {
                                this.moveSelection(this.selected + 1);
                            } else if (this.selected % 4 == 3 && this.selected / 4 > 0) {
                                this.moveSelection(this.selected - 4);
                            } else if (this.selected / 4 == 0 && this.selected % 4 > 0) {
                                this.moveSelection(this.selected - 1);
                                if (this.selected == 0) {
                                    this.phase = 3;
                                }
                            }
                            break;
                        // Phase 3 moves the gap from cell 0 into the middle row at cell 4 and
                        // right along it. Where the next cell is blocked it drops to the bottom
                        // row instead, and it then climbs column 3. Once the gap is back in cell
                        // 3, the selection goes to cell 7 below it and play resumes.
                        case 3:
                            if (this.selected % 4 == 0 && this.selected / 4 == 0) {
                                this.moveSelection(this.selected + 4);
                            } else if (this.selected % 4 == 3) {
                                this.moveSelection(this.selected - 4);
                                if (this.selected == 3) {
                                    this.selected = 7;
                                    this.setState(MODE_SELECT);
                                    return;
                                }
                            } else if (this.selected / 4 == 1) {
                                if (this.cellOrder[this.selected + 1] == -1) {
                                    this.moveSelection(this.selected + 4);
                                } else {
                                    this.moveSelection(this.selected + 1);
                                }
                            } else if (this.selected / 4 < 2) {
                                this.moveSelection(this.selected + 4);
                            } else {
                                this.moveSelection(this.selected + 1);
                            }
                            break;
                        default:
                            break;
                    }
                    // Each phase step schedules the next one. The chain ends only through the
                    // setState call in phase 3, which returns before this line.
                    this.scheduleStep(100, 1);
                    this.requestRepaint();
                    return;
                }
            }
            /** Keyboard handlers */
        } else if (event == 0) {
            // Keys are ignored while a piece is animating.
            if (this.moving) {
                return;
            }
            if (this.mode == MODE_SELECT) {
                /** Move selection with keys  */
                int steps = 1;
                int neighbor = this.selected;
                int candidate = -1;
                if (arg == -3) {
                    // Left and right walk cell indices with wrap-around. For example, left from
                    // cell 0 tries 11, then 10.
                    int cell;
                    do {
                        cell = (this.selected + 12 - steps) % 12;
                    } while (++steps <= 12 && (this.cellOrder[cell] == -1 || this.cellOrder[cell] == -2));
                    if (steps <= 12) {
                        candidate = cell;
                    }
                } else if (arg == -4) {
                    int cell;
                    do {
                        cell = (this.selected + steps) % 12;
                    } while (++steps <= 12 && (this.cellOrder[cell] == -1 || this.cellOrder[cell] == -2));
                    if (steps <= 12) {
                        candidate = cell;
                    }
                } else if (arg == -1) {
                    // Up walks a column upward. From the top row it continues at the bottom of the
                    // column to the left, and cell 0 wraps to 11. For example, 6 goes to 2, and 2
                    // goes to 1, then (1 + 8) % 12 = 9.
                    do {
                        if (neighbor == 0) {
                            neighbor = 11;
                        } else {
                            if (neighbor / 4 == 0) {
                                neighbor--;
                            }
                            neighbor = (neighbor + 12 - 4) % 12;
                        }
                    } while (++steps <= 12 && (this.cellOrder[neighbor] == -1 || this.cellOrder[neighbor] == -2));
                    if (steps <= 12) {
                        candidate = neighbor;
                    }
                } else if (arg == -2) {
                    // Down mirrors up: the bottom row continues at the top of the next column. For
                    // example, 9 becomes 10, then (10 + 4) % 12 = 2, and 11 wraps to 0.
                    do {
                        if (neighbor == 11) {
                            neighbor = 0;
                        } else {
                            if (neighbor / 4 == 2) {
                                neighbor++;
                            }
                            neighbor = (neighbor + 4) % 12;
                        }
                    } while (++steps <= 12 && (this.cellOrder[neighbor] == -1 || this.cellOrder[neighbor] == -2));
                    if (steps <= 12) {
                        candidate = neighbor;
                    }
                }
                /** move selection */
                if (candidate >= 0) {
                    this.selected = candidate;
                    this.nameLabel.setTextId(this.cellCodes[this.cellOrder[this.selected]]);
                    this.requestRepaint();
                }
                return;
            }
            if (this.mode == MODE_MOVE) {
                /** Slide the selected piece into a neighbouring gap */
                int target = -1;
                // A slide needs the gap right next to the selected cell in that direction. The
                // column and row checks stop slides from wrapping across rows.
                if (arg == -3) {
                    /** Possible move left*/
                    if (this.selected % 4 > 0 && this.cellOrder[this.selected - 1] == -2) {
                        target = this.selected - 1;
                    }
                } else if (arg == -4) {
                    /** Possible move right, or out through cell 3*/
                    if (this.selected == 3) {
                        setState(MODE_WAITING);
                    } else if (this.selected % 4 < 3 && this.cellOrder[this.selected + 1] == -2) {
                        target = this.selected + 1;
                    }
                } else if (arg == -1) {
                    /** Possible move up*/
                    if (this.selected / 4 > 0 && this.cellOrder[this.selected - 4] == -2) {
                        target = this.selected - 4;
                    }
                } else if (arg == -2) {
                    /** Possible move down*/
                    if (this.selected / 4 < 2 && this.cellOrder[this.selected + 4] == -2) {
                        target = this.selected + 4;
                    }
                }
                /** Start move animation */
                if (target >= 0) {
                    /** Every successful move decreases board speed level*/
                    this.setSpeed(speedLevel - 1);
                    // The piece leaves the grid for the animation and its source cell becomes the
                    // gap. onCommand writes the piece into the new selected cell when the motion
                    // timer finishes.
                    this.heldCell = this.cellOrder[this.selected];
                    /** Release source cell */
                    this.cellOrder[this.selected] = -2;
                    this.cursorX = this.cellX(this.selected);
                    this.cursorY = this.cellY(this.selected);
                    // The piece moves a fifth of a cell per 10 ms tick, so a slide takes about
                    // five ticks.
                    int animVelX = this.cellWidth / 5;
                    int animVelY = this.cellHeight / 5;
                    /** Select destination cell */
                    this.selected = target;
                    this.moveCursorTo(this.cellX(target), this.cellY(target), animVelX, animVelY, 0);
                    ElementRegistry.setSoftKeys(-1, 12);
                    AudioPlayer.play(9, (byte) 0, 100, 1);
                    return;
                }
                /** A direction key without a gap returns to selection, except on cell 3*/
                if ((arg == -3
                        || arg == -4
                        || arg == -1
                        || arg == -2)
                        && this.selected != 3) {
                    this.setState(MODE_SELECT);
                    return;
                }
                return;
            }
        } else if (event == 17 && !this.moving) {
            // Event 17 toggles between choosing a piece and choosing its direction.
            if (this.mode == MODE_SELECT) {
                setState(MODE_MOVE);
                return;
            }
            if (this.mode == MODE_MOVE) {
                this.setState(MODE_SELECT);
            }
        }
    }

    @Override
    public final void start() {
        // Each idle period throws away one piece. After 5 of them, MODE_SELECT no longer sets
        // Config3.playing.
        this.setState(MODE_AUTO_SHIFT);
        // idleCount is raised after setState returns, so a MODE_SELECT entered inside that call
        // still sees the old count.
        this.idleCount++;
    }

    /**
     * Animate movement to destination with given velocity and vertical acceleration.
     */
    private void moveCursorTo(int destX, int destY, int velX, int velY, int accel) {
        // Ticks are always 10 ms apart, and accel is applied as vertical acceleration.
        startMove(destX, destY, velX, velY, 0, accel, 10);
    }

    /**
     * Full-parameter movement animation.
     * Sets up linear velocity/acceleration toward a target position.
     * The horizontal acceleration argument is not applied; horizontal motion
     * always starts without acceleration.
     */
    private void startMove(int destX, int destY, int velX, int velY, int accelX, int accelY, int delay) {
        this.moveDelay = delay;
        // Speeds are turned to point toward the target, so callers may pass plain magnitudes. An
        // axis with no distance to cover gets no motion.
        if (destX == this.cursorX) {
            velX = 0;
        } else if ((destX > this.cursorX && velX < 0) || (destX < this.cursorX && velX > 0)) {
            velX = -velX;
        }
        if (destY == this.cursorY) {
            velY = accelY = 0;
        } else if ((destY > this.cursorY && velY < 0 && accelY <= 0) || (destY < this.cursorY && velY > 0 && accelY >= 0)) {
            velY = -velY;
        }
        this.targetX = destX;
        this.targetY = destY;
        this.velX = velX;
        this.velY = velY;
        this.accelX = 0;
        this.accelY = accelY;
        // The first step runs right away. Later steps are driven by the timer that stepMotion
        // schedules through scheduleStep.
        this.stepMotion();
    }

    /**
     * Standard linear motion step for the held piece.
     * Handles acceleration, target overshoot detection, and schedules the next step.
     */
    private boolean stepMotion() {
        // Position is advanced before speed changes. Reaching or crossing the target from the side
        // the step started on snaps the piece to it and stops that axis, so an overshoot is never
        // drawn. An arc that first moves away does not trigger this until it comes back.
        if (this.velX != 0 || this.accelX != 0) {
            int prevX = this.cursorX;
            this.cursorX += this.velX;
            this.velX += this.accelX;
            if ((prevX < this.targetX && this.cursorX >= this.targetX)
                    || (prevX > this.targetX && this.cursorX <= this.targetX)) {
                this.cursorX = this.targetX;
                this.velX = this.accelX = 0;
            }
        }
        if (this.velY != 0 || this.accelY != 0) {
            int prevY = this.cursorY;
            this.cursorY += this.velY;
            this.velY += this.accelY;
            if ((prevY < this.targetY && this.cursorY >= this.targetY)
                    || (prevY > this.targetY && this.cursorY <= this.targetY)) {
                this.cursorY = this.targetY;
                this.velY = this.accelY = 0;
            }
        }
        /** Determines if the piece is in motion */
        this.moving = (this.cursorY != this.targetY || this.cursorX != this.targetX);
        this.requestRepaint();
        if (this.moving) {
            // moveDelay is the tick interval. Mode 0 reports back as arg 0, which is how
            // onCommand recognises a motion tick.
            this.scheduleStep(this.moveDelay, 0);
        }
        return this.moving;
    }

    /**
     * Steps the sequence that carries the held piece through the door and checks it.
     */
    private void runPhase() {
        switch (this.phase) {
            case -1:
                // Phase -1: the piece in the exit cell leaves the grid and slides sideways to
                // startX at its own height. The motion timer then calls phase 0.
                this.cursorX = this.cellX(this.selected);
                this.cursorY = this.cellY(this.selected);
                this.heldCell = this.cellOrder[this.selected];
                this.cellOrder[this.selected] = -2;
                this.phase = 0;
                this.startMove(this.startX, this.cursorY,
                        this.cellWidth / 5, 0, 0, 0, 10);
                break;
            case 0:
                // Phase 0 drops the piece onto the top of the door, then waits 150 ms.
                if (this.cursorY != this.doorNode.bounds.y - this.cellHeight) {
                    this.cursorY = this.doorNode.bounds.y - this.cellHeight;
                    this.scheduleStep(150, 1);
                    this.phase = 1;
                    this.requestRepaint();
                }
                break;
            case 1:
                // Phase 1 swaps the door tile while keeping its bottom edge fixed. For example,
                // old height 30 and new height 20 move the door down 10, and the piece with it. On
                // the next tick the exit tile is swapped and phase 2 follows.
                if (this.doorNode.getTileId() == 65678) {
                    int oldH = this.doorNode.bounds.height;
                    this.doorNode.setTileIndex(131214, false);
                    int delta = oldH - this.doorNode.bounds.height;
                    this.doorNode.moveBy(0, delta);
                    this.cursorY += delta;
                    this.scheduleStep(150, 1);
                } else {
                    this.exitNode.setTileIndex(262286, false);
                    this.phase = 2;
                    this.scheduleStep(150, 1);
                }
                break;
            case 2:
                // Phase 2 restores the exit tile, then the door. It then throws the piece in an
                // arc to the player's height, aimed halfway to the stage-0 goal x: from x 100
                // toward goal 40 it aims for 70. Motion ticks every 70 ms.
                if (this.exitNode.getTileId() == 262286) {
                    this.exitNode.setTileIndex(196750, false);
                    this.scheduleStep(150, 1);
                } else {
                    int oldH = this.doorNode.bounds.height;
                    this.doorNode.setTileIndex(65678, false);
                    int delta = oldH - this.doorNode.bounds.height;
                    this.doorNode.moveBy(0, delta);
                    int destX = this.cursorX - (this.cursorX - this.goalPositions[0][0]) / 2;
                    int destY = this.player.bounds.y;
                    this.startMove(destX, destY, -5, -this.cellHeight, 0, 1, 70);
                    this.phase = 3;
                }
                break;
            case 3:
                // Phase 3 makes a second arc to the stage-0 goal. Once the piece is at the goal
                // height, the value message is shown and the blink starts.
                if (this.cursorY != this.goalPositions[0][1]) {
                    this.startMove(this.goalPositions[0][0], this.goalPositions[0][1],
                            -5, this.cellHeight / 3, 0, 1, 70);
                } else {
                    byte[] hintMsg = ByteArrays.concatBytes(
                            ByteArrays.toDecimalBytes(this.cellValues[this.heldCell], 0),
                            ByteArrays.charToBytes(' '));
                    hintMsg = ByteArrays.concatBytes(hintMsg, Config3.getText(40));
                    this.messageLabel.setText(hintMsg);
                    this.scheduleStep(70, 1);
                    this.blinkCount = -1;
                    this.phase = 4;
                }
                break;
            case 4:
                // Ticks 0 to 8, 140 ms apart, cycle the stage as 1, 0, 2, 0, 1, 0, 2, 0, 1. After
                // that the panel alternates its colour for six 150 ms frames, then waits a second
                // before phase 5 or 6.
                this.blinkCount++;
                int stage;
                if (this.blinkCount < 9) {
                    if (this.blinkCount % 2 == 1) {
                        stage = 0;
                    } else if (this.blinkCount % 4 == 0) {
                        stage = 1;
                    } else {
                        stage = 2;
                    }
                    this.scheduleStep(140, 1);
                    this.blinkFrame = 0;
                } else {
                    stage = 0;
                    /** Blink the panel green for a best-value piece, red otherwise*/
                    int sceneSlot = SlotManager.findSlot((byte) 79);
                    PaintedRect panel = ElementRegistry.getPanel(sceneSlot, 0);
                    if (this.cellValues[this.heldCell] == this.highlightValue) {
                        panel.color2 = (this.blinkFrame % 2 == 0) ? 65280 : 16711935;
                    } else {
                        panel.color2 = (this.blinkFrame % 2 == 0) ? 16711680 : 16711935;
                    }
                    System.out.println("blinging " + this.blinkFrame);
                    this.blinkFrame++;
                    if (this.blinkFrame >= 6) {
                        this.scheduleStep(1000, 1);
                        if (this.cellValues[this.heldCell] == this.highlightValue) {
                            this.phase = 5;
                        } else {
                            this.phase = 6;
                        }
                    } else {
                        this.scheduleStep(150, 1);
                    }
                }
                // showPiece also moves the held piece to that stage's goal position.
                this.showPiece(stage);
                break;
            case 5:
                // A best-value piece ends the round.
                this.deactivate();
                break;
            case 6:
                // Any other piece is shown at stage 2 and then slid off to the right edge of the
                // screen bounds.
                this.showPiece(2);
                this.scheduleStep(150, 1);
                this.phase = 7;
                break;
            case 7:
                // On the first visit the piece is still at the stage-2 goal that showPiece set, so
                // it is sent right. The visit after that motion ends resets the stage and begins
                // the walk that brings the piece back onto the board.
                if (this.cursorX == this.goalPositions[2][0]) {
                    this.messageLabel.setTextId(-1);
                    int destX = this.bounds.right();
                    this.startMove(destX, this.cursorY,
                            this.cellWidth / 2, 0, 0, 0, 70);
                } else {
                    this.showPiece(0);
                    this.setState(MODE_DRAGGING);
                }
                break;
        }
        this.requestRepaint();
    }

    /**
     * Shows the given stage of player and pointer and places the held piece for it.
     */
    private void showPiece(int stage) {
        // stage indexes the per-stage arrays, so it must be 0 to 2. The pointer adds the current
        // level's marker offset.
        this.player.setTileIndex(playerKeys[stage], false);
        this.player.setPosition(this.playerPositions[stage][0], this.playerPositions[stage][1]);
        this.pointer.setPosition(
                this.startOffsets[stage][0] + this.markerOffsets[super.roundIndex][0],
                this.startOffsets[stage][1] + this.markerOffsets[super.roundIndex][1]);
        this.cursorX = this.goalPositions[stage][0];
        this.cursorY = this.goalPositions[stage][1];
    }

    /**
     * Moves the piece at newPos into the selected cell and the gap to newPos.
     */
    private void moveSelection(int newPos) {
        // selected must hold the gap. The neighbour's content, even a blocked -1, moves in and the
        // gap follows to newPos: gap 3 with newPos 2 leaves the piece from 2 in cell 3 and the gap
        // in cell 2.
        this.cellOrder[this.selected] = this.cellOrder[newPos];
        this.cellOrder[newPos] = -2;
        this.selected = newPos;
    }

    /**
     * State transition
     */
    private void setState(int newState) {
        int prevState = this.mode;
        this.mode = newState;
        // playing is cleared on every transition and set again only by MODE_SELECT with fewer than
        // 5 idle periods.
        Config3.playing = false;
        switch (newState) {
            case MODE_SHUFFLE:
                // The deal starts at cell 11 and works down to cell 0, and each held piece enters
                // from the spot set by resetCursor.
                this.selected = this.cellOrder.length - 1;
                this.heldCell = this.cellOrder[this.selected];
                this.resetCursor();
                this.moveCursorTo(this.cellX(0), this.cellY(0),
                        this.cellWidth / 3, this.cellHeight / 3, 0);
                ElementRegistry.resetRoot();
                break;
            case MODE_SELECT:
                if (this.idleCount < 5) {
                    Config3.playing = true;
                }
                if (prevState == MODE_SHUFFLE) {
                    // After the deal the selection starts on cell 7, below the exit cell.
                    this.selected = 7;
                }
                // The selected cell may not hold a piece, in which case the name is left
                // unchanged.
                if (this.cellOrder[this.selected] >= 0) {
                    this.nameLabel.setTextId(this.cellCodes[this.cellOrder[this.selected]]);
                }
                ElementRegistry.setSoftKeys(22, 12);
                break;
            case MODE_MOVE:
                ElementRegistry.setSoftKeys(23, 12);
                break;
            case MODE_WAITING:
                // Phase -1 starts the exit sequence at once, and further steps come from timer
                // events.
                this.phase = -1;
                this.runPhase();
                ElementRegistry.resetRoot();
                break;
            case MODE_DRAGGING:
                this.phase = 0;
                // The walk starts from the gap left in cell 3, while the rejected piece waits left
                // of the board.
                this.selected = 3;
                this.resetCursor();
                this.scheduleStep(150, 1);
                ElementRegistry.resetRoot();
                break;
            case MODE_AUTO_SHIFT:
                // Only pieces below highlightValue can be tossed. With none left, the board
                // returns straight to selection.
                int candidateCount = 0;
                for (int idx = 0; idx < this.cellOrder.length; idx++) {
                    if (this.cellOrder[idx] == -1 || this.cellOrder[idx] == -2) continue;
                    if (this.cellValues[this.cellOrder[idx]] != this.highlightValue) {
                        candidateCount++;
                    }
                }
                if (candidateCount == 0) {
                    this.setState(MODE_SELECT);
                    ElementRegistry.resetRoot();
                    break;
                }
                // rng picks one of the candidates uniformly, since the loop counts it down over
                // them. For example, rng 2 takes the third non-best piece in cell order.
                int rng = RandomUtil.nextInt(candidateCount);
                int targetSlot = 0;
                for (int idx = 0; idx < this.cellOrder.length; idx++) {
                    if (this.cellOrder[idx] == -1 || this.cellOrder[idx] == -2) continue;
                    if (this.cellValues[this.cellOrder[idx]] == this.highlightValue) continue;
                    if (rng-- == 0) {
                        targetSlot = idx;
                        break;
                    }
                }
                // The piece is removed for good, leaving an extra gap. It hops up 5 pixels and
                // falls with acceleration 1 to the bottom edge, drifting one cell width sideways
                // at 2 pixels per tick.
                this.heldCell = this.cellOrder[targetSlot];
                this.cursorX = this.cellX(targetSlot);
                this.cursorY = this.cellY(targetSlot);
                this.cellOrder[targetSlot] = -2;
                boolean left = RandomUtil.nextBoolean();
                int destX = this.cursorX + this.cellWidth * (left ? -1 : 1);
                int destY = this.bounds.bottom();
                this.moveCursorTo(destX, destY, left ? -2 : 2, -5, 1);
                // If the selection was on the tossed piece, it moves to the first remaining piece
                // in cell order.
                if (this.selected == targetSlot) {
                    for (int idx = 0; idx < this.cellOrder.length; idx++) {
                        if (this.cellOrder[idx] != -1 && this.cellOrder[idx] != -2) {
                            this.selected = idx;
                            break;
                        }
                    }
                }
                // Each toss costs 10 speed levels, against 1 per slide.
                this.setSpeed(speedLevel - 10);
                ElementRegistry.resetRoot();
                break;
        }
        this.requestRepaint();
    }

    /**
     * Replaces any pending timer with a new one that reports back as event 39.
     */
    private void scheduleStep(int delay, int mode) {
        if (this.stepTimer >= 0) {
            Timer.cancel(this.stepTimer);
        }
        // mode comes back as the arg of event 39, which onCommand uses to tell motion ticks (0)
        // from sequence ticks (1).
        this.stepTimer = Timer.scheduleFull(delay, 39, mode, false);
        Timer.resume(this.stepTimer);
    }

    /**
     * Places the held piece just left of the board's top row.
     */
    private void resetCursor() {
        // This is one cell pitch left of cell 0, just outside the board.
        this.cursorX = this.boardBounds.x - this.cellWidth - 1;
        this.cursorY = this.boardBounds.y;
    }

    /**
     * Compute X screen coordinate for cell at index.
     */
    private final int cellX(int index) {
        // Cells are row-major with 4 columns and one-pixel separators. For example, index 6 is
        // column 2, so x = boardBounds.x + 2 * (cellWidth + 1).
        return this.boardBounds.x + (index % 4) * (this.cellWidth + 1);
    }

    /**
     * Compute Y screen coordinate for cell at index.
     */
    private final int cellY(int index) {
        // For example, index 6 is row 1, so y = boardBounds.y + cellHeight + 1.
        return this.boardBounds.y + (index / 4) * (this.cellHeight + 1);
    }

    @Override
    protected final Rect computeBounds() {
        return null;
    }

    /**
     * Paint the board.
     */
    @Override
    public final void paint(Graphics g) {
        // Nothing is drawn before the first round or while no mode is set.
        if (this.cellOrder == null || this.mode == MODE_NONE) {
            return;
        }
        int startIdx = 0;
        if (this.mode == MODE_SHUFFLE) {
            // During the deal only the cells already filled, those above selected, are drawn.
            startIdx = this.selected + 1;
        }

        for (int idx = startIdx; idx < this.cellOrder.length; idx++) {
            if (this.cellOrder[idx] == -2) continue; // skip the gap
            int colorMode = 0;
            if (idx == this.selected) {
                // colorMode 1 marks the selection in MODE_SELECT, and 2 marks the piece chosen to
                // move.
                if (this.mode == MODE_SELECT) {
                    colorMode = 1;
                } else if (this.mode == MODE_MOVE) {
                    colorMode = 2;
                }
            }
            this.drawCell(g, this.cellX(idx), this.cellY(idx), this.cellOrder[idx], colorMode);
        }

        // Draw the held piece while it is outside the grid
        if (this.mode == MODE_SHUFFLE
                || (this.mode == MODE_MOVE && this.moving)
                || this.mode == MODE_WAITING
                || (this.mode == MODE_DRAGGING && this.phase == 0)
                || this.mode == MODE_AUTO_SHIFT) {
            // A sliding piece and the exit sequence use the MOVE colour, while the deal, the drag
            // walk and a toss use the plain colour.
            int colorMode = 2;
            if (this.mode == MODE_SHUFFLE || this.mode == MODE_DRAGGING
                    || this.mode == MODE_AUTO_SHIFT) {
                colorMode = 0;
            }
            if (this.pointer != null) {
                this.drawCell(g, this.cursorX, this.cursorY, this.heldCell, colorMode);
            }
        }
    }

    /**
     * Draw a single cell at given position with the specified color mode.
     */
    private void drawCell(Graphics g, int x, int y, int cellIdx, int colorMode) {
        if (cellIdx == -2) return; // gap, no piece

        if (cellIdx == -1) {
            /** Striped blocked cell*/
            for (int i = 0; i < 5; i++) {
                g.setColor((i & 1) == 0 ? 1583250 : 16515071);
                g.fillRect(x + i, y + i, this.cellWidth - (i << 1), this.cellHeight - (i << 1));
            }
            return;
        }

        // Modes 0 and 2 fill the cell, then fill a rectangle 2 pixels larger than the inner area
        // in the frame colour before refilling the inner area. This leaves a 1-pixel outline just
        // outside it.
        if (colorMode == 0 || colorMode == 2) {
            int bgColor = (colorMode == 0) ? 16515071 : 16777118;
            g.setColor(bgColor);
            g.fillRect(x, y, this.cellWidth, this.cellHeight);

            g.setColor(1583250);
            g.fillRect(x + this.gapX - 1, y + this.gapY - 1,
                    this.cellWidth - this.gapX - this.marginRight + 2,
                    this.cellHeight - this.gapY - this.marginBottom + 2);

            g.setColor(bgColor);
            g.fillRect(x + this.gapX, y + this.gapY,
                    this.cellWidth - this.gapX - this.marginRight,
                    this.cellHeight - this.gapY - this.marginBottom);
        } else if (colorMode == 1) {
            // Mode 1 fills the whole cell in the frame colour and leaves only the inner area
            // light, giving a thick border.
            g.setColor(1583250);
            g.fillRect(x, y, this.cellWidth, this.cellHeight);
            g.setColor(16515071);
            g.fillRect(x + this.gapX, y + this.gapY,
                    this.cellWidth - this.gapX - this.marginRight,
                    this.cellHeight - this.gapY - this.marginBottom);
        }

        // spriteIds is indexed by piece, so cellIdx is 0 or more by this point.
        Cleanup.drawImage(g, this.spriteIds[cellIdx],
                x + this.spriteX[cellIdx], y + this.spriteY[cellIdx]);
    }

    @Override
    public final void onReset() {
        // Drops the references into layers 78 and 79 so the next onEnter looks them up again.
        // pointer becomes null, so onBeginPlay creates a new one.
        this.hudLabel = null;
        this.messageLabel = null;
        this.nameLabel = null;
        this.player = null;
        this.doorNode = null;
        this.exitNode = null;
        this.pointer = null;
        // speedLevel is static, so it is reset here for the next screen, and the key listeners
        // registered in onBeginPlay are removed.
        speedLevel = 99;
        removeFromList(0);
        removeFromList(17);
        AudioPlayer.unload(9);
    }
}
