/*
 * A ScheduledFuture that never completes or cancels. cancel reports failure, both status checks
 * return false, the delay is zero, and both get methods return null at once without waiting.
 */
package quic.core;

import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class NoOpScheduledFuture implements ScheduledFuture {
    @Override
    public final int compareTo(Object obj) {
        // The cast rejects any argument that is not a Delayed; any other pair compares as equal.
        Delayed delayed = (Delayed) obj;
        return 0;
    }

    @Override
    public final long getDelay(TimeUnit timeUnit) {
        return 0L;
    }

    @Override
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public final Object get() {
        return null;
    }

    @Override
    public final Object get(long timeout, TimeUnit timeUnit) {
        return null;
    }

    @Override
    public final boolean isCancelled() {
        return false;
    }

    @Override
    public final boolean isDone() {
        return false;
    }
}
