package unnamed;

/**
 * A point. The static pool hands out points for short use: each obtain is matched by one
 * recycle, the last obtained first.
 */
public final class Point {

	private static final Point[] pool = new Point[32];
	private static int used;

	public int x;
	public int y;

	public Point() {}

	public Point(int x, int y) {
		set(x, y);
	}

	public final void set(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void setTo(Point p) {
		set(p.x, p.y);
	}

	public static Point obtain() {
		if (pool[used] == null) {
			pool[used] = new Point();
		}
		Point p = pool[used++];
		p.set(0, 0);
		return p;
	}

	public static Point obtain(Point copy) {
		Point p = obtain();
		p.setTo(copy);
		return p;
	}

	public static void recycle() {
		--used;
	}

}
