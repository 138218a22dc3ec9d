/**
 * Screen 11 of RaceGame: choosing the level, waterway and boat (buying what is still locked), the
 * race against the computer boats and its result. Like MenuScreen it keeps its state in static
 * fields, so the menus drive it too: the tutorial (screen 7) borrows its map and boat, and the
 * title and pause menus resume or restart its race.
 */
public final class PowerboatGame implements GameListener
{
    public static Camera camera;
    public static int moneyShown = -1;
    public static int levelIndex;
    public static int selectedBoat;
    public static int selectedWaterway;
    /**
     * the row chosen on the choosing screen: 0 level, 1 waterway, 2 boat
     */
    public static int selectedRow;
    public static final int aiBoats = 3;
    /**
     * how many computer boats race
     */
    public static int activeBoats;
    /**
     * 0 choosing, 1 racing; 5 sets up the tutorial
     */
    public static int screenMode;
    public static RacingCar cameraBoat;
    public static RacingCar playerBoat;
    /**
     * steering input: turn left, turn right and slow down while set; a set switchTurbo switches
     * the turbo once
     */
    public static boolean steerLeft, steerRight, slowDown, switchTurbo;
    public static int tutorialStep;
    /**
     * 1 shows the keys during the next countdown
     */
    public static int tutorialFlag;
    public static int stateTimer;
    public static int frameCounter;
    /**
     * while set the softkey labels shake; shakeTicks counts the menus' delays
     */
    public static boolean shakeActive;
    public static int shakeTicks;
    public static int mapOffsetX, mapOffsetY, cameraTargetX, cameraTargetY;
    public static int softkeyBarX = 80;

    private static final int CHOOSE = 0, RACE = 1, TUTORIAL = 5;
    private static final int COUNTDOWN = 0, RACING = 1, FINISHED = 2;
    private static final int LAPS = 3;
    private static final int FRAME_MILLIS = 83;
    /**
     * the map is drawn between the title strip and the bottom bar
     */
    private static final int VIEW_TOP = 20, VIEW_BOTTOM = 230;
    private static final int LAP_PRIZE = 50;
    private static final int[] PLACE_BONUS = { 300, 150, 50, 0 };
    private static final String[] PLACES = { "1st", "2nd", "3rd", "4th" };
    private static final String[] ROWS = { "Level", "Waterway", "Boat" };
    /**
     * start headings in quarter turns clockwise from north, as steps on the map
     */
    private static final int[] STEP_X = { 0, 1, 0, -1 }, STEP_Y = { -1, 0, 1, 0 };
    /**
     * the player's boat first, then the computer boats
     */
    private static final RacingCar[] boats = new RacingCar[1 + aiBoats];
    private static RaceGame game;
    private static int gameState;
    private static boolean tutorial;
    private static int loadedWaterway = -1;
    /**
     * frames of the countdown, then of the race; stateTimer is the tutorial's
     */
    private static int raceTicks;
    private static int raceTime;
    private static int place, prize, recordSlot;
    /**
     * the buyMessages entry on show, or -1
     */
    private static int prompt = -1;

    public PowerboatGame(RaceGame game)
    {
        PowerboatGame.game = game;
    }

    public static void setScreen(int mode)
    {
        screenMode = mode;
        tutorial = mode == TUTORIAL;
        if (mode == CHOOSE)
        {
            selectedRow = 0;
            prompt = -1;
            // choosing has the menus' track
            RaceGame.selectWaterway(0);
        }
        else if (mode == TUTORIAL)
        {
            loadWaterway(0);
            cameraBoat = placeBoat(0, 0, 0);
            camera.slots[0] = cameraBoat;
            for (int i = 1; i < camera.slots.length; ++i)
                RaceGame.clearSlot(i);
            activeBoats = 0;
            tutorialStep = 0;
            stateTimer = 0;
            setCamera((cameraBoat.posX >> 10) - 120, (cameraBoat.posY >> 10) - 120, true);
        }
    }

    /**
     * 0 starts the race again from the grid with the countdown; the race then runs in state 1 and
     * ends in state 2
     */
    public static void setGameState(int state)
    {
        gameState = state;
        raceTicks = 0;
        if (state != COUNTDOWN)
            return;
        screenMode = RACE;
        raceTime = 0;
        loadWaterway(selectedWaterway);
        for (int i = 0; i < boats.length; ++i)
        {
            // the computer boats take the boats after the player's
            boats[i] = placeBoat(selectedWaterway, (selectedBoat + i) % RaceGame.boatStats.length, i);
            camera.slots[i] = boats[i];
        }
        playerBoat = boats[0];
        camera.setActive(true);
        setCamera((playerBoat.posX >> 10) - 120, (playerBoat.posY >> 10) - 120, true);
        RaceGame.startCountdown();
    }

    /**
     * reads the waterway's mask, route and tiles; the finish line lies across its start tile
     */
    private static void loadWaterway(int waterway)
    {
        if (waterway == loadedWaterway)
            return;
        RaceGame.loadMap(waterway, false);
        RaceGame.loadMapEntry(waterway);
        loadedWaterway = waterway;
        int heading = RaceGame.startHeading[waterway];
        RacingCar.finishX = RaceGame.startTileX[waterway];
        RacingCar.finishY = RaceGame.startTileY[waterway];
        RacingCar.axisIsX = (heading & 1) == 1;
        RacingCar.positiveDirection = heading == 1 || heading == 2;
    }

    /**
     * a boat tuned by the ship's digits on grid place slot, which lies 2 + slot tiles behind the
     * start tile and one tile to the side, alternating
     */
    private static RacingCar placeBoat(int waterway, int ship, int slot)
    {
        RacingCar c = new RacingCar();
        c.reset();
        byte[] digits = RaceGame.boatStats[ship];
        RacingCar.applyDifficulty(c, digits[0], digits[1], digits[2]);
        int heading = RaceGame.startHeading[waterway];
        int back = 2 + slot;
        int side = (slot & 1) == 0 ? -1 : 1;
        c.tileX = RaceGame.startTileX[waterway] - back * STEP_X[heading] - side * STEP_Y[heading];
        c.tileY = RaceGame.startTileY[waterway] - back * STEP_Y[heading] + side * STEP_X[heading];
        c.posX = c.tileX * 24576 + 12288;
        c.posY = c.tileY * 24576 + 12288;
        c.heading = heading * 256;
        c.targetX = c.waypointX = RaceGame.routeX[0];
        c.targetY = c.waypointY = RaceGame.routeY[0];
        return c;
    }

    public static void setCamera(int x, int y, boolean snap)
    {
        cameraTargetX = x;
        cameraTargetY = y;
        // without snap the view moves half way to the target each call
        mapOffsetX = snap ? x : mapOffsetX + (x - mapOffsetX) / 2;
        mapOffsetY = snap ? y : mapOffsetY + (y - mapOffsetY) / 2;
    }

    /**
     * steers boat by the input flags and, while the camera is active, keeps it in view
     */
    public static void drawCurrentBoat(RacingCar boat)
    {
        if (steerLeft)
            boat.setTurnDirection(true);
        if (steerRight)
            boat.setTurnDirection(false);
        if (slowDown)
            boat.applyBrake();
        if (switchTurbo)
        {
            boat.setBoosting(!boat.boosting);
            switchTurbo = false;
        }
        if (camera.active)
            setCamera((boat.posX >> 10) - 120, (boat.posY >> 10) - 120, false);
    }

    /**
     * clears the input and the shake, so that nothing carries over into the next screen
     */
    public static void flushCanvas()
    {
        steerLeft = steerRight = slowDown = switchTurbo = false;
        shakeActive = false;
        softkeyBarX = 80;
    }

    public static void updateShake()
    {
        softkeyBarX = !shakeActive ? 80 : softkeyBarX == 82 ? 78 : 82;
    }

    public void onEnter()
    {
        tutorial = false;
        if (screenMode == RACE)
        {
            // the tutorial may have loaded another waterway and taken the camera
            loadWaterway(selectedWaterway);
            for (int i = 0; i < boats.length; ++i)
                camera.slots[i] = boats[i];
            playMusic();
        }
    }

    public void onExit()
    {
        RaceGame.stopWaterway();
    }

    public void onShow()
    {
        playMusic();
    }

    public void onHide()
    {
        RaceGame.stopWaterway();
    }

    /**
     * each region of waterways (waterwayRegion) has its own race track after the menu's track 0
     */
    private static void playMusic()
    {
        if (screenMode == RACE && gameState == RACING)
            RaceGame.selectWaterway(1 + RaceGame.waterwayRegion[selectedWaterway]);
    }

    public void onUpdate()
    {
        updateShake();
        if (screenMode == CHOOSE)
        {
            // the money shown counts up to the money held, and drops at once after a purchase
            moneyShown = moneyShown < RaceGame.money ? Math.min(RaceGame.money, moneyShown + 37) : RaceGame.money;
        }
        else if (gameState == COUNTDOWN)
        {
            // the countdown drops once a second
            if (++raceTicks % 12 == 0 && --RaceGame.countdown <= 0)
            {
                setGameState(RACING);
                tutorialFlag = 0;
                playMusic();
            }
        }
        else if (gameState == RACING)
        {
            drawCurrentBoat(playerBoat);
            playerBoat.update(true);
            for (int i = 1; i <= activeBoats; ++i)
            {
                boats[i].updateAi();
                boats[i].update(true);
            }
            raceTime = ++raceTicks * FRAME_MILLIS;
            if (playerBoat.lapCount >= LAPS)
                finish();
        }
    }

    /**
     * the place counts the computer boats already home; the prize is the lap money and the
     * place's bonus, both growing with the level
     */
    private static void finish()
    {
        place = 0;
        for (int i = 1; i < boats.length; ++i)
        {
            if (boats[i].lapCount >= LAPS)
                ++place;
        }
        prize = lapMoney() + PLACE_BONUS[place] * (levelIndex + 1);
        recordSlot = RaceGame.addScore(selectedWaterway, raceTime, prize, place, levelIndex);
        RaceGame.recomputeTotals();
        RaceGame.loadSave(true);
        camera.setActive(false);
        setGameState(FINISHED);
    }

    private static int lapMoney()
    {
        return Math.min(playerBoat.lapCount, LAPS) * LAP_PRIZE * (levelIndex + 1);
    }

    /**
     * laps, then waypoints reached, then the distance to the next waypoint
     */
    private static int currentPlace()
    {
        int p = 0;
        for (int i = 1; i <= activeBoats; ++i)
        {
            int ahead = progress(boats[i]) - progress(playerBoat);
            if (ahead > 0 || ahead == 0 && RacingCar.waypointDistSq(boats[i]) < RacingCar.waypointDistSq(playerBoat))
                ++p;
        }
        return p;
    }

    private static int progress(RacingCar c)
    {
        return c.lapCount * 100 + (c.nearWaypoint ? 99 : c.waypointIndex);
    }

    public void onKeyPressed(int keyCode)
    {
        if (screenMode == CHOOSE)
        {
            choose(keyCode);
            return;
        }
        switch (keyCode)
        {
            case -6:
                if (gameState == FINISHED)
                    setScreen(CHOOSE);
                else
                    leave((byte) 3);
                break;
            case -7:
                leave((byte) 6);
                break;
            case -3:
            case 52:
                steerLeft = true;
                break;
            case -4:
            case 54:
                steerRight = true;
                break;
            case -2:
            case 56:
                slowDown = true;
                break;
            case -5:
            case 53:
                if (gameState == FINISHED)
                    setScreen(CHOOSE);
                else
                    switchTurbo = true;
                break;
        }
    }

    public void onKeyReleased(int keyCode)
    {
        switch (keyCode)
        {
            case -3:
            case 52:
                steerLeft = false;
                break;
            case -4:
            case 54:
                steerRight = false;
                break;
            case -2:
            case 56:
                slowDown = false;
                break;
        }
    }

    /**
     * the race object stays, so the title and pause menus can resume it
     */
    private static void leave(byte screen)
    {
        RaceGame.setState(RaceGame.STAY);
        game.changeScreen(screen);
    }

    private static void choose(int keyCode)
    {
        if (prompt >= 0)
        {
            answer(keyCode);
            return;
        }
        switch (keyCode)
        {
            case -3:
            case 52:
                step(-1);
                break;
            case -4:
            case 54:
                step(1);
                break;
            case -6:
            case -5:
            case 53:
                if (selectedRow == 1 && price(0) > 0)
                    prompt = 0;
                else if (selectedRow == 2 && price(1) > 0)
                    prompt = 1;
                else if (selectedRow < 2)
                    ++selectedRow;
                else
                    setGameState(COUNTDOWN);
                break;
            case -7:
                if (selectedRow > 0)
                    --selectedRow;
                else
                {
                    // nothing to resume from the title
                    RaceGame.setState((byte) 0);
                    game.changeScreen((byte) 3);
                }
                break;
        }
    }

    /**
     * moves the value of the chosen row, wrapping at both ends
     */
    private static void step(int by)
    {
        if (selectedRow == 0)
            levelIndex = (levelIndex + by + RaceGame.levelNames.length) % RaceGame.levelNames.length;
        else if (selectedRow == 1)
            selectedWaterway = (selectedWaterway + by + RaceGame.waterwayNames.length) % RaceGame.waterwayNames.length;
        else
            selectedBoat = (selectedBoat + by + RaceGame.boatNames.length) % RaceGame.boatNames.length;
    }

    /**
     * the price of the chosen waterway (kind 0) or boat (kind 1), or 0 when it is unlocked;
     * waterways are unlocked per level
     */
    private static int price(int kind)
    {
        if (kind == 0)
            return RaceGame.unlocked[0][9 * levelIndex + selectedWaterway] ? 0 : RaceGame.prices[0][selectedWaterway];
        return RaceGame.unlocked[1][selectedBoat] ? 0 : RaceGame.prices[1][selectedBoat];
    }

    /**
     * yes to a purchase prompt buys when the money is there and saves the unlock; a message closes
     * with any key
     */
    private static void answer(int keyCode)
    {
        if (prompt > 1 || keyCode == -7)
        {
            prompt = -1;
            return;
        }
        if (keyCode != -6 && keyCode != -5 && keyCode != 53)
            return;
        int cost = price(prompt);
        if (RaceGame.money < cost)
        {
            prompt = 4;
            return;
        }
        RaceGame.money -= cost;
        if (prompt == 0)
            RaceGame.unlocked[0][9 * levelIndex + selectedWaterway] = true;
        else
            RaceGame.unlocked[1][selectedBoat] = true;
        RaceGame.loadSave(true);
        prompt += 2;
    }

    public void onPaint(GraphicsContext g)
    {
        FontRenderer font = MenuScreen.font;
        if (screenMode == CHOOSE)
        {
            paintChoose(g, font);
            return;
        }
        paintMap(g);
        drawSky(g);
        drawTitle(g);
        if (gameState == COUNTDOWN)
        {
            font.drawStringAnchored(g, 120, 90, String.valueOf(RaceGame.countdown), (byte) 1);
            for (int i = 0; tutorialFlag == 1 && i < RaceGame.helpLines.length; ++i)
                font.drawStringAnchored(g, 120, 120 + i * (font.getHeight() + 2), font.wrapText(RaceGame.helpLines[i], 240)[0], (byte) 1);
        }
        else if (gameState == FINISHED)
        {
            MenuScreen.drawPanel(g, 20, 40, 200, 170);
            String[] lines = { "Finished " + PLACES[place], "Time " + time(raceTime), "Prize $" + prize, recordSlot >= 0 ? "New record!" : "", "Best times" };
            for (int i = 0; i < lines.length; ++i)
                font.drawStringAnchored(g, 120, 46 + i * (font.getHeight() + 2), lines[i], (byte) 1);
            int[] best = RaceGame.records[selectedWaterway];
            for (int i = 4 * levelIndex; i < 4 * levelIndex + 4 && best[i] != 0; ++i)
                font.drawStringAnchored(g, 120, 46 + (i - 4 * levelIndex + 5) * (font.getHeight() + 2), time(best[i]), (byte) 1);
        }
        drawBottomBar(g);
        MenuScreen.drawSoftkeys(g, gameState == FINISHED ? "OK" : "Title", "Pause");
    }

    private static void paintChoose(GraphicsContext g, FontRenderer font)
    {
        MenuScreen.drawPanel(g, 0, VIEW_TOP, 240, VIEW_BOTTOM - VIEW_TOP);
        drawSky(g);
        drawTitle(g);
        String[] values = { RaceGame.levelNames[levelIndex], RaceGame.waterwayNames[selectedWaterway], RaceGame.boatNames[selectedBoat] };
        for (int row = 0; row < ROWS.length; ++row)
        {
            int y = VIEW_TOP + 6 + row * 36;
            int cost = row == 0 ? 0 : price(row - 1);
            font.drawString(g, 10, y, (row == selectedRow ? "* " : "  ") + ROWS[row]);
            font.drawString(g, 30, y + font.getHeight() + 2, "< " + values[row] + " >" + (cost > 0 ? "  $" + cost : ""));
        }
        byte[] digits = RaceGame.boatStats[selectedBoat];
        g.setColor(15111681);
        for (int i = 0; i < digits.length; ++i)
        {
            int y = VIEW_TOP + 116 + i * 16;
            font.drawString(g, 10, y, RaceGame.upgradeNames[i]);
            g.fillRect(110, y + 3, digits[i] * 20, 8);
        }
        font.drawString(g, 10, VIEW_TOP + 166, "1st " + RaceGame.firstPlaces + "  2nd " + RaceGame.secondPlaces + "  3rd " + RaceGame.thirdPlaces);
        int best = RaceGame.records[selectedWaterway][4 * levelIndex];
        font.drawString(g, 10, VIEW_TOP + 184, "Best " + (best == 0 ? "-" : time(best)));
        if (prompt >= 0)
        {
            MenuScreen.drawPanel(g, 10, 70, 220, 90);
            String[] lines = font.wrapText((RaceGame.buyMessages[prompt] + (prompt < 2 ? " $" + price(prompt) : "")).toCharArray(), 200);
            for (int i = 0; i < lines.length; ++i)
                font.drawStringAnchored(g, 120, 78 + i * (font.getHeight() + 2), lines[i], (byte) 1);
        }
        drawBottomBar(g);
        if (prompt >= 0)
            MenuScreen.drawSoftkeys(g, prompt < 2 ? "Yes" : "OK", prompt < 2 ? "No" : null);
        else
            MenuScreen.drawSoftkeys(g, "Select", "Back");
    }

    private static String time(int millis)
    {
        int tenths = millis / 100;
        int seconds = tenths / 10 % 60;
        return tenths / 600 + ":" + (seconds < 10 ? "0" : "") + seconds + "." + tenths % 10;
    }

    /**
     * the strip above the map, with the sky of the waterway last loaded
     */
    public static void drawSky(GraphicsContext g)
    {
        g.resetClip();
        g.setColor(8900331);
        g.fillRect(0, 0, 240, VIEW_TOP);
        if (loadedWaterway >= 0)
            g.drawImage(RaceGame.backgroundImage[loadedWaterway], 0, 0);
    }

    /**
     * the line in the strip: the tutorial's key, the money while choosing, else lap, place and time
     */
    public static void drawTitle(GraphicsContext g)
    {
        String title;
        if (tutorial)
            title = MenuScreen.font.wrapText(RaceGame.helpLines[tutorialStep], 240)[0];
        else if (screenMode == CHOOSE)
            title = "Money $" + Math.max(0, moneyShown);
        else
            title = "Lap " + Math.min(playerBoat.lapCount + 1, LAPS) + "/" + LAPS + "  " + PLACES[currentPlace()] + "  " + time(raceTime);
        MenuScreen.font.drawStringAnchored(g, 120, 3, title, (byte) 1);
    }

    /**
     * the visible cells' tiles, then the camera's boats, between the strip and the bottom bar
     */
    public static void paintMap(GraphicsContext g)
    {
        g.setClip(0, VIEW_TOP, 240, VIEW_BOTTOM - VIEW_TOP);
        g.setColor(3381759);
        g.fillRect(0, VIEW_TOP, 240, VIEW_BOTTOM - VIEW_TOP);
        for (int y = Math.max(0, mapOffsetY / 24); y < RaceGame.curH && y * 24 - mapOffsetY < VIEW_BOTTOM; ++y)
        {
            for (int x = Math.max(0, mapOffsetX / 24); x < RaceGame.curW && x * 24 - mapOffsetX < 240; ++x)
            {
                int cell = y * RaceGame.curW + x;
                for (int k = RaceGame.curOffsets[cell]; k < RaceGame.curOffsets[cell + 1]; ++k)
                    RaceGame.drawPaths(g, RaceGame.curPaths[k], x * 24 - mapOffsetX + RaceGame.curDx[k], y * 24 - mapOffsetY + RaceGame.curDy[k]);
            }
        }
        // object i of the tables is the boat on grid place i, one image per heading frame
        for (int i = 0; i < camera.slots.length; ++i)
        {
            RacingCar c = camera.slots[i];
            if (c != null)
                RaceGame.drawPartGroup(g, i, 0, (c.posX >> 10) - mapOffsetX, (c.posY >> 10) - mapOffsetY, c.frame);
        }
        g.resetClip();
    }

    /**
     * the bar art, and on the race screen the turbo's stamina
     */
    public static void drawBottomBar(GraphicsContext g)
    {
        g.resetClip();
        g.drawImage(4, 0, VIEW_BOTTOM);
        if (game != null && game.getScreen() == 11 && screenMode == RACE)
        {
            g.setColor(playerBoat.boosting ? 16711680 : 26316);
            g.fillRect(70, VIEW_BOTTOM + 2, playerBoat.stamina / 10, 6);
        }
    }
}
