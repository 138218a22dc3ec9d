package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Screen;

/**
 * A set of menu screens. Every screen it shows sends its commands to commandListener, which hands
 * them to onCommand; the commands registered for the screen on show can also be run by
 * handleCommand.
 */
public abstract class BaseScreen {

	public final Command exitCommand = new Command("Exit", Command.EXIT, 1);
	public final Command backCommand = new Command("Back", Command.BACK, 1);
	public final Command okCommand = new Command("OK", Command.OK, 1);
	public final Command nextCommand = new Command("Next", Command.SCREEN, 1);
	public final Command moreCommand = new Command("More", Command.SCREEN, 2);
	public final Command buyCommand = new Command("Buy", Command.SCREEN, 1);
	public final Command playCommand = new Command("Play", Command.OK, 1);

	protected final CommandListener commandListener;
	private final Vector commands = new Vector();

	protected BaseScreen(CommandListener commandListener) {
		this.commandListener = commandListener;
	}

	public abstract void open();

	public abstract void openScreen(int id);

	public abstract ScreenState getMenuState();

	public abstract void onShow();

	public abstract void onHide();

	public abstract void onPause();

	public abstract void handleKey(int type, int key);

	public abstract Screen createScreen(int id);

	public abstract void onCommand(Command command, Displayable screen);

	public abstract void activateItem(int screenId, int item);

	public final void registerCommand(Command command) {
		commands.addElement(command);
	}

	/**
	 * Runs a registered command as if the screen on show had sent it.
	 */
	public final void handleCommand(Command command) {
		if (commands.contains(command)) {
			commandListener.commandAction(command, null);
		}
	}

	/**
	 * Forgets the registered commands before another screen is built.
	 */
	public final void reset() {
		commands.removeAllElements();
	}
}
