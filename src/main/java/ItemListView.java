/*
 * Shows a vertical list of texts looked up by id, drawn with BitmapFont, and moves a selection on
 * key events. layout fits rows to the bounds, trimming the height for a scrolling list or centring
 * a short one, and select scrolls the chosen row into view. With backgrounds on, event 17 is held
 * back while the selected row blinks on a timer, then posted again. setActive adds the view to the
 * lists for events 0 and 17, and dispose takes it off.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemListView extends Sprite {

	byte[][] items;
	/**
	 * Horizontal gap from bounds.x to each row's text.
	 */
	int textInset = 4;
	int spacing = 10;
	private int topMargin = 1;
	/**
	 * Y of row 0 relative to bounds.y; it goes negative as the list scrolls down.
	 */
	private int scrollY;
	private int visibleRows;
	private boolean canScrollDown;
	private boolean canScrollUp;
	Tile upArrow;
	Tile downArrow;
	int selected;
	private boolean active = false;
	/**
	 * BitmapFont font number; 3 uses slot 1.
	 */
	private byte font = 3;
	public int focusColor = 0;
	private boolean drawBackgrounds;
	public int selectedImage;
	public int itemImage;
	public int selectedAlign;
	public int blinkImage;
	/**
	 * -1 while no blink runs, otherwise the id from Timer.schedule.
	 */
	private int blinkTimer = -1;
	/**
	 * Counts event 47 ticks; odd counts show blinkImage on the selected row.
	 */
	private int blinkCount;

	public ItemListView(Rect rect, int[] textIds, byte type, int value, boolean flag) {
		super(rect);
		kind = 7;
		// Set before setItems because setItems calls layout, which reads spacing.
		spacing = 1;
		this.drawBackgrounds = true;
		setItems(textIds);
	}

	public ItemListView(Rect rect, int[] textIds) {
		super(rect);
		kind = 7;
		setItems(textIds);
	}

	public final void setActive(boolean active) {
		// Returning on no change keeps the view from being added to the same list twice.
		if (this.active == active)
			return;
		this.active = active;
		if (this.active) {
			addToList(0);
			addToList(17);
		} else {
			removeFromList(0);
			removeFromList(17);
		}
	}

	private void setItems(int[] textIds) {
		byte[][] texts = new byte[textIds.length][];
		for (int i = 0; i < textIds.length; i++)
			texts[i] = Config3.getText(textIds[i]);
		items = texts;
		layout();
	}

	/**
	 * Fits the rows to the bounds with the current spacing. Callers that change spacing after
	 * construction call it again.
	 */
	final void layout() {
		// n rows fit when n * lineHeight + (n - 1) * spacing stays within height: height 60,
		// lineHeight 10 and spacing 1 give (60 + 1) / 11 = 5 rows.
		visibleRows = (bounds.height + spacing) / (BitmapFont.lineHeight(font) + spacing);
		if (visibleRows < items.length) {
			scrollY = topMargin;
			canScrollDown = true;
			canScrollUp = false;
			// The height is trimmed to exactly the visible rows plus the top margin.
			bounds.setSize(-1, topMargin + visibleRows * (spacing + BitmapFont.lineHeight(font)));
		} else {
			int totalHeight = items.length * (BitmapFont.lineHeight(font) + spacing) - spacing;
			// centre the whole list vertically
			scrollY = bounds.height - totalHeight >> 1;
			if (visibleRows > items.length)
				visibleRows = items.length;
		}
		// Sets both flags from the row count, replacing the values set above.
		updateScrollArrows();
		setActive(true);
	}

	/**
	 * Scrolls only when rows exceed visibleRows: a row above the top lands at topMargin, one past
	 * the bottom lands in the last visible row. An index below 0 clears the selection and skips
	 * the repaint.
	 */
	private void select(int index) {
		selected = index;
		if (selected < 0)
			return;
		if (visibleRows < items.length) {
			if (scrollY + selected * (BitmapFont.lineHeight(font) + spacing) < 0) {
				scrollY = topMargin - selected * (BitmapFont.lineHeight(font) + spacing);
				canScrollDown = true;
				if (selected == 0) {
					canScrollUp = false;
				}
				updateScrollArrows();
			} else if (scrollY + selected * (BitmapFont.lineHeight(font) + spacing) + BitmapFont.lineHeight(font) > bounds.height) {
				// With 5 visible rows, row height 11 and topMargin 1, selecting row 7 gives 1 + (5
				// - 1 - 7) * 11 = -32, placing the row at 45, inside the trimmed height of 56.
				scrollY = topMargin + (visibleRows - 1 - selected) * (BitmapFont.lineHeight(font) + spacing);
				canScrollUp = true;
				if (selected == items.length - 1) {
					canScrollDown = false;
				}
				updateScrollArrows();
			}
		}
		requestRepaint();
	}

	public final void updateScrollArrows() {
		canScrollUp = canScrollDown = visibleRows < items.length;
		if (upArrow != null)
			upArrow.setVisible(canScrollUp);
		if (downArrow != null)
			downArrow.setVisible(canScrollDown);
	}

	public final void paint(Graphics graphics) {
		for (int i = 0; i < items.length; i++) {
			int rowY = bounds.y + scrollY + i * (spacing + BitmapFont.lineHeight(font));
			if (drawBackgrounds) {
				int image = itemImage;
				Rect rect = new Rect(bounds.x, rowY, Cleanup.getImageWidth(image), Cleanup.getImageHeight(image));
				// The background image is first aligned to the row's text box with alignment 32;
				// the selected row then aligns its own image to that box with selectedAlign.
				rect.alignTo(new Rect(bounds.x + textInset, bounds.y + scrollY + i * (BitmapFont.lineHeight(font) + spacing), BitmapFont.textWidth(items[i], font),
						BitmapFont.lineHeight(font)), 32);
				if (selected == i) {
					if (blinkTimer >= 0 && blinkCount % 2 != 0)
						image = blinkImage;
					else
						image = selectedImage;
					Rect selectedRect;
					(selectedRect = new Rect(bounds.x, rowY, Cleanup.getImageWidth(image), Cleanup.getImageHeight(image))).alignTo(rect, selectedAlign);
					rect = selectedRect;
				}
				Cleanup.drawImage(graphics, image, rect.x, rect.y);
			}
			BitmapFont.drawText(items[i], bounds.x + textInset, rowY, graphics, font);
		}
		// a focus colour of 0xFF00FF means no focus frame
		if (selected >= 0 && active && focusColor != 16711935) {
			graphics.setColor(focusColor);
			graphics.drawRect(bounds.x + textInset - 3, bounds.y + scrollY + selected * (spacing + BitmapFont.lineHeight(font)) - 1, BitmapFont.textWidth(items[selected], font) + 4,
					BitmapFont.lineHeight(font) + 2);
		}
	}

	public final void handleEvent(int event, int key) {
		if (event == 0) {
			// Keys -1 and -2 move up and down, wrapping at both ends.
			if (key == -1) {
				if (selected == 0)
					select(items.length - 1);
				else
					select(selected - 1);
			} else if (key == -2) {
				if (selected == items.length - 1)
					select(0);
				else
					select(selected + 1);
			}
		}
		if (drawBackgrounds) {
			// Takes event 17 away and starts a repeating 200 ms timer posting event 47; the view
			// leaves the lists for events 0 and 17, so keys are ignored during the blink.
			if (event == 17 && blinkTimer < 0) {
				EventDispatcher.cancelEvent(17);
				removeFromList(0);
				removeFromList(17);
				addToList(47);
				blinkTimer = Timer.schedule(200, 47, true);
				Timer.resume(blinkTimer);
			}
			if (event == 47) {
				// Four ticks raise the count to 4; the fifth cancels the timer, resets the blink
				// and posts event 17 again.
				if (blinkCount < 4)
					blinkCount++;
				else {
					removeFromList(47);
					Timer.cancel(blinkTimer);
					blinkTimer = -1;
					blinkCount = 0;
					EventDispatcher.postEvent(17);
				}
				repaintRegion(bounds);
			}
		}
	}

	public final void dispose() {
		// Taking the view off the event lists first stops handleEvent from reading items after it
		// is cleared.
		setActive(false);
		items = null;
	}
}
