/*
 * Runs AutoNAT reachability probes in two thread-pool phases and builds the DIAL request those
 * probes send. runReachabilityProbes first submits one ProbeTask per known peer, handing each the
 * same concurrent DialTarget set. Then, unless the tracker's symmetricFlag is set by that point,
 * it submits a second round with one task per collected target. sendDialRequest encodes a DIAL
 * message and opens the protocol through AutonatStreamHandler. It then turns the reply into a Peer
 * future with CallbackAdapter kind 0.
 */
package app.nat;

import autonat.pb.Autonat;

import com.google.protobuf.ByteString;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import n5.LocalPeer;
import n5.Peer;
import n5.PeerList;

import o5.MultistreamCodec;

import q1.ProbeTask;

import u5.ProbeHost;

import quic.core.Connection;

public interface AutonatProbes {

    /**
     * Always 0; CallbackAdapter reads it while handling dial replies.
     */
    int initialValue = createInitialValue();


    static int createInitialValue() {
        int init = 0; 
        return init;
    }

    static void runReachabilityProbes(
            ProbeHost probeHost,
            HashSet<n5.Peer> confirmed,
            ReachabilityTracker tracker,
            PeerList peers
    ) {
        // Both pools are sized to the processor count, so 8 cores give 8 threads in each phase.
        int processors = Runtime.getRuntime().availableProcessors();
        ExecutorService executor = Executors.newFixedThreadPool(processors);
        ExecutorService dialExecutor = Executors.newFixedThreadPool(processors);
        // The set is concurrent because tasks from several pool threads share it, and DialTarget
        // equality collapses repeated targets.
        Set<DialTarget> dialTargets = ConcurrentHashMap.newKeySet();

        for (n5.Peer peer : (Iterable<n5.Peer>) peers) {
            dialExecutor.execute(
                    new ProbeTask(
                            tracker,
                            probeHost,
                            peer,
                            dialTargets,
                            2));

        }
        // The first phase must finish, or be cut off after 10 seconds, before the flag and the
        // target set are read. An interrupt while waiting is ignored and execution carries on.
        dialExecutor.shutdown();
        try {
            if (!dialExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                dialExecutor.shutdownNow();
            }
        } catch (Throwable e) {
            // waiting was interrupted; continue
        }
        // The second phase runs only while symmetricFlag is still false; otherwise it is skipped
        // and the confirmed set is not passed to any task.
        if (!tracker.symmetricFlag.get()) {
            for (DialTarget target : dialTargets) {
                executor.execute(
                        new ProbeTask(
                                tracker,
                                target,
                                probeHost,
                                confirmed,
                                1));

            }
        }
        executor.shutdown();
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (Throwable e) {
            // waiting was interrupted; continue
        }

    }

    static CompletableFuture<n5.Peer> sendDialRequest(
            DialTarget target,
            LocalPeer host,
            Set<n5.Peer> peers
    ) {
        CompletableFuture<Peer> dialFuture = new CompletableFuture<>();
        CompletableFuture<Autonat.Message> requestFuture = new CompletableFuture<>();
        Autonat.Message.PeerInfo.Builder peerInfo = Autonat.Message.PeerInfo.newBuilder();
        ByteString id = ByteString.copyFrom(host.id);
        peerInfo.setId(id);
        // An empty set from the caller gets the target's peer added to that same set, so the
        // caller sees the change and the request carries at least one address.
        if (peers.isEmpty()) {
            peers.add(target.peer);
        }
        for (n5.Peer peer : peers) {
            ByteString p2IdBuf = ByteString.copyFrom(peer.id);
            peerInfo.addAddrs(p2IdBuf);
        }
        Autonat.Message.Dial.Builder dialRequest = Autonat.Message.Dial.newBuilder();
        Autonat.Message.PeerInfo peerInfoMsg = peerInfo.build();
        dialRequest.setPeer(peerInfoMsg);
        Autonat.Message.Dial dial = dialRequest.build();
        Autonat.Message.Builder messageBuilder = Autonat.Message.newBuilder();
        messageBuilder.setType(Autonat.Message.MessageType.DIAL);
        messageBuilder.setDial(dial);
        Autonat.Message message = messageBuilder.build();
        try {
            // Failures from connecting or writing fail requestFuture, so dialFuture is still
            // failed rather than left pending.
            Connection.connect(
                    target.connection,
                    new AutonatStreamHandler(requestFuture, message))
                    .write(MultistreamCodec.encodeProtocols("/multistream/1.0.0", "/libp2p/autonat/1.0.0"));

        } catch (Throwable e) {
            requestFuture.completeExceptionally(e);
        }
        // Kind 0 with first = dialFuture and second = host: an OK reply becomes a Peer built from
        // the returned address.
        requestFuture.whenComplete(new CallbackAdapter(dialFuture, 0, host));
        return dialFuture;
    }

}
