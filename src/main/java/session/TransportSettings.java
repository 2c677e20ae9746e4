package session;

import address.Protocol;

/**
 * The transport a connection speaks, from the multiaddr it dials.
 */
public final class TransportSettings {
    public final Protocol protocol;

    public TransportSettings(Protocol protocol) {
        this.protocol = protocol;
    }
}
