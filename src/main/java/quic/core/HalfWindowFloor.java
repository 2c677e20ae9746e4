/*
 * Halves a window with a floor of 2400: 12000 gives 6000, and 4000 gives 2400.
 */
package quic.core;

import java.util.function.LongUnaryOperator;

public final class HalfWindowFloor implements LongUnaryOperator {
    @Override
    public final long applyAsLong(final long n) {
        return Math.max(2400L, n / 2L);
    }
}
