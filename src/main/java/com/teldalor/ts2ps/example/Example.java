package com.teldalor.ts2ps.example;

import com.teldalor.ts2ps.mpeg.PackStreamWriter;
import com.teldalor.ts2ps.mpeg.PesStream;
import com.teldalor.ts2ps.mpeg.PesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Does a caller's part: writes a video, an MPEG audio and an AC3 packet to the program stream
 * file named on the command line.
 */
public class Example {

    public static void main(String[] args) throws IOException {
        // args[0] is required; without it an ArrayIndexOutOfBoundsException is thrown.
        String path = args[0];
        PackStreamWriter writer = new PackStreamWriter();
        writer.open(new FileOutputStream(path), path);
        writer.setWriteToFile(true);

        // a sequence header (720x576, 4:3, 25 fps, 1.5 Mbit/s) and the header of an I-picture
        writer.processPacket(pes(0xe0, 90000,
                0, 0, 1, 0xb3, 0x2d, 0x02, 0x40, 0x23, 0x03, 0xd0, 0xe3, 0x80,
                0, 0, 1, 0, 0, 0x0f, 0xff, 0xf8), 0, new PesStream(3, 0, 0xe0));
        // an MPEG-1 layer II frame header, 128 kbit/s at 48 kHz
        writer.processPacket(pes(0xc0, 90000, 0xff, 0xfd, 0x84, 0x04, 0, 0, 0, 0),
                0, new PesStream(2, 0, 0xc0));
        // the start of an AC3 frame on private stream 1, without substream header
        writer.processPacket(pes(0xbd, 90000, 0x0b, 0x77, 0, 0, 0x14, 0x40, 0, 0),
                0, new PesStream(6, 0, 0x80));

        // This must come last: finish completes the reserved first pack, and the file ends with
        // the end code 00 00 01 B9.
        writer.finish();
        System.out.println(path + ": " + new File(path).length() + " bytes");
    }

    /**
     * Builds a PES packet with a PTS, as a transport-stream demuxer hands it over.
     */
    public static byte[] pes(int streamId, long pts, int... payload) {
        // The payload is preceded by 9 fixed header bytes plus 5 PTS bytes.
        byte[] packet = new byte[14 + payload.length];
        packet[2] = 1;
        PesUtil.writeStreamId(packet, 0, streamId);
        // PES_packet_length counts from after itself: 2 flag bytes, the header length byte and 5
        // PTS bytes, hence 8 plus the payload.
        PesUtil.writePesLength(packet, 0, 8 + payload.length);
        // Byte 6 holds the required '10' marker bits, byte 7 sets only the PTS flag, and byte 8
        // gives the 5 bytes the PTS takes.
        packet[6] = (byte) 0x80;
        packet[7] = (byte) 0x80;
        packet[8] = 5;
        PesUtil.writeTimestamp(packet, 9, 5, true, pts);
        for (int i = 0; i < payload.length; i++) {
            packet[14 + i] = (byte) payload[i];
        }
        return packet;
    }
}
