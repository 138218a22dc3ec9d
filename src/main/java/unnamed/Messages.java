package unnamed;

/**
 * The keys GameRenderer draws by: the texts it compares labels with, the hint buttons, and the
 * player's poses that drawDirection takes (1 and 2 arms up, 3 ready, -1 aiming low).
 */
public final class Messages {

	/**
	 * A label holding this is drawn with the lost icon: a map that was lost.
	 */
	public static final String LOST_MARK = "!";
	public static final int KEY_CLEAR = 0;
	public static final int KEY_MAP = 1;
	public static final int KEY_LOADING = 2;
	public static final int HINT_RESULT = 3;
	public static final int HINT_INTRO = 4;
	public static final int HINT_MAP = 5;
	public static final int HINT_RELOAD = 6;
	public static final int POSE_ARMS_UP = 7;
	public static final int POSE_RELOAD = 8;
	public static final int POSE_READY = 9;
	public static final int POSE_OTHER_WEAPON = 10;
	public static final int POSE_FIRST_WEAPON = 11;
	public static final int POSE_FIRING = 12;

	/**
	 * Per locale, the texts of KEY_CLEAR, KEY_MAP and KEY_LOADING.
	 */
	private static final String[][] TEXTS = { { "CLEAR", "MAP", "Loading" } };
	/**
	 * The poses of POSE_ARMS_UP to POSE_FIRING.
	 */
	private static final int[] POSES = { 1, 2, 3, 3, 1, -1 };

	public static String get(int locale, int key) {
		return TEXTS[locale][key];
	}

	public static int get(int key) {
		return POSES[key - POSE_ARMS_UP];
	}
}
