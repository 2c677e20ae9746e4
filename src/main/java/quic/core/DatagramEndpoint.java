/*
 * Receives datagrams on a daemon thread, which the constructor creates but does not start, and
 * passes each to DatagramConsumer. handlePacket walks every packet coalesced in one datagram.
 * unprotect parses the header, removes header protection, rebuilds the full packet number and
 * decrypts the payload in GCM mode with the space's keys from connection.receiveKeys. parseFrames
 * then turns the plaintext into Frame objects for connection.onPacket. largestReceived is the
 * state shared between packets of a space: packet-number decoding expands truncated numbers around
 * it, and it only grows.
 */
package quic.core;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The receive path: a thread reads datagrams from the socket and each goes through
 * DatagramConsumer to handlePacket, which removes header protection, decrypts every packet in it
 * and hands the frames to the connection.
 */
public final class DatagramEndpoint {
    // datagrams that could not be handled
    public static volatile int counter;

    public final QuicConnection connection;
    public final DatagramSocket socket;
    public final Thread thread;
    /**
     * Indexed by PacketNumberSpace ordinal; -1 means nothing received yet, so decodePacketNumber
     * then expects packet 0.
     */
    public final long[] largestReceived = {-1, -1, -1};

    public DatagramEndpoint(QuicConnection connection, DatagramSocket socket) {
        this.connection = connection;
        this.socket = socket;
        DatagramConsumer consumer = new DatagramConsumer(this);
        this.thread = new Thread(() -> {
            while (!socket.isClosed()) {
                // A fresh buffer per datagram, so a packet handed to the consumer is not
                // overwritten by the next receive.
                DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException idle) {
                    // Raised only when a receive timeout is set on the socket; the state is set to
                    // Closed before terminate is called.
                    connection.state.set(ConnectionState.Closed);
                    connection.terminate();
                    break;
                } catch (IOException e) {
                    // Any other I/O failure, such as the socket being closed, ends the loop
                    // without terminating the connection.
                    break;
                }
                consumer.accept(packet);
            }
        }, "receiver-loop");
        this.thread.setDaemon(true);
    }

    public static void handlePacket(DatagramEndpoint endpoint, long time, DatagramPacket datagram) throws Exception {
        // Copies just the datagram's bytes into an array starting at index 0, because unprotect
        // indexes buffer.array() with buffer positions.
        byte[] data = Arrays.copyOfRange(datagram.getData(), datagram.getOffset(), datagram.getOffset() + datagram.getLength());
        ByteBuffer buffer = ByteBuffer.wrap(data);
        while (buffer.remaining() > 0) {
            // After the first packet that cannot be read, the rest of the datagram is dropped and
            // counted once in counter.
            ProtectedPacket packet = endpoint.unprotect(buffer);
            if (packet == null) {
                counter++;
                return;
            }
            endpoint.connection.onPacket(packet);
        }
    }

    /**
     * Reads the packet at the buffer's position and leaves the buffer after it; null for a packet
     * this side has no keys for or cannot read.
     */
    ProtectedPacket unprotect(ByteBuffer buffer) throws Exception {
        int start = buffer.position();
        byte first = buffer.get();
        PacketNumberSpace space;
        QuicVersion version = connection.version;
        byte[] destination;
        byte[] source = null;
        byte[] token = null;
        int end;
        // High bit set: long header with version, length-prefixed destination and source IDs, and
        // a Length field.
        if ((first & 0x80) != 0) {
            version = new QuicVersion(buffer.getInt());
            destination = new byte[buffer.get() & 0xFF];
            buffer.get(destination);
            source = new byte[buffer.get() & 0xFF];
            buffer.get(source);
            int type = (first & 0x30) >> 4;
            // Version 2 numbers the long-header types differently; the rotation maps them onto the
            // values tested below, e.g. 1 becomes (1 + 3) % 4 = 0.
            if (version.isVersion2()) {
                type = (type + 3) % 4;
            }
            if (type == 0) {
                token = new byte[(int) VarInt.read(buffer)];
                buffer.get(token);
                space = PacketNumberSpace.Initial;
            } else if (type == 2) {
                space = PacketNumberSpace.Handshake;
            } else {
                // Consumes the rest of the datagram, since the length of such a packet is not
                // read.
                buffer.position(buffer.limit());
                return null;
            }
            // Length counts the packet number and the protected payload, so end is measured from
            // after the Length field.
            end = (int) VarInt.read(buffer) + buffer.position();
        } else {
            // A short header has no ID length, so the local connection ID's length is assumed and
            // the packet runs to the end of the datagram.
            destination = new byte[connection.localConnectionId().length];
            buffer.get(destination);
            space = PacketNumberSpace.App;
            end = buffer.limit();
        }
        int pnOffset = buffer.position();
        // The buffer is moved past the packet before the key check.
        buffer.position(end);
        PacketKeys keys = connection.receiveKeys[space.ordinal()];
        // No keys yet for this space, or a Length running past the datagram, makes the packet
        // unreadable.
        if (keys == null || end > buffer.limit()) {
            return null;
        }
        byte[] packet = buffer.array();
        // The sample is the 16 bytes starting 4 bytes after the packet-number offset, whatever the
        // real packet-number length; long headers unmask 4 bits of the first byte, short headers
        // 5.
        byte[] mask = keys.headerProtection.doFinal(Arrays.copyOfRange(packet, pnOffset + 4, pnOffset + 20));
        int unmasked = first ^ (mask[0] & ((first & 0x80) != 0 ? 0x0F : 0x1F));
        // The low two unmasked bits give a packet-number length of 1 to 4 bytes.
        int pnLength = (unmasked & 0x03) + 1;
        // A copy holds the unmasked header used as associated data; the datagram's own bytes stay
        // masked.
        byte[] header = Arrays.copyOfRange(packet, start, pnOffset + pnLength);
        header[0] = (byte) unmasked;
        long truncated = 0;
        // Unmasks each packet-number byte and accumulates them big-endian into truncated.
        for (int i = 0; i < pnLength; i++) {
            header[pnOffset - start + i] ^= mask[i + 1];
            truncated = (truncated << 8) | (header[pnOffset - start + i] & 0xFF);
        }
        long packetNumber = decodePacketNumber(largestReceived[space.ordinal()], truncated, pnLength * 8);
        // The IV is cloned and the packet number is XORed into its last 8 bytes, so the keys' IV
        // is never changed.
        byte[] nonce = keys.iv.clone();
        for (int i = 0; i < 8; i++) {
            nonce[nonce.length - 1 - i] ^= (byte) (packetNumber >> (8 * i));
        }
        Cipher cipher = keys.decryptCipher;
        byte[] payload;
        // The cipher is shared by every packet using these keys; init, updateAAD and doFinal must
        // run as one sequence.
        synchronized (cipher) {
            cipher.init(Cipher.DECRYPT_MODE, keys.key, new GCMParameterSpec(128, nonce));
            cipher.updateAAD(header);
            // The ciphertext runs from after the packet number to end and includes the 128-bit
            // tag; a failed tag check throws out of handlePacket.
            payload = cipher.doFinal(packet, pnOffset + pnLength, end - pnOffset - pnLength);
        }
        // Moved only after decryption succeeds, so a packet that fails authentication never shifts
        // the decoding reference.
        largestReceived[space.ordinal()] = Math.max(largestReceived[space.ordinal()], packetNumber);
        // Short-header packets get this header type too, with null source ID and token.
        LongPacketHeader longHeader = new LongPacketHeader(space, version, (byte) unmasked, destination, source, token);
        return new ProtectedPacket(longHeader, parseFrames(ByteBuffer.wrap(payload)), packetNumber, keys);
    }

    // RFC 9000, appendix A.3
    static long decodePacketNumber(long largest, long truncated, int bits) {
        // Example: largest 250, truncated 5, 8 bits: expected 251, window 256, candidate 5, which
        // is at or below 251 - 128, so 261 is returned.
        long expected = largest + 1;
        long window = 1L << bits;
        long candidate = (expected & ~(window - 1)) | truncated;
        if (candidate <= expected - window / 2 && candidate < (1L << 62) - window) {
            return candidate + window;
        }
        // Example: largest 300, truncated 250, 8 bits: candidate 506 exceeds 301 + 128, so 250 is
        // returned; the bound checks keep results between 0 and 2^62.
        if (candidate > expected + window / 2 && candidate >= window) {
            return candidate - window;
        }
        return candidate;
    }

    /**
     * Parses a decrypted payload into frames (RFC 9000, section 19).
     */
    public static Frame[] parseFrames(ByteBuffer in) throws TransportException {
        // Reads frames until the payload is exhausted; a frame cut short throws from ByteBuffer,
        // and an unknown type throws TransportException.
        List<Frame> frames = new ArrayList<>();
        while (in.remaining() > 0) {
            int type = (int) VarInt.read(in);
            switch (type) {
                case 0x00 -> {
                    int length = 1;
                    // A run of zero bytes becomes one PaddingFrame holding its length; the
                    // absolute get peeks, so the next frame's type byte is not consumed.
                    while (in.remaining() > 0 && in.get(in.position()) == 0) {
                        in.get();
                        length++;
                    }
                    frames.add(new PaddingFrame(length));
                }
                case 0x01 -> frames.add(new PingFrameData());
                case 0x02, 0x03 -> {
                    long largest = VarInt.read(in);
                    long delay = VarInt.read(in);
                    // count is the number of ranges after the first; the first range runs down
                    // from largest by the first length.
                    long count = VarInt.read(in);
                    long to = largest;
                    long from = to - VarInt.read(in);
                    List<Range> ranges = new ArrayList<>();
                    ranges.add(new Range(from, to));
                    for (long i = 0; i < count; i++) {
                        // A gap of g leaves g + 1 numbers missing: from 10 with gap 1 gives to 7,
                        // the encoding buildAckFrame writes.
                        to = from - VarInt.read(in) - 2;
                        from = to - VarInt.read(in);
                        ranges.add(new Range(from, to));
                    }
                    if (type == 0x03) {
                        // Type 0x03 carries three ECN counts, read and discarded.
                        VarInt.read(in);
                        VarInt.read(in);
                        VarInt.read(in);
                    }
                    frames.add(new AckFrame(ranges.toArray(new Range[0]), delay));
                }
                case 0x04 -> frames.add(new ResetStreamFrameData((int) VarInt.read(in), VarInt.read(in), VarInt.read(in)));
                case 0x05 -> frames.add(new StopSendingFrameData((int) VarInt.read(in), VarInt.read(in)));
                case 0x06 -> {
                    long offset = VarInt.read(in);
                    frames.add(new CryptoFrame(offset, bytes(in, (int) VarInt.read(in))));
                }
                case 0x07 -> frames.add(new NewTokenFrame(bytes(in, (int) VarInt.read(in))));
                case 0x10 -> frames.add(new MaxDataFrame(VarInt.read(in)));
                case 0x11 -> frames.add(new MaxStreamDataFrame((int) VarInt.read(in), VarInt.read(in)));
                case 0x12, 0x13 -> frames.add(new MaxStreamsFrame(VarInt.read(in), type == 0x12));
                case 0x14 -> frames.add(new DataBlockedFrame(VarInt.read(in)));
                // STREAM_DATA_BLOCKED, STREAMS_BLOCKED, PATH_CHALLENGE and PATH_RESPONSE are read
                // and only acknowledged, as a PING is
                case 0x15 -> {
                    VarInt.read(in);
                    VarInt.read(in);
                    frames.add(new PingFrameData());
                }
                case 0x16, 0x17 -> {
                    VarInt.read(in);
                    frames.add(new PingFrameData());
                }
                case 0x18 -> {
                    int sequence = (int) VarInt.read(in);
                    int retire = (int) VarInt.read(in);
                    // The ID length is one plain byte, not a varint; the frame ends with a 16-byte
                    // reset token.
                    byte[] id = bytes(in, in.get() & 0xFF);
                    frames.add(new NewConnectionIdFrame(sequence, retire, id, bytes(in, 16)));
                }
                case 0x19 -> frames.add(new RetireConnectionIdFrameData((int) VarInt.read(in)));
                case 0x1a, 0x1b -> {
                    bytes(in, 8);
                    frames.add(new PingFrameData());
                }
                case 0x1c, 0x1d -> {
                    long code = VarInt.read(in);
                    if (type == 0x1c) {
                        // Only type 0x1c carries a triggering frame type, which is skipped.
                        VarInt.read(in);
                    }
                    String reason = new String(bytes(in, (int) VarInt.read(in)), StandardCharsets.UTF_8);
                    frames.add(new ConnectionCloseFrame(code, reason));
                }
                case 0x1e -> frames.add(new HandshakeDoneFrame());
                // Without a length field the datagram data runs to the end of the payload.
                case 0x30 -> frames.add(new DatagramFrame(false, bytes(in, in.remaining())));
                case 0x31 -> frames.add(new DatagramFrame(true, bytes(in, (int) VarInt.read(in))));
                default -> {
                    // Stream types use bit 0x04 for an offset, 0x02 for a length and 0x01 for FIN:
                    // 0x0e has offset and length, no FIN; without a length the data runs to the
                    // payload's end.
                    if (type >= 0x08 && type <= 0x0f) {
                        int streamId = (int) VarInt.read(in);
                        long offset = (type & 0x04) != 0 ? VarInt.read(in) : 0;
                        int length = (type & 0x02) != 0 ? (int) VarInt.read(in) : in.remaining();
                        frames.add(new StreamFrame(streamId, offset, bytes(in, length), (type & 0x01) != 0));
                    } else {
                        throw new TransportException(ErrorCode.FRAME_ENCODING_ERROR, "unknown frame type " + type);
                    }
                }
            }
        }
        return frames.toArray(new Frame[0]);
    }

    /**
     * Reads exactly length bytes; ByteBuffer throws BufferUnderflowException if fewer remain.
     */
    private static byte[] bytes(ByteBuffer in, int length) {
        byte[] value = new byte[length];
        in.get(value);
        return value;
    }
}
