package unnamed;

import java.util.Hashtable;

/**
 * Texts by id: /res/languages.txt lists the language codes, /res/text<n>.txt holds language n's
 * texts, line i being text i. An alias makes one id show another's text.
 */
public final class Strings {

	private static String[] texts = new String[0];
	private static String[] languages;
	private static final Hashtable aliases = new Hashtable();

	public static String[] getLanguageList() {
		if (languages == null) {
			languages = lines("/res/languages.txt");
		}
		return languages;
	}

	public static void loadLanguage(int language) {
		texts = lines("/res/text" + language + ".txt");
	}

	/**
	 * Loads the language now, or the fallback when the list has no such language. Set 0, the
	 * menu's texts, is the only set.
	 */
	public static void storeLanguage(int set, int language, int fallback) {
		loadLanguage(language >= 0 && language < getLanguageList().length ? language : fallback);
	}

	public static void setAlias(int base, int alias) {
		aliases.put(new Integer(base), new Integer(alias));
	}

	public static String get(int id) {
		Integer alias = (Integer) aliases.get(new Integer(id));
		return texts[alias != null ? alias.intValue() : id];
	}

	private static String[] lines(String path) {
		try {
			return Resources.readLines(Resources.read(path));
		} catch (Exception e) {
			return new String[0];
		}
	}

}
