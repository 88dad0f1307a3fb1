/*
 * Sets up the menu when the engine starts and passes each update, paint, resize, pointer event,
 * pause and resume on to it. The menu is only made in onStart, so the handlers that check it for
 * null do nothing before then.
 */
package unnamed;

/**
 * The program: the engine that drives the menu.
 */
public class Game extends GameEngine {

	private static final int MENU_DATA = 316;
	private static final int VISUAL_OPTIONS = 305;
	private static final int CHEATS = 306;
	private static final int SOUNDS = 307;

	public Menu menu;

	protected void onStart() {
		if (sound != null) {
			sound.setSoundTable(SOUNDS);
		}
		cheatTableId = CHEATS;
		menu = new Menu();
		menu.initialize();
		menu.loadAppInfo();
		menu.resetDataId(MENU_DATA);
		menu.visualOptionsId = VISUAL_OPTIONS;
		menu.setSize(screenWidth, screenHeight);
		menu.loadMenu(0, 0);
	}

	protected void onUpdate() {
		menu.update();
	}

	protected void onRender(Canvas2 canvas) {
		// Clears the whole screen to black before the menu paints over it.
		canvas.setColor(0);
		canvas.fillRect(0, 0, screenWidth, screenHeight);
		menu.paint(canvas);
	}

	protected void onSizeChanged(int w, int h) {
		if (menu != null) {
			menu.setSize(w, h);
		}
	}

	public void onPointer(int action, int x, int y) {
		if (menu != null) {
			menu.handlePointer(action, x, y);
		}
	}

	public void onPause() {
		super.onPause();
		if (menu != null) {
			menu.pause();
		}
	}

	public void resume() {
		super.resume();
		if (menu != null) {
			menu.resume();
		}
	}

}
