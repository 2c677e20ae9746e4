package address;

import quic.core.QuicVersion;

/**
 * The transport protocol that a multiaddr names last, with the QUIC version it stands for.
 */
public enum Protocol {
    QUIC_V1(QuicVersion.PRIMARY);

    public final QuicVersion version;

    Protocol(QuicVersion version) {
        this.version = version;
    }
}
