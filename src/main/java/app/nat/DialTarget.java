/*
 * An immutable pair of a QUIC connection and the peer reached over it. It serves as the element of
 * the concurrent target set filled during reachability probing and as the input to
 * sendDialRequest. equals and hashCode cover both fields, so the same peer over a different
 * connection counts as a different target.
 */
package app.nat;

import java.util.Arrays;

import n5.Peer;

import quic.core.QuicConnection;
import quic.core.ValueObject;

public final class DialTarget extends ValueObject {
    public final QuicConnection connection;
    public final Peer peer;

    public DialTarget(QuicConnection connection, Peer peerResponse) {
        this.connection = connection;
        this.peer = peerResponse;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && DialTarget.class == o.getClass()) {
            DialTarget other = (DialTarget) o;
            return Arrays.equals(new Object[]{connection, peer}, new Object[]{other.connection, other.peer});
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = Arrays.hashCode(new Object[]{connection, peer}) * 31;
        // The element hash is multiplied by 31 and offset by the class hash; equal objects still
        // hash equally, since both parts depend only on the class and the fields.
        return DialTarget.class.hashCode() + hash;
    }

    @Override
    public String toString() {
        Object[] values = {connection, peer};
        String[] names;
        if ("f;g".length() == 0) {
            names = new String[0];
        } else {
            names = "f;g".split(";");
        }
        StringBuilder builder = new StringBuilder();
        ValueObject.appendName(DialTarget.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
