package address;

import quic.core.ConnectionId;

/**
 * The transport protocol that a multiaddr names last, with the QUIC version it stands for.
 */
public enum Protocol {
    QUIC_V1(ConnectionId.PRIMARY);

    public final ConnectionId version;

    Protocol(ConnectionId version) {
        this.version = version;
    }
}
