package unnamed;

import javax.microedition.midlet.MIDlet;

public final class LanguageResolver {

	/**
	 * Gives current when it is a listed language. Else, when guess is set, -(i + 1) for the
	 * language whose code starts the locale (the JAD attribute Locale, else the system's
	 * microedition.locale); else -1.
	 */
	public int resolve(Object midlet, String[] languages, int current, boolean guess) {
		if (current >= 0 && current < languages.length) {
			return current;
		}
		if (guess) {
			String locale = ((MIDlet) midlet).getAppProperty("Locale");
			if (locale == null) {
				locale = System.getProperty("microedition.locale");
			}
			for (int i = 0; locale != null && i < languages.length; i++) {
				if (locale.startsWith(languages[i])) {
					return -(i + 1);
				}
			}
		}
		return -1;
	}

}
