package quic.core;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

/**
 * Data queued on a stream; future, when present, completes once it is sent.
 */
public final class PendingWrite {
    public final ByteBuffer data;
    public final CompletableFuture future;

    public PendingWrite(ByteBuffer data, CompletableFuture future) {
        this.data = data;
        this.future = future;
    }
}
