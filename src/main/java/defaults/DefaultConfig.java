/*
 * Holds the limits a connection announces, with the source they were read from.
 */
package defaults;

import config.ConfigSource;

/**
 * A connection's own settings: what it announces in its transport parameters.
 */
public final class DefaultConfig {
    /**
     * The fallback with no source: idle timeout 30,000, maxData 1,048,576 (2^20), stream window
     * 262,144 (2^18), 256 bidirectional and 5 unidirectional streams.
     */
    public static final DefaultConfig DEFAULT = new DefaultConfig(null, 30_000, 1_048_576, 262_144, 256, 5);

    public final ConfigSource source;
    public final long maxIdleTimeout;
    public final long maxData;
    public final long streamWindow;
    public final long maxStreamsBidi;
    public final long maxStreamsUni;

    public DefaultConfig(ConfigSource source, long maxIdleTimeout, long maxData, long streamWindow,
                         long maxStreamsBidi, long maxStreamsUni) {
        this.source = source;
        this.maxIdleTimeout = maxIdleTimeout;
        this.maxData = maxData;
        this.streamWindow = streamWindow;
        this.maxStreamsBidi = maxStreamsBidi;
        this.maxStreamsUni = maxStreamsUni;
    }
}
