/*
 * Keeps one CacheEvictor per packet-number space, all sharing the scheduler, window and congestion
 * controller. onAck removes acknowledged entries, releases bytes in flight, lets the window grow,
 * samples the RTT, resets the probe backoff, trims the evictor, re-arms the timer and flushes the
 * scheduler. Only one timer future is live: rescheduleTimer cancels it and schedules onTimer on a
 * single daemon thread at the earliest deadline over open evictors. onTimer trims every evictor,
 * sends PING probes where a probe timeout has passed, raises generation and re-arms.
 */
package quic.core;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loss detection and recovery (RFC 9002) over the three spaces' evictors: settles acked packets,
 * samples the RTT, and runs one timer for loss scans and probe timeouts.
 */
public final class PacketEngine {
    public final AtomicBoolean stopped = new AtomicBoolean(false);
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "loss-timer");
        thread.setDaemon(true);
        return thread;
    });
    public final CacheEvictor[] evictors = new CacheEvictor[3];
    // consecutive probe timeouts; each doubles the next one
    public final AtomicInteger generation = new AtomicInteger(0);
    public final WindowState window;
    public final CongestionController controller;
    public final PacketScheduler scheduler;
    /**
     * Starts as a no-op future so the first cancel needs no null check.
     */
    private volatile ScheduledFuture<?> timer = new NoOpScheduledFuture();

    public PacketEngine(EndpointRole role, WindowState window, CongestionController controller, PacketScheduler scheduler) {
        this.window = window;
        this.controller = controller;
        this.scheduler = scheduler;
        for (PacketNumberSpace space : PacketNumberSpace.ALL) {
            evictors[space.ordinal()] = new CacheEvictor(scheduler, window, controller);
        }
    }

    /**
     * Settles the packets that an ACK frame acknowledges in space.
     */
    public void onAck(PacketNumberSpace space, Range[] ranges, long ackDelayMillis) {
        CacheEvictor evictor = evictors[space.ordinal()];
        // An ACK is ignored once the engine is stopped or the space's evictor is closed.
        if (stopped.get() || evictor.closed) {
            return;
        }
        long now = System.currentTimeMillis();
        CacheEntry largestNew = null;
        long released = 0;
        for (Range range : ranges) {
            for (long number = range.from; number <= range.to; number++) {
                // Removal makes a repeated ACK a no-op: the second time the entry is null. Entries
                // already evicted are skipped. Work grows with range width, one lookup per number.
                CacheEntry entry = evictor.entries.remove(number);
                if (entry == null || entry.evicted) {
                    continue;
                }
                if (largestNew == null || largestNew.packet.getPacketNumber() < number) {
                    largestNew = entry;
                }
                // Only ack-eliciting packets are counted in count and bytes in flight, so only
                // they are released here.
                if (Packet.isAckEliciting(entry.packet)) {
                    evictor.count.decrementAndGet();
                    released += entry.size;
                    // The window grows only for packets sent after the current recovery period
                    // began.
                    if (entry.timestamp > controller.recoveryStartTime) {
                        controller.congestionWindow.updateAndGet(new RetransmitDelay(entry, controller.slowStartThreshold));
                    }
                }
                scheduler.spaceStates[space.ordinal()].acked(number);
            }
        }
        // Bytes in flight are released once, after all ranges.
        controller.bytesInFlight.updateAndGet(new ReleaseBytes(released));
        // -1 means no ACK yet and is replaced outright; otherwise the larger number is kept.
        evictor.largestAcked.accumulateAndGet(ranges[0].to, (a, b) -> a == -1 ? b : Math.max(a, b));
        // An RTT sample needs the largest acknowledged number itself to be newly acked and
        // ack-eliciting, so a repeated ACK gives no sample.
        if (largestNew != null && largestNew.packet.getPacketNumber() == ranges[0].to && Packet.isAckEliciting(largestNew.packet)) {
            sampleRtt((int) (now - largestNew.timestamp), (int) ackDelayMillis);
        }
        // Any ACK resets the probe backoff.
        generation.set(0);
        evictor.trim();
        rescheduleTimer();
        scheduler.flushQueue();
    }

    // RFC 9002, section 5: latest, minimum, smoothed RTT and its variation
    private void sampleRtt(int latest, int ackDelay) {
        // lowestPending keeps the minimum sample, highestReceived the smoothed RTT and lastAcked
        // its variation.
        window.inFlight.set(latest);
        int min = window.lowestPending.accumulateAndGet(latest, Math::min);
        // Ack delay is subtracted only if the result stays at or above the minimum: latest 50,
        // delay 10, min 45 gives 40 < 45, so 50 is kept.
        int adjusted = latest - ackDelay >= min ? latest - ackDelay : latest;
        // First sample: smoothed becomes the sample and the variation half of it, e.g. 40 and 20.
        if (window.highestReceived.get() == -1) {
            window.highestReceived.set(adjusted);
            window.lastAcked.set(adjusted / 2);
        } else {
            int smoothed = window.highestReceived.get();
            // Uses the smoothed value from before its update: variation 20, smoothed 40, sample 60
            // gives (60 + 20) / 4 = 20, with integer division.
            window.lastAcked.set((3 * window.lastAcked.get() + Math.abs(smoothed - adjusted)) / 4);
            window.highestReceived.updateAndGet(new IntScaler(adjusted));
        }
        controller.minRtt = min;
        controller.smoothedRtt = window.highestReceived.get();
    }

    /**
     * Arms the timer for the earliest loss scan or probe timeout.
     */
    public void rescheduleTimer() {
        if (stopped.get()) {
            return;
        }
        // Earliest of each open evictor's nextDeadline and its pendingDeadline plus the probe
        // timeout; -1 marks a deadline that is not set.
        long deadline = Long.MAX_VALUE;
        for (CacheEvictor evictor : evictors) {
            if (evictor.closed) {
                continue;
            }
            if (evictor.nextDeadline != -1) {
                deadline = Math.min(deadline, evictor.nextDeadline);
            }
            if (evictor.count.get() > 0 && evictor.pendingDeadline != -1) {
                deadline = Math.min(deadline, evictor.pendingDeadline + probeTimeout());
            }
        }
        // If no deadline is found, the timer stays cancelled until the next reschedule.
        timer.cancel(false);
        if (deadline != Long.MAX_VALUE) {
            // A deadline already passed schedules onTimer at once.
            long delay = Math.max(0, deadline - System.currentTimeMillis());
            try {
                timer = executor.schedule(this::onTimer, delay, TimeUnit.MILLISECONDS);
            } catch (RuntimeException rejected) {
                // the executor is shut down with the connection
            }
        }
    }

    /**
     * Doubles for each consecutive probe, capped at 16 shifts: credit 100 at generation 3 gives
     * 800.
     */
    public long probeTimeout() {
        return (long) scheduler.availableCredit() << Math.min(generation.get(), 16);
    }

    /**
     * Scans for losses; when a probe timeout has passed, sends a PING in each space that has
     * ack-eliciting packets in flight.
     */
    public void onTimer() {
        // generation rises once per firing, however many spaces were probed.
        long now = System.currentTimeMillis();
        boolean probe = false;
        for (PacketNumberSpace space : PacketNumberSpace.ALL) {
            CacheEvictor evictor = evictors[space.ordinal()];
            evictor.trim();
            if (!evictor.closed && evictor.count.get() > 0 && evictor.pendingDeadline != -1
                    && now >= evictor.pendingDeadline + probeTimeout()) {
                scheduler.submit(space, new EncodedFrame[]{EncodedFrame.PING});
                probe = true;
            }
        }
        if (probe) {
            generation.incrementAndGet();
        }
        rescheduleTimer();
    }

    /**
     * Cancels only the pending timer; the executor itself keeps running.
     */
    public void shutdownTasks() {
        timer.cancel(false);
    }

    /**
     * Only re-arms the timer from the current evictor deadlines.
     */
    public void resetState() {
        rescheduleTimer();
    }
}
