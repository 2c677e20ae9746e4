package quic.core;

import java.nio.ByteBuffer;

/**
 * A QUIC version as it appears in long headers.
 */
public final class QuicVersion {
    public static final QuicVersion PRIMARY = new QuicVersion(1);
    public static final int VERSION_2 = 0x6b3343cf;

    public final int value;

    public QuicVersion(int value) {
        this.value = value;
    }

    public byte[] toBytes() {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public boolean isVersion2() {
        return value == VERSION_2;
    }

    /**
     * The second version this library speaks, next to PRIMARY.
     */
    public boolean isSecondary() {
        return isVersion2();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QuicVersion && ((QuicVersion) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return "v" + Integer.toHexString(value);
    }
}
