package unnamed;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless in MicroEmulator, once a JVM, and drives it as the host does.
 */
public final class Emulator {

	public static Game game;

	public static synchronized Game start() {
		if (game == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", "tinlet.jad", "core.Tinlet" });
			waitFor(new Condition() {
				public boolean holds() {
					return GameLoop.current != null && GameLoop.current.tick > 2;
				}
			});
			game = (Game) GameLoop.current;
		}
		return game;
	}

	public static MIDletAccess host() {
		return MIDletBridge.getMIDletAccess(game.midlet);
	}

	public static DisplayAccess display() {
		return host().getDisplayAccess();
	}

	/** Presses and releases a key, then lets the loop run. */
	public static void key(int keyCode) {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		ticks(3);
	}

	/** A pointer event, 1 press, 2 drag or 3 release, as the host hands it on. */
	public static void pointer(int action, int x, int y) {
		if (action == 1) {
			display().pointerPressed(x, y);
		} else if (action == 2) {
			display().pointerDragged(x, y);
		} else {
			display().pointerReleased(x, y);
		}
		ticks(2);
	}

	/** Waits for n updates of the loop. */
	public static void ticks(int n) {
		final int end = game.tick + n;
		waitFor(new Condition() {
			public boolean holds() {
				return game.tick >= end;
			}
		});
	}

	/** Waits until the menu's slide has ended. */
	public static void settle() {
		ticks(3);
		waitFor(new Condition() {
			public boolean holds() {
				return game.menu.isActionEnabled(9);
			}
		});
		ticks(2);
	}

	/** Where a list entry shows on the screen: its bounds moved by the list's scroll. */
	public static int screenY(Widget entry) {
		return entry.getBounds().getCenterY() + list().getScrollY() + Resources.getHeight(221);
	}

	/** Pauses the loop and lets the update under way end. */
	public static void pause() {
		game.paused = true;
		try {
			Thread.sleep(120);
		} catch (InterruptedException e) {}
	}

	/** Runs a menu action while the loop waits, as an update would. */
	public static void act(int action) {
		pause();
		game.menu.performAction(action);
		game.paused = false;
		ticks(2);
	}

	/** Reads a field that the class keeps to itself. */
	public static Object field(Object owner, String name) {
		for (Class type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				java.lang.reflect.Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	public interface Condition {
		boolean holds();
	}

	public static void waitFor(Condition condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {}
		}
	}

	/** The text a widget shows: its own, or its first text child's. */
	public static String text(Widget widget) {
		return widget.getTextId() >= 0 ? Strings.get(widget.getTextId()) : text(widget.getChild(0));
	}

	/** The scrolling list of the current item. */
	public static Widget list() {
		return game.menu.rootWidget.findByFlags(64);
	}

	/** The list entry that shows the text. */
	public static Widget entry(String label) {
		Widget list = list();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChild(i)).equals(label)) {
				return list.getChild(i);
			}
		}
		throw new AssertionError("no entry " + label);
	}

}
