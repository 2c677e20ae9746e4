/*
 * Pairs a primary QuicVersion with an array of alternate versions.
 */
package quic.core;

public record ProtectionKeySet(QuicVersion primary, QuicVersion[] alternates) {}
