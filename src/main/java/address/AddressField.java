package address;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import com.google.protobuf.CodedInputStream;

/**
 * The components of a binary multiaddr: its multicodec and the size of its value (-1 when the
 * value carries its own varint length).
 */
public enum AddressField {
    IPV4_ADDRESS(4, 4),
    IPV6_ADDRESS(41, 16),
    UDP_PORT(273, 2),
    HOST_NAME(53, -1),
    SERVER_NAME(54, -1),
    DOMAIN_NAME(55, -1),
    TARGET_NAME(56, -1),
    QUIC_V1(0x01cc, 0);

    public final int code;
    public final int size;

    AddressField(int code, int size) {
        this.code = code;
        this.size = size;
    }

    public static AddressField of(int code) {
        for (AddressField field : values()) {
            if (field.code == code) {
                return field;
            }
        }
        throw new IllegalArgumentException("unsupported multiaddr code " + code);
    }

    /**
     * Reads components until one of kinds; returns its value (an InetAddress, a host name, an
     * Integer port, or the field itself when it has no value), or null when none is there.
     */
    public static Object extract(CodedInputStream in, Set<AddressField> kinds) throws IOException {
        while (!in.isAtEnd()) {
            AddressField field = of(in.readRawVarint32());
            Object value = field.read(in);
            if (kinds.contains(field)) {
                return value;
            }
        }
        return null;
    }

    public Object read(CodedInputStream in) throws IOException {
        switch (this) {
            case IPV4_ADDRESS:
            case IPV6_ADDRESS:
                return InetAddress.getByAddress(in.readRawBytes(size));
            case UDP_PORT:
                byte[] port = in.readRawBytes(2);
                return ((port[0] & 0xFF) << 8) | (port[1] & 0xFF);
            case QUIC_V1:
                return this;
            default:
                return new String(in.readRawBytes(in.readRawVarint32()), StandardCharsets.UTF_8);
        }
    }

    public boolean isHostName() {
        return size == -1;
    }
}
