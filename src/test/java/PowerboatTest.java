/*
 * Drives the powerboat MIDlet in MicroEmulator by raw key codes and checks its static fields
 * through reflection, naming screens by number: 0 sound prompt, 1 logo, 2 press any key, 3 title,
 * 4 and 5 settings from the title and from the pause menu, 6 pause, 7 tutorial, 8 instructions, 11
 * race. title answers the prompt and waits for the title menu, choose slides it to an item,
 * newGame confirms erasing the save, and race takes the first choices and waits out the countdown.
 * Runs opened again with the same id see the saved game through the shared record stores.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The powerboat MIDlet driven by its keys in MicroEmulator.
 */
public class PowerboatTest {

    private static int screen(Emulator e) throws Exception {
        return (Integer) Emulator.call(e.current(), "getScreen");
    }

    private static String option(Emulator e) throws Exception {
        return ((String[]) e.get("MenuScreen", "menuStrs"))[e.getInt("MenuScreen", "currentOption")];
    }

    /** Starts the MIDlet, answers the sound prompt with No and waits for the title menu. */
    private static Emulator title(String id) throws Exception {
        Emulator e = new Emulator("PowerboatMIDlet", id);
        // 53, the '5' key, leaves the press-any-key screen; the title takes keys once ctr reaches
        // 3.
        e.key(-7);
        Emulator.waitFor("press any key", () -> screen(e) == 2);
        e.key(53);
        Emulator.waitFor("title menu", () -> screen(e) == 3 && e.getInt("MenuScreen", "ctr") >= 3);
        return e;
    }

    /** Slides the title menu one item with the key and waits until it takes keys again. */
    private static void slide(Emulator e, int key) throws Exception {
        e.key(key);
        // A slide ends when sliding is false and ctr is back to 3 or more, the same readiness
        // title waits for.
        Emulator.waitFor("slide", () -> !(Boolean) e.get("MenuScreen", "sliding") && e.getInt("MenuScreen", "ctr") >= 3);
    }

    /** Slides the title menu to the item and selects it. */
    private static void choose(Emulator e, String item) throws Exception {
        while (!item.equals(option(e))) {
            // -4 slides forward, from New Game to Continue, and -6 then selects the item shown.
            slide(e, -4);
        }
        e.key(-6);
    }

    /** Opens the pause menu from the race and selects the item. */
    private static void pause(Emulator e, String item) throws Exception {
        e.key(-7);
        assertEquals(6, screen(e));
        // -2 moves the cursor down and -1 up, one item per key, until currentOption matches the
        // item's index in menuStrs.
        int index = Arrays.asList((String[]) e.get("MenuScreen", "menuStrs")).indexOf(item);
        while (e.getInt("MenuScreen", "currentOption") != index) {
            e.key(e.getInt("MenuScreen", "currentOption") < index ? -2 : -1);
        }
        e.key(-6);
    }

    /** New Game, confirmed, reaches the choosing screen of the race. */
    private static void newGame(Emulator e) throws Exception {
        choose(e, "New Game");
        // New Game raises the erase prompt first; -6 confirms it and the race screen follows.
        Emulator.waitFor("erase prompt", () -> (Boolean) e.get("MenuScreen", "erasePrompt"));
        e.key(-6);
        Emulator.waitFor("race screen", () -> screen(e) == 11);
    }

    /** Takes the first level, waterway and boat, and waits out the countdown. */
    private static Object race(Emulator e) throws Exception {
        e.key(-5);
        e.key(-5);
        e.key(-5);
        // gameState 0 is the countdown and 1 the race; the four-second sleep lets the countdown
        // run out before waiting on 1.
        Emulator.waitFor("countdown", () -> e.getInt("PowerboatGame", "gameState") == 0);
        Thread.sleep(4000);
        Emulator.waitFor("start", () -> e.getInt("PowerboatGame", "gameState") == 1);
        return e.get("PowerboatGame", "playerBoat");
    }

    @Test
    public void startsOnTheSoundPromptThenShowsLogoAndTitle() throws Exception {
        try (Emulator e = new Emulator("PowerboatMIDlet", "start")) {
            assertEquals(0, screen(e));
            // The prompt is painted into an off-screen 240 x 320 image and read back row by row,
            // so pixel (x, y) sits at y * 240 + x.
            Object image = Emulator.call(e.type("javax.microedition.lcdui.Image"), "createImage", 240, 320);
            Emulator.call(e.display(), "paint", Emulator.call(image, "getGraphics"));
            int[] pixels = new int[240 * 320];
            Emulator.call(image, "getRGB", pixels, 0, 240, 0, 0, 240, 320);
            // the prompt's white 240 x 240 area is centred on the black screen
            assertEquals(0xffffff, pixels[160 * 240 + 120] & 0xffffff);
            // (120, 160) is the screen's centre, inside the white area; (120, 10) lies in the
            // 40-pixel black band above a centred 240-pixel square.
            assertEquals(0, pixels[10 * 240 + 120] & 0xffffff);

            e.key(-7);
            assertFalse((Boolean) e.get("SoundSettings", "soundEnabled"));
            Emulator.waitFor("logo", () -> screen(e) == 1);
            Emulator.waitFor("press any key", () -> screen(e) == 2);
            e.key(53);
            Emulator.waitFor("title", () -> screen(e) == 3);
            assertEquals("New Game", option(e));
        }
    }

    @Test
    public void titleMenuSlidesBothWaysAndWraps() throws Exception {
        try (Emulator e = title("slide")) {
            // -4 slides forward and -3 back; 52, the '4' key, also goes back and wraps from New
            // Game to the last item, About.
            slide(e, -4);
            assertEquals("Continue", option(e));
            slide(e, -3);
            assertEquals("New Game", option(e));
            slide(e, 52);
            assertEquals("About", option(e));
        }
    }

    @Test
    public void newGameAsksBeforeErasingTheSave() throws Exception {
        try (Emulator e = title("erase")) {
            choose(e, "New Game");
            Emulator.waitFor("erase prompt", () -> (Boolean) e.get("MenuScreen", "erasePrompt"));
            // -7 on the erase prompt cancels it, leaving the title on New Game.
            e.key(-7);
            assertFalse((Boolean) e.get("MenuScreen", "erasePrompt"));
            assertEquals(3, screen(e));
            assertEquals("New Game", option(e));

            // Money is set first so the reset to 0 by a confirmed New Game can be seen.
            Emulator.set(e.type("RaceGame"), "money", 500);
            newGame(e);
            assertEquals(0, e.getInt("RaceGame", "money"));
            assertEquals(0, e.getInt("PowerboatGame", "screenMode"));
        }
    }

    @Test
    public void lockedWaterwaysAndBoatsAreBoughtWithMoney() throws Exception {
        try (Emulator e = title("buy")) {
            newGame(e);
            // money a few races would have won
            Emulator.set(e.type("RaceGame"), "money", 2000);
            e.key(-5);
            e.key(-4);
            // -5 then -4 moves to waterway 1, locked at first; -5 on it raises prompt 0, the offer
            // to buy.
            assertEquals(1, e.getInt("PowerboatGame", "selectedWaterway"));
            e.key(-5);
            assertEquals(0, e.getInt("PowerboatGame", "prompt"));
            e.key(-6);
            boolean[][] unlocked = (boolean[][]) e.get("RaceGame", "unlocked");
            assertTrue(unlocked[0][1]);
            // Confirming with -6 sets unlocked[0][1] for 1600, leaving 400, and shows prompt 2.
            assertEquals(2000 - 1600, e.getInt("RaceGame", "money"));
            assertEquals(2, e.getInt("PowerboatGame", "prompt"));
            e.key(-5);
            e.key(-5);
            assertEquals(2, e.getInt("PowerboatGame", "selectedRow"));

            // the second boat costs 800, more than is left
            e.key(-4);
            e.key(-5);
            e.key(-6);
            // Prompt 4 refuses the purchase: unlocked[1][1] stays false and the money stays 400.
            assertEquals(4, e.getInt("PowerboatGame", "prompt"));
            assertFalse(unlocked[1][1]);
            assertEquals(400, e.getInt("RaceGame", "money"));
        }
        try (Emulator e = title("buy")) {
            // Continue in a new run with the same id brings back the unlock and the 400 left.
            choose(e, "Continue");
            Emulator.waitFor("race screen", () -> screen(e) == 11);
            assertTrue(((boolean[][]) e.get("RaceGame", "unlocked"))[0][1]);
            assertEquals(400, e.getInt("RaceGame", "money"));
        }
    }

    @Test
    public void raceAnswersTheKeysAndTheComputerBoatsFollowTheRoute() throws Exception {
        try (Emulator e = title("race")) {
            newGame(e);
            Object boat = race(e);
            int heading = (Integer) Emulator.get(boat, "heading");
            // Holding -4 for 400 ms turns the boat, raising its heading.
            e.press(-4);
            Thread.sleep(400);
            e.release(-4);
            assertTrue((Integer) Emulator.get(boat, "heading") > heading);

            e.key(53);
            assertTrue((Boolean) Emulator.get(boat, "boosting"));
            e.key(53);
            assertFalse((Boolean) Emulator.get(boat, "boosting"));

            int target = (Integer) Emulator.get(boat, "targetSpeed");
            // Holding 56, the '8' key, lowers targetSpeed.
            e.press(56);
            Thread.sleep(300);
            assertTrue((Integer) Emulator.get(boat, "targetSpeed") < target);
            e.release(56);

            Thread.sleep(2000);
            // After two more seconds of racing every boat has passed waypoint 0, and curMask, read
            // at tileY * curW + tileX, must not be 1 under any of them.
            Object[] boats = (Object[]) e.get("PowerboatGame", "boats");
            byte[] mask = (byte[]) e.get("RaceGame", "curMask");
            int width = e.getInt("RaceGame", "curW");
            for (Object b : boats) {
                assertTrue((Integer) Emulator.get(b, "waypointIndex") > 0);
                // the banks keep every boat on the water
                assertNotEquals(1, mask[(Integer) Emulator.get(b, "tileY") * width + (Integer) Emulator.get(b, "tileX")]);
            }
            // from the third and the fourth quarter back to an earlier one, the short way round
            for (int[] turn : new int[][] { { 512, 255 }, { 900, 400 } }) {
                // Each case sets the heading and target of boats[1], then runs updateAi once by
                // hand: 512 to 255 is 257 back in a turn of 1024 and 900 to 400 is 500 back, both
                // under 512, so headingVel must be negative.
                synchronized (e.current()) {
                    Emulator.set(boats[1], "frameCount", 1);
                    Emulator.set(boats[1], "heading", turn[0]);
                    Emulator.set(boats[1], "targetHeading", turn[1]);
                    Emulator.call(boats[1], "updateAi");
                    assertTrue((Integer) Emulator.get(boats[1], "headingVel") < 0);
                }
            }
        }
    }

    @Test
    public void aFinishedRaceIsFiledSavedAndContinuedAfterARestart() throws Exception {
        try (Emulator e = title("progress")) {
            newGame(e);
            Object boat = race(e);
            // the last lap's last waypoint, a few tiles before the finish line at tile (12, 4)
            synchronized (e.current()) {
                Emulator.set(boat, "lapCount", 2);
                Emulator.set(boat, "waypointIndex", 26);
                Emulator.set(boat, "posX", 8 * 24576 + 12288);
                Emulator.set(boat, "posY", 4 * 24576 + 12288);
                Emulator.set(boat, "heading", 256);
            }
            // gameState 2 marks the finish; place 0 is first.
            Emulator.waitFor("finish", () -> e.getInt("PowerboatGame", "gameState") == 2);
            assertEquals(0, e.getInt("PowerboatGame", "place"));
            // First place pays 3 * 50 + 300 = 450, counts one first place and records a time at
            // records[0][0], waterway 0's first slot.
            assertEquals(3 * 50 + 300, e.getInt("RaceGame", "money"));
            assertEquals(1, e.getInt("RaceGame", "firstPlaces"));
            assertTrue(((int[][]) e.get("RaceGame", "records"))[0][0] > 0);
            e.key(-6);
            assertEquals(0, e.getInt("PowerboatGame", "screenMode"));
        }
        try (Emulator e = title("progress")) {
            // The title alone has not loaded the save, so money reads 0 until Continue brings back
            // 450, one count at counts[0][0] and the record.
            assertEquals(0, e.getInt("RaceGame", "money"));
            choose(e, "Continue");
            Emulator.waitFor("race screen", () -> screen(e) == 11);
            assertEquals(450, e.getInt("RaceGame", "money"));
            assertEquals(1, ((byte[][]) e.get("RaceGame", "counts"))[0][0]);
            assertEquals(1, e.getInt("RaceGame", "firstPlaces"));
            assertTrue(((int[][]) e.get("RaceGame", "records"))[0][0] > 0);
        }
    }

    @Test
    public void pauseMenuResumesRestartsSetsAndLeavesTheSameRace() throws Exception {
        try (Emulator e = title("pause")) {
            newGame(e);
            Object boat = race(e);
            // screens[11] is the race screen object; Resume must keep it and the player boat
            // identical.
            Object game = ((Object[]) Emulator.get(e.current(), "screens"))[11];
            pause(e, "Resume Game");
            assertEquals(11, screen(e));
            assertSame(game, ((Object[]) Emulator.get(e.current(), "screens"))[11]);
            assertSame(boat, e.get("PowerboatGame", "playerBoat"));

            // Restart goes back to the countdown, gameState 0, with a new player boat.
            pause(e, "Restart");
            assertEquals(11, screen(e));
            assertEquals("restart", 0, e.getInt("PowerboatGame", "gameState"));
            assertNotEquals(boat, e.get("PowerboatGame", "playerBoat"));

            // Settings from the pause menu is screen 5, and -7 there returns to the pause menu.
            pause(e, "Settings");
            assertEquals("settings", 5, screen(e));
            e.key(-7);
            Emulator.waitFor("back to pause", () -> screen(e) == 6);

            int index = Arrays.asList((String[]) e.get("MenuScreen", "menuStrs")).indexOf("Back to Title");
            while (e.getInt("MenuScreen", "currentOption") != index) {
                e.key(-2);
            }
            e.key(-6);
            // Back to Title keeps the race: the title then offers Resume Game, which returns to
            // the same player boat.
            assertEquals(3, screen(e));
            Object race = e.get("PowerboatGame", "playerBoat");
            Emulator.waitFor("title ready", () -> e.getInt("MenuScreen", "ctr") >= 3);
            choose(e, "Resume Game");
            Emulator.waitFor("resumed", () -> screen(e) == 11);
            assertSame(race, e.get("PowerboatGame", "playerBoat"));
        }
    }

    @Test
    public void settingsFlipTheLabelsAndStoreThemOnConfirm() throws Exception {
        try (Emulator e = title("settings")) {
            choose(e, "Settings");
            Emulator.waitFor("settings", () -> screen(e) == 4);
            // -6 flips Sound and, after -2 moves down, -6 flips Vibration; the labels change at
            // once while soundEnabled stays false until -7 leaves and stores both.
            e.key(-6);
            e.key(-2);
            e.key(-6);
            assertArrayEquals(new String[] { "Sound On", "Vibration On" }, (String[]) e.get("MenuScreen", "menuStrs"));
            assertFalse((Boolean) e.get("SoundSettings", "soundEnabled"));
            e.key(-7);
            assertTrue((Boolean) e.get("SoundSettings", "soundEnabled"));
            assertTrue((Boolean) e.get("SoundSettings", "vibrationEnabled"));
            Emulator.waitFor("back to the title", () -> screen(e) == 3);
        }
    }

    @Test
    public void tutorialDrivesTheCameraBoatThroughItsSteps() throws Exception {
        try (Emulator e = title("tutorial")) {
            choose(e, "Tutorial");
            Emulator.waitFor("tutorial", () -> screen(e) == 7);
            Object boat = e.get("PowerboatGame", "cameraBoat");
            assertSame(boat, ((Object[]) Emulator.get(e.get("PowerboatGame", "camera"), "slots"))[0]);
            int x = (Integer) Emulator.get(boat, "posX");
            int heading = (Integer) Emulator.get(boat, "heading");
            // 200 ms of frames are enough for step 0's left turn and forward motion to show.
            Thread.sleep(200);
            // step 0 turns left: the heading falls, modulo a full turn of 1024
            int turned = (heading - (Integer) Emulator.get(boat, "heading") + 1024) % 1024;
            assertTrue(turned > 0 && turned < 512);
            assertNotEquals(x, Emulator.get(boat, "posX"));
            // the view follows the boat
            assertEquals(((Integer) Emulator.get(boat, "posX") >> 10) - 120, e.getInt("PowerboatGame", "cameraTargetX"), 24);
            Emulator.waitFor("step 1", () -> e.getInt("PowerboatGame", "tutorialStep") == 1);
            e.key(-7);
            Emulator.waitFor("back to the title", () -> screen(e) == 3);
        }
    }

    @Test
    public void instructionsAreWrappedAndScroll() throws Exception {
        try (Emulator e = title("instructions")) {
            choose(e, "Instructions");
            Emulator.waitFor("instructions", () -> screen(e) == 8);
            String[] lines = (String[]) e.get("MenuScreen", "menuStrs");
            // The wrapped text has more lines than maxMenuItems shows at once, and includes the
            // line Keypads:.
            assertTrue(lines.length > e.getInt("MenuScreen", "maxMenuItems"));
            assertTrue(Arrays.asList(lines).contains("Keypads:"));
            // -2 twice moves currentOption from 0 to 2, and -1 back to 1.
            e.key(-2);
            e.key(-2);
            assertEquals(2, e.getInt("MenuScreen", "currentOption"));
            e.key(-1);
            assertEquals(1, e.getInt("MenuScreen", "currentOption"));
            e.key(-7);
            Emulator.waitFor("back to the title", () -> screen(e) == 3);
        }
    }

    @Test
    public void exitOnTheTitleEndsTheMidlet() throws Exception {
        try (Emulator e = title("exit")) {
            Object game = e.current();
            // -7 on the title ends the MIDlet; the game captured before must have its loop
            // cleared.
            e.key(-7);
            Emulator.waitFor("destroyed", () -> e.current() != game);
            assertFalse(Emulator.get(game, "loop") != null);
        }
    }

    @Test
    public void scoresAreRankedPerLevelAndMoneyIsCapped() throws Exception {
        try (Emulator e = new Emulator("PowerboatMIDlet", "scores")) {
            Class<?> game = e.type("RaceGame");
            // waterway 2, level 1: its four best times take slots 4 to 7, the lowest first
            assertEquals(4, Emulator.call(game, "addScore", 2, 60, 100, 0, 1));
            // 50 beats 60 and takes slot 4, pushing it to 5; the second 60 lands at 6 behind the
            // first and 70 at 7.
            assertEquals(4, Emulator.call(game, "addScore", 2, 50, 100, 1, 1));
            assertEquals("an equal time goes after", 6, Emulator.call(game, "addScore", 2, 60, 100, 0, 1));
            assertEquals(7, Emulator.call(game, "addScore", 2, 70, 100, 2, 1));
            assertEquals("misses the four", -1, Emulator.call(game, "addScore", 2, 80, 9999, 3, 1));
            assertArrayEquals(new int[] { 50, 60, 60, 70 }, Arrays.copyOfRange(((int[][]) e.get("RaceGame", "records"))[2], 4, 8));
            // places 0 to 2 are counted in column 3 * level + place, a fourth place is not
            assertArrayEquals(new byte[] { 0, 0, 0, 2, 1, 1, 0, 0, 0 }, ((byte[][]) e.get("RaceGame", "counts"))[2]);
            // Money sums 100 four times and 9999 once, 10399, and is capped at 9999.
            assertEquals(9999, e.getInt("RaceGame", "money"));
        }
    }

    @Test
    public void sineCoversTheWholeTurnFromTheTable() throws Exception {
        try (Emulator e = new Emulator("PowerboatMIDlet", "sine")) {
            Class<?> game = e.type("RaceGame");
            // A full turn is 1024 and results are scaled by 1024: 640 is five eighths of a turn,
            // where the sine is about -0.7071, giving -724; 768 + 1024 wraps to three quarters,
            // -1024.
            Emulator.call(game, "loadTables");
            assertEquals(0, Emulator.call(game, "sin", 0));
            assertEquals(1024, Emulator.call(game, "sin", 256));
            assertEquals(-724, Emulator.call(game, "sin", 640));
            assertEquals(-1024, Emulator.call(game, "sin", 768 + 1024));
            assertEquals(1024, Emulator.call(game, "cos", 0));
            assertEquals(-1024, Emulator.call(game, "cos", 512));
        }
    }
}
