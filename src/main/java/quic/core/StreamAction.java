package quic.core;

import java.util.function.Function;

/**
 * Builds the blocked frame of a stream that flow control holds back.
 */
public final class StreamAction implements Function<Integer, EncodedFrame> {
    public final QuicStream stream;
    public final int kind;

    public StreamAction(QuicStream stream, int kind) {
        this.stream = stream;
        this.kind = kind;
    }

    @Override
    public EncodedFrame apply(Integer maxSize) {
        return QuicStream.createBlockedFrame(stream);
    }
}
