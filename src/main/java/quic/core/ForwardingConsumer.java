/*
 * Feeds a CryptoSender, chosen by type: type 1 passes an Integer to handleAck, while 0, 2 and
 * every other value queue the frame on outer.queue with a fresh type-3 consumer as its callback,
 * so a frame handed back to that callback is queued again the same way.
 */
package quic.core;

import java.util.function.Consumer;

public final class ForwardingConsumer implements Consumer {
    public final int type;
    public final CryptoSender outer;

    public ForwardingConsumer(CryptoSender outer, int type) {
        this.type = type;
        this.outer = outer;
    }

    @Override
    public void accept(Object t) {
        switch (type) {
            case 0 -> {
                EncodedFrame frame = (EncodedFrame) t;
                Consumer checkForward = new ForwardingConsumer(outer, 3);
                outer.queue.add(frame, checkForward);

            }
            // The Integer is unboxed for handleAck, so a null input throws.
            case 1 -> outer.handleAck((Integer) t);
            case 2 -> {
                EncodedFrame frame = (EncodedFrame) t;
                Consumer checkForward = new ForwardingConsumer(outer, 3);
                outer.queue.add(frame, checkForward);

            }
            default -> {
                EncodedFrame frame = (EncodedFrame) t;
                Consumer checkForward = new ForwardingConsumer(outer, 3);
                outer.queue.add(frame, checkForward);
            }
        }
    }
}
