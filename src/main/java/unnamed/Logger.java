package unnamed;

/**
 * Reports errors on the console.
 */
public final class Logger {

	public static void error(String message, Throwable cause) {
		System.out.println(message + " " + cause);
	}
}
