package unnamed;

/**
 * The canvas that the engine creates by name; it hands its size, paints and input to the engine.
 */
public interface CanvasHost {

	void setEngine(GameEngine engine);

}
