package callback;

import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import quic.core.PendingWrite;
import quic.core.QuicStream;

/**
 * kind 10 fails a pending write that an abort drops; kind 11 aborts a stream; any other kind does
 * nothing.
 */
public final class StreamCloser implements Consumer<Object> {
    public final int kind;

    public StreamCloser(int kind) {
        this.kind = kind;
    }

    @Override
    public void accept(Object value) {
        switch (kind) {
            case 10 -> {
                PendingWrite write = (PendingWrite) value;
                if (write.future != null) {
                    write.future.completeExceptionally(new CancellationException("stream aborted"));
                }
            }
            case 11 -> ((QuicStream) value).abort();
            default -> {
            }
        }
    }
}
