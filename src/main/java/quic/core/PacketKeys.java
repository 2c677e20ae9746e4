/*
 * Derives QUIC packet-protection material from TLS secrets with HKDF-Expand-Label over
 * HMAC-SHA256. Initial, handshake and application keys all pass through fromSecret, which expands
 * one secret into a 16-byte AES key, a 12-byte IV and a 16-byte header-protection key. Its labels
 * are prefixed with quicv2 or quic according to the version. The three kinds differ only in the
 * secret they start from, chosen by endpoint role. nextKeyPhase expands the current secret into
 * the next one for a key update. A failure during derivation is rethrown as IllegalStateException.
 */
package quic.core;

import tls.TlsException;
import tls.TlsSession;
import tls.TrafficSecrets;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class PacketKeys extends ValueObject {

    /**
     * The AEAD ciphers are created but not initialised in this class, while headerProtection is
     * already set to encrypt with the header-protection key.
     */
    public final Cipher decryptCipher;
    public final Cipher encryptCipher;
    public final Cipher headerProtection;
    public final byte[] iv;
    /**
     * Starts at 0 from fromSecret and rises by one with each nextKeyPhase.
     */
    public final int keyPhase;
    public final SecretKeySpec key;
    /**
     * Kept so nextKeyPhase can derive the following secret from it.
     */
    public final byte[] secret;

    public PacketKeys(SecretKeySpec key, byte[] iv, Cipher headerProtection, Cipher encryptCipher, Cipher decryptCipher, byte[] secret, int keyPhase) {
        this.key = key;
        this.iv = iv;
        this.headerProtection = headerProtection;
        this.encryptCipher = encryptCipher;
        this.decryptCipher = decryptCipher;
        this.secret = secret;
        this.keyPhase = keyPhase;
    }

    /**
     * A fixed order shared by equals, hashCode and toString; toString's seven labels follow it.
     */
    private Object[] fieldValues() {
        return new Object[]{this.key, this.iv, this.headerProtection, this.encryptCipher, this.decryptCipher, this.secret, Integer.valueOf(this.keyPhase)};
    }

    public static PacketKeys createApplicationKeys(QuicVersion version, EndpointRole role, TlsSession secrets) {
        // The endpoint's own role picks the secret: a client gets the client application secret
        // and a server gets the server one. Any other role throws.
        if (role == EndpointRole.Client) {
            TrafficSecrets trafficSecret = secrets.trafficSecrets;
            // A null trafficSecrets fails here with IllegalStateException rather than a
            // NullPointerException further on.
            if (trafficSecret == null) {
                throw new IllegalStateException("Traffic secret not yet available");
            }
            return fromSecret(version, trafficSecret.clientApplicationSecret);
        }

        if (role != EndpointRole.Server) {
            throw new RuntimeException("not handled role");
        }
        TrafficSecrets trafficSecret = secrets.trafficSecrets;
        if (trafficSecret == null) {
            throw new IllegalStateException("Traffic secret not yet available");
        }
        return fromSecret(version, trafficSecret.serverApplicationSecret);
    }

    public static PacketKeys createHandshakeKeys(QuicVersion version, EndpointRole role, TlsSession secrets) {
        // Makes the same role-based choice as createApplicationKeys, but from the handshake
        // secrets.
        if (role == EndpointRole.Client) {
            TrafficSecrets trafficSecret = secrets.trafficSecrets;
            if (trafficSecret == null) {
                throw new IllegalStateException("Traffic secret not yet available");
            }
            return fromSecret(version, trafficSecret.clientHandshakeSecret);
        }
        if (role != EndpointRole.Server) {
            throw new RuntimeException("not handled role");
        }
        TrafficSecrets trafficSecret = secrets.trafficSecrets;
        if (trafficSecret == null) {
            throw new IllegalStateException("Traffic secret not yet available");
        }
        return fromSecret(version, trafficSecret.serverHandshakeSecret);
    }

    public static PacketKeys nextKeyPhase(QuicVersion version, PacketKeys old) {
        String prefix = version.isVersion2() ? "quicv2 " : "quic ";

        try {
            Mac mac = Mac.getInstance("HmacSHA256");

            // The next secret is derived from the old one under the ku label, and key and iv come
            // from the new secret. The header-protection cipher and both AEAD cipher objects carry
            // over unchanged, and phase 0 becomes 1.
            byte[] nextSecret = hkdfExpandLabel(mac, old.secret, prefix + "ku", (short) 32);

            byte[] nextKey = hkdfExpandLabel(mac, nextSecret, prefix + "key", (short) 16);

            byte[] nextIv = hkdfExpandLabel(mac, nextSecret, prefix + "iv", (short) 12);

            return new PacketKeys(
                new SecretKeySpec(nextKey, "AES"),
                nextIv,
                old.headerProtection,
                old.encryptCipher,
                old.decryptCipher,
                nextSecret,
                old.keyPhase + 1
            );

        } catch (Throwable th) {
            // Any failure, including a missing HMAC algorithm, is rethrown unchecked.
            throw new IllegalStateException(th);
        }
    }

    public static PacketKeys fromInitialSecret(QuicVersion version, byte[] initialSecret, EndpointRole role) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");

            String label;
            // Any role other than Client takes the server label.
            if (role == EndpointRole.Client) {
                label = "client in";
            } else {
                label = "server in";
            }

            // The 32-byte role secret then goes through the same key derivation that fromSecret
            // applies to the later secrets.
            byte[] derivedSecret = hkdfExpandLabel(mac, initialSecret, label, (short) 32);

            return fromSecret(version, derivedSecret);

        } catch (Throwable th) {
            throw new IllegalStateException(th);
        }
    }

    /**
     * Builds the TLS HkdfLabel structure and expands secret with it: a two-byte output length, a
     * one-byte label length, the tls13 prefix plus the label, and an empty context. For the label
     * quic key and length 16, the info is 18 bytes: 16 as two bytes, then 14, then the 14 label
     * bytes, then 0.
     */
    public static byte[] hkdfExpandLabel(Mac mac, byte[] secret, String label, short length) throws TlsException {
        byte[] quicLabel = "tls13 ".getBytes(StandardCharsets.ISO_8859_1);
        byte[] labelBytes = label.getBytes(StandardCharsets.ISO_8859_1);
        byte[] emptyContext = "".getBytes(StandardCharsets.ISO_8859_1);

        ByteBuffer buffer = ByteBuffer.allocate(
            2 + 1 + quicLabel.length + labelBytes.length + 1 + emptyContext.length
        );

        buffer.putShort(length);
        // The length byte covers prefix and label together, which is 6 plus the label's length.
        buffer.put((byte) (quicLabel.length + label.getBytes().length));
        buffer.put(quicLabel);
        buffer.put(labelBytes);
        buffer.put((byte) emptyContext.length);
        buffer.put(emptyContext);

        return TrafficSecrets.hkdfExpand(mac, secret, buffer.array(), length);
    }

    public static PacketKeys fromSecret(QuicVersion version, byte[] secret) {
        String prefix = version.isVersion2() ? "quicv2 " : "quic ";

        try {
            Mac mac = Mac.getInstance("HmacSHA256");

            byte[] keyBytes = hkdfExpandLabel(mac, secret, prefix + "key", (short) 16);

            byte[] ivBytes = hkdfExpandLabel(mac, secret, prefix + "iv", (short) 12);

            byte[] headerProtectionKeyBytes = hkdfExpandLabel(mac, secret, prefix + "hp", (short) 16);

            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");

            Cipher cipher;
            try {
                // Header protection encrypts one 16-byte sample with plain AES, so ECB without
                // padding is used in encrypt mode.
                cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(headerProtectionKeyBytes, "AES"));
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException th) {
                throw new IllegalStateException(th);
            }

            // A secret passed in here always starts at key phase 0.
            return new PacketKeys(
                keySpec,
                ivBytes,
                cipher,
                Cipher.getInstance("AES/GCM/NoPadding"),
                Cipher.getInstance("AES/GCM/NoPadding"),
                secret,
                0
            );

        } catch (Throwable th) {
            throw new IllegalStateException(th);
        }
    }

    public final boolean equals(Object obj) {
        // Only an exact PacketKeys class matches, and the arrays and ciphers in fieldValues
        // compare by reference.
        if (obj == null || PacketKeys.class != obj.getClass()) {
            return false;
        }
        PacketKeys other = (PacketKeys) obj;
        return Arrays.equals(fieldValues(), other.fieldValues());
    }

    public final int hashCode() {
        return PacketKeys.class.hashCode() + (Arrays.hashCode(fieldValues()) * 31);
    }

    public final String toString() {
        Object[] values = fieldValues();
        // The labels f through l match the seven values in order.
        String fieldsStr = "f;g;h;i;j;k;l";
        String[] fieldNames;
        if (fieldsStr.length() == 0) {
            fieldNames = new String[0];
        } else {
            fieldNames = fieldsStr.split(";");
        }

        Class<PacketKeys> clazz = PacketKeys.class;

        StringBuilder sb = new StringBuilder();
        appendName(clazz, sb, "[");

        for (int i = 0; i < fieldNames.length; i++) {
            String name = fieldNames[i];
            Object value = values[i];
            sb.append(name);
            sb.append("=");
            sb.append(value);

            if (i != fieldNames.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
