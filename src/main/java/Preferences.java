import javax.microedition.lcdui.Graphics;

// Screen for choosing one of the entries listed in the application properties
public final class Preferences extends Sprite
{
	// Indices of the entries that can be selected
	private static int[]			validIndices;

	// Number of entries that can be selected
	private static int				itemCount;

	// Padding variables for different parts of the form
	private int						topPadding, titleOffset, bottomPadding;

	// Additional application property read by loadProperties
	private static String			stateProperty;

	// Value of the entry chosen by the user
	public static String			selectedItem;

	// Font of the scrolling text
	private byte					textFontId				= -1;

	// Font used for the soft key labels
	private byte					fontId					= -1;

	// Application property values of the entries
	private static String[]			itemTexts;

	// Current view
	private int						view;

	// Index of the currently selected entry
	private int						selectedIndex;

	// Scrolling text of the current view
	private ScrollText				selector;

	// Bounds of the text below the entry image
	private Rect					itemBounds;

	// Clipping rectangle for the scrolling text
	private Rect					clipBounds;

	// Text resource ids and image ids used by the screen
	private static int[][]			resourceIds				=
															{
			{ 376, 377, 378 },
			{ 11, 12, 13, 65536, 3, 16777219, 33554435, 65542, 131078 }
									};

	// String ids of the application property keys
	private static int[]			propertyKeys			=
															{
			436, 437, 438, 439, 440, 441, 442, 443,
			448, 451, 450, 449, 444, 446, 447, 445
									};

	// Soft key labels of the current view
	private byte[]					leftHint, rightHint;

	// Timer for the pause before the text scrolls
	private int						pendingTimer			= -1;

	// Timer for scrolling the text
	private int						scrollTimer				= -1;

	// Direction of the text scrolling
	private boolean					scrollingDown;

	// Images for the different views
	private Tile[]					arrows;
	private Tile					header;
	private Tile					content;

	// Image id of the selected entry
	private int						currentResId;

	// Set when the screen is being closed
	private boolean					finished;

	// Constructor, initializes everything
	Preferences(Rect rect)
	{
		// Call the parent class constructor
		super(rect);

		// Calculate padding values using screen height
		topPadding = rect.height / 100;
		// With a screen height of 320 these give topPadding 3, titleOffset 5 and bottomPadding 16.
		titleOffset = rect.height / 60;
		bottomPadding = rect.height / 20;

		// Set the fonts of the scrolling text and of the list
		textFontId = 0;
		fontId = 2;

		{
			// Preload images
			for (int id = 0; id < resourceIds[1].length; id++)
				Cleanup.loadImage(resourceIds[1][id]);

			// Create the arrow images
			arrows = new Tile[2];

			// Load appropriate Tiles
			arrows[0] = new Tile(0, 0, resourceIds[1][7], (byte) -1);
			arrows[1] = new Tile(0, 0, resourceIds[1][8], (byte) -1);

			// Create the header image
			header = new Tile(0, 0, resourceIds[1][3], (byte) -1);
		}

		// Select the first entry
		selectedIndex = 0;

		// Show the selection view
		setState(0);

		// Registers the events handled in handleEvent: 0 for keys, 17 and 18 for soft keys, 36 for the
		// end of the pause and 35 for the scroll tick. The dispose method removes the same set.
		addToList(0);
		addToList(17);
		addToList(18);
		addToList(36);
		addToList(35);
	}

	// Sets up the given view
	private void setState(int view)
	{
		// Set new view
		this.view = view;

		// Drop the previous image
		content = null;

		// Remove any timers that are pending
		cancelTimers();

		// Clear queue from any timer events from previous execution
		EventDispatcher.cancelEvent(36);
		// Cancelling queued timer events keeps a tick from the previous view from moving or
		// pausing the new text.
		EventDispatcher.cancelEvent(35);

		switch (view)
		{
			// Selection view
			case 0:
				{
					// Image of the selected entry
					currentResId = resourceIds[1][validIndices[selectedIndex]];

					// Load image
					content = new Tile(Cleanup.getImage(currentResId));

					// Calculate appropriate coordinates for the label
					int w = content.bounds.width;
					int x = (super.bounds.width - w) / 2;
					// The label starts below the image, after the title offset and the top
					// padding. The image itself sits at titleOffset.
					int y = topPadding + content.bounds.height + titleOffset;

					// Height of the area between the label top and the soft key bar
					int h = super.bounds.height - BitmapFont.lineHeight(fontId) - y;

					// Create the text below the image
					itemBounds = new Rect(x, y, w, 2 * BitmapFont.lineHeight(fontId));
					// validIndices maps the position on screen to the entry index, and that index
					// selects both the label text and the image.
					int labelResId = resourceIds[0][validIndices[selectedIndex]];
					selector = new ScrollText(x, y, w, itemBounds.height, labelResId, textFontId, (byte) 1);

					{
						// Position the arrows on both sides of the image
						int contentX = (super.bounds.width - content.bounds.width) / 2;
						// The arrows are centered vertically on the image and placed flush against
						// its left and right edges.
						int arrowY = titleOffset + (content.bounds.height - arrows[0].bounds.height) / 2;
						arrows[0].bounds.setPosition(contentX - arrows[0].bounds.width, arrowY);
						arrows[1].bounds.setPosition(contentX + content.bounds.width, arrowY);
						content.bounds.setPosition(contentX, titleOffset);
					}

					// Calculate the bounds of the action bar
					Rect actionBar = new Rect(0, super.bounds.height - BitmapFont.lineHeight(fontId),
							super.bounds.width, BitmapFont.lineHeight(fontId));

					// Create clipping rectangle for the text
					clipBounds = new Rect(x, y, w, h);

					// Scroll the text if it reaches the action bar
					if (itemBounds.intersects(actionBar))
					{
						// Only text that reaches the soft key bar scrolls. It starts after a
						// one-shot 1024 ms pause that posts event 36.
						pendingTimer = Timer.schedule(1024, 36, false);
						Timer.resume(pendingTimer);
					}
					else
						// Move scrolling text vertically to the center of
						// the clipping rectangle
						selector.bounds.translate(0, (clipBounds.height - selector.bounds.height) / 2);

					// Get appropriate values for the soft key labels
					leftHint = Cleanup.getChunk((byte) 3, 406);
					rightHint = Cleanup.getChunk((byte) 3, 405);
				}
				break;

			// Detail view
			case 1:
				{
					// Center the header image
					header.bounds.setPosition((super.bounds.width - header.bounds.width) / 2, bottomPadding);

					// Area of the scrolling text
					int w = super.bounds.width * 3 / 4;
					// On a 240 x 320 screen, topPadding is 3, so w is 180, h is 106 + 6 = 112, x
					// is 30 and y is 104.
					int h = super.bounds.height / 3 + 2 * topPadding;
					int x = (super.bounds.width - w) / 2;
					int y = (super.bounds.height - h) / 2;

					// Create clipping rectangle for the text
					clipBounds = new Rect(x, y, w, h);

					// Create the item
					selector = new ScrollText(x, y, w, h, 409, textFontId, (byte) 1);

					// Get appropriate values for the soft key labels
					leftHint = Cleanup.getChunk((byte) 3, 403);
					rightHint = Cleanup.getChunk((byte) 3, 404);
				}
				break;
		}
	}

	// Reads the entries from the application properties, returns whether any exist
	public static boolean loadProperties()
	{
		// Reset the entry count
		itemCount = 0;

		// Property values of the entries
		itemTexts = new String[3];

		// Indices of the entries found
		int[] indices = new int[3];
		int count = 0;
		// Only the first three property keys are read, one per entry. An entry counts only if its
		// image id is positive and its value is not empty.
		for (int i = 0; i < 3; i++)
		{
			// Read the property of the entry
			String appProperty = CMIDlet.instance.getAppProperty(Cleanup.getString(propertyKeys[i]));

			// Keep the entry if it has an image and a non-empty value
			if (resourceIds[1][i] > 0 && appProperty != null
					&& appProperty.compareTo("") != 0)
			{
				// Store the property value
				itemTexts[i] = appProperty;

				// Append index to valid index array
				indices[count++] = i;
			}
		}

		// Read the two additional properties
		String appProperty = CMIDlet.instance.getAppProperty(Cleanup.getString(444));

		stateProperty = CMIDlet.instance.getAppProperty(Cleanup.getString(445));

		// Without the first additional property, only the entries found are kept.
		if (appProperty != null)
		{
			// Store the property value without whitespace
			String text = appProperty.trim();

			// Values that add an extra slot
			String textA = Cleanup.getString(447);
			String textB = Cleanup.getString(446);

			if (stateProperty != null)
			{
				// Either of the two strings adds the same extra slot, and only when the second
				// property exists.
				if (text.compareTo(textA) == 0)
				{
					// Add an extra slot to the array
					validIndices = new int[itemCount = count + 1];
					// The extra slot holds count + 1. For example, two entries found give the
					// first two found indices followed by 3, and the copy below fills the first
					// count slots.
					validIndices[count] = itemCount;
				}
				else if (text.compareTo(textB) == 0)
				{
					validIndices = new int[itemCount = count + 1];
					validIndices[count] = itemCount;
				}
				else
				{
					itemCount = count;
					validIndices = new int[count];
				}
			}
			else
			{
				itemCount = count;
				validIndices = new int[count];
			}
		}
		else
		{
			itemCount = count;
			validIndices = new int[count];
		}

		// Copy indices
		System.arraycopy(indices, 0, validIndices, 0, count);
		{
			// Store the item count
			if (validIndices != null)
				itemCount = validIndices.length;
		}

		// If items are valid
		if (itemCount > 0)
			// Inform the caller about it
			return true;

		// Return false by default
		return false;
	}

	// Draw a gradient
	public static void drawGradient(Graphics graphics, Rect rect, int start, int end)
	{
		// Stripes 3 pixels high are filled from both edges toward the middle in the same color.
		// The start color is at the top and bottom, and the end color is approached at the middle.
		// With height 320, y is 163 and the last top stripe at offset 162 passes the middle, so
		// the halves meet.
		for (int y = rect.height / 2 + 3, offsetA = 0, offsetB = rect.height; offsetA < y; offsetA += 3, offsetB -= 3)
		{
			// Each byte is start + (end - start) * offsetA / y. For example, red going from 0x6D
			// to 0xCB at offset 81 gives 109 + 94 * 81 / 163 = 155.
			graphics.setColor(
			// Interpolate each color component
					(((start >> 24)) + (((end >> 24)) - ((start >> 24))) * offsetA / y) << 24
							| ((((start >> 16) & 255)) + ((((end >> 16) & 255)) - (((start >> 16) & 255)))
									* offsetA / y) << 16
							| (((start >> 8) & 255) + ((((end >> 8) & 255)) - (((start >> 8) & 255)))
									* offsetA / y) << 8
							| (((start) & 255) + ((((end) & 255)) - (((start) & 255))) * offsetA / y));

			// Fill the stripe from the top
			graphics.fillRect(rect.x, rect.y + offsetA, rect.width, 3);

			// Fill the stripe from the bottom
			graphics.fillRect(rect.x, rect.y + offsetB, rect.width, 3);
		}
	}

	// Destructor
	public final void dispose()
	{
		// Unregisters the events added in the constructor before the timers and images are
		// released.
		removeFromList(0);
		removeFromList(17);
		removeFromList(18);
		removeFromList(36);
		removeFromList(35);

		// Cancel all pending timers
		cancelTimers();

		// Clean up
		arrows = null;
		content = null;
		header = null;

		// Release images
		for (int id = 0; id < resourceIds[1].length; id++)
			Cleanup.unloadImage(resourceIds[1][id]);
	}

	// Cancel all pending timers
	private void cancelTimers()
	{
		// Cancel pause timer if it exists
		if (pendingTimer >= 0)
		{
			// -1 marks that no timer exists, which the start checks in handleEvent rely on.
			Timer.cancel(pendingTimer);
			pendingTimer = -1;
		}

		// Cancel scroll timer if it exists
		if (scrollTimer >= 0)
		{
			Timer.cancel(scrollTimer);
			scrollTimer = -1;
		}
	}

	// Paint method
	@Override
	public final void paint(Graphics graphics)
	{
		// Calculate the bounds of the action bar
		Rect actionBar = new Rect(0, super.bounds.height - BitmapFont.lineHeight(fontId), super.bounds.width,
				BitmapFont.lineHeight(fontId));

		// If we're finished
		if (finished)
			return;

		// Draw background
		drawGradient(graphics, super.bounds, 0x6D2403, 0xCB4400);

		switch (view)
		{
			// Selection view
			case 0:
				{
					// Paint arrows if there is more than one entry
					if (itemCount > 1)
					{
						// The arrows appear only with more than one entry, matching the keys that
						// switch entries.
						arrows[0].paint(graphics);
						arrows[1].paint(graphics);
					}

					// Draw content
					content.paint(graphics);
				}
				break;

			// Detail view
			case 1:
				{
					// Draw background
					drawGradient(graphics, super.bounds, 0x6D2403, 0xCB4400);

					// Draw header
					header.paint(graphics);

					// Create a frame rectangle around the text
					Rect clip;
					(clip = new Rect(selector.bounds)).expand(2 * topPadding, 2 * topPadding);

					// Move the rectangle up and left
					clip.translate(-topPadding, -topPadding);

					// Fill the rectangle with white
					graphics.setColor(0xFFFFFF);
					graphics.fillRect(clip.x, clip.y, clip.width, clip.height);

					// Fill the text area
					graphics.setColor(0x6D2403);
					// Filling the text area over the larger white rectangle leaves a white frame
					// around the text.
					graphics.fillRect(selector.bounds.x, selector.bounds.y, selector.bounds.width,
							selector.bounds.height);
				}
				break;
		}

		// Get the currently set clipping region
		Rect clip = new Rect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
				graphics.getClipHeight());

		// Set the clipping rectangle
		graphics.setClip(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);

		// Draw selector
		selector.paint(graphics);

		// Restore previous clipping region
		graphics.setClip(clip.x, clip.y, clip.width, clip.height);

		// Draw action bar background
		graphics.setColor(0);
		// The previous clip was restored first, so this bar is not cut by the text clip.
		graphics.fillRect(actionBar.x, actionBar.y, actionBar.width, actionBar.height);

		// Draw left soft key label
		if (leftHint != null)
			BitmapFont.drawText(leftHint, 0, actionBar.y, graphics, fontId);

		// Draw right soft key label
		if (rightHint != null)
			BitmapFont.drawText(rightHint, actionBar.width - BitmapFont.textWidth(rightHint, fontId), actionBar.y,
					graphics, fontId);
	}

	// Handles key, soft key and timer events
	@Override
	public final void handleEvent(int event, int key)
	{
		// This override serves as the event handler. event carries the event id, and key
		// carries the key code for event 0.
		switch (event)
		{
			// Key pressed
			case 0:
				{
					switch (key)
					{
						// Previous entry
						case -3:
							// The keys act only in the selection view with at least two entries.
							// The index wraps, so with three entries, moving back from 0 lands on
							// 2.
							if (itemCount <= 1 || view != 0)
								return;

							// Decrement index
							selectedIndex--;

							// Check boundaries
							if (selectedIndex < 0)
								selectedIndex = itemCount - 1;

							// Show the entry
							setState(0);
							break;

						// Next entry
						case -4:
							if (itemCount <= 1 || view != 0)
								return;

							// Increment index
							selectedIndex++;

							// Check boundaries
							if (selectedIndex >= itemCount)
								selectedIndex = 0;

							// Show the entry
							setState(0);
							break;

						default:
							return;
					}
				}
				break;

			// Left soft key
			case 17:
				switch (view)
				{
					case 0:
						// Display the other view if it has a label
						if (leftHint != null)
						{
							// Remove any timers that are pending
							cancelTimers();

							// Clear queue from any timer events from
							// previous execution
							EventDispatcher.cancelEvent(36);
							EventDispatcher.cancelEvent(35);

							// Show the detail view
							setState(1);
						}
						break;

					case 1:
						// Store the chosen value and notify
						selectedItem = itemTexts[validIndices[selectedIndex]];
						EventDispatcher.postEvent(30);
						break;
				}
				requestRepaint();
				return;

			// Right soft key
			case 18:
				// The right soft key clears any earlier choice in both views.
				selectedItem = null;
				switch (view)
				{
					case 0:
						// Exiting this view
						finished = true;

						// Close the screen on the next event
						addToList(28);
						break;

					case 1:
						// Go back to previous view
						setState(0);
						break;
				}
				requestRepaint();
				return;

			// Pause before scrolling ended
			case 36:
				// Remove the pause timer
				Timer.cancel(pendingTimer);
				pendingTimer = -1;

				// Start the scroll timer if it doesn't exist
				if (scrollTimer < 0)
				{
					// Repeats every 128 ms, moving the text one pixel per tick. With a 12-pixel
					// line, one pass takes about 1.5 s.
					scrollTimer = Timer.schedule(128, 35, true);
					Timer.resume(scrollTimer);
				}

				// Update flag for direction
				scrollingDown = !scrollingDown;
				// The text starts at the clip top with the flag false. The first pause therefore
				// sets it to down, and the first tick finds the text already at the top and pauses
				// again. After that the text moves up until it is shifted by one line height,
				// pauses, then moves back.
				break;

			// Timer tick for scrolling
			case 35:
				// If the scrolling text reached its end
				if ((!scrollingDown && clipBounds.y - selector.bounds.y >= BitmapFont.lineHeight(fontId))
						|| (scrollingDown && clipBounds.y - selector.bounds.y <= 0))
				{
					// If the pause timer doesn't exist
					if (pendingTimer < 0)
					{
						// Create a pause timer
						pendingTimer = Timer.schedule(1024, 36, false);
						// Swaps the repeating scroll timer for a one-shot pause. The pendingTimer
						// check keeps a late tick from starting a second pause.
						Timer.resume(pendingTimer);

						// Destroy the scroll timer
						Timer.cancel(scrollTimer);
						scrollTimer = -1;
					}
					// No repaint here, since the text did not move.
					return;
				}

				// If we're scrolling down
				if (scrollingDown)
					selector.bounds.translate(0, 1);

				// If we're scrolling up
				else if (!scrollingDown)
					selector.bounds.translate(0, -1);

				// Request repaint
				requestRepaint();
				return;

			// Close the screen
			case 28:
				// Unregistering first makes the close run once. Event 31 is posted only after the
				// right soft key set finished.
				removeFromList(28);

				if (finished)
					EventDispatcher.postEvent(31);
				break;

			default:
				// Events not handled here return without a repaint.
				return;
		}

		// Request repaint
		requestRepaint();
	}
}
