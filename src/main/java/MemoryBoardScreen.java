/*
 * Runs a two-player three-in-a-row game on a 6 by 5 grid. Player 0 moves a wrapping cursor with
 * keys and claims free cells. Player 1 is played by code that picks a random free cell or, when a
 * roll out of 100 is under 40, a free cell that completes or blocks a line. onCommand handles
 * keys, and each call to computeBounds advances the running action by one step every two calls:
 * placing a mark, flashing and scoring a finished line, or walking the computer's cursor to its
 * cell. cardStates is shared by all these steps and paint only reads it. onBeginPlay follows
 * onEnter, and onReset undoes what they set up.
 */
import javax.microedition.lcdui.Graphics;

public final class MemoryBoardScreen extends Screen {
  private static final int COLUMNS = 6;
  private static final int ROWS = 5;

  private Rect screenBounds;
  private int cellWidth, cellHeight;
  private int cellGapX, cellGapY;
  private int faceOffsetX, faceOffsetY;
  private int halfGapX, halfGapY;
  private int cursorOffsetX, cursorOffsetY;
  /**
   * Top-left pixel position of each cell, indexed [row][col][x or y], filled once in onEnter.
   */
  private int[][][] cardPositions = new int[ROWS][COLUMNS][2];
  /**
   * Per cell, [0] is the owner state (0 free, 1 player 0, 2 player 1, 3 part of a scored line) and
   * [1] is the frame id drawn as the cell's face, which the placing animation changes.
   */
  private int[][][] cardStates = new int[ROWS][COLUMNS][2];
  private int cursorRow, cursorCol;
  /**
   * True while an action runs: input is ignored and computeBounds steps pendingAction (0 place, 1
   * score line, 2 computer cursor walk, 3 win) through stepIndex, one step per two stepTicks.
   */
  private boolean busy;
  private int stepIndex, stepTicks, pendingAction;
  private int currentPlayer;
  /**
   * Set by start() and used at the next turn change in playComputerTurn, where it skips player 1's
   * move.
   */
  private boolean confirmPressed = false;
  /**
   * The other two cells of the last line found by hasThreeInLine, with the cursor cell as the
   * third; they are used for marking and for the flashing in paint.
   */
  private int neighborRow = 0, lineEndRow = 0, neighborCol = 0, lineEndCol = 0;
  /**
   * Cell the computer's cursor walks toward during action 2; a column of -1 means no cell is free.
   */
  private int hintRow = 0, hintCol = 0;
  /**
   * Scratch list of free cells, sized for the whole board and refilled on each computer turn.
   */
  private int[][] emptyCells = new int[ROWS * COLUMNS][2];
  private int[] scores = new int[2];
  /**
   * Set when start() cut a turn short, so that the following turn change calls stop().
   */
  private boolean switchPending;
  private Tile[] players;
  private int timerId;

  public final void onEnter() {
    AudioPlayer.preload(12, (byte) 0);
    int[] rect = Cleanup.decodeEntry(100, 0, 1);
    screenBounds = new Rect(rect[1], rect[2], rect[3], rect[4]);
    cellWidth = Cleanup.getFrameWidth(163, Cleanup.getFrameIndex(458915));
    cellHeight = Cleanup.getFrameHeight(163, Cleanup.getFrameIndex(458915));
    // Leftover width is shared among the five gaps between six columns, e.g. width 200 and cell 30
    // give (200 - 180) / 5 = 4 pixels.
    cellGapX = (screenBounds.width - COLUMNS * cellWidth) / (COLUMNS - 1);
    cellGapY = (screenBounds.height - ROWS * cellHeight) / (ROWS - 1);
    // Subtraction binds tighter than >>, so this halves the size difference to center the face
    // frame, e.g. cell 30 and face 20 give 5.
    faceOffsetX = cellWidth - Cleanup.getFrameWidth(163, Cleanup.getFrameIndex(262307)) >> 1;
    faceOffsetY = cellHeight - Cleanup.getFrameHeight(163, Cleanup.getFrameIndex(262307)) >> 1;
    // Half gaps let paint grow a highlighted cell's fill out into the gap around it.
    halfGapX = cellGapX >> 1;
    halfGapY = cellGapY >> 1;
    // Same centering for the cursor frame that paint draws last.
    cursorOffsetX = cellWidth - Cleanup.getFrameWidth(163, Cleanup.getFrameIndex(196771)) >> 1;
    cursorOffsetY = cellHeight - Cleanup.getFrameHeight(163, Cleanup.getFrameIndex(196771)) >> 1;
    for (int row = 0; row < ROWS; row++) {
      for (int col = 0; col < COLUMNS; col++) {
        cardPositions[row][col][0] = screenBounds.x + col * (cellWidth + cellGapX);
        cardPositions[row][col][1] = screenBounds.y + row * (cellHeight + cellGapY);
      }
    }
    cursorRow = 0;
    cursorCol = 0;
    hideAllCards();
    clearSelection();
    // The screen takes its bounds from the first panel of the new slot and registers itself there
    // inactive.
    SlotManager.add((byte) 98, 0, 0);
    int slotId = SlotManager.add((byte) 100);
    this.bounds = ElementRegistry.getPanel(slotId, 0).bounds;
    this.active = false;
    ElementRegistry.addObject(slotId, this, true);
    currentPlayer = 0;
    switchPending = false;
    // The two turn markers come from the slot found for id 12; onCommand blinks the one for the
    // current player.
    int levelSlot = SlotManager.findSlot((byte) 12);
    players = new Tile[2];
    players[0] = ElementRegistry.findTile(levelSlot, 327843);
    players[1] = ElementRegistry.findTile(levelSlot, 393379);
  }

  private void hideAllCards() {
    for (int col, row = 0; row < ROWS; row++) {
      for (col = 0; col < COLUMNS; col++) {
        cardStates[row][col][0] = 0;
        cardStates[row][col][1] = 262307;
      }
    }
    // Soft key 22 is offered only on the local player's turn.
    ElementRegistry.setSoftKeys(currentPlayer == 0 ? 22 : -1, 12);
  }

  private void clearSelection() {
    busy = false;
    stepIndex = 0;
    pendingAction = -1;
    stepTicks = 0;
  }

  /**
   * Counters are reset before the new action is armed, so it always begins at stepIndex 0; the
   * left soft key is hidden while busy.
   */
  private void startAction(int action) {
    clearSelection();
    busy = true;
    pendingAction = action;
    ElementRegistry.setSoftKeys(-1, 12);
  }

  /**
   * Subscribes to the event types that onCommand handles and starts the timer whose event 39, key
   * 100, drives the marker blink.
   */
  public final void onBeginPlay(int level) {
    ElementRegistry.setSoftKeys(22, 12);
    confirmPressed = false;
    addToList(0);
    addToList(17);
    addToList(16);
    timerId = Timer.scheduleFull(250, 39, 100, true);
    Timer.resume(timerId);
  }

  protected final void onCommand(int eventType, int keyId) {
    // Event 16 with key 99 closes the screen.
    if (eventType == 16 && keyId == 99) deactivate();
    // the repeating timer started in onBeginPlay blinks the current player's marker
    if (eventType == 39 && keyId == 100 && (!busy || busy && pendingAction == 2)) {
      players[currentPlayer].setVisible(!players[currentPlayer].visible);
    }
    // While an action runs, keys are ignored, though the blink above still runs.
    if (busy) return;
    if (eventType == 0) {
      switch (keyId) {
        // Cursor keys wrap at the edges; adding COLUMNS or ROWS before subtracting keeps the
        // operand non-negative, so moving left from column 0 reaches column 5.
        case -4:
          cursorCol = (cursorCol + 1) % COLUMNS;
          break;
        case -3:
          cursorCol = (cursorCol + COLUMNS - 1) % COLUMNS;
          break;
        case -2:
          cursorRow = (cursorRow + 1) % ROWS;
          break;
        case -1:
          cursorRow = (cursorRow + ROWS - 1) % ROWS;
          break;
        default:
      }
      // The confirm soft key shows only over a free cell.
      ElementRegistry.setSoftKeys(cardStates[cursorRow][cursorCol][0] == 0 ? 22 : -1, 12);
    } else if (eventType == 17) {
      // Only a free cell can be claimed; action 0 in computeBounds then sets the mark's frames.
      if (cardStates[cursorRow][cursorCol][0] == 0) {
        cardStates[cursorRow][cursorCol][0] = 1;
        AudioPlayer.play(12, (byte) 0, 100, 1);
        startAction(0);
      }
    }
  }

  /**
   * A flag that playComputerTurn reads at the next turn change.
   */
  public final void start() {
    confirmPressed = true;
  }

  /**
   * Tests, in all eight directions, whether the cursor cell is an end or the middle of three in a
   * row of the player's mark (1 for player 0, 2 for player 1). For each matching neighbor it
   * checks the cell two steps on, then the cell one step back; e.g. cursor (2,2) with neighbor
   * (2,3) tries (2,4), then (2,1). On success the neighbor and line-end fields name the other two
   * cells.
   */
  private boolean hasThreeInLine(int player) {
    neighborRow = -1;
    lineEndRow = -1;
    lineEndRow = -1;
    lineEndCol = -1;
    int target = player == 0 ? 1 : 2;
    boolean found = false;
    for (int dr = -1; dr <= 1; dr++) {
      for (int dc = -1; dc <= 1; dc++) {
        if (dr == 0 && dc == 0) continue;
        neighborRow = cursorRow + dr;
        neighborCol = cursorCol + dc;
        if (neighborRow >= 0 && neighborRow < ROWS && neighborCol >= 0 && neighborCol < COLUMNS
            && cardStates[neighborRow][neighborCol][0] == target) {
          lineEndRow = cursorRow + (dr << 1);
          lineEndCol = cursorCol + (dc << 1);
          if (lineEndRow >= 0 && lineEndRow < ROWS && lineEndCol >= 0 && lineEndCol < COLUMNS
              && cardStates[lineEndRow][lineEndCol][0] == target) found = true;
          else {
            lineEndRow = cursorRow - dr;
            lineEndCol = cursorCol - dc;
            if (lineEndRow >= 0 && lineEndRow < ROWS && lineEndCol >= 0 && lineEndCol < COLUMNS
                && cardStates[lineEndRow][lineEndCol][0] == target) found = true;
          }
          if (found) return found;
        }
      }
    }
    return found;
  }

  /**
   * Hands the turn to the other side. After player 1 moves, the turn returns to player 0 and a
   * full board is cleared. After player 0 moves, it picks a free cell for player 1 and starts
   * action 2. If no cell is free, the board is cleared and the call repeats, and the repeat takes
   * the first branch back to player 0.
   */
  private void playComputerTurn() {
    if (switchPending) {
      stop();
      switchPending = false;
      confirmPressed = false;
    }
    // With confirmPressed set, currentPlayer becomes 1 so the branch below returns the turn to
    // player 0 and player 1's move is skipped; if player 0 had just moved, switchPending makes the
    // next turn change call stop().
    if (confirmPressed) {
      if (currentPlayer == 0) switchPending = true;
      currentPlayer = 1;
    }
    if (currentPlayer == 1) {
      int row, col;
      boolean emptyFound;
      currentPlayer = 0;
      clearSelection();
      emptyFound = false;
      for (row = 0; row < ROWS; row++) {
        for (col = 0; col < COLUMNS; col++) {
          if (cardStates[row][col][0] == 0) emptyFound = true;
        }
      }
      // A full board is reset to all free cells.
      if (!emptyFound) hideAllCards();
    } else {
      int[] choice;
      int i, row, col;
      currentPlayer = 1;
      // hasThreeInLine reads the cursor, so it is saved, moved over every cell during the search,
      // then restored.
      int savedRow, savedCol;
      savedRow = cursorRow;
      savedCol = cursorCol;
      int count = 0;
      for (row = 0; row < ROWS; row++) {
        for (col = 0; col < COLUMNS; col++) {
          if (this.cardStates[row][col][0] == 0) {
            this.emptyCells[count][0] = row;
            this.emptyCells[count][1] = col;
            ++count;
          }
        }
      }
      // The default choice is a random free cell; {-1, -1} marks a full board.
      choice = count > 0 ? this.emptyCells[RandomUtil.nextInt(count)] : new int[]{-1, -1};
      this.hintRow = choice[0];
      this.hintCol = choice[1];
      i = RandomUtil.nextInt(100);
      // sometimes prefer a free cell that completes or blocks a line
      if (i < 40 && this.hintCol != -1) {
        search: for (i = 0; i < ROWS; i++) {
          this.cursorRow = i;
          for (col = 0; col < COLUMNS; col++) {
            this.cursorCol = col;
            // The first free cell, scanning rows top to bottom, that would make a line for either
            // player is chosen.
            if (this.cardStates[i][col][0] == 0 && (this.hasThreeInLine(0) || this.hasThreeInLine(1))) {
              this.hintRow = i;
              this.hintCol = col;
              break search;
            }
          }
        }
      }
      this.cursorRow = savedRow;
      this.cursorCol = savedCol;
      if (hintCol != -1) {
        startAction(2);
      } else {
        hideAllCards();
        playComputerTurn();
      }
    }
  }

  /**
   * Advances the running action one step every second call and returns the screen bounds. Branches
   * that start a new action return at once, so the fresh stepIndex 0 is not incremented.
   */
  protected final Rect computeBounds() {
    if (busy) {
      ++stepTicks;
      if (stepTicks >= 2) {
        switch (pendingAction) {
          // Action 0 shows the mark in two frames (steps 1 and 2); on the last step it checks for
          // a line through the cursor cell.
          case 0:
            players[currentPlayer].setVisible(true);
            switch (stepIndex) {
              case 1:
                cardStates[cursorRow][cursorCol][1] = currentPlayer == 0 ? 655523 : 721059;
                break;
              case 2:
                cardStates[cursorRow][cursorCol][1] = currentPlayer == 0 ? 524451 : 589987;
                clearSelection();
                if (hasThreeInLine(currentPlayer)) {
                  // All three cells become state 3, which paint highlights and action 1 flashes
                  // before scoring.
                  cardStates[cursorRow][cursorCol][0] = 3;
                  cardStates[neighborRow][neighborCol][0] = 3;
                  cardStates[lineEndRow][lineEndCol][0] = 3;
                  startAction(1);
                  return this.bounds;
                } else {
                  playComputerTurn();
                }
            }
            break;
          case 1:
            // Scoring waits for step 3 so the line flashes first; ten lines win for either side,
            // and player 1's tenth closes the screen.
            if (stepIndex == 3) {
              scores[currentPlayer]++;
              sendRowsA(scores[1]);
              sendRowsB(scores[0]);
              if (currentPlayer == 0) addEnergy(100);
              if (scores[currentPlayer] >= 10) {
                if (currentPlayer == 0) {
                  addEnergy(1000);
                  startAction(3);
                } else {
                  deactivate();
                }
              } else {
                clearSelection();
                playComputerTurn();
              }
            }
            break;
          case 2:
            // The computer's cursor moves one cell per step, columns first and then rows, so its
            // path is visible before the mark lands.
            if (cursorCol != hintCol) {
              cursorCol += cursorCol > hintCol ? -1 : 1;
              break;
            }
            if (cursorRow != hintRow) {
              cursorRow += cursorRow > hintRow ? -1 : 1;
              break;
            }
            AudioPlayer.play(12, (byte) 0, 100, 1);
            startAction(0);
            // The target is claimed for player 1 after startAction, so action 0 animates it and
            // checks it from the cursor, which now sits on the target.
            cardStates[hintRow][hintCol][0] = 2;
            return this.bounds;
          // Action 3 ends play and repeats every step; slot 99 is added only when absent.
          case 3:
            Config3.playing = false;
            players[currentPlayer].setVisible(true);
            if (!SlotManager.containsId(99)) {
              SlotManager.add((byte) 99);
            }
          default:
        }
        ++stepIndex;
        stepTicks = 0;
      }
    }
    return this.bounds;
  }

  /**
   * Draws each cell's frame and face, with a filled highlight behind state-3 cells, then draws the
   * cursor on top.
   */
  public final void paint(Graphics g) {
    int y, x;
    for (y = 0; y < ROWS; y++) {
      for (x = 0; x < COLUMNS; x++) {
        // During action 1, the newest line's three cells skip the fill on odd steps so they flash,
        // while older scored cells stay lit.
        if (cardStates[y][x][0] == 3 && (pendingAction != 1 || stepIndex % 2 != 1
            || (y != neighborRow || x != neighborCol) && (y != lineEndRow || x != lineEndCol) && (y != cursorRow
            || x != cursorCol))) {
          g.setColor(13982249);

          // The fill spans the cell plus half a gap on every side, so neighboring highlights join.
          g.fillRect(cardPositions[y][x][0] - halfGapX, cardPositions[y][x][1] - halfGapY, cellWidth + cellGapX,
              cellHeight + cellGapY);
        }

        Cleanup.drawImage(g, 458915, cardPositions[y][x][0], cardPositions[y][x][1]);
        Cleanup.drawImage(g, cardStates[y][x][1], cardPositions[y][x][0] + faceOffsetX, cardPositions[y][x][1]
            + faceOffsetY);
      }
    }

    Cleanup.drawImage(g, 196771, cardPositions[cursorRow][cursorCol][0] + cursorOffsetX, cardPositions[cursorRow][cursorCol][1]
        + cursorOffsetY);
  }

  /**
   * Undoes onBeginPlay's subscriptions and timer and frees the sound preloaded in onEnter.
   */
  public final void onReset() {
    removeFromList(0);
    removeFromList(17);
    removeFromList(16);
    Timer.cancel(timerId);
    AudioPlayer.unload(12);
  }
}
