package quic.core;

/**
 * What every connection has from its start: the QUIC version it speaks and its role.
 */
public abstract class ConnectionBase {
    public final QuicVersion version;
    public final EndpointRole role;

    protected ConnectionBase(QuicVersion version, EndpointRole role) {
        this.version = version;
        this.role = role;
    }
}
