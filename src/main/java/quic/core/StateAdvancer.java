/*
 * Moves a HandshakeState forward and never back. Mode 0, and any mode other than 1 and 2, lifts it
 * to Confirmed; mode 1 lifts it to HasAppKeys and mode 2 to HasHandshakeKeys. A state that is not
 * before its target comes back unchanged, so applying the operator twice gives the same result as
 * applying it once.
 */
package quic.core;

import java.util.function.UnaryOperator;

public final class StateAdvancer implements UnaryOperator {
    public final int mode;

    public StateAdvancer(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object apply(Object obj) {
        HandshakeState confirmed = HandshakeState.Confirmed;
        switch (this.mode) {
            case 0: {
                HandshakeState state = (HandshakeState) obj;
                return !state.isBefore(confirmed) ? state : confirmed;
            }
            case 1: {
                HandshakeState state = (HandshakeState) obj;
                HandshakeState target = HandshakeState.HasAppKeys;
                return state.isBefore(target) ? target : state;
            }
            case 2: {
                HandshakeState state = (HandshakeState) obj;
                HandshakeState target = HandshakeState.HasHandshakeKeys;
                return state.isBefore(target) ? target : state;
            }
            default: {
                HandshakeState state = (HandshakeState) obj;
                int initial = StateConstants.INITIAL;
                return !state.isBefore(confirmed) ? state : confirmed;
            }
        }
    }
}
