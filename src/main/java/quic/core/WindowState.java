/*
 * Shared window counters; CacheEvictor.trim multiplies the larger of inFlight and highestReceived
 * (capacity while that is -1) by 1.125 to get its loss time window.
 */
package quic.core;

import java.util.concurrent.atomic.AtomicInteger;

public final class WindowState {
    // used as window size while no value has been received
    public final int capacity;

    public final AtomicInteger lastAcked = new AtomicInteger(-1);

    public final AtomicInteger highestReceived = new AtomicInteger(-1);

    public final AtomicInteger lowestPending = new AtomicInteger(Integer.MAX_VALUE);

    public final AtomicInteger inFlight = new AtomicInteger(0);

    public volatile int sizeHint = 26;

    public WindowState(final int capacity) {
        this.capacity = capacity;
    }
}
