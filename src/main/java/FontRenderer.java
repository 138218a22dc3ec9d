import java.util.Vector;

/**
 * Bitmap font: the glyphs of chars stand side by side in one image strip, each as wide as its
 * entry in widths and as tall as the font. A character the font lacks takes the width of the last
 * glyph and draws nothing.
 */
public final class FontRenderer
{
    private final short image;
    private final byte[] widths;
    private final byte height;
    private final char[] chars;
    /**
     * x of each glyph within the strip
     */
    private final int[] offsets;

    public FontRenderer(short image, byte[] widths, byte height, char[] chars)
    {
        this.image = image;
        this.widths = widths;
        this.height = height;
        this.chars = chars;
        offsets = new int[widths.length];
        for (int i = 1; i < widths.length; ++i)
            offsets[i] = offsets[i - 1] + widths[i - 1];
    }

    public int getHeight()
    {
        return height;
    }

    private int glyph(char c)
    {
        for (int i = chars.length; --i >= 0; )
        {
            if (chars[i] == c)
                return i;
        }
        return -1;
    }

    /**
     * the width of glyph k, or of the last glyph for a character the font lacks (k is -1)
     */
    private int advance(int k)
    {
        return widths[k >= 0 ? k : widths.length - 1];
    }

    private int width(char[] text, int from, int to)
    {
        int w = 0;
        for (int i = from; i < to; ++i)
            w += advance(glyph(text[i]));
        return w;
    }

    public void drawString(GraphicsContext g, int x, int y, String s)
    {
        for (int i = 0; i < s.length(); ++i)
        {
            int k = glyph(s.charAt(i));
            if (k >= 0)
            {
                g.setClip(x, y, widths[k], height);
                g.drawImage(image, x - offsets[k], y);
            }
            x += advance(k);
        }
        g.resetClip();
    }

    /**
     * anchor 1 centres the text on x; any other anchor draws it from x
     */
    public void drawStringAnchored(GraphicsContext g, int x, int y, String s, byte anchor)
    {
        char[] text = s.toCharArray();
        drawString(g, anchor == 1 ? x - width(text, 0, text.length) / 2 : x, y, s);
    }

    /**
     * breaks text at each '\n' and between words where a line would grow wider than width; a word
     * wider than width keeps a line of its own
     */
    public String[] wrapText(char[] text, int width)
    {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length)
        {
            int end = start;
            while (end < text.length && text[end] != '\n')
                ++end;
            int lineStart = start;
            int lastBreak = -1;
            for (int i = start; i <= end; ++i)
            {
                if (i < end && text[i] != ' ')
                    continue;
                if (lastBreak > lineStart && width(text, lineStart, i) > width)
                {
                    lines.addElement(new String(text, lineStart, lastBreak - lineStart));
                    lineStart = lastBreak + 1;
                }
                lastBreak = i;
            }
            lines.addElement(new String(text, lineStart, end - lineStart));
            start = end + 1;
        }
        // text ending in '\n' does not add an empty last line
        if (text.length > 0 && text[text.length - 1] == '\n')
            lines.removeElementAt(lines.size() - 1);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
