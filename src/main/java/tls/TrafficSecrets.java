/*
 * Holds the four TLS 1.3 traffic secrets and offers HKDF-Expand to derive keys from them. The
 * application secrets stay null while only handshake secrets are known.
 */
package tls;

import java.security.InvalidKeyException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The TLS 1.3 traffic secrets of both sides, handshake and application.
 */
public final class TrafficSecrets {
    public final byte[] clientHandshakeSecret;
    public final byte[] serverHandshakeSecret;
    public final byte[] clientApplicationSecret;
    public final byte[] serverApplicationSecret;

    public TrafficSecrets(byte[] clientHandshakeSecret, byte[] serverHandshakeSecret,
                          byte[] clientApplicationSecret, byte[] serverApplicationSecret) {
        this.clientHandshakeSecret = clientHandshakeSecret;
        this.serverHandshakeSecret = serverHandshakeSecret;
        this.clientApplicationSecret = clientApplicationSecret;
        this.serverApplicationSecret = serverApplicationSecret;
    }

    /**
     * HKDF-Expand (RFC 5869) of secret with info, to length bytes, over mac's hash.
     */
    public static byte[] hkdfExpand(Mac mac, byte[] secret, byte[] info, int length) throws TlsException {
        try {
            // The secret becomes the HMAC key. A key the algorithm rejects surfaces as a
            // TlsException.
            mac.init(new SecretKeySpec(secret, mac.getAlgorithm()));
        } catch (InvalidKeyException e) {
            throw new TlsException(e);
        }
        byte[] out = new byte[length];
        // T(0) is empty, and each round computes HMAC(T(i-1) | info | i). doFinal resets the Mac
        // for the next round but keeps its key.
        byte[] block = new byte[0];
        int filled = 0;
        for (int counter = 1; filled < length; counter++) {
            mac.update(block);
            mac.update(info);
            mac.update((byte) counter);
            block = mac.doFinal();
            // The last block is cut to what is still needed. With SHA-256 (32-byte blocks) and
            // length 42, round 1 copies 32 bytes, round 2 copies 10, and the loop ends at 42. A
            // length of 0 runs no round at all.
            int count = Math.min(block.length, length - filled);
            System.arraycopy(block, 0, out, filled, count);
            filled += count;
        }
        return out;
    }
}
