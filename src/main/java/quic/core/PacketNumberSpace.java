/*
 * The three QUIC packet number spaces; each ordinal is an array index.
 */
package quic.core;

import java.util.List;

public enum PacketNumberSpace {
    Initial,
    Handshake,
    App;

    public static final List<PacketNumberSpace> ALL = List.of(values());
}
