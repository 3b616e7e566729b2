package unnamed;

/**
 * Menu globals shared with MenuRenderer and GameProgress: the menu on show, the frame length,
 * the name being typed, and the row renderers of the lists and the name entry.
 */
public final class Cursor {
    // The letters a name can hold. Filled statically: boot stage 8 starts the name with the
    // first letter before init runs. A space must not be among them, since it ends a stored name.
    public static final char[] charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    // the name being typed, at most 8 letters (created at boot stage 8)
    public static CompactText nameText;
    // position of the letter being edited in nameText
    public static int column;
    // ScoreTable look value of each look row: sex, head variant, then the colours
    public static final byte[] lookAttributes = {0, 2, 1, 3, 4, 5, 6, 7, 8, 9};
    // id of the menu on show; 9 (the look page) pins MenuRenderer's selector bar at y 255
    public static int menuPage;
    // length of the last frame in ms; every state's update sets it, key repeat counts in it
    public static int frameTime;

    /**
     * Boot stage 10: sets up the menu metrics and soft-key animations, and clears the scrolling
     * text slots.
     */
    public static void init() {
        MenuRenderer.init();
        GameController.resetScrollSlots();
    }

    /**
     * List kind 0: the labels of MainMenu.items in rows, the selected one highlighted.
     */
    public static void drawMenuRows(final int x, final int y, final int width, final int height) {
        drawRows(x, y, width, height, false);
    }

    /**
     * List kind 1: the look rows, each label with the number of its chosen value at the right.
     */
    public static void drawLookRows(final int x, final int y, final int width, final int height) {
        drawRows(x, y, width, height, true);
    }

    /**
     * Rows run from MenuRenderer's scroll top down to the clip bottom or the item count, at the
     * row height MainMenu passes to configureList.
     */
    private static void drawRows(final int x, final int y, final int width, final int height, final boolean values) {
        // Must match the row height MainMenu gives configureList, or the selection and scrolling
        // disagree with what is drawn.
        final int rowHeight = MenuRenderer.itemHeight + 4;
        final int bottom = y + height;
        // With values, a third of the row stays free for the number at the right.
        final int textWidth = values ? width * 2 / 3 : width - 6;
        int rowY = y;
        int row = 0;
        // A row that starts above the bottom is drawn even if it crosses it.
        for (int index = MenuRenderer.getScrollTop(); rowY < bottom && index < MenuRenderer.getItemCount(); ++index) {
            // The labels of the rows start at items[5].
            final short label = MainMenu.items[index + 5];
            final int textY = rowY + 3;
            if (index == MenuRenderer.getSelectedIndex()) {
                MenuRenderer.drawRowBackground(x, rowY, width, rowHeight, bottom, 63, index);
                // The selected label scrolls in slot row + 1, where row counts the visible rows
                // from 0.
                GameController.drawScrollingTextId(row + 1, label, 0, x + 3, textY, textWidth, 17);
            }
            else {
                GameController.drawClippedTextId(label, x + 3, textY, textWidth);
            }
            if (values) {
                final CompactText value = GameController.nextScratch();
                // Values are shown from 1, so a stored 0 reads 1; the number goes into value, the
                // scratch text just taken.
                GameController.appendNumber(GameProgress.scoreTable.getAttribute(0, lookAttributes[index]) + 1);
                GameController.drawText(value, 0, x + width - 3, textY, 24);
            }
            rowY += rowHeight;
            ++row;
            MenuRenderer.drawSeparator(x, rowY, width);
        }
    }

    /**
     * Layout type 30, the name entry row: a framed box with the name centred and the letter being
     * edited marked. Returns the row height, also when only measuring.
     */
    public static int drawNameEntry(final boolean measure, final int x, final int y, final int width) {
        final int height = MenuRenderer.itemHeight + 8;
        if (!measure) {
            MenuRenderer.drawBorder(x, y, width, height);
            // Example: a width of 200 and a name 80 wide put the text at x + 60.
            final int textX = x + (width - GameController.textWidth(nameText, 0) >> 1);
            // The mark's place is the width of the letters before it, its size that of the letter.
            final CompactText part = GameController.nextScratch();
            // Holds the letters before column; for column 0 it is empty and the mark starts at
            // textX.
            part.setLength(column);
            for (int i = 0; i < column; ++i) {
                part.setChar(i, nameText.charAt(i));
            }
            final int markX = textX + GameController.textWidth(part, 0);
            part.setLength(1);
            // column must stay below the name's length.
            part.setChar(0, nameText.charAt(column));
            AnimData.setPaletteColor(1);
            // Filled before the name is drawn, so the letter shows over the mark.
            GameController.fillRect(markX, y + 3, GameController.textWidth(part, 0), height - 6);
            GameController.drawText(nameText, 0, textX, y + 4, 20);
        }
        return height;
    }
}
