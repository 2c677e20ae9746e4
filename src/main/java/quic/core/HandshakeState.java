/*
 * Handshake progress in declared order; isBefore compares ordinals, so reordering constants
 * changes its answers.
 */
package quic.core;

public enum HandshakeState {
    Initial,
    HasHandshakeKeys,
    HasAppKeys,
    Confirmed;

    public boolean isBefore(HandshakeState other) {
        return ordinal() < other.ordinal();
    }
}
