/*
 * An AtomicLong with no added members; it behaves exactly like AtomicLong.
 */
package quic.core;

import java.util.concurrent.atomic.AtomicLong;

public final class LongCounter extends AtomicLong {
}
