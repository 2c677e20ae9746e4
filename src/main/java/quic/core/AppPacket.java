/*
 * Encodes a short-header application packet and gives it value semantics. encode writes a first
 * byte, the destination ID and the encoded packet number into a 1500-byte buffer.
 * PacketCodec.gather then collects the frames, and PacketCodec.protect writes the protected
 * payload after the header; the bytes up to the final position are returned. getSize estimates the
 * size without encoding. equals, hashCode and toString all read one field array.
 */
package quic.core;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class AppPacket extends ValueObject implements Packet {
    public final QuicVersion version;
    public final byte[] destinationId;
    public final EncodedFrame[] payloads;
    public final long packetNumber;

    public AppPacket(final long packetNumber, final QuicVersion version, final byte[] destinationId, final EncodedFrame[] payloads) {
        this.version = version;
        this.destinationId = destinationId;
        this.payloads = payloads;
        this.packetNumber = packetNumber;
    }

    /**
     * The order here fixes the order of the toString labels. The arrays stay as elements, so
     * equals and hashCode see them by reference, not by content.
     */
    private Object[] fieldValues() {
        Long l = packetNumber;
        return new Object[]{version, destinationId, payloads, l};
    }

    @Override
    public final byte[] encode(final PacketKeys keys) {
        // A put beyond the 1500-byte capacity throws BufferOverflowException.
        final ByteBuffer allocate = ByteBuffer.allocate(1500);
        // Short header with the key phase bit.
        final byte b = (byte)((keys.keyPhase % 2) << 2 | 0x40);
        allocate.put(PacketCodec.encodeLength(b, packetNumber));
        allocate.put(destinationId);
        final byte[] encodePacketNumber = PacketCodec.encodePacketNumber(packetNumber);
        allocate.put(encodePacketNumber);
        final ByteBuffer gather = PacketCodec.gather(payloads, encodePacketNumber.length);
        PacketCodec.protect(allocate, encodePacketNumber.length, gather, keys, this.packetNumber);
        // The limit is set at the written end so that rewind followed by get copies exactly the
        // encoded bytes.
        allocate.limit(allocate.position());
        final byte[] array = new byte[allocate.limit()];
        allocate.rewind();
        allocate.get(array);
        return array;
    }

    @Override
    public final int getSize() {
        final int payloadLength = this.getPayloadLength();
        // For example, an 8-byte ID and a 100-byte payload give 8 + 1 + 1 + 100 + 16 = 126.
        return this.destinationId.length + 1 + 1 + payloadLength + 16;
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
        return PacketNumberSpace.App;
    }

    @Override
    public final boolean equals(final Object o) {
        boolean z = false;
        if (o != null) {
            Class c = o.getClass();
            if (AppPacket.class == c) {
                z = Arrays.equals(fieldValues(), ((AppPacket) o).fieldValues());
            }
        }
        return z;
    }

    @Override
    public final int hashCode() {
        int i = Arrays.hashCode(fieldValues()) * 31;
        return AppPacket.class.hashCode() + i;
    }

    @Override
    public final String toString() {
        Object[] os = fieldValues();
        // The labels f, g, h and i pair by index with fieldValues, so both must keep the same
        // count and order; an extra label would read past the value array.
        int length = "f;g;h;i".length();
        int i = 0;
        String[] ss;
        if (length == 0) {
            ss = new String[0];
        } else {
            ss = "f;g;h;i".split(";");
        }
        Class<AppPacket> c = AppPacket.class;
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
