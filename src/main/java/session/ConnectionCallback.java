package session;

import quic.core.Connection;
import s2.StreamData;

/**
 * The stream factory of a connection: streams that the peer opens get handler's messages.
 */
public final class ConnectionCallback extends StreamData {
    public final int kind;

    public ConnectionCallback(Connection handler, int kind) {
        super(handler);
        this.kind = kind;
    }
}
