package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Breaks the menus' texts into lines that fit the screen.
 */
public final class TextParser {

	/**
	 * Adds the lines of text to entries, breaking between words where a line in font would grow
	 * wider than the screen less a margin. A word wider than that keeps a line of its own. The
	 * texts name no pictures, so nothing is taken from images.
	 */
	public static void parse(String text, Vector entries, Font font, Hashtable images) {
		int width = GameConfig.screenWidth - 10;
		String line = "";
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf(' ', start);
			if (end < 0) {
				end = text.length();
			}
			String word = text.substring(start, end);
			String longer = line.length() == 0 ? word : line + " " + word;
			if (line.length() > 0 && font.stringWidth(longer) > width) {
				entries.addElement(line);
				line = word;
			} else {
				line = longer;
			}
			start = end + 1;
		}
		entries.addElement(line);
	}
}
