package lookup;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import address.AddressRecord;
import address.ResolverContext;

/**
 * Resolves the host name of a multiaddr into addresses with the rest of the multiaddr kept.
 */
public final class Lookups {
    /**
     * The names looked up so far.
     */
    public static final CopyOnWriteArraySet<String> registered = new CopyOnWriteArraySet<>();

    private Lookups() {
    }

    /**
     * address is a multiaddr in text form; every address its host name resolves to (of the kind
     * that dns4 or dns6 asks for) is added to found as a multiaddr with the same port and protocol.
     */
    public static HashSet<AddressRecord> resolve(LookupConfig config, ResolverContext context, String address,
                                                 HashSet<AddressRecord> found) throws UnknownHostException {
        AddressRecord request = AddressRecord.parse(address);
        String host = (String) request.components.entrySet().stream()
                .filter(entry -> entry.getKey().isHostName()).findFirst().orElseThrow().getValue();
        registered.add(host);
        List<InetAddress> known = context != null ? context.hosts().get(host) : null;
        InetAddress[] addresses = known != null ? known.toArray(new InetAddress[0])
                : config.useSystemResolver() ? InetAddress.getAllByName(host) : new InetAddress[0];
        for (InetAddress resolved : addresses) {
            if (AddressRecord.matches(resolved, request)) {
                found.add(AddressRecord.of(resolved, request.getPort()));
            }
        }
        return found;
    }
}
