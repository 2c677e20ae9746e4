package lookup;

/**
 * How names are looked up: whether the system resolver is asked after the context's hosts.
 */
public record LookupConfig(boolean useSystemResolver) {
}
