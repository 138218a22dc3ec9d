package app;

import billing.Purchase;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseScreen;
import unnamed.GameRenderer;
import unnamed.GameState;
import unnamed.Logger;
import unnamed.MenuScreens;

/**
 * The game's MIDlet. Its first screen shows the logo and then the splash; a key leads on to the
 * trial screen, and Exit there leaves the program. This is the trial build: every start of play
 * uses up a trial, and buying goes through the billing service.
 */
public final class MainMIDlet extends MIDlet {

	public final int trialBuild = 1;
	private static final int TRIALS = 5;
	private static final long LOGO_MILLIS = 1500;

	private static MainMIDlet instance;
	/**
	 * GameRenderer scales its tables in place, so it is set up once per class load.
	 */
	private static boolean rendererReady;

	/**
	 * The command listener of every menu screen: it hands each command to the menus.
	 */
	public final CommandListener commandListener = new CommandListener() {
		public void commandAction(Command command, Displayable screen) {
			menus.onCommand(command, screen);
		}
	};
	public final Purchase buyFullVersion = new Purchase();
	public GameState gameState;
	/**
	 * The texts' language for GameRenderer; 0 is the only one.
	 */
	public final int locale = 0;
	public int personaliseIndex;
	public boolean soundOn = true;
	public boolean vibraOn = true;
	public int trialCount = TRIALS;

	private BaseScreen menus;
	private Splash splash;

	public MainMIDlet() {
		instance = this;
	}

	public static MainMIDlet getInstance() {
		return instance;
	}

	protected void startApp() {
		if (menus != null) {
			return;
		}
		gameState = GameState.getInstance();
		loadSettings();
		if (!rendererReady) {
			GameRenderer.init();
			rendererReady = true;
		}
		menus = new MenuScreens(this);
		splash = new Splash();
		showMainMenu();
	}

	protected void pauseApp() {
		// the game canvas stops its loop itself when it is hidden
		menus.onPause();
	}

	protected void destroyApp(boolean unconditional) {
		// settings and progress are stored as they change
	}

	public int getBuildType() {
		return trialBuild;
	}

	public void setScreen(Displayable screen) {
		Display.getDisplay(this).setCurrent(screen);
	}

	/**
	 * Returns to the first screen, where Exit leaves the program.
	 */
	public void showMainMenu() {
		setScreen(splash);
	}

	public void toggleSound() {
		soundOn = !soundOn;
		saveSettings();
	}

	/**
	 * Turning vibration on vibrates once.
	 */
	public void toggleVibra() {
		vibraOn = !vibraOn;
		vibrate(200);
		saveSettings();
	}

	public void vibrate(int millis) {
		if (vibraOn) {
			Display.getDisplay(this).vibrate(millis);
		}
	}

	public void selectPersonalise(int index) {
		personaliseIndex = index;
		saveSettings();
	}

	public void setTrialCount(int count) {
		trialCount = count;
		saveSettings();
	}

	private void loadSettings() {
		DataInputStream in = GameState.read("settings");
		if (in == null) {
			return;
		}
		try {
			soundOn = in.readBoolean();
			vibraOn = in.readBoolean();
			personaliseIndex = in.readInt();
			trialCount = in.readInt();
		} catch (IOException ex) {
			Logger.error("Cannot read the settings...", ex);
		}
	}

	private void saveSettings() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeBoolean(soundOn);
			out.writeBoolean(vibraOn);
			out.writeInt(personaliseIndex);
			out.writeInt(trialCount);
		} catch (IOException ex) {
			Logger.error("Cannot write the settings...", ex);
		}
		GameState.write("settings", bytes.toByteArray());
	}

	public static byte[] readResource(String name) throws IOException {
		InputStream in = MainMIDlet.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException(name + " not found");
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * The logo for a moment on the first showing, then the splash until a key leads on.
	 */
	private final class Splash extends Canvas implements CommandListener, Runnable {

		private boolean logoShown;

		Splash() {
			setFullScreenMode(true);
			addCommand(menus.exitCommand);
			setCommandListener(this);
		}

		protected void showNotify() {
			if (!logoShown) {
				new Thread(this).start();
			}
		}

		public void run() {
			try {
				Thread.sleep(LOGO_MILLIS);
			} catch (InterruptedException ex) {
				// the splash follows at once
			}
			logoShown = true;
			repaint();
		}

		protected void paint(Graphics g) {
			if (logoShown || !GameRenderer.drawLogo(g)) {
				GameRenderer.loadSplash();
				GameRenderer.drawSplash(g);
			}
		}

		protected void keyPressed(int keyCode) {
			logoShown = true;
			GameRenderer.releaseSplash();
			menus.openScreen(getBuildType() == trialBuild ? 11 : 0);
		}

		public void commandAction(Command command, Displayable screen) {
			notifyDestroyed();
		}
	}
}
