package quic.core;

import s2.StreamData;

/**
 * Handles the messages of one stream: multistream protocol lines, length-prefixed messages, the
 * stream's end and its failure.
 */
public interface Connection {

    void onProtocol(QuicStream stream, String protocol) throws Exception;

    void onMessage(QuicStream stream, byte[] message) throws Exception;

    void onClose(QuicStream stream);

    void onError(Throwable throwable);

    /**
     * Opens a bidirectional stream on connection whose incoming messages go to handler.
     */
    static QuicStream connect(QuicConnection connection, Connection handler) throws Exception {
        return connection.streamManager.openStream(new StreamData(handler));
    }
}
