package tls;

/**
 * A TLS extension this library writes itself: encode gives type, length and content.
 */
public interface Extension {
    byte[] encode();
}
