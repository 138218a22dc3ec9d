/*
 * Builds the menu screens as LCDUI Lists, Forms and an Alert, chosen by a numeric screen id, and
 * turns key presses, commands and list selections into moves between those screens or into
 * Navigator calls. showScreen resets the per-screen state, records screenId and shows the result
 * of createScreen. onCommand and activateItem then branch on that recorded screenId. The fields
 * selectedIndex, itemCount, helpPage, aboutPage, textLoaded and scrollOffset are shared between
 * the builders and the handlers. Label and icon arrays for list screens are built in parallel, so
 * a row's text and icon stay matched by position.
 */
package unnamed;

import app.MainMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;

/**
 * Creates screens for the menu UI. Handles menu navigation.
 */
public final class MenuScreens extends BaseScreen {

	private MenuState menuState = null;
	private MainMIDlet midlet;

	// Menu navigation
	private int screenId;
	/**
	 * Cleared by showScreen; selectItemByLabel searches it only when the current screen is not a
	 * List.
	 */
	public String[] itemLabels;
	/**
	 * Set as a side effect of createItemLabels; handleKey uses it as the wrap bound, so Form
	 * screens keep the count of the last list built.
	 */
	private int itemCount;
	/**
	 * Last displayable built by createScreen; selectItem and selectItemByLabel act on it only when
	 * it is a List.
	 */
	private Screen screen;

	public int selectedIndex;

        // Help, About texts
        public Vector entries=new Vector();
        /**
         * Set true by createScreen for help and about pages and reset by showScreen, so only those
         * pages switch handleKey into scrolling mode.
         */
        public boolean textLoaded=false;
        public int scrollOffset=0;
        private int visibleRows=0;
        /**
         * Help and about page numbers run from 1 to 3; activateItem sets them back to 1 each time
         * the Help menu opens a text.
         */
        private int helpPage=1;
        private int aboutPage=1;

	/**
	 * createItemIcons picks icons by position in this array, so reordering entries changes which
	 * icon each menu row shows.
	 */
	private final String[] iconPaths = {
		"/icon_menu_continue.png",
		"/icon_menu_newgame.png",
		"/icon_menu_personalise.png",
		"/icon_menu_highscores.png",
		"/icon_menu_settings.png",
		"/icon_menu_help.png",
		"/icon_menu_about.png",
		"/icon_menu_master.png",
		"/icon_menu_freestyle.png",
		"/icon_menu_language.png",
		"/icon_menu_sound.png",
		"/icon_menu_vibra.png",
		"/icon_menu_background.png",
		"/icon_menu_control.png",
	};
	/**
	 * Parallel to iconPaths; a slot stays null when its image fails to load.
	 */
	private Image[] icons = null;

	/**
	 * Loads every icon up front; a failed load is only logged, so one bad file leaves a null icon
	 * instead of stopping construction.
	 */
	public MenuScreens(MainMIDlet midlet) {
		super(midlet.commandListener);
		this.midlet = midlet;

		icons = new Image[iconPaths.length];

		for (int i = 0; i < icons.length; i++) {
			try {
				icons[i] = ImageLoader.load(iconPaths[i]);
			} catch (Exception ex) {
				Logger.error("Cannot load icon...", ex);
			}
		}
	}

	// Navigator events

	public final void open() {
		// Hands this object to the Navigator with state 2; screens are shown later through
		// openScreen.
		Navigator.getInstance().enter(this, 2);
	}

	public final void openScreen(int id) {
		showScreen(id);
	}

	// Menu Screens

	private void showScreen(int screenId) {
		// Clears label and text state before building, so values from the previous screen cannot
		// carry over into the new one.
		itemLabels = null;
		reset();
		textLoaded = false;

		// Recorded before building, because onCommand and activateItem dispatch on screenId rather
		// than on the displayable.
		this.screenId = screenId;
		midlet.setScreen(createScreen(screenId));
	}

	private void selectItem(int index) {
		// Updates the stored index even when the screen is not a List, so handleKey and
		// activateItem still see the choice.
		selectedIndex = index;

		if (screen != null && screen instanceof List) {
			((List)screen).setSelectedIndex(index, true);
		}
	}

	/**
	 * Only the first exact match is selected; when no entry matches, the selection is left
	 * unchanged.
	 */
	private void selectItemByLabel(String label) {
		if (screen != null && screen instanceof List) {
			List list = (List)screen;

			for (int i = 0; i < list.size(); i++) {
				if (list.getString(i).equals(label)) {
					selectItem(i);
					break;
				}
			}
		} else if (itemLabels != null) {
			for (int i = 0; i < itemLabels.length; i++) {
				if (itemLabels[i].equals(label)) {
					selectItem(i);
					break;
				}
			}
		}
	}

	// Navigator

	public final ScreenState getMenuState() {
		return menuState;
	}

	public final void onShow() {
	}

	public final void onHide() {
	}

	public final void onPause() {
	}

	public final void handleKey(int type, int key) {
		// While a help or about page is on show, textLoaded makes UP and DOWN scroll the text
		// instead of moving the menu selection, and FIRE is ignored.
		if (!textLoaded) {
		switch (key) {
		case Canvas.FIRE:
			activateItem(screenId, selectedIndex);
			break;
		case Canvas.UP:
			selectedIndex--;
			break;
		case Canvas.DOWN:
			selectedIndex++;
			break;
		}

		// Wraps the selection at both ends. For example, with itemCount 5, moving down from 4
		// gives 5, which becomes 0, and moving up from 0 gives -1, which becomes 4.
		if (selectedIndex >= itemCount) {
			selectedIndex = 0;
		} else if (selectedIndex < 0) {
			selectedIndex = itemCount - 1;
		}
		}
		else if (key==Canvas.DOWN) {
			// DOWN advances only while more entries exist than visible rows and the offset is
			// below entries.size() - visibleRows. For example, 10 entries and 4 rows cap the
			// offset at 6.
			if ( (entries.size()>visibleRows) && (scrollOffset<(entries.size()-visibleRows)) )
				scrollOffset++;
		}
		else if (key==Canvas.UP) {
			scrollOffset--;
			if (scrollOffset<0)
				scrollOffset = 0;
		}
			
	}

	/**
	 * Stores the new displayable in the screen field and attaches the midlet's command listener.
	 * Ids 0 to 11 are the ones handled here.
	 */
	public final Screen createScreen(int id) {
		screen = null;
		String text = null;
		switch (id) {
		case 0: // Main menu
			screen = new List(Strings.get(0), List.IMPLICIT, createItemLabels(id), createItemIcons(id));
			screen.addCommand(exitCommand);

			break;
		case 1: // Settings
			screen = new List(Strings.get(4), List.IMPLICIT, createItemLabels(id), createItemIcons(id));
			screen.addCommand(backCommand);
			break;
		case 2: // Personalise
			screen = new List(Strings.get(7), List.IMPLICIT, createItemLabels(id), createItemIcons(id));

			// Preselects the stored personalise choice so the list opens on the current option.
			int selected = midlet.personaliseIndex;
			((List)screen).setSelectedIndex(selected, true);
			screen.addCommand(backCommand);
			break;
		case 3: // High scores
		case 4:
			// Ids 3 and 4 share one high-score form and differ only in commands: id 4 gets OK
			// alone, while id 3 gets Next and Back.
			HighScore[] data = GameState.getInstance().getHighScores();
			screen = new Form(Strings.get(3));

			for (int i = 0, len = data.length; i < len; i++) {
				((Form)screen).append((i + 1) + ". " + data[i].summary + "\n");
			}
			if (id==4)
				screen.addCommand(okCommand);
				else {
			screen.addCommand(nextCommand);
			screen.addCommand(backCommand);
				}

			break;
		case 5: // Help menu
			screen = new List(Strings.get(5), List.IMPLICIT, createItemLabels(id), createItemIcons(id));
			screen.addCommand(backCommand);
			break;

		case 6: // Help text pages
		// Only the string for the current helpPage is parsed; a page number outside 1 to 3 leaves
		// the form empty and textLoaded false.
		String[] helpTexts = createTextLines(id);
		Vector entries=new Vector();
		if (helpPage==1)
		{
			TextParser.parse(helpTexts[0], entries, Fonts.body, ImageLoader.cache);
			textLoaded=true;
		}
		else
		if (helpPage==2)
		{
			TextParser.parse(helpTexts[1], entries, Fonts.body, ImageLoader.cache);
			textLoaded=true;
		}
		else
		if (helpPage==3)
		{

			TextParser.parse(helpTexts[2], entries, Fonts.body, ImageLoader.cache);
			textLoaded=true;
		}
		screen = new Form(Strings.get(26));
		for (int i=0;i<entries.size();i++) {
				((Form)screen).append((String)entries.elementAt(i)+"\n");
		}

		screen.addCommand(backCommand);
			// Pages 1 and 2 offer More; on page 3, More is swapped for Next because no later page
			// exists.
			if (id==6)
			{
			screen.addCommand(moreCommand);
			if (helpPage==3)
			{
					screen.removeCommand(moreCommand);
					screen.addCommand(nextCommand);
			}
			}
			break;

		case 7: // About text pages
		// Mirrors the help case, using aboutPage and the about strings.
		String[] aboutTexts = createTextLines(id);
		Vector aboutEntries=new Vector();
		if (aboutPage==1)
		{
			TextParser.parse(aboutTexts[0], aboutEntries, Fonts.body, ImageLoader.cache);
			textLoaded=true;
		}
		else
		if (aboutPage==2)
		{
			TextParser.parse(aboutTexts[1], aboutEntries, Fonts.body, ImageLoader.cache);
			textLoaded=true;
		}
		else
		if (aboutPage==3)
		{
			TextParser.parse(aboutTexts[2], aboutEntries, Fonts.body, ImageLoader.cache);
			textLoaded=true;
		}
		screen = new Form(Strings.get(26));
		for (int i=0;i<aboutEntries.size();i++)
			((Form)screen).append((String)aboutEntries.elementAt(i)+"\n");

		screen.addCommand(backCommand);
		if (id==7) {
			screen.addCommand(moreCommand);
			if (aboutPage==3) {
					screen.removeCommand(moreCommand);
					screen.addCommand(nextCommand);
			}
		}
			break;

		case 8: // Title, version and copyright
			// Within this case id is always 8, so the title is always Strings.get(6).
			text = id == 8 ? Strings.get(6) : "";

			Vector titleEntries = new Vector();
			String[] titleLines = createTextLines(id);
			for (int i = 0; i < titleLines.length; i++) {
				TextParser.parse(titleLines[i], titleEntries, Fonts.body, ImageLoader.cache);
			}
			
			screen = new Form(text);
			for (int i = 0; i < titleEntries.size(); i++) {
					((Form)screen).append((String)titleEntries.elementAt(i) + "\n");
			}
			screen.addCommand(nextCommand);
			screen.addCommand(backCommand);
			break;
		case 9:
			// Information alert whose text is Strings.get(40), with Next and Back commands.
			screen = new Alert("");
			((Alert)screen).setType(AlertType.INFO);
			((Alert)screen).setString(Strings.get(40));
			screen.addCommand(nextCommand);
			screen.addCommand(backCommand);
			break;
		case 10: // Game mode menu
			screen = new List(Strings.get(2), List.IMPLICIT, createItemLabels(id), createItemIcons(id));
			screen.addCommand(backCommand);
			break;

                case 11: // Trials left
		// A count of zero or less is shown as 0. The Play command is offered only while trials
		// remain; otherwise Exit replaces it.
		int trialsLeft=midlet.trialCount;
                screen = new Form(Strings.get(71));
		if (trialsLeft<=0)
                ((Form)screen).append("你現有0次試玩機會。");
		else
                ((Form)screen).append("你現有"+trialsLeft+"次試玩機會。");
                ((Form)screen).append("如想擁有正式版，請快按[購買]。");
                ((Form)screen).append(" "); //for spacing

		if (trialsLeft<=0)
                ((Form)screen).append("You now have 0 times to try the game.");
		else
                ((Form)screen).append("You now have "+trialsLeft+" times to try the game.");
                ((Form)screen).append("You can press [Buy] to purchase the full version of the game.");

		screen.addCommand(buyCommand);
		if (trialsLeft>0)
			screen.addCommand(playCommand);
				else
			screen.addCommand(exitCommand);

		break;
		}

		// Every screen built here sends its commands to midlet.commandListener.
		screen.setCommandListener(midlet.commandListener);
		return screen;
	}

	/**
	 * Besides returning labels, this sets itemCount and registers Back for submenus. The
	 * unregistered main menu drops the first label, leaving 5 rows instead of 6.
	 */
	private String[] createItemLabels(int screenId) {
		String[] labels = null;

		switch (screenId) {
		case 0:
			GameState data = midlet.gameState;
			if (data.isRegistered()) {
				labels = new String[]{Strings.get(1),
						Strings.get(2), Strings.get(3),
						Strings.get(4), Strings.get(5),
						Strings.get(6)};
			} else {
				labels = new String[]{Strings.get(2), Strings.get(3),
						Strings.get(4), Strings.get(5),
						Strings.get(6)};
			}
			break;
		case 1:
			labels = new String[]{Strings.get(7),
					Strings.get(midlet.soundOn ? 13 : 12),
					Strings.get(midlet.vibraOn ? 16 : 15)};

			registerCommand(backCommand);
			break;
		case 2:
			labels = new String[]{Strings.get(8),
					Strings.get(10),
					Strings.get(9)};
			registerCommand(backCommand);
			break;
		case 5:
			labels = new String[]{Strings.get(26), Strings.get(27)};
			registerCommand(backCommand);
			break;
		case 10:
			labels = new String[]{Strings.get(56), Strings.get(57)};
			registerCommand(backCommand);
			break;
		     }
		itemCount = labels.length;
		
		return labels;
	}

	/**
	 * Rows line up with createItemLabels by position; ids without a case here, such as 2, get a
	 * null array, which List accepts as no icons.
	 */
	private Image[] createItemIcons(int screenId) {
		Image[] rowIcons = null;

		switch (screenId) {
		case 0:
			GameState data = midlet.gameState;
			if (data.isRegistered()) {
				// The registered menu skips icons[2], so its six icons match its six labels.
				rowIcons = new Image[]{icons[0], icons[1], icons[3], icons[4], icons[5], icons[6]};
			} else {
				rowIcons = new Image[]{icons[1], icons[3], icons[4], icons[5], icons[6]};
			}
			break;
		case 1:
			rowIcons = new Image[]{icons[9], icons[10], icons[11]};
			break;
		case 5:
			rowIcons = new Image[]{icons[12], icons[13]};
			break;
		case 10:
			rowIcons = new Image[]{icons[7], icons[8]};
			break;
		}

		return rowIcons;
	}

  /**
   * Supplies the raw text for ids 6, 7 and 8; other ids return null.
   */
  private String[] createTextLines(int screenId) {
    String[] lines = null;
    switch (screenId) {
	case 6:
		lines=new String[3];
		lines[0]=Strings.get(28);
		lines[1]=Strings.get(64);
		lines[2]=Strings.get(65);
        break;
	case 7:
		lines=new String[3];
		lines[0]=Strings.get(29);
		lines[1]=Strings.get(66);
		lines[2]=Strings.get(67);
        break;
	case 8:
		lines = new String[3];
		lines[0] = Strings.get(32);
		// getAppProperty returns null when the attribute is missing, which would make this line
		// read "vnull".
		lines[1] = "v" + midlet.getAppProperty("MIDlet-Version");

		lines[2] = "Copyright © 2005 Example Studio";
        break;
	}
    return lines;
  }

	// CommandListener

	public final void onCommand(Command command, Displayable screen) {
		// An implicit List reports a selection through SELECT_COMMAND, so the index is read from
		// the list before activating the item.
		if (command == List.SELECT_COMMAND) {
			this.selectedIndex = ((List)screen).getSelectedIndex();
			activateItem(screenId, selectedIndex);
			return;
		}

		Navigator navigator = Navigator.getInstance();

		switch (screenId) {
		case 0:
			if (command == exitCommand) {
				midlet.showMainMenu();
				return;
			}
			break;
		case 1:
		case 3:
		case 4:
		case 5:
		case 8:
		case 9:
		case 10:
			if (command == backCommand  || command == okCommand) {
				// Captured before navigating so the main-menu row for the submenu just left can be
				// highlighted again.
				int currentScreen = this.screenId;

				// Back or OK returns through navigator state 4, then the matching main-menu label
				// is reselected. For example, leaving settings (id 1) highlights the
				// Strings.get(4) row.
				navigator.navigate(this, 4);

				if (currentScreen == 1) {
					selectItemByLabel(Strings.get(4));
				} else if (currentScreen == 5) {
					selectItemByLabel(Strings.get(5));
				} else if (currentScreen == 10) {
					selectItemByLabel(Strings.get(2));
				} else if (currentScreen == 3 || currentScreen == 4) {
					selectItemByLabel(Strings.get(3));
				} else if (currentScreen == 8) {
					selectItemByLabel(Strings.get(6));
				}
			}
			break;
		case 2:
			if (command == backCommand) {
				// Personalise goes back through navigator state 2, and the Strings.get(7) row is
				// reselected.
				navigator.navigate(this, 2);
				selectItemByLabel(Strings.get(7));
			}
			break;
                case 6:
                        if (command == moreCommand) {
							// More moves page 1 to 2 and 2 to 3; on page 3 the page stays put.
							// showScreen rebuilds and displays the page, calling createScreen
							// again.
							if (helpPage==1) {
                                        helpPage++;
										selectItemByLabel(Strings.get(64));
										createScreen(6);
										showScreen(6);
							}
							else
							if (helpPage==2) {
                                        helpPage++;
										selectItemByLabel(Strings.get(65));
										createScreen(6);
										showScreen(6);
							} else
							if (helpPage==3) {
										selectItemByLabel(Strings.get(65));
										createScreen(6);
										showScreen(6);
                        }
                        }

						// Back steps the page down and redraws. From page 1 it leaves the text and
						// returns to the Help menu.
						if (command == backCommand) {
													if (helpPage==3) {
                                        helpPage--;
										selectItemByLabel(Strings.get(64));
										createScreen(6);
										showScreen(6);
										return;
                        }
							else
							if(helpPage==2) {
                                        helpPage--;
										selectItemByLabel(Strings.get(28));
										createScreen(6);
										showScreen(6);
										return;
							}
							else
							if (helpPage==1) {
                                        // helpPage becomes 0 here; activateItem sets it to 1
                                        // before help text is shown again.
                                        helpPage--;
										// Taken before openScreen(5) overwrites screenId, so the
										// right Help menu row can be reselected.
										int currentScreen = this.screenId;

										openScreen(5);
										createScreen(5);
                                        showScreen(5);

										if (currentScreen == 6) {
											selectItemByLabel(Strings.get(26));
									} else if (currentScreen == 7) {
											selectItemByLabel(Strings.get(27));
									}

										return;
								}

                }
                        break;
                case 7:
                        // Same paging as the help case, driven by aboutPage.
                        if (command == moreCommand) {
							if (aboutPage==1) {
                                        aboutPage++;
										selectItemByLabel(Strings.get(66));
										createScreen(7);
										showScreen(7);
							}
							else
							if (aboutPage==2) {
                                        aboutPage++;
										selectItemByLabel(Strings.get(67));
										createScreen(7);
										showScreen(7);
							} else
							if (helpPage==3) {
										selectItemByLabel(Strings.get(67));
										createScreen(7);
										showScreen(7);
                        }
                        }
							if (command == backCommand) {
													if (aboutPage==3) {
                                        aboutPage--;
										selectItemByLabel(Strings.get(66));
										createScreen(7);
										showScreen(7);
										return;
                        }
							else
							if(aboutPage==2) {
                                        aboutPage--;
										selectItemByLabel(Strings.get(29));
										createScreen(7);
										showScreen(7);
										return;
							}
							else
							if (aboutPage==1) {
                                        aboutPage--;
										int currentScreen = this.screenId;
										openScreen(5);
										createScreen(5);
										showScreen(5);
										if (currentScreen == 6) {
											selectItemByLabel(Strings.get(26));
									} else if (currentScreen == 7) {
											selectItemByLabel(Strings.get(27));
									}

                        }

                }
                        break;
		case 11:
			// Playing consumes one trial: the main menu is reopened and the count is lowered by
			// one.
			if (command == playCommand) {
				openScreen(0);
				midlet.setTrialCount(midlet.trialCount-1);
				return;
			}
			if (command == buyCommand) {
				// Buying also lowers the trial count by one before starting the purchase.
				openScreen(0);
				midlet.setTrialCount(midlet.trialCount-1);
				midlet.buyFullVersion.buy();
				return;
			}
			if (command == exitCommand) {
				midlet.showMainMenu();
				return;
			}
			break;
		}
	}

	/**
	 * Maps a selected row on the given screen to an action. Main-menu rows are first shifted to a
	 * fixed numbering; other screens use the row index directly.
	 */
	public final void activateItem(int screenId, int item) {
		Navigator navigator = Navigator.getInstance();

		GameState data = midlet.gameState;

		switch (screenId) {
		case 0:
			// Unregistered menus lack Continue, so the row is shifted by one. Rows after New game
			// then jump by 3. For example, unregistered row 2 gives 3, then 6 (Settings), and
			// registered row 2 gives 2, then 5 (High scores).
			int index = item + (data.isRegistered() ? 0 : 1);

			if (index > 1) { // Items after 'New game' map to indices 5 and above
				index += 3;
			}

			switch (index) {
			case 0: // Continue
				navigator.navigate(this, 6);
				break;
			case 1: // New game
				// A trial build whose count is below zero shows the trial screen instead of the
				// game-mode menu.
				if (midlet.getBuildType() == midlet.trialBuild && midlet.trialCount < 0) {
					openScreen(11);
					break;
				}
				openScreen(10);
				break;
			case 4:
				navigator.navigate(this, 8);
				break;
			case 5: // High scores
				openScreen(3);
				break;
			case 6: // Settings
				navigator.navigate(this, 2);
				break;
			case 7: // Help
				openScreen(5);
				break;
			case 8: // About
				openScreen(8);
				break;
			}
			break;
		case 1:
			switch (item) {
			case 0:
				navigator.navigate(this, 3);
				break;
			case 1: // Sounds
				// Toggles, rebuilds the settings list so the label shows the new state, and
				// reselects the same row.
				midlet.toggleSound();
				openScreen(1);
				selectItem(item);
				break;
			case 2: // Vibra
				midlet.toggleVibra();
				openScreen(1);
				selectItem(item);
				break;
			}
			break;
		case 2:
			// Stores the choice and rebuilds the list; selectedIndex is set after openScreen, so
			// the stored index matches the chosen row.
			midlet.selectPersonalise(item);
			openScreen(2);
			selectedIndex=item; //just to make the Personalise page NOT default to 1st option
			break;
		case 5:
			switch (item) {
			case 0:
                                // Each entry into help or about text starts from page 1.
                                helpPage=1;
                                openScreen(6);
				break;
			case 1:
                                aboutPage=1;
                                openScreen(7);
				break;
			}
			break;
                case 10:
                        switch (item) {
                        case 0:
                                handleCommand(backCommand);
                                // Rows 0 and 1 both set mode 0 and differ only in modeVariant;
                                // each row sets the game mode before navigating to state 5.
                                data.mode = 0;
                                data.modeVariant = 0;
								navigator.navigate(this, 5);
                                break;
                        case 1:
                                handleCommand(backCommand);
                                data.mode = 0;
                                data.modeVariant = 1;
								navigator.navigate(this, 5);
                                break;
                        case 2:
                                handleCommand(backCommand);
                                data.mode = 1;
								navigator.navigate(this, 5);
                                break;
                        case 3:
                                handleCommand(backCommand);
                                data.mode = 2;
								navigator.navigate(this, 5);
                                break;
                            }
                    break;

		}
	}
}
