/*
 * Wraps an lcdui Image so callers can read its size and draw into it through a Painter bound to
 * the image's Graphics.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class BitmapImage {
    Image image;

    public final void setImage(Object image) { this.image = (Image) image; }
    public final Painter getGraphics() { Painter painter; (painter = new Painter()).setGraphics(this.image.getGraphics()); return painter; }
    public final int getWidth() { return this.image.getWidth(); }
    public final int getHeight() { return this.image.getHeight(); }
}
