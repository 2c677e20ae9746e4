package tls;

import java.util.List;

import javax.security.auth.x500.X500Principal;

import tech.kwik.agent15.TlsConstants.SignatureScheme;

/**
 * What a server side accepts: the certificate authorities it names (none) and its signature
 * schemes.
 */
public final class ServerEngine {
    public static final X500Principal[] certificateAuthorities = new X500Principal[0];
    public static final List<SignatureScheme> supportedSchemes = List.of(
            SignatureScheme.ecdsa_secp256r1_sha256, SignatureScheme.rsa_pss_rsae_sha256);

    private ServerEngine() {
    }
}
