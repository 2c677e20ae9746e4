/*
 * Checks ReachabilityTracker directly, with no network. It compares one or two observed addresses
 * with a local socket address to see how the NAT status and symmetric flag are set. It also checks
 * the count at which getConfirmedPeer reports a peer, using the tracker as a map from peer to
 * count.
 */
package app.nat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.junit.Test;

import address.AddressRecord;
import n5.Peer;
import o5.NatStatus;

public class ReachabilityTrackerTest {
    private static Peer observed(String ip, int port) {
        // Builds a Peer from the data of an /ip4/…/udp/…/quic-v1 multiaddr, standing for an
        // address a remote peer observed.
        return new Peer(AddressRecord.parse("/ip4/" + ip + "/udp/" + port + "/quic-v1").data);
    }

    @Test
    public void samePortIsRestrictedCone() {
        ReachabilityTracker tracker = new ReachabilityTracker();
        // Observed port 4001 equals local port 4001, so the status becomes RESTRICTED_CONE and the
        // flag stays false.
        tracker.updateReachability(observed("203.0.113.5", 4001), new InetSocketAddress(4001));
        assertEquals(NatStatus.RESTRICTED_CONE, tracker.reachability);
        assertFalse(tracker.symmetricFlag.get());
    }

    @Test
    public void anotherPortIsSymmetric() {
        ReachabilityTracker tracker = new ReachabilityTracker();
        // Observed port 50000 differs from local port 4001, which yields SYMMETRIC and sets the
        // flag.
        tracker.updateReachability(observed("203.0.113.5", 50000), new InetSocketAddress(4001));
        assertEquals(NatStatus.SYMMETRIC, tracker.reachability);
        assertTrue(tracker.symmetricFlag.get());
    }

    @Test
    public void aSecondAddressLeavesTheStatusUnknown() {
        ReachabilityTracker tracker = new ReachabilityTracker();
        tracker.updateReachability(observed("203.0.113.5", 4001), new InetSocketAddress(4001));
        // The port is the same but the IP differs from the first observation, so the status falls
        // back to UNKNOWN while the flag is set.
        tracker.updateReachability(observed("198.51.100.7", 4001), new InetSocketAddress(4001));
        assertEquals(NatStatus.UNKNOWN, tracker.reachability);
        assertTrue(tracker.symmetricFlag.get());
    }

    @Test
    public void aPeerIsConfirmedAtThreeConfirmations() {
        ReachabilityTracker tracker = new ReachabilityTracker();
        Peer peer = observed("203.0.113.5", 4001);
        // Counts of 1 and 2 leave every peer below the threshold, so no peer is confirmed yet.
        tracker.put(observed("198.51.100.7", 4001), 1);
        tracker.put(peer, 2);
        assertNull(tracker.getConfirmedPeer());
        // merge adds 1 to the existing 2, and the resulting count of 3 makes getConfirmedPeer
        // report this peer.
        tracker.merge(peer, 1, Integer::sum);
        assertEquals(peer, tracker.getConfirmedPeer());
    }
}
