package quic.core;

/**
 * A stream's send flow control: offset is what it has used, limit what the peer allows; limits is
 * the connection's. Both are -1 once the stream is finished or aborted.
 */
public final class SendLimit {
    public final StreamLimits limits;
    public volatile long offset;
    public volatile long limit;

    public SendLimit(StreamLimits limits, long initialWindow) {
        this.limits = limits;
        this.limit = initialWindow;
    }
}
