/**
 * Runs the front-end screens of a 240-pixel-square boat-racing game: a sound prompt, a splash, a
 * "Press Any Key" screen, a sliding title menu, two settings screens, a pause menu, a self-driving
 * tutorial, and scrollable instructions and about text. The engine calls the GameListener hooks,
 * and onEnter, onShow, onUpdate, onPaint and onKeyPressed each branch on game.getScreen(), so one
 * class serves all these screens through static state. Many key presses only set flags and
 * counters (sliding, selecting, leavingText, leavingSettings, exitTutorial, fading). onUpdate
 * advances those counters each frame and changes screen when they run out, while onPaint only
 * draws from the same state. currentOption is the highlighted item in menus but the first visible
 * line on text screens, and onEnter must run first because it creates the font that every draw
 * method here uses.
 */
public final class MenuScreen implements GameListener
{
    /**
     * Engine that is queried for the current screen and asked to change it; it is stored
     * statically, so the last constructed instance wins.
     */
    private static RaceGame game;
    /**
     * Shared by every draw method here and by the public drawSoftkeys; it is created lazily in
     * onEnter, so drawing before the first onEnter would use a null font.
     */
    public static FontRenderer font;

    /**
     * General frame counter with three uses: it drives the splash fade and its timeout, the "Press
     * Any Key" blink, and the title label's slide-in (keys on the title are ignored until it
     * reaches 3).
     */
    private static int ctr = 0;
    /**
     * Key last pressed, replayed for auto-repeat on the text screens; onKeyReleased sets it to
     * -9999.
     */
    private static int holdingKey;
    /**
     * Counts down from 5 on each press; reaching 0 on a text screen replays holdingKey.
     */
    private static int holdingKeyCtr;
    private static int panelWidth = 0;
    private static int panelHeight = 0;
    private static int panelX = 0;
    private static int panelY = 0;
    /**
     * Number of text lines that fit in the panel, derived in onEnter from the font height; it also
     * bounds scrolling on the text screens.
     */
    private static int maxMenuItems;
    /**
     * Set to 1 on a left softkey press so the label draws one pixel lower; drawSoftkeys counts it
     * back to 0 on the next paint.
     */
    public static int leftSoftkeyOffset;
    public static int rightSoftkeyOffset;
    /**
     * Frames left before a title-menu choice takes effect; it is set to 10 on select.
     */
    private static int selectDelay = 0;
    /**
     * While true, onKeyPressed ignores all keys outside the erase prompt, and onUpdate counts
     * selectDelay down.
     */
    private static boolean selecting = false;
    /**
     * While true, the title shows the erase confirmation, and onKeyPressed handles only -6 (erase
     * and start) and -7 (cancel).
     */
    private static boolean erasePrompt = false;

    /**
     * Labels of the current menu, or the wrapped text lines on the instructions and about screens.
     * Title and pause items are matched later by their exact text.
     */
    private static String[] menuStrs;
    /**
     * Wrapped erase-confirmation text, built only when the title screen is entered.
     */
    private static String[] lines;
    private static String title;
    /**
     * Frames left before RaceGame.loadTables is called.
     */
    private static int tablesDelay = 9;
    /**
     * -1 or 1 while the title label slides, and 0 after onEnter. It sets both the slide direction
     * and the step added to currentOption.
     */
    private static int slideDirection = 0;
    /**
     * Public because other code may read or set it. It is the menu cursor, except on text screens,
     * where it is the index of the top visible line.
     */
    public static int currentOption;
    /**
     * Value of currentOption saved on entering a screen; the delayed exits from text and settings
     * screens restore it.
     */
    private static int prevOption;
    /**
     * True while the old title label slides out; it ends in onUpdate, which then moves
     * currentOption.
     */
    private static boolean sliding;
    /**
     * Two-pixel nudges for the left and right title arrows after a press; drawTitleMenu lowers
     * each by one per paint.
     */
    private static int leftOffset = 0;
    private static int rightOffset = 0;
    /**
     * Slide-out progress for the title label, from 0 up to 5.
     */
    private static int step;
    /**
     * upOffset runs from -2 up to 0 and downOffset from 2 down to 0. They nudge the scroll arrows
     * after a line scroll and are eased back by one in each drawTextLines call.
     */
    private static int upOffset;
    private static int downOffset;
    private static boolean exitTutorial = false;
    /**
     * Set by -7 on a text screen; after shakeTicks passes 10, onUpdate returns to the title.
     */
    private static boolean leavingText = false;
    /**
     * Screen that onUpdate switches to when the fade counter runs out.
     */
    private static byte fadeTarget;
    private static boolean fading;
    private static int fadeOutCtr;
    private static int fadeFrames;
    private static int fadeFrame;
    /**
     * Set when settings are confirmed; after shakeTicks passes 10, onUpdate goes to
     * settingsExitScreen.
     */
    private static boolean leavingSettings = false;
    /**
     * Either 3 (title, when settings were opened from there) or 6 (pause menu).
     */
    private static byte settingsExitScreen;

    /**
     * Only stores the engine; layout, the font and the menu labels are set up in onEnter.
     */
    public MenuScreen(final RaceGame engine) {
        MenuScreen.game = engine;
    }

    /**
     * Prepares the screen being entered. It resets shared game selection, ensures the font exists,
     * computes panel geometry from the font height, and fills menuStrs and title for the new
     * screen.
     */
    public final void onEnter() {
        // Each menu entry resets the selected row and sets activeBoats to aiBoats.
        PowerboatGame.selectedRow = 0;
        PowerboatGame.activeBoats = PowerboatGame.aiBoats;
        // Remembers the cursor so a later delayed exit from a text or settings screen can put it
        // back.
        MenuScreen.prevOption = MenuScreen.currentOption;
        MenuScreen.slideDirection = 0;
        if (MenuScreen.font == null) {
            MenuScreen.font = new FontRenderer((short)5, RaceGame.fullGlyphWidths, (byte)14, RaceGame.charTableFull);
        }
        MenuScreen.panelWidth = 240;
        // Panel layout. With a font height of 12: panelHeight = 240 - 36 - 8 = 196, panelX = 0,
        // panelY = 22 + 12 = 34, and maxMenuItems = 188 / 14 = 13 lines.
        MenuScreen.panelHeight = 240 - MenuScreen.font.getHeight() * 3 - 8;
        MenuScreen.panelX = (240 - MenuScreen.panelWidth) / 2;
        MenuScreen.panelY = (240 - MenuScreen.panelHeight) / 2 + MenuScreen.font.getHeight();
        MenuScreen.maxMenuItems = (MenuScreen.panelHeight - 8) / (MenuScreen.font.getHeight() + 2);
        // Screens 0, 1 and 6 need little or no setup here. Settings (4 and 5) and the text screens
        // (8 and 9) reset currentOption to 0, but the title keeps it.
        switch (MenuScreen.game.getScreen()) {
            case 2: {
                MenuScreen.game.getDisplay().images[1] = null;
                RaceGame.selectWaterway(0);
                break;
            }
            case 3: {
                if (RaceGame.getState() == RaceGame.STAY) {
                    // "Resume Game" is offered only when the state is STAY. Items are later matched
                    // by their label text, so these strings must match the equals checks exactly.
                    MenuScreen.menuStrs = new String[] { "Resume Game", "New Game", "Continue", "Tutorial", "Settings", "Instructions", "About" };
                }
                else {
                    MenuScreen.menuStrs = new String[] { "New Game", "Continue", "Tutorial", "Settings", "Instructions", "About" };
                }
                // Wrapped 15 pixels narrower than the panel so that drawTextLines, which indents
                // by 4, leaves a margin.
                MenuScreen.lines = MenuScreen.font.wrapText("This will erase saved game. Are you sure?".toCharArray(), MenuScreen.panelWidth - 15);
                break;
            }
            case 4:
            case 5: {
                // Both settings screens share this labelling; the labels read the current stored
                // settings, and later key presses edit only the labels until -7 confirms them.
                MenuScreen.currentOption = 0;
                MenuScreen.menuStrs = new String[2];
                MenuScreen.menuStrs[0] = "Sound";
                MenuScreen.menuStrs[0] = MenuScreen.menuStrs[0] + (SoundSettings.isSoundEnabled() ? " On" : " Off");
                MenuScreen.menuStrs[1] = "Vibration";
                MenuScreen.menuStrs[1] = MenuScreen.menuStrs[1] + (SoundSettings.isVibrationEnabled() ? " On" : " Off");
                MenuScreen.title = "Settings";
                break;
            }
            case 6: {
                MenuScreen.menuStrs = new String[] { "Resume Game", "Restart", "Settings", "Back to Title" };
                MenuScreen.title = "Paused";
                break;
            }
            case 7: {
                // the tutorial borrows the game screen but keeps the previous mode value
                final int mode = PowerboatGame.screenMode;
                PowerboatGame.setScreen(5);
                PowerboatGame.screenMode = mode;
                break;
            }
            case 8: {
                MenuScreen.currentOption = 0;
                // On text screens menuStrs holds wrapped lines rather than menu items, and
                // currentOption starts at the first line.
                MenuScreen.menuStrs = MenuScreen.font.wrapText(("Your objective is to complete all the laps. Money will be rewarded after each lap. Accumulate as much money " + "as you can to purchase new powerboats and explore the new waterways in the Amazon, Yellow River and Venice." + " Turn on the turbo to accelerate and the gangway will take you to a climax of furious speed!\n\n" + "Keypads:\n\n4/Left: Turn left\n" + "6/Right: Turn right\n8/Down: Decrease Speed\n5/Fire: Turbo On/ Off\nLeft Softkey: Back to Title\nRight Softkey: Pause Menu").toCharArray(), MenuScreen.panelWidth - 15);
                MenuScreen.title = "Instructions";
                break;
            }
            case 9: {
                MenuScreen.currentOption = 0;
                MenuScreen.game.getProperty("MIDlet-Version");
                MenuScreen.menuStrs = MenuScreen.font.wrapText("Harborline Games\nExtreme Powerboat\nV.1.0.0\nProgram by Harborline Games.\n(c) Harborline Games 2006.\nAll Rights Reserved.\nwww.harborline.example".toCharArray(), MenuScreen.panelWidth - 15);
                MenuScreen.title = "About";
                break;
            }
        }
    }

    /**
     * Every screen exit flushes the game canvas.
     */
    public final void onExit() {
        PowerboatGame.flushCanvas();
    }

    /**
     * Hiding any menu screen stops the waterway started by selectWaterway.
     */
    public final void onHide() {
        RaceGame.stopWaterway();
    }

    /**
     * When shown again, screens 0, 1, 5 and 6 leave the waterway stopped, and every other screen
     * calls selectWaterway(0) again.
     */
    public final void onShow() {
        switch (MenuScreen.game.getScreen()) {
            case 0:
            case 1:
            case 5:
            case 6: {
                break;
            }
            default: {
                RaceGame.selectWaterway(0);
                break;
            }
        }
    }

    /**
     * One frame of menu logic. It runs the per-screen step first, then the shared timers in a
     * fixed order: fade, table load, slide, text exit, settings exit, tutorial exit and title
     * selection.
     */
    public final void onUpdate() {
        PowerboatGame.updateShake();
        switch (MenuScreen.game.getScreen()) {
            case 1: {
                // Splash: after 20 updates the game moves to the "Press Any Key" screen.
                if (++MenuScreen.ctr > 20) {
                    MenuScreen.game.changeScreen((byte)2);
                    break;
                }
                if (MenuScreen.ctr < 10) {
                    // Fades in over the first ten frames: ctr 1 gives 90, ctr 5 gives 50 and ctr 9
                    // gives 10, then it holds at no overlay until the change at 21.
                    MenuScreen.game.getDisplay().setTransition(0, 0, (10 - MenuScreen.ctr) * 100 / 10, 255, 255, 255);
                    break;
                }
                break;
            }
            case 9:
            case 8: {
                // -9999 marks that no key is held
                if (MenuScreen.holdingKey != -9999 && MenuScreen.holdingKeyCtr > 0 && --MenuScreen.holdingKeyCtr == 0) {
                    // onKeyPressed resets holdingKeyCtr to 5, so a held key repeats every 5
                    // updates until it is released.
                    this.onKeyPressed(MenuScreen.holdingKey);
                    break;
                }
                break;
            }
            // Self-driving tutorial, paused while the exit fade runs. Inputs are cleared each
            // frame and exactly one is set by tutorialStep, which cycles 0 to 3 (left, right, slow
            // down, turbo).
            case 7: {
                if (!MenuScreen.fading) {
                    final RacingCar boat = PowerboatGame.cameraBoat;
                    PowerboatGame.steerLeft = false;
                    PowerboatGame.steerRight = false;
                    PowerboatGame.slowDown = false;
                    switch (PowerboatGame.tutorialStep) {
                        case 0: {
                            PowerboatGame.steerLeft = true;
                            break;
                        }
                        case 1: {
                            PowerboatGame.steerRight = true;
                            break;
                        }
                        case 2: {
                            PowerboatGame.slowDown = true;
                            break;
                        }
                        case 3: {
                            // Turbo turns on only when the boat has at least 1000 stamina and is
                            // not already boosting.
                            if (!boat.boosting && boat.stamina >= 1000) {
                                boat.boosting = !boat.boosting;
                                break;
                            }
                            break;
                        }
                    }
                    PowerboatGame.drawCurrentBoat(boat);
                    boat.update(false);
                    PowerboatGame.stateTimer++;
                    ++PowerboatGame.frameCounter;
                    // Each tutorial step lasts 41 updates, because stateTimer counts from 0 and
                    // the step advances once it exceeds 40.
                    if (PowerboatGame.stateTimer > 40) {
                        PowerboatGame.tutorialStep = (PowerboatGame.tutorialStep + 1) % 4;
                        PowerboatGame.stateTimer = 0;
                        break;
                    }
                    break;
                }
                break;
            }
            case 3:
            case 2: {
                MenuScreen.ctr++;
                break;
            }
        }
        // Fade shared by the sound prompt (target 1) and the tutorial exit (target 3). With 10
        // frames the overlay grows by 10 each frame, but only on the sound prompt, and the screen
        // changes on the tenth update.
        if (MenuScreen.fading) {
            MenuScreen.fadeFrame++;
            // Checked before changeScreen so the sound-prompt case can still be recognised after
            // the screen has changed.
            final boolean fromSoundPrompt = MenuScreen.game.getScreen() == 0;
            if (fromSoundPrompt) {
                MenuScreen.game.getDisplay().setTransition(5, 5, MenuScreen.fadeFrame * 100 / MenuScreen.fadeFrames, 255, 255, 255);
            }
            if (--MenuScreen.fadeOutCtr <= 0) {
                PowerboatGame.shakeActive = false;
                MenuScreen.fading = false;
                MenuScreen.game.changeScreen(MenuScreen.fadeTarget);
                // After leaving the sound prompt, the transition type is changed and a 95 overlay
                // is set, which the splash then reduces as ctr rises.
                if (fromSoundPrompt) {
                    MenuScreen.game.getDisplay().setTransitionType(5);
                    MenuScreen.game.getDisplay().setTransition(0, 0, 95, 255, 255, 255);
                }
            }
        }
        // tablesDelay starts at 9, so the tables load once, on the ninth update. After that it
        // stays at 0.
        if (MenuScreen.tablesDelay > 0 && --MenuScreen.tablesDelay == 0) {
            RaceGame.loadTables();
        }
        // step is tested before it is incremented, so the slide ends on the fifth update after a
        // press.
        if (MenuScreen.sliding && MenuScreen.step++ > 3) {
            MenuScreen.sliding = false;
            MenuScreen.ctr = 0;
            // Adding length before the modulo keeps the result non-negative: with 6 items, moving
            // left from 0 gives (0 - 1 + 6) % 6 = 5.
            MenuScreen.currentOption = (MenuScreen.currentOption + MenuScreen.slideDirection + MenuScreen.menuStrs.length) % MenuScreen.menuStrs.length;
        }
        // The shake counter serves as the exit delay: it is set to 0 on the press, and the title
        // returns once it has passed 10.
        if (MenuScreen.leavingText && ++PowerboatGame.shakeTicks > 10) {
            PowerboatGame.shakeActive = false;
            MenuScreen.leavingText = false;
            MenuScreen.currentOption = MenuScreen.prevOption;
            MenuScreen.game.changeScreen((byte)3);
        }
        // Same delay as above, but the target screen comes from settingsExitScreen, set by
        // handleSettingsKey.
        if (MenuScreen.leavingSettings && ++PowerboatGame.shakeTicks > 10) {
            PowerboatGame.shakeActive = false;
            MenuScreen.leavingSettings = false;
            MenuScreen.currentOption = MenuScreen.prevOption;
            MenuScreen.game.changeScreen(MenuScreen.settingsExitScreen);
        }
        // Clears every steering and turbo input so the tutorial's last inputs do not carry over,
        // then fades to the title over 10 frames.
        if (MenuScreen.exitTutorial) {
            MenuScreen.exitTutorial = false;
            PowerboatGame.slowDown = false;
            PowerboatGame.steerLeft = false;
            PowerboatGame.steerRight = false;
            PowerboatGame.switchTurbo = false;
            beginFade((byte)3, 10);
        }
        // A title selection takes effect only after selectDelay counts down from 10. The choice is
        // read here, by label.
        if (MenuScreen.selecting) {
            MenuScreen.selectDelay--;
            PowerboatGame.shakeActive = true;
            ++PowerboatGame.shakeTicks;
            if (MenuScreen.selectDelay <= 0) {
                MenuScreen.selecting = false;
                PowerboatGame.shakeActive = false;
                final String item = MenuScreen.menuStrs[MenuScreen.currentOption];
                // The choice is made by label text, so it does not depend on whether "Resume Game"
                // moves the other items down by one.
                if (item.equals("Resume Game")) {
                    RaceGame.setState(RaceGame.CALL);
                    SoundSettings.prepareForGame();
                    MenuScreen.game.changeScreen((byte)11);
                    // Centres the camera on the player boat: its position is shifted right by 10
                    // bits, then 120 (half of 240) is subtracted.
                    PowerboatGame.setCamera((PowerboatGame.playerBoat.posX >> 10) - 120, (PowerboatGame.playerBoat.posY >> 10) - 120, true);
                    // Starts the map offset at the camera target so the resumed view begins there.
                    PowerboatGame.mapOffsetX = PowerboatGame.cameraTargetX;
                    PowerboatGame.mapOffsetY = PowerboatGame.cameraTargetY;
                }
                else if (item.equals("New Game")) {
                    PowerboatGame.flushCanvas();
                    // "New Game" does not start at once; it raises the erase prompt, and
                    // onKeyPressed then resets the game or cancels.
                    MenuScreen.erasePrompt = true;
                    MenuScreen.currentOption = 0;
                    PowerboatGame.setScreen(0);
                    PowerboatGame.tutorialFlag = 1;
                }
                else if (item.equals("Continue")) {
                    PowerboatGame.flushCanvas();
                    SoundSettings.prepareForGame();
                    RaceGame.loadSave(false);
                    MenuScreen.game.changeScreen((byte)11);
                    PowerboatGame.setScreen(0);
                    PowerboatGame.tutorialFlag = 1;
                }
                else if (item.equals("Settings")) {
                    MenuScreen.game.changeScreen((byte)4);
                }
                else if (item.equals("Instructions")) {
                    MenuScreen.game.changeScreen((byte)8);
                }
                else if (item.equals("About")) {
                    MenuScreen.game.changeScreen((byte)9);
                }
                else if (item.equals("Tutorial")) {
                    MenuScreen.game.changeScreen((byte)7);
                }
            }
        }
    }

    /**
     * Only draws from state that onUpdate and onKeyPressed maintain; the one state it changes is
     * the arrow and softkey nudge offsets in the helpers it calls.
     */
    public final void onPaint(final GraphicsContext g) {
        switch (MenuScreen.game.getScreen()) {
            case 2: {
                drawBackground(g);
                // Blinks with a period of 8 updates: the text shows while bit 2 of ctr is 0, which
                // is 4 updates out of 8.
                if ((MenuScreen.ctr >> 2 & 0x1) == 0x0) {
                    MenuScreen.font.drawStringAnchored(g, 120, 180, "Press Any Key", (byte)1);
                    break;
                }
                break;
            }
            case 3: {
                drawTitleMenu(g);
                break;
            }
            case 7: {
                PowerboatGame.drawSky(g);
                PowerboatGame.drawTitle(g);
                PowerboatGame.paintMap(g);
                break;
            }
            case 0: {
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 240);
                MenuScreen.font.drawStringAnchored(g, 120, 120, "Enable Sound?", (byte)1);
                drawSoftkeys(g, "Yes", "No");
                break;
            }
            case 1: {
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 240);
                // Centres image 0 on the 240-pixel screen using its shape size: the shifts halve
                // 240 minus each dimension.
                g.drawImage(0, 240 - RaceGame.shapeX[0] >> 1, 240 - RaceGame.shapeY[0] >> 1);
                break;
            }
            case 5:
            case 4: {
                drawSettings(g);
                break;
            }
            case 6: {
                drawPauseMenu(g);
                break;
            }
            case 9:
            case 8: {
                // Instructions and about share one layout and differ only in the flag.
                drawTextScreen(g, MenuScreen.game.getScreen() == 8);
                break;
            }
        }
    }

    /**
     * Clip is reset first because earlier drawing may have narrowed it.
     */
    private static void drawBackground(final GraphicsContext g) {
        g.resetClip();
        g.drawImage(1, 0, 0);
    }

    /**
     * Draws the title background, one menu label in a white bar with arrows on either side, the
     * footer and either the erase prompt or the normal softkeys.
     */
    private void drawTitleMenu(final GraphicsContext graphicsContext) {
        drawBackground(graphicsContext);
        graphicsContext.setColor(16777215);
        graphicsContext.fillRect(0, 192, 240, MenuScreen.font.getHeight() + 6);
        graphicsContext.setColor(15111681);
        graphicsContext.drawRect(-1, 192, 241, MenuScreen.font.getHeight() + 6);
        if (MenuScreen.sliding || MenuScreen.ctr < 3) {
            if (MenuScreen.sliding) {
                // The old label slides out. Moving right (slideDirection 1) at step 2 puts it at 120
                // - 80 = 40.
                MenuScreen.font.drawStringAnchored(graphicsContext, 120 - MenuScreen.step * 20 * 2 * MenuScreen.slideDirection, 197, MenuScreen.menuStrs[MenuScreen.currentOption], (byte)1);
            }
            else {
                // The new label enters from the opposite side, moving 40 pixels per update: with
                // slideDirection 1, ctr 0, 1 and 2 give x 240, 200 and 160, and ctr 3 gives 120.
                MenuScreen.font.drawStringAnchored(graphicsContext, 120 + (3 - MenuScreen.ctr) * 20 * 2 * MenuScreen.slideDirection, 197, MenuScreen.menuStrs[MenuScreen.currentOption], (byte)1);
            }
        }
        else {
            MenuScreen.font.drawStringAnchored(graphicsContext, 120, 197, MenuScreen.menuStrs[MenuScreen.currentOption], (byte)1);
        }
        // Centres the arrow sprite vertically on the font line, one pixel higher.
        final int yOffset = (MenuScreen.font.getHeight() - RaceGame.spriteH[27] >> 1) - 1;
        RaceGame.drawSpriteList(graphicsContext, 27, 4, 197 + leftOffset + yOffset, 1);
        RaceGame.drawSpriteList(graphicsContext, 27, 236 - RaceGame.spriteH[27], 197 + rightOffset + yOffset, 0);
        // Each paint eases the nudge back by one pixel, so a press moves the arrow down 2 pixels
        // for two frames.
        if (leftOffset > 0) {
            --leftOffset;
        }
        if (rightOffset > 0) {
            --rightOffset;
        }
        drawFooter(graphicsContext);
        if (erasePrompt) {
            // The confirmation occupies the lower half of the standard panel, and its text is the
            // lines array built when the title was entered.
            drawPanel(graphicsContext, panelX, panelY + (panelHeight >> 1), panelWidth, (panelHeight >> 1) - 8);
            drawTextLines(graphicsContext, panelX, panelY + (panelHeight >> 1), panelWidth, (panelHeight >> 1) - 8, MenuScreen.lines);
            drawSoftkeys(graphicsContext, "Yes", "No");
        }
        else {
            drawSoftkeys(graphicsContext, "Select", "Exit");
        }
    }

    /**
     * Shared bottom strip for all panel screens, drawn after the panel so that it sits over the
     * panel's lower edge.
     */
    private static void drawFooter(final GraphicsContext graphicsContext) {
        graphicsContext.resetClip();
        graphicsContext.setColor(16756759);
        graphicsContext.fillRect(0, 230, 240, 10);
        PowerboatGame.drawBottomBar(graphicsContext);
    }

    /**
     * Both settings screens draw the two toggle labels and an asterisk cursor 12 pixels to the
     * left of the selected row.
     */
    private void drawSettings(final GraphicsContext graphicsContext) {
        drawPanel(graphicsContext, panelX, 0, MenuScreen.panelWidth, MenuScreen.panelHeight + MenuScreen.panelY);
        for (int i = 0; i < 2; ++i) {
            MenuScreen.font.drawString(graphicsContext, panelX + 16, panelY + 8 + i * (MenuScreen.font.getHeight() + 2), MenuScreen.menuStrs[i]);
        }
        // The cursor row uses the same 2-pixel line gap as the labels, so it lines up for
        // currentOption 0 or 1.
        MenuScreen.font.drawString(graphicsContext, panelX + 16 - 12, panelY + 8 + MenuScreen.currentOption * (MenuScreen.font.getHeight() + 2), "*");
        drawFooter(graphicsContext);
        drawSoftkeys(graphicsContext, "Select", "Confirm");
        MenuScreen.font.drawStringAnchored(graphicsContext, 120, 5, MenuScreen.title, (byte)1);
    }

    /**
     * The loop draws exactly 4 items, matching the pause labels set in onEnter.
     */
    private void drawPauseMenu(final GraphicsContext graphicsContext) {
        drawPanel(graphicsContext, panelX, 0, MenuScreen.panelWidth, MenuScreen.panelHeight + MenuScreen.panelY);
        for (int i = 0; i < 4; ++i) {
            MenuScreen.font.drawString(graphicsContext, panelX + 16, panelY + 8 + i * (MenuScreen.font.getHeight() + 2), MenuScreen.menuStrs[i]);
        }
        MenuScreen.font.drawString(graphicsContext, panelX + 4, panelY + 8 + MenuScreen.currentOption * (MenuScreen.font.getHeight() + 2), "*");
        drawFooter(graphicsContext);
        // The right label is null because the pause menu offers no right softkey action.
        drawSoftkeys(graphicsContext, "Select", null);
        MenuScreen.font.drawStringAnchored(graphicsContext, 120, 5, MenuScreen.title, (byte)1);
    }

    /**
     * The title is drawn after the panel so it sits on the panel's header strip.
     */
    private void drawTextScreen(final GraphicsContext g, final boolean instructions) {
        drawPanel(g, panelX, 0, MenuScreen.panelWidth, MenuScreen.panelHeight + MenuScreen.panelY);
        drawTextLines(g, panelX, panelY, MenuScreen.panelWidth, MenuScreen.panelHeight, MenuScreen.menuStrs);
        MenuScreen.font.drawStringAnchored(g, 120, 5, MenuScreen.title, (byte)1);
        drawFooter(g);
        drawSoftkeys(g, null, "Back");
    }

    /**
     * Draws the visible window of the lines array: it starts at currentOption and holds up to
     * maxMenuItems lines, with scroll arrows and a position marker when the text is longer than
     * the window.
     */
    private static void drawTextLines(final GraphicsContext graphicsContext, final int x, final int y, final int width, final int height, final String[] lines) {
        final int lineH = MenuScreen.font.getHeight() + 2;
        // The loop stops at the array end, so a short text or a high currentOption draws fewer
        // lines.
        for (int i = MenuScreen.currentOption; i < MenuScreen.currentOption + MenuScreen.maxMenuItems && i < lines.length; ++i) {
            MenuScreen.font.drawString(graphicsContext, x + 4, y + 4 + (i - MenuScreen.currentOption) * lineH, lines[i]);
        }
        // The arrows and marker appear only when the text overflows. This also keeps positions at
        // least 1 for the division below.
        if (lines.length > MenuScreen.maxMenuItems) {
            // The up arrow is nudged up by upOffset and the down arrow down by downOffset after a
            // scroll.
            RaceGame.drawSpriteList(graphicsContext, 26, 240 - RaceGame.spriteW[26] - 4, y + 2 + upOffset, 2);
            RaceGame.drawSpriteList(graphicsContext, 26, 240 - RaceGame.spriteW[26] - 4, y + height + downOffset - RaceGame.spriteH[26] - 2 - 1, 0);
            graphicsContext.resetClip();
            // At currentOption == positions the marker reaches the bottom of the track.
            final int positions = lines.length - MenuScreen.maxMenuItems;
            // The track is the height between the two arrows, minus padding.
            final int trackHeight = height - RaceGame.spriteH[26] * 2 - 4 - 4 - 1;
            graphicsContext.setColor(15111681);
            // scroll position marker between the two arrows
            graphicsContext.drawRect(x + width - 4 - RaceGame.spriteW[26], y + 1 + RaceGame.spriteH[26] + currentOption * trackHeight / positions, RaceGame.spriteW[26] - 1, 5);
            // Each call moves the nudges one pixel back toward 0.
            if (upOffset < 0) {
                ++upOffset;
            }
            if (downOffset > 0) {
                --downOffset;
            }
        }
    }

    /**
     * Draws a white box with a one-pixel border. Package-visible, so other screens can reuse it.
     */
    static void drawPanel(final GraphicsContext graphicsContext, final int x, final int y, final int width, final int height) {
        graphicsContext.resetClip();
        graphicsContext.setColor(16777215);
        graphicsContext.fillRect(x, y, width, height);
        graphicsContext.setColor(15111681);
        graphicsContext.drawRect(x, y, width - 1, height - 1);
        // A panel placed at the top of the screen also gets a header strip, drawn from (3, 3)
        // whatever x is.
        if (y == 0) {
            graphicsContext.setColor(16707009);
            graphicsContext.fillRect(3, 3, width - 6, 10);
        }
    }

    /**
     * Draws the left and right softkey labels; a null label is skipped along with its offset
     * decay. Both x positions move with softkeyBarX, and when it is 80 they sit at 40 and 200.
     */
    public static void drawSoftkeys(final GraphicsContext g, final String left, final String right) {
        if (left != null) {
            // leftSoftkeyOffset lowers the label by a pixel for one paint after a press.
            MenuScreen.font.drawStringAnchored(g, 40 + (PowerboatGame.softkeyBarX - 80), 240 - MenuScreen.font.getHeight() + leftSoftkeyOffset - 3, left, (byte)1);
            if (leftSoftkeyOffset > 0) {
                --leftSoftkeyOffset;
            }
        }
        if (right != null) {
            MenuScreen.font.drawStringAnchored(g, 200 - (PowerboatGame.softkeyBarX - 80), 240 - MenuScreen.font.getHeight() + rightSoftkeyOffset - 3, right, (byte)1);
            if (rightSoftkeyOffset > 0) {
                --rightSoftkeyOffset;
            }
        }
    }

    /**
     * Any release stops auto-repeat, whatever key it was.
     */
    public final void onKeyReleased(final int keyCode) {
        MenuScreen.holdingKey = -9999;
    }

    /**
     * Handles key codes. The erase prompt comes first, then all other keys are ignored while a
     * delayed exit or selection is pending; the rest depends on the current screen.
     */
    public final void onKeyPressed(final int keyCode) {
        // The erase prompt overrides the screen switch, so keys other than -6 and -7 do nothing
        // while it is shown.
        if (MenuScreen.erasePrompt) {
            switch (keyCode) {
                case -6: {
                    PowerboatGame.moneyShown = 0;
                    RaceGame.resetGame();
                    MenuScreen.game.changeScreen((byte)11);
                    MenuScreen.erasePrompt = false;
                    return;
                }
                // Cancel puts the cursor back on "New Game", whose index is 0 or 1 depending on
                // whether "Resume Game" is listed.
                case -7: {
                    MenuScreen.erasePrompt = false;
                    for (int i = 0; i < MenuScreen.menuStrs.length; ++i) {
                        if (MenuScreen.menuStrs[i].equals("New Game")) {
                            MenuScreen.currentOption = i;
                            return;
                        }
                    }
                    break;
                }
            }
        }
        else if (!MenuScreen.leavingText && !MenuScreen.leavingSettings && !MenuScreen.selecting) {
            // Every accepted press arms auto-repeat, but only the text screens replay it.
            MenuScreen.holdingKey = keyCode;
            MenuScreen.holdingKeyCtr = 5;
            switch (MenuScreen.game.getScreen()) {
                case 0: {
                    // A press during the fade is ignored, so the choice is made only once.
                    if (!MenuScreen.fading) {
                        switch (keyCode) {
                            case -7: {
                                MenuScreen.rightSoftkeyOffset = 1;
                                SoundSettings.setSoundEnabled(false);
                                beginFade((byte)1, 10);
                                break;
                            }
                            case -6: {
                                MenuScreen.leftSoftkeyOffset = 1;
                                SoundSettings.setSoundEnabled(true);
                                beginFade((byte)1, 10);
                                break;
                            }
                        }
                    }
                    break;
                }
                case 2: {
                    MenuScreen.game.changeScreen((byte)3);
                    break;
                }
                case 3: {
                    // The menu accepts keys only when no slide is running and the new label has
                    // finished sliding in (ctr at least 3).
                    if (!MenuScreen.selecting && !MenuScreen.sliding && MenuScreen.ctr >= 3) {
                        switch (keyCode) {
                            case -7: {
                                MenuScreen.game.exit();
                                break;
                            }
                            case -3:
                            case 52: {
                                // leftOffset and rightOffset only nudge the arrow; currentOption
                                // changes when the slide finishes in onUpdate.
                                leftOffset = 2;
                                MenuScreen.slideDirection = -1;
                                MenuScreen.step = 0;
                                MenuScreen.sliding = true;
                                break;
                            }
                            case -4:
                            case 54: {
                                rightOffset = 2;
                                MenuScreen.slideDirection = 1;
                                MenuScreen.step = 0;
                                MenuScreen.sliding = true;
                                break;
                            }
                            // The title does not act on the choice here: it starts the 10-frame
                            // selectDelay and the shake, and onUpdate then runs the action.
                            case -6:
                            case -5:
                            case 53: {
                                MenuScreen.selectDelay = 10;
                                MenuScreen.selecting = true;
                                PowerboatGame.shakeTicks = 0;
                                break;
                            }
                        }
                    }
                    break;
                }
                case 4:
                case 5: {
                    handleSettingsKey(keyCode);
                    break;
                }
                // Unlike the title menu, pause choices act immediately, and the cursor stops at
                // both ends instead of wrapping.
                case 6: {
                    switch (keyCode) {
                        case -2:
                        case 56: {
                            if (MenuScreen.currentOption < MenuScreen.menuStrs.length - 1) {
                                ++MenuScreen.currentOption;
                                break;
                            }
                            break;
                        }
                        case -1:
                        case 50: {
                            if (MenuScreen.currentOption > 0) {
                                --MenuScreen.currentOption;
                                break;
                            }
                            break;
                        }
                        // The pause actions return straight away after changing the screen.
                        case -6:
                        case -5:
                        case 53: {
                            final String item = MenuScreen.menuStrs[MenuScreen.currentOption];
                            if (item.equals("Resume Game")) {
                                RaceGame.setState(RaceGame.CALL);
                                SoundSettings.prepareForGame();
                                MenuScreen.game.changeScreen((byte)11);
                                return;
                            }
                            if (item.equals("Settings")) {
                                MenuScreen.game.changeScreen((byte)5);
                                return;
                            }
                            if (item.equals("Back to Title")) {
                                // Returning to the title sets the STAY state, which makes onEnter
                                // offer "Resume Game" on the title.
                                RaceGame.setState(RaceGame.STAY);
                                RaceGame.selectWaterway(0);
                                MenuScreen.game.changeScreen((byte)3);
                                MenuScreen.currentOption = 0;
                                return;
                            }
                            if (item.equals("Restart")) {
                                RaceGame.setState(RaceGame.CALL);
                                SoundSettings.prepareForGame();
                                // Restart differs from resume only in resetting the game state to
                                // 0 first.
                                PowerboatGame.setGameState(0);
                                MenuScreen.game.changeScreen((byte)11);
                                return;
                            }
                            break;
                        }
                    }
                    break;
                }
                // Only -7 ends the tutorial, and the exit runs on the next update through
                // exitTutorial.
                case 7: {
                    if (keyCode == -7) {
                        MenuScreen.exitTutorial = true;
                        PowerboatGame.shakeActive = true;
                        break;
                    }
                    break;
                }
                // Scrolling moves the top line. The down limit is length minus maxMenuItems, so
                // the last line stays at the bottom of the panel.
                case 8:
                case 9: {
                    switch (keyCode) {
                        case -2:
                        case 56: {
                            // When the text fits (length at most maxMenuItems), the limit is 0 or
                            // less, so down never scrolls.
                            if (MenuScreen.currentOption < MenuScreen.menuStrs.length - MenuScreen.maxMenuItems) {
                                ++MenuScreen.currentOption;
                                MenuScreen.downOffset = 2;
                                break;
                            }
                            break;
                        }
                        case -1:
                        case 50: {
                            if (MenuScreen.currentOption > 0) {
                                --MenuScreen.currentOption;
                                // The arrow nudges are visible only when the text overflows,
                                // because only then does drawTextLines draw the arrows.
                                MenuScreen.upOffset = -2;
                                break;
                            }
                            break;
                        }
                        // Back from a text screen goes to the title after the shake delay, via
                        // leavingText.
                        case -7: {
                            PowerboatGame.shakeTicks = 0;
                            PowerboatGame.shakeActive = true;
                            MenuScreen.leavingText = true;
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Edits the two settings labels in place and applies them to the stored settings only when -7
     * confirms.
     */
    private static void handleSettingsKey(final int keyCode) {
        // The confirm keys toggle the label of the selected row. Turning sound on calls
        // selectWaterway(0) at once, and turning vibration on triggers a vibration.
        if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
            if (MenuScreen.currentOption == 0) {
                // The state is read from the label suffix, so the labels built in onEnter must end
                // in " On" or " Off".
                if (MenuScreen.menuStrs[0].endsWith(" Off")) {
                    MenuScreen.menuStrs[0] = "Sound On";
                    RaceGame.selectWaterway(0);
                }
                else {
                    MenuScreen.menuStrs[0] = "Sound Off";
                }
            }
            else if (MenuScreen.currentOption == 1) {
                if (MenuScreen.menuStrs[1].endsWith(" Off")) {
                    MenuScreen.menuStrs[1] = "Vibration On";
                    SoundSettings.vibrate();
                }
                else {
                    MenuScreen.menuStrs[1] = "Vibration Off";
                }
            }
        }
        else {
            // Up and down move between the two rows, stopping at both ends.
            switch (keyCode) {
                case -1:
                case 50: {
                    if (MenuScreen.currentOption > 0) {
                        --MenuScreen.currentOption;
                        break;
                    }
                    break;
                }
                case -2:
                case 56: {
                    if (MenuScreen.currentOption < MenuScreen.menuStrs.length - 1) {
                        ++MenuScreen.currentOption;
                        break;
                    }
                    break;
                }
                case -7: {
                    // store the chosen settings, then leave after a short delay
                    final boolean soundWasOn = SoundSettings.isSoundEnabled();
                    if (!soundWasOn && MenuScreen.menuStrs[0].endsWith(" On")) {
                        SoundSettings.setSoundEnabled(true);
                    }
                    else if (soundWasOn && MenuScreen.menuStrs[0].endsWith(" Off")) {
                        SoundSettings.setSoundEnabled(false);
                    }
                    final boolean vibrationWasOn = SoundSettings.isVibrationEnabled();
                    if (!vibrationWasOn && MenuScreen.menuStrs[1].endsWith(" On")) {
                        SoundSettings.setVibrationEnabled(true);
                    }
                    else if (vibrationWasOn && MenuScreen.menuStrs[1].endsWith(" Off")) {
                        SoundSettings.setVibrationEnabled(false);
                    }
                    // Confirming from the title settings goes back to the title, and from the
                    // pause settings to the pause menu. Any other screen returns early, so no
                    // delayed exit starts.
                    switch (MenuScreen.game.getScreen()) {
                        case 4: {
                            if (!soundWasOn && MenuScreen.menuStrs[0].endsWith(" On")) {
                                RaceGame.selectWaterway(0);
                            }
                            MenuScreen.leavingSettings = true;
                            MenuScreen.settingsExitScreen = 3;
                            break;
                        }
                        case 5: {
                            MenuScreen.leavingSettings = true;
                            MenuScreen.settingsExitScreen = 6;
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                    // The shake counter then measures the exit delay that onUpdate checks through
                    // leavingSettings.
                    PowerboatGame.shakeTicks = 0;
                    PowerboatGame.shakeActive = true;
                    break;
                }
            }
        }
    }

    /**
     * Starts a fade to target over the given number of frames. fadeOutCtr counts down to the
     * screen change, and fadeFrame counts up for the overlay percentage.
     */
    private static void beginFade(final byte target, final int frames) {
        MenuScreen.fadeTarget = target;
        MenuScreen.fadeFrames = frames;
        MenuScreen.fadeOutCtr = frames;
        MenuScreen.fading = true;
        MenuScreen.fadeFrame = 0;
    }
}
