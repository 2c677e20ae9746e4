/*
 * Value for a stop-sending frame holding a stream id and an error code; frameType reports
 * StopSendingFrame, and equals, hashCode and toString all use components.
 */
package quic.core;

import java.util.Arrays;

public final class StopSendingFrameData extends ValueObject implements Frame {
    public final int streamId;
    public final long errorCode;

    public StopSendingFrameData(int streamId, long errorCode) {
        this.streamId = streamId;
        this.errorCode = errorCode;
    }

    /**
     * Boxed Integer and Long give value comparison: stream 3 with code 0 equals another 3, 0
     * instance but not one with code 1.
     */
    private Object[] components() {
        return new Object[]{this.streamId, this.errorCode};
    }

    @Override
    public FrameType frameType() {
        return FrameType.StopSendingFrame;
    }

    /**
     * The runtime class must match exactly before comparing.
     */
    public boolean equals(Object obj) {
        if (obj != null) {
            Class type = obj.getClass();
            if (StopSendingFrameData.class == type) {
                return Arrays.equals(this.components(), ((StopSendingFrameData) obj).components());
            }
        }

        return false;
    }

    public int hashCode() {
        return Arrays.hashCode(this.components()) * 31 + StopSendingFrameData.class.hashCode();
    }

    /**
     * Stream 3 with code 0 yields text ending f=3, g=0]; the separator is skipped after the last
     * pair.
     */
    public String toString() {
        Object[] values = this.components();
        String[] names = "f;g".length() == 0 ? new String[0] : "f;g".split(";");
        StringBuilder builder = new StringBuilder();
        appendName(StopSendingFrameData.class, builder, "[");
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
