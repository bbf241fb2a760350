/*
 * A text box sprite of kind 5 that holds a byte string, wraps it into lines with BitmapFont and
 * draws the lines inside its bounds. When the lines overflow the height, setText shrinks the box
 * to whole lines, joins event list 0 and lets key events scroll one line at a time, with the up
 * and down tiles showing which way more text lies. setScrollMode instead starts a repeating timer
 * whose event 26 drives one of two modes. Mode 0 is a marquee that slides a byte window back and
 * forth, and mode 1 pages down a line per tick and jumps back to the top.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollText extends Sprite
{
  /**
   * Id of the auto-scroll timer. -1 until setScrollMode schedules one.
   */
  private int timerId;
  private byte[] text;
  /**
   * The first part of the text followed by "...", drawn in marquee mode while scrolling is off.
   */
  private byte[] clippedText;
  byte alignment;
  private byte verticalAlign;
  private byte font;
  /**
   * Pixel offset added to every line's y. It is 0 at the top and negative once scrolled. For text
   * that does not overflow, it can be positive to centre the lines.
   */
  private int scrollOffset;
  int textId;
  /**
   * Byte offsets where each line starts, plus a final end offset, so the line count is its length
   * minus 1.
   */
  private int[] lineStarts;
  private boolean showUpArrow;
  private boolean showDownArrow;
  Tile upScroller;
  Tile downScroller;
  /**
   * -1 means no auto-scroll, 0 the marquee and 1 line paging.
   */
  private byte scrollMode;
  private boolean scrolling;
  private int scrollDir;
  /**
   * startPos and endPos bound the byte window that the marquee draws.
   */
  private int startPos;
  private int endPos;
  private int visibleLines;
  private boolean scrollEnabled;

  /**
   * Bounds are set in the super call, so setLayout sees no position change and only reflows text
   * if the size, font, alignment or text id differ.
   */
  public ScrollText(int x, int y, int width, int height, int id, byte fontId, byte align)
  {
    super(new Rect(x, y, width, height));
    this.timerId = -1;
    this.verticalAlign = 1;
    this.textId = -1;
    this.scrollMode = -1;
    this.scrolling = false;
    this.scrollDir = 1;
    this.scrollEnabled = true;
    super.kind = 5;
    setLayout(x, y, width, height, id, fontId, align);
  }

  /**
   * Returns true when the box needs repainting. Text is reloaded only when id is not -1 and
   * something changed.
   */
  public final boolean setLayout(int x, int y, int width, int height, int id, byte fontId, byte align)
  {
    boolean layoutChanged = false;
    boolean needsRepaint = false;
    // A rewrap is needed only when the width or font changes, since only those affect the line
    // breaks.
    boolean rewrap = (super.bounds.width != width) || (this.font != fontId);

    if ((super.bounds.width != width) || (super.bounds.height != height) || (this.font != fontId) || (this.alignment != align) || (this.textId != id))
      layoutChanged = true;
    if ((super.bounds.x != x) || (super.bounds.y != y) || (super.bounds.width != width) || (super.bounds.height != height))
    {
      needsRepaint = true;
      super.bounds.set(x, y, width, height);
    }

    this.font = fontId;
    this.alignment = align;

    // With id -1 the text is never reloaded, even when the layout changed.
    if (((layoutChanged) || (needsRepaint)) && (id != -1))
    {
      needsRepaint = true;
      this.textId = id;
      // A new width or font wraps the text again, even when its bytes are the same.
      if (rewrap)
        this.text = null;
      setTextId(id);
    }

    // Every call clears the auto-scroll mode and resets zOrder to 0.
    this.scrollMode = -1;
    super.state = 0;
    super.dirty = needsRepaint;

    return needsRepaint;
  }

  public final void setTextId(int id)
  {
    this.textId = id;
    if (id == -1)
      setText(new byte[0]);
    else
      setText(Config3.getText(id));
  }

  public final void setText(byte[] newText)
  {
    boolean textChanged = false;
    this.showDownArrow = (this.showUpArrow = false);
    Rect oldBounds = super.bounds.copy();

    // Compares by content, so setting the same bytes again keeps scrollOffset and the current line
    // breaks.
    if ((this.text == null) || ((this.text != null) && (!ByteArrays.bytesEqual(this.text, newText))))
    {
      textChanged = true;
      this.text = new byte[newText.length];
      this.scrollOffset = 0;
      System.arraycopy(newText, 0, this.text, 0, newText.length);
      this.lineStarts = BitmapFont.wrapLines(this.text, super.bounds.width, this.font);
    }
    removeFromList(0);
    // Example: a height of 50 with 12-pixel lines fits 4 lines. Those take 48 pixels, so the box
    // moves down (50-48)>>1 = 1 pixel and becomes 48 high.
    int lines = super.bounds.height / BitmapFont.lineHeight(this.font);
    this.verticalAlign = 1;
    if (lines < lineCount())
    {
      this.visibleLines = lines;
      this.showDownArrow = true;
      int linesHeight;
      if ((linesHeight = lines * BitmapFont.lineHeight(this.font)) != super.bounds.height)
      {
        // shrink to whole lines, keeping the box centred
        super.bounds.translate(0, super.bounds.height - linesHeight >> 1);
        super.bounds.setSize(-1, linesHeight);
      }
      addToList(0);
      this.scrollEnabled = true;
      // verticalAlign was set to 1 just above, so an overflowing box always ends at 4.
      if (this.verticalAlign == 1)
        this.verticalAlign = 4;
    }
    else
    {
      this.visibleLines = lineCount();
      if ((this.verticalAlign == 1) && (!isScrollable()))
        this.scrollOffset = (super.bounds.height - lineCount() * BitmapFont.lineHeight(this.font) >> 1);

      if (this.upScroller != null)
        this.upScroller.setVisible(false);
      if (this.downScroller != null)
        this.downScroller.setVisible(false);
    }

    if (isScrollable())
    {
      updateArrows();
    }

    // Skips requestRepaint when the text is unchanged and the bounds were not shrunk.
    if ((!textChanged) && (oldBounds.x == super.bounds.x & oldBounds.y == super.bounds.y & oldBounds.width == super.bounds.width & oldBounds.height == super.bounds.height))
      return;

    requestRepaint();
  }

  public final void setFont(byte fontId)
  {
    if (this.font == fontId)
      return;
    this.font = fontId;
    requestRepaint();
  }

  private int lineCount()
  {
    // Before any text has been wrapped, the count is 0.
    if (this.lineStarts == null)
      return 0;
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

  public final void setScrollEnabled(boolean enable)
  {
    if (this.scrollEnabled == enable)
      return;
    this.scrollEnabled = enable;

    // The box joins key list 0 only when enabled and its lines overflow. Otherwise it leaves the
    // list.
    if ((enable) && (super.bounds.height / BitmapFont.lineHeight(this.font) < lineCount()))
      addToList(0);
    else
      removeFromList(0);
  }

  /**
   * event 0 is a key press, where -1 scrolls up one line and -2 scrolls down one. event 26
   * is a tick from this box's own timer and is ignored for any other timer id.
   */
  public final void handleEvent(int event, int arg)
  {
    if (event == 0)
    {
      if (arg == -1)
        scrollBy(BitmapFont.lineHeight(this.font));
      else if (arg == -2)
        scrollBy(-BitmapFont.lineHeight(this.font));
    }

    if (!this.scrolling)
      return;

    if (event == 26)
    {
      // Every ScrollText receives event 26, so the timer id passed as the argument picks out this
      // box's own ticks.
      if (arg != this.timerId)
        return;
      switch (this.scrollMode)
      {
      case 0:
        // The marquee reverses at either end of the text, and the tick that reverses moves
        // nothing. Example: with endPos at text.length, scrollDir becomes -1 and the window then
        // slides back one byte per tick.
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
      case 1:
        // Example: a height of 48 with 6 lines of 12 is 72 pixels. The offset goes from 0 to -12
        // to -24, which is clamped as the bottom, and the next tick finds -24 = 48-72 and wraps
        // back to 0.
        if (this.scrollOffset == super.bounds.height - lineCount() * BitmapFont.lineHeight(this.font))
        {
          this.scrollOffset = 0;
        }
        else
        {
          this.scrollOffset -= BitmapFont.lineHeight(this.font);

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

  private void scrollBy(int delta)
  {
    // A positive delta moves toward the first line. The result is clamped between 0 and height
    // minus total text height, and the arrows are hidden at each limit.
    if (isScrollable())
    {
      this.showDownArrow = (this.showUpArrow = true);

      this.scrollOffset += delta;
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

  public final void paint(Graphics g)
  {
    if (this.text == null)
      return;

    if (this.scrollMode == 0)
    {
      if (!this.scrolling)
        BitmapFont.drawTextRange(this.clippedText, 0, this.clippedText.length, super.bounds.x, super.bounds.y, g, this.font);
      else
        BitmapFont.drawTextRange(this.text, this.startPos, this.endPos, super.bounds.x, super.bounds.y, g, this.font);
    }
    else
    {
      int start = 0;
      int lineHeight = BitmapFont.lineHeight(this.font);
      int line;
      int endLine = (line = this.scrollOffset >= 0 ? 0 : -this.scrollOffset / lineHeight) + this.visibleLines;
      if (this.scrollOffset % lineHeight != 0)
        endLine++;
      if (endLine >= this.lineStarts.length)
        endLine = this.lineStarts.length - 1;

      // Decrementing first lets the pre-increment test start the loop at the first visible line.
      for (line -= 1; ++line < endLine; )
      {
        start = this.lineStarts[line];
        int end = this.lineStarts[(line + 1)];

        // trim leading and trailing spaces
        for (; (start < end) && (this.text[start] == 32); start++);
        while ((end > start) && (this.text[(end - 1)] == 32))
          end--;
        // Alignment 1 centres, 0 aligns left and 2 aligns right. Any other value draws nothing.
        if (this.alignment == 1)
        {
          // The subtraction binds tighter than the shift, so the centring offset is half the
          // unused width.
          int centerOffset = super.bounds.width - BitmapFont.rangeWidth(this.text, start, end, this.font) >> 1;
          BitmapFont.drawTextRange(this.text, start, end, super.bounds.x + centerOffset, super.bounds.y + this.scrollOffset + BitmapFont.lineHeight(this.font) * line, g, this.font);
        }
        else if (this.alignment == 0)
        {
          BitmapFont.drawTextRange(this.text, start, end, super.bounds.x, super.bounds.y + this.scrollOffset + BitmapFont.lineHeight(this.font) * line, g, this.font);
        }
        else
        {
          if (this.alignment != 2)
            continue;
          int rightOffset = super.bounds.width - BitmapFont.rangeWidth(this.text, start, end, this.font);
          BitmapFont.drawTextRange(this.text, start, end, super.bounds.x + rightOffset, super.bounds.y + this.scrollOffset + BitmapFont.lineHeight(this.font) * line, g, this.font);
        }
      }
    }
  }

  public final void updateArrows()
  {
    if (this.lineStarts != null)
    {
      // An arrow shows only where text lies beyond that edge, judged by the same limits that
      // scrollBy uses.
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

  public final void setFocused(boolean focused)
  {
    super.setFocused(focused);

    if (focused)
    {
      updateArrows();
    }
    else
    {
      this.upScroller.setVisible(false);
      this.downScroller.setVisible(false);
    }
    // Focus also decides whether the box receives key scrolling, through event list 0.
    setScrollEnabled(focused);
  }

  public final void setScrollMode(byte mode)
  {
    // Any earlier auto-scroll timer is cancelled before the new mode is set up.
    Timer.cancel(this.timerId);

    switch (mode)
    {
    case 0:
      // The marquee starts only when the text is wider than the box. Otherwise the mode stays -1.
      if (BitmapFont.textWidth(this.text, this.font) <= super.bounds.width)
      {
        this.scrollMode = -1;

        return;
      }
      this.scrollDir = 1;
      this.startPos = 0;
      this.endPos = 1;

      // The window grows until it plus "..." would no longer fit in the width, but stops one byte
      // before the end of the text.
      while ((this.endPos < this.text.length - 1) && (super.bounds.width > BitmapFont.textWidth(ByteArrays.copyRange(this.text, this.startPos, this.endPos + 1), this.font) + BitmapFont.textWidth("...".getBytes(), this.font)))
        this.endPos += 1;

      this.clippedText = ByteArrays.concatBytes(ByteArrays.copyRange(this.text, this.startPos, this.endPos), "...".getBytes());
      break;
    case 1:
      // Paging starts only when the lines overflow the height.
      if (super.bounds.height >= BitmapFont.lineHeight(this.font) * lineCount())
      {
        this.scrollMode = -1;
        return;
      }
      break;
    default:
    }

    this.scrollMode = mode;
    this.scrolling = false;
    // Manual scrolling is turned off and the arrows hidden, so only the timer moves the text.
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
      // 26 to handleEvent.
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

    // The timer is resumed only once its argument has been set to its own id.
    Timer.resume(this.timerId);
  }

  public final void dispose()
  {
    // The box leaves both the key list and the timer event list.
    removeFromList(0);
    removeFromList(26);
  }
}
