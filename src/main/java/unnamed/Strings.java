/*
 * Reads the menu texts on the first get and serves each by line index.
 */
package unnamed;

import app.MainMIDlet;

import java.io.IOException;
import java.util.Vector;

/**
 * The menus' texts: line i of /strings.txt (UTF-8) is text i.
 */
public final class Strings {

	private static String[] texts;

	public static String get(int id) {
		if (texts == null) {
			texts = load();
		}
		return id < texts.length ? texts[id] : "";
	}

	private static String[] load() {
		Vector lines = new Vector();
		try {
			String all = new String(MainMIDlet.readResource("/strings.txt"), "UTF-8");
			int start = 0;
			for (int end; (end = all.indexOf('\n', start)) >= 0; start = end + 1) {
				lines.addElement(all.substring(start, end));
			}
			// The text after the last newline becomes the final line, so a trailing newline adds
			// one empty text.
			lines.addElement(all.substring(start));
		} catch (IOException ex) {
			Logger.error("Cannot load texts...", ex);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
