/*
 * Splits handshake bytes into CRYPTO frames of at most 1000 data bytes, numbers them with a
 * running offset, and queues each with a loss callback; acked adds up the lengths passed to
 * handleAck.
 */
package quic.core;

import java.nio.ByteBuffer;

import frames.FrameQueue;

/**
 * Sends one space's TLS handshake bytes as CRYPTO frames; a lost frame goes back on the queue
 * through ForwardingConsumer.
 */
public final class CryptoSender {
    private static final int MAX_CHUNK = 1000;

    public final FrameQueue queue;
    public long offset;
    public long acked;

    public CryptoSender(FrameQueue queue) {
        this.queue = queue;
    }

    /**
     * Synchronized so concurrent sends never reuse an offset. Example: from offset 0, 2,500 bytes
     * give frames at offsets 0, 1000 and 2000 with lengths 1000, 1000 and 500.
     */
    public synchronized void send(byte[] data) {
        for (int start = 0; start < data.length; start += MAX_CHUNK) {
            int length = Math.min(MAX_CHUNK, data.length - start);
            // Sized exactly for the type byte, the offset and length varints, and the data, so
            // array() holds no spare bytes.
            ByteBuffer frame = ByteBuffer.allocate(1 + VarInt.size(offset) + VarInt.size(length) + length);
            frame.put((byte) 0x06);
            VarInt.writeLong(offset, frame);
            VarInt.writeInt(length, frame);
            frame.put(data, start, length);
            offset += length;
            queue.add(new EncodedFrame(FrameType.CryptoFrame, frame.array()), new ForwardingConsumer(this, 0));
        }
    }

    public synchronized void handleAck(int length) {
        acked += length;
    }
}
