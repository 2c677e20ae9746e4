/*
 * Drives the loss detector of an offline client connection directly. The sent helper plants
 * packets into the App-space CacheEvictor as if they had gone out, then engine.onAck is called
 * with a chosen range and the test checks which packets the entries' callbacks report as lost. The
 * helper keeps the evictor's entries, its count and the listener's bytesInFlight in step, since
 * the assertions read all three after the ack. A fresh connection is opened before each test and
 * terminated after, so no planted state carries over.
 */
package quic.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LossRecoveryTest {
    private QuicClientConnection connection;
    /**
     * Packet numbers appended by the loss callbacks. It starts empty for each test because JUnit
     * creates a new instance per test method.
     */
    private final List<Long> lost = new CopyOnWriteArrayList<>();

    @Before
    public void open() throws Exception {
        connection = PacketProtectionTest.offline(null);
    }

    @After
    public void close() {
        connection.terminate();
    }

    /**
     * Every planted packet counts 100 bytes, which is why bytesInFlight is raised by 100 and the
     * later figures come in hundreds.
     */
    private void sent(long number, long timestamp, EncodedFrame frame) {
        CacheEvictor evictor = connection.engine.evictors[PacketNumberSpace.App.ordinal()];
        Packet packet = new AppPacket(number, QuicVersion.PRIMARY, connection.localId, new EncodedFrame[]{frame});
        // The loss callback records the packet's number in lost.
        evictor.entries.put(number, new CacheEntry(packet, timestamp, 100, p -> lost.add(((Packet) p).getPacketNumber())));
        evictor.count.incrementAndGet();
        connection.listener.bytesInFlight.addAndGet(100);
    }

    @Test
    public void packetsThreeBelowTheLargestAckedAreLostAndHalveTheWindow() {
        // sent 10 s ago: the RTT sample is about 10 s, so no loss by time is due for another second
        long sentAt = System.currentTimeMillis() - 10_000;
        for (long number = 1; number <= 5; number++) {
            sent(number, sentAt, EncodedFrame.PING);
        }
        // Acking only packet 5 makes 5 the largest acknowledged. With a threshold of three,
        // packets 1 and 2 (at most 5 - 3) are lost while 3 and 4 stay outstanding.
        connection.engine.onAck(PacketNumberSpace.App, new Range[]{new Range(5, 5)}, 0);

        assertEquals(List.of(1L, 2L), lost.stream().sorted().toList());
        CacheEvictor evictor = connection.engine.evictors[PacketNumberSpace.App.ordinal()];
        assertTrue(evictor.entries.containsKey(3L) && evictor.entries.containsKey(4L));
        assertEquals(2, evictor.count.get());
        // Five packets of 100 bytes, minus the acked one and the two lost ones, leave 200 in
        // flight.
        assertEquals(200, connection.listener.bytesInFlight.get());
        // the ack grew the window by the packet's size in slow start, then the loss halved it
        assertEquals(6050, connection.listener.congestionWindow.get());
        // 6050 is half of 12100, so the window stood at 12000 before the ack added 100. The
        // threshold is set to the same halved value.
        assertEquals(6050, connection.listener.slowStartThreshold);
        // highestReceived moving off -1 shows that the ack also updated the connection's
        // congestion state.
        assertNotEquals(-1, connection.congestion.highestReceived.get());
    }

    @Test
    public void olderPacketsAreLostByTimeButAckOnlyPacketsNever() {
        long now = System.currentTimeMillis();
        // Packets 1 and 2 are 20 s old and only one or two numbers below the acked 3, so only age
        // can make them lost. Packet 1 carries just an ACK frame and is kept, while the PING in
        // packet 2 gets it declared lost.
        sent(1, now - 20_000, EncodedFrame.buildAckFrame(new Range[]{new Range(0, 0)}, 0));
        sent(2, now - 20_000, EncodedFrame.PING);
        sent(3, now - 100, EncodedFrame.PING);
        connection.engine.onAck(PacketNumberSpace.App, new Range[]{new Range(3, 3)}, 0);

        assertEquals(List.of(2L), lost);
        // The ack-only packet stays in the evictor rather than being removed.
        assertTrue(connection.engine.evictors[PacketNumberSpace.App.ordinal()].entries.containsKey(1L));
        // smoothed RTT from the first sample, its variation half of it
        assertEquals(connection.congestion.inFlight.get(), connection.congestion.highestReceived.get());
        assertEquals(connection.congestion.inFlight.get() / 2, connection.congestion.lastAcked.get());
    }
}
