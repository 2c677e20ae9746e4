package resolver;

import java.util.concurrent.atomic.AtomicReference;

import address.AddressRecord;
import address.AddressSet;
import address.ResolverContext;
import lookup.LookupConfig;

/**
 * The lookup settings and context that a connection resolves host names with.
 */
public final class AddressResolver {
    public final LookupConfig config;
    public final AtomicReference<ResolverContext> context;

    public AddressResolver(LookupConfig config, ResolverContext context) {
        this.config = config;
        this.context = new AtomicReference<>(context);
    }

    /**
     * The first IPv4 address, else the first address; null when there is none.
     */
    public static AddressRecord select(AddressSet addresses) {
        AddressRecord first = null;
        for (AddressRecord address : addresses) {
            if (!address.toString().startsWith("/ip6/")) {
                return address;
            }
            if (first == null) {
                first = address;
            }
        }
        return first;
    }
}
