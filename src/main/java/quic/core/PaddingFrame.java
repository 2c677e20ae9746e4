/*
 * A PADDING frame of a given length, typed as FrameType.PaddingFrame.
 */
package quic.core;

public record PaddingFrame(int length) implements Frame {
    @Override
    public FrameType frameType() {
        return FrameType.PaddingFrame;
    }
}
