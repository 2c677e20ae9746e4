/*
 * Exchanges real stream data with a StandInPeer server on loopback. The server echoes each stream
 * the client opens and, on connecting, opens one stream of its own carrying a single message. The
 * client connects once for the class with pushed as its connection handler, which therefore
 * receives the server-opened stream, while each test opens its own streams with a fresh Recorder.
 * The tests check an echoed protocol line and message, the stream end reaching onClose, the pushed
 * message, and a message large enough to need flow-control updates.
 */
package quic.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import address.AddressRecord;
import lookup.LookupConfig;
import o5.MultistreamCodec;
import resolver.AddressResolver;
import session.ClientCredentials;
import stubs.StandInPeer;
import tech.kwik.core.QuicConnection;
import tech.kwik.core.server.ApplicationProtocolConnection;
import tech.kwik.core.server.ApplicationProtocolConnectionFactory;
import tech.kwik.core.server.ServerConnector;

public class StreamMessagesTest {
    private static DatagramSocket serverSocket;
    private static ServerConnector server;
    private static QuicClientConnection connection;
    /**
     * Shared by the server's push thread, whose errors are reported into it, and by the client
     * connection, which uses it as its handler.
     */
    private static final StreamDataHandlerTest.Recorder pushed = new StreamDataHandlerTest.Recorder();

    // the test's echo protocol: everything read on a stream is written back, then the stream ends
    @BeforeClass
    public static void connect() throws Exception {
        serverSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        server = StandInPeer.serve(serverSocket, new ApplicationProtocolConnectionFactory() {
            @Override
            public ApplicationProtocolConnection createConnection(String protocol, QuicConnection quicConnection) {
                // the server also opens a stream of its own, with one message
                new Thread(() -> {
                    // try-with-resources closes the output after the write, which ends the stream
                    // so the client's onClose fires.
                    try (OutputStream out = quicConnection.createStream(true).getOutputStream()) {
                        out.write(MultistreamCodec.prefixed("pushed".getBytes()));
                    } catch (Exception e) {
                        pushed.onError(e);
                    }
                }).start();
                return new ApplicationProtocolConnection() {
                    @Override
                    public void acceptPeerInitiatedStream(tech.kwik.core.QuicStream stream) {
                        new Thread(() -> {
                            try (InputStream in = stream.getInputStream(); OutputStream out = stream.getOutputStream()) {
                                // transferTo copies until the client ends its side. Closing the
                                // output afterwards ends the stream, which the client sees as
                                // onClose.
                                in.transferTo(out);
                            } catch (Exception e) {
                                // the client went away
                            }
                        }).start();
                    }
                };
            }
        });
        // The resolver gets a null context; only an ip4 address is used here.
        connection = QuicConnector.connect(pushed, AddressRecord.parse("/ip4/127.0.0.1/udp/" + serverSocket.getLocalPort() + "/quic-v1"),
                new ConnectOptions(false), new ClientCredentials(null, null), new AddressResolver(new LookupConfig(true), null));
    }

    @AfterClass
    public static void disconnect() {
        connection.close();
        server.close();
    }

    @Test
    public void messageComesBackWholeAndTheEndReachesOnClose() throws Exception {
        StreamDataHandlerTest.Recorder handler = new StreamDataHandlerTest.Recorder();
        QuicStream stream = Connection.connect(connection, handler);
        // Both writes come before openStream, and the echo must still return the protocol line
        // first, then the message.
        stream.write(MultistreamCodec.encodeProtocols("/echo/1.0.0"));
        stream.write(MultistreamCodec.prefixed("hello".getBytes()));
        stream.openStream();
        assertEquals("/echo/1.0.0", handler.next());
        assertArrayEquals("hello".getBytes(), (byte[]) handler.next());
        // The server closes its side after echoing everything, so onClose receives this same
        // stream within 10 s.
        assertEquals(stream, handler.closed.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void aStreamThePeerOpensGetsTheConnectionsHandler() throws Exception {
        // The server's first bidirectional stream has id 1, the lowest server-opened bidirectional
        // id.
        assertArrayEquals("pushed".getBytes(), (byte[]) pushed.next());
        assertEquals(1, pushed.closed.get(10, TimeUnit.SECONDS).streamId);
    }

    @Test
    public void messageLargerThanTheStreamAndConnectionWindowsArrivesWhole() throws Exception {
        byte[] large = new byte[1_500_000];
        // A fixed seed makes the payload the same on each run. At 1.5 MB it must cross the stream
        // and connection windows to arrive whole.
        new Random(7).nextBytes(large);
        StreamDataHandlerTest.Recorder handler = new StreamDataHandlerTest.Recorder();
        QuicStream stream = Connection.connect(connection, handler);
        stream.write(MultistreamCodec.prefixed(large));
        stream.openStream();
        assertArrayEquals(large, (byte[]) handler.next());
    }
}
