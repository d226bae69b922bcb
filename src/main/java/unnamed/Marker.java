/*
 * Sprite drawn at its own pixel position plus the Offsets origin. drawInView also subtracts the
 * Camera position and clips to rect, while draw ignores the camera and clips nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Marker extends Sprite
{

	public int x;
	public int y;

	public Marker(Level level)
	{
		super(level);
	}

	public Marker(Level level, int x, int y)
	{
		super(level);
		this.x = x;
		this.y = y;
	}

	public Marker(Level level, int x, int y, int frame)
	{
		super(level);

		this.x = x;
		this.y = y;
		setFrame(frame);
	}

	public final void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public final void drawInView(Graphics g, short[] rect)
	{
		// The frame is mirrored only when flipX is -1.
		boolean flip = flipX == -1;
		drawFrame(g, imageIndex, frameIndex, x - Camera.x + Offsets.x, y
			- Camera.y + Offsets.y, flip, rect);
	}

	public final void draw(Graphics g)
	{
		boolean flip = flipX == -1;

		drawFrame(g, imageIndex, frameIndex, x + Offsets.x, y + Offsets.y, flip, null);
	}
}
