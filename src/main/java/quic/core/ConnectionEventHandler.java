/*
 * Routes connection events by kind: 0 hands the connection to its close listener, 1 raises the
 * TransportException in the App space, and any other kind sends the given frame in the App space.
 */
package quic.core;

import java.util.function.Consumer;

 public final class ConnectionEventHandler implements Consumer {
    public final int kind;
    public final QuicConnection connection;

    public ConnectionEventHandler(QuicConnection connection, int kind) {
        this.kind = kind;
        this.connection = connection;
    }

	@Override
	public void accept(Object data) {
		switch (kind) {
		case 0:
			Throwable ex = (Throwable) data;
			connection.closeListener.accept(connection);
			break;
		case 1:
			TransportException exception = (TransportException) data;
			connection.raiseError(PacketNumberSpace.App, exception);
			break;
		default:
		case 2:
			EncodedFrame frame = (EncodedFrame) data;
			// The callback is a fresh kind-2 handler, so frames passed to it take this same send
			// path.
			connection.send(PacketNumberSpace.App, frame, new ConnectionEventHandler(connection, 2));
		}
		
	}
}
