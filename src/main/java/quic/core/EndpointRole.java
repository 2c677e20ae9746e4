/*
 * Which side of a connection an endpoint plays, client or server.
 */
package quic.core;

public enum EndpointRole {
    Client,
    Server
}
