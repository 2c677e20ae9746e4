/*
 * Runs one AutoNAT probe. With kind 2 it dials the peer and sends a dial request listing its own
 * local address. It then feeds the observed address to the tracker and keeps the connection as a
 * DialTarget. With any other kind it reuses a target's connection, counts the answering peer in
 * the tracker and adds it to the shared confirmed set. Failures and timeouts are swallowed, so a
 * failed probe leaves nothing behind.
 */
package q1;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import app.nat.AutonatProbes;
import app.nat.CallbackAdapter;
import app.nat.DialTarget;
import app.nat.ReachabilityTracker;
import n5.Peer;
import o5.ProbeResponse;
import quic.core.QuicConnection;
import u5.ProbeHost;
import y5.ProbeDefaults;

/**
 * One probe. Kind 2 dials a peer, learns the address the peer observes for this host, classifies
 * it in the tracker and keeps the peer as a dial target. Kind 1 asks a target to dial back and
 * counts its confirmation.
 */
public final class ProbeTask implements Runnable {
    public final int kind;
    public final ReachabilityTracker tracker;
    public final ProbeHost probeHost;
    public final Peer peer;
    public final Set<DialTarget> dialTargets;
    public final DialTarget target;
    public final Set<Peer> confirmed;

    /**
     * kind is stored as given; run takes the dial branch only when it is 2, whichever constructor
     * is used.
     */
    public ProbeTask(ReachabilityTracker tracker, ProbeHost probeHost, Peer peer, Set<DialTarget> dialTargets, int kind) {
        this(kind, tracker, probeHost, peer, dialTargets, null, null);
    }

    /**
     * Takes the peer from target; dialTargets stays null, which the non-2 branch never touches.
     */
    public ProbeTask(ReachabilityTracker tracker, DialTarget target, ProbeHost probeHost, Set<Peer> confirmed, int kind) {
        this(kind, tracker, probeHost, target.peer, null, target, confirmed);
    }

    private ProbeTask(int kind, ReachabilityTracker tracker, ProbeHost probeHost, Peer peer, Set<DialTarget> dialTargets,
                      DialTarget target, Set<Peer> confirmed) {
        this.kind = kind;
        this.tracker = tracker;
        this.probeHost = probeHost;
        this.peer = peer;
        this.dialTargets = dialTargets;
        this.target = target;
        this.confirmed = confirmed;
    }

    @Override
    public void run() {
        try {
            if (kind == 2) {
                QuicConnection connection = probeHost.dial(peer);
                CompletableFuture<ProbeResponse> response = new CompletableFuture<>();
                AutonatProbes.sendDialRequest(new DialTarget(connection, peer), probeHost.localPeer,
                                new HashSet<>(Set.of(Peer.at(connection.localAddress()))))
                        .thenApply(ProbeResponse::new)
                        .whenComplete(new CallbackAdapter(response, 3, connection));
                // Waits at most ProbeDefaults.limit seconds; a timeout throws into the catch and
                // skips the tracker update.
                Peer observed = response.get(ProbeDefaults.limit, TimeUnit.SECONDS).observed();
                tracker.updateReachability(observed, connection.localAddress());
                // The connection is left open here, for later dial-back requests through this
                // target.
                dialTargets.add(new DialTarget(connection, peer));
            } else {
                CompletableFuture<ProbeResponse> response = new CompletableFuture<>();
                AutonatProbes.sendDialRequest(target, probeHost.localPeer,
                                new HashSet<>(Set.of(Peer.at(target.connection.localAddress()))))
                        .thenApply(ProbeResponse::new)
                        .whenComplete(new CallbackAdapter(probeHost.session, response, 2));
                Peer dialedBack = response.get(ProbeDefaults.limit, TimeUnit.SECONDS).observed();
                // merge with Integer::sum adds 1 to any count already held for this peer.
                tracker.merge(dialedBack, 1, Integer::sum);
                // confirmed is shared between tasks, so the add is made under its lock.
                synchronized (confirmed) {
                    confirmed.add(dialedBack);
                }
            }
        } catch (Exception e) {
            // a peer that fails gives no target or confirmation
        }
    }
}
