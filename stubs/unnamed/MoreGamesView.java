package unnamed;

/**
 * A plain stand-in for the more-games view, which is an outside cross-promotion service. It
 * shows the entries of the "moregames" resource as a list: up and down move the selection, and
 * the soft keys or clear close the view.
 *
 * "moregames" layout: u8 entry count, then the entries, each ISO-8859-1 text ending with a
 * newline (10). Bytes after the last entry are ignored.
 */
public final class MoreGamesView {
    private static final int MARGIN = 8;

    private int width;
    private int height;
    private Object[] fonts;
    private CompactText[] entries = new CompactText[0];
    private int selected;
    private int top;
    private boolean closed = true;

    public MoreGamesView(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Slot 0 is the font of the entries, slot 2 the font of the selected entry.
     */
    public final void setFonts(Object[] fonts) {
        this.fonts = fonts;
    }

    /**
     * Reads the entries; null data gives none. Each entry points into data.
     */
    public final void setData(byte[] data) {
        if (data == null || data.length == 0) {
            entries = new CompactText[0];
            return;
        }
        entries = new CompactText[data[0] & 0xff];
        int start = 1;
        for (int i = 0; i < entries.length; i++) {
            int end = start;
            while (data[end] != 10) {
                end++;
            }
            CompactText entry = entries[i] = new CompactText();
            entry.data = data;
            entry.offset = start;
            entry.length = (short) (end - start);
            entry.mode = 1;
            start = end + 1;
        }
    }

    /**
     * True while the view is open.
     */
    public final boolean isOpen() {
        return !closed;
    }

    /**
     * Opens the view; the stand-in has one page, the list, whatever page is asked for.
     */
    public final void open(String page) {
        selected = 0;
        top = 0;
        closed = false;
    }

    /**
     * Per frame: scrolls the list so that the selected entry is in view.
     */
    public final void update() {
        int rows = rows();
        if (selected < top) {
            top = selected;
        } else if (selected >= top + rows) {
            top = selected - rows + 1;
        }
    }

    /**
     * True when the data has been read and holds at least one entry.
     */
    public final boolean hasContent() {
        return entries.length > 0;
    }

    public final void paint(Painter painter) {
        int rowHeight = rowHeight();
        painter.setColor(0xffffff);
        painter.fillRect(0, 0, width, height);
        int y = MARGIN;
        for (int i = top; i < entries.length && i < top + rows(); i++) {
            if (i == selected) {
                painter.setColor(0x000080);
                painter.fillRect(MARGIN, y, width - 2 * MARGIN, rowHeight);
                painter.setColor(0xffffff);
                Toolkit.setFont(fonts[2]);
            } else {
                painter.setColor(0);
                Toolkit.setFont(fonts[0]);
            }
            Toolkit.drawString(entries[i], width >> 1, y, 17);
            y += rowHeight;
        }
    }

    /**
     * gameKey is a game-key bit: 1 up, 2 down, 32 and 64 the soft keys, 524288 clear. Returns 1
     * when the view changed.
     */
    public final byte handleKey(int gameKey) {
        if (gameKey == 1 && selected > 0) {
            selected--;
            return 1;
        }
        if (gameKey == 2 && selected < entries.length - 1) {
            selected++;
            return 1;
        }
        if (gameKey == 32 || gameKey == 64 || gameKey == 524288) {
            closed = true;
            return 1;
        }
        return 0;
    }

    private int rowHeight() {
        Toolkit.setFont(fonts[0]);
        int h = Toolkit.getLineHeight();
        Toolkit.setFont(fonts[2]);
        return Math.max(h, Toolkit.getLineHeight());
    }

    private int rows() {
        return (height - 2 * MARGIN) / rowHeight();
    }
}
