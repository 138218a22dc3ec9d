package unnamed;

/**
 * A finished game: its score and the line the high score list shows.
 */
public final class HighScore {

	public final int score;
	public final String summary;

	public HighScore(int score, String summary) {
		this.score = score;
		this.summary = summary;
	}
}
