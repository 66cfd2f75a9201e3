package com.teldalor.ts2ps.mpeg;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Writes MPEG Program Stream packs to an output stream.
 */
public class PackStreamWriter {
    // mpeg pack header and related info
    private byte packHeader[] = new byte[]{
            0, 0, 1, (byte) 0xba, 0x44, 0, 4, 0,
            4, 1, 1, (byte) 137, (byte) 195, (byte) 248
    };
    // open clears byte 2 for a new file; it turns 1 once processPacket keeps the first
    // timestamped header here
    private byte packHeaderBackup[] = new byte[]{
            0, 0, 1, (byte) 0xba, 0x44, 0, 4, 0,
            4, 1, 1, (byte) 137, (byte) 195, (byte) 248
    };
    private byte programEndCode[] = new byte[]{0, 0, 1, (byte) 0xb9};
    private byte substreamHeader[] = new byte[]{(byte) 0x80, 1, 0, 1};
    /**
     * System header stream entries for video, private stream 1 and audio: a stream id then two
     * buffer-bound bytes; finish overwrites byte 0 of the video and audio entries with the next
     * free id.
     */
    private byte[][] streamHeaders = new byte[][]{
            new byte[]{(byte) 0xe0, (byte) 0xe0, (byte) 0xe0},
            new byte[]{(byte) 0xbd, (byte) 0xc0, (byte) 0x20},
            new byte[]{(byte) 0xc0, (byte) 0xc0, (byte) 0x20}
    };
    /**
     * Only the first 138 - dataOffset zero bytes are written, as the padding packet body.
     */
    private byte[] padding = new byte[2324];
    /**
     * Next ids for video and audio entries; for example, two video streams get 0xe0 and then 0xe1.
     */
    private byte[] nextStreamIds = new byte[]{(byte) 0xe0, (byte) 0xc0};
    /**
     * Index 0 counts audio and private entries and index 1 counts video entries; they fill system
     * header bytes 9 and 10.
     */
    private int[] streamCounts = new int[2];
    private byte systemHeader[] = new byte[]{
            0x00, 0x00, 0x01, (byte) 0xBB, 0x00, 0x0C, (byte) 0x80, (byte) 0x9C, 0x41, 0x04, 0x21, 0x7F
    };
    /**
     * Unchanged copy that finish copies back, since systemHeader is patched in place.
     */
    private byte systemHeaderTemplate[] = new byte[]{
            0x00, 0x00, 0x01, (byte) 0xBB, 0x00, 0x0C, (byte) 0x80, (byte) 0x9C, 0x41, 0x04, 0x21, 0x7F
    };

    /**
     * Set by the first accepted video packet; until then, while waitForKeyFrame is set, the first
     * packets of non-video streams are dropped.
     */
    boolean seenPictureStart = false;
    boolean videoEnabled = true;
    boolean streamEnabled = true;
    boolean needsInit = true;
    boolean waitForKeyFrame = true;

    private long scrTicks = 0;
    /**
     * Subtracted from a picture's PTS, so that pack's SCR lies this many ticks before it.
     */
    private long scrIncrement = 65000;

    /**
     * Ids are kept as decimal strings: ids above 223 as they are, others plus 256, so every entry
     * has three digits and a string sort matches a numeric one, with 0xe0-0xff first. For example,
     * 0xe0 gives "224", 0x80 gives "384" and 0xc0 gives "448"; masking with 0xff gives the id
     * back.
     */
    ArrayList streamIds = new ArrayList();
    OutputStream output = null;

    /**
     * File offset of the first stream entry: 14-byte pack header plus 12-byte system header;
     * finish adds 3 per entry.
     */
    private int dataOffset = 26;
    private SplitWriter fileWriter;
    private String outputPath;
    private boolean writeToFile;
    private boolean closed;

    /**
     * Writes a PES packet that a transport-stream demuxer hands over, in a pack of its own.
     *
     * @param pesPacket buffer that holds the packet
     * @param offset    offset to the packet in pesPacket
     * @param stream    the stream the packet belongs to
     */
    public void processPacket(byte[] pesPacket, int offset, PesStream stream) {
        try {
            int packHeadersWritten = 0;

            int kind = stream.getKind();
            int known = stream.getKnown();
            int typeIndex = stream.getTypeIndex();

            int headerOffset = 9;
            int startCode = PesUtil.findStartCode(pesPacket, offset);

            if (startCode < 0) {
                System.out.println("invalid startcode");
                return;
            }

            int pesSize = PesUtil.readPesLength(pesPacket, offset);
            // Adds the 6 bytes of start code, stream id and length field that the length does not
            // count; a length of 2000 gives 2006 bytes.
            int pesLength = (headerOffset - 3) + pesSize;

            if (pesLength + offset > pesPacket.length) {
                return;
            }

            int pesHeaderSize = PesUtil.readHeaderLength(pesPacket, offset);
            // Nine fixed bytes plus the header data length, which is where the payload starts.
            int pesHeaderLength = headerOffset + pesHeaderSize;

            boolean hasPts = PesUtil.clearPtsFlag(pesPacket, offset);
            PesUtil.clearDtsFlag(pesPacket, offset);

            switch (kind) {
                case 0:
                case 6:
                    if (!streamEnabled) {
                        return;
                    }
                    break;
                case 2:
                    if (!streamEnabled) {
                        return;
                    }

                    PesUtil.writeStreamId(pesPacket, offset, typeIndex);
                    break;
                case 3:
                    // Video is accepted only for stream id 0xe0 in the low byte.
                    if (!videoEnabled || (typeIndex & 0xff) != 0xe0) {
                        return;
                    }

                    PesUtil.writeStreamId(pesPacket, offset, typeIndex);
                    break;
                default:
                    return;
            }

            if (typeIndex == 0) {
                return;
            }

            // check if this stream id was seen before
            int i = 0;

            for (i = 0; i < streamIds.size(); i++) {
                if (typeIndex == (0xff & Integer.parseInt(streamIds.get(i).toString()))) {
                    break;
                }
            }

            if (i == streamIds.size()) {
                // A new non-video stream may not start before a video packet has gone through.
                if (kind != 3 &&
                        !seenPictureStart && waitForKeyFrame) {
                    return;
                }

                if (!PesUtil.cutToStartCode(pesPacket, offset, kind)) {
                    return;
                }

                // Read again because cutToStartCode can shorten the packet.
                pesSize = PesUtil.readPesLength(pesPacket, offset);
                pesLength = (headerOffset - 3) + pesSize;

                streamIds.add(String.valueOf(typeIndex > 223 ? typeIndex : 256 + typeIndex));
            }

            if (needsInit) {
                writeInitialHeaders();

                // Together with writeInitialHeaders this zeroes 14 + 24 + 2010 = 2048 bytes, the
                // area that finish later fills in.
                writeBytes(new byte[2010]);

                needsInit = false;
            }

            if (kind == 0 || kind == 6) {
                if (known == 3) {
                    // With known == 3, typeIndex is written at the end of the PES header and no
                    // substream header is added.
                    PesUtil.writeByteAt(pesPacket, offset, headerOffset, pesHeaderSize, typeIndex);
                    addBytesToClock(pesLength);
                    updateScrBytes(packHeader);
                    writeBytes(packHeader);
                    writeBytesRange(pesPacket, offset, pesLength);
                    return;

                } else {
                    // insert a 4 byte substream header after the pes header
                    pesSize += substreamHeader.length;
                    // The length field and pesLength both grow by 4, so the clock and the
                    // remainder count include the inserted bytes.
                    pesLength += substreamHeader.length;

                    PesUtil.writePesLength(pesPacket, offset, pesSize);

                    // The PES header goes out first, then the 4-byte substream header, then the
                    // rest of the payload.
                    PesUtil.writeTimestamp(substreamHeader,
                            0, 1, false, typeIndex);

                    addBytesToClock(pesLength);
                    updateScrBytes(packHeader);
                    writeBytes(packHeader);

                    writeBytesRange(pesPacket, offset, pesHeaderLength);
                    writeBytesRange(substreamHeader, 0, substreamHeader.length);
                    // pesLength already holds the 4 inserted bytes, so they are taken off along
                    // with the header to get the remaining payload.
                    writeBytesRange(pesPacket, offset + pesHeaderLength,
                            pesLength - pesHeaderLength - substreamHeader.length);

                    return;
                }
            }

            if (!seenPictureStart) {
                if (kind == 3) {
                    seenPictureStart = true;
                }
            }

            if (kind == 3 && hasPts) {
                int pesBodyOffset = pesHeaderLength + offset;
                // Stops 6 bytes short of the end, so pos + 5 stays inside the packet.
                for (int pos = pesBodyOffset; pos < pesLength - 6 + offset; pos++) {
                    startCode = PesUtil.findStartCode(pesPacket,
                            pos);

                    // Stream id 0 after a start code marks a picture; bits 3-5 of byte pos + 5
                    // give its type. Only types 1 and 2 set the SCR from the PTS, and any other
                    // type ends the scan so the byte-based clock is used.
                    if (startCode >= 0 && PesUtil.readStreamId(pesPacket, pos) == 0) {
                        int pictureType = 7 & (pesPacket[pos + 5] >>> 3);
                        if (pictureType != 1 && pictureType != 2) {
                            break;
                        }

                        // The PTS is read from its fixed place just after the 9-byte PES header.
                        scrTicks = PesUtil.readPts(pesPacket,
                                headerOffset + offset, true);

                        advanceClock(-scrIncrement);
                        updateScrBytes(packHeader);

                        // keep the first timestamped header for the file start
                        if (packHeaderBackup[2] == 0) {
                            System.arraycopy(packHeader, 0, packHeaderBackup, 0, packHeader.length);
                        }

                        writeBytes(packHeader);
                        packHeadersWritten++;
                        break;
                    }

                    // A negative result is used as the distance to skip; otherwise the scan steps
                    // past the 4-byte start code, and pos-- cancels the loop's own increment.
                    pos += startCode < 0 ? -startCode : 4;
                    pos--;
                }
            }

            // Each packet gets exactly one pack header, either from the PTS path or here.
            if (packHeadersWritten == 0) {
                addBytesToClock(pesLength);
                updateScrBytes(packHeader);
                writeBytes(packHeader);
            }

            writeBytesRange(pesPacket, offset, pesLength);

        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public void writeInitialHeaders() throws IOException {
        writeBytes(packHeader);
        writeBytes(new byte[24]);
    }

    private void addBytesToClock(int pesLength) {
        // Eight bits per byte divided by 150 in integer math; a 2048-byte packet adds 16384 / 150
        // = 109 ticks.
        scrTicks += (pesLength * 8) / 150;
    }

    private void advanceClock(long ticks) {
        scrTicks += ticks;
    }

    private void updateScrBytes(byte[] packHeader) {
        // Packs the 33-bit scrTicks into bytes 4-8 of the MPEG-2 pack header layout. Byte 4 holds
        // the 01 prefix, bits 32-30, a marker and bits 29-28. Byte 5 holds bits 27-20, and byte 6
        // holds bits 19-15, a marker and bits 14-13. Byte 7 holds bits 12-5, and byte 8 holds bits
        // 4-0 with a marker, leaving the extension bits at zero.
        packHeader[4] = (byte) (0x40L | 0x04L |// marker
                (3L & (scrTicks >>> 28)) |
                ((scrTicks >>> 27) & 0x38));

        packHeader[5] = (byte) (255L &
                (scrTicks >>> 20));

        packHeader[6] = (byte) (0x04L |
                (3L & (scrTicks >>> 13)) |
                ((scrTicks >>> 12) & 0xf8));

        packHeader[7] = (byte) (255L &
                (scrTicks >>> 5));

        packHeader[8] = (byte) (0x04L | (
                (scrTicks << 3) & 0xf8));
    }

    public void writeBytes(byte[] bytes) throws IOException {
        writeBytesRange(bytes, 0, bytes.length);
    }

    public void writeBytesRange(byte[] bytes, int offset, int size) throws IOException {
        // The SplitWriter is used only when one exists and writeToFile is set.
        if (fileWriter != null && isWriteToFile()) {
            fileWriter.write(bytes, offset, size);
        } else {
            getOutput().write(bytes, offset, size);
        }
    }

    public OutputStream getOutput() {
        return this.output;
    }

    public void open(OutputStream out, String path) {
        this.output = out;
        this.outputPath = path;

        fileWriter = null;
        // Only an exact FileOutputStream gets a SplitWriter; subclasses do not match.
        if (out.getClass().equals(FileOutputStream.class)) {
            this.fileWriter = new SplitWriter(path, this, out);
        }

        closed = false;

        // A new file starts with no streams, no picture seen, no kept header and the clock at zero.
        // SplitWriter clears needsInit before it opens a next part, which goes on from the last.
        if (needsInit) {
            streamIds = new ArrayList();
            seenPictureStart = false;
            packHeaderBackup[2] = 0;
            scrTicks = 0;
        }
    }

    public void finish() {
        // A second call returns at once, so the end code and header patch are written once per
        // open.
        if (closed) {
            return;
        }

        closed = true;

        try {
            getOutput().write(programEndCode);
            getOutput().flush();
            getOutput().close();

            // Reopens the file by path, so outputPath must name the file just written.
            RandomAccessFile file = new RandomAccessFile(outputPath, "rw");

            // write out updated header if needed
            if (packHeaderBackup[2] == 1) {
                file.seek(0);
                file.write(packHeaderBackup);
            }

            file.seek(dataOffset);

            Object[] streams = streamIds.toArray();
            Arrays.sort(streams);

            for (int i = 0; i < streams.length; i++) {
                int id = (0xff & Integer.parseInt(streams[i].toString()));

                if ((id & 0xf0) == 0xe0) {
                    streamHeaders[0][0] = nextStreamIds[0]++;

                    file.write(streamHeaders[0]);
                    dataOffset += 3;
                    streamCounts[1]++;
                } else if ((id & 0xf0) == 0x80) {
                    file.write(streamHeaders[1]);
                    dataOffset += 3;
                    streamCounts[0]++;
                } else if ((id & 0xe0) == 0xc0) {
                    streamHeaders[2][0] = nextStreamIds[1]++;
                    file.write(streamHeaders[2]);
                    dataOffset += 3;
                    streamCounts[0]++;
                }
            }

            // padding stream
            file.writeInt(0x000001be);
            // The padding packet fills the area up to byte 144; with two streams dataOffset is 32
            // and the length is 106, so 32 + 6 + 106 = 144.
            file.writeShort(138 - dataOffset);
            file.write(padding, 0, 138 - dataOffset);

            // write system header
            int len = (streamCounts[0] + streamCounts[1]) * 3 + 6;

            systemHeader[4] = (byte) (0xff & (len >>> 8));
            systemHeader[5] = (byte) (0xff & len);
            // Byte 9 holds the audio count above two flag bits; byte 10 holds the video count in
            // its low 5 bits, beside a set bit.
            systemHeader[9] = (byte) (streamCounts[0] << 2);
            systemHeader[10] = (byte) (0x20 | (0x1f & streamCounts[1]));

            // The system header goes straight after the 14-byte pack header.
            file.seek(packHeader.length);
            file.write(systemHeader);

            file.close();

            // restore starting state vars
            System.arraycopy(packHeaderBackup, 0, packHeader, 0, packHeader.length);
            // a backup that kept no header has 0 in byte 2
            packHeader[2] = 1;
            System.arraycopy(systemHeaderTemplate, 0, systemHeader, 0, systemHeaderTemplate.length);
            dataOffset = 26;
            streamCounts = new int[2];
            nextStreamIds = new byte[]{(byte) 0xe0, (byte) 0xc0};
            // Setting needsInit makes the next open clear stream ids, picture state, the kept
            // header and the clock, and makes the next packet write the header area again.
            needsInit = true;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public void setWriteToFile(boolean write) {
        this.writeToFile = write;
    }

    public boolean isWriteToFile() {
        return this.writeToFile;
    }
}
