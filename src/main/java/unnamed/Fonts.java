package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The fonts of the menus' texts.
 */
public final class Fonts {

	public static final Font body = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
