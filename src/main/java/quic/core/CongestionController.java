/*
 * Groups congestion state readable across threads: atomic counters for bytes in flight and a
 * window starting at 12000, volatile RTT, recovery-time and slow-start fields, and a
 * HalfWindowFloor that maps n to max(2400, n/2). The volatile fields give visibility only, so
 * read-modify-write on them is not atomic.
 */
package quic.core;

import java.util.concurrent.atomic.AtomicLong;

public final class CongestionController {
    public final PacketScheduler settings;
    public final AtomicLong bytesInFlight;
    public final AtomicLong congestionWindow;
    public final HalfWindowFloor windowHalver;
    public volatile long minRtt;
    public volatile long smoothedRtt;
    // packets sent before this time do not reduce the window again
    public volatile long recoveryStartTime;
    public volatile long slowStartThreshold = Long.MAX_VALUE;

    public CongestionController(final PacketScheduler settings) {
        this.bytesInFlight = new AtomicLong(0L);
        this.congestionWindow = new AtomicLong(12000L);
        this.windowHalver = new HalfWindowFloor();
        this.minRtt = 9223372036854775807L;
        this.smoothedRtt = 0L;
        this.settings = settings;
    }
}
