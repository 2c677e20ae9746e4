/*
 * Holds one multiaddr both as its encoded bytes and as the components decoded from them, in the
 * order they appear. parse turns slash-separated text into the encoding and hands it to the
 * constructor, so every record is decoded by the same path. toString turns the components back
 * into text. Name resolution uses the host-name checks, getInetAddress, getPort and matches.
 */
package address;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

/**
 * A libp2p multiaddr in binary form, such as /ip4/127.0.0.1/udp/4433/quic-v1.
 */
public final class AddressRecord {
    // the text names of the host-name components, in the order of their codes from HOST_NAME on
    private static final List<String> HOST_NAMES = List.of("dns", "dns4", "dns6", "dnsaddr");

    /**
     * The exact bytes given or built; equality and hashing go by these alone.
     */
    public final byte[] data;
    /**
     * Insertion-ordered: a field that occurs twice keeps its first position but takes the later
     * value.
     */
    public final Map<AddressField, Object> components = new LinkedHashMap<>();
    public final Protocol protocol;

    public AddressRecord(byte[] data) {
        this.data = data;
        try {
            CodedInputStream in = CodedInputStream.newInstance(data);
            while (!in.isAtEnd()) {
                // AddressField.of throws IllegalArgumentException itself for an unknown code; only
                // read errors such as a truncated value are wrapped below.
                AddressField field = AddressField.of(in.readRawVarint32());
                components.put(field, field.read(in));
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("malformed multiaddr", e);
        }
        this.protocol = components.containsKey(AddressField.QUIC_V1) ? Protocol.QUIC_V1 : null;
    }

    /**
     * Parses the text form, as /dns4/localhost/udp/4433/quic-v1.
     */
    public static AddressRecord parse(String text) {
        // A leading slash makes parts[0] empty, so the loop starts at 1. Each name except quic-v1
        // consumes the following part as its value via ++i, so a trailing name with no value
        // throws ArrayIndexOutOfBoundsException.
        String[] parts = text.split("/");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            CodedOutputStream coded = CodedOutputStream.newInstance(out);
            for (int i = 1; i < parts.length; i++) {
                switch (parts[i]) {
                    case "ip4", "ip6" -> {
                        coded.writeUInt32NoTag(parts[i].equals("ip4") ? AddressField.IPV4_ADDRESS.code : AddressField.IPV6_ADDRESS.code);
                        // The raw 4 or 16 address bytes go out with no length, matching the fixed
                        // sizes in AddressField.
                        coded.writeRawBytes(InetAddress.getByName(parts[++i]).getAddress());
                    }
                    case "udp" -> {
                        int port = Integer.parseInt(parts[++i]);
                        coded.writeUInt32NoTag(AddressField.UDP_PORT.code);
                        // Big-endian two bytes: 4433 becomes 0x11, 0x51.
                        coded.writeRawBytes(new byte[]{(byte) (port >> 8), (byte) port});
                    }
                    case "dns", "dns4", "dns6", "dnsaddr" -> {
                        // The four names map onto consecutive codes: dns 53, dns4 54, dns6 55,
                        // dnsaddr 56.
                        coded.writeUInt32NoTag(AddressField.HOST_NAME.code + HOST_NAMES.indexOf(parts[i]));
                        // Writes a varint length before the UTF-8 bytes, which is what
                        // AddressField.read reads back for these codes.
                        coded.writeBytesNoTag(com.google.protobuf.ByteString.copyFromUtf8(parts[++i]));
                    }
                    case "quic-v1" -> coded.writeUInt32NoTag(AddressField.QUIC_V1.code);
                    default -> throw new IllegalArgumentException("unsupported multiaddr part " + parts[i]);
                }
            }
            coded.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Decoding the fresh bytes fills components and protocol.
        return new AddressRecord(out.toByteArray());
    }

    public static AddressRecord of(InetAddress address, int port) {
        // Always ends in /udp/PORT/quic-v1, so the record has a port and the QUIC_V1 protocol.
        return parse((isIpv6(address) ? "/ip6/" : "/ip4/") + address.getHostAddress() + "/udp/" + port + "/quic-v1");
    }

    public static boolean isIpv6(InetAddress address) {
        return address instanceof Inet6Address;
    }

    public boolean hasHostName() {
        return components.keySet().stream().anyMatch(AddressField::isHostName);
    }

    public boolean needsResolution() {
        return hasHostName();
    }

    /**
     * The address as text; for a name to resolve, it keeps the host name in place.
     */
    public String getHostName() {
        return toString();
    }

    public InetAddress getInetAddress() throws UnknownHostException {
        // The first address or host-name component decides, in encoded order. A host name goes
        // through InetAddress.getByName, which may ask the system resolver.
        for (Map.Entry<AddressField, Object> entry : components.entrySet()) {
            if (entry.getValue() instanceof InetAddress) {
                return (InetAddress) entry.getValue();
            }
            if (entry.getKey().isHostName()) {
                return InetAddress.getByName((String) entry.getValue());
            }
        }
        throw new UnknownHostException("no host in " + this);
    }

    public int getPort() {
        Object port = components.get(AddressField.UDP_PORT);
        // -1 marks a record with no udp component.
        return port == null ? -1 : (Integer) port;
    }

    @Override
    public boolean equals(Object o) {
        // Records with the same components in a different order are not equal.
        return o instanceof AddressRecord && Arrays.equals(data, ((AddressRecord) o).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<AddressField, Object> entry : components.entrySet()) {
            switch (entry.getKey()) {
                case IPV4_ADDRESS -> text.append("/ip4/").append(((InetAddress) entry.getValue()).getHostAddress());
                case IPV6_ADDRESS -> text.append("/ip6/").append(((InetAddress) entry.getValue()).getHostAddress());
                case UDP_PORT -> text.append("/udp/").append(entry.getValue());
                case QUIC_V1 -> text.append("/quic-v1");
                // Inverts the code arithmetic in parse: SERVER_NAME, code 54, gives index 1,
                // "dns4".
                default -> text.append('/').append(HOST_NAMES.get(entry.getKey().code - AddressField.HOST_NAME.code))
                        .append('/').append(entry.getValue());
            }
        }
        return text.toString();
    }

    /**
     * Whether a resolved address suits the kind of name that request asks for (dns4, dns6).
     */
    public static boolean matches(InetAddress address, AddressRecord request) {
        // SERVER_NAME is checked first, so a request holding both dns4 and dns6 accepts only IPv4.
        if (request.components.containsKey(AddressField.SERVER_NAME)) {
            return address instanceof Inet4Address;
        }
        if (request.components.containsKey(AddressField.DOMAIN_NAME)) {
            return address instanceof Inet6Address;
        }
        return true;
    }
}
