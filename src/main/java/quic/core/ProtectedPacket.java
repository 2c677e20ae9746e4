/*
 * Immutable ReceivedPacket holding a long header, its decoded frames, the packet number and the
 * keys; the accessors return the stored fields and getPacketType comes from the interface default
 * through the header. equals, hashCode and toString share one component array.
 */
package quic.core;

import java.util.Arrays;

public final class ProtectedPacket extends ValueObject implements ReceivedPacket {
    public final LongPacketHeader header;
    public final Frame[] frames;
    public final long packetNumber;
    public final PacketKeys keys;

    public ProtectedPacket(LongPacketHeader header, Frame[] frames, long packetNumber, PacketKeys keys) {
        this.header = header;
        this.frames = frames;
        this.packetNumber = packetNumber;
        this.keys = keys;
    }

    /**
     * Arrays.equals uses each element's equals, so packetNumber compares by value but the frames
     * array compares by identity, not element by element.
     */
    private Object[] components() {
        Long number = this.packetNumber;
        PacketKeys packetKeys = this.keys;
        return new Object[]{this.header, this.frames, number, packetKeys};
    }

    @Override
    public PacketKeys getKeys() {
        return this.keys;
    }

    @Override
    public boolean hasKeys() {
        // False when built with null keys, in which case getKeys returns null.
        return this.keys != null;
    }

    @Override
    public long getPacketNumber() {
        return this.packetNumber;
    }

    @Override
    public Frame[] getFrames() {
        return this.frames;
    }

    public boolean equals(Object obj) {
        if (obj != null) {
            Class type = obj.getClass();
            if (ProtectedPacket.class == type) {
                return Arrays.equals(this.components(), ((ProtectedPacket) obj).components());
            }
        }

        return false;
    }

    public int hashCode() {
        return Arrays.hashCode(this.components()) * 31 + ProtectedPacket.class.hashCode();
    }

    @Override
    public LongPacketHeader getHeader() {
        return this.header;
    }

    /**
     * Names f, g, h and i pair by index with header, frames, packetNumber and keys.
     */
    public String toString() {
        Object[] values = this.components();
        String[] names = "f;g;h;i".length() == 0 ? new String[0] : "f;g;h;i".split(";");
        StringBuilder builder = new StringBuilder();
        appendName(ProtectedPacket.class, builder, "[");
        int index = 0;

        for (int count = names.length; index < count; ++index) {
            builder.append(names[index]).append("=").append(values[index]);
            if (index != names.length - 1) {
                builder.append(", ");
            }
        }

        return builder.append("]").toString();
    }

}
