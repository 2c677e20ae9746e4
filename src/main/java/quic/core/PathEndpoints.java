/*
 * Holds both ends of a path: local and remote address, port and connection id.
 */
package quic.core;

import java.net.InetAddress;

public record PathEndpoints(InetAddress localAddress, int localPort,
                            InetAddress remoteAddress, int remotePort,
                            byte[] localId,
                            byte[] remoteId) {}
