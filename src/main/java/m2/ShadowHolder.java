package m2;

/**
 * Holds the drawable whose shadow operations an outline build records.
 */
public final class ShadowHolder {
    public final Object drawable;

    public ShadowHolder(Object drawable) {
        this.drawable = drawable;
    }
}
