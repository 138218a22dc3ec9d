import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's drawing surface: a width x height area centred on the canvas, the game's images by
 * id (the sizes are RaceGame.shapeX and shapeY) and a colour transition laid over each frame.
 */
public final class GraphicsContext
{
    /**
     * an entry that is null is loaded from /id.png when it is next drawn
     */
    public final Image[] images = new Image[RaceGame.shapeX.length];
    /**
     * the frame flips of the tables (1 mirrored horizontally, 2 vertically, 3 both) as MIDP
     * transforms
     */
    private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };
    private final int width;
    private final int height;
    private Graphics g;
    private int ticks;
    private int shiftX, shiftY, percent, color, fadeStep;
    private Image overlay;
    private int overlayArgb;

    GraphicsContext(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    /**
     * lays a colour over the next frames: percent is its opacity, and the frame under it is
     * drawn shifted by (shiftX, shiftY) while it lasts
     */
    public void setTransition(int shiftX, int shiftY, int percent, int red, int green, int blue)
    {
        this.shiftX = shiftX;
        this.shiftY = shiftY;
        this.percent = percent;
        color = red << 16 | green << 8 | blue;
    }

    /**
     * how many percent the transition fades by each frame; with 0 it lasts one frame
     */
    public void setTransitionType(int type)
    {
        fadeStep = type;
    }

    void begin(Graphics graphics, int canvasWidth, int canvasHeight)
    {
        g = graphics;
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.translate((canvasWidth - width) / 2 + (percent > 0 ? shiftX : 0), (canvasHeight - height) / 2 + (percent > 0 ? shiftY : 0));
        resetClip();
        ticks++;
    }

    void end()
    {
        if (percent <= 0)
            return;
        int argb = (percent >= 100 ? 255 : percent * 255 / 100) << 24 | color;
        if (overlay == null || overlayArgb != argb)
        {
            int[] pixels = new int[width * height];
            for (int i = pixels.length; --i >= 0; )
                pixels[i] = argb;
            overlay = Image.createRGBImage(pixels, width, height, true);
            overlayArgb = argb;
        }
        g.translate(-shiftX, -shiftY);
        resetClip();
        g.drawImage(overlay, 0, 0, Graphics.TOP | Graphics.LEFT);
        percent = fadeStep == 0 ? 0 : percent - fadeStep;
    }

    private Image image(int id)
    {
        if (images[id] == null)
        {
            try
            {
                images[id] = Image.createImage("/" + id + ".png");
            } catch (IOException e)
            {
                // a missing image is not drawn
            }
        }
        return images[id];
    }

    public void drawImage(int id, int x, int y)
    {
        Image img = image(id);
        if (img != null)
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * draws a w x h frame of image id; with frames above 1 the frame shown changes every interval
     * paints, taken left to right along the image
     */
    public void drawSprite(int id, int x, int y, int w, int h, int frames, int interval, int flip)
    {
        Image img = image(id);
        if (img == null || w <= 0 || h <= 0)
            return;
        int frame = frames > 1 ? ticks / (interval > 0 ? interval : 1) % frames : 0;
        g.drawRegion(img, frame * w, 0, w, h, TRANSFORMS[flip & 3], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void setClip(int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
    }

    public void resetClip()
    {
        g.setClip(0, 0, width, height);
    }

    public void setColor(int rgb)
    {
        g.setColor(rgb);
    }

    public void fillRect(int x, int y, int w, int h)
    {
        g.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h)
    {
        g.drawRect(x, y, w, h);
    }
}
