/*
 * Runs the client side of a connection over one UDP socket. The constructor picks random 8-byte
 * connection ids, derives both Initial keys from the destination id, and builds the sender and
 * receiver. configure turns settings into this side's transport parameters and moves the state to
 * Handshaking, and onHandshakeFinished sets the socket read timeout from both idle timeouts. close
 * queues CONNECTION_CLOSE, waits briefly for it to leave, then calls terminate, which stops the
 * sender, closes the socket, clears the scheduler and reports the connection to onClosed.
 */
package quic.core;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import address.Protocol;
import callback.StreamCloser;
import defaults.DefaultConfig;
import session.ConnectionCallback;
import session.TransportSettings;

/**
 * The client end of a QUIC connection over its own UDP socket, with a receiver and a sender
 * thread.
 */
public final class QuicClientConnection extends QuicConnection {
    // RFC 9001, section 5.2
    private static final byte[] INITIAL_SALT_V1 = {
            0x38, 0x76, 0x2c, (byte) 0xf7, (byte) 0xf5, 0x59, 0x34, (byte) 0xb3, 0x4d, 0x17,
            (byte) 0x9a, (byte) 0xe6, (byte) 0xa4, (byte) 0xc8, 0x0c, (byte) 0xad, (byte) 0xcc, (byte) 0xbb, 0x7f, 0x0a};

    public final String serverName;
    public final InetSocketAddress remoteAddress;
    public final DatagramSocket socket;
    public final PacketSender sender;
    public final DatagramEndpoint receiver;
    public final TransportSettings transportSettings;
    public final X509Certificate certificate;
    public final PrivateKey privateKey;
    public final StreamCloser onClosed;
    public final TransportParameterValues localParameters = new TransportParameterValues();
    public volatile DefaultConfig config = DefaultConfig.DEFAULT;

    public QuicClientConnection(String serverName, Protocol protocol, InetSocketAddress remoteAddress, int initialRtt,
                                List cipherSuites, TransportSettings transportSettings, X509Certificate certificate,
                                PrivateKey privateKey, DatagramSocket existingSocket, StreamCloser onClosed,
                                ConnectionCallback streamFactory) throws SocketException {
        super(protocol.version, EndpointRole.Client, initialRtt, streamFactory);
        this.serverName = serverName;
        this.remoteAddress = remoteAddress;
        this.transportSettings = transportSettings;
        this.certificate = certificate;
        this.privateKey = privateKey;
        this.onClosed = onClosed;
        // With no socket given, a fresh connected one is made; a socket passed in is used as it
        // is.
        if (existingSocket == null) {
            // connected, so that the local address is the one the peer sees
            existingSocket = new DatagramSocket();
            existingSocket.connect(remoteAddress);
        }
        this.socket = existingSocket;
        // remoteId is replaced when a received header carries a source connection id (see onPacket
        // in QuicConnection).
        SecureRandom random = new SecureRandom();
        localId = new byte[8];
        remoteId = new byte[8];
        random.nextBytes(localId);
        random.nextBytes(remoteId);
        // Both Initial directions come from the random destination id, so keys exist before any
        // packet is sent; send keys take the Client role and receive keys the Server role.
        byte[] initialSecret = initialSecret(remoteId);
        sendKeys[PacketNumberSpace.Initial.ordinal()] = PacketKeys.fromInitialSecret(version, initialSecret, EndpointRole.Client);
        receiveKeys[PacketNumberSpace.Initial.ordinal()] = PacketKeys.fromInitialSecret(version, initialSecret, EndpointRole.Server);
        tlsSettings.serverName = serverName;
        tlsSettings.cipherSuites = cipherSuites;
        new StringMapper(this, 0).apply("libp2p");
        sender = new PacketSender(this, new SendState(null, null, null, new AtomicLong(-1), new AtomicBoolean(true)),
                socket, remoteAddress, space -> { });
        receiver = new DatagramEndpoint(this, socket);
    }

    // HKDF-Extract with the version 1 salt over the client's first destination connection id
    public static byte[] initialSecret(byte[] destinationId) {
        // Returns the 32-byte HMAC-SHA256 output; a missing algorithm or a rejected key is
        // rethrown unchecked as IllegalStateException.
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(INITIAL_SALT_V1, "HmacSHA256"));
            return mac.doFinal(destinationId);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes this connection's settings; they go out as its transport parameters.
     */
    public void configure(DefaultConfig settings) {
        config = settings;
        TransportParameterValues values = localParameters;
        values.maxIdleTimeout = settings.maxIdleTimeout;
        values.initialMaxData = settings.maxData;
        // The three per-stream windows all take streamWindow, and the source connection id is the
        // localId array itself.
        values.initialMaxStreamDataBidiLocal = settings.streamWindow;
        values.initialMaxStreamDataBidiRemote = settings.streamWindow;
        values.initialMaxStreamDataUni = settings.streamWindow;
        values.initialMaxStreamsBidi = settings.maxStreamsBidi;
        values.initialMaxStreamsUni = settings.maxStreamsUni;
        values.initialSourceConnectionId = localId;
        // Example: maxData 1000000 gives receiveWindow 1000000 and maxDataThreshold 250000.
        receiveWindow = settings.maxData;
        maxDataThreshold = settings.maxData / 4;
        // Built only once every value above is set; the state then moves to Handshaking.
        tlsSettings.transportParameters = new TransportParameters(version, values, EndpointRole.Client);
        state.set(ConnectionState.Handshaking);
    }

    @Override
    public void flushQueue() {
        // notifyAll needs the monitor of sender.lock, otherwise it throws
        // IllegalMonitorStateException; it only wakes threads waiting on that lock and queues
        // nothing.
        synchronized (sender.lock) {
            sender.lock.notifyAll();
        }
    }

    @Override
    public InetSocketAddress localAddress() {
        return (InetSocketAddress) socket.getLocalSocketAddress();
    }

    @Override
    public void onHandshakeFinished() {
        // The base method runs first, so peerIdleTimeout already holds the peer's value when it is
        // read below.
        super.onHandshakeFinished();
        new StringMapper(this, 1).apply("libp2p");
        // the connection ends when nothing arrives for the smaller of both idle timeouts
        long idle = localParameters.maxIdleTimeout;
        // Example: local 30000 and peer 10000 give 10000; local 0 and peer 5000 give 5000; a peer
        // value of 0 keeps the local one, and 0 on both gives setSoTimeout(0), which never times
        // out.
        if (peerIdleTimeout > 0 && (idle == 0 || peerIdleTimeout < idle)) {
            idle = peerIdleTimeout;
        }
        try {
            socket.setSoTimeout((int) idle);
        } catch (SocketException e) {
            // a closed socket needs no timeout
        }
    }

    public void postConnect() {
        // The timer is made and not kept; a ScheduledTask of kind 19 on it sends a PING in App
        // space.
        new KeepAliveTimer(this);
    }

    /**
     * Sends CONNECTION_CLOSE (NO_ERROR) in the highest space that has keys, then stops.
     */
    @Override
    public void close() {
        // Only a live connection sends CONNECTION_CLOSE; one already closing, draining or closed,
        // or with a stopped sender, goes straight to terminate.
        if (!sender.stopped && state.get() != ConnectionState.Closed && !state.get().isClosingOrDraining()) {
            state.set(ConnectionState.Closing);
            // Starting from Initial, the last space in Initial, Handshake, App order whose send
            // keys exist and whose paused flag is set is used.
            PacketNumberSpace space = PacketNumberSpace.Initial;
            for (PacketNumberSpace candidate : PacketNumberSpace.ALL) {
                if (sendKeys[candidate.ordinal()] != null && paused[candidate.ordinal()].get()) {
                    space = candidate;
                }
            }
            EncodedFrame close = EncodedFrame.buildConnectionClose(new TransportException(ErrorCode.NO_ERROR, ""));
            // Added straight to probeFrames, so unlike submit this does not check the space's
            // closed flag.
            queues[space.ordinal()].probeFrames.addLast(new EncodedFrame[]{close});
            flush();
            // Polls every millisecond for up to 500 ms until the batch has left the queue and the
            // sender is not running; an interrupt ends the wait early and restores the flag.
            long deadline = System.currentTimeMillis() + 500;
            try {
                while ((!queues[space.ordinal()].probeFrames.isEmpty() || sender.running) && System.currentTimeMillis() < deadline) {
                    Thread.sleep(1);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // terminate runs on every path, including a repeated close.
        terminate();
        // a connection that failed to connect stays Failed
        state.updateAndGet(current -> current == ConnectionState.Failed ? current : ConnectionState.Closed);
    }

    public void abort() {
        // Unlike close, sends no CONNECTION_CLOSE and leaves the state unchanged.
        terminate();
    }

    @Override
    public void terminate() {
        // A repeated call returns here once the sender is stopped and the socket is closed.
        if (sender.stopped && socket.isClosed()) {
            return;
        }
        sender.stopped = true;
        // Wakes the sender thread so it sees stopped; closing the socket then makes a receive
        // blocked on it throw.
        flushQueue();
        socket.close();
        // QuicConnection does not override close, so this is PacketScheduler.close: queues are
        // cleared and the engine is shut down at most once. It is not this class's close.
        super.close();
        new ConnectionEventHandler(this, 0).accept(null);
        // onClosed is called last, after the socket and the engine are shut down.
        onClosed.accept(this);
    }
}
