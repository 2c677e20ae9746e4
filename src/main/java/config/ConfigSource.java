package config;

import defaults.DefaultConfig;

/**
 * Where a connection's settings come from.
 */
public interface ConfigSource {
    DefaultConfig read();
}
