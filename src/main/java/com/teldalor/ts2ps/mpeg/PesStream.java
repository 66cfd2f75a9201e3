package com.teldalor.ts2ps.mpeg;

/**
 * Says which stream a PES packet handed to PackStreamWriter belongs to.
 */
public class PesStream {
    // 3 video, 2 MPEG audio, 0 and 6 private stream 1
    private final int kind;
    // 3 when a private stream payload already starts with its substream header
    private final int known;
    // output stream id for video and audio, substream id for private streams
    private final int typeIndex;

    /**
     * Values are stored unchecked, so a kind other than those listed in the field comments is not
     * rejected here.
     */
    public PesStream(int kind, int known, int typeIndex) {
        this.kind = kind;
        this.known = known;
        this.typeIndex = typeIndex;
    }

    public int getKind() {
        return kind;
    }

    public int getKnown() {
        return known;
    }

    public int getTypeIndex() {
        return typeIndex;
    }
}
