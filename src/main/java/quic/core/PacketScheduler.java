package quic.core;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import frames.FrameQueue;

/**
 * Schedules frames for the three QUIC packet number spaces (Initial, Handshake, App).
 *
 * <p>
 * Keeps a frame queue, a sender and ACK state per space, and a shared PacketEngine.
 * Each space can be paused or closed.
 *
 * <p>
 * Handles shutdown of the engine's tasks and cleanup of queued frames and ACK state.
 */
public abstract class PacketScheduler extends ConnectionBase {

    /**
     * Every per-space array is indexed by PacketNumberSpace ordinal. Three slots cover Initial,
     * Handshake and App.
     */
    public final FrameQueue[] queues = new FrameQueue[3];
    public final SendState[] senders = new SendState[3];
    public final AckTracker[] spaceStates = new AckTracker[3];

    public final AtomicBoolean[] closed = new AtomicBoolean[3];
    public final AtomicBoolean[] paused = new AtomicBoolean[3];

    /**
     * Added to every availableCredit result. It is volatile, so a write from another thread is
     * seen without locking.
     */
    public volatile int extraBytes = 0;

    public final WindowState congestion;
    public final PacketEngine engine;
    /**
     * The field initializer runs before the constructor body, so listener exists when the engine
     * is built from it below.
     */
    public final CongestionController listener = new CongestionController(this);

    public PacketScheduler(QuicVersion version, EndpointRole role, int windowSize) {
        super(version, role);

        // Must be created before the engine, which receives it.
        congestion = new WindowState(windowSize);
        engine = new PacketEngine(role, congestion, listener, this);

        for (PacketNumberSpace space : PacketNumberSpace.ALL) {
            queues[space.ordinal()] = new FrameQueue(8, null);
        }

        for (PacketNumberSpace space : PacketNumberSpace.ALL) {
            spaceStates[space.ordinal()] = new AckTracker();
        }

        PacketNumberSpace initial = PacketNumberSpace.Initial; // Initial and Handshake start paused; no space starts closed

        paused[initial.ordinal()] = new AtomicBoolean(true);
        paused[PacketNumberSpace.Handshake.ordinal()] = new AtomicBoolean(true);
        paused[PacketNumberSpace.App.ordinal()] = new AtomicBoolean(false);

        closed[initial.ordinal()] = new AtomicBoolean(false);
        closed[PacketNumberSpace.Handshake.ordinal()] = new AtomicBoolean(false);
        closed[PacketNumberSpace.App.ordinal()] = new AtomicBoolean(false);

        // One counter, handed only to the App sender; Initial and Handshake senders are built
        // without it.
        LongCounter counter1rtt = new LongCounter();
        for (PacketNumberSpace space : PacketNumberSpace.ALL) {
            int i = space.ordinal();
            AckTracker tracker = spaceStates[i];
            FrameQueue frameQueue = queues[i];
            if (space == PacketNumberSpace.App) {
                senders[i] = new SendState(version, space, frameQueue, tracker, counter1rtt);
            } else {
                senders[i] = new SendState(version, space, frameQueue, tracker);
            }
        }

    }

    public abstract void flushQueue();

    /**
     * Enqueues a frame for transmission in the given packet number space.
     *
     * @param space        The target packet number space.
     * @param frame        The frame to enqueue.
     * @param flushHandler Callback queued together with the frame.
     */
    public final void enqueue(PacketNumberSpace space, EncodedFrame frame, Consumer flushHandler) {
        // Unlike submit, this does not check whether the space is closed.
        FrameQueue queue = queues[space.ordinal()];
        queue.add(frame, flushHandler);
    }

    public void close() {
        // Queues are emptied on every call, even a repeated close; the engine shutdown below runs
        // only once.
        for (FrameQueue queue : queues) {
            queue.pendingFrames.clear();
            queue.probeFrames.clear();
        }
        // compareAndSet lets only the first caller stop the engine. shutdown() refuses new tasks,
        // the evictors are cleared, then shutdownNow() interrupts what remains.
        if (engine.stopped.compareAndSet(false, true)) {
            engine.shutdownTasks();
            engine.executor.shutdown();
            for (CacheEvictor eviction : engine.evictors) {
                eviction.clear();
            }
            engine.executor.shutdownNow();
        }
    }

    /**
     * Closes the given packet number space and drops its queued frames and ACK state.
     *
     * @param key Packet number space to reset.
     */
    public final void reset(PacketNumberSpace key) {
        // Marking the space closed first makes submit drop later batches for it. A closed space is
        // never left paused.
        closed[key.ordinal()].set(true);
        paused[key.ordinal()].set(false);
        FrameQueue queue = queues[key.ordinal()];
        queue.pendingFrames.clear();
        queue.probeFrames.clear();
        // Once the engine is stopped, close has already cleared every evictor, so only the ACK
        // state is reset.
        if (!engine.stopped.get()) {
            CacheEvictor evictor = engine.evictors[key.ordinal()];
            evictor.clear();
            engine.generation.set(0);
            engine.resetState();
        }
        AckTracker tracker = spaceStates[key.ordinal()];
        // Cleared under the tracker's monitor so code locking it never sees a half-reset state.
        synchronized (tracker) {
            tracker.stopped = true;
            tracker.pendingAcks.clear();
            tracker.sentRecords.clear();
            tracker.pendingCount = 0;
            tracker.largestAcked = -1;
        }
    }

    /**
     * Returns the number of bytes that may currently be sent.
     *
     * <p>
     * Computed from the highest received size (or the capacity if unset), four times the last acknowledged size
     * (or a quarter of the capacity if unset), plus {@code extraBytes}.
     *
     * @return the number of bytes available for sending in the current window
     */
    public final int availableCredit() {
        // Example: capacity 1000 and both values unset gives 1000 + 4 * 250 = 2000, plus
        // extraBytes. With highestReceived 1200 and lastAcked 300 it gives 1200 + 1200 = 2400,
        // plus extraBytes.
        int received = congestion.highestReceived.get();
        received = (received == -1) ? congestion.capacity : received;
        int acked = congestion.lastAcked.get();
        acked = (acked == -1) ? congestion.capacity / 4 : acked;
        return received + 4 * acked + extraBytes;
    }

    /**
     * Enqueues an array of frames as one batch for the specified packet number space and triggers a flush,
     * unless that space is closed.
     *
     * @param key   the packet number space
     * @param caret an array of frames to enqueue
     */
    public final void submit(PacketNumberSpace key, EncodedFrame[] caret) {
        // A batch for a closed space is dropped silently and no flush is triggered.
        if (!closed[key.ordinal()].get()) {
            queues[key.ordinal()].probeFrames.addLast(caret);
            flushQueue();
        }
    }


}
