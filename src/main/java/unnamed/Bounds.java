package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A rectangle by its edges; right and bottom lie just outside it. The static pool works as
 * Point's does.
 */
public final class Bounds {

	private static final Bounds[] pool = new Bounds[32];
	private static int used;

	public int left;
	public int top;
	public int right;
	public int bottom;

	public final void set(int x, int y, int width, int height) {
		left = x;
		top = y;
		right = x + width;
		bottom = y + height;
	}

	public final void setTo(Bounds b) {
		left = b.left;
		top = b.top;
		right = b.right;
		bottom = b.bottom;
	}

	public final void clear() {
		left = top = right = bottom = 0;
	}

	public final void move(int dx, int dy) {
		left += dx;
		right += dx;
		top += dy;
		bottom += dy;
	}

	public final void translate(Point p) {
		move(p.x, p.y);
	}

	public final void offsetBy(Bounds b) {
		move(b.left, b.top);
	}

	/**
	 * Grows each side by its amount; a negative amount shrinks that side.
	 */
	public final void adjust(int l, int t, int r, int b) {
		left -= l;
		top -= t;
		right += r;
		bottom += b;
	}

	public final void union(Bounds b) {
		left = Math.min(left, b.left);
		top = Math.min(top, b.top);
		right = Math.max(right, b.right);
		bottom = Math.max(bottom, b.bottom);
	}

	/**
	 * Keeps the part inside b; no overlap leaves an empty rectangle.
	 */
	public final void clipTo(Bounds b) {
		left = Math.max(left, b.left);
		top = Math.max(top, b.top);
		right = Math.max(left, Math.min(right, b.right));
		bottom = Math.max(top, Math.min(bottom, b.bottom));
	}

	public final boolean intersects(Bounds b) {
		return left < b.right && b.left < right && top < b.bottom && b.top < bottom;
	}

	public final boolean contains(Bounds b) {
		return b.left >= left && b.right <= right && b.top >= top && b.bottom <= bottom;
	}

	public final boolean contains(int x, int y) {
		return x >= left && x < right && y >= top && y < bottom;
	}

	public final boolean isEmpty() {
		return right <= left || bottom <= top;
	}

	public final int getWidth() {
		return right - left;
	}

	public final int getHeight() {
		return bottom - top;
	}

	public final int getCenterX() {
		return (left + right) >> 1;
	}

	public final int getCenterY() {
		return (top + bottom) >> 1;
	}

	/**
	 * Sets p to the point that the MIDP anchor flags name on this rectangle.
	 */
	public final void getAnchorPoint(Point p, int flags) {
		p.x = (flags & Graphics.HCENTER) != 0 ? getCenterX() : (flags & Graphics.RIGHT) != 0 ? right : left;
		p.y = (flags & Graphics.VCENTER) != 0 ? getCenterY() : (flags & Graphics.BOTTOM) != 0 ? bottom : top;
	}

	/**
	 * Places the child, keeping its size, inside this rectangle's size counted from 0,0.
	 */
	public final void align(Bounds child, int gravity) {
		int w = child.getWidth();
		int h = child.getHeight();
		int x = (gravity & Graphics.HCENTER) != 0 ? (getWidth() - w) >> 1 : (gravity & Graphics.RIGHT) != 0 ? getWidth() - w : 0;
		int y = (gravity & Graphics.VCENTER) != 0 ? (getHeight() - h) >> 1 : (gravity & Graphics.BOTTOM) != 0 ? getHeight() - h : 0;
		child.set(x, y, w, h);
	}

	public static Bounds obtain() {
		if (pool[used] == null) {
			pool[used] = new Bounds();
		}
		Bounds b = pool[used++];
		b.clear();
		return b;
	}

	public static Bounds obtain(Bounds copy) {
		Bounds b = obtain();
		b.setTo(copy);
		return b;
	}

	public static void recycle() {
		--used;
	}

}
