package k5;

import java.util.concurrent.CompletableFuture;

/**
 * A request on a stream; future settles when it is answered or fails.
 */
public final class StreamRequest {
    public final CompletableFuture<Void> future = new CompletableFuture<>();
}
