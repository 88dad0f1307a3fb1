/*
 * Creates the engine, a new Game, that the loop runs.
 */
package unnamed;

public final class Bootstrap {

	public static GameLoop createLoop() {
		return new Game();
	}

}
