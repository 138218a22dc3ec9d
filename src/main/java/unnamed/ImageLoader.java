package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads images from the resources, once each.
 */
public final class ImageLoader {

	/**
	 * The images loaded so far, by path.
	 */
	public static final Hashtable cache = new Hashtable();

	public static Image load(String path) throws IOException {
		Image image = (Image) cache.get(path);
		if (image == null) {
			image = Image.createImage(path);
			cache.put(path, image);
		}
		return image;
	}
}
