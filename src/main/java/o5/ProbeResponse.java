package o5;

import n5.Peer;

/**
 * What one probe learned: the address that the peer observed.
 */
public record ProbeResponse(Peer observed) {
}
