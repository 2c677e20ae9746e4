package androidx.activity;

import quic.core.Consumers;
import quic.core.Frame2;
import quic.core.KeepAliveTimer;
import quic.core.PacketNumberSpace;

/**
 * A task selected by kind. Kind 19 is the keep-alive of a KeepAliveTimer: a PING in App space.
 */
public final class d_2 implements Runnable {
    public final int kind;
    public final Object target;

    public d_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 19) {
            KeepAliveTimer timer = (KeepAliveTimer) target;
            timer.connection.send(PacketNumberSpace.App, Frame2.PING, Consumers.NO_OP);
            timer.connection.flush();
        }
    }
}
