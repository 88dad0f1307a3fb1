/*
 * Runs the game's life cycle as a MIDlet: the first start builds and attaches a loop from
 * Bootstrap, later starts clear its paused flag, and pause or destroy act on GameLoop.current.
 */
package core;

import javax.microedition.midlet.MIDlet;

import unnamed.GameLoop;
import unnamed.Bootstrap;

public class Tinlet extends MIDlet {
	
	private static GameLoop gameLoop;

	protected void startApp() {
		
		if (gameLoop == null) {
			gameLoop = Bootstrap.createLoop();
			gameLoop.attach(this);
		} else {
			gameLoop.paused = false;
		}
		
	}

	protected void pauseApp() {
		GameLoop engine = GameLoop.current;
		
		if (engine != null) {
			engine.onPause();
		}
		
	}

	protected void destroyApp(boolean unconditional) {
		GameLoop engine = GameLoop.current;
		
		if (engine != null) {
			engine.stop();
			Thread.yield();
			
			// Polls every 20 ms until the stopped loop reports finished.
			while (!engine.finished) {
				try {
					Thread.sleep(20);
				} catch (Exception e) {}
			}
		}
		
		gameLoop = null;
		Thread.yield();
	}
	
}
