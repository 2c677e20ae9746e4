/*
 * A plain mutable set of transport parameter values. Fields left unset stay zero or null, and five
 * fields start from nonzero values.
 */
package quic.core;

/**
 * The values of the QUIC transport parameters (RFC 9000, section 18.2) that one side announces.
 */
public final class TransportParameterValues {
    public byte[] originalDestinationConnectionId;
    public long maxIdleTimeout;
    public byte[] statelessResetToken;
    public long maxUdpPayloadSize = 1472;
    public long initialMaxData;
    public long initialMaxStreamDataBidiLocal;
    public long initialMaxStreamDataBidiRemote;
    public long initialMaxStreamDataUni;
    public long initialMaxStreamsBidi;
    public long initialMaxStreamsUni;
    /**
     * The values 3, 25 and 2 match what the protocol assumes when a peer omits ack_delay_exponent,
     * max_ack_delay and active_connection_id_limit.
     */
    public long ackDelayExponent = 3;
    public long maxAckDelay = 25;
    public long additionalLimit;
    public long activeConnectionIdLimit = 2;
    public byte[] initialSourceConnectionId;
    public byte[] retrySourceConnectionId;
    public ProtectionKeySet versionInformation;
}
