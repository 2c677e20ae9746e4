package quic.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import codec.MessageParser;
import o5.MultistreamCodec;

public class StreamDataHandlerTest {

    static final class Recorder implements Connection {
        final List<Object> received = new ArrayList<>();

        @Override
        public void onProtocol(QuicStream stream, String protocol) {
            received.add(protocol);
        }

        @Override
        public void onMessage(QuicStream stream, byte[] message) {
            received.add(message);
        }

        @Override
        public void onClose(QuicStream stream) {
            received.add("closed");
        }

        @Override
        public void onError(Throwable throwable) {
            received.add(throwable);
        }
    }

    @Test
    public void messageSplitOverTwoBuffersArrivesWhole() throws Exception {
        Recorder handler = new Recorder();
        MessageParser parser = new MessageParser(handler);
        byte[] message = MultistreamCodec.prefixed(new byte[]{8, 1, 2, 3, 4});
        StreamDataHandler.readPayload(parser, null, ByteBuffer.wrap(message, 0, 3));
        assertTrue(handler.received.isEmpty());
        StreamDataHandler.readPayload(parser, null, ByteBuffer.wrap(message, 3, message.length - 3));
        assertEquals(1, handler.received.size());
        assertArrayEquals(new byte[]{8, 1, 2, 3, 4}, (byte[]) handler.received.get(0));
    }

    @Test
    public void protocolLinesAndMessagesInOneBufferGoToTheirCallbacks() throws Exception {
        Recorder handler = new Recorder();
        ByteBuffer buffer = ByteBuffer.allocate(100);
        buffer.put(MultistreamCodec.encodeProtocols("/multistream/1.0.0", "na"));
        buffer.put(MultistreamCodec.prefixed(new byte[]{8, 10}));
        buffer.flip();
        StreamDataHandler.readPayload(new MessageParser(handler), null, buffer);
        assertEquals(List.of("/multistream/1.0.0", "na"), handler.received.subList(0, 2));
        assertArrayEquals(new byte[]{8, 10}, (byte[]) handler.received.get(2));
    }

    @Test
    public void longMessagesUseAMultiByteLengthPrefix() throws Exception {
        Recorder handler = new Recorder();
        byte[] message = MultistreamCodec.prefixed(new byte[300]);
        assertEquals(302, message.length);
        StreamDataHandler.readPayload(new MessageParser(handler), null, ByteBuffer.wrap(message));
        assertEquals(300, ((byte[]) handler.received.get(0)).length);
    }

    @Test(expected = Exception.class)
    public void zeroLengthIsRefused() throws Exception {
        StreamDataHandler.readPayload(new MessageParser(new Recorder()), null, ByteBuffer.wrap(new byte[]{0}));
    }

    @Test(expected = IllegalStateException.class)
    public void lengthPrefixLongerThanFiveBytesIsRefused() throws Exception {
        byte[] prefix = {(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 1};
        StreamDataHandler.readPayload(new MessageParser(new Recorder()), null, ByteBuffer.wrap(prefix));
    }
}
