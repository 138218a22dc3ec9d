package unnamed;

/**
 * One game: its maps one after another, each shown first on the overview (state -3, while its
 * image loads and then panned), then introduced along its path (1), played (3) and closed (4).
 * In play the tilt counts the frames the current target stands: it can be hit from tilt 5 to 20,
 * a hit sends the tilt below zero while the target's icon slides away, and a target still
 * standing past TARGET_TICKS is missed and costs health.
 */
public final class GameSession {

	public static final int MAP = -3;
	public static final int INTRO = 1;
	public static final int PLAY = 3;
	public static final int DONE = 4;
	public static final int MAPS = 7;
	private static final int TARGET_TICKS = 24;
	private static final int MISS_DAMAGE = 10;
	/**
	 * The time for a map in Master mode (variant 0); Freestyle has no limit.
	 */
	private static final int MAP_MILLIS = 45000;

	private static GameSession current;

	public int state;
	public int mapIndex;
	public int frame;
	public int score;
	public int targets;
	public int targetsLeft;
	/**
	 * The time left for the map, 0 without a limit.
	 */
	public int timeLeft;
	/**
	 * How the map closed: 0 cleared, 1 player down, 2 time up.
	 */
	public int result;
	public final int modeVariant;
	private int tilt;
	private PlayerState player;
	private final long start = System.currentTimeMillis();

	GameSession(int mapIndex, int score, int modeVariant) {
		this.mapIndex = mapIndex;
		this.score = score;
		this.modeVariant = modeVariant;
		current = this;
		openMap();
	}

	public static GameSession get() {
		return current;
	}

	public static PlayerState player() {
		return current.player;
	}

	public static long elapsedMillis() {
		return System.currentTimeMillis() - current.start;
	}

	public int getTilt() {
		return tilt;
	}

	/**
	 * The overview of the current map, with a fresh player.
	 */
	void openMap() {
		state = MAP;
		tilt = 0;
		player = new PlayerState(mapIndex);
		targets = targetsLeft = 4 + mapIndex;
		timeLeft = modeVariant == 0 ? MAP_MILLIS : 0;
	}

	/**
	 * From the overview to the path, and from the path to play.
	 */
	void advance() {
		state = state == MAP ? INTRO : PLAY;
		tilt = 0;
	}

	/**
	 * A shot in play; true when a bullet left, which hits while the target can be hit.
	 */
	boolean fire() {
		if (state != PLAY || tilt < 0 || !player.fire()) {
			return false;
		}
		if (tilt >= 5 && tilt <= 20) {
			score += 25 - Math.abs(12 - tilt);
			targetsLeft--;
			tilt = -1;
		}
		return true;
	}

	/**
	 * One frame; true when a target was missed.
	 */
	boolean update(int frameMillis) {
		frame++;
		if (state == INTRO) {
			tilt++;
		}
		if (state != PLAY) {
			return false;
		}
		player.update();
		boolean missed = false;
		if (tilt < 0) {
			if (--tilt <= -10) {
				tilt = 0;
				if (targetsLeft == 0) {
					close(0);
				}
			}
		} else if (++tilt > TARGET_TICKS) {
			tilt = 0;
			missed = true;
			player.hurt(MISS_DAMAGE);
			if (player.state == PlayerState.DOWN) {
				close(1);
			}
		}
		if (state == PLAY && timeLeft > 0 && (timeLeft = Math.max(0, timeLeft - frameMillis)) == 0) {
			close(2);
		}
		return missed;
	}

	/**
	 * A cleared map is saved, so that Continue starts at the next one.
	 */
	private void close(int how) {
		state = DONE;
		result = how;
		if (how == 0 && ++mapIndex < MAPS) {
			GameState.getInstance().saveGame(mapIndex, score);
		}
	}

	/**
	 * The game ends when a map was lost or the last one cleared.
	 */
	boolean isOver() {
		return state == DONE && (result != 0 || mapIndex == MAPS);
	}
}
