/*
 * Holds the static state of three save slots and of the level being played, and drives the menus
 * and panels built on that state. A pending record (pendingData, pendingExtra, currentStats) is
 * filled while a slot is set up, and saveSlot moves it into the per-slot arrays. Stats entries 0
 * and 1 of the chosen slot act as group and stage: they pick a row of the menu tables, a game mode
 * and a set of text and item codes. setGameMode, startLevel, beginPlay and handleInput then run a
 * level on SlotManager slots and ElementRegistry objects, with a countdown driven by Timer. The
 * score helpers fold each round's energy into the slot scores, and getText fills template texts
 * from all of this state.
 */
import java.util.Calendar;

public final class Config3 {

    /**
     * Number of save slots. Every per-slot array below is sized by it, and the slot loops run over
     * it.
     */
    public static final int slotCount = 3;
    /**
     * Stays -1 until resetSlot or selectSlot runs. Most methods index the slot arrays with it, so
     * a slot must be chosen before they are called.
     */
    public static int currentSlot = -1;
    /**
     * A null entry means the slot is free. hasSavedSlot, hasFreeSlot, isSlotSaved, estimateTotal
     * and formatAmount all branch on that null test.
     */
    public static byte[][] slotData = new byte[slotCount][];
    /**
     * One total per game mode (modes 0 to 9) for each slot, with -1 meaning no score yet.
     * hasSlotScore and hasScoreAt count only values of zero or more.
     */
    public static int[][] slotScores = new int[slotCount][10];
    /**
     * Per-slot stats. Entry 0 is read as the group, entry 1 as the stage and entry 2 as the picture
     * offset. Entries 3, 4, 6, 8, 9 and 10 feed the texts and estimates below.
     */
    public static int[][] slotStats = new int[slotCount][11];
    /**
     * Record being built for the current slot. saveSlot copies it into slotData, and
     * resetPendingState clears it.
     */
    public static byte[] pendingData;
    public static byte[] pendingExtra;
    /**
     * Stats of the slot being set up. saveSlot hands this array over to slotStats, so afterwards
     * the slot owns it and a fresh array is allocated here.
     */
    public static int[] currentStats;

    /**
     * Menu rows for group 0, indexed by stage. getMenuItems returns a row as is, so a stage
     * outside 0..1 throws. Example: row 0 weighs 1+0+1+1+1+1 = 5 under getItemWeight.
     */
    private static short[][] menuItemsA = {
        {17, 56, 19, 20, 21, 22},
        {18, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 57}
    };
    /**
     * Menu rows for group 1, stages 0..2. Example: row 0 weighs 5+1+1+1+0+0+1+1 = 10, because code
     * 34 weighs 5 and codes 37 and 16 weigh 0.
     */
    private static short[][] menuItemsB = {
        {34, 35, 52, 53, 37, 16, 54, 55},
        {52, 53, 36, 54, 55},
        {52, 53, 41, 54, 55}
    };
    /**
     * Menu rows for group 2, stages 0..10. Each row that selectGameMode maps to a game mode
     * contains that mode's getGameState entry.
     */
    private static short[][] menuItemsC = {
        {73, 58, 59, 38, 60, 61, 48, 69},
        {58, 59, 43, 60, 61, 48},
        {58, 59, 39, 60, 74, 61, 48},
        {58, 59, 40, 60, 74, 61, 48, 70},
        {58, 60, 61, 48, 71},
        {58, 59, 47, 60, 74, 61, 48},
        {58, 60, 74, 61, 48},
        {58, 59, 44, 60, 61, 48, 72},
        {58, 64, 60, 74, 61, 48},
        {58, 59, 42, 60, 74, 61, 48},
        {58, 49, 60, 74, 61, 48}
    };
    /**
     * Menu rows for group 3, stages 0..2. Example: row 0 weighs 4 (code 65) plus 0 (code 66).
     */
    private static short[][] menuItemsD = {
        {65, 66},
        {67},
        {68}
    };
    /**
     * Position within the current menu row. nextItem and previousItem read it but do not change
     * it, so the caller keeps it in step.
     */
    public static int itemIndex;
    /**
     * Passed to updateOptionView as the counter value, which is shown one higher.
     */
    public static int pageIndex;
    /**
     * Image id currently shown in option slot 35, or -1 for none. It is reset whenever the slot is
     * created again, so the image is rebuilt.
     */
    private static int shownItemId = -1;
    /**
     * Set by layoutGrid each time a six-tile grid is laid out.
     */
    public static int gridRows;
    public static int gridColumns;
    /**
     * Index of the grid tile hidden under the moving cursor. switchFocus shows the old tile again
     * before it replaces this value.
     */
    public static int focusedIndex;
    /**
     * Only tested for null. That test makes getSpecialCodeB return 339 or 340 for group 2, stage
     * 10.
     */
    public static int[] stageQueue;
    public static int queueIndex;
    /**
     * When zero or more, currentStage returns it instead of the slot's stored stage.
     */
    public static int overrideStage = -1;
    /**
     * One score per round of the current level. setGameMode sizes it by the level's roundCount.
     */
    public static int[] levelScores;
    /**
     * True when the last updateTotalScore raised the slot's total for the mode. showScoreLabels
     * uses it to pick its title.
     */
    private static boolean scoreImproved = false;
    /**
     * Raw energy of the last round before penalties, kept so the penalty breakdown can show it.
     */
    private static int lastScore;
    /**
     * Points taken off per penalty, set by the mode. Zero disables penalties.
     */
    private static int penaltyStep;
    /**
     * Counts handleInput's bit-40 events since startLevel.
     */
    private static int penaltyCount;
    /**
     * Game mode 0..9. It indexes slotScores and the getGameState and getCode tables.
     */
    public static int gameMode;
    public static Screen currentLevel;
    public static boolean playing = false;
    public static boolean paused = false;
    /**
     * Starting countdown for the mode, or 0 for none. updateTimeBar divides by it.
     */
    private static int timeLimit;
    /**
     * Countdown value. setCountdown clamps it at zero, and bit-42 events lower it by one.
     */
    public static int secondsLeft;
    /**
     * Handle of the repeating countdown entry, or -1 when none is scheduled.
     */
    public static int timerHandle = -1;

    /**
     * Starts a new game in the slot. It drops any saved record, zeroes group and stage, marks
     * every mode score as missing and begins a fresh pending record. The slot becomes current only
     * at the end.
     */
    public static void resetSlot(int slot) {
        if (slotData[slot] != null) {
            clearSlot(slot);
        }
        slotStats[slot][0] = 0;
        slotStats[slot][1] = 0;
        for (int i = 0; i < slotScores[slot].length; i++) {
            slotScores[slot][i] = -1;
        }
        resetPendingState();
        currentSlot = slot;
    }

    /**
     * Only changes which slot the other methods index. Nothing is loaded or reset.
     */
    public static void selectSlot(int slot) {
        currentSlot = slot;
    }

    /**
     * Frees the slot and wipes its mode scores. slotStats is left untouched.
     */
    public static void clearSlot(int slot) {
        slotData[slot] = null;
        for (int i = 0; i < slotScores[slot].length; i++) {
            slotScores[slot][i] = -1;
        }
    }

    /**
     * Commits the pending record to the current slot. Group and stage (entries 0 and 1) are
     * carried over from the slot's old stats, because currentStats is built without them. The
     * array is then handed over whole, and resetPendingState must come last so the slot keeps that
     * array while currentStats gets a new one.
     */
    public static void saveSlot() {
        slotData[currentSlot] = pendingData;
        currentStats[0] = slotStats[currentSlot][0];
        currentStats[1] = slotStats[currentSlot][1];
        slotStats[currentSlot] = currentStats;
        resetPendingState();
    }

    /**
     * Clears the pending record. The new stats start with entry 4 set to currentMonthIndex, the
     * value previousMonth and nextMonth later cycle from.
     */
    private static void resetPendingState() {
        pendingData = null;
        pendingExtra = null;
        currentStats = new int[11];
        currentStats[4] = currentMonthIndex();
    }

    /**
     * True when at least one slot holds a saved record.
     */
    public static boolean hasSavedSlot() {
        for (int i = 0; i < slotCount; i++) {
            if (slotData[i] != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when at least one slot is still empty.
     */
    public static boolean hasFreeSlot() {
        for (int i = 0; i < slotCount; i++) {
            if (slotData[i] == null) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSlotSaved(int slot) {
        return slotData[slot] != null;
    }

    /**
     * Group 4 lies one past the last menu group (0..3), so this reports a slot whose group has
     * reached 4.
     */
    public static boolean isSlotComplete(int slot) {
        return slotStats[slot][0] == 4;
    }

    /**
     * True once any mode has a score of zero or more. A fresh slot holds only -1 values.
     */
    public static boolean hasSlotScore(int slot) {
        for (int i = 0; i < slotScores[slot].length; i++) {
            if (slotScores[slot][i] >= 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasScoreAt(int slot, int index) {
        return slotScores[slot][index] >= 0;
    }

    /**
     * Subtracts the given year from the current calendar year. A future year gives a negative
     * result.
     */
    public static int yearsSince(int year) {
        return Calendar.getInstance().get(Calendar.YEAR) - year;
    }

    /**
     * getText's case 89 uses the same offset 102 when it turns currentStats[4] into a text id.
     */
    public static int monthTextId(int value) {
        return value + 102;
    }

    /**
     * Parses text 134 as a decimal number and subtracts one. previousMonth and nextMonth treat
     * this value as special.
     */
    private static int currentMonthIndex() {
        return ByteArrays.parseDecimal(Cleanup.getBytes(134)) - 1;
    }

    /**
     * Steps currentStats[4] backward through 0..31. The value from currentMonthIndex (call it m)
     * is left out of the normal sequence and placed between 0 and 31 instead. Example with m = 5:
     * 0 goes to 5, 5 goes to 31, and 6 goes to 4, because 5 is skipped. When m = 0, the value 1
     * goes to 0 and 0 goes to 31. The stored value is updated and returned.
     */
    public static int previousMonth() {
        int current = currentStats[4];
        int maxMonth = currentMonthIndex();
        int result;
        // These are the two values that come just after m in the backward cycle: 0 normally, or 1
        // when m itself is 0.
        if ((current == 0 && maxMonth > 0) || (current == 1 && maxMonth == 0)) {
            result = maxMonth;
        } else {
            if (current == maxMonth) {
                result = 31;
            } else {
                // Adding 32 before taking the remainder keeps the result non-negative when current
                // is 0.
                result = (current - 1 + 32) % 32;
            }
            // The normal step landed on m, which only follows 0, so the step goes one further.
            if (result == maxMonth) {
                result--;
            }
        }
        currentStats[4] = result;
        return result;
    }

    /**
     * Mirror of previousMonth. The cycle runs 0..31 upward, with m placed between 31 and 0.
     * Example with m = 5: 4 goes to 6, 31 goes to 5, and 5 goes to 0. When m = 31, the value 30
     * goes to 31 and 31 goes to 0.
     */
    public static int nextMonth() {
        int current = currentStats[4];
        int maxMonth = currentMonthIndex();
        int result;
        if ((current == 31 && maxMonth < 31) || (current == 30 && maxMonth == 31)) {
            result = maxMonth;
        } else {
            if (current == maxMonth) {
                result = 0;
            } else {
                result = (current + 1) % 32;
            }
            // When m = 31 this increment cannot give 32, because the value 30 is handled by the
            // first branch.
            if (result == maxMonth) {
                result++;
            }
        }
        currentStats[4] = result;
        return result;
    }

    /**
     * Fills template text 32 at its markers with the slot's record and its stats entry 3 in
     * decimal. The slot must be saved, or the record argument is null.
     */
    public static byte[] buildSlotRecord(int slot) {
        return ByteArrays.replaceTokens(Cleanup.getBytes(32), Cleanup.marker,
                new byte[][] {slotData[slot], ByteArrays.toDecimalBytes(slotStats[slot][3], 0)});
    }

    /**
     * The group is stats entry 0 of the selected slot. It selects the menu table and the code
     * tables.
     */
    public static int currentGroup() {
        return slotStats[currentSlot][0];
    }

    public static int currentStage() {
        if (overrideStage >= 0) {
            return overrideStage;
        }
        return slotStats[currentSlot][1];
    }

    /**
     * Uses variant -1, the default column of lookupItemCode. Index 2 gives 35, and indexes outside
     * 0..3 give -1.
     */
    public static final int getItemCode(int index) {
        return lookupItemCode(index, -1);
    }

    /**
     * Maps a menu group and a variant to an item code. Variant -1 is the default entry. Group 0
     * takes variants 0..1, group 1 takes 0..2, group 2 takes 0..10 (328 to 338), and group 3 takes
     * 0..2. Anything else returns -1.
     */
    private static int lookupItemCode(int type, int variant) {
        switch (type) {
            case 0:
                switch (variant) {
                    case -1:
                    case 0:
                        return 33;
                    case 1:
                        return 37;
                    default:
                        return -1;
                }
            case 1:
                switch (variant) {
                    case -1:
                    case 0:
                        return 34;
                    case 1:
                        return 161;
                    case 2:
                        return 169;
                    default:
                        return -1;
                }
            case 2:
                switch (variant) {
                    case -1:
                        return 35;
                    case 0:
                        return 328;
                    case 1:
                        return 329;
                    case 2:
                        return 330;
                    case 3:
                        return 331;
                    case 4:
                        return 332;
                    case 5:
                        return 333;
                    case 6:
                        return 334;
                    case 7:
                        return 335;
                    case 8:
                        return 336;
                    case 9:
                        return 337;
                    case 10:
                        return 338;
                    default:
                        return -1;
                }
            case 3:
                switch (variant) {
                    case -1:
                    case 0:
                    case 1:
                    case 2:
                        return 36;
                    default:
                        return -1;
                }
            default:
                return -1;
        }
    }

    /**
     * Indexes outside 0..3 give 0.
     */
    public static final int getStageCount(int index) {
        switch (index) {
            case 0:
                return 2;
            case 1:
                return 3;
            case 2:
                return 11;
            case 3:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Returns the live table row, with no copy. A group outside 0..3 gives null, and a stage past
     * the table's rows throws.
     */
    private static short[] getMenuItems(int group, int stage) {
        switch (group) {
            case 0:
                return menuItemsA[stage];
            case 1:
                return menuItemsB[stage];
            case 2:
                return menuItemsC[stage];
            case 3:
                return menuItemsD[stage];
            default:
                return null;
        }
    }

    /**
     * The codes weighing 0 include every getGameState entry, so those entries do not add to a row's
     * total. Codes 34, 65 and 68 weigh more than 1, and any code not listed weighs 1.
     */
    public static final int getItemWeight(short code) {
        switch (code) {
            case 16:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 47:
            case 48:
            case 51:
            case 56:
            case 66:
            case 69:
            case 70:
            case 71:
            case 72:
                return 0;
            case 34:
                return 5;
            case 65:
                return 4;
            case 68:
                return 6;
            default:
                return 1;
        }
    }

    /**
     * Totals getItemWeight over one menu row. A negative stage or an unknown group gives 0.
     * updateOptionView shows the result after a slash.
     */
    private static int computeWeight(int group, int stage) {
        if (stage < 0) {
            return 0;
        }
        short[] items = getMenuItems(group, stage);
        if (items == null) {
            return 0;
        }
        int sum = 0;
        for (int i = 0; i < items.length; i++) {
            sum += getItemWeight(items[i]);
        }
        return sum;
    }

    /**
     * Returns the first code of the current group and stage row, or -1 when there is no row or it
     * is empty.
     */
    public static short firstItem() {
        short[] items = getMenuItems(currentGroup(), currentStage());
        if (items != null && items.length > 0) {
            return items[0];
        }
        return -1;
    }

    /**
     * Returns the code after itemIndex, or -1 at the end of the row.
     */
    public static short nextItem() {
        short[] items = getMenuItems(currentGroup(), currentStage());
        if (items != null && itemIndex < items.length - 1) {
            return items[itemIndex + 1];
        }
        return -1;
    }

    /**
     * Returns the code before itemIndex, or -1 at the start.
     */
    public static short previousItem() {
        short[] items = getMenuItems(currentGroup(), currentStage());
        if (items != null && itemIndex > 0) {
            return items[itemIndex - 1];
        }
        return -1;
    }

    public static void showFirstOption(int itemId) {
        updateOptionView(0, itemId, lookupItemCode(0, -1), pageIndex, computeWeight(0, 0));
    }

    /**
     * Group 0, variant 1, with its row of stage 1 as the total.
     */
    public static void showOption1() {
        updateOptionView(1, chosenTileId(), lookupItemCode(0, 1), pageIndex, computeWeight(0, 1));
    }

    /**
     * For groups 1 to 3 the current stage serves both as the lookupItemCode variant and as the row
     * whose weight is totalled.
     */
    public static void showOption2() {
        updateOptionView(2, chosenTileId(), lookupItemCode(1, currentStage()), pageIndex,
                computeWeight(1, currentStage()));
    }

    public static void showOption3() {
        updateOptionView(3, chosenTileId(), lookupItemCode(2, currentStage()), pageIndex,
                computeWeight(2, currentStage()));
    }

    public static void showOption4() {
        updateOptionView(4, chosenTileId(), lookupItemCode(3, currentStage()), pageIndex,
                computeWeight(3, currentStage()));
    }

    public static void showPlainOption(int frame, int itemId) {
        updateOptionView(frame, itemId, 49, -1, -1);
    }

    /**
     * itemId is the image tile, line is the text line of box 0, and
     * current/total fill the counter boxes. The panel is SlotManager slot 35, created on demand. A
     * newly created panel with frame above 0 is first moved to that frame.
     */
    private static void updateOptionView(int frame, int itemId, int line, int current, int total) {
        Sprite panel;
        boolean newlyShown = false;
        int slot;
        if (!SlotManager.containsId(35)) {
            shownItemId = -1;
            slot = SlotManager.add((byte) 35);
            newlyShown = true;
        } else {
            slot = SlotManager.findSlot((byte) 35);
        }
        if (newlyShown && frame > 0) {
            Tile tile = ElementRegistry.findTile(slot, 35);
            tile.changeTile(Cleanup.getTileId(35), Cleanup.getFrameIndex(35), frame, false);
        }
        // Only rebuilds the image when the id changes, so repeated calls with the same id just
        // refresh the texts.
        if (itemId != shownItemId) {
            Tile newImage;
            if (shownItemId >= 0) {
                Tile oldImage = ElementRegistry.findTile(slot, shownItemId);
                // Clearing the image swaps in an invisible rectangle of the same bounds. The
                // layout position therefore stays occupied, and a later id can centre on it.
                if (itemId == -1 && oldImage != null) {
                    PaintedRect rect = new PaintedRect(oldImage.bounds.x, oldImage.bounds.y,
                            oldImage.bounds.width, oldImage.bounds.height, 0xFF00FF);
                    rect.setVisible(false);
                    ElementRegistry.replaceObject(oldImage, rect, true);
                } else if (oldImage != null) {
                    Rect oldBounds = new Rect(oldImage.bounds);
                    oldImage.setTileIndex(itemId, false);
                    // Re-centres the resized tile on the old bounds. Example: old x 100 and width
                    // 40 with a new width of 30 gives x 100 + (10 >> 1) = 105.
                    oldImage.setPosition(oldBounds.x + ((oldBounds.width - oldImage.bounds.width) >> 1),
                            oldBounds.y + ((oldBounds.height - oldImage.bounds.height) >> 1));
                } else {
                    // The recorded image was not found in this slot, so a fresh one is built in
                    // the placeholder below, unless the image is being cleared.
                    shownItemId = -1;
                }
            }
            // First image for this panel: panel object 4 is replaced by a tile centred inside its
            // bounds.
            if (shownItemId == -1 && itemId != -1) {
                panel = ElementRegistry.getObject(slot, 4);
                newImage = new Tile(panel.bounds.x, panel.bounds.y, itemId);
                newImage.bounds.setPosition(
                        panel.bounds.x + ((panel.bounds.width - newImage.bounds.width) >> 1),
                        panel.bounds.y + ((panel.bounds.height - newImage.bounds.height) >> 1));
                ElementRegistry.replaceObject(panel, newImage, true);
            }
            shownItemId = itemId;
        }
        ScrollText textBox = ElementRegistry.getTextBox(slot, 0);
        // Alignment only changes together with the line. A call that keeps the line but switches
        // counters on or off keeps the old alignment.
        if (textBox.textId != line) {
            textBox.setTextId(line);
            if (current < 0 || total < 0) {
                textBox.alignment = 1;
            } else {
                textBox.alignment = 0;
            }
        }
        if (current < 0 || total < 0) {
            ElementRegistry.getTextBox(slot, 1).setTextId(-1);
            ElementRegistry.getTextBox(slot, 2).setTextId(-1);
            return;
        }
        // The counter is shown one higher than stored. Example: current 2 and total 5 display as 3
        // and /5.
        ElementRegistry.getTextBox(slot, 1).setText(ByteArrays.toDecimalBytes(current + 1, 0));
        ElementRegistry.getTextBox(slot, 2).setText(
                ByteArrays.concatBytes(ByteArrays.charToBytes('/'), ByteArrays.toDecimalBytes(total, 0)));
    }

    public static void hideOption() {
        if (SlotManager.containsId(35)) {
            SlotManager.removeSlot((byte) 35);
        }
    }

    /**
     * Passes 0 as the value of slot 34, panelMode as the mode of slot 36, and text as the text
     * line.
     */
    public static void showEntry(int panelMode, int text) {
        showEntryPanel(0, panelMode, text);
    }

    /**
     * Creates or updates slot 34 with value and slot 36 with mode. setValueAt runs only when the
     * mode actually changes. Mode 1 also removes indicator slot 8.
     */
    public static void showEntryPanel(int value, int mode, int text) {
        if (!SlotManager.containsId(34)) {
            SlotManager.add((byte) 34, value);
        } else {
            SlotManager.setSlotValue((byte) 34, value);
        }
        int slot;
        if (!SlotManager.containsId(36)) {
            slot = SlotManager.add((byte) 36, mode);
        } else {
            slot = SlotManager.findSlot((byte) 36);
            if (SlotManager.values[slot] != mode) {
                SlotManager.setValueAt(slot, mode);
            }
        }
        ElementRegistry.getTextBox(slot, 0).setTextId(text);
        if (mode == 1) {
            hideIndicator();
        }
    }

    public static void hideEntry() {
        if (SlotManager.containsId(34)) {
            SlotManager.removeSlot((byte) 34);
        }
        if (SlotManager.containsId(36)) {
            SlotManager.removeSlot((byte) 36);
        }
    }

    /**
     * Creates slot 8 with the value, or updates it when it already exists.
     */
    public static void showIndicator(int value) {
        if (!SlotManager.containsId(8)) {
            SlotManager.add((byte) 8, value);
            return;
        }
        SlotManager.setSlotValue((byte) 8, value);
    }

    public static void hideIndicator() {
        if (SlotManager.containsId(8)) {
            SlotManager.removeSlot((byte) 8);
        }
    }

    /**
     * Builds the six-tile grid (tiles 49..54) in slot 3 once. Object 0 of the slot is a
     * placeholder whose bounds define the grid area. It is removed, and the grid is laid out over
     * those bounds.
     */
    public static void showGridA() {
        if (!SlotManager.containsId(3)) {
            // A new slot 3 starts on its last frame.
            SlotManager.add((byte) 3, Cleanup.getFrameCount(3) - 1);
        } else if (ElementRegistry.findTile(SlotManager.findSlot((byte) 3), 49) != null) {
            return;
        }
        Sprite panel = ElementRegistry.getSlotObject((byte) 3, 0);
        ElementRegistry.removeObject(panel);
        layoutGrid(panel.bounds, 49, 6, SlotManager.findSlot((byte) 3));
    }

    /**
     * Like showGridA but for slot 26 with tiles 55..60. There is no guard, so each call
     * removes panel 0 and lays out a new grid.
     */
    public static void showGridB() {
        int slot;
        if (!SlotManager.containsId(26)) {
            slot = SlotManager.add((byte) 26);
        } else {
            slot = SlotManager.findSlot((byte) 26);
        }
        Sprite panel = ElementRegistry.getPanel(slot, 0);
        ElementRegistry.removeObject(panel);
        layoutGrid(panel.bounds, 55, 6, slot);
    }

    /**
     * Lays out six tiles, itemId..itemId+5, row by row. The count argument is not read. The column
     * count is how many cells fit across. When the area holds fewer than six cells, rows become
     * ceil(6 / columns). Steps spread the first and last cell to the edges. Example: area 100x60
     * with 40x30 cells gives 2 columns and 2 rows, which becomes 3 rows. stepX is 60 and stepY is
     * 15, so tile 3 lands at (x+60, y+15). The area must be at least one cell wide.
     */
    private static void layoutGrid(Rect area, int itemId, int count, int slot) {
        int cellW = Cleanup.getImageWidth(itemId);
        int cellH = Cleanup.getImageHeight(itemId);
        gridColumns = area.width / cellW;
        gridRows = area.height / cellH;
        if (gridColumns * gridRows < 6) {
            gridRows = 5 / gridColumns + 1;
        }
        int stepX = gridColumns == 1 ? 0 : (area.width - cellW) / (gridColumns - 1);
        int stepY = gridRows == 1 ? 0 : (area.height - cellH) / (gridRows - 1);
        for (int n = 0; n < 6; n++) {
            Tile tile = new Tile(area.x + n % gridColumns * stepX,
                    area.y + n / gridColumns * stepY, itemId + n);
            // The tiles start in state 0, and each one is registered so it can be found later by
            // slot.
            tile.state = 0;
            ElementRegistry.addObject(slot, tile, true);
            ElementRegistry.registerSlot(tile);
        }
    }

    public static void focusGridA(int index) {
        switchFocus(index, (byte) 3, (byte) 4);
    }

    public static void focusGridB(int index) {
        switchFocus(index, (byte) 26, (byte) 27);
    }

    /**
     * Moves the cursor onto grid tile focus. The previous tile is made visible again and the new
     * one hidden. The cursor slot (cursorId) is created locked on first use and shows the hidden
     * tile's image. It is then moved so its sprite lines up horizontally with the tile, with the
     * tile's y passed directly.
     */
    private static void switchFocus(int focus, byte gridId, byte cursorId) {
        ElementRegistry.getSlotObject(gridId, focusedIndex).setVisible(true);
        focusedIndex = focus;
        Tile focusedTile = (Tile) ElementRegistry.getSlotObject(gridId, focusedIndex);
        focusedTile.setVisible(false);
        int slot;
        if (!SlotManager.containsId(cursorId)) {
            slot = SlotManager.add(cursorId);
            SlotManager.setLocked(slot, true);
        } else {
            slot = SlotManager.findSlot(cursorId);
        }
        Tile sprite = ElementRegistry.getTile(slot, 0);
        sprite.setTileIndex(focusedTile.getTileId(), false);
        SlotManager.moveSlot(cursorId, focusedTile.bounds.x - sprite.bounds.x + SlotManager.xs[slot],
                focusedTile.bounds.y, true);
    }

    /**
     * Removes the grid slot 3 and its cursor slot 4 when present.
     */
    public static void hideGridA() {
        if (SlotManager.containsId(3)) {
            SlotManager.removeSlot((byte) 3);
        }
        if (SlotManager.containsId(4)) {
            SlotManager.removeSlot((byte) 4);
        }
    }

    /**
     * Removes the grid slot 26 and its cursor slot 27 when present.
     */
    public static void hideGridB() {
        if (SlotManager.containsId(26)) {
            SlotManager.removeSlot((byte) 26);
        }
        if (SlotManager.containsId(27)) {
            SlotManager.removeSlot((byte) 27);
        }
    }

    /**
     * Group 0 stage 0 has no picture, so nothing is marked. Otherwise the picture id is passed to
     * Cleanup.markPending.
     */
    public static void preloadChosenTile() {
        if (currentGroup() == 0 && currentStage() == 0) {
            return;
        }
        int tileId = chosenTileId();
        if (tileId >= 0) {
            Cleanup.markPending(tileId);
        }
    }

    /**
     * Returns the six consecutive ids 90..95.
     */
    public static int[] buildRange90() {
        int[] range = new int[6];
        for (int i = 0; i < range.length; i++) {
            range[i] = i + 90;
        }
        return range;
    }

    /**
     * Returns the six ids 96..101. getText's case 224 reads text 96 plus stats entry 6 from the
     * same range.
     */
    public static int[] buildRange96() {
        int[] range = new int[6];
        for (int i = 0; i < range.length; i++) {
            range[i] = i + 96;
        }
        return range;
    }

    /**
     * Years since stats entry 10, times 365, times stats entry 8. The pending stats are used while
     * the current slot has no saved record. Example: 3 years with entry 8 at 2 gives 2190.
     */
    public static int estimateTotal() {
        if (slotData[currentSlot] == null) {
            return yearsSince(currentStats[10]) * 365 * currentStats[8];
        }
        return yearsSince(slotStats[currentSlot][10]) * 365 * slotStats[currentSlot][8];
    }

    /**
     * Uses the pending stats. Example: entry 3 at 40 and entry 8 at 2 give 60*365*2 = 43800.
     */
    public static int remainingValue() {
        return (100 - currentStats[3]) * 365 * currentStats[8];
    }

    /**
     * Splits stats entry 9 into a whole part and a two-place part. Example: 1505 becomes 15, then
     * '.', then 5 formatted with width argument 2.
     */
    private static byte[] formatAmount() {
        int value;
        if (slotData[currentSlot] == null) {
            value = currentStats[9];
        } else {
            value = slotStats[currentSlot][9];
        }
        return ByteArrays.concatBytes(
                ByteArrays.concatBytes(ByteArrays.toDecimalBytes(value / 100, 0),
                        ByteArrays.charToBytes('.')),
                ByteArrays.toDecimalBytes(value % 100, 2));
    }

    public static int gridTileId(int value) {
        return value + 49;
    }

    /**
     * Group 0 reads the pending stats because the slot is not saved yet. Later groups read the
     * saved slot. Both add the same offset 49 as gridTileId.
     */
    public static int chosenTileId() {
        if (currentGroup() > 0) {
            return slotStats[currentSlot][2] + 49;
        }
        return currentStats[2] + 49;
    }

    public static int gridTextId(int value) {
        return value + 64;
    }

    /**
     * Creates banner slot 25 with the value, or updates it when it already exists.
     */
    public static void showBanner(int value) {
        if (!SlotManager.containsId(25)) {
            SlotManager.add((byte) 25, value);
            return;
        }
        SlotManager.setSlotValue((byte) 25, value);
    }

    public static void hideBanner() {
        if (SlotManager.containsId(25)) {
            SlotManager.removeSlot((byte) 25);
        }
    }

    /**
     * Creates or updates slot 29 with the type, then dresses it. Panel 0 always gets the same
     * colour and style 2. Types 0, 1 and 3 add a SegmentedBar centred on a panel; types 1 and 3
     * replace panel 1 with it. Type 2 only registers text box 0. Other types leave the slot as
     * created.
     */
    public static void buildPanelByType(int type) {
        int slot;
        if (!SlotManager.containsId(29)) {
            slot = SlotManager.add((byte) 29, type);
        } else {
            SlotManager.setSlotValue((byte) 29, type);
            slot = SlotManager.findSlot((byte) 29);
        }
        switch (type) {
            case 0: {
                PaintedRect rect = ElementRegistry.getPanel(slot, 0);
                rect.setColor(0xACDA54);
                rect.setStyle((byte) 2);
                SegmentedBar bar = new SegmentedBar(rect.bounds, 8, 85);
                bar.upperCase = true;
                bar.bounds.center(rect.bounds);
                ElementRegistry.addObject(slot, bar, true);
                ElementRegistry.registerSlot(bar);
                break;
            }
            case 1: {
                PaintedRect rect = ElementRegistry.getPanel(slot, 0);
                rect.setColor(0xACDA54);
                rect.setStyle((byte) 2);
                Sprite panelBar = ElementRegistry.getPanel(slot, 1);
                SegmentedBar bar = new SegmentedBar(panelBar.bounds, 2, 2);
                bar.bounds.center(panelBar.bounds);
                ElementRegistry.replaceObject(panelBar, bar, true);
                ElementRegistry.registerSlot(bar);
                break;
            }
            case 2: {
                PaintedRect rect = ElementRegistry.getPanel(slot, 0);
                rect.setColor(0xACDA54);
                rect.setStyle((byte) 2);
                ElementRegistry.registerSlot(ElementRegistry.getTextBox(slot, 0));
                break;
            }
            case 3: {
                PaintedRect rect = ElementRegistry.getPanel(slot, 0);
                rect.setColor(0xACDA54);
                rect.setStyle((byte) 2);
                Sprite panelBar = ElementRegistry.getPanel(slot, 1);
                SegmentedBar bar = new SegmentedBar(panelBar.bounds, 4, 2);
                bar.bounds.center(panelBar.bounds);
                ElementRegistry.replaceObject(panelBar, bar, true);
                ElementRegistry.registerSlot(bar);
                ElementRegistry.getTextBox(slot, 0).setText(ByteArrays.charToBytes('.'));
                byte[] text = Cleanup.getBytes(39);
                // Capitalise the first letter of the text
                if (ByteArrays.isLowerChar((char) (text[0] < 0 ? text[0] + 256 : text[0]))) {
                    byte[] firstArr = {ByteArrays.toUpper(text[0])};
                    text = ByteArrays.concatBytes(firstArr, ByteArrays.copyRange(text, 1, text.length - 1));
                }
                ElementRegistry.getTextBox(slot, 1).setText(text);
                break;
            }
            default:
                break;
        }
    }

    public static void hideInputPanel() {
        if (SlotManager.containsId(29)) {
            SlotManager.removeSlot((byte) 29);
        }
    }

    /**
     * Sets the target of the level gauge in slot 16 to level*4. Example: level 2 gives target 8. A
     * new gauge starts displayed at 12. An animation already running is stopped and its old target
     * is drawn at once. When display and target differ, a Timer entry with arguments 100 and 37 is
     * scheduled to step the gauge.
     */
    public static void setLevel(int level) {
        if (!SlotManager.containsId(16)) {
            SlotManager.add((byte) 16);
            Config.gaugeShown = -1;
            applyLevelColor(12);
        } else {
            if (Config.gaugeTimer >= 0) {
                Timer.cancel(Config.gaugeTimer);
                Config.gaugeTimer = -1;
            }
            if (Config.gaugeTarget != Config.gaugeShown) {
                applyLevelColor(Config.gaugeTarget);
            }
        }
        Config.gaugeTarget = level << 2;
        if (Config.gaugeShown != Config.gaugeTarget) {
            Timer.resume(Config.gaugeTimer = Timer.schedule(100, 37, false));
        }
    }

    /**
     * One animation step. Config.gaugeShown, the displayed step, moves one unit toward Config.gaugeTarget,
     * the target, and another step is scheduled until they meet.
     */
    public static void stepLevel() {
        if (Config.gaugeTimer >= 0) {
            Timer.cancel(Config.gaugeTimer);
            Config.gaugeTimer = -1;
        }
        if (Config.gaugeShown != Config.gaugeTarget) {
            if (Config.gaugeShown < Config.gaugeTarget) {
                applyLevelColor(Config.gaugeShown + 1);
            } else {
                applyLevelColor(Config.gaugeShown - 1);
            }
        }
        if (Config.gaugeShown != Config.gaugeTarget) {
            Timer.resume(Config.gaugeTimer = Timer.schedule(100, 37, false));
        }
    }

    /**
     * Draws gauge step target (0..15) in slot 16. The filled bar covers (target+4)/16 of panel 0,
     * measured up from its bottom. Example: height 64 and target 6 fill 40 pixels. Colour runs
     * from red through yellow and orange to green, one band per four steps. Only whole multiples
     * of 4 switch the icon tile. It returns true when the step is unchanged, or when a multiple of
     * 4 equals the target.
     */
    private static boolean applyLevelColor(int target) {
        if (Config.gaugeShown == target) {
            return true;
        }
        Config.gaugeShown = target;
        int sub = target % 4;
        int slot = SlotManager.findSlot((byte) 16);
        Rect bounds = ElementRegistry.getPanel(slot, 0).bounds;
        int offsetY = bounds.height * (target + 4) / 16;
        PaintedRect top = ElementRegistry.getPanel(slot, 1);
        top.setPosition(bounds.x, bounds.bottom() - offsetY);
        top.setSize(-1, offsetY);
        int colorFrom = 0;
        int colorTo = 0;
        switch (target / 4) {
            case 0:
                colorFrom = 0xFF0000;
                colorTo = 0xFFFF00;
                break;
            case 1:
                colorFrom = 0xFFFF00;
                colorTo = 0xFFAE00;
                break;
            case 2:
                colorFrom = 0xFFAE00;
                colorTo = 0x4F9101;
                break;
            case 3:
                colorFrom = 0x4F9101;
                colorTo = 0x4F9101;
                break;
        }
        int color = colorFrom;
        if (sub > 0) {
            // Interpolates each channel by sub quarters with truncating division. Example: target
            // 6 goes halfway from 0xFFFF00 to 0xFFAE00. Green becomes 255 + (-81*2)/4 = 215, so
            // the colour is 0xFFD700.
            color = (colorFrom >> 16 & 0xFF) + ((colorTo >> 16 & 0xFF) - (colorFrom >> 16 & 0xFF)) * sub / 4
                    << 16
                    | (colorFrom >> 8 & 0xFF) + ((colorTo >> 8 & 0xFF) - (colorFrom >> 8 & 0xFF)) * sub / 4 << 8
                    | (colorFrom & 0xFF) + ((colorTo & 0xFF) - (colorFrom & 0xFF)) * sub / 4;
        }
        top.setColor(color);
        if (sub == 0) {
            int tileIndex = -1;
            switch (target / 4) {
                case 0:
                    tileIndex = 0x400C0;
                    break;
                case 1:
                    tileIndex = 0x300C0;
                    break;
                case 2:
                    tileIndex = 0x200C0;
                    break;
                case 3:
                    tileIndex = 0x100C0;
                    break;
            }
            ElementRegistry.getTile(slot, 0).setTileIndex(tileIndex, false);
            if (Config.gaugeTarget == target) {
                return true;
            }
        }
        return false;
    }

    // Returns the bytes in a random order.
    public static byte[] shuffleBytes(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        boolean[] taken = new boolean[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Walks to the pick-th position not yet taken, counting from 0. Example: with 4
            // positions, position 1 taken and pick 1, the walk skips position 1 and stops at
            // position 2. Each source byte therefore goes to a distinct free position.
            int pick = RandomUtil.nextInt(bytes.length - i);
            int pos = -1;
            while (pick >= 0) {
                pos++;
                if (!taken[pos]) {
                    pick--;
                }
            }
            result[pos] = bytes[i];
            taken[pos] = true;
        }
        return result;
    }

    // Shuffles the values in place.
    public static void shuffleInts(int[] values) {
        // Uses the same placement as shuffleBytes into a scratch array. The final arraycopy writes
        // the result back over the caller's array.
        int[] result = new int[values.length];
        boolean[] taken = new boolean[values.length];
        for (int i = 0; i < values.length; i++) {
            int pick = RandomUtil.nextInt(values.length - i);
            int pos = -1;
            while (pick >= 0) {
                pos++;
                if (!taken[pos]) {
                    pick--;
                }
            }
            result[pos] = values[i];
            taken[pos] = true;
        }
        System.arraycopy(result, 0, values, 0, values.length);
    }

    /**
     * Maps the current group and stage to a game mode. Group 1 stages 0..2 give modes 0..2. Group
     * 2 stages 0,1,2,3,5,7,9 give modes 3..9. Any other pair leaves gameMode unchanged.
     */
    public static void selectGameMode() {
        switch (currentGroup()) {
            case 1:
                switch (currentStage()) {
                    case 0:
                        gameMode = 0;
                        return;
                    case 1:
                        gameMode = 1;
                        return;
                    case 2:
                        gameMode = 2;
                        break;
                }
                return;
            case 2:
                switch (currentStage()) {
                    case 0:
                        gameMode = 3;
                        return;
                    case 1:
                        gameMode = 4;
                        return;
                    case 2:
                        gameMode = 5;
                        return;
                    case 3:
                        gameMode = 6;
                        return;
                    case 5:
                        gameMode = 7;
                        return;
                    case 7:
                        gameMode = 8;
                        return;
                    case 9:
                        gameMode = 9;
                        return;
                }
                return;
        }
    }

    /**
     * Creates the Screen for the mode and records its rules. roundCount is the number of rounds and
     * sizes levelScores. flags are bit options read by startLevel, beginPlay, setCountdown and
     * handleInput: bit 3 (8) adds the time bar, and bits 2 or 3 run the countdown. limit is the
     * starting countdown and penalty is the per-penalty deduction. It must run before startLevel.
     */
    public static void setGameMode(int mode) {
        gameMode = mode;
        int color = 0;
        int flags = 0;
        int roundCount = 1;
        int limit = 0;
        int hintDuration = 0;
        int penalty = 0;
        switch (gameMode) {
            case 0:
                currentLevel = new Collision();
                color = 0xD20000;
                flags = 34;
                hintDuration = 5000;
                penalty = 500;
                break;
            case 1:
                currentLevel = new MazeGame();
                color = 0xD20000;
                flags = 80;
                hintDuration = 5000;
                break;
            case 2:
                currentLevel = new GameScreen2();
                color = 0xD20000;
                flags = 136;
                roundCount = 3;
                limit = 90;
                hintDuration = 5000;
                break;
            case 3:
                currentLevel = new GaugeScreen();
                color = 0x338AEC;
                flags = 6;
                roundCount = 3;
                limit = 60;
                hintDuration = 10000;
                break;
            case 4:
                currentLevel = new DigitPuzzleScreen();
                color = 0x338AEC;
                flags = 2;
                hintDuration = 10000;
                penalty = 200;
                break;
            case 5:
                currentLevel = new GameScreen();
                color = 0x338AEC;
                flags = 8;
                roundCount = 3;
                limit = 60;
                hintDuration = 5000;
                penalty = 500;
                break;
            case 6:
                currentLevel = new NumberMatchScreen();
                color = 0x338AEC;
                flags = 6;
                roundCount = 3;
                limit = 60;
                hintDuration = 10000;
                penalty = 200;
                break;
            case 7:
                currentLevel = new MatchGame();
                color = 0x338AEC;
                flags = 256;
                roundCount = 3;
                hintDuration = 5000;
                penalty = 300;
                break;
            case 8:
                currentLevel = new BoardScreen();
                color = 0x338AEC;
                flags = 528;
                roundCount = 3;
                break;
            case 9:
                currentLevel = new MemoryBoardScreen();
                color = 0x338AEC;
                flags = 1040;
                penalty = 100;
                break;
        }
        timeLimit = limit;
        penaltyStep = penalty;
        currentLevel.roundCount = roundCount;
        currentLevel.flags = flags;
        // The colour stored in panelColor is applied to panel 0 by startLevel.
        currentLevel.panelColor = color;
        currentLevel.hintDuration = hintDuration;
        levelScores = new int[roundCount];
    }

    /**
     * Builds level slot 12 for currentLevel. For each flag bit idx from 1 below the slot's
     * frameCounts, it adds the extra objects listed for (12, idx) after the base entries, shifting
     * the state of existing layers by the number added. Rectangles are coloured and text boxes
     * collected into rows. A time-bar mode then gets slots 13 and 14. Finally the floor is set,
     * the screen entered, energy and penalties reset, and the countdown loaded.
     */
    public static void startLevel() {
        int baseFrame = Cleanup.getFrameSize(12, 0);
        int slot = SlotManager.add((byte) 12);
        short maxLevel = SlotManager.frameCounts[slot];
        ElementRegistry.getPanel(slot, 0).setColor(currentLevel.panelColor);
        ElementRegistry.getPanel(slot, 1).setColor(0x481E31);
        ScrollText[] rowsA = null;
        ScrollText[] rowsB = null;
        for (int idx = 1; idx < maxLevel; idx++) {
            if ((currentLevel.flags & 1 << idx) == 0) {
                continue;
            }
            int bit = 1 << idx;
            int textCount = 0;
            int rectCount = 0;
            int frameEnd = Cleanup.getFrameSize(12, idx);
            // This bit has no extra entries for the slot, so nothing is added.
            if (frameEnd == baseFrame) {
                continue;
            }
            for (int j = 0; j < ElementRegistry.layerSizes[slot]; j++) {
                ElementRegistry.layers[slot][j].state += frameEnd - baseFrame;
            }
            ScrollText[] buf = new ScrollText[frameEnd];
            int outCount = 0;
            for (int pos = baseFrame; pos < frameEnd; pos++) {
                Sprite sprite = Cleanup.createLayer(Cleanup.decodeEntry(12, idx, pos));
                byte kind = sprite.kind;
                if (kind == 4) {
                    PaintedRect rect = (PaintedRect) sprite;
                    if (bit != 256) {
                        // Unless the bit is 256, the first rectangle of the group gets the dark
                        // colour and the rest get the light one.
                        if (rectCount == 0) {
                            rect.setColor(0x333F68);
                        } else {
                            rect.setColor(0xFBFDFF);
                        }
                    }
                }
                if (kind == 5) {
                    ScrollText scrollText = (ScrollText) sprite;
                    if (bit == 64) {
                        if (textCount == 0) {
                            buf[outCount++] = scrollText;
                        } else if (textCount == 1) {
                            scrollText.setTextId(160);
                        } else if (textCount == 2) {
                            scrollText.setTextId(40);
                        }
                    } else if (bit != 256) {
                        buf[outCount++] = scrollText;
                    }
                }
                ElementRegistry.addObject(slot, sprite);
                if (kind == 5) {
                    textCount++;
                } else if (kind == 4) {
                    rectCount++;
                }
            }
            ScrollText[] trimmed = new ScrollText[outCount];
            System.arraycopy(buf, 0, trimmed, 0, outCount);
            ScrollText[] result = trimmed;
            if (outCount > 0) {
                // The row goes to rowsA when its first box starts left of x 120, else to rowsB
                // when its last box reaches past 120. A later group with the same placement
                // replaces an earlier one.
                if (result[0].bounds.x < 120) {
                    rowsA = result;
                } else if (result[outCount - 1].bounds.right() > 120) {
                    rowsB = result;
                }
            }
        }
        currentLevel.rowsA = rowsA;
        currentLevel.rowsB = rowsB;
        currentLevel.sendRowsA(0);
        currentLevel.sendRowsB(0);
        // Time-bar mode: the bar element 65578 is taken out of slot 12, and slot 13 is added and
        // moved so its copy of the element sits at the same place. The clip and Config.barTailWidth
        // come from the anchor 131114. Marker slot 14 is added locked with its element hidden, and
        // that element's start position is kept in markerStartX and markerStartY for updateTimeBar.
        if ((currentLevel.flags & 8) != 0) {
            Sprite sprite = ElementRegistry.findTile(slot, 65578);
            ElementRegistry.removeObject(sprite);
            int barSlot = SlotManager.add((byte) 13);
            SlotManager.markPending((byte) 13);
            Sprite display = ElementRegistry.findTile(barSlot, 65578);
            SlotManager.moveSlot((byte) 13, sprite.bounds.x - display.bounds.x,
                    sprite.bounds.y - display.bounds.y, false);
            Sprite anchor = ElementRegistry.findTile(barSlot, 131114);
            Config.barTailWidth = display.bounds.right() - anchor.bounds.x;
            display.setClip(new Rect(display.bounds.x, display.bounds.y,
                    anchor.bounds.x - display.bounds.x + Config.barTailWidth, display.bounds.height), false);
            int markerSlot;
            SlotManager.setLocked(markerSlot = SlotManager.add((byte) 14, 0, 0), true);
            Sprite progress = ElementRegistry.findTile(markerSlot, 131114);
            progress.setVisible(false);
            Config.markerStartX = progress.bounds.x;
            Config.markerStartY = progress.bounds.y;
        }
        SlotManager.setFloor((byte) 12);
        currentLevel.onEnter();
        currentLevel.energy = 0;
        penaltyCount = 0;
        // setCountdown is called without restart, so the countdown is loaded but no timer runs until
        // beginPlay.
        if (timeLimit > 0) {
            setCountdown(timeLimit, false);
        }
    }

    /**
     * Starts play after startLevel. Countdown modes get their timer, and time-bar modes draw the
     * marker at once.
     */
    public static void beginPlay() {
        playing = true;
        if ((currentLevel.flags & 12) != 0) {
            startTimer();
        }
        if ((currentLevel.flags & 8) != 0) {
            updateTimeBar();
        }
        Screen screen = currentLevel;
        screen.addToList(28);
        screen.addToList(39);
        screen.onBeginPlay(screen.roundIndex);
    }

    /**
     * Processes one round of dispatcher bits. Bit 40 restarts the screen and counts a penalty. Bit
     * 41 resumes play. Bit 43 sets the countdown to its argument, else bit 42 takes one off. Bit
     * 44 posts 38. Otherwise, a finished countdown in a flag-4 mode without a time bar schedules
     * bit 44 and returns true. While bit 38 is set, true is returned only when a time-bar
     * countdown has run out. Otherwise the result is false while event (16, 13) is queued, and
     * true in every other case.
     */
    public static boolean handleInput() {
        if (EventDispatcher.isBitSet(40)) {
            currentLevel.start();
            penaltyCount++;
            playing = false;
        }
        if (EventDispatcher.isBitSet(41)) {
            playing = true;
        }
        if (EventDispatcher.isBitSet(43)) {
            setCountdown(EventDispatcher.findLastArg(43), true);
        } else if (EventDispatcher.isBitSet(42)) {
            setCountdown(secondsLeft - 1, true);
        }
        if (EventDispatcher.isBitSet(44)) {
            EventDispatcher.postEvent(38);
        } else if (secondsLeft == 0 && (currentLevel.flags & 8) == 0
                && (currentLevel.flags & 4) != 0) {
            Timer.resume(Timer.schedule(1, 44, false));
            return true;
        }
        if (EventDispatcher.isBitSet(38)) {
            if (secondsLeft == 0 && (currentLevel.flags & 8) != 0) {
                return true;
            }
            return false;
        }
        if (EventDispatcher.isQueued(16, 13)) {
            return false;
        }
        return true;
    }

    /**
     * Advances the time bar in slot 13 in twentieths of timeLimit. Example: limit 60 with 45 left
     * gives (15*20)/60 = 5. The first call after startLevel only unlocks marker slot 14 and places
     * it. At 20 the marker slot is removed, the bar is set full and play stops.
     */
    private static void updateTimeBar() {
        Sprite slotObject = null;
        int slot = SlotManager.findSlot((byte) 13);
        boolean moved = false;
        if (SlotManager.isLocked((byte) 14)) {
            SlotManager.setLocked(SlotManager.findSlot((byte) 14), false);
            moved = true;
        } else {
            int progress = (timeLimit - secondsLeft) * 20 / timeLimit;
            if (progress < 20) {
                if (SlotManager.values[slot] != progress) {
                    SlotManager.setSlotValueRaw((byte) 13, progress);
                    moved = true;
                }
            } else {
                playing = false;
                SlotManager.removeSlot((byte) 14);
                SlotManager.setSlotValue((byte) 13, 20);
                SlotManager.setLocked(SlotManager.findSlot((byte) 13), false);
            }
        }
        if (moved) {
            slotObject = ElementRegistry.findTile(slot, 131114);
            slotObject.setVisible(true);
            // The marker slot is moved by how far element 131114 has shifted from the start
            // position recorded in startLevel.
            SlotManager.moveSlot((byte) 14, slotObject.bounds.x - Config.markerStartX,
                    slotObject.bounds.y - Config.markerStartY, true);
        }
    }

    /**
     * Cancels the countdown, clears the floor, resets the screen and the registry, and ends play.
     * currentLevel is kept for a restart.
     */
    public static void stopGame() {
        if (timerHandle >= 0) {
            Timer.cancel(timerHandle);
            timerHandle = -1;
        }
        SlotManager.clearFloor();
        currentLevel.dispose();
        ElementRegistry.resetState();
        playing = false;
    }

    /**
     * Same as stopGame, and then drops the screen so setGameMode must run before the next level.
     */
    public static void releaseGame() {
        stopGame();
        currentLevel = null;
    }

    /**
     * Index is the game mode. Each code sits in the menu row of the group and stage that
     * selectGameMode maps to that mode, and each weighs 0 in getItemWeight. Example: mode 3 gives
     * 38, which is in group 2 stage 0. Other indexes give -1.
     */
    public static short getGameState(int index) {
        switch (index) {
            case 0:
                return 16;
            case 1:
                return 36;
            case 2:
                return 41;
            case 3:
                return 38;
            case 4:
                return 43;
            case 5:
                return 39;
            case 6:
                return 40;
            case 7:
                return 47;
            case 8:
                return 44;
            case 9:
                return 42;
            default:
                return -1;
        }
    }

    /**
     * True exactly for the ten codes getGameState returns.
     */
    public static boolean isGameState(short code) {
        return code == 16 || code == 36 || code == 41 || code == 38 || code == 43
                || code == 39 || code == 40 || code == 47 || code == 44 || code == 42;
    }

    /**
     * Per-mode code tables: index is the game mode 0..9, and any other index gives -1.
     */
    public static int getCodeLow(int index) {
        switch (index) {
            case 0:
                return 144;
            case 1:
                return 152;
            case 2:
                return 162;
            case 3:
                return 170;
            case 4:
                return 177;
            case 5:
                return 202;
            case 6:
                return 227;
            case 7:
                return 193;
            case 8:
                return 236;
            case 9:
                return 307;
            default:
                return -1;
        }
    }

    public static int getCodeMid(int index) {
        switch (index) {
            case 0:
                return 145;
            case 1:
                return 154;
            case 2:
                return 164;
            case 3:
                return 171;
            case 4:
                return 180;
            case 5:
                return 204;
            case 6:
                return 229;
            case 7:
                return 195;
            case 8:
                return 238;
            case 9:
                return 309;
            default:
                return -1;
        }
    }

    public static int getCodeHigh(int index) {
        switch (index) {
            case 0:
                return 147;
            case 1:
                return 155;
            case 2:
                return 165;
            case 3:
                return 172;
            case 4:
                return 179;
            case 5:
                return 205;
            case 6:
                return 231;
            case 7:
                return 196;
            case 8:
                return 240;
            case 9:
                return 311;
            default:
                return -1;
        }
    }

    public static int getCodeTop(int index) {
        switch (index) {
            case 0:
                return 150;
            case 1:
                return 157;
            case 2:
                return 166;
            case 3:
                return 173;
            case 4:
                return 181;
            case 5:
                return 223;
            case 6:
                return 230;
            case 7:
                return 198;
            case 8:
                return 239;
            case 9:
                return 310;
            default:
                return -1;
        }
    }

    /**
     * Codes by current group and stage. Only groups 1 and 2 have entries, and other pairs give -1.
     */
    public static int getSpecialCodeA() {
        switch (currentGroup()) {
            case 1:
                switch (currentStage()) {
                    case 0:
                        return 151;
                    case 1:
                        return 153;
                    case 2:
                        return 163;
                }
                break;
            case 2:
                switch (currentStage()) {
                    case 0:
                        return 176;
                    case 1:
                        return 178;
                    case 2:
                        return 203;
                    case 3:
                        return 228;
                    case 4:
                        return 341;
                    case 5:
                        return 194;
                    case 6:
                        return 350;
                    case 7:
                        return 237;
                    case 8:
                        return 345;
                    case 9:
                        return 308;
                    case 10:
                        return 315;
                }
                break;
        }
        return -1;
    }

    /**
     * Same layout as getSpecialCodeA. Group 2 stage 10 picks between two codes depending on
     * whether stageQueue is null.
     */
    public static int getSpecialCodeB() {
        switch (currentGroup()) {
            case 1:
                switch (currentStage()) {
                    case 0:
                        return 148;
                    case 1:
                        return 158;
                    case 2:
                        return 167;
                }
                break;
            case 2:
                switch (currentStage()) {
                    case 0:
                        return 174;
                    case 1:
                        return 182;
                    case 2:
                        return 224;
                    case 3:
                        return 232;
                    case 4:
                        return 342;
                    case 5:
                        return 199;
                    case 6:
                        return 351;
                    case 7:
                        return 241;
                    case 8:
                        return 347;
                    case 9:
                        return 312;
                    case 10:
                        if (stageQueue == null) {
                            return 339;
                        }
                        return 340;
                }
                break;
        }
        return -1;
    }

    /**
     * Only some group 2 stages have a code here, and all others give -1.
     */
    public static int getSpecialCodeC() {
        switch (currentGroup()) {
            case 2:
                switch (currentStage()) {
                    case 2:
                        return 225;
                    case 3:
                        return 233;
                    case 5:
                        return 200;
                    case 6:
                        return 352;
                    case 8:
                        return 348;
                    case 9:
                        return 313;
                    case 10:
                        return 326;
                }
                break;
        }
        return -1;
    }

    /**
     * Same group and stage layout as getSpecialCodeA, with group 2 stages 0..10 all covered.
     */
    public static int getSpecialCodeD() {
        switch (currentGroup()) {
            case 1:
                switch (currentStage()) {
                    case 0:
                        return 149;
                    case 1:
                        return 159;
                    case 2:
                        return 168;
                }
                break;
            case 2:
                switch (currentStage()) {
                    case 0:
                        return 175;
                    case 1:
                        return 183;
                    case 2:
                        return 226;
                    case 3:
                        return 234;
                    case 4:
                        return 343;
                    case 5:
                        return 201;
                    case 6:
                        return 353;
                    case 7:
                        return 242;
                    case 8:
                        return 349;
                    case 9:
                        return 314;
                    case 10:
                        return 327;
                }
                break;
        }
        return -1;
    }

    /**
     * Sets the countdown, clamped at zero, then updates the row display and time bar for countdown
     * modes. At zero the screen is deactivated and the timer cancelled. With restart, a new timer
     * entry replaces the old one.
     */
    private static void setCountdown(int seconds, boolean restart) {
        if (seconds < 0) {
            seconds = 0;
        }
        secondsLeft = seconds;
        if ((currentLevel.flags & 12) != 0) {
            currentLevel.sendRowsA(secondsLeft);
        }
        if ((currentLevel.flags & 8) != 0) {
            updateTimeBar();
        }
        if (secondsLeft == 0) {
            currentLevel.deactivate();
            Timer.cancel(timerHandle);
            timerHandle = -1;
            return;
        }
        if (restart) {
            startTimer();
        }
    }

    /**
     * Replaces any running countdown entry with a new one scheduled with 1000 and 42, whose bit
     * handleInput uses to count down. Nothing is scheduled once the countdown is at zero.
     */
    private static void startTimer() {
        if (timerHandle >= 0) {
            Timer.cancel(timerHandle);
            timerHandle = -1;
        }
        if (secondsLeft > 0) {
            Timer.resume(timerHandle = Timer.schedule(1000, 42, false));
        }
    }

    /**
     * Counts the slots whose total for this mode is strictly above the current slot's, capped at
     * 2. Example: totals 500, 300, -1 with slot 1 current give 1.
     */
    public static int countBetterSlots() {
        int count = 0;
        for (int i = 0; i < slotCount; i++) {
            if (slotScores[i][gameMode] > slotScores[currentSlot][gameMode]) {
                count++;
            }
        }
        return count > 2 ? 2 : count;
    }

    public static void saveLevelScore() {
        // currentLevel.roundIndex serves as the round index into levelScores.
        levelScores[currentLevel.roundIndex] = currentLevel.energy;
        lastScore = currentLevel.energy;
        // Each penalty costs penaltyStep, and the stored round score is clamped at 0. Example:
        // energy 2000 with 3 penalties of 500 stores 500, and energy 1200 stores 0. lastScore
        // keeps the raw 2000 or 1200.
        if (penaltyStep > 0 && penaltyCount > 0) {
            levelScores[currentLevel.roundIndex] -= penaltyCount * penaltyStep;
        }
        if (levelScores[currentLevel.roundIndex] < 0) {
            levelScores[currentLevel.roundIndex] = 0;
        }
    }

    /**
     * Sums all rounds and stores the sum as the mode's total even when it is lower. A first total
     * of 0 still counts as an improvement over -1.
     */
    public static void updateTotalScore() {
        int total = 0;
        for (int i = 0; i < currentLevel.roundCount; i++) {
            total += levelScores[i];
        }
        scoreImproved = slotScores[currentSlot][gameMode] < total;
        slotScores[currentSlot][gameMode] = total;
    }

    public static void showScoreLabels(ScrollText title, ScrollText left, ScrollText right, boolean current) {
        if (current) {
            title.setText(getText(45));
        } else if (scoreImproved) {
            title.setTextId(48);
        } else {
            title.setTextId(47);
        }
        byte[] leftBytes;
        byte[] rightBytes;
        if (!current && levelScores.length != 1) {
            byte[] names = "".getBytes();
            byte[] scores = "".getBytes();
            for (int row = 0; row < levelScores.length; row++) {
                byte[] rowTemplate = Cleanup.getBytes(45);
                byte[] marker = Cleanup.marker;
                byte[] rowNum = ByteArrays.toDecimalBytes(row + 1, 0);
                names = ByteArrays.concatBytes(
                        ByteArrays.concatBytes(names,
                                ByteArrays.replaceTokens(rowTemplate, marker, new byte[][] {rowNum})),
                        ByteArrays.charToBytes('\n'));
                scores = ByteArrays.concatBytes(
                        ByteArrays.concatBytes(scores, ByteArrays.toDecimalBytes(levelScores[row], 0)),
                        ByteArrays.charToBytes('\n'));
            }
            // The extra newline leaves a blank line between the round lines and the total.
            byte[] namesLines = ByteArrays.concatBytes(names, ByteArrays.charToBytes('\n'));
            byte[] scoresLines = ByteArrays.concatBytes(scores, ByteArrays.charToBytes('\n'));
            leftBytes = ByteArrays.concatBytes(namesLines, getText(46));
            rightBytes = ByteArrays.concatBytes(scoresLines,
                    ByteArrays.toDecimalBytes(slotScores[currentSlot][gameMode], 0));
        } else {
            int value = current ? levelScores[currentLevel.roundIndex] : slotScores[currentSlot][gameMode];
            if (penaltyCount == 0 || penaltyStep == 0) {
                leftBytes = getText(46);
                rightBytes = ByteArrays.toDecimalBytes(value, 0);
            } else {
                leftBytes = ByteArrays.concatBytes("\n\n".getBytes(), getText(46));
                rightBytes = new StringBuffer().append(lastScore).append("\n")
                        .append("- ").append(penaltyCount).append(" * ").append(penaltyStep).append("\n")
                        .append(value).toString().getBytes();
            }
        }
        left.setText(leftBytes);
        right.setText(rightBytes);
    }

    /**
     * Loads text id and, for the ids listed, fills its markers with values from the current slot,
     * pending record or level. Some cases call getText again for nested texts. Ids not listed are
     * returned without substitution.
     */
    public static byte[] getText(int id) {
        byte[] bytes = Cleanup.getBytes(id);
        byte[][] args = null;
        switch (id) {
            case 38:
                args = new byte[][] {slotData[currentSlot]};
                break;
            case 45:
                args = new byte[][] {
                    ByteArrays.toDecimalBytes(currentLevel != null ? currentLevel.roundIndex + 1 : 0, 0)
                };
                break;
            case 55: {
                String appProperty = CMIDlet.instance.getAppProperty("MIDlet-Version");
                // Reads the MIDlet-Version attribute from the application descriptor, falling back
                // to 1.0.0 when it is absent.
                args = new byte[][] {appProperty != null ? appProperty.getBytes() : "1.0.0".getBytes()};
                break;
            }
            case 89:
                args = new byte[][] {
                    pendingData,
                    ByteArrays.toDecimalBytes(currentStats[3], 0),
                    getText(currentStats[4] + 102),
                    ByteArrays.toDecimalBytes(currentStats[10], 0),
                    getText(40),
                    formatAmount(),
                    ByteArrays.toDecimalBytes(currentStats[8], 0)
                };
                break;
            case 141:
                args = new byte[][] {
                    ByteArrays.toDecimalBytes(slotStats[currentSlot][10], 0)
                };
                break;
            case 154:
                args = new byte[][] {getText(40)};
                break;
            case 155:
                args = new byte[][] {getText(40)};
                break;
            case 158:
                args = new byte[][] {slotData[currentSlot]};
                break;
            case 167:
                args = new byte[][] {slotData[currentSlot]};
                break;
            case 224:
                args = new byte[][] {slotData[currentSlot],
                        getText(96 + slotStats[currentSlot][6]),
                        getText(96 + slotStats[currentSlot][6])};
                break;
            case 237:
                args = new byte[][] {formatAmount(), getText(39)};
                break;
            case 241:
                // Divides before multiplying, so truncation happens early. Example: estimateTotal
                // 7300 with entry 9 at 150 gives 365 * 150 / 100 = 547.
                args = new byte[][] {ByteArrays.toDecimalBytes(estimateTotal() / 20 * slotStats[currentSlot][9] / 100, 0),
                        getText(39)};
                break;
            case 355:
                args = new byte[][] {slotData[currentSlot]};
                break;
            default:
                break;
        }
        if (args != null) {
            bytes = ByteArrays.replaceTokens(bytes, Cleanup.marker, args);
        }
        return bytes;
    }
}
