package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The engine base that the MIDlet drives: a thread that runs init, then update about 20 times a
 * second while running and not paused, then destroy, and closes the MIDlet.
 */
public abstract class GameLoop implements Runnable {

	public static GameLoop current;

	public MIDlet midlet;
	public boolean running;
	public boolean paused;
	public boolean finished;
	public int tick;

	protected abstract void init();

	protected abstract void update();

	public static Object create(String className) {
		try {
			return Class.forName(className).newInstance();
		} catch (Throwable e) {
			return null;
		}
	}

	public void attach(MIDlet midlet) {
		this.midlet = midlet;
		current = this;
		running = true;
		new Thread(this).start();
	}

	public void run() {
		try {
			init();
			while (running) {
				long start = System.currentTimeMillis();
				if (!paused) {
					update();
					tick++;
				}
				long wait = 50 - (System.currentTimeMillis() - start);
				Thread.sleep(wait > 0 ? wait : 1);
			}
			destroy();
		} catch (Throwable e) {
			Log.print("Loop: " + e);
		}
		finished = true;
		midlet.notifyDestroyed();
	}

	public void stop() {
		running = false;
	}

	public void onPause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public void destroy() {
		current = null;
	}

	/**
	 * Commands are ints with the code in the low 10 bits; those that no engine handles do
	 * nothing.
	 */
	public void runCommand(int command) {}

	/**
	 * Only code 2, the default condition of a widget, holds here.
	 */
	public boolean queryCommand(int command) {
		return (command & 0x3FF) == 2;
	}

}
