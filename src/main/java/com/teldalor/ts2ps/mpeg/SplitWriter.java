package com.teldalor.ts2ps.mpeg;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes a program stream to a file and goes on in a new file, movie.mpg, movie_2.mpg,
 * movie_3.mpg and so on, at the first pack header once a part holds partLimit bytes.
 */
public class SplitWriter {
    // 1 GiB, the size of a DVD video file
    static long partLimit = 1L << 30;

    // a later part's name: the first part's name, then _number before the extension
    private static final Pattern PART_NAME = Pattern.compile("(.*?)(?:_(\\d+))?(\\.[^./\\\\]*)?");

    private final String path;
    private final PackStreamWriter writer;
    private final OutputStream out;
    private final boolean firstPart;
    private long written;

    public SplitWriter(String path, PackStreamWriter writer, OutputStream out) {
        this.path = path;
        this.writer = writer;
        this.out = out;
        // the caller opens the first part before any packet; later parts are opened by write
        this.firstPart = writer.needsInit;
    }

    public void write(byte[] bytes, int offset, int size) throws IOException {
        // A split happens only when a write begins with a pack header, so a part may run past
        // partLimit until the next pack. size >= 4 covers the id byte read at offset+3.
        if (written >= partLimit && size >= 4 && PesUtil.findStartCode(bytes, offset) == 0
                && PesUtil.readStreamId(bytes, offset) == 0xba) {
            // finish restores the writer's packHeader, which may be the array being written
            byte[] pending = Arrays.copyOfRange(bytes, offset, offset + size);
            writer.finish();
            // the next part goes on with this part's streams and clock, and its pack is reserved here
            writer.needsInit = false;

            Matcher name = PART_NAME.matcher(path);
            // Every group is optional and group 1 is lazy, so this always matches; it must run
            // before group() is called.
            name.matches();
            String extension = name.group(3) == null ? "" : name.group(3);
            // The first part always gets _2, even when its name already ends in a number:
            // movie_2.mpg gives movie_2_2.mpg. A later part named movie_2.mpg continues with
            // movie_3.mpg.
            String next = firstPart || name.group(2) == null
                    ? path.substring(0, path.length() - extension.length()) + "_2" + extension
                    : name.group(1) + "_" + (Integer.parseInt(name.group(2)) + 1) + extension;
            writer.open(new FileOutputStream(next), next);

            // reserve the part's first 2048-byte pack for finish, as processPacket does
            writer.writeInitialHeaders();
            writer.writeBytes(new byte[2010]);
            writer.writeBytes(pending);
            return;
        }
        // Below the limit, or when the write does not start with a pack header, bytes go straight
        // through and count toward the part size.
        out.write(bytes, offset, size);
        written += size;
    }
}
