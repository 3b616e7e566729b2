package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Images and the code page of one-byte text. The code page is ISO-8859-1, so a byte code is
 * its own character.
 */
public final class Platform {
    /**
     * A mutable image, for drawing into through its painter.
     */
    public static BitmapImage createImage(int width, int height) {
        BitmapImage image = new BitmapImage();
        image.setImage(Image.createImage(width, height));
        return image;
    }

    /**
     * Byte code 128..255 to its character.
     */
    public static short decodeChar(short unit) {
        return unit;
    }

    /**
     * Character to its byte code; a character outside ISO-8859-1 becomes '?'.
     */
    public static short encodeChar(short ch) {
        // The mask reads the short as unsigned, so a negative value counts as above 255 and also
        // becomes '?'.
        return (ch & 0xffff) > 255 ? (short) '?' : ch;
    }
}
