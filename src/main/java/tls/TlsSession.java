package tls;

/**
 * A TLS session; trafficSecrets stays null until the handshake has derived them.
 */
public class TlsSession {
    public volatile TrafficSecrets trafficSecrets;
}
