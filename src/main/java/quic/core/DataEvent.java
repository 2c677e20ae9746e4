package quic.core;

/**
 * Data delivered in order on a stream, or its reset.
 */
public final class DataEvent {
    public final QuicStream stream;
    public final byte[] data;
    public final boolean fin;
    public final boolean reset;

    public DataEvent(QuicStream stream, byte[] data, boolean fin, boolean reset) {
        this.stream = stream;
        this.data = data;
        this.fin = fin;
        this.reset = reset;
    }
}
