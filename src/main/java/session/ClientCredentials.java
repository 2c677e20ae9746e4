package session;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The client's certificate and key, both null when it authenticates with none.
 */
public final class ClientCredentials {
    public final X509Certificate certificate;
    public final PrivateKey privateKey;

    public ClientCredentials(X509Certificate certificate, PrivateKey privateKey) {
        this.certificate = certificate;
        this.privateKey = privateKey;
    }
}
