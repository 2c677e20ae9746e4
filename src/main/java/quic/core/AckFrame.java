package quic.core;

/**
 * Received ACK: ranges from the largest acknowledged down; delay in microseconds as sent.
 */
public record AckFrame(Range[] ranges, long delay) implements Frame {
    @Override
    public FrameType frameType() {
        return FrameType.AckFrame;
    }
}
