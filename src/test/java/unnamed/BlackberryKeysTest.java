/*
 * Checks through the emulator that the game's canvas is registered as a key listener, that key 8
 * reaches the menu, that the keys 17 to 20 it tries are refused whether low or in the high 16
 * bits, and that pressing key 18 pauses the game and puts the app in the background.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import net.rim.device.api.system.Application;
import net.rim.device.api.system.KeyListener;

import org.junit.Test;

public class BlackberryKeysTest {

	@Test
	public void theEndKeyHidesTheAppAndOtherKeysReachTheEngine() {
		Game game = Emulator.start();
		KeyListener canvas = (KeyListener) Emulator.display().getCurrent();
		assertTrue(Application.getApplication().getKeyListeners().contains(canvas));

		// The host hands a key with the key in its high 16 bits; Keypad makes it the digit 8.
		assertTrue(canvas.keyDown('8' << 16, 0));
		assertTrue(canvas.keyUp('8' << 16, 0));
		Emulator.ticks(3);
		// Key 8 moves the focus to the Language entry.
		assertSame(Emulator.entry("Language"), game.menu.focusedWidget);

		// Keys 17 to 21 are left to the system.
		assertFalse(canvas.keyDown(19, 0));
		assertFalse(canvas.keyUp(17 << 16, 0));
		assertFalse(canvas.keyRepeat(20, 0));
		assertFalse(canvas.keyStatus(18 << 16, 0));
		assertTrue(canvas.keyRepeat('8' << 16, 0));
		Emulator.ticks(3);
		// A repeat of 8 leaves the focus on Language.
		assertSame(Emulator.entry("Language"), game.menu.focusedWidget);

		assertFalse(Application.getApplication().isInBackground());
		assertFalse(canvas.keyDown(18 << 16, 0));
		assertTrue(game.paused);
		assertTrue(Application.getApplication().isInBackground());
	}

}
