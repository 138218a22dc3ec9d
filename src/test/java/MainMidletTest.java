/*
 * Drives the trial-limited game MIDlet in MicroEmulator through its splash, trial screen, menus,
 * help pages, settings and play, checking titles, List rows, Form text, painted pixels and fields
 * read by reflection. mainMenu starts a run and passes the splash, play steps a loaded map into
 * shooting, and hit fires once a target's tilt is in range. A second Emulator opened with the same
 * id shares the first one's record stores, so several tests use one to check what survives a
 * restart.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * app.MainMIDlet driven by its keys and commands in MicroEmulator.
 */
public class MainMidletTest {

    private static final String MIDLET = "app.MainMIDlet";

    private static Object title(Emulator e) throws Exception {
        return Emulator.call(e.current(), "getTitle");
    }

    /** The strings of the current Form. */
    private static String text(Emulator e) throws Exception {
        // Joins the getText of every item with no separator between them; an item with no getText
        // method makes call throw NoSuchMethodException.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < (Integer) Emulator.call(e.current(), "size"); i++) {
            text.append(Emulator.call(Emulator.call(e.current(), "get", i), "getText"));
        }
        return text.toString();
    }

    private static List<String> commands(Emulator e) throws Exception {
        List<String> labels = new ArrayList<>();
        for (Object command : (Vector<?>) Emulator.call(e.current(), "getCommands")) {
            labels.add((String) Emulator.call(command, "getLabel"));
        }
        return labels;
    }

    private static Object midlet(Emulator e) throws Exception {
        return Emulator.call(e.type(MIDLET), "getInstance");
    }

    private static boolean onSplash(Emulator e) throws Exception {
        return e.current().getClass().getName().equals("app.MainMIDlet$Splash");
    }

    /** A key on the splash, once the logo has been shown, leads to the trial screen. */
    private static void pastSplash(Emulator e) throws Exception {
        Emulator.waitFor("splash", () -> onSplash(e) && (Boolean) Emulator.get(e.current(), "logoShown"));
        // -5 is the key code these tests use to fire, both here and in play and hit.
        e.key(-5);
        Emulator.waitFor("trial screen", () -> "Trial".equals(title(e)));
    }

    private static Emulator mainMenu(String id) throws Exception {
        // The id keys the record stores, so two mainMenu calls with one id share the trial count,
        // settings and save.
        Emulator e = new Emulator(MIDLET, id);
        pastSplash(e);
        e.command("Play");
        assertEquals("Main menu", title(e));
        return e;
    }

    private static void choose(Emulator e, String row) throws Exception {
        e.select(e.rows().indexOf(row));
    }

    /** Map, path and play of the session's map, in the chosen mode. */
    private static Object play(Emulator e) throws Exception {
        Object session = e.get("unnamed.GameSession", "current");
        // A positive map width from the renderer marks the map as loaded; the fire test shows it
        // drops back to 0 once the path has run.
        Emulator.waitFor("map loaded", () -> (Integer) Emulator.call(e.type("unnamed.GameRenderer"), "getMapWidth") > 0);
        // Each press advances the session, from -3, the overview, to 1 and then to 3, where shots
        // count; the state is checked after every key.
        e.key(-5);
        assertEquals(1, Emulator.get(session, "state"));
        e.key(-5);
        assertEquals(3, Emulator.get(session, "state"));
        return session;
    }

    /** Fires while the target can be hit. */
    private static void hit(Emulator e, Object session) throws Exception {
        // Read before the shot so the assert proves exactly one target fell.
        int left = (Integer) Emulator.get(session, "targetsLeft");
        // The shot is held back until getTilt is from 7 to 13 inclusive, the window this helper
        // treats as a sure hit.
        Emulator.waitFor("target in the sight", () -> {
            int tilt = (Integer) Emulator.call(session, "getTilt");
            return tilt >= 7 && tilt <= 13;
        });
        e.press(-5);
        assertEquals(left - 1, Emulator.get(session, "targetsLeft"));
    }

    /** The ammunition pips drawn on the status panel. */
    private static int pips(Emulator e) throws Exception {
        // The current screen is painted into an off-screen image of the emulated 240 x 320 size,
        // so the panel can be read pixel by pixel.
        Object image = Emulator.call(e.type("javax.microedition.lcdui.Image"), "createImage", 240, 320);
        synchronized (e.current()) {
            Emulator.call(e.current(), "paint", Emulator.call(image, "getGraphics"));
        }
        int count = 0;
        int[] pixel = new int[1];
        // Six pip places at x = 172, 177, up to 197, each sampled one pixel right on row 311; a
        // pip counts where the colour with alpha masked off matches, so the result runs from 0 to
        // 6.
        for (int x = 172; x < 200; x += 5) {
            Emulator.call(image, "getRGB", pixel, 0, 1, x + 1, 311, 1, 1);
            count += (pixel[0] & 0xffffff) == 50943 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void startShowsTheLogoThenTheSplashUntilAKey() throws Exception {
        try (Emulator e = new Emulator(MIDLET, "start")) {
            assertTrue(onSplash(e));
            assertFalse((Boolean) Emulator.get(e.current(), "logoShown"));
            assertNotNull(e.get("unnamed.GameRenderer", "logoImage"));
            Emulator.waitFor("splash", () -> e.get("unnamed.GameRenderer", "splashImage") != null);
            e.key(-5);
            Emulator.waitFor("trial screen", () -> "Trial".equals(title(e)));
            // The splash image is released once the splash is left, and a fresh id gets the full
            // five trials.
            assertNull(e.get("unnamed.GameRenderer", "splashImage"));
            assertTrue(text(e).contains("You now have 5 times"));
        }
    }

    @Test
    public void menuKeysMoveTheSelectionAndFireOpensIt() throws Exception {
        try (Emulator e = mainMenu("keys")) {
            Object menus = Emulator.get(midlet(e), "menus");
            // handleKey gets MIDP game actions directly: 1 is UP, 6 DOWN and 8 FIRE.
            Emulator.call(menus, "handleKey", 0, 1);
            Emulator.call(menus, "handleKey", 0, 6);
            Emulator.call(menus, "handleKey", 0, 6);
            Emulator.call(menus, "handleKey", 0, 8);
            // UP wraps to About, DOWN wraps to New game and then reaches High scores
            Emulator.waitFor("high scores", () -> "High scores".equals(title(e)));
        }
    }

    @Test
    public void trialsCountDownUntilOnlyBuyAndExitRemain() throws Exception {
        try (Emulator e = new Emulator(MIDLET, "trial")) {
            pastSplash(e);
            e.command("Play");
            assertEquals("Main menu", title(e));
            // Exit from the main menu returns to the splash, and each new pass through it shows
            // one trial fewer: 5 becomes 4.
            e.command("Exit");
            assertTrue(onSplash(e));
            pastSplash(e);
            assertTrue(text(e).contains("You now have 4 times"));
            e.command("Buy");
            assertEquals("unpaid, the trial goes on", "Main menu", title(e));
            // Three more rounds show 3, 2 and 1; each reaches the menu with Play so that Exit
            // leads back to the splash.
            for (int trials = 3; trials > 0; trials--) {
                e.command("Exit");
                pastSplash(e);
                e.command("Play");
            }
            e.command("Exit");
            pastSplash(e);
            assertTrue(text(e).contains("You now have 0 times"));
            assertEquals(List.of("Buy", "Exit"), commands(e));
            e.command("Buy");
            assertEquals(-1, Emulator.get(midlet(e), "trialCount"));
            choose(e, "New game");
            assertEquals("a negative count leads back to the trial screen", "Trial", title(e));
        }
        // A new run with the same id reads the stored -1; Exit on the trial screen leads to the
        // splash, and Exit there ends the MIDlet.
        try (Emulator e = new Emulator(MIDLET, "trial")) {
            pastSplash(e);
            assertEquals(-1, Emulator.get(midlet(e), "trialCount"));
            e.command("Exit");
            assertTrue(onSplash(e));
            Object splash = e.current();
            e.command("Exit");
            Emulator.waitFor("destroyed", () -> e.current() != splash);
        }
    }

    @Test
    public void settingsKeepTheirValuesAfterARestart() throws Exception {
        try (Emulator e = mainMenu("settings")) {
            choose(e, "Settings");
            // Rows show each flag's value; selecting a row flips it, so both rows read Off
            // afterwards.
            assertEquals(List.of("Personalise", "Sound: On", "Vibra: On"), e.rows());
            e.select(1);
            e.select(2);
            assertEquals(List.of("Personalise", "Sound: Off", "Vibra: Off"), e.rows());
            e.select(0);
            assertEquals("Personalise", title(e));
            e.select(2);
            assertEquals(2, Emulator.call(e.current(), "getSelectedIndex"));
            e.command("Back");
            assertEquals("Settings", title(e));
            e.command("Back");
            assertEquals("Main menu", title(e));
            // Back restores the main menu's cursor to the Settings row, not to the top.
            assertEquals(e.rows().indexOf("Settings"), Emulator.call(e.current(), "getSelectedIndex"));
        }
        try (Emulator e = mainMenu("settings")) {
            choose(e, "Settings");
            assertEquals(List.of("Personalise", "Sound: Off", "Vibra: Off"), e.rows());
            e.select(0);
            assertEquals(2, Emulator.call(e.current(), "getSelectedIndex"));
        }
    }

    @Test
    public void helpAndAboutPagesTurnWithMoreAndBack() throws Exception {
        try (Emulator e = mainMenu("help")) {
            choose(e, "Help");
            assertEquals(List.of("Help", "About"), e.rows());
            e.select(0);
            assertTrue(text(e).startsWith("Clear every map"));
            // Each wrapped help line must fit 230 pixels in the body font, the 240-pixel emulated
            // width less TextParser's margin of 10.
            Object font = e.get("unnamed.Fonts", "body");
            for (int i = 0; i < (Integer) Emulator.call(e.current(), "size"); i++) {
                String line = ((String) Emulator.call(Emulator.call(e.current(), "get", i), "getText")).trim();
                assertTrue(line, (Integer) Emulator.call(font, "stringWidth", line) <= 230);
            }
            e.command("More");
            assertTrue(text(e).startsWith("LEFT and RIGHT"));
            // Three pages in all; the last has Next instead of More, and two Backs return to the
            // first.
            e.command("More");
            assertTrue(text(e).startsWith("A target left standing"));
            assertEquals(List.of("Back", "Next"), commands(e));
            e.command("Back");
            e.command("Back");
            assertTrue(text(e).startsWith("Clear every map"));
            e.command("Back");
            assertEquals(List.of("Help", "About"), e.rows());
            Object menus = Emulator.get(midlet(e), "menus");
            // FIRE on that list must open a text page again, seen by its More command.
            Emulator.call(menus, "handleKey", 0, 8);
            Emulator.waitFor("FIRE on the menu after a text page", () -> commands(e).contains("More"));
            e.command("Back");

            // The second row has its own pages; Back goes from its second page to its first, then
            // to the list, then to the main menu.
            e.select(1);
            assertTrue(text(e).startsWith("Target Trail leads"));
            e.command("More");
            assertTrue(text(e).startsWith("On the overview"));
            e.command("Back");
            e.command("Back");
            e.command("Back");
            assertEquals("Main menu", title(e));

            choose(e, "About");
            assertEquals("About", title(e));
            assertTrue(text(e).contains("Target Trail"));
            assertTrue(text(e).contains("Copyright"));
            e.command("Back");
            assertEquals("Main menu", title(e));
        }
    }

    @Test
    public void firingHitsSpendsBulletsAndAnEmptyWeaponReloads() throws Exception {
        try (Emulator e = mainMenu("fire")) {
            choose(e, "New game");
            assertEquals(List.of("Master", "Freestyle"), e.rows());
            e.select(1);
            Object session = e.get("unnamed.GameSession", "current");
            // State -3 is the map's overview, where -4 pans the view and panX becomes -1 before
            // play starts.
            assertEquals(-3, Emulator.get(session, "state"));
            Emulator.waitFor("map loaded", () -> (Integer) Emulator.call(e.type("unnamed.GameRenderer"), "getMapWidth") > 0);
            e.key(-4);
            assertEquals(-1, Emulator.get(e.current(), "panX"));

            play(e);
            assertEquals("the map is released after its path", 0, Emulator.call(e.type("unnamed.GameRenderer"), "getMapWidth"));
            Object player = Emulator.call(e.type("unnamed.GameSession"), "player");
            Object weapon = Emulator.get(player, "weapon");
            // A full magazine of 12 draws all six pips; setting 1 bullet below draws one.
            assertEquals(6, pips(e));
            hit(e, session);
            assertTrue((Integer) Emulator.get(session, "score") > 0);
            assertEquals(11, Emulator.get(weapon, "bullets"));
            // -4 asks for the next weapon, but select skips any with ammo -1, and below mapIndex 2
            // both others have it, so slot 0 stays.
            e.key(-4);
            assertEquals("only the first weapon is carried on map 1", 0, Emulator.get(player, "selectedWeapon"));

            synchronized (e.current()) {
                Emulator.set(weapon, "bullets", 1);
            }
            assertEquals(1, pips(e));
            // Any tilt of 0 or more counts as standing here; this shot empties the magazine, and
            // with ammo left update starts a reload of 15 frames.
            Emulator.waitFor("standing target", () -> (Integer) Emulator.call(session, "getTilt") >= 0);
            e.press(-5);
            Emulator.waitFor("reload", () -> (Integer) Emulator.get(player, "reloadTimer") > 0);
            assertEquals(0, pips(e));
            // The reload's end moves min(12 - 0, 120) = 12 rounds from ammo into the magazine,
            // leaving 108.
            Emulator.waitFor("reloaded", () -> (Integer) Emulator.get(weapon, "bullets") == 12);
            assertEquals(120 - 12, Emulator.get(weapon, "ammo"));
            assertEquals(6, pips(e));
        }
    }

    @Test
    public void aClearedMapIsSavedForContinueAndTheGameIsFiled() throws Exception {
        try (Emulator e = mainMenu("progress")) {
            assertFalse(e.rows().contains("Continue"));
            choose(e, "New game");
            e.select(0);
            Object session = play(e);
            for (int i = 0; i < 4; i++) {
                // Four hits clear the first map: state 4 with result 0, and mapIndex has moved on
                // to 1.
                hit(e, session);
            }
            Emulator.waitFor("map cleared", () -> (Integer) Emulator.get(session, "state") == 4);
            assertEquals(0, Emulator.get(session, "result"));
            assertEquals(1, Emulator.get(session, "mapIndex"));
            int score = (Integer) Emulator.get(session, "score");
            // FIRE goes on to the next map's overview, and Back there ends the game with its score
            // filed.
            e.key(-5);
            assertEquals("the next map's overview", -3, Emulator.get(session, "state"));
            e.command("Back");
            assertEquals("High scores", title(e));
            assertEquals("1. " + score + " - Master - 1/7\n", text(e));
            // Closing the scores puts Continue at the top of the menu, since the cleared map was
            // saved.
            e.command("OK");
            assertEquals("Continue", e.rows().get(0));
        }
        // A second run with the same id offers Continue and resumes at mapIndex 1.
        try (Emulator e = mainMenu("progress")) {
            assertEquals("Continue", e.rows().get(0));
            e.select(0);
            Object session = e.get("unnamed.GameSession", "current");
            assertEquals(1, Emulator.get(session, "mapIndex"));
        }
    }

    @Test
    public void highScoresKeepTheFiveBestInOrder() throws Exception {
        try (Emulator e = mainMenu("scores")) {
            Object state = Emulator.call(e.type("unnamed.GameState"), "getInstance");
            // Six scores go straight into endGame; the shown list keeps the five best, highest
            // first, so 10 drops out.
            for (int score : new int[] { 30, 50, 10, 40, 20, 60 }) {
                Object h = e.type("unnamed.HighScore").getConstructor(int.class, String.class).newInstance(score, "s" + score);
                Emulator.call(state, "endGame", h, false);
            }
            choose(e, "High scores");
            assertEquals("1. s60\n2. s50\n3. s40\n4. s30\n5. s20\n", text(e));
        }
    }
}
