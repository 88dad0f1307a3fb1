package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The base of screens: reads the running engine's input, answers the conditions and runs the
 * actions that a screen leaves to the engine.
 */
public abstract class BaseScreen {

	protected GameEngine engine;
	protected MIDlet midlet;
	protected long[] timerDeadlines = new long[4];

	public abstract void setSize(int width, int height);

	protected void initialize() {
		engine = (GameEngine) GameLoop.current;
		midlet = engine.midlet;
	}

	public boolean handlePointer(int action, int x, int y) {
		return false;
	}

	/**
	 * Code 1 holds once the timer its argument names is due; other codes go to the engine.
	 */
	public boolean isActionEnabled(int action) {
		if ((action & 1023) == 1) {
			long deadline = timerDeadlines[action >> 10];
			return deadline != 0 && System.currentTimeMillis() >= deadline;
		}
		return engine.queryCommand(action);
	}

	public void performAction(int action) {
		engine.runCommand(action);
	}

	/**
	 * Writes every record that waits to be written.
	 */
	protected void saveOptions() {
		while (DataStore.process()) {}
	}

	public void pause() {
		saveOptions();
	}

	public void resume() {
		if (engine.sound != null) {
			engine.sound.resumeAll();
		}
	}

	public final boolean isUpPressed() {
		return engine.takeUpKey();
	}

	public final boolean isRightPressed() {
		return engine.takeRightKey();
	}

	public final boolean isDownPressed() {
		return engine.takeDownKey();
	}

	public final boolean isLeftPressed() {
		return engine.takeLeftKey();
	}

	public final boolean isSelectPressed() {
		return engine.takeFireKey();
	}

	public final boolean isKeyPressed(int events) {
		return engine.consumeEvent(events);
	}

	public final void resetInput() {
		engine.consumeKeyState();
	}

	/**
	 * Lays the screen out again at the engine's screen size.
	 */
	public final void invalidate() {
		setSize(engine.screenWidth, engine.screenHeight);
	}

	public void stop() {
		saveOptions();
		engine.stop();
	}

	public final void setSoundEnabled(boolean on) {
		engine.setMuted(on);
	}

	public final void applyVolume(int volume) {
		if (engine.sound != null) {
			engine.sound.setVolume(volume);
		}
	}

}
