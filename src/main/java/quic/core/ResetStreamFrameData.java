/*
 * Value for a reset-stream frame carrying a stream id, an error code and a final size; frameType
 * reports ResetStreamFrame, and equality, hashing and toString all go through these three numbers.
 */
package quic.core;

import java.util.Arrays;

public final class ResetStreamFrameData extends ValueObject implements Frame {
    public final int streamId;
    public final long errorCode;
    public final long finalSize;

    public ResetStreamFrameData(int streamId, long errorCode, long finalSize) {
        this.streamId = streamId;
        this.errorCode = errorCode;
        this.finalSize = finalSize;
    }

    /**
     * Autoboxing to Integer and Long makes Arrays.equals compare by value: two instances built
     * with 4, 0, 100 are equal.
     */
    private Object[] components() {
        return new Object[]{this.streamId, this.errorCode, this.finalSize};
    }

    @Override
    public FrameType frameType() {
        return FrameType.ResetStreamFrame;
    }

    /**
     * The runtime class must match exactly before components are compared.
     */
    public boolean equals(Object obj) {
        if (obj != null) {
            Class type = obj.getClass();
            if (ResetStreamFrameData.class == type) {
                return Arrays.equals(this.components(), ((ResetStreamFrameData) obj).components());
            }
        }

        return false;
    }

    public int hashCode() {
        return Arrays.hashCode(this.components()) * 31 + ResetStreamFrameData.class.hashCode();
    }

    /**
     * Names pair with fields by index, so the values 4, 0, 100 give text ending f=4, g=0, h=100].
     */
    public String toString() {
        Object[] values = this.components();
        String[] names = "f;g;h".length() == 0 ? new String[0] : "f;g;h".split(";");
        StringBuilder builder = new StringBuilder();
        appendName(ResetStreamFrameData.class, builder, "[");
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
