/*
 * Maps transport error names to wire codes, stored as short; buildConnectionClose writes the value
 * as a varint.
 */
package quic.core;

/**
 * Transport error codes (RFC 9000, section 20.1).
 */
public enum ErrorCode {
    NO_ERROR(0x0),
    INTERNAL_ERROR(0x1),
    STREAM_LIMIT_ERROR(0x4),
    STREAM_STATE_ERROR(0x5),
    FRAME_ENCODING_ERROR(0x7),
    PROTOCOL_VIOLATION(0xa),
    APPLICATION_ERROR(0xc);

    public final short value;

    ErrorCode(int value) {
        this.value = (short) value;
    }
}
