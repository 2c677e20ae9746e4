/*
 * Stand-in for a libp2p peer, for the tests and the example only (never a dependency of the
 * library): kwik's QUIC server on a loopback port, answering multistream-select for
 * "/multistream/1.0.0" and "/libp2p/autonat/1.0.0" ("na" for any other protocol) and AutoNAT v1
 * Dial requests. It does not dial back: a Dial is answered OK with the address it observed for the
 * caller when the request lists that address, and E_DIAL_ERROR with a status text when it does
 * not.
 *
 * Run: java stubs.StandInPeer PORT [PORT ...]
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.protobuf.ByteString;

import address.AddressRecord;
import autonat.pb.Autonat;
import o5.MultistreamCodec;
import tech.kwik.core.QuicConnection;
import tech.kwik.core.QuicStream;
import tech.kwik.core.log.NullLogger;
import tech.kwik.core.server.ApplicationProtocolConnection;
import tech.kwik.core.server.ApplicationProtocolConnectionFactory;
import tech.kwik.core.server.ServerConnection;
import tech.kwik.core.server.ServerConnectionConfig;
import tech.kwik.core.server.ServerConnector;

/**
 * Builds an ObservingSocket on loopback and a kwik server on it, and gives each peer-initiated
 * stream its own thread running answer. answer echoes the two known protocol names, or "na" for
 * others, and treats the first message without a trailing newline as the AutoNAT request, replying
 * once and closing. respond checks the request's addresses against the datagram sources the socket
 * has recorded, so a caller counts as observed only at an exact IP and port that has sent it
 * packets.
 */
public final class StandInPeer implements AutoCloseable {
    public static final String ALPN = "libp2p";
    private static final String PASSWORD = "stand-in";
    private static KeyStore keyStore;

    public final ObservingSocket socket;
    public final ServerConnector server;

    private StandInPeer(ObservingSocket socket) throws Exception {
        this.socket = socket;
        this.server = serve(socket, new ApplicationProtocolConnectionFactory() {
            @Override
            public ApplicationProtocolConnection createConnection(String protocol, QuicConnection connection) {
                return new ApplicationProtocolConnection() {
                    @Override
                    public void acceptPeerInitiatedStream(QuicStream stream) {
                        new Thread(() -> answer((ServerConnection) connection, stream), "stand-in-stream").start();
                    }
                };
            }
        });
    }

    public static StandInPeer start(int port) throws Exception {
        return new StandInPeer(new ObservingSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
    }

    /**
     * A kwik server with a self-signed certificate on socket, speaking ALPN "libp2p" through factory.
     */
    public static ServerConnector serve(DatagramSocket socket, ApplicationProtocolConnectionFactory factory) throws Exception {
        ServerConnector server = ServerConnector.builder()
                .withPort(socket.getLocalPort())
                .withSocket(socket)
                .withKeyStore(keyStore(), "peer", PASSWORD.toCharArray())
                .withConfiguration(ServerConnectionConfig.builder()
                        .maxIdleTimeoutInSeconds(30)
                        .maxOpenPeerInitiatedBidirectionalStreams(16)
                        .maxBidirectionalStreamBufferSize(1_000_000)
                        .maxConnectionBufferSize(10_000_000)
                        .build())
                .withLogger(new NullLogger())
                .build();
        server.registerApplicationProtocol(ALPN, factory);
        server.start();
        return server;
    }

    // a self-signed certificate, as libp2p peers have, made once by the JDK's keytool
    private static synchronized KeyStore keyStore() throws Exception {
        if (keyStore == null) {
            // libp2p's TLS handshake requires a certificate carrying the libp2p public-key
            // extension, which binds the host key to a peer ID. This plain RSA certificate has no
            // such extension, so no peer ID is bound, and a client that checks the certificate the
            // libp2p way would reject it.
            Path file = Files.createTempDirectory("stand-in").resolve("peer.p12");
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "peer", "-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA",
                    "-dname", "CN=stand-in", "-validity", "2", "-storetype", "PKCS12", "-keystore", file.toString(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) {
                store.load(in, PASSWORD.toCharArray());
            }
            keyStore = store;
        }
        return keyStore;
    }

    public int port() {
        return socket.getLocalPort();
    }

    public String address() {
        return "/ip4/127.0.0.1/udp/" + port() + "/quic-v1";
    }

    @Override
    public void close() {
        server.close();
        socket.close();
    }

    private void answer(ServerConnection connection, QuicStream stream) {
        try (InputStream in = stream.getInputStream(); OutputStream out = stream.getOutputStream()) {
            byte[] message;
            while ((message = read(in)) != null) {
                String text = new String(message, StandardCharsets.UTF_8);
                if (text.endsWith("\n")) {
                    String protocol = text.substring(0, text.length() - 1);
                    boolean known = protocol.equals("/multistream/1.0.0") || protocol.equals("/libp2p/autonat/1.0.0");
                    out.write(MultistreamCodec.encodeProtocols(known ? protocol : "na"));
                    out.flush();
                } else {
                    out.write(MultistreamCodec.encode(respond(connection, Autonat.Message.parseFrom(message))));
                    break;
                }
            }
        } catch (IOException e) {
            // the caller went away
        }
    }

    private Autonat.Message respond(ServerConnection connection, Autonat.Message request) {
        Autonat.Message.DialResponse.Builder response = Autonat.Message.DialResponse.newBuilder();
        InetAddress caller = connection.getInitialClientAddress();
        for (ByteString addr : request.getDial().getPeer().getAddrsList()) {
            AddressRecord asked = new AddressRecord(addr.toByteArray());
            try {
                InetSocketAddress candidate = new InetSocketAddress(asked.getInetAddress(), asked.getPort());
                if (candidate.getAddress().equals(caller) && socket.sources.contains(candidate)) {
                    response.setStatus(Autonat.Message.ResponseStatus.OK).setAddr(addr);
                    break;
                }
            } catch (IOException e) {
                // an address that does not resolve is not the caller's
            }
        }
        if (!response.hasStatus()) {
            response.setStatus(Autonat.Message.ResponseStatus.E_DIAL_ERROR).setStatusText("no listed address was observed");
        }
        return Autonat.Message.newBuilder().setType(Autonat.Message.MessageType.DIAL_RESPONSE).setDialResponse(response).build();
    }

    // one unsigned-varint length-prefixed message, or null at the end of the stream
    private static byte[] read(InputStream in) throws IOException {
        int length = 0;
        for (int shift = 0; ; shift += 7) {
            int b = in.read();
            if (b < 0) {
                return null;
            }
            length |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                break;
            }
        }
        ByteArrayOutputStream message = new ByteArrayOutputStream(length);
        message.write(in.readNBytes(length));
        return message.size() == length ? message.toByteArray() : null;
    }

    /**
     * The server's socket, keeping every address a datagram came from.
     */
    public static final class ObservingSocket extends DatagramSocket {
        public final Set<InetSocketAddress> sources = ConcurrentHashMap.newKeySet();

        public ObservingSocket(InetSocketAddress bind) throws SocketException {
            super(bind);
        }

        @Override
        public void receive(DatagramPacket packet) throws IOException {
            super.receive(packet);
            sources.add((InetSocketAddress) packet.getSocketAddress());
        }
    }

    public static void main(String[] args) throws Exception {
        for (String port : args) {
            System.out.println("stand-in peer at " + start(Integer.parseInt(port)).address());
        }
        Thread.currentThread().join();
    }
}
