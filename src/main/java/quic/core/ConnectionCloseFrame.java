/*
 * Decoded CONNECTION_CLOSE frame: error code and UTF-8 reason; parseFrames drops the triggering
 * frame type field.
 */
package quic.core;

public record ConnectionCloseFrame(long errorCode, String reason) implements Frame {
    @Override
    public FrameType frameType() {
        return FrameType.ConnectionCloseFrame;
    }
}
