package unnamed;

/**
 * The keys GameRenderer draws by: the texts it compares labels with, the hint buttons, and the
 * player's poses that drawDirection takes (1 and 2 arms up, 3 ready, -1 aiming low).
 */
public final class Messages {

	/**
	 * A label holding this is drawn with the special icon: a map that was lost.
	 */
	public static final String KEY_D = "!";
	public static final int KEY_E = 0;
	public static final int KEY_F = 1;
	public static final int KEY_LOADING = 2;
	public static final int KEY_G = 3;
	public static final int KEY_H = 4;
	public static final int KEY_I = 5;
	public static final int KEY_J = 6;
	public static final int KEY_K = 7;
	public static final int KEY_L = 8;
	public static final int KEY_M = 9;
	public static final int KEY_N = 10;
	public static final int KEY_O = 11;
	public static final int KEY_P = 12;

	/**
	 * Per locale, the texts of KEY_E, KEY_F and KEY_LOADING.
	 */
	private static final String[][] TEXTS = { { "CLEAR", "MAP", "Loading" } };
	/**
	 * The poses of KEY_K to KEY_P.
	 */
	private static final int[] POSES = { 1, 2, 3, 3, 1, -1 };

	public static String get(int locale, int key) {
		return TEXTS[locale][key];
	}

	public static int get(int key) {
		return POSES[key - KEY_K];
	}
}
