package quic.core;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A queued request for a frame: supplier builds it for the room offered, at least minSize bytes;
 * callback receives the frame if the packet carrying it is lost.
 */
public final class FrameRequest {
    public final int minSize;
    public final Function supplier;
    public final Consumer callback;

    public FrameRequest(int minSize, Function supplier, Consumer callback) {
        this.minSize = minSize;
        this.supplier = supplier;
        this.callback = callback;
    }
}
