package quic.core;

/**
 * A holder of five values. Per packet-number space: version, space, frame queue, AckTracker and
 * packet-number counter. For PacketSender's idle state: fourth the last ack-eliciting send time,
 * fifth the flag that enables recording it.
 */
public final class SendState {
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    public SendState(Object first, Object second, Object third, Object fourth, Object fifth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    public SendState(Object first, Object second, Object third, Object fourth) {
        this(first, second, third, fourth, new LongCounter());
    }

    /**
     * Finishes a draft before it is built: an Initial packet is padded to 1200 bytes.
     */
    public static void finish(OutgoingPacket draft) {
        if (draft.packetSpace == PacketNumberSpace.Initial) {
            int missing = 1200 - draft.encodedSize(0);
            if (missing > 0) {
                draft.add(EncodedFrame.buildPadding(missing), Consumers.NO_OP);
            }
        }
    }
}
