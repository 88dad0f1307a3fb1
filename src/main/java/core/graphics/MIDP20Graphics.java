/*
 * Draws Resources sprites onto the target Graphics: kind 4 sprites are raw pixel arrays drawn by
 * SpriteRenderer, and kind 1 sprites go through LCDUI images. createImage builds or refills kind 4
 * sprites and leaves kind 1 to the base class.
 */
package core.graphics;

import javax.microedition.lcdui.Graphics;

import unnamed.Resources;
import unnamed.ImageCache;
import unnamed.Canvas2;
import unnamed.SpriteRenderer;

public class MIDP20Graphics extends Canvas2 {
	
	public final void fillRect(int x, int y, int width, int height) {
		super.fillRect(x, y, width, height);
	}
	
	public final void drawSprite(int sprite, int x, int y, int align) {
		
		int type = Resources.getKind(sprite);
		
		if (type == 4) {
			int w = Resources.getWidth(sprite);
			int h = Resources.getHeight(sprite);
			
			// Pixel sprites get no LCDUI anchoring, so the alignment is applied by hand: a sprite
			// 20 wide drawn with HCENTER at x 50 starts at x 40.
			if ((align & Graphics.HCENTER) != 0) {
				x -= w >> 1;
			} else if ((align & Graphics.RIGHT) != 0) {
				x -= w;
			}
			
			if ((align & Graphics.VCENTER) != 0) {
				y -= h >> 1;
			} else if ((align & Graphics.BOTTOM) != 0) {
				y -= h;
			}
			
			SpriteRenderer.render(target, Resources.getPixels(sprite), x, y, 0, 0, w, h, w, true);
		} else {
			target.drawImage(Resources.getImage(sprite), x, y, align);
		}
		
	}
	
	public final void drawRegionSprite(int sprite, int sx, int sy, int x, int y, int w, int h) {
		
		int type = Resources.getKind(sprite);
		
		if (type == 4) {
			int width = Resources.getWidth(sprite);
			// The sprite's full width is the row stride, so sx and sy pick a window inside it;
			// kinds other than 1 and 4 draw nothing.
			SpriteRenderer.render(target, Resources.getPixels(sprite), sx, sy, x, y, w, h, width, true);
		} else if (type == 1) {
			target.drawRegion(Resources.getImage(sprite), x, y, w, h, 0, sx, sy, Graphics.LEFT | Graphics.TOP);
		}
		
	}
	
	public final int createImage(int index, int type, int w, int h) {
		
		if (type == 4) {
			
			int pixels[] = new int[w*h];
			
			if (index == -1) {
				return Resources.createPixels(pixels, type, w, h);
			} else {
				
				Resources.fillPixels(pixels, index, type, w, h);
				
				// Refilling an existing sprite also clears its ImageCache slot, indexed from 221.
				ImageCache.slots[index - 221] = null;
				
				return index;
				
			}
			
		} else if (type == 1) {
			return super.createImage(index, type, w, h);
		} else {
			return -1;
		}
		
	}
	
}
