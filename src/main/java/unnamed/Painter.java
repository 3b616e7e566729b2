/*
 * Forwards drawing calls to an lcdui Graphics bound by setGraphics, so callers draw through one
 * type whether the target is a BitmapImage or another Graphics. setGraphics must be called before
 * any other method.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Painter {
    Graphics graphics;

    /**
     * The argument must be a Graphics, or the cast fails.
     */
    public final void setGraphics(Object graphics) { this.graphics = (Graphics) graphics; }
    public final void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle) { this.graphics.drawArc(x, y, w, h, 0, 360); }
    public final void drawLine(int x1, int y1, int x2, int y2) { this.graphics.drawLine(x1, y1, x2, y2); }
    public final void drawRect(int x, int y, int w, int h) { this.graphics.drawRect(x, y, w, h); }
    /**
     * As in Graphics.drawRegion, transform takes the Sprite TRANS_ constants and anchor takes
     * Graphics anchor flags.
     */
    public final void drawRegion(BitmapImage image, int srcX, int srcY, int srcW, int srcH, int transform, int x, int y, int anchor) { this.graphics.drawRegion(image.image, srcX, srcY, srcW, srcH, transform, x, y, anchor); }
    public final void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) { this.graphics.fillArc(x, y, w, h, 0, 360); }
    public final void fillRect(int x, int y, int w, int h) { this.graphics.fillRect(x, y, w, h); }
    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { this.graphics.fillTriangle(x1, y1, x2, y2, x3, y3); }
    public final int getClipHeight() { return this.graphics.getClipHeight(); }
    public final int getClipWidth() { return this.graphics.getClipWidth(); }
    public final int getClipX() { return this.graphics.getClipX(); }
    public final int getClipY() { return this.graphics.getClipY(); }
    /**
     * Replaces the clip rather than intersecting it with the current one.
     */
    public final void setClip(int x, int y, int w, int h) { this.graphics.setClip(x, y, w, h); }
    /**
     * The color is 0xRRGGBB.
     */
    public final void setColor(int color) { this.graphics.setColor(color); }
    public final void drawImage(BitmapImage image, int x, int y, int anchor) { this.graphics.drawImage(image.image, x, y, anchor); }

    /**
     * BitmapImage.getGraphics creates a Painter and binds it to its image's Graphics.
     */
    Painter() {
    }
}
