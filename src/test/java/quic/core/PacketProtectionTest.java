/*
 * Tests packet protection against one offline client connection shared by all tests. Key
 * derivation from the initial secret is checked against fixed vectors, and a key update against
 * HKDF-Expand-Label with the "quic ku" label. roundTrip encodes a packet of any number space with
 * given keys, installs the same keys as the connection's receive keys for that space and decodes
 * the packet with a DatagramEndpoint. Because tests write into connection.receiveKeys, each must
 * install what it needs before decoding. PacketCodec's packet-number and length encoding is
 * checked on its own.
 */
package quic.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import address.Protocol;
import callback.StreamCloser;
import session.ConnectionCallback;
import session.TransportSettings;
import tls.CipherSuite;

public class PacketProtectionTest {
    private static final HexFormat HEX = HexFormat.of();
    // RFC 9001, appendix A.1
    private static final byte[] DCID = HEX.parseHex("8394c8f03e515708");

    /**
     * Shared across tests and never started; only its socket is closed after the class.
     */
    private static QuicClientConnection connection;

    /**
     * A client connection whose threads are not started, for its parts that need no peer.
     */
    static QuicClientConnection offline(Connection handler) throws Exception {
        // Every argument is fixed except the handler, which goes into the ConnectionCallback.
        // StreamManagerTest passes a Recorder here to see what peer-opened streams deliver.
        return new QuicClientConnection("localhost", Protocol.QUIC_V1, new InetSocketAddress("127.0.0.1", 9),
                100, List.of(CipherSuite.TLS_AES_128_GCM_SHA256), new TransportSettings(Protocol.QUIC_V1), null, null,
                null, new StreamCloser(3), new ConnectionCallback(handler, 1));
    }

    @BeforeClass
    public static void openConnection() throws Exception {
        connection = offline(null);
    }

    @AfterClass
    public static void closeConnection() {
        connection.socket.close();
    }

    private static byte[] hpKey(PacketKeys keys) throws Exception {
        // the header-protection key is whatever turns the zero block into the cipher's output
        return keys.headerProtection.doFinal(new byte[16]);
    }

    @Test
    public void initialKeysMatchRfc9001AppendixA() throws Exception {
        // The initial secret is computed from the destination connection id alone. The client and
        // server keys below both come from it and differ only in the role passed.
        byte[] initialSecret = QuicClientConnection.initialSecret(DCID);
        assertEquals("7dbbd8c0d6c19c2593b05ffb85136d5dd6b0227f2edd5e227a2e597b43e8c718", HEX.formatHex(initialSecret));
        PacketKeys client = PacketKeys.fromInitialSecret(QuicVersion.PRIMARY, initialSecret, EndpointRole.Client);
        assertEquals("1f369613dd76d5467730efcbe3b1a22d", HEX.formatHex(client.key.getEncoded()));
        assertEquals("fa044b2f42a3fd3b46fb255c", HEX.formatHex(client.iv));
        // The expected header-protection output is computed independently, by AES-ECB over the
        // zero block with the known hp key, because the key itself is not read from PacketKeys.
        Cipher expectedHp = Cipher.getInstance("AES/ECB/NoPadding");
        expectedHp.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HEX.parseHex("9f85704d913fb1acd8452a9444998d44"), "AES"));
        assertArrayEquals(expectedHp.doFinal(new byte[16]), hpKey(client));

        PacketKeys server = PacketKeys.fromInitialSecret(QuicVersion.PRIMARY, initialSecret, EndpointRole.Server);
        assertEquals("cf3a5331653c364c88f0f379b6067e37", HEX.formatHex(server.key.getEncoded()));
        assertEquals("0ac1493ca1905853b0bba03e", HEX.formatHex(server.iv));
    }

    @Test
    public void keyUpdateDerivesFromTheQuicKuLabel() throws Exception {
        PacketKeys first = PacketKeys.fromSecret(QuicVersion.PRIMARY, new byte[32]);
        PacketKeys next = PacketKeys.nextKeyPhase(QuicVersion.PRIMARY, first);
        // The next secret is HKDF-Expand-Label over the current secret with label "quic ku" and
        // length 32, using HmacSHA256. The packet key is then derived from it as fromSecret would
        // derive it.
        byte[] expectedSecret = PacketKeys.hkdfExpandLabel(javax.crypto.Mac.getInstance("HmacSHA256"), first.secret, "quic ku", (short) 32);
        assertArrayEquals(expectedSecret, next.secret);
        assertEquals(PacketKeys.fromSecret(QuicVersion.PRIMARY, expectedSecret).key, next.key);
        assertEquals(1, next.keyPhase);
        // Both phases' header-protection ciphers give the same output, so a key update leaves
        // header protection unchanged.
        assertArrayEquals(hpKey(first), hpKey(next));
    }

    private static Frame[] roundTrip(Packet packet, PacketKeys keys) throws Exception {
        byte[] encoded = packet.encode(keys);
        // Keys are indexed by the space's ordinal, and installing them here overwrites whatever an
        // earlier test left.
        connection.receiveKeys[packet.getSpace().ordinal()] = keys;
        ByteBuffer buffer = ByteBuffer.wrap(encoded);
        ProtectedPacket decoded = new DatagramEndpoint(connection, connection.socket).unprotect(buffer);
        // The decoder must consume exactly one whole packet, leaving the buffer at its end.
        assertEquals(encoded.length, buffer.position());
        assertEquals(packet.getPacketNumber(), decoded.getPacketNumber());
        assertEquals(packet.getSpace(), decoded.getPacketType());
        return decoded.getFrames();
    }

    @Test
    public void encodedPacketsGiveBackTheirFramesInEverySpace() throws Exception {
        // One key set serves every space because roundTrip installs it for the packet's space each
        // time.
        PacketKeys keys = PacketKeys.fromInitialSecret(QuicVersion.PRIMARY, QuicClientConnection.initialSecret(DCID), EndpointRole.Client);
        byte[] source = HEX.parseHex("0102030405060708");
        EncodedFrame[] frames = {EncodedFrame.PING, EncodedFrame.buildMaxStreams(10, true)};

        Frame[] initial = roundTrip(new InitialPacket(QuicVersion.PRIMARY, DCID, source, frames, 2), keys);
        assertEquals(FrameType.PingFrame, initial[0].frameType());
        assertEquals(new MaxStreamsFrame(10, true), initial[1]);

        // Packet number 300 needs two bytes and 70000 (0x11170) needs three, so the header lengths
        // differ across the three packets.
        Frame[] handshake = roundTrip(new HandshakePacket(300, QuicVersion.PRIMARY, DCID, source, frames), keys);
        assertEquals(new MaxStreamsFrame(10, true), handshake[1]);

        // The App packet is protected with the next key phase, so the decoder has to accept keys
        // of key phase 1.
        Frame[] app = roundTrip(new AppPacket(70000, QuicVersion.PRIMARY, connection.localId,
                new EncodedFrame[]{EncodedFrame.buildMaxStreamData(4, 1000)}), PacketKeys.nextKeyPhase(QuicVersion.PRIMARY, keys));
        assertEquals(new MaxStreamDataFrame(4, 1000), app[0]);
    }

    @Test
    public void aPacketWithoutKeysForItsSpaceIsSkipped() throws Exception {
        PacketKeys keys = PacketKeys.fromSecret(QuicVersion.PRIMARY, new byte[32]);
        byte[] encoded = new HandshakePacket(1, QuicVersion.PRIMARY, DCID, DCID, new EncodedFrame[]{EncodedFrame.PING}).encode(keys);
        // With the Handshake receive keys cleared, unprotect returns null. The buffer still ends
        // past the packet, so a following packet in the same datagram could be read.
        connection.receiveKeys[PacketNumberSpace.Handshake.ordinal()] = null;
        ByteBuffer buffer = ByteBuffer.wrap(encoded);
        assertNull(new DatagramEndpoint(connection, connection.socket).unprotect(buffer));
        assertEquals(encoded.length, buffer.position());
    }

    @Test
    public void packetNumbersTakeOneToFourBytes() {
        // The shortest big-endian form is used: 0xFF fits one byte, 0x1234 two and 0xFFFFFFFF
        // four.
        assertEquals(1, PacketCodec.encodePacketNumber(0xFF).length);
        assertArrayEquals(new byte[]{0x12, 0x34}, PacketCodec.encodePacketNumber(0x1234));
        assertEquals(4, PacketCodec.encodePacketNumber(0xFFFFFFFFL).length);
        // encodeLength puts the byte count minus one into the low bits of the first byte: two
        // bytes for 0x1234 give 0xC1, and four bytes for 0x1000000 give 0xC3.
        assertEquals((byte) 0xC1, PacketCodec.encodeLength((byte) 0xC0, 0x1234));
        assertEquals((byte) 0xC3, PacketCodec.encodeLength((byte) 0xC0, 0x1000000));
        // 2^32 needs five bytes, which encodePacketNumber rejects with IllegalStateException.
        // Reaching the next line means no exception was thrown.
        try {
            PacketCodec.encodePacketNumber(0x100000000L);
            throw new AssertionError("a five-byte packet number was encoded");
        } catch (IllegalStateException expected) {
            // packet numbers past four bytes are refused
        }
    }
}
