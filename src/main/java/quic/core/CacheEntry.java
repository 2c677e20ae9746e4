package quic.core;

import java.util.function.Consumer;

/**
 * A sent packet awaiting its ack: onEvict receives the packet when it is declared lost.
 */
public final class CacheEntry {
    public final Packet packet;
    public final long timestamp;
    public final int size;
    public final Consumer onEvict;
    public volatile boolean pinned;
    public volatile boolean evicted;

    public CacheEntry(Packet packet, long timestamp, int size, Consumer onEvict) {
        this.packet = packet;
        this.timestamp = timestamp;
        this.size = size;
        this.onEvict = onEvict;
    }
}
