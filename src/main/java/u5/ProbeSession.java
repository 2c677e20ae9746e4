package u5;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import o5.ProbeResponse;

/**
 * The responses that a round of probes collected.
 */
public final class ProbeSession {
    public static final int sessionLimit = 16;

    public final List<ProbeResponse> responses = new CopyOnWriteArrayList<>();
}
