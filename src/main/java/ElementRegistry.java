import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ElementRegistry extends Canvas
{

	  public static boolean needsRepaint = false;
	  public static Container root;
  private static boolean firstShow = true;
  private static ElementRegistry instance;
  static Sprite[][] layers;
  static byte[][] layerIndexes;
  static int[] layerIndexCount;
  static int[] layerSizes;
  private static long hiddenTime;
  static boolean hidden = true;
  public static int screenWidth = -1;
  private static Rect clipRect = new Rect(0, 0, 0, 0);
  static boolean paused = false;
  
  public static boolean paintDone = true;

  /**
   * An empty clip is replaced by the new rect, while a non-empty one grows to cover it. The next
   * paint redraws objects that intersect the clip, then resets it to empty.
   */
  public static void setClip(Rect paramRect)
  {
    if ((ElementRegistry.clipRect.width == 0) || (ElementRegistry.clipRect.height == 0))
    {
      ElementRegistry.clipRect.x = paramRect.x;
      ElementRegistry.clipRect.y = paramRect.y;
      ElementRegistry.clipRect.width = paramRect.width;
      ElementRegistry.clipRect.height = paramRect.height;
    }
    else
      ElementRegistry.clipRect.expandTo(paramRect);

    needsRepaint = true;
  }

  public static ElementRegistry getInstance()
  {
    if (instance == null)
      instance = new ElementRegistry();
    return instance;
  }

  /**
   * Builds 15 layers, each with a fixed 75 slots. addObject silently drops any object beyond that.
   */
  ElementRegistry()
  {
    Timer.resetAll();
    RandomUtil.seedTime = System.currentTimeMillis();
    RandomUtil.seedMask = 281474976710655L;

    int i = 15;

    layers = new Sprite[i][];
    layerSizes = new int[i];
    layerIndexes = new byte[i][];
    layerIndexCount = new int[i];

    for (int j = 0; j < i; j++)
    {
      layers[j] = new Sprite[75];
      layerIndexes[j] = new byte[75];
      layerIndexCount[j] = 0;
    }

    for (int j = 0; j < i; j++)
      layerSizes[j] = 0;

    root = new Container();
    root.setImages(-1, -1, -1, -1, -1);

    needsRepaint = false;

    root.dirty = false;

    System.currentTimeMillis();

    // per-device tweaks
    String str;
    // Platform string checks tune compatibility, maximum volume and touch input for specific Nokia
    // models. Later checks override earlier ones, for example the NokiaN78 matches both the NokiaN
    // and touch lists.
    if (((str = System.getProperty("microedition.platform")).startsWith("Nokia6300")) ||
      (str.startsWith("Nokia6233")) || (str.startsWith("Nokia6288")) || 
      (str.startsWith("Nokia6280")) || 
      (str.startsWith("Nokia7390")) || (str.startsWith("Nokia6234")) || (str.startsWith("Nokia6131")) || 
      (str.startsWith("Nokia7500")) || (str.startsWith("Nokia6220c")) || (str.startsWith("Nokia6210")) || 
      (str.startsWith("NokiaN78")) || (str.startsWith("Nokia6267")))
    {
      Config.nokiaCompat = false;
    }

    if ((str.startsWith("NokiaN")) || (str.startsWith("Nokia5700")))
      if (str.startsWith("NokiaN95"))
        AudioPlayer.maxVolume = 30;
      else
        AudioPlayer.maxVolume = 55;
    if ((str.startsWith("NokiaE")) || (str.startsWith("Nokia7370")))
      if (str.startsWith("NokiaE65"))
        AudioPlayer.maxVolume = 70;
      else
        AudioPlayer.maxVolume = 80;
    if (str.startsWith("Nokia6110"))
      AudioPlayer.maxVolume = 70;

    if ((str.startsWith("Nokia7390")) || 
      (str.startsWith("Nokia6220c")) || (str.startsWith("Nokia6210")) || 
      (str.startsWith("NokiaN78")) || 
      (str.startsWith("Nokia7370")))
    {
      Config.touchInput = true;
    }
  }

  public static int getScreenWidth()
  {
    if (screenWidth <= 0)
      return 320;
    return screenWidth;
  }

  /**
   * Drops every object from index paramInt1 up, disposing only those that own their item, and
   * truncates the layer to paramInt1.
   */
  public static void clearLayer(int paramInt1, int paramInt2)
  {
    for (int i = paramInt1; i < layerSizes[paramInt2]; i++)
    {
      if (layers[paramInt2][i] != null)
      {
        layers[paramInt2][i].requestRepaint();

        if (layers[paramInt2][i].ownsItem)
        {
          layers[paramInt2][i].tick();
        }
        layers[paramInt2][i] = null;
      }
    }
    layerSizes[paramInt2] = paramInt1;
  }

  public static Sprite getObject(int paramInt1, int paramInt2)
  {
    return findObject(paramInt1, paramInt2, 0);
  }

  /**
   * Returns the match that comes after skipping paramInt3 earlier objects of the same kind.
   * paramInt3 0 returns the first match.
   */
  public static Sprite findObject(int paramInt1, int paramInt2, int paramInt3)
  {
    Sprite localObject = null;
    if (paramInt1 < 0)
      return null;

    for (int i = 0; i < layerSizes[paramInt1]; i++)
    {
      if (layers[paramInt1][i].kind != paramInt2) {
        continue;
      }
      if (--paramInt3 >= 0) {
        continue;
      }

      localObject = layers[paramInt1][i];
      break;
    }

    return localObject;
  }

  public static ScrollText getTextBox(int paramInt1, int paramInt2)
  {
    return (ScrollText)findObject(paramInt1, 5, paramInt2);
  }

  public static PaintedRect getPanel(int paramInt1, int paramInt2)
  {
    return (PaintedRect)findObject(paramInt1, 4, paramInt2);
  }

  public static Tile getScroller(int paramInt1, int paramInt2)
  {
    return (Tile)findObject(paramInt1, 3, paramInt2);
  }

  public static Tile findScroller(int paramInt1, int paramInt2)
  {
    return findScroller(paramInt1, paramInt2, 0);
  }

  public static Tile findScroller(int paramInt1, int paramInt2, int paramInt3)
  {
    Tile localObject = null;
    if (paramInt1 < 0)
      return null;

    for (int i = 0; i < layerSizes[paramInt1]; i++)
    {
      Tile localObject2;
      if ((layers[paramInt1][i].kind != 3) || ((localObject2 = (Tile)layers[paramInt1][i]).getTileId() != paramInt2) || 
        (--paramInt3 >= 0)) {
        continue;
      }
      localObject = localObject2;
      break;
    }

    return localObject;
  }

  public static void addObject(int paramInt, Sprite paramArtObj)
  {
    addObject(paramInt, paramArtObj, false);
  }

  /**
   * When paramBoolean is true, the new object takes its own zOrder and every existing object at or
   * above it is pushed up by one.
   */
  public static void addObject(int paramInt, Sprite paramArtObj, boolean paramBoolean)
  {
	if (paramArtObj == null)
		return;
	
    if (layerSizes[paramInt] >= layers[paramInt].length)
    {
      return;
    }
      layers[paramInt][layerSizes[paramInt]] = paramArtObj;

      paramArtObj.attach(layerSizes[paramInt], paramInt);

    if (paramBoolean)
    {
      for (int i = 0; i < layerSizes[paramInt]; i++)
      {
        if (layers[paramInt][i].state < paramArtObj.state)
          continue;
        layers[paramInt][i].state += 1;
      }
    }

    layerSizes[paramInt] += 1;
  }

  /**
   * Shifts later objects down to close the gap and keep index equal to array position. It also
   * lowers the z-orders above the removed one so they stay contiguous and removes its slot entry.
   */
  public static void removeObject(Sprite paramArtObj)
  {
	if (paramArtObj == null)
		return;
	  
    byte b1 = paramArtObj.state;
    byte b2 = paramArtObj.layer;
    byte b3 = paramArtObj.index;
    int i = layerSizes[b2];
    Sprite[] localObject = layers[b2];

    for (int k = 0; k < i; k++)
    {
      if (localObject[k].state > b1)
      {
        localObject[k].state -= 1;
      }

      if (k <= b3) {
        continue;
      }
      localObject[(k - 1)] = localObject[k];
      localObject[(k - 1)].index -= 1;
    }

    localObject[(i - 1)] = null;

    boolean flag = false;
    byte b4 = paramArtObj.layer;
    byte b5 = paramArtObj.index;
    for (int m = 0; m < layerIndexCount[b4]; m++)
    {
      if (layerIndexes[b4][m] != b5) {
        continue;
      }
      for (int n = m; n < layerIndexCount[b4] - 1; n++)
      {
        layerIndexes[b4][n] = layerIndexes[b4][(n + 1)];
      }
      flag = true;
      break;
    }

    if (flag) {
      layerIndexCount[b4] -= 1;
    }
    layerSizes[b2] -= 1;
  }

  /**
   * The new object takes the old one's layer and index, and takes its zOrder only when
   * paramBoolean is true.
   */
  public static void replaceObject(Sprite paramArtObj1, Sprite paramArtObj2, boolean paramBoolean)
  {
    byte b1 = paramArtObj1.layer;
    byte b2 = paramArtObj1.index;
    if (layers[b1][b2] != null)
    {
      layers[b1][b2].requestRepaint();

      if (layers[b1][b2].ownsItem)
      {
        layers[b1][b2].tick();
      }

    }

    layers[b1][b2] = paramArtObj2;

    if (paramBoolean)
      paramArtObj2.state = paramArtObj1.state;
    paramArtObj2.attach(b2, b1);
  }

  public static byte registerSlot(Sprite paramArtObj) {
    layerIndexes[paramArtObj.layer][layerIndexCount[paramArtObj.layer]] = paramArtObj.index;
    layerIndexCount[paramArtObj.layer] += 1;
    return (byte)(layerIndexCount[paramArtObj.layer] - 1);
  }

  public static void resetSlots(int paramInt) {
    layerIndexCount[paramInt] = 0;
  }

  public static Sprite getSlotObject(byte paramByte, int paramInt)
  {
    int i;
    if ((i = SlotManager.findSlot(paramByte)) < 0) {
      return null;
    }
    return layers[i][layerIndexes[i][paramInt]];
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
    root.setImages(-1, -1, -1, -1, -1);
  }

  public static void setRootArea(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    root.setImages(paramInt1, paramInt2, paramInt2, paramInt3, paramInt4);
  }

    /**
     * Negative soft key ids clear that side. Otherwise 17 and 18 are passed as the left and right
     * values.
     */
    public static void setSoftKeys(int left, int right) {
    	setRootArea(left, left >= 0 ? 17 : -1, right, right >= 0 ? 18 : -1);
    }

    public static void setPaused(boolean newPaused) {
    if (paused == newPaused) {
      return;
    }
    paused = newPaused;
    root.setEnabled(!newPaused);
  }

  /**
   * Objects marked dirty draw in full, while others redraw only if they intersect the
   * accumulated clip. Each z level stops at its first match, so duplicate z-orders draw only once.
   */
  protected final synchronized void paint(Graphics g) {
    if (!needsRepaint) {
      paintDone = true;
      return;
    }

    needsRepaint = false;
    paintDone = false;

    int[] layerOrder = SlotManager.order;
    
    // back to front over visible layers, each layer drawn by descending z-order
    for (int i2 = SlotManager.size - 1; i2 >= 0; i2--) {
      int layerNum;
      if (SlotManager.isVisible(layerNum = layerOrder[i2])) {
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

    if ((root != null) && (root.dirty))
    {
      root.paintWithin(g, null);
    }

    clipRect.set(0, 0, 0, 0);

    needsRepaint = false;
    paintDone = true;
  }

  public static void setClipToScreen()
  {
    setClip(new Rect(0, 0, 240, 320));
  }

  protected final void hideNotify()
  {
    if (hidden) {
      return;
    }
    hidden = true;
    AudioPlayer.pause();
    // Lowers pauseDepth again after pause(), so a hide does not leave an extra pause level behind.
    AudioPlayer.pauseDepth -= 1;
    hiddenTime = System.currentTimeMillis();
    setPaused(true);
  }

  protected final void showNotify()
  {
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
      hiddenTime = System.currentTimeMillis() - hiddenTime;
    }
    if (hiddenTime > 0L)
    {
      Timer.pendingMillis = hiddenTime;
    }
    hiddenTime = 0L;

    EventDispatcher.postDefaultEvent();
    setPaused(false);

    hidden = false;
  }

  /** A new screen size comes with a blank screen, so everything is drawn again. */
  protected final void sizeChanged(int width, int height)
  {
    setClip(new Rect(0, 0, width, height));
  }

  protected final void keyPressed(int paramInt)
  {
    EventDispatcher.postDelayed(0, paramInt);
  }

  protected final void keyRepeated(int paramInt)
  {
  }

  protected final void keyReleased(int paramInt)
  {
    EventDispatcher.postDelayed(2, paramInt);
  }

  /**
   * Standard navigation and soft key codes pass through unchanged. Digits 2, 4, 5, 6 and 8 map to
   * directions only when digitsAsArrows is true, other digits keep their value, and anything else
   * becomes -128.
   */
  public static int normalizeKey(int paramInt)
  {
    switch (paramInt)
    {
    case -5:
    case -2:
    case -1:
    case -8:
    case -7:
    case -6:
    case -4:
    case -3:
      return paramInt;
      case 35:
      case 42:
      return paramInt;
    }
    // number keys double as directions when enabled
    if (CMIDlet.gameLoop.digitsAsArrows())
    {
      switch (paramInt)
      {
      case 56:
        return -2;
      case 50:
        return -1;
      case 52:
        return -3;
      case 54:
        return -4;
      case 53:
        return -5;
      }
    }
    if ((paramInt >= 48) && (paramInt <= 57))
    {
      return paramInt + 48 - 48;
    }
    return -128;
  }
}
