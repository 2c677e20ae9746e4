package frames;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Consumer;
import java.util.function.Function;

import quic.core.EncodedFrame;
import quic.core.FrameRequest;

/**
 * The frame queue of one packet-number space: probe batches, which go out first, and requests for
 * frames, each built when a packet has room for it.
 */
public final class FrameQueue {
    public final Deque<EncodedFrame[]> probeFrames = new ConcurrentLinkedDeque<>();
    public final Deque<FrameRequest> pendingFrames = new ConcurrentLinkedDeque<>();
    public FrameQueue(int expectedBatches, Object owner) {
    }

    /**
     * Queues a ready frame; callback receives it back if the packet that carries it is lost.
     */
    public void add(EncodedFrame frame, Consumer callback) {
        schedule(frame.payload.length, callback, size -> frame);
    }

    public void send(EncodedFrame frame, Consumer callback) {
        add(frame, callback);
    }

    public void schedule(int minSize, Consumer callback, Function supplier) {
        pendingFrames.addLast(new FrameRequest(minSize, supplier, callback));
    }

    public EncodedFrame[] pollProbe() {
        EncodedFrame[] frames = probeFrames.pollFirst();
        return frames != null ? frames : new EncodedFrame[0];
    }
}
