package unnamed;

/**
 * The screen size the game's art is laid out for.
 */
public final class GameConfig {

	public static final int screenWidth = 240;
	public static final int screenHeight = 320;
}
