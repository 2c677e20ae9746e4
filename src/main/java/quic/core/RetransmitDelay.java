/*
 * Grows a backoff: below threshold it adds the entry size, otherwise 1200*size/backoff (size 10,
 * backoff 200 gives 260).
 */
package quic.core;

import java.util.function.LongUnaryOperator;

public record RetransmitDelay(CacheEntry entry, long threshold) implements LongUnaryOperator {
    @Override
    public long applyAsLong(long backoff) {
        return backoff < threshold ? backoff + entry.size : 1200L * entry.size / backoff + backoff;
    }
}
