/*
 * Choosing Exit from the main menu writes the options to record 0, stops the loop, drops the sound
 * and ends the midlet.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuExitTest {

	@Test
	public void exitSavesTheOptionsStopsTheLoopAndClosesTheMidlet() {
		final Game game = Emulator.start();
		DataStore.deleteRecord(0);
		Emulator.key(-1);
		assertSame(Emulator.entry("Exit"), game.menu.focusedWidget);
		Emulator.display().keyPressed(-5);
		// Polls until the game has finished and the midlet context is gone, because both show up
		// only after keyPressed returns.
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return game.finished && MIDletBridge.getMIDletContext(game.midlet) == null;
			}
		});
		assertNotNull(DataStore.loadInts(0));
		assertTrue(!game.running);
		assertNull(GameLoop.current);
		assertNull(game.sound);
	}

}
