package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Text, fonts, images and records on the platform. Text is drawn and measured with the
 * platform's lcdui Font; the glyph sheets are not used.
 *
 * Data read here (all bytes, big-endian):
 * - "fntN.rff", a font: u8 face, u8 style, u8 size (the lcdui Font constants), s24 text colour
 *   0xRRGGBB. 6 bytes.
 * - "hdr": u8 language count.
 * - "stringsN", the string table of language N (packed entry): the texts one after another,
 *   each ending with a newline (10), ISO-8859-1 with one byte per unit; text id k is the k-th
 *   text. A backslash and a digit is a marker that the code fills in, '|' a forced line break.
 */
public final class Toolkit {
    /** A font object: the platform font and the colour its text is drawn in. */
    private static final class TextFont {
        Font font;
        int color;
    }

    private static Font font;
    private static int color;
    private static int textMode = 1;
    private static int savedMode = 1;
    private static byte[] strings;
    private static int[] starts;
    private static CompactText[] systemStrings;
    private static char[] chars = new char[64];

    /**
     * The sheet is not used: the font data names the platform font.
     */
    public static Object createFont(BitmapImage sheet, byte[] rff) {
        TextFont f = new TextFont();
        // The bytes go straight to Font.getFont, which throws IllegalArgumentException on values
        // it does not know.
        f.font = Font.getFont(rff[0], rff[1], rff[2]);
        // Masking keeps bytes of 0x80 and above from sign-extending, so bytes FF 80 00 give
        // 0xFF8000.
        f.color = (rff[3] & 0xff) << 16 | (rff[4] & 0xff) << 8 | rff[5] & 0xff;
        return f;
    }

    /**
     * Null selects the platform's default font, drawn in black.
     */
    public static void setFont(Object f) {
        if (f == null) {
            font = Font.getDefaultFont();
            color = 0;
        } else {
            font = ((TextFont) f).font;
            color = ((TextFont) f).color;
        }
    }

    public static int getLineHeight() {
        return font.getHeight();
    }

    public static int getBaseline() {
        return font.getBaselinePosition();
    }

    public static int getDescent() {
        return font.getHeight() - font.getBaselinePosition();
    }

    public static int getTextWidth(CompactText text) {
        int n = toChars(text);
        return font.charsWidth(chars, 0, n);
    }

    /**
     * Mode 1 is game text, drawn in the colour of the font. Mode 2 is the more-games view's text,
     * drawn in the colour the view has set on the painter.
     */
    public static void setTextMode(int mode) {
        // Only one mode is saved, so nested sets lose the outer one. Reset returns to the mode
        // before the last set.
        savedMode = textMode;
        textMode = mode;
    }

    public static void resetTextMode() {
        textMode = savedMode;
    }

    public static void drawString(CompactText text, int x, int y, int anchor) {
        int n = toChars(text);
        Graphics g = GameController.graphics.graphics;
        // The painter's colour is put back afterwards, so a colour a view set for mode 2 survives.
        int old = g.getColor();
        if (textMode == 1) {
            g.setColor(color);
        }
        g.setFont(font);
        g.drawChars(chars, 0, n, x, y, anchor);
        g.setColor(old);
    }

    /**
     * Breaks t into lines no wider than width, at spaces where it can and inside a word
     * otherwise; brk forces a break. lines[0] is the line count and lines[1..n] the index of the
     * first unit of each line. lines is reused when it is big enough.
     */
    public static short[] wrapText(CompactText text, short[] lines, int width, short breakChar) {
        int len = toChars(text);
        if (lines == null) {
            lines = new short[16];
        }
        int n = 0;
        int start = 0;
        boolean more = true;
        while (more) {
            // lines[0] holds the count, so lines start at 1. The array doubles (16 to 32) when
            // line n reaches its end.
            if (++n >= lines.length) {
                short[] grown = new short[lines.length << 1];
                System.arraycopy(lines, 0, grown, 0, lines.length);
                lines = grown;
            }
            // This is stored before scanning, so an empty text still yields one line starting at
            // 0.
            lines[n] = (short) start;
            int i = start;
            int space = -1;
            int w = 0;
            int next = len;
            more = false;
            for (; i < len; i++) {
                char c = chars[i];
                // A forced break keeps more set even when it is the last unit, so it gives an
                // empty final line.
                if (c == breakChar) {
                    next = i + 1;
                    more = true;
                    break;
                }
                w += font.charWidth(c);
                // i > start keeps at least one unit per line, even one wider than width, so the
                // loop always advances.
                if (w > width && i > start) {
                    // On a space, break after it; else after the last space past the line start;
                    // else before this unit, inside the word.
                    if (c == ' ') {
                        next = i + 1;
                    } else if (space > start) {
                        next = space + 1;
                    } else {
                        next = i;
                    }
                    // This gives no empty trailing line when the break falls at the end of the
                    // text.
                    more = next < len;
                    break;
                }
                if (c == ' ') {
                    space = i;
                }
            }
            start = next;
        }
        // Count and starts are stored as shorts, so they hold values up to 32767 only.
        lines[0] = (short) n;
        return lines;
    }

    /**
     * Draws lines first..first+count-1 of a text wrapped by wrapText, one line height apart
     * from y. A line ends where the next one starts, less the space or break between them.
     */
    public static void drawLines(CompactText text, short[] lines, int first, int count, int x, int y, int anchor) {
        int len = toChars(text);
        Graphics g = GameController.graphics.graphics;
        int old = g.getColor();
        if (textMode == 1) {
            g.setColor(color);
        }
        g.setFont(font);
        for (int line = first; line < first + count; line++) {
            int start = lines[line];
            int end = line < lines[0] ? lines[line + 1] : len;
            // One trailing space or '|' is dropped from the drawn line.
            if (end > start && (chars[end - 1] == ' ' || chars[end - 1] == '|')) {
                end--;
            }
            g.drawChars(chars, start, end - start, x, y, anchor);
            y += font.getHeight();
        }
        g.setColor(old);
    }

    /**
     * Points buf (a new text if null) at text id of the current language, without copying.
     */
    public static CompactText loadString(int id, CompactText buf) {
        if (buf == null) {
            buf = new CompactText();
        }
        // Buffers share the table, so those loaded before a setLanguage keep the old one.
        buf.data = strings;
        buf.offset = starts[id];
        // Next start less one drops the newline: starts {0, 3, 6} give id 1 offset 3, length 2. id
        // must be below the text count.
        buf.length = (short) (starts[id + 1] - starts[id] - 1);
        buf.mode = 1;
        return buf;
    }

    /**
     * The texts of ids -2..3, the same in every language: each reads its id.
     */
    public static Object getSystemStrings() {
        if (systemStrings == null) {
            systemStrings = new CompactText[6];
            for (int i = 0; i < 6; i++) {
                // Index i holds id i - 2 in decimal: index 0 reads "-2", index 5 reads "3".
                systemStrings[i] = new CompactText(Integer.toString(i - 2));
            }
        }
        return systemStrings;
    }

    public static void loadSystemString(Object sys, int id, CompactText buf) {
        // id must lie in -2..3, and buf shares the system text's data.
        CompactText text = ((CompactText[]) sys)[id + 2];
        buf.data = text.data;
        buf.offset = text.offset;
        buf.length = text.length;
        buf.mode = text.mode;
    }

    /**
     * Loads the string table "stringsN" of language N and indexes the start of each text.
     */
    public static void setLanguage(int lang) {
        strings = GameController.loadPacked(new StringBuffer().append("strings").append(lang).toString());
        // The first pass counts newlines to size starts, and starts[0] stays 0. Bytes after the
        // last newline get no id.
        int count = 0;
        for (int i = 0; i < strings.length; i++) {
            if (strings[i] == 10) {
                count++;
            }
        }
        starts = new int[count + 1];
        count = 0;
        for (int i = 0; i < strings.length; i++) {
            if (strings[i] == 10) {
                starts[++count] = i + 1;
            }
        }
    }

    /**
     * Returns the language count.
     */
    public static int parseHeader(byte[] hdr) {
        return hdr[0] & 0xff;
    }

    public static BitmapImage createImage(byte[] data, int offset, int length) {
        BitmapImage image = new BitmapImage();
        image.setImage(Image.createImage(data, offset, length));
        return image;
    }

    /**
     * Keeps data as record 1 of the record store named after key. A failure is thrown unchecked.
     */
    public static void saveRecord(int key, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(Integer.toString(key), true);
            // A new store's first record gets id 1, so later saves overwrite that same record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            // Only the message is kept in the unchecked exception.
            throw new RuntimeException(e.toString());
        } finally {
            close(store);
        }
    }

    /**
     * Returns the bytes saveRecord kept for key, or null if there are none or they cannot be read.
     */
    public static byte[] loadRecord(int key) {
        RecordStore store = null;
        try {
            // With false, a missing store throws and this returns null.
            store = RecordStore.openRecordStore(Integer.toString(key), false);
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
    }

    /**
     * Decodes t into chars and returns its length.
     */
    private static int toChars(CompactText text) {
        int n = text.length();
        // chars grows to the longest text seen and is shared, so its contents hold only until the
        // next decode.
        if (n > chars.length) {
            chars = new char[n];
        }
        for (int i = 0; i < n; i++) {
            chars[i] = text.charAt(i);
        }
        return n;
    }
}
