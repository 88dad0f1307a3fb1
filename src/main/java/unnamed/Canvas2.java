package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The renderer: draws texts, images and sprites by resource id on a MIDP Graphics.
 */
public abstract class Canvas2 {

	protected Graphics target;
	private Graphics spare;
	private int font;
	private final Point translation = new Point();
	private final int[] clips = new int[32];
	private int clipCount;
	private int beginX;
	private int beginY;

	public abstract void drawSprite(int sprite, int x, int y, int anchor);

	/**
	 * Draws the w x h region at x, y of the sprite with its top left corner at sx, sy.
	 */
	public abstract void drawRegionSprite(int sprite, int sx, int sy, int x, int y, int w, int h);

	public void setTarget(Graphics g) {
		target = g;
	}

	public void setClip(int x, int y, int w, int h) {
		target.setClip(x, y, w, h);
	}

	public void clipRect(int x, int y, int w, int h) {
		target.clipRect(x, y, w, h);
	}

	public void saveClip() {
		clips[clipCount++] = target.getClipX();
		clips[clipCount++] = target.getClipY();
		clips[clipCount++] = target.getClipWidth();
		clips[clipCount++] = target.getClipHeight();
	}

	public void restoreClip() {
		clipCount -= 4;
		target.setClip(clips[clipCount], clips[clipCount + 1], clips[clipCount + 2], clips[clipCount + 3]);
	}

	public void translate(int dx, int dy) {
		target.translate(dx, dy);
	}

	public Point getTranslation() {
		translation.set(target.getTranslateX(), target.getTranslateY());
		return translation;
	}

	public void setTranslation(int x, int y) {
		target.translate(x - target.getTranslateX(), y - target.getTranslateY());
	}

	/**
	 * Keeps the translation for end(), which puts it back.
	 */
	public void begin() {
		beginX = target.getTranslateX();
		beginY = target.getTranslateY();
	}

	public void end() {
		setTranslation(beginX, beginY);
	}

	/**
	 * Swaps the target with a spare off-screen image of the screen size.
	 */
	public void switchBuffer() {
		if (spare == null) {
			spare = Image.createImage(Resources.screenWidth, Resources.screenHeight).getGraphics();
		}
		Graphics g = target;
		target = spare;
		spare = g;
	}

	/**
	 * Returns the colour before.
	 */
	public int setColor(int color) {
		int previous = target.getColor();
		target.setColor(color);
		return previous;
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		target.drawLine(x1, y1, x2, y2);
	}

	public void fillRect(int x, int y, int width, int height) {
		target.fillRect(x, y, width, height);
	}

	public int getFont() {
		return font;
	}

	public void setFont(int id) {
		font = id;
		target.setFont(TextMetrics.getFont(id));
	}

	public void drawText(int textId, int x, int y, int anchor) {
		target.drawString(Strings.get(textId), x, y, anchor);
	}

	/**
	 * Draws the lines that TextMetrics.wrap made, one line height apart.
	 */
	public void drawWrappedText(int textId, short[] lines, int x, int y, int anchor) {
		String text = Strings.get(textId);
		int height = TextMetrics.getLineHeight(font);
		for (int i = 0; i < lines.length; i++) {
			target.drawString(TextMetrics.getLine(text, lines, i), x, y + i * height, anchor);
		}
	}

	public void drawImage(int id, int x, int y, int anchor) {
		drawSprite(id, x, y, anchor);
	}

	/**
	 * Draws one frame of a sprite; its frames stand left to right.
	 */
	public void drawSprite(int sprite, int x, int y, int frame, int anchor) {
		int w = Resources.getSpriteWidth(sprite);
		int h = Resources.getSpriteHeight(sprite);
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= h >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		}
		drawRegionSprite(sprite, x, y, frame * w, 0, w, h);
	}

	/**
	 * Type 1 makes a mutable image of that size at index (a new id for -1) and returns its id;
	 * other types give -1.
	 */
	public int createImage(int index, int type, int w, int h) {
		if (type == 1) {
			return Resources.putImage(index, Image.createImage(w, h));
		}
		return -1;
	}

}
