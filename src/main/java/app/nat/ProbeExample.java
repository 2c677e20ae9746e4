/*
 * Dials the first peer given on the command line and sends it one dial request listing this host's
 * own address, then prints the outcome. It then closes that connection and runs the reachability
 * probes over every given peer. Finally it prints the NAT kind and mapped address that the tracker
 * ends with.
 */
package app.nat;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import address.AddressRecord;
import address.ResolverContext;
import lookup.LookupConfig;
import n5.LocalPeer;
import n5.Peer;
import n5.PeerList;
import quic.core.QuicConnection;
import resolver.AddressResolver;
import session.ClientCredentials;
import u5.ProbeHost;

/**
 * Asks AutoNAT peers what they see of this host: one dial request to the first peer, then the
 * reachability probes over all of them.
 *
 * Usage: ProbeExample MULTIADDR [MULTIADDR ...], such as /ip4/127.0.0.1/udp/4001/quic-v1
 */
public final class ProbeExample {
    public static void main(String[] args) throws Exception {
        LocalPeer host = new LocalPeer("probe-example".getBytes());
        ProbeHost probeHost = new ProbeHost(host, null, new ClientCredentials(null, null),
                new AddressResolver(new LookupConfig(true), new ResolverContext(Map.of())));
        PeerList peers = new PeerList();
        for (String address : args) {
            // Each argument becomes a Peer keyed by its binary multiaddr; an unparsable one throws
            // before any dial.
            peers.add(new Peer(AddressRecord.parse(address).data));
        }

        // With no arguments this throws IndexOutOfBoundsException.
        Peer first = peers.get(0);
        QuicConnection connection = probeHost.dial(first);
        // The own address is this connection's local socket, as a QUIC multiaddr.
        Set<Peer> ownAddresses = new HashSet<>(Set.of(Peer.at(connection.localAddress())));
        try {
            // Waits at most 10 seconds; a timeout or failure lands in the catch below.
            Peer observed = AutonatProbes.sendDialRequest(new DialTarget(connection, first), host, ownAddresses)
                    .get(10, TimeUnit.SECONDS);
            System.out.println("dial request to " + first + ": confirmed, observed " + observed);
        } catch (Exception e) {
            System.out.println("dial request to " + first + ": failed, " + e.getCause().getMessage());
        }
        connection.close();

        ReachabilityTracker tracker = new ReachabilityTracker();
        HashSet<Peer> confirmed = new HashSet<>();
        AutonatProbes.runReachabilityProbes(probeHost, confirmed, tracker, peers);
        System.out.println("NAT: " + tracker.reachability + ", mapped address " + tracker.mappedAddress);
        System.out.println("confirmations: " + tracker);
    }
}
