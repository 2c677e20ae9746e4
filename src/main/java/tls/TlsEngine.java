/*
 * Holds one shared SecureRandom, created when the class loads.
 */
package tls;

import java.security.SecureRandom;

public final class TlsEngine {
    public static final SecureRandom random = new SecureRandom();

    private TlsEngine() {
    }
}
