/*
 * Holds every drawable object of the screen in 15 fixed layers of up to 75 sprites and draws them
 * on a singleton canvas. Each sprite keeps its own layer, its index within the layer and a z-order
 * in its state field. The static add, remove and replace methods keep those fields consistent as
 * entries move. setClip collects a dirty area and raises needsRepaint. paint then draws the layers
 * in the order that SlotManager gives, redraws sprites that are dirty or inside the area, and
 * empties the area. Key and visibility callbacks are passed on to EventDispatcher, AudioPlayer and
 * Timer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ElementRegistry extends Canvas
{

	  /**
	   * setClip sets this and paint clears it. paint does nothing while it is false.
	   */
	  public static boolean needsRepaint = false;
	  public static Container root;
  private static boolean firstShow = true;
  private static ElementRegistry instance;
  /**
   * layerSizes holds how many leading entries of each layer are in use. Entries from that count up
   * are null after clearLayer or removeObject.
   */
  static Sprite[][] layers;
  /**
   * Each layer's list of registered sprite indexes, with layerIndexCount holding its length.
   * Stored as bytes, so indexes must fit in a byte, which 75 does.
   */
  static byte[][] layerIndexes;
  static int[] layerIndexCount;
  static int[] layerSizes;
  private static long hiddenTime;
  static boolean hidden = true;
  public static int screenHeight = -1;
  /**
   * A zero width or height means that no area has been collected yet.
   */
  private static Rect clipRect = new Rect(0, 0, 0, 0);
  static boolean paused = false;
  
  public static boolean paintDone = true;

  public static void setClip(Rect rect)
  {
    // When the area is empty, the first rectangle is copied, because expanding an empty rect would
    // keep its origin. For example, an empty clip followed by (10,10,20,20) becomes exactly
    // (10,10,20,20). Later rects grow it through expandTo.
    if ((ElementRegistry.clipRect.width == 0) || (ElementRegistry.clipRect.height == 0))
    {
      ElementRegistry.clipRect.x = rect.x;
      ElementRegistry.clipRect.y = rect.y;
      ElementRegistry.clipRect.width = rect.width;
      ElementRegistry.clipRect.height = rect.height;
    }
    else
      ElementRegistry.clipRect.expandTo(rect);

    needsRepaint = true;
  }

  public static ElementRegistry getInstance()
  {
    if (instance == null)
      instance = new ElementRegistry();
    return instance;
  }

  ElementRegistry()
  {
    Timer.resetAll();
    RandomUtil.seedTime = System.currentTimeMillis();
    RandomUtil.seedMask = 281474976710655L;

    // 15 layers of 75 entries each. Adding to a full layer is silently ignored.
    int layerCount = 15;

    layers = new Sprite[layerCount][];
    layerSizes = new int[layerCount];
    layerIndexes = new byte[layerCount][];
    layerIndexCount = new int[layerCount];

    for (int j = 0; j < layerCount; j++)
    {
      layers[j] = new Sprite[75];
      layerIndexes[j] = new byte[75];
      layerIndexCount[j] = 0;
    }

    for (int j = 0; j < layerCount; j++)
      layerSizes[j] = 0;

    root = new Container();
    root.setSoftKeys(-1, -1, -1, -1, -1);

    needsRepaint = false;

    root.dirty = false;

    // per-device tweaks
    String platform;
    // Listed platform prefixes turn Config.nokiaCompat off.
    if (((platform = System.getProperty("microedition.platform")).startsWith("Nokia6300")) ||
      (platform.startsWith("Nokia6233")) || (platform.startsWith("Nokia6288")) || 
      (platform.startsWith("Nokia6280")) || 
      (platform.startsWith("Nokia7390")) || (platform.startsWith("Nokia6234")) || (platform.startsWith("Nokia6131")) || 
      (platform.startsWith("Nokia7500")) || (platform.startsWith("Nokia6220c")) || (platform.startsWith("Nokia6210")) || 
      (platform.startsWith("NokiaN78")) || (platform.startsWith("Nokia6267")))
    {
      Config.nokiaCompat = false;
    }

    // The volume cap depends on the platform prefix. Any platform matches at most one of these
    // groups. Others keep AudioPlayer's default.
    if ((platform.startsWith("NokiaN")) || (platform.startsWith("Nokia5700")))
      if (platform.startsWith("NokiaN95"))
        AudioPlayer.maxVolume = 30;
      else
        AudioPlayer.maxVolume = 55;
    if ((platform.startsWith("NokiaE")) || (platform.startsWith("Nokia7370")))
      if (platform.startsWith("NokiaE65"))
        AudioPlayer.maxVolume = 70;
      else
        AudioPlayer.maxVolume = 80;
    if (platform.startsWith("Nokia6110"))
      AudioPlayer.maxVolume = 70;

    // These platform prefixes switch on touch input.
    if ((platform.startsWith("Nokia7390")) || 
      (platform.startsWith("Nokia6220c")) || (platform.startsWith("Nokia6210")) || 
      (platform.startsWith("NokiaN78")) || 
      (platform.startsWith("Nokia7370")))
    {
      Config.touchInput = true;
    }
  }

  public static int getScreenHeight()
  {
    // Falls back to 320 until a positive height has been stored.
    if (screenHeight <= 0)
      return 320;
    return screenHeight;
  }

  /**
   * Drops every object from index start up, disposing only those that own their item, and
   * truncates the layer to start.
   */
  public static void clearLayer(int start, int layer)
  {
    for (int i = start; i < layerSizes[layer]; i++)
    {
      if (layers[layer][i] != null)
      {
        // Repaint is requested before the entry is dropped so that its area gets redrawn.
        // layerIndexes is not touched here.
        layers[layer][i].requestRepaint();

        if (layers[layer][i].ownsItem)
        {
          layers[layer][i].dispose();
        }
        layers[layer][i] = null;
      }
    }
    layerSizes[layer] = start;
  }

  public static Sprite getObject(int layer, int kind)
  {
    return findObject(layer, kind, 0);
  }

  /**
   * Returns the match that comes after skipping matchIndex earlier objects of the same kind.
   * matchIndex 0 returns the first match.
   */
  public static Sprite findObject(int layer, int kind, int matchIndex)
  {
    Sprite found = null;
    if (layer < 0)
      return null;

    // Every entry below layerSizes must be non-null, since kind is read without a check. Example:
    // with kinds [5,3,5] and matchIndex 1, the first 5 brings matchIndex down to 0 and is skipped,
    // and the second 5 brings it to -1 and is returned.
    for (int i = 0; i < layerSizes[layer]; i++)
    {
      if (layers[layer][i].kind != kind) {
        continue;
      }
      if (--matchIndex >= 0) {
        continue;
      }

      found = layers[layer][i];
      break;
    }

    return found;
  }

  public static ScrollText getTextBox(int layer, int matchIndex)
  {
    // Kind 5 matches ScrollText, 4 PaintedRect and 3 Tile, as the casts require.
    return (ScrollText)findObject(layer, 5, matchIndex);
  }

  public static PaintedRect getPanel(int layer, int matchIndex)
  {
    return (PaintedRect)findObject(layer, 4, matchIndex);
  }

  public static Tile getTile(int layer, int matchIndex)
  {
    return (Tile)findObject(layer, 3, matchIndex);
  }

  public static Tile findTile(int layer, int tileId)
  {
    return findTile(layer, tileId, 0);
  }

  public static Tile findTile(int layer, int tileId, int matchIndex)
  {
    Tile found = null;
    if (layer < 0)
      return null;

    for (int i = 0; i < layerSizes[layer]; i++)
    {
      Tile tile;
      // Thanks to short-circuiting, matchIndex counts down only for tiles whose id matches.
      if ((layers[layer][i].kind != 3) || ((tile = (Tile)layers[layer][i]).getTileId() != tileId) || 
        (--matchIndex >= 0)) {
        continue;
      }
      found = tile;
      break;
    }

    return found;
  }

  public static void addObject(int layer, Sprite sprite)
  {
    addObject(layer, sprite, false);
  }

  /**
   * When shiftUp is true, the new object takes its own zOrder and every existing object at or
   * above it is pushed up by one.
   */
  public static void addObject(int layer, Sprite sprite, boolean shiftUp)
  {
	if (sprite == null)
		return;
	
    // When the layer is full, the sprite is neither stored nor attached.
    if (layerSizes[layer] >= layers[layer].length)
    {
      return;
    }
      layers[layer][layerSizes[layer]] = sprite;

      // The index handed to attach is the slot just filled, before the size grows.
      sprite.attach(layerSizes[layer], layer);

    if (shiftUp)
    {
      // Only the existing entries are walked, so the new sprite keeps its zOrder. Example: with
      // zOrders 0, 1 and 2 and a new sprite at 1, the old 1 and 2 become 2 and 3.
      for (int i = 0; i < layerSizes[layer]; i++)
      {
        if (layers[layer][i].state < sprite.state)
          continue;
        layers[layer][i].state += 1;
      }
    }

    layerSizes[layer] += 1;
  }

  public static void removeObject(Sprite sprite)
  {
	if (sprite == null)
		return;
	  
    byte zOrder = sprite.state;
    byte layer = sprite.layer;
    byte index = sprite.index;
    int size = layerSizes[layer];
    Sprite[] objects = layers[layer];

    // In one pass, higher zOrders drop by one to close the gap, and entries after the removed one
    // shift left with their index lowered. Example: removing index 1 of 3 moves the entry at 2 to
    // slot 1 with index 1. The removed sprite's own fields are left as they were.
    for (int k = 0; k < size; k++)
    {
      if (objects[k].state > zOrder)
      {
        objects[k].state -= 1;
      }

      if (k <= index) {
        continue;
      }
      objects[(k - 1)] = objects[k];
      objects[(k - 1)].index -= 1;
    }

    objects[(size - 1)] = null;

    boolean found = false;
    byte slotLayer = sprite.layer;
    byte slotIndex = sprite.index;
    // Removes the first slot entry equal to the removed index by shifting the rest down. The count
    // drops only if such an entry was found.
    for (int m = 0; m < layerIndexCount[slotLayer]; m++)
    {
      if (layerIndexes[slotLayer][m] != slotIndex) {
        continue;
      }
      for (int n = m; n < layerIndexCount[slotLayer] - 1; n++)
      {
        layerIndexes[slotLayer][n] = layerIndexes[slotLayer][(n + 1)];
      }
      found = true;
      break;
    }

    if (found) {
      layerIndexCount[slotLayer] -= 1;
    }
    layerSizes[layer] -= 1;
  }

  /**
   * The new object takes the old one's layer and index, and takes its zOrder only when
   * keepZOrder is true.
   */
  public static void replaceObject(Sprite oldSprite, Sprite newSprite, boolean keepZOrder)
  {
    byte layer = oldSprite.layer;
    byte index = oldSprite.index;
    // The outgoing sprite is disposed only when it owns its item. layerSizes stays the same
    // because the slot is reused.
    if (layers[layer][index] != null)
    {
      layers[layer][index].requestRepaint();

      if (layers[layer][index].ownsItem)
      {
        layers[layer][index].dispose();
      }

    }

    layers[layer][index] = newSprite;

    // Without keepZOrder, newSprite keeps the zOrder it already had.
    if (keepZOrder)
      newSprite.state = oldSprite.state;
    newSprite.attach(index, layer);
  }

  public static byte registerSlot(Sprite sprite) {
    layerIndexes[sprite.layer][layerIndexCount[sprite.layer]] = sprite.index;
    layerIndexCount[sprite.layer] += 1;
    // Returns the sprite's position in the layer's slot list. getSlotObject takes this as its
    // entry.
    return (byte)(layerIndexCount[sprite.layer] - 1);
  }

  public static void resetSlots(int layer) {
    layerIndexCount[layer] = 0;
  }

  public static Sprite getSlotObject(byte id, int entry)
  {
    int slot;
    // findSlot gives the layer to search, and a negative result means that no layer has this id.
    if ((slot = SlotManager.findSlot(id)) < 0) {
      return null;
    }
    return layers[slot][layerIndexes[slot][entry]];
  }

  public static void resetState()
  {
    SlotManager.initialize();

    EventDispatcher.clearQueue();

    needsRepaint = true;
    paused = false;
  }

  public static void resetRoot()
  {
    root.setSoftKeys(-1, -1, -1, -1, -1);
  }

  public static void setRootSoftKeys(int left, int leftCommand, int right, int rightCommand)
  {
    // leftCommand is passed for both the third and the second arguments.
    root.setSoftKeys(left, leftCommand, leftCommand, right, rightCommand);
  }

    public static void setSoftKeys(int left, int right) {
    	// Example: setSoftKeys(3, -1) gives left 3 with command 17 and right -1 with command -1.
    	setRootSoftKeys(left, left >= 0 ? 17 : -1, right, right >= 0 ? 18 : -1);
    }

    public static void setPaused(boolean newPaused) {
    if (paused == newPaused) {
      return;
    }
    paused = newPaused;
    // The root is disabled while paused. Repeated calls with the same value do nothing.
    root.setEnabled(!newPaused);
  }

  /**
   * Objects marked dirty draw in full, while others redraw only if they intersect the
   * accumulated clip. Each z level stops at its first match, so duplicate z-orders draw only once.
   */
  protected final synchronized void paint(Graphics g) {
    // Returning here still reports paintDone, so waiters do not block when nothing changed.
    if (!needsRepaint) {
      paintDone = true;
      return;
    }

    needsRepaint = false;
    paintDone = false;

    int[] layerOrder = SlotManager.order;
    
    // back to front over visible layers, each layer drawn by descending z-order
    for (int orderPos = SlotManager.size - 1; orderPos >= 0; orderPos--) {
      int layerNum;
      if (SlotManager.isVisible(layerNum = layerOrder[orderPos])) {
        // The zOrder runs only from 0 to layer size minus 1, so a sprite whose state lies outside
        // that range is never drawn.
        for (int zOrder = layerSizes[layerNum] - 1; zOrder >= 0; zOrder--) {
          for (int i = 0; i < layerSizes[layerNum]; i++) {
            if ((layers[layerNum][i] == null) || (layers[layerNum][i].state != zOrder)) {
              continue;
            }
            if (layers[layerNum][i].dirty)
            {
              layers[layerNum][i].paintWithin(g, null);
              layers[layerNum][i].dirty = false;
            }
            else if (clipRect.intersects(layers[layerNum][i].bounds))
            {
              layers[layerNum][i].paintWithin(g, clipRect.copy());
            }
            break;
          }
        }
      }
    }

    // The root is drawn last, above all layers, and only when it is marked dirty.
    if ((root != null) && (root.dirty))
    {
      root.paintWithin(g, null);
    }

    // Emptying the area makes the next setClip replace it instead of growing it.
    clipRect.set(0, 0, 0, 0);

    needsRepaint = false;
    paintDone = true;
  }

  public static void setClipToScreen()
  {
    // A fixed 240 by 320 area, whatever the real canvas size is.
    setClip(new Rect(0, 0, 240, 320));
  }

  protected final void hideNotify()
  {
    // hidden starts true, so a hide that comes before the first show is ignored. A second hide in
    // a row is ignored too.
    if (hidden) {
      return;
    }
    hidden = true;
    AudioPlayer.pause();
    AudioPlayer.pauseDepth -= 1;
    hiddenTime = System.currentTimeMillis();
    setPaused(true);
  }

  protected final void showNotify()
  {
    // The first show only marks the canvas visible, without posting a menu request or resuming.
    if (firstShow) {
      firstShow = false;
      hidden = false;

      return;
    }

    if (!hidden) {
      return;
    }
    // Hidden duration is handed to Timer.pendingMillis on resume. The first show only clears the hidden
    // flag.
    if (hiddenTime != 0L) {
      // Example: hidden at 1000 ms and shown at 4000 ms gives 3000 ms for Timer.pendingMillis.
      hiddenTime = System.currentTimeMillis() - hiddenTime;
    }
    if (hiddenTime > 0L)
    {
      Timer.pendingMillis = hiddenTime;
    }
    hiddenTime = 0L;

    // Each resume after a hide posts a menu request before unpausing.
    EventDispatcher.postMenuRequest();
    setPaused(false);

    hidden = false;
  }

  /** A new screen size comes with a blank screen, so everything is drawn again. */
  protected final void sizeChanged(int width, int height)
  {
    setClip(new Rect(0, 0, width, height));
  }

  protected final void keyPressed(int keyCode)
  {
    // Key presses post event 0 and releases post event 2. Repeats are ignored.
    EventDispatcher.postDelayed(0, keyCode);
  }

  protected final void keyRepeated(int keyCode)
  {
  }

  protected final void keyReleased(int keyCode)
  {
    EventDispatcher.postDelayed(2, keyCode);
  }

  /**
   * Standard navigation and soft key codes pass through unchanged. Digits 2, 4, 5, 6 and 8 map to
   * directions only when digitsAsArrows is true, other digits keep their value, and anything else
   * becomes -128.
   */
  public static int normalizeKey(int keyCode)
  {
    switch (keyCode)
    {
    case -5:
    case -2:
    case -1:
    case -8:
    case -7:
    case -6:
    case -4:
    case -3:
      return keyCode;
      case KEY_POUND:
      case KEY_STAR:
      return keyCode;
    }
    // number keys double as directions when enabled
    if (CMIDlet.gameLoop.digitsAsArrows())
    {
      // Example: KEY_NUM2 becomes -1 when digits act as arrows, and otherwise stays KEY_NUM2
      // through the digit range check below.
      switch (keyCode)
      {
      case KEY_NUM8:
        return -2;
      case KEY_NUM2:
        return -1;
      case KEY_NUM4:
        return -3;
      case KEY_NUM6:
        return -4;
      case KEY_NUM5:
        return -5;
      }
    }
    if ((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9))
    {
      return keyCode;
    }
    return -128;
  }
}
