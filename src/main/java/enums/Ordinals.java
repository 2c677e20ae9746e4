package enums;

public final class Ordinals {
    private Ordinals() {
    }

    /**
     * The zero-based index of the n-th choice.
     */
    public static int indexOf(int n) {
        return n - 1;
    }
}
