/*
 * Connection lifecycle states, with a check that is true only for Closing and Draining.
 */
package quic.core;

public enum ConnectionState {
    Created,
    Handshaking,
    Connected,
    Closing,
    Draining,
    Closed,
    Failed;

    public boolean isClosingOrDraining() {
        return this == Closing || this == Draining;
    }
}
