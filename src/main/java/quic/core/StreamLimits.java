/*
 * Flow-control values read by QuicStream: the endpoint role that picks a stream's window, the
 * three windows, maxData, and an atomic count of bytes sent. The longs are volatile so that
 * updates are seen by other threads.
 */
package quic.core;

import java.util.concurrent.atomic.AtomicLong;

public final class StreamLimits {
    public final EndpointRole role;
    public final AtomicLong sentBytes = new AtomicLong(0);

    public volatile long maxData = 0;
    public volatile long serverBidiWindow = 0;
    public volatile long clientBidiWindow = 0;
    public volatile long unidirWindow = 0;

    public StreamLimits(EndpointRole role) {
        this.role = role;
    }
}
