/*
 * Feeds byte buffers straight to StreamDataHandler.readPayload with a MessageParser and a null
 * stream, then checks what a Recorder handler receives. The cases are whole length-prefixed
 * messages, protocol lines, and rejected malformed prefixes. Where a message is split, the same
 * parser object is reused, so it must keep partial input between readPayload calls. Recorder is
 * also the handler used by StreamManagerTest and StreamMessagesTest.
 */
package quic.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import codec.MessageParser;
import o5.MultistreamCodec;

public class StreamDataHandlerTest {

    /**
     * A stream handler that records what reaches it.
     */
    static final class Recorder implements Connection {
        /**
         * Protocol lines arrive as String, messages as byte[] and errors as Throwable, all in one
         * queue in arrival order.
         */
        final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
        /**
         * Completed with the stream once its end is reported; only the first completion takes
         * effect.
         */
        final CompletableFuture<QuicStream> closed = new CompletableFuture<>();

        @Override
        public void onProtocol(QuicStream stream, String protocol) {
            events.add(protocol);
        }

        @Override
        public void onMessage(QuicStream stream, byte[] message) {
            events.add(message);
        }

        @Override
        public void onClose(QuicStream stream) {
            closed.complete(stream);
        }

        @Override
        public void onError(Throwable throwable) {
            events.add(throwable);
        }

        /**
         * Waits up to 10 s and returns null if nothing arrived.
         */
        Object next() throws InterruptedException {
            return events.poll(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void messageSplitOverTwoBuffersArrivesWhole() throws Exception {
        Recorder handler = new Recorder();
        MessageParser parser = new MessageParser(handler);
        byte[] message = MultistreamCodec.prefixed(new byte[]{8, 1, 2, 3, 4});
        // Only the prefix and two payload bytes are in the first buffer, so nothing may be
        // delivered yet.
        StreamDataHandler.readPayload(parser, null, ByteBuffer.wrap(message, 0, 3));
        assertTrue(handler.events.isEmpty());
        StreamDataHandler.readPayload(parser, null, ByteBuffer.wrap(message, 3, message.length - 3));
        assertArrayEquals(new byte[]{8, 1, 2, 3, 4}, (byte[]) handler.next());
        assertTrue(handler.events.isEmpty());
    }

    @Test
    public void protocolLinesAndMessagesInOneBufferGoToTheirCallbacks() throws Exception {
        Recorder handler = new Recorder();
        ByteBuffer buffer = ByteBuffer.allocate(100);
        // Protocol lines and a prefixed message share one buffer and must come out in order, each
        // through its own callback.
        buffer.put(MultistreamCodec.encodeProtocols("/multistream/1.0.0", "na"));
        buffer.put(MultistreamCodec.prefixed(new byte[]{8, 10}));
        buffer.flip();
        StreamDataHandler.readPayload(new MessageParser(handler), null, buffer);
        assertEquals("/multistream/1.0.0", handler.next());
        assertEquals("na", handler.next());
        assertArrayEquals(new byte[]{8, 10}, (byte[]) handler.next());
    }

    @Test
    public void longMessagesUseAMultiByteLengthPrefixThatMaySpanTwoBuffers() throws Exception {
        Recorder handler = new Recorder();
        MessageParser parser = new MessageParser(handler);
        // A 300-byte payload needs a two-byte prefix, 302 bytes in all. Splitting after the first
        // byte cuts the prefix itself.
        byte[] message = MultistreamCodec.prefixed(new byte[300]);
        assertEquals(302, message.length);
        StreamDataHandler.readPayload(parser, null, ByteBuffer.wrap(message, 0, 1));
        StreamDataHandler.readPayload(parser, null, ByteBuffer.wrap(message, 1, message.length - 1));
        assertEquals(300, ((byte[]) handler.next()).length);
    }

    @Test(expected = Exception.class)
    public void zeroLengthIsRefused() throws Exception {
        // A lone zero-length prefix is rejected with an exception.
        StreamDataHandler.readPayload(new MessageParser(new Recorder()), null, ByteBuffer.wrap(new byte[]{0}));
    }

    @Test(expected = IllegalStateException.class)
    public void lengthPrefixLongerThanFiveBytesIsRefused() throws Exception {
        // Five bytes with the high bit set followed by a sixth byte make a six-byte prefix, beyond
        // the five allowed.
        byte[] prefix = {(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 1};
        StreamDataHandler.readPayload(new MessageParser(new Recorder()), null, ByteBuffer.wrap(prefix));
    }
}
