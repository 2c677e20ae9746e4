/*
 * Encodes a long-header handshake packet and gives it value semantics. encode writes the first
 * byte, the version bytes, the length-prefixed destination and source IDs, a variable-length
 * length field and the packet number into a 1500-byte buffer, then hands the gathered frames to
 * PacketCodec.protect. The length field is computed from the gathered payload, so gather must run
 * before the field is written. getSize estimates the same layout without encoding.
 */
package quic.core;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class HandshakePacket extends ValueObject implements Packet {
    public final QuicVersion version;
    public final byte[] destinationId;
    public final byte[] sourceId;
    public final EncodedFrame[] payloads;
    public final long packetNumber;

    public HandshakePacket(final long packetNumber, final QuicVersion version, final byte[] destinationId,
                           final byte[] sourceId, final EncodedFrame[] payloads) {
        this.version = version;
        this.destinationId = destinationId;
        this.sourceId = sourceId;
        this.payloads = payloads;
        this.packetNumber = packetNumber;
    }

    private Object[] fieldValues() {
        Long l = packetNumber;
        return new Object[]{version, destinationId, sourceId, payloads, l};
    }

    @Override
    public final byte[] encode(final PacketKeys keys) {
        final ByteBuffer allocate = ByteBuffer.allocate(1500);
        // Version 2 gives (3 << 4) | 0xC0 = 0xF0; any other version gives (2 << 4) | 0xC0 = 0xE0.
        final byte b = (byte)((version.isVersion2() ? 3 : 2) << 4 | 0xC0);
        final byte b2 = PacketCodec.encodeLength(b, packetNumber);
        PacketCodec.encodeLength(b2, packetNumber);
        allocate.put(b2);
        allocate.put(this.version.toBytes());
        // Each ID length is written as a single byte, so an ID must be at most 255 bytes long.
        allocate.put((byte)this.destinationId.length);
        allocate.put(this.destinationId);
        allocate.put((byte)this.sourceId.length);
        allocate.put(this.sourceId);
        final byte[] encodePacketNumber = PacketCodec.encodePacketNumber(this.packetNumber);
        final ByteBuffer gather = PacketCodec.gather(payloads, encodePacketNumber.length);
        // Counts the packet number, the payload and 16 more bytes; for example, a 100-byte
        // gathered payload with a 2-byte packet number writes 118.
        VarInt.writeInt(gather.limit() + 16 + encodePacketNumber.length, allocate);
        allocate.put(encodePacketNumber);
        PacketCodec.protect(allocate, encodePacketNumber.length, gather, keys, packetNumber);
        allocate.limit(allocate.position());
        final byte[] array = new byte[allocate.position()];
        allocate.rewind();
        allocate.get(array);
        return array;
    }

    @Override
    public final int getSize() {
        final int payloadLength = this.getPayloadLength();
        // The length field is counted as 2 bytes once payload + 17 exceeds 63. For example, 8-byte
        // IDs and a 50-byte payload give 67 > 63, so the size is 8 + 6 + 1 + 8 + 2 + 1 + 50 + 16 =
        // 92.
        return this.destinationId.length + 6 + 1 + this.sourceId.length + ((payloadLength + 1 + 16 > 63) ? 2 : 1) + 1 + payloadLength + 16;
    }

    @Override
    public final long getPacketNumber() {
        return packetNumber;
    }

    @Override
    public final EncodedFrame[] getFrames() {
        return payloads;
    }

    @Override
    public final PacketNumberSpace getSpace() {
        return PacketNumberSpace.Handshake;
    }

    @Override
    public final boolean equals(final Object o) {
        boolean z = false;
        if (o != null) {
            Class c = o.getClass();
            if (HandshakePacket.class == c) {
                // The arrays are compared by reference, since Arrays.equals calls equals on each
                // element and arrays inherit identity equals.
                z = Arrays.equals(fieldValues(), ((HandshakePacket) o).fieldValues());
            }
        }
        return z;
    }

    @Override
    public final int hashCode() {
        int i = Arrays.hashCode(fieldValues()) * 31;
        return HandshakePacket.class.hashCode() + i;
    }

    @Override
    public final String toString() {
        Object[] os = fieldValues();
        int length = "f;g;h;i;j".length();
        int i = 0;
        String[] ss;
        if (length == 0) {
            ss = new String[0];
        } else {
            ss = "f;g;h;i;j".split(";");
        }
        Class<HandshakePacket> c = HandshakePacket.class;
        StringBuilder builder = new StringBuilder();
        ValueObject.appendName(c, builder, "[");
        for (; i < ss.length; i++) {
            builder.append(ss[i]);
            builder.append("=");
            builder.append(os[i]);
            if (i != ss.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
