package tls;

import tech.kwik.agent15.TlsConstants;

/**
 * The cipher suites this library offers, with the TLS engine's constant for each.
 */
public enum CipherSuite {
    TLS_AES_128_GCM_SHA256(TlsConstants.CipherSuite.TLS_AES_128_GCM_SHA256);

    public final TlsConstants.CipherSuite engineSuite;

    CipherSuite(TlsConstants.CipherSuite engineSuite) {
        this.engineSuite = engineSuite;
    }
}
