package quic.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class CacheEvictor {
    private static final int THRESHOLD = 3;

    public final ConcurrentHashMap<Long, CacheEntry> entries = new ConcurrentHashMap<>();

    // number of outstanding ack-eliciting entries
    public final AtomicInteger count = new AtomicInteger(0);

    public final PacketScheduler scheduler;

    public final WindowState window;

    public final CongestionController metrics;

    // highest acked packet number received so far; entries at or below it are candidates for eviction
    public final AtomicLong largestAcked = new AtomicLong(0xFFFFFFFFFFFFFFFFL);

    public volatile long pendingDeadline = 0xFFFFFFFFFFFFFFFFL;

    // time at which the next eviction scan is due, -1 if none
    public volatile long nextDeadline = 0xFFFFFFFFFFFFFFFFL;

    public volatile boolean closed = false;

    public CacheEvictor(PacketScheduler scheduler, WindowState window, CongestionController metrics) {
        this.scheduler = scheduler;
        this.window = window;
        this.metrics = metrics;
    }

    // evicts all cache entries and stops further scans
    public final void clear() {
        closed = true;

        final var evicted = new ArrayList<CacheEntry>();
        for (final var entry : entries.values()) {
            if (!entry.pinned && !entry.evicted) {
                if (!entry.pinned && !entry.evicted) {
                    entry.evicted = true;
                    evicted.add(entry);
                }
            }
        }

        // evicted bytes no longer count as in-flight
        final var controller = metrics;
        long releasedBytes = 0L;
        for (final var entry : evicted) {
            releasedBytes += (long) entry.size;
        }
        controller.bytesInFlight.updateAndGet(new ReleaseBytes(releasedBytes));
        controller.settings.flushQueue();

        count.set(0);
        entries.clear();
        nextDeadline = 0xFFFFFFFFFFFFFFFFL;
        pendingDeadline = 0xFFFFFFFFFFFFFFFFL;
    }

    // evicts entries considered lost and plans the next scan
    public final void trim() {
        if (closed) {
            return;
        }
        // time window slightly larger than the current window size
        final var highest = window.highestReceived.get();
        final var factored = (int) (Math.max(highest == -1 ? window.capacity : highest, window.inFlight.get()) * 1.125f);

        final var time = System.currentTimeMillis();
        final var expiration = time - factored;

        final var filtered = new LinkedList<CacheEntry>();
        for (final var entry : entries.values()) {
            if (!entry.pinned && !entry.evicted) {
                // packet threshold or time threshold where packet number lower than largest acknowledged
                if ((entry.packet.getPacketNumber() <= largestAcked.get() - THRESHOLD) || (entry.packet.getPacketNumber() <= largestAcked.get() && entry.timestamp < expiration)) {
                    // ignore any standalone ack frames
                    if (!entry.packet.containsOnlyAcks()) {
                        filtered.add(entry);
                    }
                }
            }
        }
        if (!filtered.isEmpty()) {
            final var evicted = new LinkedList<CacheEntry>();
            // only ack-eliciting packets count as bytes in flight
            final var ackEliciting = new LinkedList<CacheEntry>();
            for (final var entry : filtered) {
                final var evict = !entry.pinned && !entry.evicted;
                if (evict) {
                    entry.evicted = true;
                }
                if (evict) {
                    evicted.addLast(entry);
                    if (Packet.isAckEliciting(entry.packet)) {
                        ackEliciting.addLast(entry);
                    }
                }
            }
            // decrement and evict
            count.getAndAdd((ackEliciting.size() * -1));
            for (final var entry : evicted) {
                entry.packet.toString();
                entry.onEvict.accept(entry.packet);
            }
            scheduler.engine.rescheduleTimer();

            // release the bytes of lost ack-eliciting packets
            final var controller = metrics;
            long lostBytes = 0L;
            CacheEntry largest = null;
            for (final var entry : ackEliciting) {
                lostBytes += (long) entry.size;
                if (largest == null || largest.packet.getPacketNumber() < entry.packet.getPacketNumber()) {
                    largest = entry;
                }
            }
            controller.bytesInFlight.updateAndGet(new ReleaseBytes(lostBytes));
            controller.settings.flushQueue();
            // a loss of a packet sent after the last reduction reduces the window again
            if (!ackEliciting.isEmpty()) {
                Objects.requireNonNull(largest);
                if (largest.timestamp > controller.recoveryStartTime) {
                    controller.recoveryStartTime = System.currentTimeMillis();
                    controller.slowStartThreshold = controller.congestionWindow.updateAndGet(controller.windowHalver);
                }
            }
            for (final var entry : evicted) {
                entries.remove(entry.packet.getPacketNumber());
            }
        }
        // oldest remaining candidate decides when to scan again
        final var scheduled = entries.values().stream().filter((p) -> !p.pinned && !p.evicted && p.packet.getPacketNumber() <= largestAcked.get() && !p.packet.containsOnlyAcks()).map((p) -> p.timestamp).min(Comparator.naturalOrder()).orElse(-1L);
        if (scheduled != -1 && scheduled > expiration) {
            nextDeadline = scheduled + factored;
        } else {
            nextDeadline = -1;
        }
    }
}
