/*
 * Runs the client against a real QUIC server from StandInPeer on an ephemeral loopback port,
 * reaching it through QuicConnector.connect with multiaddress strings. The server's factory
 * records every connection it accepts in serverSide and every termination event in
 * serverSideCloses. Both queues are static and live across tests, so tests skip or clear old
 * entries before relying on them. The tests cover connecting by IPv4 address and by DNS name,
 * closing from either side, and connecting to a port where nothing is listening.
 */
package quic.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import address.AddressRecord;
import address.ResolverContext;
import lookup.LookupConfig;
import resolver.AddressResolver;
import session.ClientCredentials;
import stubs.StandInPeer;
import tech.kwik.core.ConnectionTerminatedEvent;
import tech.kwik.core.QuicConnection;
import tech.kwik.core.server.ApplicationProtocolConnection;
import tech.kwik.core.server.ApplicationProtocolConnectionFactory;
import tech.kwik.core.server.ServerConnector;

public class QuicConnectorTest {
    private static DatagramSocket serverSocket;
    private static ServerConnector server;
    /**
     * Termination events of server-side connections, in the order the listener reports them.
     */
    private static final LinkedBlockingQueue<ConnectionTerminatedEvent> serverSideCloses = new LinkedBlockingQueue<>();
    private static final LinkedBlockingQueue<QuicConnection> serverSide = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startServer() throws Exception {
        serverSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        server = StandInPeer.serve(serverSocket, new ApplicationProtocolConnectionFactory() {
            @Override
            public ApplicationProtocolConnection createConnection(String protocol, QuicConnection connection) {
                connection.setConnectionListener(serverSideCloses::add);
                serverSide.add(connection);
                return new ApplicationProtocolConnection() {
                };
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    /**
     * The address string carries the address kind, host, UDP port and protocol. The resolver turns
     * dns4 names such as localhost into addresses.
     */
    static QuicClientConnection connect(String address) {
        return QuicConnector.connect(null, AddressRecord.parse(address), new ConnectOptions(false), new ClientCredentials(null, null),
                new AddressResolver(new LookupConfig(true), new ResolverContext(Map.of())));
    }

    @Test
    public void connectsToAnIp4AddressAndClosesOnTheServerToo() throws Exception {
        QuicClientConnection connection = connect("/ip4/127.0.0.1/udp/" + serverSocket.getLocalPort() + "/quic-v1");
        assertEquals(ConnectionState.Connected, connection.state.get());
        connection.close();
        assertEquals(ConnectionState.Closed, connection.state.get());
        // Events not closed by the peer are skipped, such as ones left over from other
        // connections. A 5 s poll returning null ends the loop and fails the check below.
        ConnectionTerminatedEvent event;
        do {
            event = serverSideCloses.poll(5, TimeUnit.SECONDS);
        } while (event != null && !event.closedByPeer());
        assertTrue(event != null);
    }

    @Test
    public void connectsToADns4NameAndEndsWhenThePeerCloses() throws Exception {
        // Earlier tests may have queued their own server-side connections, so the queue is emptied
        // before this test takes the next one.
        serverSide.clear();
        QuicClientConnection connection = connect("/dns4/localhost/udp/" + serverSocket.getLocalPort() + "/quic-v1");
        assertEquals(ConnectionState.Connected, connection.state.get());
        assertEquals("localhost", connection.serverName);
        // Closing the server's side should end the client. If poll returns null after 5 s, the
        // close call throws and fails the test.
        serverSide.poll(5, TimeUnit.SECONDS).close();
        long deadline = System.currentTimeMillis() + 5000;
        // Waits up to 5 s, in 10 ms steps, for the client to notice the close.
        while (connection.state.get() != ConnectionState.Closed && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(ConnectionState.Closed, connection.state.get());
        // Ending the connection also closes its UDP socket.
        assertTrue(connection.socket.isClosed());
    }

    @Test
    public void nothingListeningEndsInTheTimeoutPath() throws Exception {
        int port;
        // Binding an ephemeral port and releasing it yields a port with nothing listening on it.
        try (DatagramSocket unused = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            port = unused.getLocalPort();
        }
        long start = System.currentTimeMillis();
        try {
            connect("/ip4/127.0.0.1/udp/" + port + "/quic-v1");
            fail("connected to nothing");
        } catch (Exception e) {
            // Either exception is accepted for an unanswered handshake, and the exception's text
            // becomes the failure message.
            assertTrue(e.toString(), e instanceof TimeoutException || e instanceof ConnectException);
        }
        // The failure must come within 7 s, which bounds how long the client waits.
        assertTrue(System.currentTimeMillis() - start < 7000);
    }
}
