package util;

/**
 * Flags of the host-name filter that ValidationPredicate's default kind applies.
 */
public final class NameFilter {
    public static final int flags = 0;

    private NameFilter() {
    }
}
