import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The powerboat MIDlet: one RaceGame canvas of 240 x 240, starting on screen 0, the sound prompt.
 */
public final class PowerboatMIDlet extends MIDlet
{
    private RaceGame game;

    protected void startApp()
    {
        if (game == null)
            game = new RaceGame(this, (byte) 0, (short) 240, (short) 240);
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp()
    {
        RaceGame.stopWaterway();
    }

    protected void destroyApp(boolean unconditional)
    {
        if (game != null)
            game.stop();
    }
}
