/*
 * Caches the ordinal of HandshakeState.Initial as an int constant.
 */
package quic.core;

public final class StateConstants {
    public static final int INITIAL = HandshakeState.Initial.ordinal();

    private StateConstants() {
    }
}
