/*
 * Pairs a packet with a raw Consumer callback as an immutable value. Equality requires the exact
 * class and delegates to the packet's and the callback's own equals. Two wrappers of equal packets
 * therefore differ when their callbacks are distinct objects compared by identity. hashCode
 * combines both hashes with the class hash, and toString labels the two values f and g.
 */
package quic.core;

import java.util.Arrays;
import java.util.function.Consumer;

public final class PacketWithCallback extends ValueObject {
    public final Packet packet;
    public final Consumer callback;

    public PacketWithCallback(final Packet packet, final Consumer callback) {
        this.packet = packet;
        this.callback = callback;
    }

    @Override
    public final boolean equals(final Object o) {
        if (o != null) {
            Class c = o.getClass();
            if (PacketWithCallback.class == c) {
                Object[] os = {packet, callback};
                PacketWithCallback other = (PacketWithCallback) o;
                // A null packet or callback is allowed here, because Arrays.equals treats two
                // nulls as equal.
                return Arrays.equals(os, new Object[]{other.packet, other.callback});
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int i = Arrays.hashCode(new Object[]{packet, callback}) * 31;
        return PacketWithCallback.class.hashCode() + i;
    }

    @Override
    public final String toString() {
        Object[] os = new Object[2];
        int i = 0;
        os[0] = packet;
        os[1] = callback;
        String[] ss;
        if ("f;g".length() == 0) {
            ss = new String[0];
        } else {
            ss = "f;g".split(";");
        }
        Class<PacketWithCallback> c = PacketWithCallback.class;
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
