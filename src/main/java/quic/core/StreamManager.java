/*
 * Tracks one connection's streams in a map keyed by stream ID and enforces stream-count limits in
 * both directions. Locally opened bidirectional streams need a bidiPermits permit; permits start
 * at 0 and only onMaxBidiStreams releases them, so openStream waits up to one second for such a
 * call. onStreamFrame creates peer-initiated streams whose IDs fall below uniStreamLimit or
 * bidiStreamLimit and throws otherwise. Each finished peer stream raises its limit through
 * queueLimitUpdate, which schedules on connection.queues[2], the queue new streams also use.
 */
package quic.core;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import callback.StreamCloser;
import s2.StreamData;
import frames.FrameQueue;

public final class StreamManager {
    public final ConcurrentHashMap streams;
    public final AtomicBoolean uniUpdatePending;
    public final AtomicBoolean bidiUpdatePending;
    public final AtomicInteger streamIdCounter;
    public final StreamLimits limits;
    public final QuicConnection connection;
    public final EndpointRole role;
    public final AtomicLong uniStreamLimit;
    public final AtomicLong bidiStreamLimit;
    public final Semaphore bidiPermits;
    public final Semaphore uniPermits;
    public final AtomicLong peerBidiLimit = new AtomicLong(0);
    public final AtomicLong peerUniLimit = new AtomicLong(0);
    public final Function streamFactory;
    public final StreamFrameProducer bidiUpdate = new StreamFrameProducer(this);
    public final StreamFrameProducer uniUpdate = new StreamFrameProducer(this, 0);
    public final UpdateTask bidiUpdateTask = new UpdateTask(this);
    public final UpdateTask uniUpdateTask = new UpdateTask(this, null);
    public final FrameQueue frameQueue;

    public StreamManager(final QuicConnection connection, final EndpointRole role, final Function streamFactory) {
        this.streams = new ConcurrentHashMap();
        this.uniUpdatePending = new AtomicBoolean(false);
        this.bidiUpdatePending = new AtomicBoolean(false);
        this.streamIdCounter = new AtomicInteger(0);
        this.connection = connection;
        this.limits = new StreamLimits(role);
        this.role = role;
        // Limits for streams opened by the peer, so they are computed for the opposite role.
        this.uniStreamLimit = new AtomicLong(initialLimit(5L, (role == EndpointRole.Client) ? EndpointRole.Server : EndpointRole.Client, false));
        this.bidiStreamLimit = new AtomicLong(initialLimit(256L, (role == EndpointRole.Client) ? EndpointRole.Server : EndpointRole.Client, true));
        this.bidiPermits = new Semaphore(0);
        this.uniPermits = new Semaphore(0);
        this.streamFactory = streamFactory;
        this.frameQueue = connection.queues[2];
    }

    public static long initialLimit(final long n, final EndpointRole role, final boolean bidi) {
        // Adds the low two ID bits of the stream type to 4n, so exactly the first n IDs of that
        // type lie below the result. For example, Server with bidi false and n = 5 gives 23, which
        // admits IDs 3, 7, 11, 15 and 19.
        long limit = 4L * n;
        if (role == EndpointRole.Server && bidi) {
            ++limit;
        }
        if (role == EndpointRole.Client && !bidi) {
            limit += 2L;
        }
        if (role == EndpointRole.Server && !bidi) {
            limit += 3L;
        }
        return limit;
    }

    // Bit 1 of a stream ID marks a unidirectional stream.
    public final void queueLimitUpdate(final int n) {
        final boolean b = n % 4 > 1;
        boolean b2;
        if (b) {
            // Adding 4 admits the next ID of the same type; for example, a limit of 23 becomes 27.
            this.uniStreamLimit.getAndAdd(4L);
            b2 = this.uniUpdatePending.getAndSet(true);
        }
        else {
            this.bidiStreamLimit.getAndAdd(4L);
            b2 = this.bidiUpdatePending.getAndSet(true);
        }
        // The limit rises on every call, but only a call that finds the flag false schedules an
        // update, so finishes that arrive while the flag is set share one scheduled task.
        if (b2) {
            return;
        }
        final StreamFrameProducer update = b ? this.uniUpdate : this.bidiUpdate;
        final UpdateTask updateTask = b ? this.uniUpdateTask : this.bidiUpdateTask;

        this.frameQueue.schedule(9, updateTask, update);
    }

    public final QuicStream openStream(final StreamData data) throws InterruptedException, TimeoutException {
        if (this.bidiPermits.tryAcquire(1L, TimeUnit.SECONDS)) {
            // Client IDs run 0, 4, 8 and server IDs run 1, 5, 9. The counter advances only after a
            // permit is taken, so a timeout uses up no ID.
            final int sid = (this.streamIdCounter.getAndIncrement() << 2) + ((this.role == EndpointRole.Client) ? 0 : 1);
            final QuicStream stream = new QuicStream(this.connection, sid, this.frameQueue, this.limits, data);
            this.streams.put(sid, stream);
            return stream;
        }
        // tryAcquire can also throw InterruptedException, which propagates to the caller.
        throw new TimeoutException("Timeout for acquire a stream");
    }

    public final void onStreamFrame(final StreamFrame streamFrame) throws TransportException {
        final int streamId = streamFrame.streamId;
        final QuicStream value = (QuicStream) streams.get(streamId);
        if (value != null) {
            value.onDataReceived(streamFrame);
            // Only peer-initiated streams count against the limits this side grants; for a client
            // these are the odd IDs.
            if (streamFrame.isFinal && streamId % 2 == ((role == EndpointRole.Client) ? 1 : 0)) {
                this.queueLimitUpdate(streamId);
            }
            return;
        }
        // An unknown locally-initiated ID is ignored without error.
        if (streamId % 2 != ((role == EndpointRole.Client) ? 1 : 0)) {
            return;
        }
        // For example, as a client with a unidirectional limit of 23, stream 19 is accepted and
        // stream 23 throws STREAM_LIMIT_ERROR.
        if ((streamId % 4 > 1 && streamId < uniStreamLimit.get()) || (streamId % 4 < 2 && streamId < bidiStreamLimit.get())) {
            final QuicStream quicStream = new QuicStream(this.connection, streamId, this.frameQueue, this.limits, streamFactory);
            streams.put(streamId, quicStream);
            quicStream.onDataReceived(streamFrame);
            if (streamFrame.isFinal) {
                this.queueLimitUpdate(streamId);
            }
            return;
        }
        throw new TransportException(ErrorCode.STREAM_LIMIT_ERROR, "peer opens more streams than was permitted");
    }

    public final void resetAllStreams() {
        // Iteration over ConcurrentHashMap values is weakly consistent, so streams added during
        // this call may be missed.
        streams.values().forEach(new StreamCloser(11));
    }

    public final void onMaxStreamData(final MaxStreamDataFrame maxStreamDataFrame) throws TransportException {
        final int streamId = maxStreamDataFrame.streamId();
        final QuicStream value = (QuicStream) this.streams.get(streamId);
        if (value != null) {
            final SendLimit sendLimit = value.flowControl;
            final long maxData = maxStreamDataFrame.maxData();
            boolean queue = false;
            // Nothing changes when the limit or the offset is -1, or when the new value is not
            // larger than the current limit.
            if (sendLimit.limit != -1L && maxData > sendLimit.limit) {
                if (sendLimit.offset != -1L) {
                    // Sending was blocked at the old limit while data is still waiting.
                    queue = (sendLimit.offset == sendLimit.limit && value.bytesQueued.get() != 0);
                    sendLimit.limit = maxData;
                }
            }
            if (queue) {
                value.sender.schedule(20, value.flusher, value.sendListener);
            }
        }
        else if ((this.role == EndpointRole.Client) ? streamId % 2 == 0 : streamId % 2 == 1) {
            throw new TransportException(ErrorCode.STREAM_STATE_ERROR, "Receiving a MAX_STREAM_DATA frame for a locally-initiated stream that has not yet been created");
        }
    }

    /**
     * Accepts only values not below the last one. n is cumulative, so each accepted call releases
     * the increase over the previous value, capped at Integer.MAX_VALUE.
     */
    public final void onMaxBidiStreams(final long n) {
        final AtomicLong peerBidiLimit = this.peerBidiLimit;
        if (n >= peerBidiLimit.get()) {
            // getAndSet returns the value it replaced, and the release is measured against that
            // value. For example, 3 then 10 releases 3 and then 7 permits, and a repeated 10
            // releases 0.
            final long increase = n - peerBidiLimit.getAndSet(n);
            bidiPermits.release((int)(increase > 2147483647L ? 2147483647L : increase));
            return;
        }
        peerBidiLimit.toString();
    }

    public final void onMaxUniStreams(final long n) {
        final AtomicLong peerUniLimit = this.peerUniLimit;
        if (n >= peerUniLimit.get()) {
            // Uses the same cumulative scheme as onMaxBidiStreams, but releases uniPermits.
            final long increase = n - peerUniLimit.getAndSet(n);
            uniPermits.release((int)(increase > 2147483647L ? 2147483647L : increase));
            return;
        }
        peerUniLimit.toString();
    }
}
