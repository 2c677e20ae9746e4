/*
 * Builds a RESET_STREAM frame for a stream in a buffer sized exactly to its fields, so the backing
 * array is the whole frame.
 */
package quic.core;

import java.nio.ByteBuffer;
import java.util.function.Function;

/**
 * Builds a stream's RESET_STREAM frame (type 0x04: stream id, APPLICATION_ERROR, final size).
 */
public final class WakeTask implements Function<Integer, EncodedFrame> {
    public final QuicStream stream;
    public final int kind;

    public WakeTask(QuicStream stream, int kind) {
        this.stream = stream;
        this.kind = kind;
    }

    @Override
    public EncodedFrame apply(Integer maxSize) {
        long code = ErrorCode.APPLICATION_ERROR.value;
        long finalSize = stream.sendLimit;
        // The size is one type byte plus each field's varint length. For example, stream id 4
        // takes 1 byte, and a final size of 1000 takes 2 bytes because 1000 is below 16384.
        ByteBuffer buffer = ByteBuffer.allocate(1 + VarInt.size(stream.streamId) + VarInt.size(code) + VarInt.size(finalSize));
        buffer.put((byte) 0x04);
        VarInt.writeInt(stream.streamId, buffer);
        VarInt.writeLong(code, buffer);
        VarInt.writeLong(finalSize, buffer);
        return new EncodedFrame(FrameType.ResetStreamFrame, buffer.array());
    }
}
