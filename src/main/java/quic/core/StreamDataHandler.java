/*
 * Reassembles length-prefixed messages from stream data events and passes each finished message to
 * a MessageParser. accept routes each event: a reset marks the parser done and closes the stream,
 * and otherwise the bytes go to readPayload. readPayload keeps partial prefixes and partial bodies
 * in the parser's fields between calls, so the events for one stream must arrive in order. A
 * parsing failure stops the stream and reports the error to the session, and a fin closes the
 * stream after its data is parsed.
 */
package quic.core;

import codec.MessageParser;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.function.Consumer;

public record StreamDataHandler(Connection session, MessageParser parser) implements Consumer<DataEvent> {
    public static final int INITIAL_STATE = 0;

    // reads length-prefixed messages from the buffer and hands each complete one to the parser
    public static void readPayload(final MessageParser parser, final QuicStream stream, ByteBuffer buffer) throws Exception {
        // A parser marked done drops all further data.
        if (!parser.done) {
            if (parser.remainingLength() == 0) {
                // a length prefix that the previous buffer began goes on in this one
                if (parser.prefix != null) {
                    // The rebuilt buffer starts at position 0, with the saved prefix bytes ahead
                    // of the new ones.
                    buffer = ByteBuffer.allocate(parser.prefix.length + buffer.remaining()).put(parser.prefix).put(buffer).flip();
                    parser.prefix = null;
                }
                final int start = buffer.position();
                // unsigned varint length prefix, at most five bytes
                int length = 0;
                int mul = 0;
                int b;
                do {
                    if (!buffer.hasRemaining()) {
                        // the prefix goes on in the next buffer: keep its bytes until then
                        parser.prefix = new byte[buffer.position() - start];
                        buffer.position(start).get(parser.prefix);
                        return;
                    }
                    b = buffer.get() & 255;
                    // Seven bits per byte, lowest group first: bytes 0xAC 0x02 give 44 + 256 =
                    // 300.
                    length |= (b & 127) << (7 * mul);
                    mul++;
                } while ((b & 128) == 128 && mul < 5);
                // If the high bit is still set after five bytes, the prefix is rejected.
                if ((b & 0x80) == 0x80) {
                    throw new IllegalStateException("invalid unsigned variant sequence");
                }
                parser.bytes = new byte[length];
                parser.position = 0;
                // Clears the half-built state before rejecting a prefix that leaves nothing to
                // read.
                if (parser.remainingLength() <= 0) {
                    parser.bytes = null;
                    parser.position = 0;
                    throw new Exception("invalid length of <= 0");
                }
                // The body may be cut short by the buffer end; the else branch fills in the rest
                // on a later call.
                final int amount = Math.min(parser.remainingLength(), buffer.remaining());
                for (int x = 0; x < amount; x++) {
                    ((byte[]) parser.bytes)[parser.position] = buffer.get();
                    parser.position++;
                }
                if (parser.remainingLength() == 0) {
                    final byte[] data = (byte[]) parser.bytes;
                    Objects.requireNonNull(data);
                    parser.bytes = null;
                    parser.complete(stream, data);
                }
                // continue with the rest of the buffer
                if (buffer.remaining() > 0) {
                    // Recursion handles the next message in the same buffer, one call level per
                    // message.
                    readPayload(parser, stream, buffer);
                }
            } else {
                // Continues a body begun in an earlier buffer.
                final byte[] data = (byte[]) parser.bytes;
                Objects.requireNonNull(data);
                final var amount = Math.min(((byte[]) parser.bytes).length - parser.position, buffer.remaining());

                for (int x = 0; x < amount; x++) {
                    ((byte[]) parser.bytes)[parser.position] = buffer.get();
                    parser.position++;
                }

                // message complete, hand it over
                if (((byte[]) parser.bytes).length - parser.position == 0) {
                    parser.bytes = null;
                    parser.position = parser.position + 1;
                    parser.complete(stream, data);
                }
                // continue with the rest of the buffer
                if (buffer.remaining() > 0) {
                    readPayload(parser, stream, buffer);
                }
            }
        }
    }

    @Override
    public void accept(final DataEvent message) {
        final var stream = message.stream;

        // A reset discards any partial message and stops further parsing.
        if (message.reset) {
            parser.bytes = null;
            parser.done = true;
            session.onClose(stream);
        } else {
            try {
                final var data = ByteBuffer.wrap(message.data);
                StreamDataHandler.readPayload(parser, stream, data);
            } catch (final Throwable e) {
                e.getMessage();
                parser.bytes = null;
                parser.done = true;
                stream.onStopSending(ErrorCode.APPLICATION_ERROR);
                stream.openStream();
                session.onError(e);
            }
            // The fin is handled even after a failure, so the stream is closed either way.
            if (message.fin) {
                session.onClose(stream);
                parser.bytes = null;
                parser.done = true;
            }
        }
    }
}
