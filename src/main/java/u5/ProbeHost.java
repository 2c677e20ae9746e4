/*
 * Bundles what a QUIC dial to a peer needs: the local identity, the connection handler, client
 * credentials and the name resolver. It also holds one ProbeSession per host for collecting probe
 * responses.
 */
package u5;

import address.AddressRecord;
import n5.LocalPeer;
import n5.Peer;
import quic.core.Connection;
import quic.core.ConnectOptions;
import quic.core.QuicConnection;
import quic.core.QuicConnector;
import resolver.AddressResolver;
import session.ClientCredentials;

/**
 * This host as it probes: it dials peers over QUIC as localPeer and keeps the responses the probes
 * collect.
 */
public final class ProbeHost {
    public final LocalPeer localPeer;
    public final Connection handler;
    public final ClientCredentials credentials;
    public final AddressResolver resolver;
    public final ProbeSession session = new ProbeSession();

    public ProbeHost(LocalPeer localPeer, Connection handler, ClientCredentials credentials, AddressResolver resolver) {
        this.localPeer = localPeer;
        this.handler = handler;
        this.credentials = credentials;
        this.resolver = resolver;
    }

    public QuicConnection dial(Peer peer) {
        // Wraps the peer's id as an AddressRecord and dials with ConnectOptions(false) and the
        // shared credentials and resolver. The returned connection is left open; the tests close
        // it themselves.
        return QuicConnector.connect(handler, new AddressRecord(peer.id), new ConnectOptions(false), credentials, resolver);
    }
}
