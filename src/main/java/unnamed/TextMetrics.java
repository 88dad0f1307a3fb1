/*
 * Maps font ids to MIDP system fonts and measures texts by id. wrap returns the end offset of each
 * line, and getLine, getWrappedWidth, getWrappedHeight and Canvas2.drawWrappedText use those
 * offsets to cut and size the text.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Font ids name MIDP system fonts: 0 medium, 1 medium bold, 2 small, 3 large bold.
 */
public final class TextMetrics {

	/**
	 * STYLES and SIZES are indexed together by font id, so an id outside 0 to 3 throws.
	 */
	private static final int[] STYLES = { Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_PLAIN, Font.STYLE_BOLD };
	private static final int[] SIZES = { Font.SIZE_MEDIUM, Font.SIZE_MEDIUM, Font.SIZE_SMALL, Font.SIZE_LARGE };

	public static Font getFont(int font) {
		return Font.getFont(Font.FACE_SYSTEM, STYLES[font], SIZES[font]);
	}

	public static int getLineHeight(int font) {
		return getFont(font).getHeight();
	}

	public static int getTextWidth(int textId, int font) {
		return getFont(font).stringWidth(Strings.get(textId));
	}

	/**
	 * Breaks the text at spaces into lines no wider than width (a longer word gets a line of its
	 * own) and returns where each line ends.
	 */
	public static short[] wrap(int textId, int font, int width) {
		String text = Strings.get(textId);
		Font f = getFont(font);
		// Sized for the worst case of one line per character, then trimmed below.
		short[] ends = new short[text.length()];
		int count = 0;
		for (int start = 0; start < text.length();) {
			int end = -1;
			for (int i = start;;) {
				int space = text.indexOf(' ', i);
				int wordEnd = space < 0 ? text.length() : space;
				// The first word is taken whatever its width because end is not yet past start;
				// each later word stops the line once the text up to it is wider than width.
				if (end > start && f.substringWidth(text, start, wordEnd - start) > width) {
					break;
				}
				end = wordEnd;
				if (space < 0) {
					break;
				}
				i = space + 1;
			}
			ends[count++] = (short) end;
			// Skips the spaces at the break so the next line starts on a word.
			for (start = end; start < text.length() && text.charAt(start) == ' '; start++) {}
		}
		short[] lines = new short[count];
		System.arraycopy(ends, 0, lines, 0, count);
		return lines;
	}

	public static String getLine(String text, short[] lines, int line) {
		return text.substring(line == 0 ? 0 : lines[line - 1], lines[line]).trim();
	}

	public static int getWrappedWidth(int textId, short[] lines, int font) {
		String text = Strings.get(textId);
		int width = 0;
		for (int i = 0; i < lines.length; i++) {
			width = Math.max(width, getFont(font).stringWidth(getLine(text, lines, i)));
		}
		return width;
	}

	public static int getWrappedHeight(short[] lines, int font) {
		return lines.length * getLineHeight(font);
	}

}
