package com.teldalor.ts2ps.mpeg;

import static com.teldalor.ts2ps.example.Example.pes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackStreamWriterTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    static final PesStream VIDEO = new PesStream(3, 0, 0xe0);
    static final PesStream AUDIO = new PesStream(2, 0, 0xc1);

    // a stray byte, a short sequence header, then the header of an I-picture (coding type 1)
    static byte[] video(long pts) {
        // This has 17 payload bytes, so PES_packet_length is 25.
        return pes(0xe0, pts, 0x12, 0, 0, 1, 0xb3, 0x2d, 0x02, 0x40, 0x23, 0x45, 0, 0, 1, 0, 0, 0x0f, 0xff);
    }

    /** Feeds each packet, copied to offset in a buffer of its own, and returns the file. */
    static byte[] mux(PackStreamWriter writer, OutputStream out, File file, int offset,
            Object... packets) throws IOException {
        writer.open(out, file.getPath());
        writer.setWriteToFile(true);
        for (int i = 0; i < packets.length; i += 2) {
            byte[] packet = (byte[]) packets[i];
            // Copying to offset checks that processPacket reads from offset, not from 0.
            byte[] buffer = new byte[offset + packet.length];
            System.arraycopy(packet, 0, buffer, offset, packet.length);
            writer.processPacket(buffer, offset, (PesStream) packets[i + 1]);
        }
        writer.finish();
        return Files.readAllBytes(file.toPath());
    }

    byte[] mux(File file, int offset, Object... packets) throws IOException {
        return mux(new PackStreamWriter(), new FileOutputStream(file), file, offset, packets);
    }

    byte[] mux(int offset, Object... packets) throws IOException {
        return mux(temp.newFile(), offset, packets);
    }

    /**
     * Reassembles the 33-bit SCR base from the MPEG-2 pack header at p, skipping the marker bits
     * and the extension.
     */
    static long scr(byte[] b, int p) {
        return (b[p + 4] & 0x38L) << 27 | (b[p + 4] & 3L) << 28 | (b[p + 5] & 0xffL) << 20
                | (b[p + 6] & 0xf8L) << 12 | (b[p + 6] & 3L) << 13 | (b[p + 7] & 0xffL) << 5
                | (b[p + 8] & 0xf8L) >> 3;
    }

    static void assertBytes(byte[] file, int pos, int... expected) {
        for (int i = 0; i < expected.length; i++) {
            assertEquals("byte " + (pos + i), expected[i], file[pos + i] & 0xff);
        }
    }

    @Test
    public void videoIsCutToSequenceHeaderAndClockedBeforePts() throws IOException {
        // a B-picture (coding type 3) does not re-anchor the clock
        byte[] file = mux(0, video(900000), VIDEO, pes(0xe0, 0, 0, 0, 1, 0, 0, 0x1f, 0xff), VIDEO);
        // The first 2048 bytes are the reserved first pack, so data starts at 2048.
        assertBytes(file, 2048, 0, 0, 1, 0xba);
        assertEquals(900000 - 65000, scr(file, 2048));
        // the file's first pack takes the clock of the first I-picture
        assertEquals(900000 - 65000, scr(file, 0));
        // PES_packet_length less the stray byte, no PTS or DTS flag, payload from 00 00 01 B3
        assertBytes(file, 2062, 0, 0, 1, 0xe0, 0, 24, 0x80, 0, 5);
        assertBytes(file, 2062 + 14, 0, 0, 1, 0xb3);
        // The second pack follows the PES at 2062 + 6 + 24 = 2092; integer division makes the
        // clock step by 1.
        assertEquals(900000 - 65000 + 21 * 8 / 150, scr(file, 2092));
        assertBytes(file, 2106, 0, 0, 1, 0xe0);
    }

    @Test
    public void audioWaitsForVideoThenTakesTypeIndex() throws IOException {
        byte[] audio = pes(0xc0, 0, 0x33, 0xff, 0xfd, 0x84, 0x04);
        // The first audio packet comes before any video and adds no bytes. The second is cut past
        // 0x33, giving length 8 + 5 - 1 = 12.
        byte[] file = mux(0, audio, AUDIO, video(90000), VIDEO, audio, AUDIO);
        // pack, video PES, then pack and the audio PES cut to its frame sync, then the end code
        assertBytes(file, 2106, 0, 0, 1, 0xc1, 0, 12, 0x80, 0, 5);
        assertBytes(file, 2120, 0xff, 0xfd, 0x84, 0x04, 0, 0, 1, 0xb9);
        // 2120 plus 4 audio payload bytes plus the 4-byte end code gives 2128.
        assertEquals(2128, file.length);
    }

    @Test
    public void privateStreamGetsSubstreamHeader() throws IOException {
        // Kind 6 gets a 4-byte header holding typeIndex inserted. For known 3, the first payload
        // byte 0x80 is replaced by typeIndex.
        Object[] packets = {video(90000), VIDEO,
                pes(0xbd, 0, 0x0b, 0x77), new PesStream(6, 0, 0x81),
                pes(0xbd, 0, 0x80, 1, 0, 1, 0x0b, 0x77), new PesStream(0, 3, 0x82)};
        byte[] file = mux(0, packets);
        // An offset of 4 must give the same file.
        assertArrayEquals(file, mux(4, packets));
        // length grown by 4 for the inserted 4-byte header, which carries typeIndex
        assertBytes(file, 2106, 0, 0, 1, 0xbd, 0, 14, 0x80, 0, 5);
        assertBytes(file, 2120, 0x81, 1, 0, 1, 0x0b, 0x77);
        // a packet with its own header keeps its length and has the id relabelled
        assertBytes(file, 2140, 0, 0, 1, 0xbd, 0, 14, 0x80, 0, 5);
        assertBytes(file, 2154, 0x82, 1, 0, 1, 0x0b, 0x77, 0, 0, 1, 0xb9);
    }

    @Test
    public void finishWritesSystemHeaderStreamsAndPadding() throws IOException {
        byte[] file = mux(0, video(90000), VIDEO, pes(0xc0, 0, 0xff, 0xfd), AUDIO,
                pes(0xbd, 0, 0x0b, 0x77), new PesStream(6, 0, 0x80));
        assertBytes(file, 0, 0, 0, 1, 0xba);
        // length 6 + 3 entries of 3 bytes, 2 audio streams, 1 video stream
        assertBytes(file, 14, 0, 0, 1, 0xbb, 0, 15, 0x80, 0x9c, 0x41, 2 << 2, 0x21, 0x7f);
        assertBytes(file, 26, 0xe0, 0xe0, 0xe0, 0xbd, 0xc0, 0x20, 0xc0, 0xc0, 0x20);
        assertBytes(file, 35, 0, 0, 1, 0xbe, 0, 103);
        assertBytes(file, file.length - 4, 0, 0, 1, 0xb9);
    }

    @Test
    public void brokenPacketsAreDropped() throws IOException {
        // Each broken packet is dropped: one with a bad prefix, one whose length runs one byte
        // past the buffer, and one with no sequence header. Only the good packet remains.
        byte[] noStartCode = video(90000);
        noStartCode[2] = 2;
        byte[] pastBuffer = video(90000);
        pastBuffer[5]++;
        byte[] noSequenceHeader = pes(0xe0, 90000, 0, 0, 1, 0, 0, 0x0f);
        byte[] expected = mux(0, video(90000), VIDEO);
        assertArrayEquals(expected, mux(0, noStartCode, VIDEO, pastBuffer, VIDEO,
                noSequenceHeader, VIDEO, video(90000), VIDEO));
    }

    @Test
    public void secondFileFromSameWriterMatchesNewWriter() throws IOException {
        // audio before video, and a sequence header whose picture is in the next packet
        Object[] packets = {pes(0xc0, 0, 0xff, 0xfd), AUDIO,
                pes(0xe0, 0, 0, 0, 1, 0xb3, 0x2d, 0x02, 0x40, 0x23), VIDEO,
                video(180000), VIDEO, pes(0xc0, 0, 0xff, 0xfd), AUDIO};
        PackStreamWriter writer = new PackStreamWriter();
        File first = temp.newFile();
        // The first run leaves state in the writer, yet the second file must still equal that of a
        // fresh writer.
        mux(writer, new FileOutputStream(first), first, 0, video(90000), VIDEO,
                pes(0xc0, 0, 0xff, 0xfd), AUDIO, pes(0xbd, 0, 0x0b, 0x77), new PesStream(6, 0, 0x80));
        // the second file goes straight to a stream that is not exactly a FileOutputStream
        File second = temp.newFile();
        assertArrayEquals(mux(0, packets), mux(writer,
                new BufferedOutputStream(new FileOutputStream(second)), second, 0, packets));
    }

    @Test
    public void splitWriterGoesOnInSecondPart() throws IOException {
        // 2 packets plus 150 groups of one video and one audio packet, each group taking 4
        // entries.
        Object[] packets = new Object[602];
        // a sequence header with no picture, so the first part keeps no timestamped pack header
        packets[0] = pes(0xe0, 90000, 0, 0, 1, 0xb3, 0x2d, 0x02, 0x40, 0x23);
        packets[1] = VIDEO;
        for (int i = 2; i < packets.length; i += 4) {
            packets[i] = pes(0xe0, 0, new int[2000]);
            packets[i + 1] = VIDEO;
            packets[i + 2] = pes(0xc0, 0, 0xff, 0xfd);
            packets[i + 3] = AUDIO;
        }
        long limit = SplitWriter.partLimit;
        // partLimit is static and shared, so it is restored in finally.
        SplitWriter.partLimit = 200000;
        try {
            byte[] first = mux(temp.newFile("movie.mpg"), 0, packets);
            byte[] second = Files.readAllBytes(new File(temp.getRoot(), "movie_2.mpg").toPath());
            // About 300000 bytes of video against a 200000-byte limit give exactly one split.
            assertEquals(false, new File(temp.getRoot(), "movie_3.mpg").exists());
            // the pack that opened the new part keeps its clock
            assertTrue(scr(second, 2048) > scr(first, 2048));
            for (byte[] part : Arrays.asList(first, second)) {
                assertBytes(part, 0, 0, 0, 1, 0xba);
                // 12 is 6 plus two 3-byte entries, one for video and one for MPEG audio.
                assertBytes(part, 14, 0, 0, 1, 0xbb, 0, 12);
                assertBytes(part, 26, 0xe0, 0xe0, 0xe0, 0xc0, 0xc0, 0x20, 0, 0, 1, 0xbe);
                assertBytes(part, part.length - 4, 0, 0, 1, 0xb9);
            }
        } finally {
            SplitWriter.partLimit = limit;
        }
    }
}
