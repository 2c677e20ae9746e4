package n5;

import java.util.ArrayList;

/**
 * The peers that reachability probes dial.
 */
public final class PeerList extends ArrayList<Peer> {
}
