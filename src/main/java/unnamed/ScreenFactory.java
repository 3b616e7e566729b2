package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Set-up of the display side: the MIDlet, the painter and the text.
 */
public final class ScreenFactory {
    public static MIDlet midlet;

    public static void install(MIDlet m) {
        midlet = m;
    }

    /**
     * Its graphics are set by the canvas's paint.
     */
    public static Painter createPainter() {
        return new Painter();
    }

    /**
     * Runs once at start-up, before any text: selects the platform's default font until the game
     * fonts are loaded.
     */
    public static void initFont(Canvas canvas) {
        // The canvas is not read. Null makes setFont take the platform default font, drawn in
        // black.
        Toolkit.setFont(null);
    }
}
