/*
 * Tracks how this host appears from outside. It is a concurrent map from peers to integer counts,
 * from which getConfirmedPeer picks a peer counted at least three times. It also holds a NAT
 * verdict, which is updated from observed addresses under a lock. symmetricFlag is the shared
 * signal runReachabilityProbes reads to skip its second phase.
 */
package app.nat;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import n5.Peer;

import o5.NatStatus;

public final class ReachabilityTracker extends ConcurrentHashMap<Peer, Integer> {

    public InetAddress mappedAddress;
    public final ReentrantLock lock =  new ReentrantLock();
    public final AtomicBoolean symmetricFlag = new AtomicBoolean(false);
    public NatStatus reachability;

    public ReachabilityTracker() {
        reachability = NatStatus.UNKNOWN;
    }


    /**
     * peer is the address a peer observed for this host, mappedAddr the local socket address that
     * it was observed from.
     */
    public void updateReachability(Peer peer, InetSocketAddress mappedAddr)  {
        lock.lock();
        try {
            InetAddress addr = peer.getAddress();
            // The first observed IP becomes the reference. A later, different IP makes the verdict
            // UNKNOWN and sets the flag, which nothing in this class resets.
            if (mappedAddress == null) {
                mappedAddress = addr;
            } else if (!mappedAddress.equals(addr)) {
                reachability = NatStatus.UNKNOWN;
                symmetricFlag.set(true);
                return;
            }
            // With the same IP, an outside port equal to the local socket port (4001 seen as 4001)
            // gives restricted cone; any other port (4001 seen as 53012) gives symmetric.
            if (mappedAddr.getPort() == peer.getPort()) {
                reachability = NatStatus.RESTRICTED_CONE;
            } else {
                reachability = NatStatus.SYMMETRIC;
                symmetricFlag.set(true);
            }
        } catch (Throwable ignored) {
            // failures while updating are swallowed
        } finally {
            lock.unlock();
        }
    }

    public Peer getConfirmedPeer() {
        // Peer with highest confirmations
        Map.Entry<Peer, Integer> confirmedEntry = null;
        for (Map.Entry<Peer, Integer> entry : this.entrySet()) {
            // The strict comparison keeps the first entry met on ties. An empty map or a best
            // count below 3 gives null, while {A=2, B=3} returns B.
            if (confirmedEntry == null || confirmedEntry.getValue() < entry.getValue()) {
                confirmedEntry = entry;
            }
        }
        if (confirmedEntry != null && confirmedEntry.getValue() >= 3) {
            return confirmedEntry.getKey();
        }
        return null;
    }
}
