package quic.core;

/**
 * How many received packets are logged at most.
 */
public final class PacketLog {
    public static final int limit = 0;

    private PacketLog() {
    }
}
