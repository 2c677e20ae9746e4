package quic.core;

import java.util.BitSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Packet numbers received in one space and not yet acknowledged, and the ranges sent in each ACK.
 * Guarded by its own monitor.
 */
public final class AckTracker {
    public final BitSet pendingAcks = new BitSet();
    public final Map<Long, Range[]> sentRecords = new ConcurrentHashMap<>();
    public boolean stopped;
    public int pendingCount;
    public long largestAcked = -1;
    public long pendingSince = -1;

    /**
     * Records a received packet; only an ack-eliciting one makes an acknowledgement due.
     */
    public synchronized void received(long packetNumber, boolean ackEliciting) {
        if (stopped) {
            return;
        }
        pendingAcks.set((int) packetNumber);
        if (ackEliciting) {
            pendingCount++;
            if (pendingSince == -1) {
                pendingSince = System.currentTimeMillis();
            }
        }
    }

    /**
     * The peer acknowledged the packet that carried an ACK: those numbers need no further ack.
     */
    public synchronized void acked(long packetNumber) {
        Range[] ranges = sentRecords.remove(packetNumber);
        if (ranges != null) {
            for (Range range : ranges) {
                pendingAcks.clear((int) range.from, (int) range.to + 1);
            }
        }
    }
}
