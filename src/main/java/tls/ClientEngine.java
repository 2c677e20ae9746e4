/*
 * Drives the client TLS handshake for a QUIC connection through agent15's TlsClientEngine, acting
 * as both the engine's message sender and its status handler. start builds the engine from fields
 * set beforehand (connection, serverName, cipher suites, ALPN names, transport parameters) and
 * starts the ClientHello. received then feeds each handshake message from the peer in, at the
 * protection level of its packet space. Outgoing messages go back to the connection as CRYPTO
 * data, and each secrets callback stores a new TrafficSecrets before notifying the connection. The
 * peer's transport parameters are taken from the extensions the engine reports.
 */
package tls;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.X509TrustManager;

import quic.core.QuicConnection;
import quic.core.PacketNumberSpace;
import tech.kwik.agent15.NewSessionTicket;
import tech.kwik.agent15.ProtectionKeysType;
import tech.kwik.agent15.TlsConstants;
import tech.kwik.agent15.TlsConstants.SignatureScheme;
import tech.kwik.agent15.engine.ClientMessageSender;
import tech.kwik.agent15.engine.TlsClientEngine;
import tech.kwik.agent15.engine.TlsClientEngineFactory;
import tech.kwik.agent15.engine.TlsMessageParser;
import tech.kwik.agent15.engine.TlsStatusEventHandler;
import tech.kwik.agent15.extension.ApplicationLayerProtocolNegotiationExtension;
import tech.kwik.agent15.extension.UnknownExtension;
import tech.kwik.agent15.handshake.CertificateMessage;
import tech.kwik.agent15.handshake.CertificateVerifyMessage;
import tech.kwik.agent15.handshake.ClientHello;
import tech.kwik.agent15.handshake.FinishedMessage;

/**
 * The client side of the TLS 1.3 handshake, carried in the connection's CRYPTO frames and run by
 * agent15's client engine. The peer's certificate is self-signed, as libp2p peers' are, so it is
 * accepted without a chain.
 */
public class ClientEngine extends TlsSession implements ClientMessageSender, TlsStatusEventHandler {
    /**
     * These are ECDSA over P-256 with SHA-256 and RSA-PSS with SHA-256, handed to startHandshake
     * as the offered schemes.
     */
    public static final SignatureScheme[] signatureSchemes = {
            SignatureScheme.ecdsa_secp256r1_sha256, SignatureScheme.rsa_pss_rsae_sha256};

    public final List<ALPN> alpnProtocols = new CopyOnWriteArrayList<>();
    public final TlsMessageParser parser = new TlsMessageParser();
    public volatile QuicConnection connection;
    public volatile String serverName;
    public volatile List<CipherSuite> cipherSuites = List.of(CipherSuite.TLS_AES_128_GCM_SHA256);
    public volatile Extension transportParameters;
    public volatile TlsClientEngine engine;
    // the content of the peer's quic_transport_parameters extension
    public volatile byte[] peerTransportParameters;

    /**
     * Starts the handshake: the ClientHello goes out in Initial CRYPTO frames.
     */
    public void start() throws Exception {
        // Passing this as both sender and status handler routes the engine's outgoing messages and
        // secret events to the methods below.
        TlsClientEngine client = TlsClientEngineFactory.createClientEngine(this, this);
        engine = client;
        client.setServerName(serverName);
        // The engine takes its own suite constants, so each library suite is mapped across,
        // keeping list order.
        List<TlsConstants.CipherSuite> suites = new ArrayList<>();
        for (CipherSuite suite : cipherSuites) {
            suites.add(suite.engineSuite);
        }
        client.addSupportedCiphers(suites);
        // The extension is added only when at least one name is listed; an empty list sends no
        // ALPN extension.
        if (!alpnProtocols.isEmpty()) {
            client.add(new ApplicationLayerProtocolNegotiationExtension(alpnProtocols.stream().map(ALPN::name).toList()));
        }
        // The field is read once into a local, and the engine calls getBytes on it later.
        // transportParameters must therefore be non-null by the time start runs, or encoding
        // fails.
        Extension parameters = transportParameters;
        client.add(new tech.kwik.agent15.extension.Extension() {
            @Override
            public byte[] getBytes() {
                return parameters.encode();
            }
        });
        client.setTrustManager(new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        });
        client.setHostnameVerifier((name, certificate) -> true);
        // The engine builds a ClientHello with a secp256r1 key share and the two listed schemes,
        // and hands it to send(ClientHello).
        client.startHandshake(TlsConstants.NamedGroup.secp256r1, Arrays.asList(signatureSchemes));
    }

    /**
     * Hands one complete handshake message, received in space, to the engine.
     */
    public void received(PacketNumberSpace space, byte[] message) throws Exception {
        // Initial maps to None, Handshake maps to Handshake, and every other space maps to
        // Application. engine is null until start has run, so received must only be called after
        // it.
        ProtectionKeysType level = space == PacketNumberSpace.Initial ? ProtectionKeysType.None
                : space == PacketNumberSpace.Handshake ? ProtectionKeysType.Handshake : ProtectionKeysType.Application;
        parser.parseAndProcessHandshakeMessage(ByteBuffer.wrap(message), engine, level);
    }

    @Override
    public void send(ClientHello message) throws IOException {
        // The ClientHello goes in the Initial space, while the client's Certificate,
        // CertificateVerify and Finished all go in the Handshake space.
        connection.sendCrypto(PacketNumberSpace.Initial, message.getBytes());
    }

    @Override
    public void send(FinishedMessage message) throws IOException {
        connection.sendCrypto(PacketNumberSpace.Handshake, message.getBytes());
    }

    @Override
    public void send(CertificateMessage message) throws IOException {
        connection.sendCrypto(PacketNumberSpace.Handshake, message.getBytes());
    }

    @Override
    public void send(CertificateVerifyMessage message) {
        connection.sendCrypto(PacketNumberSpace.Handshake, message.getBytes());
    }

    @Override
    public void earlySecretsKnown() {
    }

    @Override
    public void handshakeSecretsKnown() {
        // Only the handshake secrets exist at this point, so the application slots stay null. The
        // field is set before the connection is told, so the connection reads the new secrets.
        trafficSecrets = new TrafficSecrets(engine.getClientHandshakeTrafficSecret(), engine.getServerHandshakeTrafficSecret(), null, null);
        connection.onHandshakeSecrets();
    }

    @Override
    public void handshakeFinished() {
        // A new object replaces the old one rather than being filled in. Readers therefore see
        // either the handshake-only set or all four secrets, never a mix.
        trafficSecrets = new TrafficSecrets(engine.getClientHandshakeTrafficSecret(), engine.getServerHandshakeTrafficSecret(),
                engine.getClientApplicationTrafficSecret(), engine.getServerApplicationTrafficSecret());
        connection.onHandshakeFinished();
    }

    @Override
    public void newSessionTicketReceived(NewSessionTicket ticket) {
    }

    @Override
    public void extensionsReceived(List<tech.kwik.agent15.extension.Extension> extensions) {
        for (tech.kwik.agent15.extension.Extension extension : extensions) {
            // The peer's parameters arrive as an UnknownExtension with type 0x39, the
            // quic_transport_parameters code point. If several match, the last one wins.
            if (extension instanceof UnknownExtension && ((UnknownExtension) extension).getType() == 0x39) {
                // the extension as received: type and length, then the parameters
                byte[] data = ((UnknownExtension) extension).getData();
                peerTransportParameters = Arrays.copyOfRange(data, 4, data.length);
            }
        }
    }

    @Override
    public boolean isEarlyDataAccepted() {
        // Always reports that early data was not accepted.
        return false;
    }
}
