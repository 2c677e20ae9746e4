/*
 * Drives the StreamManager of an offline client connection by handing frames straight to its
 * handlers. It checks how peer-opened streams reach the connection's handler, the cap on
 * peer-opened bidirectional streams, overlap in retransmitted data, cumulative MAX_STREAMS
 * updates, and the error for MAX_STREAM_DATA on an unknown local stream. Each test creates its own
 * connection and terminates it in a finally block. Ids ending in binary 01 are server-opened
 * bidirectional streams, multiples of 4 are client-opened bidirectional streams, and ids of one
 * type step by 4.
 */
package quic.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import o5.MultistreamCodec;

public class StreamManagerTest {

    @Test
    public void peerOpenedStreamsGetTheFactorysHandlerWithinTheLimit() throws Exception {
        StreamDataHandlerTest.Recorder handler = new StreamDataHandlerTest.Recorder();
        QuicClientConnection connection = PacketProtectionTest.offline(handler);
        StreamManager streams = connection.streamManager;
        try {
            // a server-opened bidirectional stream: id 1
            streams.onStreamFrame(new StreamFrame(1, 0, MultistreamCodec.prefixed(new byte[]{8, 1}), true));
            assertArrayEquals(new byte[]{8, 1}, (byte[]) handler.next());
            assertEquals(1, handler.closed.get().streamId);

            // a locally opened stream this side does not know is dropped
            streams.onStreamFrame(new StreamFrame(4, 0, new byte[]{1}, false));
            assertTrue(!streams.streams.containsKey(4));

            // 256 bidirectional streams allowed, and one more since stream 1 ended: ids up to 4 * 256 + 1
            streams.onStreamFrame(new StreamFrame(4 * 256 + 1, 0, new byte[0], false));
            try {
                // Id 4 * 257 + 1 = 1029 is the next server bidirectional stream, past the limit,
                // so it fails with STREAM_LIMIT_ERROR.
                streams.onStreamFrame(new StreamFrame(4 * 257 + 1, 0, new byte[0], false));
                fail("a stream past the limit was opened");
            } catch (TransportException e) {
                assertEquals(ErrorCode.STREAM_LIMIT_ERROR, e.errorCode);
            }
        } finally {
            connection.terminate();
        }
    }

    @Test
    public void aRetransmissionOverlappingDeliveredBytesHandsOnOnlyTheNewOnes() throws Exception {
        StreamDataHandlerTest.Recorder handler = new StreamDataHandlerTest.Recorder();
        QuicClientConnection connection = PacketProtectionTest.offline(handler);
        try {
            byte[] message = MultistreamCodec.prefixed(new byte[]{8, 1, 2, 3, 4});
            // The first frame delivers bytes 0 to 2. The second repeats them from offset 0, so
            // only bytes 3 onward are new and the message is handed on once.
            connection.streamManager.onStreamFrame(new StreamFrame(1, 0, Arrays.copyOf(message, 3), false));
            connection.streamManager.onStreamFrame(new StreamFrame(1, 0, message, true));
            assertArrayEquals(new byte[]{8, 1, 2, 3, 4}, (byte[]) handler.next());
            assertEquals(1, handler.closed.get().streamId);
            // No duplicate message follows the expected one.
            assertTrue(handler.events.isEmpty());
        } finally {
            connection.terminate();
        }
    }

    @Test
    public void maxStreamsIsCumulative() throws Exception {
        QuicClientConnection connection = PacketProtectionTest.offline(null);
        try {
            StreamManager streams = connection.streamManager;
            int before = streams.bidiPermits.availablePermits();
            // MAX_STREAMS carries a total, not an increment. Raising the limit by 2 adds 2
            // permits, repeating the current limit adds none, and going one above it adds 1, for 3
            // in all.
            streams.onMaxBidiStreams(streams.peerBidiLimit.get() + 2);
            streams.onMaxBidiStreams(streams.peerBidiLimit.get());
            streams.onMaxBidiStreams(streams.peerBidiLimit.get() + 1);
            assertEquals(before + 3, streams.bidiPermits.availablePermits());
        } finally {
            connection.terminate();
        }
    }

    @Test
    public void aMaxStreamDataForAnUnopenedLocalStreamIsAStreamStateError() throws Exception {
        QuicClientConnection connection = PacketProtectionTest.offline(null);
        try {
            // Stream 8 is a client bidirectional id that this side never opened, so the update is
            // a stream-state error rather than being ignored.
            connection.streamManager.onMaxStreamData(new MaxStreamDataFrame(8, 1000));
            fail("accepted MAX_STREAM_DATA for a stream never opened");
        } catch (TransportException e) {
            assertEquals(ErrorCode.STREAM_STATE_ERROR, e.errorCode);
        } finally {
            connection.terminate();
        }
    }
}
