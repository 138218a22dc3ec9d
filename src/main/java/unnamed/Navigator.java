package unnamed;

import app.MainMIDlet;

/**
 * Moves between the menus and the game by state: 2 settings, 3 personalise, 4 main menu, 5 a new
 * game, 6 the saved game continued, 8 the high scores after a game.
 */
public final class Navigator {

	private static Navigator instance;

	public static Navigator getInstance() {
		if (instance == null) {
			instance = new Navigator();
		}
		return instance;
	}

	/**
	 * Goes to state from outside the screens' own menus.
	 */
	public void enter(BaseScreen screen, int state) {
		navigate(screen, state);
	}

	public void navigate(BaseScreen from, int state) {
		switch (state) {
		case 2:
			from.openScreen(1);
			break;
		case 3:
			from.openScreen(2);
			break;
		case 4:
			from.openScreen(0);
			break;
		case 5:
		case 6:
			MainMIDlet.getInstance().setScreen(new GameScreen(from, state == 6));
			break;
		case 8:
			from.openScreen(4);
			break;
		}
	}
}
