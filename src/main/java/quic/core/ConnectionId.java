/*
 * Wraps connection id bytes as a value whose equality and hash follow the array's contents, so
 * equal ids match as map keys.
 */
package quic.core;

import java.util.Arrays;

public final class ConnectionId extends ValueObject {
    public final byte[] bytes;

    public ConnectionId(byte[] bytes) {
        this.bytes = bytes;
    }

    public boolean equals(Object obj) {
        if (obj instanceof ConnectionId) {
            byte[] otherBytes = ((ConnectionId) obj).bytes;
            // Compares element by element, so separate arrays holding the same bytes are equal.
            return Arrays.equals(this.bytes, otherBytes);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return Arrays.hashCode(this.bytes);
    }

    public String toString() {
        Object[] values = new Object[]{this.bytes};
        String[] names = "f".length() == 0 ? new String[0] : "f".split(";");
        StringBuilder builder = new StringBuilder();
        appendName(ConnectionId.class, builder, "[");
        int index = 0;

        // Pairs each name with the value at the same index; the single name "f" gives
        // "ConnectionId[f=...]".
        for (int count = names.length; index < count; ++index) {
            builder.append(names[index]).append("=").append(values[index]);
            if (index != names.length - 1) {
                builder.append(", ");
            }
        }

        return builder.append("]").toString();
    }

}
