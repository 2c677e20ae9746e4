package quic.core;

import java.util.function.LongUnaryOperator;

/**
 * Takes acked or lost bytes out of the bytes in flight, never below zero.
 */
public record ReleaseBytes(long bytes) implements LongUnaryOperator {
    @Override
    public long applyAsLong(long inFlight) {
        return Math.max(0L, inFlight - bytes);
    }
}
