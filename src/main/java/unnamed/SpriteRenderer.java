package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteRenderer {

	/**
	 * Draws the w x h region at srcX, srcY of an ARGB pixel array that is scan pixels wide.
	 */
	public static void render(Graphics g, int[] pixels, int x, int y, int srcX, int srcY, int w, int h, int scan, boolean alpha) {
		g.drawRGB(pixels, srcY * scan + srcX, scan, x, y, w, h, alpha);
	}

}
