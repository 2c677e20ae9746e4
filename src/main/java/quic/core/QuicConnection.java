/*
 * Holds what both ends of a QUIC connection share: keys per packet number space, the stream
 * manager, the TLS engine, and the connection and handshake states. Received packets enter through
 * onPacket, which records them in the space's ACK tracker and passes each frame to onFrame. CRYPTO
 * data is reassembled in onCrypto and given to the TLS engine in whole messages, while
 * onHandshakeSecrets and onHandshakeFinished install Handshake and App keys and discard the spaces
 * no longer needed. Outgoing frames go through send, sendCrypto or raiseError, and flush hands off
 * to the subclass's flushQueue.
 */
package quic.core;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

import tls.ClientEngine;

/**
 * A QUIC connection: its keys per space, its streams, its state, and the frames it queues for the
 * sender.
 */
public abstract class QuicConnection extends PacketScheduler {
    public final AtomicReference<ConnectionState> state = new AtomicReference<>(ConnectionState.Created);
    public final AtomicReference<HandshakeState> handshakeState = new AtomicReference<>(HandshakeState.Initial);
    /**
     * Counted down when the handshake finishes or an error is raised, so a thread waiting to
     * connect also wakes on failure.
     */
    public final CountDownLatch connectedLatch = new CountDownLatch(1);
    /**
     * Indexed by space ordinal; a null entry means the space has no keys, as after discard.
     */
    public final PacketKeys[] sendKeys = new PacketKeys[3];
    public final PacketKeys[] receiveKeys = new PacketKeys[3];
    public final StreamManager streamManager;
    public final ClientEngine tlsSettings = new ClientEngine();
    public final AtomicReference<String> protocolName = new AtomicReference<>();
    public volatile Consumer closeListener = Consumers.NO_OP;
    public long dataReceived;
    public long lastMaxDataSent;
    /**
     * Set by QuicClientConnection.configure to a quarter of maxData.
     */
    public long maxDataThreshold;
    // how far past the data received the peer may send: this side's initial_max_data
    public long receiveWindow;
    public volatile byte[] localId;
    public volatile byte[] remoteId;
    // the peer's max_idle_timeout in milliseconds, 0 when it sets none
    public volatile long peerIdleTimeout;
    /**
     * One per space, each wrapping that space's frame queue from PacketScheduler.
     */
    public final CryptoSender[] cryptoSenders = new CryptoSender[3];
    // received CRYPTO data per space: bytes not yet in order, the offset reached, a partial message
    private final TreeMap<Long, byte[]>[] cryptoChunks = new TreeMap[]{new TreeMap<>(), new TreeMap<>(), new TreeMap<>()};
    /**
     * The next in-order byte offset expected in each space's CRYPTO stream.
     */
    private final long[] cryptoOffsets = new long[3];
    private final ByteArrayOutputStream[] cryptoMessages = {
            new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream()};

    protected QuicConnection(QuicVersion version, EndpointRole role, int initialRtt, Function streamFactory) {
        super(version, role, initialRtt);
        this.streamManager = new StreamManager(this, role, streamFactory);
        for (PacketNumberSpace space : PacketNumberSpace.ALL) {
            cryptoSenders[space.ordinal()] = new CryptoSender(queues[space.ordinal()]);
        }
        // Links the TLS engine back to this connection.
        tlsSettings.connection = this;
    }

    public void sendCrypto(PacketNumberSpace space, byte[] data) {
        cryptoSenders[space.ordinal()].send(data);
        // send only hands the data over; the flush is what wakes the sender.
        flush();
    }

    /**
     * Handles the frames of one received packet and makes its acknowledgement due.
     */
    public synchronized void onPacket(ReceivedPacket packet) {
        // getPacketType reads the header, so every packet handled here needs a header.
        PacketNumberSpace space = packet.getPacketType();
        if (packet.getHeader().sourceConnectionId != null) {
            // the peer's own connection id replaces the one this side made up (RFC 9000, 7.2)
            remoteId = packet.getHeader().sourceConnectionId;
        }
        // Any frame other than ACK, PADDING and CONNECTION_CLOSE makes the packet ack-eliciting; a
        // packet with no frames is not.
        boolean ackEliciting = false;
        for (Frame frame : packet.getFrames()) {
            FrameType type = frame.frameType();
            ackEliciting |= type != FrameType.AckFrame && type != FrameType.PaddingFrame && type != FrameType.ConnectionCloseFrame;
        }
        // Recorded before the frames are handled, so the packet counts as received even when a
        // frame throws.
        spaceStates[space.ordinal()].received(packet.getPacketNumber(), ackEliciting);
        // A TransportException goes to the event handler as it is; any other exception becomes
        // INTERNAL_ERROR with its message (the text "null" when it has none) and is raised in the
        // packet's space.
        try {
            for (Frame frame : packet.getFrames()) {
                onFrame(space, frame);
            }
        } catch (TransportException e) {
            new ConnectionEventHandler(this, 1).accept(e);
        } catch (Exception e) {
            raiseError(space, new TransportException(ErrorCode.INTERNAL_ERROR, String.valueOf(e.getMessage())));
        }
        // Runs on every path, so frames queued while handling the packet are flushed.
        flush();
    }

    /**
     * Dispatches on frame type and ignores types with no branch. For ACK the shifted delay is
     * divided by 1000: a delay of 125 gives 125 << 3 = 1000, then 1; integer division drops any
     * remainder.
     */
    public void onFrame(PacketNumberSpace space, Frame frame) throws Exception {
        if (frame instanceof CryptoFrame crypto) {
            onCrypto(space, crypto);
        } else if (frame instanceof AckFrame ack) {
            // the delay is in microseconds, scaled down by the peer's ack_delay_exponent (3)
            engine.onAck(space, ack.ranges(), (ack.delay() << 3) / 1000);
        } else if (frame instanceof StreamFrame stream) {
            streamManager.onStreamFrame(stream);
        } else if (frame instanceof MaxDataFrame maxData) {
            // Only a larger limit is taken; equal or smaller values are ignored. Streams with
            // queued bytes are rescheduled because the new limit may let them send.
            if (maxData.maxData > streamManager.limits.maxData) {
                streamManager.limits.maxData = maxData.maxData;
                for (Object stream : streamManager.streams.values()) {
                    if (((QuicStream) stream).bytesQueued.get() > 0) {
                        ((QuicStream) stream).scheduleFlush();
                    }
                }
            }
        } else if (frame instanceof MaxStreamDataFrame maxStreamData) {
            streamManager.onMaxStreamData(maxStreamData);
        } else if (frame instanceof MaxStreamsFrame maxStreams) {
            if (maxStreams.bidirectional) {
                streamManager.onMaxBidiStreams(maxStreams.maxStreams);
            } else {
                streamManager.onMaxUniStreams(maxStreams.maxStreams);
            }
        } else if (frame instanceof ResetStreamFrameData reset) {
            // A reset or stop for an unknown stream id is ignored.
            QuicStream stream = (QuicStream) streamManager.streams.get(reset.streamId);
            if (stream != null) {
                stream.dataConsumer.accept(new DataEvent(stream, new byte[0], false, true));
            }
        } else if (frame instanceof StopSendingFrameData stop) {
            QuicStream stream = (QuicStream) streamManager.streams.get(stop.streamId);
            if (stream != null) {
                // The stream is aborted first, then sendResetStream is called for it.
                stream.abort();
                QuicStream.sendResetStream(stream);
            }
        } else if (frame instanceof HandshakeDoneFrame) {
            handshakeState.updateAndGet(new StateAdvancer(0));
            // The Handshake space's queue, ACK state and keys are dropped when HANDSHAKE_DONE
            // arrives.
            discard(PacketNumberSpace.Handshake);
        } else if (frame instanceof ConnectionCloseFrame) {
            // Draining is set before terminate and Closed after it, so code reading the state
            // while terminate runs sees Draining.
            state.set(ConnectionState.Draining);
            terminate();
            state.set(ConnectionState.Closed);
        }
    }

    // reassembles the CRYPTO stream of space and hands each complete TLS message to the engine
    private void onCrypto(PacketNumberSpace space, CryptoFrame frame) throws Exception {
        int index = space.ordinal();
        // Keyed by offset, so a second chunk at the same offset replaces the first.
        cryptoChunks[index].put(frame.offset(), frame.data());
        // Chunks are taken in offset order while the lowest starts at or before the reached
        // offset. Example: reached 10 and a 15-byte chunk at 5 give skip 5, so 10 bytes are
        // written and the offset becomes 20; a 10-byte chunk at 0 gives skip 10 and is dropped
        // unwritten.
        while (!cryptoChunks[index].isEmpty() && cryptoChunks[index].firstKey() <= cryptoOffsets[index]) {
            long offset = cryptoChunks[index].firstKey();
            byte[] chunk = cryptoChunks[index].remove(offset);
            int skip = (int) (cryptoOffsets[index] - offset);
            if (skip < chunk.length) {
                cryptoMessages[index].write(chunk, skip, chunk.length - skip);
                cryptoOffsets[index] += chunk.length - skip;
            }
        }
        byte[] pending = cryptoMessages[index].toByteArray();
        int start = 0;
        // Each TLS handshake message has a 1-byte type and a 3-byte length. Example: length bytes
        // 00 01 02 give 258, so 262 bytes must be buffered before the message is passed on.
        while (pending.length - start >= 4) {
            int length = ((pending[start + 1] & 0xFF) << 16) | ((pending[start + 2] & 0xFF) << 8) | (pending[start + 3] & 0xFF);
            if (pending.length - start < 4 + length) {
                break;
            }
            tlsSettings.received(space, Arrays.copyOfRange(pending, start, start + 4 + length));
            start += 4 + length;
        }
        // Bytes after the last whole message stay buffered for the next CRYPTO frame.
        cryptoMessages[index].reset();
        cryptoMessages[index].write(pending, start, pending.length - start);
    }

    public void onHandshakeSecrets() {
        // As in the Initial space, send keys take the Client role and receive keys the Server
        // role.
        sendKeys[PacketNumberSpace.Handshake.ordinal()] = PacketKeys.createHandshakeKeys(version, EndpointRole.Client, tlsSettings);
        receiveKeys[PacketNumberSpace.Handshake.ordinal()] = PacketKeys.createHandshakeKeys(version, EndpointRole.Server, tlsSettings);
        handshakeState.updateAndGet(new StateAdvancer(2));
    }

    /**
     * The peer's Finished is verified: App keys, the peer's transport parameters, Connected.
     */
    public void onHandshakeFinished() {
        sendKeys[PacketNumberSpace.App.ordinal()] = PacketKeys.createApplicationKeys(version, EndpointRole.Client, tlsSettings);
        receiveKeys[PacketNumberSpace.App.ordinal()] = PacketKeys.createApplicationKeys(version, EndpointRole.Server, tlsSettings);
        handshakeState.updateAndGet(new StateAdvancer(1));
        // Reads the peer's limits and idle timeout before the state can become Connected.
        applyPeerParameters(tlsSettings.peerTransportParameters);
        // Sets App's paused flag, which the client's close reads when choosing a space for
        // CONNECTION_CLOSE.
        paused[PacketNumberSpace.App.ordinal()].set(true);
        // Initial is discarded only now, after App keys exist.
        discard(PacketNumberSpace.Initial);
        // compareAndSet leaves a connection that is no longer Handshaking, such as one Closing
        // after an error, in its current state.
        state.compareAndSet(ConnectionState.Handshaking, ConnectionState.Connected);
        connectedLatch.countDown();
    }

    // RFC 9000, section 18.2: what the peer allows this side to send
    public void applyPeerParameters(byte[] parameters) {
        // Null parameters read as empty, so nothing changes.
        ByteBuffer in = ByteBuffer.wrap(parameters == null ? new byte[0] : parameters);
        while (in.remaining() > 0) {
            long id = VarInt.read(in);
            // Each parameter is id, length and value. The position is set to end afterwards, so
            // unknown ids and any bytes the value read left are skipped; id 0x03 with length 2
            // reads no value and skips its 2 bytes.
            int length = (int) VarInt.read(in);
            int end = in.position() + length;
            // Only ids 0x01 and 0x04 to 0x09 have their value read as a varint; any other keeps 0.
            long value = id == 0x01 || (id >= 0x04 && id <= 0x09) ? VarInt.read(in) : 0;
            StreamLimits limits = streamManager.limits;
            switch ((int) id) {
                case 0x01 -> peerIdleTimeout = value;
                case 0x04 -> limits.maxData = value;
                case 0x05 -> limits.serverBidiWindow = value;
                case 0x06 -> limits.clientBidiWindow = value;
                case 0x07 -> limits.unidirWindow = value;
                case 0x08 -> streamManager.onMaxBidiStreams(value);
                case 0x09 -> streamManager.onMaxUniStreams(value);
                default -> {
                }
            }
            in.position(end);
        }
    }

    // a space whose keys are no longer needed (RFC 9001, section 4.9)
    private void discard(PacketNumberSpace space) {
        // reset marks the space closed and clears its queue and ACK state before its keys are
        // dropped.
        reset(space);
        sendKeys[space.ordinal()] = null;
        receiveKeys[space.ordinal()] = null;
    }

    /**
     * Stops the connection's threads without telling the peer.
     */
    public abstract void terminate();

    public byte[] localConnectionId() {
        return localId;
    }

    public byte[] remoteConnectionId() {
        return remoteId;
    }

    public PacketKeys keysFor(PacketNumberSpace space) {
        return sendKeys[space.ordinal()];
    }

    /**
     * The last packet number taken in App space.
     */
    public int packetNumber() {
        // PacketScheduler's constructor gives the LongCounter only to the App sender, which is why
        // this cast holds there; the value is cut to int.
        return (int) ((LongCounter) senders[PacketNumberSpace.App.ordinal()].fifth).get();
    }

    public void send(PacketNumberSpace space, EncodedFrame frame, Consumer callback) {
        // enqueue neither checks whether the space is closed nor flushes; call flush to send.
        enqueue(space, frame, callback);
    }

    public void flush() {
        flushQueue();
    }

    /**
     * Ends the connection with a CONNECTION_CLOSE carrying the error, sent in space.
     */
    public void raiseError(PacketNumberSpace space, TransportException error) {
        // CONNECTION_CLOSE is queued and flushed before the state becomes Closing, and the latch
        // countdown wakes anyone still waiting to connect; no terminate happens here.
        send(space, EncodedFrame.buildConnectionClose(error), Consumers.NO_OP);
        flush();
        state.set(ConnectionState.Closing);
        connectedLatch.countDown();
    }

    public abstract InetSocketAddress localAddress();
}
