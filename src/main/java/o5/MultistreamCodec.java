package o5;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import com.google.protobuf.MessageLite;

/**
 * Frames what goes on a libp2p stream: each piece is prefixed with its length as an unsigned
 * varint; protocol names travel as multistream-select lines ending in a newline.
 */
public final class MultistreamCodec {
    private MultistreamCodec() {
    }

    public static byte[] encodeProtocols(String... protocols) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String protocol : protocols) {
            out.writeBytes(prefixed((protocol + "\n").getBytes(StandardCharsets.UTF_8)));
        }
        return out.toByteArray();
    }

    public static byte[] encode(MessageLite message) {
        return prefixed(message.toByteArray());
    }

    public static byte[] prefixed(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 5);
        int length = data.length;
        while (length >= 0x80) {
            out.write((length & 0x7F) | 0x80);
            length >>>= 7;
        }
        out.write(length);
        out.writeBytes(data);
        return out.toByteArray();
    }
}
