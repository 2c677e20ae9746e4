package quic.core;

import java.util.function.Consumer;

/**
 * The loss callback of a frame that a stream sent: kind 4 sends the reset again, kind 7 a
 * MAX_STREAM_DATA with the current limit; the other kinds (3 blocked, 6 stop sending) queue the
 * lost frame again.
 */
public final class SendTask implements Consumer<Object> {
    public final QuicStream stream;
    public final int kind;

    public SendTask(QuicStream stream, int kind) {
        this.stream = stream;
        this.kind = kind;
    }

    @Override
    public void accept(Object lost) {
        switch (kind) {
            case 4 -> QuicStream.sendResetStream(stream);
            case 7 -> {
                stream.sender.add(EncodedFrame.buildMaxStreamData(stream.streamId, stream.consumedOffset), this);
                stream.connection.flush();
            }
            default -> {
                stream.sender.add((EncodedFrame) lost, this);
                stream.connection.flush();
            }
        }
    }
}
