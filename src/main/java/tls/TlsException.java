/*
 * A checked exception for TLS failures, built from a message or wrapping a cause.
 */
package tls;

public class TlsException extends Exception {
    public TlsException(String message) {
        super(message);
    }

    public TlsException(Throwable cause) {
        super(cause);
    }
}
