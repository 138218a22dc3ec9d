package unnamed;

import app.MainMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * The game canvas: runs a GameSession frame by frame and paints it through GameRenderer. FIRE
 * leads from the overview to the map's path and into play, shoots, and closes a finished map; the
 * arrows pan the overview, and LEFT and RIGHT pick a weapon in play. The end of the game, or Back,
 * files its score and shows the high scores.
 */
public final class GameScreen extends Canvas implements Runnable, CommandListener {

	private static final int FRAME_MILLIS = 66;
	private static final String[] RESULTS = { "Map clear", "You are down", "Time is up" };

	private final MainMIDlet midlet = MainMIDlet.getInstance();
	private final BaseScreen menus;
	private final GameSession session;
	/**
	 * The overview's offset in 5 pixel steps.
	 */
	private int panX;
	private int panY;
	/**
	 * The thread running the frame loop; the loop ends when this no longer names it.
	 */
	private Thread loop;

	/**
	 * A new game in the chosen mode, or the saved one resumed at its map.
	 */
	public GameScreen(BaseScreen menus, boolean resume) {
		this.menus = menus;
		GameState data = midlet.gameState;
		session = new GameSession(resume ? data.mapIndex : 0, resume ? data.score : 0, data.modeVariant);
		GameRenderer.startMapLoad();
		setFullScreenMode(true);
		addCommand(menus.backCommand);
		setCommandListener(this);
	}

	protected void showNotify() {
		loop = new Thread(this);
		loop.start();
	}

	protected void hideNotify() {
		loop = null;
	}

	public void run() {
		Thread self = Thread.currentThread();
		while (loop == self) {
			synchronized (this) {
				if (session.update(FRAME_MILLIS)) {
					midlet.vibrate(100);
				}
			}
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(FRAME_MILLIS);
			} catch (InterruptedException ex) {
				return;
			}
		}
	}

	protected synchronized void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		switch (session.state) {
		case GameSession.MAP:
			if (action == FIRE && GameRenderer.getMapWidth() > 0) {
				session.advance();
			} else {
				pan(action);
			}
			break;
		case GameSession.INTRO:
			if (action == FIRE) {
				GameRenderer.releaseMap();
				session.advance();
			}
			break;
		case GameSession.PLAY:
			if (action == FIRE && session.fire() && midlet.soundOn) {
				beep();
			} else if (action == LEFT || action == RIGHT) {
				GameSession.player().select(action == LEFT ? -1 : 1);
			}
			break;
		case GameSession.DONE:
			if (action == FIRE && session.isOver()) {
				end();
			} else if (action == FIRE) {
				session.openMap();
				panX = panY = 0;
				GameRenderer.startMapLoad();
			}
			break;
		}
	}

	/**
	 * Moves the overview while it still covers the screen.
	 */
	private void pan(int action) {
		int minX = Math.min(0, (GameConfig.screenWidth - GameRenderer.getMapWidth()) / 5);
		int minY = Math.min(0, (GameConfig.screenHeight - GameRenderer.getMapHeight()) / 5);
		if (action == LEFT) {
			panX = Math.min(0, panX + 1);
		} else if (action == RIGHT) {
			panX = Math.max(minX, panX - 1);
		} else if (action == UP) {
			panY = Math.min(0, panY + 1);
		} else if (action == DOWN) {
			panY = Math.max(minY, panY - 1);
		}
	}

	private static void beep() {
		try {
			Manager.playTone(84, 60, 80);
		} catch (Exception ex) {
			// a device without tones stays silent
		}
	}

	public synchronized void commandAction(Command command, Displayable screen) {
		end();
	}

	/**
	 * Files the game's score; a game played to its end leaves no saved game to continue.
	 */
	private void end() {
		loop = null;
		GameRenderer.releaseMap();
		String summary = session.score + " - " + Strings.get(56 + session.modeVariant) + " - " + session.mapIndex + "/" + GameSession.MAPS;
		midlet.gameState.endGame(new HighScore(session.score, summary), session.mapIndex == GameSession.MAPS);
		Navigator.getInstance().navigate(menus, 8);
	}

	protected synchronized void paint(Graphics g) {
		GameRenderer.setClipToViewport(g);
		if (session.state == GameSession.MAP) {
			GameRenderer.drawMap(g, panX, panY);
			if (GameRenderer.getMapWidth() > 0) {
				GameRenderer.drawButtons(g, Messages.HINT_MAP);
			}
		} else if (session.state == GameSession.INTRO) {
			GameRenderer.drawMapView(g);
			GameRenderer.drawButtons(g, Messages.HINT_INTRO);
		} else {
			paintPlay(g);
		}
	}

	private void paintPlay(Graphics g) {
		PlayerState player = GameSession.player();
		int tilt = session.getTilt();
		boolean playing = session.state == GameSession.PLAY;
		GameRenderer.drawTiles(g, midlet.personaliseIndex + 1, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		GameRenderer.drawPlayer(g);
		GameRenderer.drawLabel(g, 0);
		if (playing) {
			// the sight's arrows close in while the target can be hit
			GameRenderer.drawLabel(g, tilt < 5 ? 1 : tilt <= 20 ? 3 : 2);
			GameRenderer.drawPulseIndicator(g, player.selectedWeapon == 0 ? 0 : 1);
			if (player.firing > 0) {
				GameRenderer.drawButtons(g, Messages.POSE_FIRING);
			}
			if (player.reloadTimer > 0) {
				GameRenderer.drawButtons(g, Messages.POSE_RELOAD);
				GameRenderer.drawButtons(g, Messages.HINT_RELOAD);
			}
		}
		GameRenderer.drawStatusPanel(g, !playing, player.state, player.weapon.index(), player.firing, session.targetsLeft);
		GameRenderer.drawWeaponHud(g);
		// the health fills the three bars from the bottom one up
		int bar = GameRenderer.panelBarHeight;
		int health = player.health * 3 * bar / PlayerState.MAX_HEALTH;
		GameRenderer.drawHealthBar(g, Math.min(health, bar), Math.max(0, Math.min(health - bar, bar)), Math.max(0, health - 2 * bar));
		if (session.modeVariant == 0) {
			GameRenderer.drawCounter(g, session.timeLeft, 1000);
		}
		GameRenderer.drawNumber(g, session.score);
		GameRenderer.drawLabelBar(g, label(), player.selectedWeapon, 16763955, session.targets - session.targetsLeft, session.targets);
		GameRenderer.drawProgressBar(g, session.mapIndex, GameSession.MAPS);
		if (!playing) {
			GameRenderer.drawMessageBox(g, new String[] { RESULTS[session.result], "Score " + session.score });
			GameRenderer.drawIcon(g, session.result);
			GameRenderer.drawButtons(g, Messages.HINT_RESULT);
		}
	}

	/**
	 * The map's name, CLEAR once it is cleared, and the name marked when it was lost.
	 */
	private String label() {
		String map = Messages.get(midlet.locale, Messages.KEY_MAP) + " " + (session.mapIndex + 1);
		if (session.state != GameSession.DONE) {
			return map;
		}
		return session.result == 0 ? Messages.get(midlet.locale, Messages.KEY_CLEAR) : map + Messages.LOST_MARK;
	}
}
