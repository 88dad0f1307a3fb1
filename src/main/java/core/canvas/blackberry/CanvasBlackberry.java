/*
 * Full-screen LCDUI canvas that forwards paint, key, pointer, visibility and size events to an
 * attached GameEngine and ignores them until one is set. It also listens to raw device keys, which
 * it maps and feeds back through keyPressed and keyReleased.
 */
package core.canvas.blackberry;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import net.rim.device.api.system.Application;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.ui.Keypad;

import unnamed.GameEngine;
import unnamed.CanvasHost;

public class CanvasBlackberry extends Canvas implements CanvasHost, KeyListener {
	
	private GameEngine engine;

	public CanvasBlackberry() {

		setFullScreenMode(true);
		// Registering with the running Application is what makes keyDown, keyUp, keyRepeat and
		// keyStatus receive device keys.
		Application.getApplication().addKeyListener(this);
		
	}
	
	public final void setEngine(GameEngine e) {

		engine = e;
		// Hands over the current size at once, so the engine holds a pending size before its first
		// frame.
		engine.sizeChanged(getWidth(), getHeight());
		
	}

	protected void paint(Graphics g) {

		if (engine != null) {
			engine.paint(g);
		}

	}

	protected void keyPressed(int keyCode) {

		if (engine != null) {
			engine.keyPressed(keyCode);
		}

	}

	protected void keyReleased(int keyCode) {

		if (engine != null) {
			engine.keyReleased(keyCode);
		}

	}

	protected void pointerPressed(int x, int y) {

		if (engine != null) {
			engine.onPointer(1, x, y);
		}

	}

	protected void pointerDragged(int x, int y) {

		if (engine != null) {
			engine.onPointer(2, x, y);
		}

	}

	protected void pointerReleased(int x, int y) {

		if (engine != null) {
			engine.onPointer(3, x, y);
		}

	}

	public void hideNotify() {

		// The paused check makes repeated hide events pause only once, and the flag is set under
		// the engine's lock before its pause handler runs.
		if (engine != null && !engine.paused) {
			synchronized (engine) {
				engine.paused = true;
			}
			engine.onPause();
		}

	}

	public void showNotify() {

		if (engine != null && engine.paused) {
			engine.resume();
		}

	}
	
	protected void sizeChanged(int w, int h) {
		if (engine != null) {
			engine.sizeChanged(w, h);
		}
	}

	public boolean keyChar(char character, int status, int time) {
		return false;
	}

	public boolean keyDown(int keycode, int time) {

		//Minimize the game
		if (keycode == 18 || keycode == 1179648) {
			// These two codes pause the engine and send the app to the background, and returning
			// false leaves the event unconsumed.
			this.hideNotify();
			Application.getApplication().requestBackground();
			return false;
		}

		if ((keycode >= 17 && keycode <= 21) || keycode == 1114112) {
			return false;
		}

		int gameKey;

		// The mapped key is used when Keypad.key gives anything but 4098; otherwise 4098 itself is
		// sent on. Returning true consumes the event.
		if ((gameKey = Keypad.key(keycode)) != 4098) {
			gameKey = Keypad.map(keycode);
		}

		//Fire a keyPressed event to the game engine
		this.keyPressed(gameKey);

		return true;
	}

	public boolean keyUp(int keycode, int time) {

		if ((keycode >= 17 && keycode <= 21) || keycode == 1114112) {
			return false;
		}

		int gameKey;

		if ((gameKey = Keypad.key(keycode)) != 4098) {
			gameKey = Keypad.map(keycode);
		}

		//Fire a keyReleased event to the game engine
		this.keyReleased(gameKey);

		return true;
	}

	public boolean keyRepeat(int keycode, int time) {

		// Consumed except for the codes that keyDown passes on or uses to minimize.
		if ((keycode >= 17 && keycode <= 21) || keycode == 1114112 || keycode == 1179648) {
			return false;
		}

		return true;
	}

	public boolean keyStatus(int keycode, int time) {

		if ((keycode >= 17 && keycode <= 21) || keycode == 1114112 || keycode == 1179648) {
			return false;
		}

		return true;
	}

}
