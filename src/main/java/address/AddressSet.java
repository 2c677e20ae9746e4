package address;

import java.util.LinkedHashSet;

/**
 * The addresses a name resolved to, in the order found.
 */
public final class AddressSet extends LinkedHashSet<AddressRecord> {
}
