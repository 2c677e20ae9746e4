/*
 * Builds the next outgoing frame for either a stream manager or one stream, chosen by kind at
 * construction. Kinds 0 and 1 clear a pending flag and emit a bidirectional or unidirectional
 * max-streams frame from the current limit. Any other kind drains the stream's send queue into one
 * stream frame that fits maxSize and both flow-control windows. It charges the credit it uses,
 * completes the futures of fully sent chunks and asks for another flush while data remains. It
 * returns null when nothing can be sent.
 */
package quic.core;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;

// produces at most one frame per call: a limit update or the next stream frame
public final class StreamFrameProducer implements Function<Integer, EncodedFrame> {
    /**
     * 0 and 1 select a manager limit update; any other value is treated as a stream.
     */
    public int kind;

    public final Object target;

    public StreamFrameProducer(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public StreamFrameProducer(QuicStream stream) {
        this(2, stream);
    }

    public StreamFrameProducer(StreamManager state) {
        this(0, state);
    }

    /**
     * Always uses kind 1, whatever variant is passed.
     */
    public StreamFrameProducer(StreamManager state, int variant) {
        this(1, state);
    }

    public final EncodedFrame nextFrame(Integer maxSize) {
        switch (kind) {
            case 0: {
                final var state = (StreamManager) target;
                // The flag is cleared before the limit is read, so a change made after this point
                // can request a new update.
                state.bidiUpdatePending.set(false);
                return EncodedFrame.buildMaxStreams(state.bidiStreamLimit.get() / 4L, true);
            }
            case 1: {
                final var state = (StreamManager) target;
                state.uniUpdatePending.set(false);
                return EncodedFrame.buildMaxStreams(state.uniStreamLimit.get() / 4L, false);
            }
            default: {
                final var stream = (QuicStream) target;
                final int size = maxSize;
                if (stream.aborted.get() || stream.sendQueue.isEmpty()) {
                    return null;
                }
                // highest offset allowed by stream and connection flow control
                SendLimit fc = stream.flowControl;
                // All-ones in offset or limit marks a stream without flow-control state;
                // nextMaxData then stays negative and no frame is built.
                long nextMaxData = 0xFFFFFFFFFFFFFFFFL;
                if (fc.offset != 0xFFFFFFFFFFFFFFFFL && fc.limit != 0xFFFFFFFFFFFFFFFFL) {
                    // Credit is the smaller of the stream window and the connection window: limit
                    // 1000, offset 600, maxData 5000 and sentBytes 4800 give 200, so nextMaxData
                    // is 800.
                    long credit = Math.min(fc.limit - fc.offset, fc.limits.maxData - fc.limits.sentBytes.get());
                    nextMaxData = fc.offset + credit;
                }
                if (nextMaxData < 0) {
                    return null;
                }
                final var pending = stream.bytesQueued.get();
                if (nextMaxData <= stream.sendLimit && pending != 0) {
                    // blocked by flow control; announce it once per offset
                    if (stream.sendLimit != stream.bytesWritten) {
                        stream.bytesWritten = stream.sendLimit;
                        // Size estimate: the stream id, one type byte and eight bytes for the
                        // value.
                        stream.sender.schedule(VarInt.size(stream.streamId) + 1 + 8, new SendTask(stream, 3), new StreamAction(stream, 0));
                        stream.connection.flush();
                    }

                    return null;
                }
                // frame header: type byte, stream id and offset
                final int remaining = VarInt.size(stream.streamId) + 1 + VarInt.size(stream.sendLimit);

                // Payload budget is maxSize minus the header, VarInt.size(0) for the length field
                // and one spare byte; a 3-byte header with a one-byte length size leaves 1195 of
                // 1200.
                final int trailing = Math.min(pending, size - (VarInt.size(0) + remaining) - 1);

                // take as much credit as the payload needs
                long nextLimit = stream.sendLimit + trailing;

                fc = stream.flowControl;
                long newOffset = 0xFFFFFFFFFFFFFFFFL;
                if (fc.offset != 0xFFFFFFFFFFFFFFFFL && fc.limit != 0xFFFFFFFFFFFFFFFFL) {
                    long available = Math.min(fc.limit - fc.offset, fc.limits.maxData - fc.limits.sentBytes.get());
                    long wanted = nextLimit - fc.offset;
                    long consumed = Math.min(wanted, available);
                    if (wanted < 0) {
                        throw new IllegalArgumentException();
                    }
                    // Credit is charged here, before copying: consumed is added to the connection
                    // counter and advances the stream's offset.
                    fc.limits.sentBytes.getAndAdd(consumed);

                    fc.offset = fc.offset + consumed;

                    newOffset = fc.offset;
                }
                // Bytes sendable past the current send offset; this is negative when the offset
                // holds the all-ones marker.
                final var maxSend = (int) (newOffset - stream.sendLimit);

                if (maxSend < 0) {
                    return null;
                }
                int length = Math.min(maxSend, trailing);

                byte[] b = new byte[length];
                int index = 0;
                while (index < length && !stream.sendQueue.isEmpty()) {
                    final var chunk = stream.sendQueue.peek();
                    if (chunk != null) {
                        // A chunk that fits is drained and removed, completing its future; a
                        // larger chunk gives up only what fits and stays at the head with its
                        // position advanced.
                        if (chunk.data.remaining() <= length - index) {
                            final var next = chunk.data.remaining() + index;
                            chunk.data.get(b, index, chunk.data.remaining());

                            final var removed = stream.sendQueue.poll();
                            Objects.requireNonNull(removed);
                            final var future = removed.future;
                            if (future != null) {
                                future.complete(stream);
                            }

                            index = next;
                        } else {
                            chunk.data.get(b, index, length - index);
                            index = length;
                        }
                    }
                }

                var finished = false;

                // the empty buffer marks the end of the stream
                if (!stream.sendQueue.isEmpty() && (stream.sendQueue.peek().data == stream.emptyBuffer)) {
                    finished = true;
                    final var removed = stream.sendQueue.poll();
                    Objects.requireNonNull(removed);
                    final var future = removed.future;
                    if (future != null) {
                        future.complete(stream);
                    }
                }
                if (index == 0 && !finished) {
                    // no bytes - no packet
                    return null;
                }

                // Only the bytes actually copied leave the queued count.
                stream.bytesQueued.getAndAdd((index * -1));

                if (index < length) {
                    b = Arrays.copyOfRange(b, 0, index);
                }
                // frame layout: type, stream id, offset, length, data
                final int streamId = stream.streamId;
                final long offset = stream.sendLimit;
                final var buffer = ByteBuffer.allocate(VarInt.size(b.length) + VarInt.size(offset) + VarInt.size(streamId) + 1 + b.length);
                // 14 is the stream frame type with the offset and length fields present; or-ing 1
                // adds FIN.
                final byte type = (byte) 14;
                buffer.put(finished ? (byte) (type | 1) : type);
                VarInt.writeInt(streamId, buffer);
                VarInt.writeLong(offset, buffer);
                VarInt.writeInt(b.length, buffer);
                buffer.put(b);
                final var frame = new EncodedFrame(FrameType.StreamFrame, buffer.array());
                // sendLimit advances only after the frame has used the old value as its offset.
                stream.sendLimit += index;
                if (!stream.sendQueue.isEmpty()) {
                    // Leftover data requests another call rather than looping here.
                    stream.scheduleFlush();
                }
                if (finished) {
                    // Setting the marker makes later calls return null at the nextMaxData check.
                    stream.flowControl.limit = 0xFFFFFFFFFFFFFFFFL;
                    stream.flowControl.offset = 0xFFFFFFFFFFFFFFFFL;
                }

                return frame;
            }
        }
    }

    @Override
    public EncodedFrame apply(Integer size) {
        return nextFrame(size);
    }
}
