package quic.core;

import java.util.function.Consumer;

public final class Consumers {
    /**
     * The callback of a frame or packet that needs nothing done when it is lost or acked.
     */
    public static final Consumer<Object> NO_OP = value -> {
    };

    private Consumers() {
    }
}
