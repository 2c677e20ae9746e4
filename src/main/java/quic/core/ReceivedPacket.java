/*
 * Read view of a received packet; getPacketType reads the header's packetType, so getHeader must
 * not return null.
 */
package quic.core;

public interface ReceivedPacket {
    PacketKeys getKeys();

    boolean hasKeys();

    long getPacketNumber();

    Frame[] getFrames();

    LongPacketHeader getHeader();

    default PacketNumberSpace getPacketType() {
        return getHeader().packetType;
    }

}
