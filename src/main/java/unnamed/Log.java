/*
 * Prints messages to standard output; printWithLevel puts the level first.
 */
package unnamed;

public final class Log {

	public static void print(String message) {
		System.out.println(message);
	}

	public static void printWithLevel(String message, int level) {
		System.out.println(level + " " + message);
	}

}
