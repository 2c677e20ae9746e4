package quic.core;

/**
 * A decoded frame.
 */
public interface Frame {
    FrameType frameType();
}
