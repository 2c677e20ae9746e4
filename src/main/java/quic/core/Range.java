package quic.core;

/**
 * An inclusive range of packet numbers.
 */
public final class Range {
    public final long from;
    public final long to;

    public Range(long from, long to) {
        this.from = from;
        this.to = to;
    }
}
