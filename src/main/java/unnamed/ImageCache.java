package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The images of image resources: resource id 221 is slot 0.
 */
public final class ImageCache {

	public static Image[] slots = new Image[Resources.MAX_ID - 221];

}
