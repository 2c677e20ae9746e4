package address;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;

/**
 * Host names known without asking the system resolver, as a hosts file gives them.
 */
public record ResolverContext(Map<String, List<InetAddress>> hosts) {
}
