import javax.microedition.lcdui.Graphics;

public final class ScrollText extends Sprite
{
  private int timerId;
  private byte[] text;
  private byte[] clippedText;
  byte alignment;
  private byte endPosOrigin;
  private byte font;
  private int scrollOffset;
  int selectedLine;
  private int[] lineStarts;
  private boolean showUpArrow;
  private boolean showDownArrow;
  Tile upScroller;
  Tile downScroller;
  private byte scrollMode;
  private boolean scrolling;
  private int scrollDir;
  private int startPos;
  private int endPos;
  private int firstLine;
  private boolean scrollEnabled;

  /**
   * Bounds are set in the super call, so setLayout sees no position change and only reflows text
   * if the size, font, alignment or line differ.
   */
  public ScrollText(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, byte paramByte1, byte paramByte2)
  {
    super(new Rect(paramInt1, paramInt2, paramInt3, paramInt4));
    this.timerId = -1;
    this.endPosOrigin = 1;
    this.selectedLine = -1;
    this.scrollMode = -1;
    this.scrolling = false;
    this.scrollDir = 1;
    this.scrollEnabled = true;
    super.kind = 5;
    setLayout(paramInt1, paramInt2, paramInt3, paramInt4, paramInt5, paramByte1, paramByte2);
  }

  /**
   * Returns true when the box needs repainting. Text is reloaded only when paramInt5 is not -1 and
   * something changed.
   */
  public final boolean setLayout(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, byte paramByte1, byte paramByte2)
  {
    boolean bool1 = false;
    boolean bool2 = false;
    boolean bool3 = (super.bounds.width != paramInt3) || (this.font != paramByte1);

    if ((super.bounds.width != paramInt3) || (super.bounds.height != paramInt4) || (this.font != paramByte1) || (this.alignment != paramByte2) || (this.selectedLine != paramInt5))
      bool1 = true;
    if ((super.bounds.x != paramInt1) || (super.bounds.y != paramInt2) || (super.bounds.width != paramInt3) || (super.bounds.height != paramInt4))
    {
      bool2 = true;
      super.bounds.set(paramInt1, paramInt2, paramInt3, paramInt4);
    }

    this.font = paramByte1;
    this.alignment = paramByte2;

    // A reload counts as a repaint, even when only the font or alignment changed.
    if (((bool1) || (bool2)) && (paramInt5 != -1))
    {
      bool2 = true;
      this.selectedLine = paramInt5;
      // A new width or font wraps the text again, even when its bytes are the same.
      if (bool3)
        this.text = null;
      setSelectedLine(paramInt5);
    }

    this.scrollMode = -1;
    super.state = 0;
    super.dirty = bool2;

    return bool2;
  }

  public final void setSelectedLine(int paramInt)
  {
    this.selectedLine = paramInt;
    if (paramInt == -1)
      setText(new byte[0]);
    else
      setText(Config3.getText(paramInt));
  }

  /**
   * Rewraps only when the bytes differ from the current text. The same text keeps its scroll
   * position and only has its height and arrows rechecked.
   */
  public final void setText(byte[] paramArrayOfByte)
  {
    boolean bool1 = false;
    boolean bool3;
    boolean bool4;
    this.showDownArrow = (this.showUpArrow = false);
    Rect localRect = super.bounds.copy();

    if ((this.text == null) || ((this.text != null) && (!ByteArrays.bytesEqual(this.text, paramArrayOfByte))))
    {
      bool1 = true;
      this.text = new byte[paramArrayOfByte.length];
      this.scrollOffset = 0;
      System.arraycopy(paramArrayOfByte, 0, this.text, 0, paramArrayOfByte.length);
      this.lineStarts = BitmapFont.wrapLines(this.text, super.bounds.width, this.font);
    }
    removeFromList(0);
    // Number of whole lines that fit. For example, a height of 50 with 12-pixel lines gives 4, so
    // the box shrinks to 48 and moves down by 1.
    int i = super.bounds.height / BitmapFont.lineHeight(this.font);
    this.endPosOrigin = 1;
    if (i < lineCount())
    {
      this.firstLine = i;
      this.showDownArrow = true;
      int j;
      if ((j = i * BitmapFont.lineHeight(this.font)) != super.bounds.height)
      {
        // shrink to whole lines, keeping the box centred
        super.bounds.translate(0, super.bounds.height - j >> 1);
        super.bounds.setSize(-1, j);
      }
      addToList(0);
      this.scrollEnabled = true;
      if (this.endPosOrigin == 1)
        this.endPosOrigin = 4;
    }
    else
    {
      // All lines fit. When the box is not scrollable, scrollOffset becomes a positive offset that
      // centres the text vertically.
      this.firstLine = lineCount();
      if ((this.endPosOrigin == 1) && (!isScrollable()))
        this.scrollOffset = (super.bounds.height - lineCount() * BitmapFont.lineHeight(this.font) >> 1);

      if (this.upScroller != null)
        this.upScroller.setVisible(false);
      if (this.downScroller != null)
        this.downScroller.setVisible(false);
    }

    if (isScrollable())
    {
      Object localObject1 = null;
      updateArrows();
    }

    // Skips requestRepaint when the text is unchanged and the bounds were not shrunk.
    if ((!bool1) && ((bool3 = localRect.x == super.bounds.x) & (bool4 = localRect.y == super.bounds.y) & localRect.width == super.bounds.width & localRect.height == super.bounds.height))
      return;

    requestRepaint();
  }

  public final void setFont(byte paramByte)
  {
    if (this.font == paramByte)
      return;
    this.font = paramByte;
    requestRepaint();
  }

  private int lineCount()
  {
    if (this.lineStarts == null)
      return 0;
    // lineStarts holds one more entry than there are lines, because the last entry marks the end
    // of the text.
    return this.lineStarts.length - 1;
  }

  private boolean isScrollable()
  {
    if (this.lineStarts == null)
      return false;
    if (super.bounds.height < lineCount() * BitmapFont.lineHeight(this.font))
      return true;
    return false;
  }

  public final void setScrollEnabled(boolean paramBoolean)
  {
    if (this.scrollEnabled == paramBoolean)
      return;
    this.scrollEnabled = paramBoolean;

    if ((paramBoolean) && (super.bounds.height / BitmapFont.lineHeight(this.font) < lineCount()))
      addToList(0);
    else
      removeFromList(0);
  }

  /**
   * paramInt1 0 is a key press, where -1 scrolls up one line and -2 scrolls down one. paramInt1 26
   * is a tick from this box's own timer and is ignored for any other timer id.
   */
  public final void resize(int paramInt1, int paramInt2)
  {
    if (paramInt1 == 0)
    {
      if (paramInt2 == -1)
        scrollBy(1 * BitmapFont.lineHeight(this.font));
      else if (paramInt2 == -2)
        scrollBy(-1 * BitmapFont.lineHeight(this.font));
    }

    if (!this.scrolling)
      return;

    if (paramInt1 == 26)
    {
      if (paramInt2 != this.timerId)
        return;
      switch (this.scrollMode)
      {
      // Mode 0 slides a one-line window over the bytes and reverses direction at either end.
      case 0:
        if (((this.scrollDir > 0) && (this.endPos == this.text.length)) || ((this.scrollDir < 0) && (this.startPos == 0)))
        {
          this.scrollDir = (-this.scrollDir);
        }
        else
        {
          this.startPos += this.scrollDir;
          this.endPos += this.scrollDir;
        }
        break;
      // Mode 1 moves one line per tick. Once the last line is in view, the next tick jumps back to
      // the top.
      case 1:
        if (this.scrollOffset == super.bounds.height - lineCount() * BitmapFont.lineHeight(this.font))
        {
          this.scrollOffset = 0;
        }
        else
        {
          this.scrollOffset -= 1 * BitmapFont.lineHeight(this.font);

          if (lineCount() * BitmapFont.lineHeight(this.font) + this.scrollOffset <= super.bounds.height)
          {
            this.scrollOffset = (super.bounds.height - lineCount() * BitmapFont.lineHeight(this.font));
            this.showDownArrow = false;
          }
        }
        break;
      }
      requestRepaint();
    }
  }

  /**
   * scrollOffset is kept between (height - total text height) and 0, where 0 means the first line
   * is at the top.
   */
  private void scrollBy(int paramInt)
  {
    if (isScrollable())
    {
      this.showDownArrow = (this.showUpArrow = true);

      this.scrollOffset += paramInt;
      if (this.scrollOffset >= 0)
      {
        this.scrollOffset = 0;
        this.showUpArrow = false;
      }
      if (lineCount() * BitmapFont.lineHeight(this.font) + this.scrollOffset <= super.bounds.height)
      {
        this.scrollOffset = (super.bounds.height - lineCount() * BitmapFont.lineHeight(this.font));
        this.showDownArrow = false;
      }

      updateArrows();
    }
    requestRepaint();
  }

  public final void paint(Graphics paramGraphics)
  {
    if (this.text == null)
      return;

    if (this.scrollMode == 0)
    {
      if (!this.scrolling)
        BitmapFont.drawTextRange(this.clippedText, 0, this.clippedText.length, super.bounds.x, super.bounds.y, paramGraphics, this.font);
      else
        BitmapFont.drawTextRange(this.text, this.startPos, this.endPos, super.bounds.x, super.bounds.y, paramGraphics, this.font);
    }
    else
    {
      int i = 0;
      int j = BitmapFont.lineHeight(this.font);
      int k;
      // First visible line is -scrollOffset / lineHeight. For example, an offset of -30 with
      // 12-pixel lines gives line 2, and a partial line adds one more to draw. The end is capped
      // at the line count.
      int m = (k = this.scrollOffset >= 0 ? 0 : -this.scrollOffset / j) + this.firstLine;
      if (this.scrollOffset % j != 0)
        m++;
      if (m >= this.lineStarts.length)
        m = this.lineStarts.length - 1;

      for (k -= 1; ++k < m; )
      {
        i = this.lineStarts[k];
        int n = this.lineStarts[(k + 1)];

        // trim leading and trailing spaces
        for (; (i < n) && (this.text[i] == 32); i++);
        while ((n > i) && (this.text[(n - 1)] == 32))
          n--;
        if (this.alignment == 1)
        {
          int i2 = super.bounds.width - BitmapFont.rangeWidth(this.text, i, n, this.font) >> 1;
          BitmapFont.drawTextRange(this.text, i, n, super.bounds.x + i2, super.bounds.y + this.scrollOffset + BitmapFont.lineHeight(this.font) * k, paramGraphics, this.font);
        }
        else if (this.alignment == 0)
        {
          BitmapFont.drawTextRange(this.text, i, n, super.bounds.x, super.bounds.y + this.scrollOffset + BitmapFont.lineHeight(this.font) * k, paramGraphics, this.font);
        }
        else
        {
          // Alignment 1 centres, 0 aligns left and 2 aligns right. Any other value draws nothing.
          if (this.alignment != 2)
            continue;
          int i3 = super.bounds.width - BitmapFont.rangeWidth(this.text, i, n, this.font);
          BitmapFont.drawTextRange(this.text, i, n, super.bounds.x + i3, super.bounds.y + this.scrollOffset + BitmapFont.lineHeight(this.font) * k, paramGraphics, this.font);
        }
      }
    }
  }

  public final void updateArrows()
  {
    if (this.lineStarts != null)
    {
      this.showDownArrow = (this.showUpArrow = true);
      if (this.scrollOffset >= 0)
        this.showUpArrow = false;
      if (lineCount() * BitmapFont.lineHeight(this.font) + this.scrollOffset <= super.bounds.height)
        this.showDownArrow = false;
    }
    if (this.upScroller != null)
      this.upScroller.setVisible(this.showUpArrow);
    if (this.downScroller != null)
      this.downScroller.setVisible(this.showDownArrow);
  }

  public final void setFocused(boolean paramBoolean)
  {
    super.setFocused(paramBoolean);

    if (paramBoolean)
    {
      updateArrows();
    }
    else
    {
      // upScroller and downScroller must be set before focus is removed, because these calls have
      // no null check.
      this.upScroller.setVisible(false);
      this.downScroller.setVisible(false);
    }
    setScrollEnabled(paramBoolean);
  }

  /**
   * Mode 0 marquees a single line and mode 1 pages vertically. Either mode falls back to -1 when
   * the text already fits.
   */
  public final void setScrollMode(byte paramByte)
  {
    Timer.cancel(this.timerId);

    switch (paramByte)
    {
    case 0:
      if (BitmapFont.textWidth(this.text, this.font) <= super.bounds.width)
      {
        this.scrollMode = -1;

        return;
      }
      this.scrollDir = 1;
      this.startPos = 0;
      this.endPos = 1;

      // Widens the window while the next byte plus "..." still fits, to build the static clipped
      // preview.
      while ((this.endPos < this.text.length - 1) && (super.bounds.width > BitmapFont.textWidth(ByteArrays.copyRange(this.text, this.startPos, this.endPos + 1), this.font) + BitmapFont.textWidth("...".getBytes(), this.font)))
        this.endPos += 1;

      this.clippedText = ByteArrays.concatBytes(ByteArrays.copyRange(this.text, this.startPos, this.endPos), "...".getBytes());
      break;
    case 1:
      if (super.bounds.height >= BitmapFont.lineHeight(this.font) * lineCount())
      {
        this.scrollMode = -1;
        return;
      }
      break;
    default:
    }

    this.scrollMode = paramByte;
    this.scrolling = false;
    removeFromList(0);
    this.showDownArrow = (this.showUpArrow = false);

    if (this.upScroller != null)
      this.upScroller.setVisible(false);
    if (this.downScroller != null)
      this.downScroller.setVisible(false);
    addToList(26);
    this.scrolling = true;

    switch (this.scrollMode)
    {
    case 0:
      // Marquee ticks every 300 ms and paging every 2000 ms. Both timers repeat and deliver event
      // 26 to resize.
      this.timerId = Timer.schedule(300, 26, true);
      Timer.setArg(this.timerId, this.timerId);

      break;
    case 1:
      this.timerId = Timer.schedule(2000, 26, true);
      Timer.setArg(this.timerId, this.timerId);

      break;
    default:
      break;
    }

    Timer.resume(this.timerId);
  }

  public final void tick()
  {
    removeFromList(0);
    removeFromList(26);
  }
}
