/*
 * Loads each resource id on first query: kindOf calls load while the kind is still 0, and load
 * tries the png, then the txt, then the bin file, recording kind, data, width and height in
 * parallel arrays indexed by id. Images go to ImageCache rather than into data; tables are stored
 * flat, row after row, with width as the column count. Ids from 221 up can also be filled at run
 * time by putImage or createPixels, which take the first id that holds nothing. Every id must be
 * below MAX_ID.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Resources by id, loaded on first use from /res: id.png is an image (kind 1), id.txt a table of
 * ints (kind 4: one row a line, lines starting with # skipped) and id.bin bytes (kind 2). A
 * resource id below -1 is a sprite reference: -2 - (sprite * 256 + frame).
 */
public final class Resources {

	static final int MAX_ID = 1024;

	public static int screenWidth;
	public static int screenHeight;

	// 0 not looked up yet, -1 no such resource
	private static final int[] kinds = new int[MAX_ID];
	private static final Object[] data = new Object[MAX_ID];
	private static final int[] widths = new int[MAX_ID];
	private static final int[] heights = new int[MAX_ID];

	public static void load(int id) {
		// Set before trying, so a missing or failing resource stays -1 and is not looked up again.
		kinds[id] = -1;
		try {
			byte[] bytes;
			if ((bytes = read("/res/" + id + ".png")) != null) {
				// An image's slot is id - 221, so image resources need an id of at least 221.
				putImage(id, Image.createImage(bytes, 0, bytes.length));
			} else if ((bytes = read("/res/" + id + ".txt")) != null) {
				parseTable(id, readLines(bytes));
			} else if ((bytes = read("/res/" + id + ".bin")) != null) {
				set(id, 2, bytes, bytes.length, 1);
			}
		} catch (Exception e) {
			Log.print("Resource " + id + ": " + e);
		}
	}

	private static void parseTable(int id, String[] lines) {
		int[] values = new int[0];
		int count = 0;
		int rows = 0;
		int columns = 0;
		for (int r = 0; r < lines.length; r++) {
			String line = lines[r].trim();
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			int start = count;
			for (int i = 0, j; i < line.length(); i = j) {
				while (i < line.length() && line.charAt(i) <= ' ') {
					i++;
				}
				for (j = i; j < line.length() && line.charAt(j) > ' '; j++) {}
				if (j > i) {
					if (count == values.length) {
						// Grows to twice the count plus 32: 0 to 32, then 96, then 224.
						int[] grown = new int[count * 2 + 32];
						System.arraycopy(values, 0, grown, 0, count);
						values = grown;
					}
					// A token that is not a number throws here; load catches it and the id stays
					// -1.
					values[count++] = Integer.parseInt(line.substring(i, j));
				}
			}
			// The column count is the number of values on the last data row; readValue indexes
			// every row with it.
			columns = count - start;
			rows++;
		}
		set(id, 4, values, columns, rows);
	}

	private static void set(int id, int kind, Object value, int width, int height) {
		kinds[id] = kind;
		data[id] = value;
		widths[id] = width;
		heights[id] = height;
	}

	static byte[] read(String path) {
		InputStream in = Resources.class.getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Copies 1024 bytes at a time until read reports the end.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The UTF-8 text's lines, without their line ends.
	 */
	static String[] readLines(byte[] bytes) throws Exception {
		String text = new String(bytes, "UTF-8");
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				count++;
			}
		}
		// A final newline ends the last line rather than starting an empty one: "a\nb\n" and
		// "a\nb" both give 2 lines.
		String[] lines = new String[text.endsWith("\n") ? count : count + 1];
		for (int i = 0, start = 0; i < lines.length; i++) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			// Drops a carriage return before the newline, so CRLF text splits the same way.
			lines[i] = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
			start = end + 1;
		}
		return lines;
	}

	private static int kindOf(int id) {
		if (kinds[id] == 0) {
			load(id);
		}
		return kinds[id];
	}

	public static int getKind(int id) {
		// Reports a missing resource, kind -1, as 0, so freeId counts it as free.
		return Math.max(0, kindOf(id));
	}

	public static boolean isLoaded(int id) {
		// Unlike the getters, this does not trigger a load.
		return kinds[id] > 0;
	}

	public static Image getImage(int id) {
		return kindOf(id) == 1 ? ImageCache.slots[id - 221] : null;
	}

	public static int[] getPixels(int id) {
		return kindOf(id) == 4 ? (int[]) data[id] : null;
	}

	public static boolean hasPixels(int id) {
		return kindOf(id) == 4;
	}

	public static byte[] getBytes(int id) {
		return kindOf(id) == 2 ? (byte[]) data[id] : null;
	}

	public static int getWidth(int id) {
		kindOf(id);
		return widths[id];
	}

	public static int getHeight(int id) {
		kindOf(id);
		return heights[id];
	}

	public static int getField(int table, int row, int col) {
		return readValue(table, row, col);
	}

	public static int readValue(int table, int row, int col) {
		// Cells are row after row: with width 3, row 2 col 1 is index 7.
		return getPixels(table)[row * widths[table] + col];
	}

	/**
	 * A tree node's children: column 1 is the first child's row, column 2 the next sibling's.
	 */
	public static int countChildren(int tree, int node) {
		int count = 0;
		// A negative row ends the sibling chain, so a node whose column 1 is negative has 0
		// children.
		for (int row = readValue(tree, node, 1); row >= 0; row = readValue(tree, row, 2)) {
			count++;
		}
		return count;
	}

	private static int freeId() {
		int id = 221;
		// Each probe loads the id; the first id with no resource file and nothing set is returned.
		while (getKind(id) != 0) {
			id++;
		}
		return id;
	}

	public static int createPixels(int[] pixels, int type, int w, int h) {
		int id = freeId();
		fillPixels(pixels, id, type, w, h);
		return id;
	}

	public static void fillPixels(int[] pixels, int index, int type, int w, int h) {
		set(index, type, pixels, w, h);
	}

	public static int putImage(int index, Image image) {
		// -1 asks for the first free id from 221 up.
		if (index == -1) {
			index = freeId();
		}
		ImageCache.slots[index - 221] = image;
		set(index, 1, null, image.getWidth(), image.getHeight());
		return index;
	}

	public static int getSpriteId(int ref) {
		// Undoes -2 - (sprite * 256 + frame): ref -775 gives 773, so sprite 3 here and frame 5 in
		// getSpriteFrame.
		return (-2 - ref) >> 8;
	}

	public static int getSpriteFrame(int ref) {
		return (-2 - ref) & 0xFF;
	}

	/**
	 * Sprite frames are square, as tall as the image, and stand left to right.
	 */
	public static int getSpriteWidth(int sprite) {
		return getHeight(sprite);
	}

	public static int getSpriteHeight(int sprite) {
		return getHeight(sprite);
	}

	public static int getBackgroundWidth(int resId) {
		// Below -1 is a sprite reference and takes the size of one frame; -1 and up are plain ids.
		return resId < -1 ? getSpriteWidth(getSpriteId(resId)) : getWidth(resId);
	}

	public static int getBackgroundHeight(int resId) {
		return resId < -1 ? getSpriteHeight(getSpriteId(resId)) : getHeight(resId);
	}

	public static void resize(int w, int h) {
		screenWidth = w;
		screenHeight = h;
	}

}
