/*
 * Frame record pairing a stream id with a data limit, typed MaxStreamDataFrame.
 */
package quic.core;

public record MaxStreamDataFrame(int streamId, long maxData) implements Frame {

    @Override
    public FrameType frameType() {
        return FrameType.MaxStreamDataFrame;
    }
}
