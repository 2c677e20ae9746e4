/*
 * Holds the state of one stream on a QuicConnection: send-side flow control, a queue of pending
 * writes, and receive-side reassembly. Incoming StreamFrames go into a sorted set and are handed
 * in order, without gaps, to the consumer that dataHandler builds for this stream. Delivered bytes
 * then credit the connection and the stream by sending MAX_DATA and MAX_STREAM_DATA frames. write
 * and openStream add PendingWrite entries, and scheduleFlush hands the flusher and sendListener to
 * the FrameQueue and then flushes the connection. Static helpers build blocked frames and schedule
 * a stream reset.
 */
package quic.core;

import callback.StreamCloser;
import enums.Ordinals;
import frames.FrameQueue;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;

public final class QuicStream {
    public static final int DEFAULT_FLAGS = 0;
    public final QuicConnection connection;
    public final FrameQueue sender;
    public final int streamId;
    public final DatagramConsumer flusher;
    public final AtomicBoolean aborted;
    public final SendLimit flowControl;
    public final StreamFrameProducer sendListener;
    public final AtomicInteger bytesQueued;
    /**
     * Set to ten percent of the initial window. MAX_STREAM_DATA is sent once consumedOffset moves
     * more than this past lastUpdateOffset.
     */
    public final long updateThreshold;
    public final Consumer dataConsumer;
    public final ConcurrentHashMap pendingChunks = new ConcurrentHashMap<>();
    public final TreeSet receivedChunks = new TreeSet<>();
    public final ByteBuffer emptyBuffer = ByteBuffer.allocate(0);
    public final ReentrantLock lock = new ReentrantLock();
    public final ConcurrentLinkedDeque<PendingWrite> sendQueue = new ConcurrentLinkedDeque<>();
    public final AtomicBoolean finished = new AtomicBoolean(false);

    public long bytesWritten;
    public long sendLimit = 0;
    public volatile long remoteLimit = 0;
    public volatile boolean sendingStopped = false;
    public long readOffset = 0;
    /**
     * The receive limit advertised so far: the initial window plus every byte delivered.
     */
    public long consumedOffset;
    public long lastUpdateOffset;

    public QuicStream(QuicConnection connection, int streamId, FrameQueue sender, StreamLimits limits, Function dataHandler) {
        long initialWindow;
        this.connection = connection;
        this.sender = sender;
        this.streamId = streamId;

        // Bit 1 of the stream id marks a unidirectional stream, bit 0 the initiator.
        if ((streamId & 2) == 2) {
            // A client uses clientBidiWindow on stream 4 (4 & 3 == 0) and serverBidiWindow on
            // stream 1; a server maps the same ids the other way round. Any other role throws.
            initialWindow = limits.unidirWindow;
        } else if (limits.role == EndpointRole.Client && (streamId & 3) == 0) {
            initialWindow = limits.clientBidiWindow;
        } else if (limits.role == EndpointRole.Server && (streamId & 3) == 1) {
            initialWindow = limits.clientBidiWindow;
        } else if (limits.role == EndpointRole.Client && (streamId & 3) == 1) {
            initialWindow = limits.serverBidiWindow;
        } else if (limits.role == EndpointRole.Server && (streamId & 3) == 0) {
            initialWindow = limits.serverBidiWindow;
        } else {
            throw new IllegalStateException();
        }

        this.flowControl = new SendLimit(limits, initialWindow);
        this.flusher = new DatagramConsumer(this);
        this.aborted = new AtomicBoolean(false);
        this.sendListener = new StreamFrameProducer(this);
        this.bytesQueued = new AtomicInteger();

        // Receive credit starts from clientBidiWindow whatever the stream's direction. A window of
        // 100,000 gives a threshold of 10,000.
        long window = limits.clientBidiWindow;
        this.consumedOffset = window;
        this.lastUpdateOffset = window;
        this.updateThreshold = (long) (window * 0.1f);
        // Runs last, so the handler receives a stream whose fields are all set.
        this.dataConsumer = (Consumer) dataHandler.apply(this);
    }

    public static EncodedFrame createBlockedFrame(QuicStream stream) {
        SendLimit flow = stream.flowControl;
        // Picks the frame for whichever limit is exhausted: the stream's own or the connection's.
        int which = Ordinals.indexOf(
            flow.offset == flow.limit ? 2 :
            flow.limits.maxData == flow.limits.sentBytes.get() ? 1 : 3
        );

        // Index 0 builds DATA_BLOCKED with the connection's maxData, and index 1 builds
        // STREAM_DATA_BLOCKED with the stream id and sendLimit. Any other index returns null, so
        // callers must allow for no frame.
        if (which == 0) {
            long maxData = stream.flowControl.limits.maxData;
            ByteBuffer buffer = ByteBuffer.allocate(VarInt.size(maxData) + 1);
            buffer.put((byte) 0x14);
            VarInt.writeLong(maxData, buffer);
            return new EncodedFrame(FrameType.DataBlockedFrame, buffer.array());
        }
        if (which == 1) {
            int id = stream.streamId;
            long limit = stream.sendLimit;
            ByteBuffer buffer = ByteBuffer.allocate(VarInt.size(limit) + VarInt.size(id) + 1);
            buffer.put((byte) 0x15);
            VarInt.writeInt(id, buffer);
            VarInt.writeLong(limit, buffer);
            return new EncodedFrame(FrameType.StreamDataBlockedFrame, buffer.array());
        }
        return null;
    }

    public static void sendResetStream(QuicStream stream) {
        // The size reserved is the type byte, the varint size of the stream id, and 8 more bytes.
        stream.sender.schedule(
            VarInt.size(stream.streamId) + 1 + 8,
            new SendTask(stream, 4),
            new WakeTask(stream, 1)
        );
        stream.connection.flush();
    }

    public final void onDataReceived(StreamFrame frame) {
        boolean isEof = false;
        boolean addedChunk = false;

        // A frame ending at or before readOffset repeats delivered data and is dropped, unless it
        // carries the end of the stream that has not been delivered yet.
        if (frame.offset + frame.length > this.readOffset || (frame.isFinal && !this.sendingStopped)) {
            // A TreeSet does not add a frame that compares equal to one it already holds.
            this.receivedChunks.add(frame);
            addedChunk = true;
        }

        if (addedChunk) {
            int totalBytes = 0;
            // Walks the chunks in set order and stops at the first one starting past readOffset,
            // so later data waits until the gap fills.
            for (StreamFrame chunk : (TreeSet<StreamFrame>) this.receivedChunks) {
                if (chunk.offset <= this.readOffset) {
                    if (chunk.offset + chunk.length > this.readOffset || chunk.isFinal) {
                        // Only the bytes past readOffset are new; a chunk that overlaps delivered
                        // data hands on the rest of it.
                        int delivered = (int) (this.readOffset - chunk.offset);
                        // With readOffset 100 and a chunk at offset 80 of length 50, delivered is
                        // 20 and bytes 20 to 50 go out. That counts 30 new bytes, and readOffset
                        // becomes 130.
                        totalBytes += chunk.length - delivered;

                        // A failing consumer is ignored, so reassembly and flow-control credit
                        // still move forward.
                        try {
                            Consumer consumer = this.dataConsumer;
                            DataEvent event = new DataEvent(this, delivered == 0 ? chunk.data : Arrays.copyOfRange(chunk.data, delivered, chunk.length), chunk.isFinal, false);
                            consumer.accept(event);
                        } catch (Throwable ignored) {
                        }

                        this.readOffset = chunk.offset + chunk.length;
                        if (chunk.isFinal) {
                            isEof = true;
                        }
                    }
                } else {
                    break;
                }
            }

            // Drops chunks from the front that end at or before readOffset, stopping at the first
            // one that reaches past it.
            Iterator iterator = this.receivedChunks.iterator();
            while (iterator.hasNext()) {
                StreamFrame chunk = (StreamFrame) iterator.next();
                if (chunk.offset + chunk.length > this.readOffset) {
                    break;
                }
                iterator.remove();
            }

            if (totalBytes > 0) {
                this.consumedOffset += totalBytes;

                QuicConnection conn = this.connection;
                conn.dataReceived += totalBytes;
                // MAX_DATA goes out once more than maxDataThreshold bytes arrived since the last
                // one, allowing receiveWindow bytes past what arrived: threshold 50,000, window
                // 200,000, last 0, received 60,001 sends 260,001.
                if (conn.dataReceived - conn.lastMaxDataSent > conn.maxDataThreshold) {
                    long newMax = conn.dataReceived + conn.receiveWindow;
                    ByteBuffer buffer = ByteBuffer.allocate(VarInt.size(newMax) + 1);
                    buffer.put((byte) 0x10);
                    VarInt.writeLong(newMax, buffer);
                    conn.send(PacketNumberSpace.App, new EncodedFrame(FrameType.MaxDataFrame, buffer.array()), Consumers.NO_OP);
                    conn.flush();
                    conn.lastMaxDataSent = conn.dataReceived;
                }

                // With a window of 100,000 and a last update of 100,000, 10,001 more bytes make
                // consumedOffset 110,001, and MAX_STREAM_DATA advertises 110,001.
                if (this.consumedOffset - this.lastUpdateOffset > this.updateThreshold) {
                    EncodedFrame frame2 = EncodedFrame.buildMaxStreamData(this.streamId, this.consumedOffset);

                    this.sender.send(frame2, new SendTask(this, 7));
                    conn.flush();
                    this.lastUpdateOffset = this.consumedOffset;
                }
            }

            // Once every buffered chunk has been delivered, sendingStopped records whether the
            // final chunk was reached. From then on it blocks later final frames at the check
            // above and makes onStopSending do nothing.
            if (this.receivedChunks.isEmpty()) {
                this.sendingStopped = isEof;
            }
        }
    }

    public final void onStopSending(ErrorCode errorCode) {
        short errorValue = errorCode.value;
        // STOP_SENDING (0x05) carries the stream id and the error code, and is sent only while
        // sendingStopped is false.
        if (!this.sendingStopped) {
            long code = errorValue;
            ByteBuffer buffer = ByteBuffer.allocate(VarInt.size(code) + VarInt.size(this.streamId) + 1);
            buffer.put((byte) 0x05);
            VarInt.writeInt(this.streamId, buffer);
            VarInt.writeLong(code, buffer);
            this.sender.send(
                new EncodedFrame(FrameType.StopSendingFrame, buffer.array()),
                new SendTask(this, 6)
            );
            this.connection.flush();
        }
    }

    public final CompletableFuture openStream() {
        java.util.concurrent.CompletableFuture future = new java.util.concurrent.CompletableFuture();

        // getAndSet lets only the first call through, and after it write throws. That call queues
        // an empty PendingWrite holding the future behind earlier writes. Later calls, and calls
        // after abort, complete the future at once with this stream.
        if (!this.finished.getAndSet(true) && !this.aborted.get()) {
            this.sendQueue.add(new PendingWrite(this.emptyBuffer, future));
            scheduleFlush();
        } else {
            future.complete(this);
        }

        return future;
    }

    public final void scheduleFlush() {
        // The lock keeps concurrent writers from scheduling and flushing at the same time. 20 is
        // the size passed along with the flusher and sendListener made in the constructor.
        this.lock.lock();
        try {
            FrameQueue queue = this.sender;
            queue.schedule(
                20 + 0,
                this.flusher,
                this.sendListener
            );

            this.connection.flush();
        } finally {
            this.lock.unlock();
        }
    }

    public final void abort() {
        this.aborted.compareAndSet(false, true);
        // Each pending write goes to StreamCloser with mode 10 before the queue is cleared.
        // Setting offset and limit both to -1 makes them equal.
        this.sendQueue.forEach(new StreamCloser(10));
        this.sendQueue.clear();

        this.flowControl.limit = -1L;
        this.flowControl.offset = -1L;
    }

    public final void write(byte[] data) {
        if (this.finished.get()) {
            throw new IllegalStateException("Stream is closed");
        }

        // wrap shares data instead of copying it, so the caller must not change the array after
        // writing; bytesQueued grows by its length.
        java.nio.ByteBuffer wrapped = ByteBuffer.wrap(data);
        this.sendQueue.add(new PendingWrite(wrapped, null));
        this.bytesQueued.getAndAdd(data.length);

        scheduleFlush();
    }

    public final String toString() {
        return "Stream " + this.streamId;
    }
}
