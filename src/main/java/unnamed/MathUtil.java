/*
 * Clamps a value into min to max: clamp(12, 0, 10) is 10.
 */
package unnamed;

public final class MathUtil {

	public static int clamp(int value, int min, int max) {
		return value < min ? min : value > max ? max : value;
	}

}
