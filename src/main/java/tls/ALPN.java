package tls;

/**
 * An application protocol name offered in the TLS ALPN extension.
 */
public record ALPN(String name) {
    public static ALPN of(String name) {
        return new ALPN(name);
    }
}
