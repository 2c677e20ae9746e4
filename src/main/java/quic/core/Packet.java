/*
 * Common view of a packet: its space, number, size, encoded frames and encoding with send keys,
 * plus helpers that scan the frames.
 */
package quic.core;

import java.util.Arrays;

public interface Packet {

    PacketNumberSpace getSpace();

    long getPacketNumber();

    int getSize();

    EncodedFrame[] getFrames();

    default boolean containsOnlyAcks() {
        // An empty frame array also yields true.
        return Arrays.stream(getFrames()).allMatch(f -> f.type == FrameType.AckFrame);
    }

    byte[] encode(PacketKeys sendKeys);

    default int getPayloadLength() {
        return Arrays.stream(getFrames()).mapToInt(a -> a.payload.length).sum();
    }

    static boolean isAckEliciting(Packet p) {
        return Arrays.stream(p.getFrames()).anyMatch(f -> {
            int ordinal = f.type.ordinal();
            // Frames whose type ordinal is 0, 3 or 9 do not make a packet ack-eliciting; any other
            // frame does.
            return ordinal != 0 && ordinal != 3 && ordinal != 9;
        });
    }
}
