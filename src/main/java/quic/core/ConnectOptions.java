/*
 * Holds one connect-time flag, postConnectEnabled, fixed when the object is built.
 */
package quic.core;

public final class ConnectOptions {
    public final boolean postConnectEnabled;

    public ConnectOptions(boolean postConnectEnabled) {
        this.postConnectEnabled = postConnectEnabled;
    }
}
