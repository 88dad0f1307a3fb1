// Stand-in for the BlackBerry device API (net.rim.device.api.ui.Keypad): a key code holds the key
// in its high 16 bits and the status in the low ones. No keyboard layouts: a key types its own
// character.
package net.rim.device.api.ui;

public final class Keypad {

	public static int key(int keycode) {
		return keycode >>> 16;
	}

	public static char map(int keycode) {
		return (char) key(keycode);
	}

}
