package app.nat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import address.AddressRecord;
import address.ResolverContext;
import lookup.LookupConfig;
import n5.LocalPeer;
import n5.Peer;
import n5.PeerList;
import o5.NatStatus;
import quic.core.QuicConnection;
import resolver.AddressResolver;
import session.ClientCredentials;
import stubs.StandInPeer;
import u5.ProbeHost;

public class AutonatProbesTest {
    private static final StandInPeer[] standIns = new StandInPeer[3];
    private static final LocalPeer host = new LocalPeer(new byte[]{1, 2, 3});
    private static ProbeHost probeHost;

    @BeforeClass
    public static void startPeers() throws Exception {
        for (int i = 0; i < standIns.length; i++) {
            standIns[i] = StandInPeer.start(0);
        }
        // The handler is null and both credentials are null, so the client authenticates with no
        // certificate. The resolver gets LookupConfig(true) and an empty ResolverContext.
        probeHost = new ProbeHost(host, null, new ClientCredentials(null, null),
                new AddressResolver(new LookupConfig(true), new ResolverContext(Map.of())));
    }

    @AfterClass
    public static void stopPeers() {
        for (StandInPeer peer : standIns) {
            peer.close();
        }
    }

    private static Peer peer(StandInPeer standIn) {
        return new Peer(AddressRecord.parse(standIn.address()).data);
    }

    @Test
    public void dialRequestIsConfirmedWithTheObservedAddress() throws Exception {
        Peer target = peer(standIns[0]);
        QuicConnection connection = probeHost.dial(target);
        Peer own = Peer.at(connection.localAddress());
        Peer observed = AutonatProbes.sendDialRequest(new DialTarget(connection, target), host, new HashSet<>(Set.of(own)))
                .get(10, TimeUnit.SECONDS);
        assertEquals(own, observed);
        connection.close();
    }

    @Test
    public void dialRequestIsRefusedWhenNoListedAddressWasObserved() throws Exception {
        Peer target = peer(standIns[1]);
        QuicConnection connection = probeHost.dial(target);
        try {
            // an empty set asks for the target's own address, which the peer never saw as a caller
            AutonatProbes.sendDialRequest(new DialTarget(connection, target), host, new HashSet<>()).get(10, TimeUnit.SECONDS);
            // fail throws an AssertionError, not an ExecutionException, so the catch below cannot
            // hide a wrongly confirmed request.
            fail("a dial request to an address never observed was confirmed");
        } catch (ExecutionException e) {
            // The refusal reaches get as an ExecutionException, and its cause carries the message.
            assertEquals("no listed address was observed", e.getCause().getMessage());
        } finally {
            connection.close();
        }
    }

    @Test
    public void probesOverThreePeersClassifyTheNatAndCountConfirmations() {
        PeerList peers = new PeerList();
        for (StandInPeer standIn : standIns) {
            peers.add(peer(standIn));
        }
        ReachabilityTracker tracker = new ReachabilityTracker();
        HashSet<Peer> confirmed = new HashSet<>();
        AutonatProbes.runReachabilityProbes(probeHost, confirmed, tracker, peers);
        // RESTRICTED_CONE is the status the tracker gives when the observed port matches the local
        // one, as ReachabilityTrackerTest shows.
        assertEquals(NatStatus.RESTRICTED_CONE, tracker.reachability);
        assertEquals(3, confirmed.size());
        // The tracker's counts must sum to 3, the confirmed set must hold 3 peers, and every
        // tracked peer must be among the confirmed ones.
        assertEquals(3, tracker.values().stream().mapToInt(Integer::intValue).sum());
        assertTrue(confirmed.containsAll(tracker.keySet()));
    }
}
