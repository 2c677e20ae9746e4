package codec;

import java.nio.charset.StandardCharsets;

import quic.core.Connection;
import quic.core.QuicStream;

/**
 * Keeps the bytes of the message being read and the position reached in it; hands each complete
 * message to the handler: a multistream line ("/..." or "na", ending in a newline) as a protocol,
 * anything else as a message.
 */
public final class MessageParser {
    public final Connection handler;
    public Object bytes;
    public int position;
    // the bytes of a length prefix that the last buffer ended in the middle of
    public byte[] prefix;
    public boolean done;

    public MessageParser(Connection handler) {
        this.handler = handler;
    }

    public int remainingLength() {
        return bytes == null ? 0 : ((byte[]) bytes).length - position;
    }

    public void complete(QuicStream stream, byte[] message) throws Exception {
        int last = message.length - 1;
        if (message[last] == '\n' && (message[0] == '/' || (last == 2 && message[0] == 'n' && message[1] == 'a'))) {
            handler.onProtocol(stream, new String(message, 0, last, StandardCharsets.UTF_8));
        } else {
            handler.onMessage(stream, message);
        }
    }
}
