/*
 * Collects the frames of one outgoing packet in a packet number space, with one callback per
 * frame, and sizes the result before PacketCodec.build turns it into a concrete packet. add keeps
 * chunks and consumers index-aligned, payloadLength sums the frame payloads, and encodedSize adds
 * the per-space header cost. Equality, hashing and toString all go through the same component
 * array.
 */
package quic.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public final class OutgoingPacket extends ValueObject {
    public final PacketNumberSpace packetSpace;
    public final List chunks;
    public final List consumers;
    public final long number;
    public final byte[] headerBytes;
    public final byte[] trailerBytes;

    public OutgoingPacket(PacketNumberSpace packetSpace, ArrayList chunks, ArrayList consumers, long number, byte[] headerBytes, byte[] trailerBytes) {
        this.packetSpace = packetSpace;
        this.chunks = chunks;
        this.consumers = consumers;
        this.number = number;
        this.headerBytes = headerBytes;
        this.trailerBytes = trailerBytes;
    }

    /**
     * Boxing the number to Long makes Arrays.equals and Arrays.hashCode compare it by value;
     * Arrays.equals calls each element's equals, so the lists compare by content while the two
     * byte arrays compare by identity.
     */
    private Object[] components() {
        Long packetNumber = this.number;
        byte[] header = this.headerBytes;
        byte[] trailer = this.trailerBytes;
        return new Object[]{this.packetSpace, this.chunks, this.consumers, packetNumber, header, trailer};
    }

    /**
     * Both lists grow together, so consumers.get(i) belongs to chunks.get(i); the lists must be
     * mutable.
     */
    public final void add(EncodedFrame frame, Consumer consumer) {
        this.chunks.add(frame);
        this.consumers.add(consumer);
    }

    // Size of the header for this packet space, plus payload and the 16 trailing bytes
    public final int encodedSize(int extra) {
        // Example with 8-byte trailerBytes, 8-byte headerBytes, 40 payload bytes and extra 0:
        // Initial gives 6+8+1+8+1+1 = 25 header bytes and 25+1+40+16 = 82 in total; Handshake
        // gives 24 and 81; App uses only 8+1 = 9 and totals 66. A payload of 63 or more makes the
        // length term 2 instead of 1.
        int headerSize;
        int payload;
        switch (this.packetSpace) {
            case Initial -> {
                payload = this.payloadLength() + extra;
                headerSize = 6 + this.trailerBytes.length + 1 + this.headerBytes.length + 1 + (payload + 1 <= 63 ? 1 : 2);
            }
            case Handshake -> {
                payload = this.payloadLength() + extra;
                headerSize = this.trailerBytes.length + 6 + 1 + this.headerBytes.length + (payload + 1 <= 63 ? 1 : 2);
            }
            case App -> {
                payload = this.payloadLength() + extra;
                headerSize = this.trailerBytes.length + 1;
            }
            // Reached only if the enum gains a constant not handled here.
            default -> throw new IncompatibleClassChangeError();
        }

        return headerSize + 1 + payload + 16;
    }

    public int hashCode() {
        return Arrays.hashCode(this.components()) * 31 + OutgoingPacket.class.hashCode();
    }

    public String toString() {
        Object[] values = this.components();
        String[] names = "f;g;h;i;j;k".length() == 0 ? new String[0] : "f;g;h;i;j;k".split(";");
        StringBuilder builder = new StringBuilder();
        appendName(OutgoingPacket.class, builder, "[");
        int index = 0;

        for (int count = names.length; index < count; ++index) {
            builder.append(names[index]).append("=").append(values[index]);
            if (index != names.length - 1) {
                builder.append(", ");
            }
        }

        return builder.append("]").toString();
    }

    public final int payloadLength() {
        int total = 0;

        // An empty chunk list yields 0.
        for (EncodedFrame frame : (Iterable<EncodedFrame>) this.chunks) {
            total += frame.payload.length;
        }

        return total;
    }

    public boolean equals(Object obj) {
        if (obj != null) {
            Class type = obj.getClass();
            if (OutgoingPacket.class == type) {
                return Arrays.equals(this.components(), ((OutgoingPacket) obj).components());
            }
        }

        return false;
    }
}
