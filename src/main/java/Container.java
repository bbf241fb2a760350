import javax.microedition.lcdui.Graphics;

// Bottom bar showing the soft key labels
public final class Container extends Sprite
{
	// Text id of the left label
	public int						leftTextId;

	public int						pendingIndex;
	public int						leftCommand;

	public int						centerCommand;

	// Text id of the right label
	public int						rightTextId;

	public int						rightCommand;

	public int						savedCount;

	// Font of the labels
	private byte					fontId;

	int[][]							savedStates;
	/**
	 * Hides only the labels while the bar still draws. Config.helpShown hides them as well.
	 */
	boolean					labelsVisible	= true;
	private int						imageId	= -1;

	// Constructor
	public Container()
	{
		// Bar at the bottom of the screen
		super(new Rect(0, 302, 240, 18));

		// Set font
		fontId = 4;

		// The bar is 240 x 18 at y 302, so it ends at pixel 320.
		kind = 0;
	}

	// Sets the ids shown by the bar
	public final void setSoftKeys(int leftTextId, int leftCommand, int centerCommand, int rightTextId, int rightCommand)
	{
		this.leftTextId = leftTextId;
		this.leftCommand = leftCommand;
		// Every new set of ids resets pendingIndex to -1.
		pendingIndex = -1;
		this.centerCommand = centerCommand;
		this.rightTextId = rightTextId;
		this.rightCommand = rightCommand;

		// Request repaint
		requestRepaint();
	}

	// Handles events by repainting
	@Override
	public final void handleEvent(int event, int key)
	{
		// Request repaint
		requestRepaint();
	}

	// Paint
	@Override
	public final void paint(Graphics graphics)
	{
		// If a message is shown instead of the labels
		if (Config.soundOn)
		{
			// Get the message text
			byte[] text = ByteArrays.toUpperBytes(Config3.getText(1));

			// Set background color
			graphics.setColor(0);
			// The message replaces the labels and is drawn even when the bar is hidden, because
			// this check comes before the visibility test.
			graphics.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);

			// Draw the text centered
			BitmapFont.drawText(text, ((super.bounds.right() - (BitmapFont.textWidth(text, fontId))) >> 1),
					super.bounds.y + 2, graphics, fontId);
			return;
		}

		// If the bar is hidden
		if (!visible)
			return;

		// If image exists
		if (imageId >= 0)
		{
			// Paint the image
			int x = (240 - Cleanup.getImageWidth(imageId)) >> 1;
			// The image is centered on the 240-pixel bar width. Without an image, the bar is
			// filled black instead.
			Cleanup.drawImage(graphics, imageId, x, super.bounds.y);
		}
		else
		{
			// Fill background
			graphics.setColor(0);
			graphics.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
		}

		// Draw the labels, if visible
		if (labelsVisible && !Config.helpShown)
		{
			// Draw left label
			if (leftTextId >= 0)
			{
				// Get the label text
				byte[] text = ByteArrays.toUpperBytes(Config3.getText(leftTextId));

				// Draw the text
				BitmapFont.drawText(text, super.bounds.x + 4, super.bounds.y + 2, graphics, fontId);
			}

			// Draw right label
			if (rightTextId >= 0)
			{
				// Get the label text
				byte[] text = ByteArrays.toUpperBytes(Config3.getText(rightTextId));

				// Draw the text
				BitmapFont.drawText(text, super.bounds.right() - 4 - (BitmapFont.textWidth(text, fontId)),
						super.bounds.y + 2, graphics, fontId);
			}
			return;
		}
	}

	// Toggles visibility of the labels
	public final void setEnabled(boolean labelsVisible)
	{
		// Change the value of the toggle
		this.labelsVisible = labelsVisible;

		// Request repaint
		requestRepaint();
	}

	// Destructor
	public final void dispose()
	{
	}
}
