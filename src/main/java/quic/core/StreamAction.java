package quic.core;

import java.util.function.Function;

/**
 * Builds the blocked frame of a stream that flow control holds back.
 */
public final class StreamAction implements Function<Integer, Frame2> {
    public final QuicStream stream;
    public final int kind;

    public StreamAction(QuicStream stream, int kind) {
        this.stream = stream;
        this.kind = kind;
    }

    @Override
    public Frame2 apply(Integer maxSize) {
        return QuicStream.createBlockedFrame(stream);
    }
}
