/*
 * Gives each stream that calls apply its own StreamDataHandler and MessageParser. Every stream's
 * handler and parser are built around the same Connection, so parsed messages from all streams
 * reach one place.
 */
package s2;

import java.util.function.Consumer;
import java.util.function.Function;

import codec.MessageParser;
import quic.core.Connection;
import quic.core.DataEvent;
import quic.core.QuicStream;
import quic.core.StreamDataHandler;

/**
 * Gives a stream its data consumer: length-prefixed messages parsed for handler.
 */
public class StreamData implements Function<QuicStream, Consumer<DataEvent>> {
    public final Connection handler;

    public StreamData(Connection handler) {
        this.handler = handler;
    }

    @Override
    public Consumer<DataEvent> apply(QuicStream stream) {
        return new StreamDataHandler(handler, new MessageParser(handler));
    }
}
