package quic.core;

/**
 * A task selected by kind. Kind 19 is the keep-alive of a KeepAliveTimer: a PING in App space.
 */
public final class ScheduledTask implements Runnable {
    public final int kind;
    public final Object target;

    public ScheduledTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 19) {
            KeepAliveTimer timer = (KeepAliveTimer) target;
            timer.connection.send(PacketNumberSpace.App, EncodedFrame.PING, Consumers.NO_OP);
            timer.connection.flush();
        }
    }
}
