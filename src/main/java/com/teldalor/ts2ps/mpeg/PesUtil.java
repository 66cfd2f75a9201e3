package com.teldalor.ts2ps.mpeg;

/**
 * Reads and changes the fields of a PES packet that starts at offset in a buffer.
 */
public class PesUtil {

    /**
     * Returns 0 when a start code prefix 00 00 01 stands at pos. Otherwise returns minus the
     * number of bytes a scan may skip before the next prefix can start.
     */
    public static int findStartCode(byte[] buf, int pos) {
        // A byte above 1 at pos+2 rules out a prefix at pos, pos+1 or pos+2, so three bytes can be
        // skipped. The bytes buf[pos] to buf[pos+2] must exist.
        if ((buf[pos + 2] & 0xff) > 1) {
            return -3;
        }
        // A nonzero byte at pos+1 rules out a prefix at pos or pos+1.
        if (buf[pos + 1] != 0) {
            return -2;
        }
        if (buf[pos] != 0 || buf[pos + 2] != 1) {
            return -1;
        }
        return 0;
    }

    public static int readStreamId(byte[] buf, int pos) {
        return buf[pos + 3] & 0xff;
    }

    public static void writeStreamId(byte[] buf, int offset, int id) {
        buf[offset + 3] = (byte) id;
    }

    public static int readPesLength(byte[] buf, int offset) {
        return ((buf[offset + 4] & 0xff) << 8) | (buf[offset + 5] & 0xff);
    }

    public static void writePesLength(byte[] buf, int offset, int length) {
        // This is a two-byte big-endian write, so lengths above 0xffff lose their high bits.
        writeTimestamp(buf, offset + 4, 2, false, length);
    }

    public static int readHeaderLength(byte[] buf, int offset) {
        return buf[offset + 8] & 0xff;
    }

    public static boolean clearPtsFlag(byte[] buf, int offset) {
        return clearFlag(buf, offset, 0x80);
    }

    public static boolean clearDtsFlag(byte[] buf, int offset) {
        return clearFlag(buf, offset, 0x40);
    }

    private static boolean clearFlag(byte[] buf, int offset, int flag) {
        // Works in place on the flags byte at offset 7 and reports whether the flag was set before
        // clearing.
        boolean set = (buf[offset + 7] & flag) != 0;
        buf[offset + 7] &= ~flag;
        return set;
    }

    /**
     * With timestamp true, reads the 33-bit time of the five-byte PTS form at pos, marker bits
     * left out. Otherwise reads those five bytes as a big-endian number.
     */
    public static long readPts(byte[] buf, int pos, boolean timestamp) {
        long value = 0;
        for (int i = 0; i < 5; i++) {
            value = (value << 8) | (buf[pos + i] & 0xff);
        }
        if (!timestamp) {
            return value;
        }
        // Pulls the three PTS bit groups (32..30, 29..15, 14..0) back together past the marker
        // bits.
        return ((value >>> 3) & (7L << 30)) | ((value >>> 2) & (0x7fffL << 15))
                | ((value >>> 1) & 0x7fffL);
    }

    /**
     * With timestamp false, writes value as a big-endian number of size bytes at offset. With
     * true, writes it in the five-byte PTS form.
     */
    public static void writeTimestamp(byte[] buf, int offset, int size, boolean timestamp,
                                      long value) {
        if (timestamp) {
            // 0x2100010001 supplies the '0010' PTS-only prefix and the three marker bits, so 90000
            // becomes 21 00 05 BF 21. The size argument is ignored here.
            value = 0x2100010001L | ((value << 3) & (7L << 33)) | ((value << 2) & (0x7fffL << 17))
                    | ((value << 1) & (0x7fffL << 1));
            size = 5;
        }
        // The lowest byte is written last, and bits above size bytes are dropped.
        for (int i = size - 1; i >= 0; i--) {
            buf[offset + i] = (byte) value;
            value >>>= 8;
        }
    }

    public static void writeByteAt(byte[] buf, int offset, int pos, int extra, int value) {
        buf[offset + pos + extra] = (byte) value;
    }

    /**
     * Cuts the payload of a stream's first packet so that it begins at the stream's first entry
     * point: a sequence header for video (kind 3), a frame sync for MPEG audio (kind 2). The
     * bytes from there move up to right after the PES header and PES_packet_length shrinks by
     * what was cut. Returns false when there is no entry point. Other kinds keep their payload.
     */
    public static boolean cutToStartCode(byte[] buf, int offset, int kind) {
        if (kind != 2 && kind != 3) {
            return true;
        }
        // The first payload byte comes after the 9 fixed header bytes plus the header data length.
        int start = offset + 9 + readHeaderLength(buf, offset);
        // This is one past the last byte, since the length counts from offset 6.
        int end = offset + 6 + readPesLength(buf, offset);
        // Video must be able to read the id byte at pos+3, and audio the byte at pos+1.
        for (int pos = start; pos + (kind == 3 ? 3 : 1) < end; pos++) {
            // Audio sync is 0xFF followed by a byte with its top three bits set.
            if (kind == 3 ? findStartCode(buf, pos) == 0 && readStreamId(buf, pos) == 0xb3
                    : (buf[pos] & 0xff) == 0xff && (buf[pos + 1] & 0xe0) == 0xe0) {
                System.arraycopy(buf, pos, buf, start, end - pos);
                // For example, a packet with one stray byte before the sequence header goes from
                // length 25 to 24. Bytes past the new end stay in buf.
                writePesLength(buf, offset, readPesLength(buf, offset) - (pos - start));
                return true;
            }
        }
        return false;
    }
}
