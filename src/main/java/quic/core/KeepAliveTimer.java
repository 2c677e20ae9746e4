/*
 * Creates its own single-thread scheduler and, on construction, queues one ScheduledTask with mode
 * 19 to run against this timer after timeoutSeconds, which is 15 seconds.
 */
package quic.core;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class KeepAliveTimer {
    public final QuicConnection connection;
    public final ScheduledExecutorService scheduler;
    public final int timeoutSeconds;

    public KeepAliveTimer(QuicConnection connection) {
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.connection = connection;
        timeoutSeconds = 15;

        this.scheduler.schedule(new ScheduledTask(19, this), timeoutSeconds, TimeUnit.SECONDS);
    }
}
