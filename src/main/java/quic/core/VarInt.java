package quic.core;

import java.nio.ByteBuffer;

/**
 * QUIC variable-length integers (RFC 9000, section 16): the two high bits of the first byte give
 * the length, 1, 2, 4 or 8 bytes.
 */
public final class VarInt {
    private VarInt() {
    }

    public static int size(long value) {
        if (value < 0) {
            throw new IllegalArgumentException("negative varint " + value);
        }
        if (value < (1L << 6)) {
            return 1;
        }
        if (value < (1L << 14)) {
            return 2;
        }
        if (value < (1L << 30)) {
            return 4;
        }
        return 8;
    }

    public static int writeInt(int value, ByteBuffer buffer) {
        return writeLong(value, buffer);
    }

    /**
     * Writes value in its shortest form and returns the number of bytes written.
     */
    public static int writeLong(long value, ByteBuffer buffer) {
        int size = size(value);
        switch (size) {
            case 1 -> buffer.put((byte) value);
            case 2 -> buffer.putShort((short) (value | 0x4000));
            case 4 -> buffer.putInt((int) (value | 0x80000000L));
            default -> buffer.putLong(value | 0xC000000000000000L);
        }
        return size;
    }

    public static long read(ByteBuffer buffer) {
        int first = buffer.get() & 0xFF;
        int size = 1 << (first >> 6);
        long value = first & 0x3F;
        for (int i = 1; i < size; i++) {
            value = (value << 8) | (buffer.get() & 0xFF);
        }
        return value;
    }
}
