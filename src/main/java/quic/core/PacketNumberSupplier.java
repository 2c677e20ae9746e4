/*
 * Adapts a connection to IntSupplier: each getAsInt call asks connection.packetNumber() at call
 * time, so no value is ever cached here.
 */
package quic.core;

import java.util.function.IntSupplier;

public final class PacketNumberSupplier implements IntSupplier {
    public final QuicConnection connection;

    public PacketNumberSupplier(final QuicConnection connection) {
        this.connection = connection;
    }

    @Override
    public final int getAsInt() {
        return connection.packetNumber();
    }
}
