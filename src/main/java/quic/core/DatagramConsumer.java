/*
 * Routes input to one of two handlers picked by kind: kind 0 hands a received DatagramPacket to a
 * DatagramEndpoint together with the current wall-clock time, and any other kind appends an
 * EncodedFrame to a QuicStream's sender, unless that stream is aborted.
 */
package quic.core;

import java.net.DatagramPacket;
import java.util.function.Consumer;

/**
 * kind 0 passes a DatagramPacket to the endpoint. Any other kind treats the input as a EncodedFrame for
 * a stream.
 */
public final class DatagramConsumer implements Consumer {
    /**
     * Not final, so reassigning it after construction changes the branch accept takes; target must
     * still match the cast for the new branch.
     */
    public int kind;
    public final Object target;

    public DatagramConsumer(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public DatagramConsumer(DatagramEndpoint endpoint) {
        this(0, endpoint);
    }

    public DatagramConsumer(QuicStream stream) {
        this(1, stream);
    }

    @Override
    public void accept(Object t) {
        switch (kind) {
            case 0 -> {
                DatagramPacket p = (DatagramPacket) t;
                try {
                    DatagramEndpoint.handlePacket(((DatagramEndpoint) target), System.currentTimeMillis(), p);
                } catch (Throwable th) {
                    int ignored = DatagramEndpoint.counter;
                }
            }
            default -> {
                EncodedFrame frame = (EncodedFrame) t;
                QuicStream stream = (QuicStream) target;
                if (!stream.aborted.get()) {
                    stream.sender.add(frame, stream.flusher);
                    frame.toString();
                }
            }
        }
    }
}
