package quic.core;

/**
 * Ordinals 0, 3 and 9 (ACK, PADDING, CONNECTION_CLOSE) are the frames that elicit no ack.
 */
public enum FrameType {
    AckFrame,
    CryptoFrame,
    DataBlockedFrame,
    PaddingFrame,
    DatagramFrame,
    HandshakeDoneFrame,
    MaxDataFrame,
    MaxStreamDataFrame,
    MaxStreamsFrame,
    ConnectionCloseFrame,
    NewConnectionIdFrame,
    NewTokenFrame,
    PingFrame,
    ResetStreamFrame,
    RetireConnectionIdFrame,
    StopSendingFrame,
    StreamDataBlockedFrame,
    StreamFrame
}
