import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound and vibration for the session. Music tracks are /music<id>.mid; one plays at a time and
 * only while sound is on.
 */
public final class SoundSettings
{
    /**
     * set by BaseCanvas; vibrate goes through it
     */
    static Display display;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static Player player;

    /**
     * a change stops the music and forgets the track, so the next RaceGame.selectWaterway plays
     */
    public static void setSoundEnabled(boolean enabled)
    {
        RaceGame.stopWaterway();
        soundEnabled = enabled;
    }

    public static boolean isSoundEnabled()
    {
        return soundEnabled;
    }

    public static void setVibrationEnabled(boolean enabled)
    {
        vibrationEnabled = enabled;
    }

    public static boolean isVibrationEnabled()
    {
        return vibrationEnabled;
    }

    public static void playTrack(byte id, boolean loop)
    {
        stopAll();
        if (!soundEnabled)
            return;
        try
        {
            player = Manager.createPlayer(SoundSettings.class.getResourceAsStream("/music" + id + ".mid"), "audio/midi");
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception e)
        {
            // a track that cannot be played leaves the game silent
            player = null;
        }
    }

    public static void stopMusic()
    {
        if (player != null)
        {
            try
            {
                player.stop();
            } catch (Exception e)
            {
                // the player is closed by stopAll anyway
            }
        }
    }

    public static void stopAll()
    {
        stopMusic();
        if (player != null)
            player.close();
        player = null;
    }

    /**
     * the menu music ends before a race starts or resumes
     */
    public static void prepareForGame()
    {
        RaceGame.stopWaterway();
    }

    /**
     * vibrates once whatever the setting, as the preview when vibration is turned on
     */
    public static void vibrate()
    {
        if (display != null)
            display.vibrate(200);
    }
}
