/*
 * Runs a background daemon loop that sends packets, then sleeps on lock for 20 ms while any
 * acknowledgement is pending, or 1000 ms otherwise. Each pass of sendPending builds at most one
 * packet for each space whose paused flag is set. A packet is bounded by the congestion window, an
 * optional byte budget and a 1232-byte datagram, and takes an acknowledgement first, then either a
 * probe or queued frame requests. Built packets are encrypted with their space's keys and written
 * to the socket; those with tracked frames are recorded with the loss detector and counted into
 * bytes in flight. Passes repeat until one yields no packet.
 */
package quic.core;

import frames.FrameQueue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public final class PacketSender {

    /**
     * Largest datagram a pass will build, and the room a pass gets when no budget is set.
     */
    private static final int PMTU = 1232;
    /**
     * Milliseconds an App-space acknowledgement may wait while fewer than two are pending, and the
     * loop's sleep while any acknowledgement is pending.
     */
    private static final long TIMEOUT = 20L;

    /**
     * Monitor the sender loop waits on; by Object.wait rules, a notify on it wakes the loop before
     * its timeout.
     */
    public final Object lock = new Object();
    public final DatagramSocket socket;
    public final InetSocketAddress remoteAddress;
    public final QuicConnection context;
    public final CongestionController pacer;
    public final SendState sendState;
    /**
     * Total bytes written to the socket, tracked or not; compared with budget to limit what later
     * passes may send.
     */
    public final AtomicLong bytesSent = new AtomicLong(0);
    /**
     * Cap on bytesSent; any negative value, such as the initial -1, means no cap.
     */
    public final AtomicInteger budget = new AtomicInteger(-1);
    public final Consumer<PacketNumberSpace> onSent;
    public final Thread thread;

    /**
     * True from just before sendPending is called until it returns.
     */
    public volatile boolean running = false;
    /**
     * Ends the loop after its current iteration; also set when an iteration throws.
     */
    public volatile boolean stopped = false;

    public static final int ZERO = 0;

    public PacketSender(QuicConnection context, SendState sendState, DatagramSocket socket, InetSocketAddress remoteAddress, Consumer<PacketNumberSpace> onSent) {
        this.sendState = sendState;
        this.context = context;
        this.socket = socket;
        this.remoteAddress = remoteAddress;
        this.onSent = onSent;
        this.pacer = context.listener;
        // The constructor only creates the thread; nothing here starts it. Each iteration sends
        // everything it can, then sleeps for nextTimeoutMillis.
        thread = new Thread(() -> {
            while (!stopped) {
                try {
                    boolean curr = running = true;
                    if (curr) sendPending();
                    running = false;
                    synchronized (lock) {
                        lock.wait(nextTimeoutMillis());
                    }
                } catch (Exception e) {
                    // Any exception, including an InterruptedException from wait, stops the loop
                    // for good and ends the thread by rethrowing.
                    stopped = true;
                    throw new RuntimeException(e);
                }
            }
        }, "sender-loop");
        thread.setDaemon(true);
    }

    /**
     * Returns 20 when any space with its paused flag set has an acknowledgement pending
     * (pendingSince not -1), else 1000. Every candidate equals TIMEOUT, so the minimum is simply
     * 20 once one exists.
     */
    public long nextTimeoutMillis() {

        PacketScheduler scheduler = context;

        int timeout = -1;
        AckTracker acks;

        for (PacketNumberSpace space : PacketNumberSpace.values())
            if (scheduler.paused[space.ordinal()].get()) {
                acks = scheduler.spaceStates[space.ordinal()];
                long pendingSince;
                // pendingSince is read under the tracker's monitor, the same one sendPending holds
                // while changing it.
                synchronized (acks) {
                    pendingSince = acks.pendingSince;
                }
                int spaceTimeout = pendingSince != -1L ? ((int) TIMEOUT) : -1;
                if (spaceTimeout != -1)
                    timeout = timeout == -1 ? spaceTimeout : Math.min(timeout, spaceTimeout);
            }

        return timeout > 0 ? timeout : 1000L;
    }

    /**
     * Runs passes until one collects no packet; because a pass builds at most one packet per
     * space, repeated passes are what drain longer queues. An IOException from the socket ends the
     * call mid-pass, after the earlier packets of that pass were already sent.
     */
    public void sendPending() throws IOException {
        List<PacketWithCallback> packets;
        do {
            CongestionController pacer = this.pacer;

            // Negative when bytes in flight exceed the window.
            int cwndRemaining = (int) (pacer.congestionWindow.get() - pacer.bytesInFlight.get());

            int remainingSpace = budget.get();

            // Room for this pass: PMTU without a budget, 0 once the budget is used up, otherwise
            // what is left of it capped at PMTU. E.g. budget 3000 with 2500 sent gives 500; with
            // 1000 sent it gives 1232.
            int remainingSpace0 = remainingSpace < 0 ? PMTU : bytesSent.get() >= (long) remainingSpace ? 0 : Integer.min(PMTU, (int) ((long) remainingSpace - bytesSent.get()));

            // An empty list here also stops the do-while, so a spent budget ends sendPending after
            // this pass.
            if (remainingSpace0 == 0) {
                packets = List.of();
            } else {
                byte[] sourceId = context.localConnectionId();
                byte[] destinationId = context.remoteConnectionId();
                PacketScheduler scheduler = context;
                List<PacketWithCallback> collected = new ArrayList<>();
                // smallest packet that is still worth building
                int minPacketSize = destinationId.length + 19;
                // cwndLeft limits only queued frames, through frameBudget; acknowledgements and
                // probes are checked against spaceLeft alone, so they can still go out when the
                // window is full.
                int cwndLeft = Integer.min(cwndRemaining, remainingSpace0);
                int used = 0;
                // Spaces are visited in enum order and share remainingSpace0; used grows with each
                // built packet, so later spaces see less room.
                for (PacketNumberSpace space : PacketNumberSpace.values()) {
                    if (!scheduler.paused[space.ordinal()].get()) continue;
                    SendState spaceState = scheduler.senders[space.ordinal()];
                    int spaceLeft = remainingSpace0 - used;
                    PacketWithCallback next;
                    build:
                    {
                        // An Initial packet is built only when at least 1200 bytes of this pass
                        // remain; the check comes before a packet number is drawn, so none needs
                        // returning.
                        if ((PacketNumberSpace) spaceState.second == PacketNumberSpace.Initial && spaceLeft < 1200) {
                            next = null;
                            break build;
                        }
                        // The smaller of the congestion room and the space left, less 3 bytes;
                        // when it is zero or negative no queued frame is taken.
                        int frameBudget = Integer.min(cwndLeft, spaceLeft - 3);
                        PacketNumberSpace packetSpace = (PacketNumberSpace) spaceState.second;
                        int ordinal = packetSpace.ordinal();
                        OutgoingPacket draft;
                        // Spaces with ordinal 0 or 1 put the local connection id in the packet;
                        // others pass null for it. The packet number is drawn here, and some paths
                        // below that drop the draft return it with decrementAndGet.
                        if (ordinal == 0 || ordinal == 1) {
                            long packetNumber = ((LongCounter) spaceState.fifth).incrementAndGet();
                            draft = new OutgoingPacket(packetSpace, new ArrayList<>(), new ArrayList<>(), packetNumber, sourceId, destinationId);
                        } else {
                            long packetNumber = ((LongCounter) spaceState.fifth).incrementAndGet();
                            draft = new OutgoingPacket(packetSpace, new ArrayList<>(), new ArrayList<>(), packetNumber, null, destinationId);
                        }

                        AckTracker acks = (AckTracker) spaceState.fourth;
                        PacketNumberSpace ackSpace = (PacketNumberSpace) spaceState.second;
                        boolean ackDue;
                        // Due at once for non-App spaces or with two or more pending; an App space
                        // with fewer than two pending waits until TIMEOUT ms have passed. E.g.
                        // pendingSince 1000 in App with one pending: not due at 1015, due at 1021.
                        synchronized (acks) {
                            if (acks.pendingSince != -1L) {
                                if (ackSpace == PacketNumberSpace.App && acks.pendingCount < 2) {
                                    ackDue = System.currentTimeMillis() > acks.pendingSince + TIMEOUT;
                                } else {
                                    ackDue = true;
                                }
                            } else {
                                ackDue = false;
                            }
                        }
                        if (ackDue) {
                            long packetNumber = draft.number;
                            EncodedFrame ackFrame = null;
                            // The tracker is locked a second time, so its state is checked again;
                            // a stopped tracker or an empty set yields no frame, which drops the
                            // draft below.
                            synchronized (acks) {
                                if (!acks.stopped && !acks.pendingAcks.isEmpty()) {
                                    // Milliseconds since pendingSince, clamped at zero.
                                    int ackDelay = acks.pendingSince != -1L
                                            ? Math.max((int) (System.currentTimeMillis() - acks.pendingSince), 0) : 0;
                                    BitSet received = acks.pendingAcks;
                                    List<Range> ranges = new ArrayList<>();
                                    int from = 0;
                                    // collect contiguous runs of received packet numbers, highest first
                                    while (from > -1) {
                                        from = received.nextSetBit(from);
                                        if (from > -1) {
                                            int to = received.nextClearBit(from);
                                            // Inserting at index 0 reverses the scan order; e.g.
                                            // bits 1, 2, 3 and 7 give the ranges 7..7 then 1..3.
                                            ranges.add(0, new Range(from, to - 1));
                                            from = to;
                                        }
                                    }
                                    Range[] rangeArray = ranges.toArray(new Range[ranges.size()]);
                                    EncodedFrame frame = EncodedFrame.buildAckFrame(rangeArray, ackDelay);
                                    // Only a frame that fits commits: its ranges are stored in
                                    // sentRecords under this packet number and the pending state
                                    // is cleared. If it does not fit, the pending state stays for
                                    // a later pass.
                                    if (draft.encodedSize(frame.payload.length) <= spaceLeft) {
                                        acks.sentRecords.put(packetNumber, rangeArray);
                                        acks.pendingSince = -1L;
                                        acks.pendingCount = 0;
                                        ackFrame = frame;
                                    }
                                }
                            }
                            // A due acknowledgement that does not fit ends this space's packet for
                            // the pass, and its packet number is handed back.
                            if (ackFrame == null) {
                                ((LongCounter) spaceState.fifth).decrementAndGet();
                                next = null;
                                break build;
                            }
                            draft.add(ackFrame, Consumers.NO_OP);
                        }

                        // A non-empty probe entry takes precedence over queued frames: the whole
                        // entry is sent, or a lone PING if it does not fit, and the draft is
                        // dropped if even PING does not fit. Any acknowledgement added above stays
                        // in the packet.
                        EncodedFrame[] probe = ((FrameQueue) spaceState.third).probeFrames.peekFirst();
                        if (probe != null && probe.length > 0) {
                            EncodedFrame[] frames = ((FrameQueue) spaceState.third).pollProbe();
                            int probeSize = 0;
                            for (EncodedFrame frame : frames) probeSize += frame.payload.length;
                            if (draft.encodedSize(probeSize) > spaceLeft) {
                                EncodedFrame ping = EncodedFrame.PING;
                                if (draft.encodedSize(ping.payload.length) > spaceLeft) {
                                    next = null;
                                    break build;
                                }
                                frames = new EncodedFrame[]{ping};
                            }
                            for (EncodedFrame frame : frames) draft.add(frame, Consumers.NO_OP);
                            // Probe frames get only no-op callbacks.
                            SendState.finish(draft);
                            Packet packet = PacketCodec.build((QuicVersion) spaceState.first, draft);
                            next = new PacketWithCallback(packet, Consumers.NO_OP);
                        } else {
                            FrameQueue queue = (FrameQueue) spaceState.third;
                            if (!queue.pendingFrames.isEmpty()) {
                                // filled starts from encodedSize of the draft with the 1000 added
                                // bytes taken off again, so what the draft already costs by that
                                // measure counts against frameBudget.
                                int filled = draft.encodedSize(1000) - 1000;
                                while (filled < frameBudget) {
                                    int available = frameBudget - filled;
                                    FrameRequest request = null;
                                    if (available >= 1) {
                                        // First fit in queue order: the first request whose
                                        // minSize fits is removed and used, while larger ones stay
                                        // queued. E.g. available 1170 skips a request with minSize
                                        // 1300 and takes a later one with minSize 50.
                                        Iterator iterator = queue.pendingFrames.iterator();
                                        while (iterator.hasNext()) {
                                            FrameRequest candidate = (FrameRequest) iterator.next();
                                            if (candidate.minSize <= available) {
                                                iterator.remove();
                                                request = candidate;
                                                break;
                                            }
                                        }
                                    }
                                    // Filling stops when no request fits or available has fallen
                                    // below 1.
                                    if (request == null) break;
                                    // The supplier gets the room left and may return null; its
                                    // request is then still consumed and filling goes on.
                                    EncodedFrame frame = (EncodedFrame) request.supplier.apply(available);
                                    if (frame != null) {
                                        byte[] data = frame.payload;
                                        if (data.length > available)
                                            throw new IllegalStateException("supplier does not produce frame of right (max) size: "
                                                    + frame.payload.length + " > " + available + " frame: " + frame);
                                        filled += data.length;
                                        draft.add(frame, request.callback);
                                    }
                                }
                            }
                            // A probe entry that the branch above did not take still yields a lone
                            // PING, but only when the draft is otherwise empty.
                            if (!queue.probeFrames.isEmpty() && draft.chunks.isEmpty()) {
                                queue.pollProbe();
                                draft.add(EncodedFrame.PING, Consumers.NO_OP);
                            }
                            if (!draft.chunks.isEmpty()) {
                                SendState.finish(draft);
                                Packet packet = PacketCodec.build((QuicVersion) spaceState.first, draft);
                                List callbacks = draft.consumers;
                                // Frames and callbacks must match one to one in count, since
                                // AckRangeConsumer is built from this list.
                                if (packet.getFrames().length != callbacks.size()) throw new IllegalStateException();
                                next = new PacketWithCallback(packet, new AckRangeConsumer(callbacks));
                            } else {
                                ((LongCounter) spaceState.fifth).decrementAndGet();
                                next = null;
                            }
                        }
                    }
                    if (next != null) {
                        collected.add(next);
                        int size = next.packet.getSize();
                        used += size;
                        cwndLeft -= size;
                    }
                    // The pass stops early once neither the window nor the space left could hold a
                    // minimum-size packet; e.g. with an 8-byte destination id, both must be below
                    // 27 bytes.
                    if (cwndLeft < minPacketSize && remainingSpace0 - used < minPacketSize) break;
                }
                packets = collected;
            }

            if (!packets.isEmpty()) for (PacketWithCallback packet : packets) {
                Packet p = packet.packet;
                // Without keys for its space a built packet is neither sent nor tracked, though it
                // still counts as collected for the do-while.
                PacketKeys sendKeys = context.keysFor(p.getSpace());
                if (sendKeys != null) {
                    byte[] data = p.encode(sendKeys);
                    DatagramPacket datagram = new DatagramPacket(data, data.length, remoteAddress.getAddress(), remoteAddress.getPort());
                    long sentTs = System.currentTimeMillis();
                    socket.send(datagram);
                    bytesSent.addAndGet(data.length);
                    PacketEngine lossDetector = context.engine;
                    if (!lossDetector.stopped.get()) {
                        boolean tracked = false;
                        for (EncodedFrame frame : p.getFrames()) {
                            int ordinal = frame.type.ordinal();
                            // Tracked if any frame is ack-eliciting by the same ordinal test as
                            // Packet.isAckEliciting, or is padding.
                            if ((ordinal != 0 && ordinal != 3 && ordinal != 9) || frame.type == FrameType.PaddingFrame) {
                                tracked = true;
                                break;
                            }
                        }
                        if (tracked) {
                            CacheEntry sent = new CacheEntry(p, sentTs, data.length, packet.callback);
                            CacheEvictor spaceLoss = lossDetector.evictors[p.getSpace().ordinal()];
                            if (!spaceLoss.closed) {
                                CongestionController congestion = spaceLoss.metrics;
                                AtomicLong inFlight = congestion.bytesInFlight;
                                // Bytes in flight rise by the encrypted datagram length, which the
                                // next pass subtracts from the window.
                                inFlight.addAndGet(data.length);
                                long inFlightNow = inFlight.get();
                                AtomicLong window = congestion.congestionWindow;
                                if (inFlightNow > window.get()) {
                                    inFlight.get();
                                    window.get();
                                }
                                // Only ack-eliciting packets raise the evictor's count and move
                                // pendingDeadline to this send time; every tracked packet is
                                // stored under its packet number.
                                if (Packet.isAckEliciting(p)) {
                                    spaceLoss.count.incrementAndGet();
                                    spaceLoss.pendingDeadline = sentTs;
                                }
                                spaceLoss.entries.put(p.getPacketNumber(), sent);
                            }
                            // Rescheduled for every tracked packet, even when the space's evictor
                            // is closed and nothing was recorded.
                            lossDetector.rescheduleTimer();
                        }
                    }
                    SendState idle = this.sendState;
                    // When the flag in fifth is set, each ack-eliciting send stores its time in
                    // fourth.
                    if (((AtomicBoolean) idle.fifth).get() && Packet.isAckEliciting(p)) {
                        ((AtomicLong) idle.fourth).set(sentTs);
                    }
                }
            }
        } while (!packets.isEmpty());
    }
}
