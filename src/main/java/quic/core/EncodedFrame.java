/*
 * Builds QUIC frames as byte arrays tagged with a FrameType. Each factory allocates a ByteBuffer,
 * writes the one-byte frame type and then the fields as variable-length integers through VarInt,
 * and wraps the result. The constructor keeps the given array without copying it. PING and
 * HANDSHAKE_DONE are built once at class load, since each payload is only its type byte. Equality
 * and hashing use the identity of the payload array, not its bytes.
 */
package quic.core;

import util.ByteArrays;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

public final class EncodedFrame extends ValueObject {
    public static final EncodedFrame HANDSHAKE_DONE;
    public static final EncodedFrame PING;
    /**
     * The number of bytes the largest varint takes, used to size a buffer before the values are
     * known.
     */
    public static final int MAX_VARINT_SIZE;
    public static final Random RANDOM;
    public final FrameType type;
    public final byte[] payload;

    static {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.put((byte) 0x1E);
        HANDSHAKE_DONE = new EncodedFrame(FrameType.HandshakeDoneFrame, buffer.array());

        ByteBuffer buffer2 = ByteBuffer.allocate(1);
        buffer2.put((byte) 0x01);
        PING = new EncodedFrame(FrameType.PingFrame, buffer2.array());

        MAX_VARINT_SIZE = VarInt.size(Long.MAX_VALUE);
        RANDOM = new Random();
    }

    public EncodedFrame(FrameType type, byte[] payload) {
        this.type = type;
        this.payload = payload;
    }

    public static EncodedFrame buildAckFrame(Range[] ranges, int ackDelay) {
        // The delay is multiplied by 1000 and divided by 8, so 3 becomes 375; the multiply is done
        // in long so it cannot overflow an int.
        long delay = (long) ackDelay * 1000 / 8;

        // ranges must not be empty and must be ordered from highest to lowest, with ranges[0]
        // holding the largest acknowledged number.
        Range first = ranges[0];
        long largest = first.to;
        long encodedDelay = delay;

        ByteBuffer buffer = ByteBuffer.allocate(MAX_VARINT_SIZE * 2 * ranges.length);
        buffer.put((byte) 0x02);
        VarInt.writeLong(largest, buffer);
        VarInt.writeLong(encodedDelay, buffer);
        VarInt.writeInt(ranges.length - 1, buffer);

        long from = first.from;
        // The first range is sent as its length minus one, so a range from 10 to 12 writes 2.
        VarInt.writeInt((int) (largest - from + 1) - 1, buffer);

        // Each further range is written as the gap to the previous range and its own length.
        for (int index = 1; index < ranges.length; index++) {
            Range range = ranges[index];
            long to = range.to;
            long nextFrom = range.from;

            // After a range 10..12, a range 5..7 writes gap 10 - 7 - 2 = 1 and length 7 - 5 = 2.
            VarInt.writeInt((int) (from - to) - 2, buffer);
            VarInt.writeInt((int) (to - nextFrom + 1) - 1, buffer);
            from = nextFrom;
        }

        // The buffer was sized for the worst case, so only the bytes written so far are copied
        // out.
        byte[] trimmed = new byte[buffer.position()];
        ((Buffer) buffer).flip();
        buffer.get(trimmed);

        return new EncodedFrame(FrameType.AckFrame, trimmed);
    }

    public static EncodedFrame buildConnectionClose(TransportException transportException) {
        short code = transportException.errorCode.value;

        byte[] reason = ByteArrays.EMPTY;
        String message = transportException.getMessage();
        if (message != null) {
            int index = 0;
            int length = message.length();
            boolean allWhitespace = true;

            // Scans code points until it finds one that is not whitespace. A null, empty or
            // all-whitespace message leaves reason empty.
            while (true) {
                if (index < length) {
                    int codePoint = message.codePointAt(index);
                    if (!Character.isWhitespace(codePoint)) {
                        allWhitespace = false;
                        break;
                    }
                    index += Character.charCount(codePoint);
                } else {
                    break;
                }
            }

            if (!allWhitespace) {
                reason = message.getBytes(StandardCharsets.UTF_8);
            }
        }

        // The frame-type field is always 0. totalSize matches the bytes written exactly, so
        // array() has no trailing space.
        long frameType = 0;
        int totalSize = VarInt.size(code) + 1 + VarInt.size(frameType);
        totalSize += VarInt.size(reason.length) + reason.length;

        ByteBuffer buffer = ByteBuffer.allocate(totalSize);
        buffer.put((byte) 0x1C);
        VarInt.writeInt(code, buffer);
        VarInt.writeInt((int) frameType, buffer);
        VarInt.writeInt(reason.length, buffer);
        buffer.put(reason);

        return new EncodedFrame(FrameType.ConnectionCloseFrame, buffer.array());
    }

    public static EncodedFrame buildMaxStreamData(int streamId, long limit) {
        int headerLength;
        ByteBuffer buffer = ByteBuffer.allocate(VarInt.size(limit)
            + (headerLength = 1 + VarInt.size(streamId)));
        buffer.put((byte) 0x11);
        VarInt.writeInt(streamId, buffer);
        VarInt.writeLong(limit, buffer);

        return new EncodedFrame(FrameType.MaxStreamDataFrame, buffer.array());
    }

    public static EncodedFrame buildMaxStreams(long limit, boolean bidirectional) {
        // 0x12 limits bidirectional streams and 0x13 limits unidirectional ones.
        ByteBuffer byteBuffer = ByteBuffer.allocate(1 + VarInt.size(limit));
        if (bidirectional) {
            byteBuffer.put((byte) 0x12);
        } else {
            byteBuffer.put((byte) 0x13);
        }

        VarInt.writeLong(limit, byteBuffer);
        return new EncodedFrame(FrameType.MaxStreamsFrame, byteBuffer.array());
    }

    public static EncodedFrame buildPadding(int length) {
        // The payload is length zero bytes; a negative length makes allocate throw
        // IllegalArgumentException.
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.put(new byte[length]);
        return new EncodedFrame(FrameType.PaddingFrame, buffer.array());
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj != null && EncodedFrame.class == obj.getClass()) {
            EncodedFrame other = (EncodedFrame) obj;
            // Arrays.equals on an Object[] calls each element's equals, so a payload matches only
            // the very same array.
            return Arrays.equals(new Object[]{this.type, this.payload}, new Object[]{other.type, other.payload});
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Follows the same identity rule as equals, with the class hash added, so equal frames
        // hash equally.
        int fieldsHash = Arrays.hashCode(new Object[]{this.type, this.payload}) * 31;
        int classHash = EncodedFrame.class.hashCode();
        return fieldsHash + classHash;
    }

    @Override
    public final String toString() {
        Object[] objects = new Object[]{this.type, this.payload};
        String[] split;

        // The labels f and g pair in order with the entries of objects, so there must never be
        // more labels than values.
        if ("f;g".length() == 0) {
            split = new String[0];
        } else {
            split = "f;g".split(";");
        }

        StringBuilder builder = new StringBuilder();
        appendName(EncodedFrame.class, builder, "[");

        for (int index = 0; index < split.length; index++) {
            String fieldName = split[index];
            Object fieldValue = objects[index];

            builder.append(fieldName);
            builder.append("=");
            builder.append(fieldValue);

            if (index != split.length - 1) {
                builder.append(", ");
            }
        }

        builder.append("]");
        return builder.toString();
    }
}
