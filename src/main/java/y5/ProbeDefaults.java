package y5;

public final class ProbeDefaults {
    /**
     * Seconds a probe phase waits before cancelling what is left.
     */
    public static final int limit = 10;

    private ProbeDefaults() {
    }
}
