package unnamed;

/**
 * The message box of play: a titled panel with a wrapped body text. GameScreen's messages open it
 * (GameScreen.dialogOpen) and a key closes them; a trip's result (GameController.drawResult) shows
 * its payment and outcome in this box while it lasts.
 */
public final class Dialogs {
    /**
     * Both start at -1, so the first showDialog wraps unless it asks for body -1 with title -1.
     */
    private static int bodyId = -1;
    private static int titleId = -1;

    /**
     * Opens the box. The body is wrapped again only when restart is set or the ids change, so a
     * caller may show the same box every frame.
     */
    public static void showDialog(final int body, final int title, final boolean restart) {
        if (restart || body != bodyId || title != titleId) {
            bodyId = body;
            titleId = title;
            GameController.prepareText(body, 0, MenuRenderer.menuWidth);
        }
    }

    /**
     * The panel is sized to the body, centred above the soft keys; a body taller than the screen
     * shows its first lines only. The title sits in the panel's cap.
     */
    public static void draw() {
        final int capHeight = AnimData.getFrameHeight(212, 0);
        final int lineHeight = MenuRenderer.lineHeight;
        final int maxLines = (285 - capHeight - 32) / lineHeight;
        final int lines = Math.min(GameController.getLineCount(), maxLines);
        final int width = MenuRenderer.menuWidth + 16;
        final int height = capHeight + lines * lineHeight + 16;
        // (240 - width) / 2 centres the panel on the 240-pixel screen.
        final int x = 240 - width >> 1;
        final int y = 285 - height >> 1;
        MenuRenderer.drawPanel(x, y, width, height, titleId, 4);
        // A cut body is drawn from its first line down; one that fits is centred in the space
        // under the cap.
        if (lines < GameController.getLineCount()) {
            GameController.drawPreparedLines(0, x + 8, y + capHeight + 8, 0, lines);
        }
        else {
            GameController.drawPreparedCentered(0, 120, y + capHeight + (height - capHeight >> 1));
        }
        GameProgress.drawSoftKeys();
    }
}
