import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Build step: packs the game's resources into /head.bfc and /0.bfc, the index and bank that
 * GameController.openResourceIndex and seekResource read.
 *
 * Usage: java -cp CLASSPATH ResourcePack.java DATA_DIR OUT_DIR (CLASSPATH holds the compiled game).
 *
 * Every DATA_DIR/NAME.txt becomes the entry NAME. Source format: '#' starts a comment; a width
 * word s8, s16, s24, s32 or s64 sets the byte width of the numbers that follow (big-endian,
 * default s8); numbers are decimal or 0x hex; "text" writes ISO-8859-1 bytes (escapes \" \\ \n);
 * "repeat N" ... "end" repeats the enclosed tokens N times.
 * Every image the game names (GameController.assetFiles and the font sheets) with no source gets
 * a blank placeholder PNG: tilesets 64x128 in one opaque grey, the rest 16x16 transparent.
 *
 * head.bfc: u16 count, then per entry u16 key, u8 flag, u24 offset, u8 bank, u24 size; the key is
 * the CRC-16 (poly 0x1021, init 0xFFFF) of the name's UTF-16BE bytes, as GameController.hashName.
 */
public class ResourcePack {
    public static void main(String[] args) throws Exception {
        File dataDir = new File(args[0]);
        File outDir = new File(args[1]);
        // Sorted by name, so the index and the bank come out in the same order on every build.
        TreeMap<String, byte[]> entries = new TreeMap<>();
        for (File f : dataDir.listFiles()) {
            String name = f.getName();
            if (name.endsWith(".txt")) {
                // ISO-8859-1 turns every byte into one char, so quoted text is written back as the
                // same bytes; "NAME.txt" gives the entry NAME.
                entries.put(name.substring(0, name.length() - 4), assemble(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1)));
            }
        }
        // The game's classes must be on the classpath; the name tables are read by reflection, and
        // setAccessible lets a private field be read.
        Class<?> gc = Class.forName("unnamed.GameController");
        List<String> images = new ArrayList<>();
        for (String field : new String[] {"assetFiles", "fontImageFiles"}) {
            java.lang.reflect.Field fd = gc.getDeclaredField(field);
            fd.setAccessible(true);
            // get(null) works because the fields are static; only names ending in .png get
            // placeholders.
            for (String name : (String[]) fd.get(null)) {
                if (name.endsWith(".png")) {
                    images.add(name);
                }
            }
        }
        for (String name : images) {
            // A source file always wins over a placeholder of the same name.
            if (!entries.containsKey(name)) {
                entries.put(name, name.startsWith("tileset_") ? png(64, 128, false) : png(16, 16, true));
            }
        }
        ByteArrayOutputStream bank = new ByteArrayOutputStream();
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(index);
        // u16 count: more than 65535 entries would wrap.
        head.writeShort(entries.size());
        for (String name : entries.keySet()) {
            byte[] data = entries.get(name);
            head.writeShort(hashName(name));
            // Flag and bank are always 0: every entry lies in 0.bfc.
            head.writeByte(0);
            // The offset is the bank's length before this entry, so the entries lie back to back
            // in name order.
            writeU24(head, bank.size());
            head.writeByte(0);
            writeU24(head, data.length);
            bank.write(data);
        }
        outDir.mkdirs();
        write(new File(outDir, "head.bfc"), index.toByteArray());
        write(new File(outDir, "0.bfc"), bank.toByteArray());
    }

    static void write(File f, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    /**
     * Low 24 bits, big-endian: 0x012345 gives 01 23 45; any higher bits are dropped.
     */
    static void writeU24(DataOutputStream out, int v) throws IOException {
        out.writeByte(v >> 16);
        out.writeShort(v);
    }

    static int hashName(String name) {
        int crc = 0xFFFF;
        // Two bytes per char, high byte first; for a plain ASCII name every other byte is 0.
        for (byte b : name.getBytes(StandardCharsets.UTF_16BE)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            // The shifts push bits above bit 15; masking after each byte keeps the CRC within 16
            // bits.
            crc &= 0xFFFF;
        }
        return crc;
    }

    /** Turns the text source into bytes. */
    static byte[] assemble(String src) {
        // A quoted token keeps its opening quote as a marker for emit and loses the closing one; a
        // quote that is never closed runs past the end and throws.
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < src.length()) {
            char c = src.charAt(i);
            // The newline that ends the comment is then skipped as whitespace.
            if (c == '#') {
                while (i < src.length() && src.charAt(i) != '\n') i++;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                StringBuilder s = new StringBuilder("\"");
                for (i++; src.charAt(i) != '"'; i++) {
                    char d = src.charAt(i);
                    // Only \n is translated; any other escaped char, such as \" or \\, is taken as
                    // it stands.
                    if (d == '\\') {
                        d = src.charAt(++i);
                        if (d == 'n') d = '\n';
                    }
                    s.append(d);
                }
                i++;
                tokens.add(s.toString());
            } else {
                // A '#' or '"' inside a word starts neither a comment nor a string.
                int start = i;
                while (i < src.length() && !Character.isWhitespace(src.charAt(i))) i++;
                tokens.add(src.substring(start, i));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The width starts at one byte (s8) and is shared by every level, so a width word inside a
        // repeat still holds after its end.
        emit(tokens, 0, tokens.size(), new int[] {1}, out);
        return out.toByteArray();
    }

    /**
     * Returns the index just after the "end" that closes this level, or to.
     */
    static int emit(List<String> tokens, int from, int to, int[] width, ByteArrayOutputStream out) {
        int i = from;
        while (i < to) {
            String t = tokens.get(i++);
            if (t.equals("end")) {
                return i;
            } else if (t.equals("repeat")) {
                int n = Integer.decode(tokens.get(i++));
                int next = i;
                // The body is emitted at least once, even for a count of 0 or less, to find where
                // it ends; that pass is thrown away, but width words inside it still take effect.
                for (int k = 0; k < Math.max(n, 1); k++) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    next = emit(tokens, i, to, width, body);
                    if (n > 0) out.write(body.toByteArray(), 0, body.size());
                }
                i = next;
            } else if (t.matches("s(8|16|24|32|64)")) {
                width[0] = Integer.parseInt(t.substring(1)) / 8;
            } else if (t.startsWith("\"")) {
                byte[] b = t.substring(1).getBytes(StandardCharsets.ISO_8859_1);
                out.write(b, 0, b.length);
            } else {
                // Only the low width bytes are written, big-endian: s16 -1 gives FF FF, s8 300
                // gives 2C.
                long v = t.startsWith("-") ? -Long.decode(t.substring(1)) : Long.decode(t);
                for (int k = width[0] - 1; k >= 0; k--) {
                    out.write((int) (v >> (8 * k)));
                }
            }
        }
        return i;
    }

    /** A blank 8-bit indexed PNG with one palette entry, opaque grey or transparent. */
    static byte[] png(int w, int h, boolean transparent) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The PNG file signature.
        out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        // Bit depth 8, colour type 3 (palette), then compression, filter and interlace method 0.
        d.write(new byte[] {8, 3, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "PLTE", new byte[] {(byte) 128, (byte) 128, (byte) 128});
        if (transparent) {
            // Alpha 0 for palette index 0 makes every pixel transparent.
            chunk(out, "tRNS", new byte[] {0});
        }
        // Each row is a filter byte 0 and w palette indexes 0: a 64x128 tileset is 65 * 128 = 8320
        // bytes.
        byte[] raw = new byte[(w + 1) * h];
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        // A single deflate call is made, so this buffer must hold the whole zlib stream; zeros
        // compress far below raw.length.
        byte[] buf = new byte[raw.length + 64];
        int n = deflater.deflate(buf);
        byte[] idat = new byte[n];
        System.arraycopy(buf, 0, idat, 0, n);
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * The length counts the data only; the CRC covers the type and the data, not the length.
     */
    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
