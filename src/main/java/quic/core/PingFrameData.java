/*
 * Ping frame value with no fields: frameType reports PingFrame, and equals, hashCode and toString
 * all work on empty component arrays.
 */
package quic.core;

import java.util.Arrays;

public final class PingFrameData extends ValueObject implements Frame {
    @Override
    public FrameType frameType() {
        return FrameType.PingFrame;
    }

    /**
     * Two empty arrays always compare equal, so every PingFrameData equals every other and all
     * share one hashCode.
     */
    public boolean equals(Object obj) {
        if (obj != null) {
            Class type = obj.getClass();
            if (PingFrameData.class == type) {
                Object[] values = new Object[0];
                return Arrays.equals(values, new Object[0]);
            }
        }

        return false;
    }

    public int hashCode() {
        return Arrays.hashCode(new Object[0]) * 31 + PingFrameData.class.hashCode();
    }

    /**
     * The name list is empty, so the loop never runs and the text is whatever appendName writes
     * followed by ].
     */
    public String toString() {
        Object[] values = new Object[0];
        String[] names = "".length() == 0 ? new String[0] : "".split(";");
        StringBuilder builder = new StringBuilder();
        appendName(PingFrameData.class, builder, "[");
        int index = 0;

        for (int count = names.length; index < count; ++index) {
            builder.append(names[index]).append("=").append(values[index]);
            if (index != names.length - 1) {
                builder.append(", ");
            }
        }

        return builder.append("]").toString();
    }

}
