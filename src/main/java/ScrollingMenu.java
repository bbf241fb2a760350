/**
 * Static menu controller whose behavior follows currentMode: modes 0, 1, 3 and 4 build a scrolling
 * list of labeled tiles from modeItemIds, mode 2 lists three save slots with a detail slot, and
 * mode 5 lays out a progress grid with a blinking hint tile. setMode runs first; it builds the
 * slot, enables every item and reselects the item last chosen in that mode. While animating is
 * set, fadeStep raises item alpha in steps of 20, and selection is refused until the fade ends.
 * selectItem moves the highlight, scrolls the visible window and records the choice in
 * lastSelected; selectPrevious and selectNext step through it.
 */
public final class ScrollingMenu {
  /**
   * Last selected index per mode, restored by setMode.
   */
  public static int[] lastSelected = new int[6];
  /**
   * Label text ids indexed by currentMode; setMode rebuilds mode 4's row from Config3, and
   * removeMenuEntry can drop id 5 from mode 0's row.
   */
  private static int[][] modeItemIds = new int[][]{{4, 5, 6, 7, 8, 9}, {29, 30}, new int[0], {41, 42}, new int[0]};

  /**
   * Enabled flag per item, all true after setMode; selectItem refuses disabled items.
   */
  private static boolean[] itemEnabled;

  public static int currentMode = 0;

  public static int itemCount;
  public static int selectedIndex = 0;

  private static int menuId = -1;
  /**
   * Offset applied to the highlighted item and its label, from the size difference between the
   * cursor template's frames 0 and 1.
   */
  private static int stepX;
  private static int stepY;

  /**
   * Index of the first item in the visible window.
   */
  private static int scrollOffset = 0;
  private static int visibleCount;
  private static int rowGap;
  private static int rowHeight;
  private static byte cursorId;
  private static int animTicks;
  private static int hintId;
  private static int fadeTimerId;
  public static boolean animating = true;
  private static int fadeLevel = 0;
  /**
   * Extra width given to each mode-2 text box, which is also shifted left by this amount.
   */
  public static int scrollShift;
  private static Tile leftArrow;
  private static Tile rightArrow;

  public static void setMode(int mode) {
    currentMode = mode;
    menuId = -1;
    scrollOffset = 0;
    switch (mode) {
      case 0: {
        buildMenu((byte) 11);
        break;
      }
      case 1:
      case 3: {
        buildMenu((byte) 33);
        break;
      }
      case 2: {
        itemCount = 3;
        // Mode 2 keeps its slot locked while the three boxes are filled.
        SlotManager.setLocked(menuId = SlotManager.add((byte) 39), true);
        Sprite firstBox = ElementRegistry.getTextBox(menuId, 0);
        // measure eight 'W' glyphs as the widest expected text
        byte[] dummy = new byte[8];
        for (int i = 0; i < dummy.length; i++) dummy[i] = 87;
        int width = BitmapFont.textWidth(dummy, 4);
        // E.g. a box 60 wide and text 80 wide give scrollShift 20: boxes become 80 wide and move
        // 20 left, which keeps the right edge in place.
        if (firstBox.bounds.width < width)
          scrollShift = width - firstBox.bounds.width;
        else scrollShift = 0;
        for (int slot = 0; slot < itemCount; slot++) {
          ScrollText box = ElementRegistry.getTextBox(menuId, slot);
          box.setSize(box.bounds.width + scrollShift, -1);
          box.moveBy(-scrollShift, 0);
          // Unsaved slots show text 31 and saved ones show their record.
          if (!Config3.isSlotSaved(slot))
            box.setTextId(31);
          else box.setText(Config3.buildSlotRecord(slot));
        }
        cursorId = -1;
        break;
      }
      case 4: {
        // Mode 4 lists ten ids from Config3.getCodeLow in place of its empty row.
        modeItemIds[currentMode] = new int[10];
        for (int i = 0; i < 10; i++) {
          modeItemIds[currentMode][i] = Config3.getCodeLow(i);
        }
        buildMenu((byte) 11);
        break;
      }
      case 5: {
        // A pending hint timer is cancelled and animTicks reset, which restarts the advanceHint
        // cycle.
        if (hintId >= 0) {
          Timer.cancel(hintId);
          hintId = -1;
        }
        animTicks = 0;
        menuId = SlotManager.add((byte) 5);
        int cellWidth = Cleanup.getFrameWidth(76, 0);
        int cellHeight = Cleanup.getFrameHeight(76, 0);
        int rowStep = ElementRegistry.getTile(menuId, 1).bounds.y - ElementRegistry.getTile(menuId, 0).bounds.y;
        // Tile 8 moves down one row step for each completed group.
        ElementRegistry.getTile(menuId, 8).bounds.translate(0, Config3.currentGroup() * rowStep);
        for (int type = 0; type < 4; type++) {
          ElementRegistry.getTextBox(menuId, type).setTextId(Config3.getItemCode(type));
          ElementRegistry.getTile(menuId, type + 4).setVisible(type < Config3.currentGroup());
          Sprite panel;
          ElementRegistry.removeObject(panel = ElementRegistry.getPanel(menuId, 0));
          int pieces = Config3.getStageCount(type);
          int gap = Cleanup.getFrameWidth(76, 1) - cellWidth;
          // Pieces are centered as a row of width cellWidth * pieces + gap * (pieces - 1), then
          // shifted left one gap; e.g. a panel 50 wide with 3 pieces of 10 and gap 2 gives total
          // 34 and a start 8 - 2 = 6 pixels in.
          int startX = panel.bounds.x - gap + (panel.bounds.width - (cellWidth * pieces + gap * (pieces - 1)) >> 1);
          // startY is the bottom of a vertically centered cell, and each piece is raised by its
          // own frame height, so frames of different heights share a baseline.
          int startY = panel.bounds.y + (panel.bounds.height - cellHeight >> 1) + cellHeight;
          for (int piece = 0; piece < pieces; piece++) {
            Tile cell;
            // Frame 2 is used for groups already passed and 0 for later ones; within the current
            // group, pieces before currentStage use 1.
            int pos = type < Config3.currentGroup() ? 2
                : type > Config3.currentGroup() ? 0
                : piece < Config3.currentStage() ? 1 : 0;
            (cell = new Tile(startX + piece * (cellWidth + gap), startY - Cleanup.getFrameHeight(76, pos), 76)).changeTile(76, pos,
                type, false);
            ElementRegistry.addObject(SlotManager.findSlot((byte) 5), cell, true);
          }
        }
        break;
      }
    }
    cursorId = -1;
    // All modes end by restoring the mode's last selection and enabling every item; during a fade
    // selectItem refuses, and fadeStep reselects when the fade ends.
    selectedIndex = lastSelected[currentMode];
    itemEnabled = new boolean[itemCount];
    for (int i = 0; i < itemCount; i++) itemEnabled[i] = true;
    selectItem(selectedIndex);
  }

  /**
   * Raises item and arrow alpha by 20 per call and schedules the one-shot event 46 until 255 is
   * reached. Values run 0, 20, ..., 240; on the fourteenth call 260 is clamped to 255, which stops
   * scheduling, clears animating and applies the selection.
   */
  public static void fadeStep() {
    if (fadeLevel > 255) fadeLevel = 255;
    Timer.cancel(fadeTimerId);
    if (fadeLevel < 255) Timer.resume((fadeTimerId = Timer.schedule(50, 46, false)));
    else {
      animating = false;
      selectItem(selectedIndex);
    }
    for (int i = 0; i < itemCount; i++) {
      // Alpha goes to the tiles of the slot found for id 11, the type that modes 0 and 4 build.
      ElementRegistry.getTile(SlotManager.findSlot((byte) 11), i).setAlpha((byte) fadeLevel);
    }
    if (leftArrow != null) leftArrow.setAlpha((byte) fadeLevel);
    if (rightArrow != null) rightArrow.setAlpha((byte) fadeLevel);
    fadeLevel += 20;
  }

  /**
   * Returns false while fading or when the item is disabled; otherwise it updates the visuals for
   * the mode and records i as the selection.
   */
  public static boolean selectItem(int i) {
    if (animating) return false;
    if (!itemEnabled[i]) return false;
    switch (currentMode) {
      case 3: // fall through
      case 1: // fall through
      case 4: // fall through
      case 0: {
        int newSelection = i;
        int oldSelection = selectedIndex;
        int steps = newSelection - selectedIndex;
        Tile cursor = null;
        // first pass releases the old item, second pass highlights the new one
        for (int p = 0; p <= 1; p++) {
          cursor = ElementRegistry.getTile(menuId, selectedIndex);
          cursor.changeTile(cursor.index, p, cursor.level, false);
          // dir is -1 on the first pass and +1 on the second, but 0 on the first pass when old and
          // new are equal; the old item steps back by stepX/stepY and the new one steps forward.
          int dir = ((p << 1) - 1) * (p + selectedIndex - newSelection == 0 ? 0 : 1);
          cursor.moveBy(stepX * dir, stepY * dir);
          ElementRegistry.getTextBox(menuId, selectedIndex).moveBy(stepX * dir, stepY * dir);
          selectedIndex = newSelection;
        }
        // An item outside the window is hidden, so the window scrolls to bring it in.
        if (!cursor.visible) {
          // Moving up places the item at the top and moving down at the bottom; e.g. with 6 items,
          // 4 visible and offset 0, wrapping from 0 to 5 gives 5 + (0 - 0 - 4 + 1) = 2, so the
          // window shows items 2 to 5.
          int newOffset;
          if (steps < 0) newOffset = steps + (oldSelection - scrollOffset);
          else newOffset = steps + (oldSelection - scrollOffset - visibleCount + 1);
          scrollOffset += newOffset;
          for (int j = 0; j < itemCount; j++) {
            cursor = ElementRegistry.getTile(menuId, j);
            // Every tile and label shifts by whole rows, and only those inside the new window stay
            // visible.
            cursor.moveBy(0, -(rowGap + rowHeight) * newOffset);
            cursor.setVisible(j >= scrollOffset && j <= scrollOffset + (visibleCount - 1));
            cursor.dirty = true;
            Sprite sprite = ElementRegistry.getTextBox(menuId, j);
            sprite.moveBy(0, -(rowGap + rowHeight) * newOffset);
            sprite.visible = j >= scrollOffset && j <= scrollOffset + (visibleCount - 1);
            sprite.dirty = true;
          }
        }
        break;
      }
      case 2: {
        showItemInfo(i);
        break;
      }
      case 5: {
        // Mode 5 restarts the same hint timer event (45, key 0) that advanceHint reschedules.
        Timer.resume(hintId = Timer.scheduleFull(300, 45, 0, false));
        break;
      }
    }
    lastSelected[currentMode] = i;
    selectedIndex = i;
    return true;
  }

  /**
   * Walks backward cyclically, wrapping from 0 to the last item, until selectItem accepts one.
   * Returns false while fading or when it comes back to the start because every other item is
   * disabled.
   */
  public static boolean selectPrevious() {
    if (animating) return false;
    int oldIndex = selectedIndex;
    int newIndex = selectedIndex;
    // The loop body is empty; the condition steps the index and tries the selection.
    while (((newIndex = (newIndex - 1 + itemCount) % itemCount) != selectedIndex) && !selectItem(newIndex)) {
    }
    if (newIndex != oldIndex) {
      return true;
    }
    return false;
  }

  /**
   * Same as selectPrevious, stepping forward and wrapping from the last item to 0.
   */
  public static boolean selectNext() {
    if (animating) return false;
    int oldIndex = selectedIndex;
    int newIndex = selectedIndex;
    while (((newIndex = (newIndex + 1) % itemCount) != selectedIndex) && !selectItem(newIndex)) {
    }
    if (newIndex != oldIndex) {
      return true;
    }
    return false;
  }

  /**
   * Selects the lowest enabled item unless it is already selected; does nothing when no item is
   * enabled.
   */
  public static void selectFirstEnabled() {
    for (int firstEnabled = 0; firstEnabled < itemCount; firstEnabled++) {
      if (itemEnabled[firstEnabled]) {
        if (firstEnabled != selectedIndex)
          selectItem(firstEnabled);
        return;
      }
    }
  }

  /**
   * Only modes 1, 3 and 4 show the change: tile level 0 for enabled and the last variant of
   * resource 80 for disabled.
   */
  public static void setItemEnabled(int i, boolean enabled) {
    if (itemEnabled[i] == enabled) return;
    itemEnabled[i] = enabled;
    switch (currentMode) {
      case 1: // fall through
      case 3:
      case 4: {
        ElementRegistry.getTile(menuId, i).setLevel(enabled ? 0 : Cleanup.getVariantCount(80) - 1);
        break;
      }
    }
  }

  public static boolean isItemEnabled(int i) {
    return itemEnabled[i];
  }

  /**
   * Drops id 5 from mode 0's list, e.g. {4,5,6,7,8,9} becomes {4,6,7,8,9}, which shows at the next
   * buildMenu. Nothing happens when the id is absent or when Preferences.loadProperties or
   * Config2.ensureLoaded returns true.
   */
  public static void removeMenuEntry() {
    int deleteIndex = -1;
    for (int i = 0; i < modeItemIds[0].length; i++) {
      if (modeItemIds[0][i] == 5) {
        deleteIndex = i;
        break;
      }
    }
    if (deleteIndex < 0) return;
    if (Preferences.loadProperties() || Config2.ensureLoaded()) return;
    int[] newconf = new int[modeItemIds[0].length - 1];
    if (deleteIndex > 0)
      System.arraycopy(modeItemIds[0], 0, newconf, 0, deleteIndex);
    // The two copies keep the items before and after the removed index in order.
    if (deleteIndex < modeItemIds[0].length - 1)
      System.arraycopy(modeItemIds[0], deleteIndex + 1, newconf, deleteIndex,
          newconf.length - deleteIndex);
    modeItemIds[0] = newconf;
  }

  /**
   * The slot's objects at index 3 and 4 serve as templates: they are removed and used to lay out
   * one tile and one label per item in rows inside the panel.
   */
  private static void buildMenu(byte type) {
    /** Start construction of the menu */
    Tile itemCursor;
    Sprite sprite;
    // add panel for the items
    menuId = SlotManager.add(type);
    itemCount = modeItemIds[currentMode].length;
    // get slot objects
    // panel which contains the items
    sprite = (PaintedRect) ElementRegistry.getObject(menuId, 4);
    // cursor for panel
    itemCursor = (Tile) ElementRegistry.getObject(menuId, 3);
    leftArrow = (Tile) ElementRegistry.findObject(menuId, 3, 1);
    rightArrow = (Tile) ElementRegistry.findObject(menuId, 3, 2);
    // remove all objects from slot
    ElementRegistry.removeObject(sprite);
    ElementRegistry.removeObject(itemCursor);
    ElementRegistry.removeObject(leftArrow);
    ElementRegistry.removeObject(rightArrow);
    // calculate for positions of objects
    rowHeight = itemCursor.bounds.height;
    // cursor has to be centered
    int moveOffset = sprite.bounds.width - itemCursor.bounds.width >> 1;
    visibleCount = sprite.bounds.height / rowHeight;
    // visibleCount is trimmed only when it is at least itemCount: 100 / 20 = 5 rows with 2 items
    // gives 5 - 2 * 1 = 3; with 6 items it stays 5.
    visibleCount -= ((visibleCount / itemCount) * (visibleCount % itemCount));
    // Gaps share the leftover height above, between and below the rows, e.g. (100 - 60) / 4 = 10.
    rowGap = (sprite.bounds.height - rowHeight * visibleCount) / (visibleCount + 1);
    stepX = itemCursor.bounds.width - Cleanup.getFrameWidth(itemCursor.index, 1);
    stepY = itemCursor.bounds.height - Cleanup.getFrameHeight(itemCursor.index, 1);
    // start position of cursor
    itemCursor.bounds.x = sprite.bounds.x + moveOffset;
    itemCursor.bounds.y = sprite.bounds.y + rowGap;
    for (int i = 0; i < itemCount; i++) {
      boolean drawEnabled = i < visibleCount;
      Tile cursor = new Tile(itemCursor.bounds.x, itemCursor.bounds.y + (rowGap + rowHeight) * i,
          itemCursor.index);
      // Mode 0 gives each row its own level; the other modes share level 0.
      if (currentMode == 0) cursor.changeTile(cursor.index, 0, i, false);
      else cursor.changeTile(cursor.index, 0, 0, false);
      Sprite label = new ScrollText(cursor.bounds.x, cursor.bounds.y, cursor.bounds.width, cursor.bounds.height,
          modeItemIds[currentMode][i], (byte) 4, (byte) 1);
      // add objects
      ElementRegistry.addObject(menuId, cursor, true);
      ElementRegistry.addObject(menuId, label, true);
      // set visible state of items
      label.visible = cursor.visible = drawEnabled;
    }
    // Arrows are kept only when the list overflows; otherwise they are nulled so fadeStep skips
    // them.
    if (itemCount > visibleCount) {
      ElementRegistry.addObject(menuId, leftArrow, true);
      ElementRegistry.addObject(menuId, rightArrow, true);
    } else {
      leftArrow = null;
      rightArrow = null;
    }
    // The first fadeStep sets alpha 0, and selection waits until the fade completes.
    if (animating) fadeStep();
  }

  /**
   * Does nothing until setChoice picks the detail slot; then moves that slot onto the new item's
   * tile and fills its text object 5 the way setMode fills the list.
   */
  private static void showItemInfo(int i) {
    if (cursorId < 0) return;
    Sprite itemTile = null;
    int index;
    // Hides the old item's tile, then shows the new one; itemTile ends up as the new item's tile for
    // placing the detail slot.
    for (index = 0; index <= 1; index++) {
      (itemTile = ElementRegistry.getTile(menuId, selectedIndex)).setVisible(index == 0);
      selectedIndex = i;
    }
    SlotManager.setSlotValue(cursorId, 0);
    SlotManager.moveSlot(cursorId, itemTile.bounds.x, itemTile.bounds.y, true);
    ScrollText detailText = (ScrollText) ElementRegistry.getObject(SlotManager.findSlot(cursorId), 5);
    if (!Config3.isSlotSaved(i))
      detailText.setTextId(31);
    else
      detailText.setText(Config3.buildSlotRecord(i));
    // Unlocking comes last, once the detail text is filled.
    SlotManager.setLocked(SlotManager.findSlot(cursorId), false);
  }

  /**
   * Stores the choice in slot 39, resizes the boxes and picks the detail slot: 41 for choice 0 and
   * 40 for choice 1, each removing the other; other values keep the previous detail slot.
   */
  public static void setChoice(int i) {
    SlotManager.setSlotValue((byte) 39, i);
    for (int x = 0; x < itemCount; x++) {
      Sprite tb = ElementRegistry.getTextBox(menuId, x);
      tb.setSize(tb.bounds.width + scrollShift, -1);
      if (i == 0) tb.moveBy(-scrollShift, 0);
    }
    if (i == 0) {
      if (SlotManager.containsId(40)) SlotManager.removeSlot((byte) 40);
      cursorId = 41;
    } else if (i == 1) {
      if (SlotManager.containsId(41)) SlotManager.removeSlot((byte) 41);
      cursorId = 40;
    }
    if (!SlotManager.containsId(cursorId)) SlotManager.add(cursorId);
    // The slot is locked here and unlocked by showItemInfo once it is filled.
    SlotManager.setLocked(SlotManager.findSlot(cursorId), true);
    showItemInfo(selectedIndex);
  }

  /**
   * Blinks the current piece of the progress grid. For the first eight calls it toggles that tile
   * between variant v and v + 3 (e.g. 1 and 4) and reschedules event 45 with key 0; the ninth call
   * schedules it with key 1.
   */
  public static void advanceHint() {
    if (hintId >= 0) Timer.cancel(hintId);
    if (animTicks++ < 8) {
      int slot = SlotManager.findSlot((byte) 5);
      int i = 0;
      int hintIndex = -1;
      search:
      for (int j = 0; j < 4; j++) {
        int len = Config3.getStageCount(j);
        if (j >= Config3.currentGroup()) {
          for (int k = 0; k < len; k++) {
            if (k == Config3.currentStage()) {
              // The piece index counts all pieces of earlier groups plus currentStage, e.g. groups
              // of 3 and 4, group 1 and stage 2 give 3 + 2 = 5.
              hintIndex = i + k;
              break search;
            }
          }
        } else i += len;
      }
      // step the hint tile's frame
      Tile hinter = ElementRegistry.getTile(slot, 9 + hintIndex);
      hinter.setTileFrame(hinter.index, (short) ((hinter.variant + 3) % 6), 48);
      Timer.resume((hintId = Timer.scheduleFull(300, 45, 0, false)));
    } else Timer.resume((hintId = Timer.scheduleFull(300, 45, 1, false)));
  }
}
