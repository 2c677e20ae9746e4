/*
 * Decoded CRYPTO frame: handshake bytes and their offset in the crypto stream.
 */
package quic.core;

public record CryptoFrame(long offset, byte[] data) implements Frame {
    @Override
    public FrameType frameType() {
        return FrameType.CryptoFrame;
    }
}
