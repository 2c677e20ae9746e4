/*
 * Frame record carrying a connection data limit, reported as FrameType.DataBlockedFrame.
 */
package quic.core;

public record DataBlockedFrame(long limit) implements Frame {
    @Override
    public FrameType frameType() {
        return FrameType.DataBlockedFrame;
    }
}
