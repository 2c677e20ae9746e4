/*
 * Encodes a long-header initial packet and gives it value semantics. encode writes the first byte,
 * the version bytes, the length-prefixed destination and source IDs and a zero token length. It
 * then writes a varint length computed from the gathered frames, followed by the packet number,
 * and passes the buffer to PacketCodec.protect. The constructor takes packetNumber last, unlike
 * the handshake and application packets, where it comes first. getSize mirrors this layout,
 * including the token byte.
 */
package quic.core;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class InitialPacket extends ValueObject implements Packet {
    public final QuicVersion version;
    public final byte[] destinationId;
    public final byte[] sourceId;
    public final EncodedFrame[] payloads;
    public final long packetNumber;

    public InitialPacket(final QuicVersion version, final byte[] destinationId, final byte[] sourceId,
                         final EncodedFrame[] payloads, final long packetNumber) {
        this.version = version;
        this.destinationId = destinationId;
        this.sourceId = sourceId;
        this.payloads = payloads;
        this.packetNumber = packetNumber;
    }

    private Object[] fieldValues() {
        Long l = packetNumber;
        byte[] sourceId = this.sourceId;
        EncodedFrame[] payloads = this.payloads;
        return new Object[]{version, destinationId, sourceId, payloads, l};
    }

    @Override
    public final byte[] encode(final PacketKeys keys) {
        final ByteBuffer allocate = ByteBuffer.allocate(1500);
        // Version 2 gives (1 << 4) | 0xC0 = 0xD0; any other version gives 0xC0.
        final byte b = (byte)((this.version.isVersion2() ? 1 : 0) << 4 | 0xC0);
        final byte encodeLength = PacketCodec.encodeLength(b, packetNumber);
        PacketCodec.encodeLength(encodeLength, packetNumber);
        allocate.put(encodeLength);
        allocate.put(version.toBytes());
        // The ID lengths go into single bytes, so each ID must be at most 255 bytes long.
        allocate.put((byte)destinationId.length);
        allocate.put(destinationId);
        allocate.put((byte)sourceId.length);
        allocate.put(sourceId);
        // Empty token.
        allocate.put((byte)0);
        final byte[] encodePacketNumber = PacketCodec.encodePacketNumber(packetNumber);
        final ByteBuffer gather = PacketCodec.gather(payloads, encodePacketNumber.length);
        // The length is the gathered payload plus 16 plus the packet number bytes, and it is
        // written before the packet number itself, so gather must run first.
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
        // Adds one byte for the token beside the handshake layout. For example, 8-byte IDs and a
        // 40-byte payload give 57 ≤ 63, so the size is 8 + 6 + 1 + 8 + 1 + 1 + 1 + 40 + 16 = 82.
        return this.destinationId.length + 6 + 1 + this.sourceId.length + 1 + ((payloadLength + 1 + 16 > 63) ? 2 : 1) + 1 + payloadLength + 16;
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
        return PacketNumberSpace.Initial;
    }

    @Override
    public final boolean equals(final Object o) {
        boolean z = false;
        if (o != null) {
            Class c = o.getClass();
            if (InitialPacket.class == c) {
                z = Arrays.equals(fieldValues(), ((InitialPacket) o).fieldValues());
            }
        }
        return z;
    }

    @Override
    public final int hashCode() {
        int i = Arrays.hashCode(fieldValues()) * 31;
        return InitialPacket.class.hashCode() + i;
    }

    @Override
    public final String toString() {
        Object[] os = fieldValues();
        // The labels f to j pair by index with fieldValues, so both must keep the same count and
        // order; arrays print as their type and identity hash.
        int length = "f;g;h;i;j".length();
        int i = 0;
        String[] ss;
        if (length == 0) {
            ss = new String[0];
        } else {
            ss = "f;g;h;i;j".split(";");
        }
        Class<InitialPacket> c = InitialPacket.class;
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
