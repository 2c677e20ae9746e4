/*
 * Holds one received STREAM frame: its stream id, start offset, bytes and end flag. The length is
 * taken from the data array, so the two always agree.
 */
package quic.core;

/**
 * A received STREAM frame; ordered by offset, then length.
 */
public final class StreamFrame implements Frame, Comparable<StreamFrame> {
    public final int streamId;
    public final long offset;
    public final int length;
    public final byte[] data;
    public final boolean isFinal;

    public StreamFrame(int streamId, long offset, byte[] data, boolean isFinal) {
        this.streamId = streamId;
        this.offset = offset;
        this.length = data.length;
        this.data = data;
        this.isFinal = isFinal;
    }

    @Override
    public FrameType frameType() {
        return FrameType.StreamFrame;
    }

    @Override
    public int compareTo(StreamFrame other) {
        // Frames sort by offset. Two frames at offset 0 with lengths 10 and 20 put the shorter
        // first, and both come before any frame at offset 5. Equal offset and length compare as 0.
        int byOffset = Long.compare(offset, other.offset);
        return byOffset != 0 ? byOffset : Integer.compare(length, other.length);
    }
}
