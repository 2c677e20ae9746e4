package androidx.fragment.app;

import quic.core.Frame2;
import quic.core.LongCounter;
import quic.core.OutgoingPacket;
import quic.core.PacketNumberSpace;

/**
 * A holder of five values. Per packet-number space: version, space, frame queue, AckTracker and
 * packet-number counter. For PacketSender's idle state: j the last ack-eliciting send time, k the
 * flag that enables recording it.
 */
public final class g_2 {
    public final Object g;
    public final Object h;
    public final Object i;
    public final Object j;
    public final Object k;

    public g_2(Object g, Object h, Object i, Object j, Object k) {
        this.g = g;
        this.h = h;
        this.i = i;
        this.j = j;
        this.k = k;
    }

    public g_2(Object g, Object h, Object i, Object j) {
        this(g, h, i, j, new LongCounter());
    }

    /**
     * Finishes a draft before it is built: an Initial packet is padded to 1200 bytes.
     */
    public static void a(OutgoingPacket draft) {
        if (draft.packetSpace == PacketNumberSpace.Initial) {
            int missing = 1200 - draft.encodedSize(0);
            if (missing > 0) {
                draft.add(Frame2.buildPadding(missing), quic.core.Consumers.NO_OP);
            }
        }
    }
}
