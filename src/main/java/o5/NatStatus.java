/*
 * Three NAT classifications: not yet known, restricted cone, or symmetric.
 */
package o5;

public enum NatStatus {
    UNKNOWN,
    RESTRICTED_CONE,
    SYMMETRIC
}
