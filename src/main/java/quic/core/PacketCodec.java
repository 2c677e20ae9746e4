/*
 * Static helpers that turn frames into a protected packet. gather concatenates frame payloads and
 * pads short ones, protect encrypts that payload in GCM mode with the header as associated data
 * and then masks the first byte and the packet number bytes, and encodePacketNumber and
 * encodeLength produce the 1-to-4-byte packet number and its matching length bits. build maps an
 * OutgoingPacket to the packet class of its space.
 */
package quic.core;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.GCMParameterSpec;

public interface PacketCodec {

    /**
     * Preconditions: packet's position sits just past the packet number, raw equals the byte count
     * encodePacketNumber gives for packetNumber, and payloadBuffer starts at position 0 as gather
     * leaves it. On return the position sits after the ciphertext.
     */
    static void protect(ByteBuffer packet, int raw, ByteBuffer payloadBuffer, PacketKeys keys, long packetNumber) {
        int pnOffset = packet.position() - raw;

        // Everything written so far is the header and becomes the associated data; restoring the
        // limit after flip lets writing resume right after it.
        byte[] header = new byte[packet.position()];
        ((Buffer) packet).flip();
        packet.get(header);
        ((Buffer) packet).limit(packet.capacity());

        int pos = 0;
        byte[] payloadBytes = new byte[0 + payloadBuffer.limit()];
        payloadBuffer.get(payloadBytes, pos, payloadBuffer.limit());

        byte[] mask = keys.iv;
        ByteBuffer iv = ByteBuffer.allocate(keys.iv.length);

        // The packet number fills the last 8 bytes big-endian after zeros; with number 5 only the
        // last IV byte changes, xored with 5. keys.iv must be 12 bytes to fit nonceValue.
        for (int i = 0; i < iv.capacity() - 8; i++) {
            iv.put((byte) 0);
        }
        iv.putLong(packetNumber);

        int i = 0;
        // nonce = IV xor left-padded packet number
        byte[] nonceValue = new byte[12];
        byte[] nonceBytes = iv.array();
        for (byte b : nonceBytes) {
            byte ivV;
            ivV = mask[i];
            nonceValue[i++] = (byte) (b ^ ivV);
        }

        final Cipher cipher = keys.encryptCipher;
        final byte[] encryptedPayload;
        try {
            GCMParameterSpec parameterSpec = new GCMParameterSpec(128, nonceValue);
            cipher.init(Cipher.ENCRYPT_MODE, keys.key, parameterSpec);
            cipher.updateAAD(header);
            encryptedPayload = cipher.doFinal(payloadBytes);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException |
                 BadPaddingException e) {
            throw new IllegalStateException();
        }

        packet.put(encryptedPayload);
        // encode packetNumber
        byte[] packetNumberBytes = encodePacketNumber(packetNumber);
        // The sample starts at ciphertext offset 4 - length, i.e. 4 bytes after the packet number
        // begins; mask byte 0 covers the first header byte and bytes 1 onward the packet number.
        byte[] mask1 = sample(encryptedPayload, packetNumberBytes.length, keys);

        byte[] maskedPermutePacketNumber1 = new byte[packetNumberBytes.length];
        for (i = 0; i < packetNumberBytes.length; i++) {
            byte pkByte = packetNumberBytes[i];
            byte ivV = mask1[i + 1];
            maskedPermutePacketNumber1[i] = (byte) (pkByte ^ ivV);
        }

        // header protection of the first byte: 4 bits for long headers, 5 bits for short ones
        byte v = packet.get(0);
        boolean isLong = (v & 0x80) == 0x80;
        int mask2 = isLong ? 0x0F : 0x1F;
        // & binds tighter than ^, so only the low 4 bits (long header, top bit set) or low 5 bits
        // flip.
        packet.put(0, (byte) (v ^ mask1[0] & mask2));
        int idx = packet.position();

        ((Buffer) packet).position(pnOffset);
        packet.put(maskedPermutePacketNumber1);
        ((Buffer) packet).position(idx);
    }

    /**
     * Shortest big-endian form of 1 to 4 bytes: 0x1234 gives {0x12, 0x34}; numbers above
     * 0xffffffff throw.
     */
    static byte[] encodePacketNumber(long packetNumber) {
        byte[] packetNumber1 = null;
        if (packetNumber <= 0xff) {
            packetNumber1 = new byte[1];
            packetNumber1[0] = (byte) packetNumber;
        } else if (packetNumber <= 0xffff) {
            packetNumber1 = new byte[2];
            packetNumber1[0] = (byte) (packetNumber >> 8);
            packetNumber1[1] = (byte) (packetNumber & 0xFF);
        } else if (packetNumber <= 0xffffff) {
            packetNumber1 = new byte[3];
            packetNumber1[0] = (byte) (packetNumber >> 16);
            packetNumber1[1] = (byte) (packetNumber >> 8);
            packetNumber1[2] = (byte) (packetNumber & 0xFF);
        } else if (packetNumber <= 0xffffffffL) {
            packetNumber1 = new byte[4];
            packetNumber1[0] = (byte) (packetNumber >> 24);
            packetNumber1[1] = (byte) (packetNumber >> 16);
            packetNumber1[2] = (byte) (packetNumber >> 8);
            packetNumber1[3] = (byte) (packetNumber & 0xFF);
        } else {
            throw new IllegalStateException(" not yet implemented cannot encode pn > 4 bytes");
        }
        return packetNumber1;
    }

    static ByteBuffer gather(EncodedFrame[] caret, int raw) {
        // Frames totalling more than 1500 bytes overflow this buffer.
        ByteBuffer fixed = ByteBuffer.allocate(1500);
        for (EncodedFrame allocate : caret) {
            fixed.put(allocate.payload);
        }
        // With raw 1 and 2 payload bytes, padding of 1 is requested. Payload of at least 4 - raw
        // plus the 16-byte tag gives ciphertext of at least 20 - raw bytes, exactly what sample
        // needs to read 16 bytes at offset 4 - raw.
        if (fixed.position() + raw < 4) {
            EncodedFrame pad = EncodedFrame.buildPadding(4 - raw - fixed.position());
            fixed.put(pad.payload);
        }
        ((Buffer) fixed).flip();
        return fixed;
    }

    static byte[] sample(byte[] encryptedPayload, int raw, PacketKeys keys) {
        byte[] sample2 = new byte[16];
        System.arraycopy(encryptedPayload, 4 - raw, sample2, 0, 16);
        byte[] mask;
        try {
            mask = keys.headerProtection.doFinal(sample2);
        } catch (IllegalBlockSizeException e) {
            throw new IllegalStateException(e);
        } catch (BadPaddingException e) {
            throw new IllegalStateException(e);
        }
        return mask;
    }

    /**
     * Sets the low two bits to the byte count minus one using the same thresholds as
     * encodePacketNumber: 0x1234 needs 2 bytes, so 0x1 is set.
     */
    static byte encodeLength(byte base, long packetNumber) {
        if (packetNumber <= 0xff) {
        } else if (packetNumber <= 0xffff) {
            base |= 0x1;
        } else if (packetNumber <= 0xffffff) {
            base |= 0x2;
        } else if (packetNumber <= 0xffffffffL) {
            base |= 0x3;
        } else {
            throw new IllegalStateException("not yet implemented cannot encode pn > 4 bytes");
        }
        return base;
    }

    /**
     * App packets take no headerBytes, and constructor argument order differs per packet class.
     */
    public static Packet build(QuicVersion first, OutgoingPacket build) {
        Packet packet;
        List<EncodedFrame> list = build.chunks;
        EncodedFrame[] array = new EncodedFrame[list.size()];
        list.toArray(array);
        switch (build.packetSpace) {
            case Initial:
                packet = new InitialPacket(first, build.trailerBytes, build.headerBytes, array, build.number);
                break;
            case Handshake:
                packet = new HandshakePacket(build.number, first, build.trailerBytes, build.headerBytes, array);
                break;
            case App:
                packet = new AppPacket(build.number, first, build.trailerBytes, array);
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        return packet;
    }

}
