package n5;

/**
 * This host; id is its peer id.
 */
public final class LocalPeer {
    public final byte[] id;

    public LocalPeer(byte[] id) {
        this.id = id;
    }
}
