// Stand-in for the BlackBerry device API (net.rim.device.api.system.Application), which no
// package registry serves: it keeps the key listeners and whether the app was sent to the
// background, the host's part of what CanvasBlackberry asks of it.
package net.rim.device.api.system;

import java.util.Vector;

public class Application {

	private static final Application application = new Application();

	private final Vector keyListeners = new Vector();
	private boolean background;

	public static Application getApplication() {
		return application;
	}

	public void addKeyListener(KeyListener listener) {
		keyListeners.addElement(listener);
	}

	public Vector getKeyListeners() {
		return keyListeners;
	}

	public void requestBackground() {
		background = true;
	}

	public boolean isInBackground() {
		return background;
	}

}
