/*
 * Stores text as units in a slice of a byte array (data from offset, length units). The low seven
 * bits of mode choose the layout: 0 keeps each unit as a big-endian byte pair, and any other value
 * keeps one byte per unit. In the one-byte layout, values above 127 pass through
 * Platform.encodeChar on write and Platform.decodeChar on read. The sign bit of mode marks the
 * text writable, and append, setChar and setLength do nothing without it. copyUnits moves units
 * between layouts for append, expand and copy, while expand fills backslash escapes from part
 * texts into a new object whose writable bit is clear.
 */
package unnamed;

public final class CompactText {
	byte[] data;
	/**
	 * Start of the text inside data, in bytes.
	 */
	int offset;
	/**
	 * Count of units, not bytes.
	 */
	short length;
	byte mode;

    /**
     * Copies count units from src into dst in dst's layout and returns the number of bytes
     * written, which callers add to their write position.
     */
    private static int copyUnits(byte[] src, int srcOff, byte[] dst, int dstOff, short count, int srcMode, int dstMode) {
        // byteCount is the byte length in the destination layout, so 5 units give 10 bytes in mode 0 and 5
        // bytes otherwise.
        int byteCount = dstMode == 0 ? count << 1 : count;
        // A one-byte source going into mode 0 is widened unit by unit, with bytes above 127
        // decoded first. Equal modes, and mode 1 into another one-byte mode, are copied as raw
        // bytes.
        if(srcMode != dstMode && (srcMode != 1 || dstMode == 0)) {
            for(int k = srcOff; k < srcOff + count; k++) {
                short unit;
                if((unit = (short) (src[k] & 0xff)) > 127) unit = Platform.decodeChar(unit);
                dst[dstOff++] = (byte) (unit >> 8);
                dst[dstOff++] = (byte) unit;
            }
        } else {
            System.arraycopy(src, srcOff, dst, dstOff, byteCount);
        }
        return byteCount;
    }

	public CompactText() {
	}

	/**
	 * Stores each character's low byte only, in mode 1 with no writable flag set, so append and
	 * setChar will ignore this instance.
	 */
	public CompactText(String s) {
		this.mode = 1;
		this.offset = 0;
		this.length = (short) s.length();
		this.data = new byte[this.length];
        for(int i = 0; i < this.length; i++) {
            // Characters above 255 lose their high byte; U+0141 is stored as 0x41.
            this.data[i] = (byte) s.charAt(i);
        }
	}

	/**
	 * Capacity is in units: 10 gives 20 bytes, since the low bits of -128 select the two-byte
	 * layout. The sign bit makes this instance writable.
	 */
	public CompactText(int capacity) {
		this.mode = -128;
		this.data = new byte[capacity << 1];
		this.offset = 0;
		this.length = 0;
	}

	/**
	 * mode is a byte, so this holds exactly when it is negative, which means the 0x80 bit is set.
	 */
	private boolean isWritable() { if((this.mode & ~0x7f) != 0) return true; else return false; }

    /**
     * Writes other's units right after this text's last unit, in this object's layout, and returns
     * this. It is accepted only when the modes match, other is mode 1, or this is mode 0. data is
     * never grown, so the total length must fit the capacity.
     */
    public final CompactText append(CompactText other) {
        if(!isWritable()) return this;
        byte selfMode = (byte) (this.mode & 0x7f);
        byte otherMode;
        if((otherMode = (byte) (other.mode & 0x7f)) != selfMode && otherMode != 1 && selfMode != 0) return this;
        int off = this.offset;
        // end is the current end in bytes, so the copy lands right after the existing units.
        int end = selfMode == 0 ? this.length << 1 : this.length;
        copyUnits(other.data, other.offset, this.data, off + end, other.length, otherMode, selfMode);
        this.length += other.length;
        return this;
    }

    /**
     * Writes unit i in the current layout without comparing i to length. Mode 0 stores all 16
     * bits; the other modes encode characters above 127 and keep only the low byte.
     */
    public final void setChar(int i, char c) {
        if(!isWritable()) return;
        byte curMode = (byte) (this.mode & 0x7f);
        short unit;
        if((unit = (short) c) > 127 && curMode != 0) unit = Platform.encodeChar(unit);
        int idx = this.offset + (curMode == 0 ? i << 1 : i);
        if(curMode == 0) this.data[idx++] = (byte) (unit >> 8);
        this.data[idx] = (byte) unit;
    }

    /**
     * Reverses setChar: readUnit gives the raw unit, and one-byte values above 127 are decoded.
     */
    public final char charAt(int i) {
        short unit;
        if((unit = readUnit(i)) > 127 && (this.mode & 0x7f) != 0) return (char) Platform.decodeChar(unit);
        else return (char) unit;
    }

    /**
     * Returns the stored unit undecoded, which is what expand compares against 92.
     */
    final short readUnit(int i) {
        if((this.mode & 0x7f) == 0) {
            int idx = this.offset + (i << 1);
            return (short) ((this.data[idx] & 0xff) << 8 | this.data[idx + 1] & 0xff);
        } else {
            return (short) (this.data[this.offset + i] & 0xff);
        }
    }


    /**
     * Returns a new text in which a backslash plus a unit from 48 to 90 is replaced by parts[unit
     * - 48]. A doubled backslash gives one backslash, and a backslash before anything else stays
     * as written. Every index used must name a non-null entry of parts.
     */
    public final CompactText expand(CompactText[] parts) {
        byte selfMode = (byte) (this.mode & 0x7f);
        CompactText result;
        (result = new CompactText()).mode = selfMode;
        result.offset = 0;

        int total = 0;
        for(int p = 0; p < parts.length; p++) {
            if(parts[p] != null) {
                // The presize assumes each part replaces one two-unit escape; the buffer grows on
                // demand and is trimmed at the end when the guess is off.
                total += parts[p].length - 2;
                byte partMode;
                // A part in another layout, unless it is mode 1, forces the two-byte layout so
                // that every unit fits.
                if((partMode = (byte) (parts[p].mode & 0x7f)) != result.mode && partMode != 1) result.mode = 0;
            }
        }
        int shift = result.mode == 0 ? 1 : 0;
        if(total < 0) total = 0;
        result.data = new byte[total + this.length << shift];

        // Example: template A\0B with part xy, both mode 1: A is copied at the backslash, then xy
        // for index 0, then the tail B, giving AxyB of length 4.
        int written = 0;
        int segStart = 0;
        int unitShift = selfMode == 0 ? 1 : 0;
        for(int pos = 0; pos < this.length; pos++) {
            int at = this.offset + (pos << unitShift);
            short unit;
            if(selfMode == 0) unit = (short) ((this.data[at] & 0xff) << 8 | this.data[at + 1] & 0xff);
            else unit = (short) (this.data[at] & 0xff);

            if(unit == 92) {  // '\\'
                short segLen = (short) (pos - segStart);
                if(written + (segLen << shift) > result.data.length) {
                    byte[] grown = new byte[written + (segLen << shift)];
                    System.arraycopy(result.data, 0, grown, 0, written);
                    result.data = grown;
                }
                written += copyUnits(this.data, this.offset + (segStart << unitShift), result.data, written, segLen, selfMode, result.mode);

                // segStart now points at the backslash, so an unrecognized escape keeps it; pos
                // moves on to the following unit.
                segStart = pos++;
                if(pos < this.length) {
                    int next = at + (1 << unitShift);
                    short nextUnit;
                    if(selfMode == 0) nextUnit = (short) ((this.data[next] & 0xff) << 8 | this.data[next + 1] & 0xff);
                    else nextUnit = (short) (this.data[next] & 0xff);

                    // Starting the next segment at the second backslash emits it once, and the
                    // loop step skips it as an escape.
                    if(nextUnit == 92) {
                        segStart = pos;
                    } else if(nextUnit >= 48 && nextUnit <= 90) {
                        int partIdx = nextUnit - 48;
                        if(written + (parts[partIdx].length << shift) > result.data.length) {
                            byte[] grown = new byte[written + (parts[partIdx].length << shift)];
                            System.arraycopy(result.data, 0, grown, 0, written);
                            result.data = grown;
                        }
                        written += copyUnits(parts[partIdx].data, parts[partIdx].offset, result.data, written,
                            parts[partIdx].length, (byte) (parts[partIdx].mode & 0x7f), result.mode);
                        // Skips both the backslash and the index unit.
                        segStart = pos + 1;
                    }
                }
            }
        }

        short tail = (short) (this.length - segStart);
        if(written + (tail << shift) > result.data.length) {
            byte[] grown = new byte[written + (tail << shift)];
            System.arraycopy(result.data, 0, grown, 0, written);
            result.data = grown;
        }
        int end;
        // Trims the array when the parts turned out shorter than the presize assumed.
        if((end = written + copyUnits(this.data, this.offset + (segStart << unitShift), result.data, written, tail, selfMode, result.mode)) < result.data.length) {
            byte[] grown = new byte[end];
            System.arraycopy(result.data, 0, grown, 0, end);
            result.data = grown;
        }
        // Converts bytes back to units.
        result.length = (short) (end >> shift);
        return result;
    }

    public final String toString() {
        StringBuffer buffer = new StringBuffer(this.length);
        for(int i = 0; i < this.length; i++) buffer.append(charAt(i));
        return buffer.toString();
    }

    /**
     * Appending an empty mode-1 text leaves the mode unchanged. The result is a unit-for-unit
     * duplicate in this layout, with the writable bit cleared.
     */
    public final CompactText copy() {
        CompactText empty = new CompactText("");
        byte selfMode = (byte) (this.mode & 0x7f);
        byte emptyMode = (byte) (empty.mode & 0x7f);
        CompactText result;
        (result = new CompactText()).length = (short) (this.length + empty.length);
        result.offset = 0;
        if(selfMode != emptyMode && emptyMode != 1) result.mode = 0;
        else result.mode = selfMode;

        result.data = new byte[result.mode == 0 ? result.length << 1 : result.length];
        int written = copyUnits(this.data, this.offset, result.data, 0, this.length, selfMode, result.mode);
        copyUnits(empty.data, empty.offset, result.data, written, empty.length, emptyMode, result.mode);
        return result;
    }

    public final int length() {
        return this.length;
    }

    public final int getMode() {
        return this.mode & 0x7f;
    }

    /**
     * Treats this text as a template filled from s and returns a new object.
     */
    public final CompactText expand(String s) {
        // s goes through CompactText(String), so only its low bytes survive, and it becomes part
        // 0, which fills \0 escapes.
        return expand(new CompactText[] { new CompactText(s) });
    }

    public final CompactText expand(CompactText other) {
        return expand(new CompactText[] { other });
    }

    /**
     * Only the count changes and data is left as it is, so growing re-exposes whatever units were
     * written there before.
     */
    public final void setLength(int newLength) {
        if(!isWritable()) return;
        this.length = (short) newLength;
    }
}
