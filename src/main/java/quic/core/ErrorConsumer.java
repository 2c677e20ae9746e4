/*
 * Casts its input to Throwable, so other input throws ClassCastException; otherwise it only reads
 * DatagramEndpoint.counter.
 */
package quic.core;

import java.util.function.Consumer;

public final class ErrorConsumer implements Consumer {
    @Override
    public void accept(Object t) {
        Throwable error = (Throwable) t;
        int ignored = DatagramEndpoint.counter;
    }
}
