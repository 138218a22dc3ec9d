import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas with a frame loop. While the canvas is shown, each frame runs the current
 * screen's onUpdate and then paints it; paint, keys and the canvas being shown or hidden go to
 * screens[screenIndex]. Updates, paints and keys are serialised on the canvas, so a screen never
 * sees two of them at once.
 */
public abstract class BaseCanvas extends Canvas implements Runnable
{
    protected GameListener[] screens;
    protected byte screenIndex;
    private final MIDlet midlet;
    private final GraphicsContext display;
    private int frameDelay;
    /**
     * the thread running the frame loop; the loop ends when this no longer names it
     */
    private Thread loop;

    protected BaseCanvas(MIDlet midlet, int width, int height)
    {
        this.midlet = midlet;
        display = new GraphicsContext(width, height);
        SoundSettings.display = Display.getDisplay(midlet);
        setFullScreenMode(true);
    }

    public abstract void setScreen(byte id);

    protected final void setFrameDelay(int millis)
    {
        frameDelay = millis;
    }

    protected final Camera createCamera()
    {
        return new Camera();
    }

    public final int getScreen()
    {
        return screenIndex;
    }

    public final void changeScreen(byte id)
    {
        setScreen(id);
    }

    public final GraphicsContext getDisplay()
    {
        return display;
    }

    public final String getProperty(String key)
    {
        return midlet.getAppProperty(key);
    }

    /**
     * stops the loop and the music, as the MIDlet does when it is destroyed
     */
    final void stop()
    {
        loop = null;
        RaceGame.stopWaterway();
    }

    public final void exit()
    {
        stop();
        midlet.notifyDestroyed();
    }

    public final void run()
    {
        Thread self = Thread.currentThread();
        while (loop == self)
        {
            long start = System.currentTimeMillis();
            synchronized (this)
            {
                screens[screenIndex].onUpdate();
            }
            repaint();
            serviceRepaints();
            long rest = frameDelay - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e)
            {
                return;
            }
        }
    }

    protected final synchronized void paint(Graphics g)
    {
        display.begin(g, getWidth(), getHeight());
        screens[screenIndex].onPaint(display);
        display.end();
    }

    protected final synchronized void keyPressed(int keyCode)
    {
        screens[screenIndex].onKeyPressed(keyCode);
    }

    protected final synchronized void keyReleased(int keyCode)
    {
        screens[screenIndex].onKeyReleased(keyCode);
    }

    protected final void showNotify()
    {
        synchronized (this)
        {
            screens[screenIndex].onShow();
        }
        if (loop == null)
        {
            loop = new Thread(this);
            loop.start();
        }
    }

    protected final void hideNotify()
    {
        loop = null;
        synchronized (this)
        {
            screens[screenIndex].onHide();
        }
    }
}
