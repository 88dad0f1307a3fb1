/*
 * Runs the host's lifecycle calls against a running game with sound playing. pauseApp stops the
 * tick and holds the sound for a later start, hideNotify and showNotify pause and resume it, and
 * destroyApp ends the game, drops the player and clears the loop.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import core.canvas.blackberry.CanvasBlackberry;

import org.junit.Test;

public class LifecycleTest {

	@Test
	public void pauseStartHideShowAndDestroy() throws Exception {
		Game game = Emulator.start();
		Object sound = game.sound;
		Emulator.act(13 | (1 << 10));
		game.playSound(0);
		Emulator.ticks(2);
		assertEquals(Boolean.TRUE, Emulator.field(sound, "playing"));
		// Record 0 is deleted first, so finding it after pauseApp shows the pause wrote it.
		DataStore.deleteRecord(0);

		Emulator.host().pauseApp();
		assertTrue(game.paused);
		int tick = game.tick;
		// Over 200 ms of pause the tick does not move.
		Thread.sleep(200);
		assertEquals(tick, game.tick);
		assertEquals(Boolean.TRUE, Emulator.field(sound, "pendingStart"));
		assertNotNull(DataStore.loadInts(0));
		Emulator.host().startApp();
		Emulator.ticks(2);

		CanvasBlackberry canvas = (CanvasBlackberry) Emulator.display().getCurrent();
		canvas.hideNotify();
		assertTrue(game.paused);
		canvas.showNotify();
		assertFalse(game.paused);
		assertEquals(Boolean.FALSE, Emulator.field(sound, "pendingStart"));
		assertEquals(Boolean.TRUE, Emulator.field(sound, "playing"));
		Emulator.ticks(2);

		Emulator.host().destroyApp(true);
		assertTrue(game.finished);
		assertNull(Emulator.field(sound, "player"));
		assertNull(GameLoop.current);
	}

}
