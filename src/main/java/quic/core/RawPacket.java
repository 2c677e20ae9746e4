/*
 * Mutable holder of a type, bytes, an offset and optional extra bytes; offset is the only field
 * that can change.
 */
package quic.core;

public final class RawPacket {
    public final int type;
    public final byte[] data;
    public final byte[] extra;
    public int offset;

    public RawPacket(int type, byte[] data, int offset, byte[] extra) {
        this.type = type;
        this.data = data;
        this.offset = offset;
        this.extra = extra;
    }

    /**
     * extra stays null with this constructor.
     */
    public RawPacket(int type, byte[] data, int offset) {
        this.type = type;
        this.data = data;
        this.offset = offset;
        this.extra = null;
    }

}
