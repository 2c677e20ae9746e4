/*
 * Value for a retire-connection-id frame holding one sequence number; frameType reports
 * RetireConnectionIdFrame.
 */
package quic.core;

import java.util.Arrays;

public final class RetireConnectionIdFrameData extends ValueObject implements Frame {
    public final int sequenceNumber;

    public RetireConnectionIdFrameData(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public FrameType frameType() {
        return FrameType.RetireConnectionIdFrame;
    }

    public boolean equals(Object obj) {
        if (obj != null) {
            Class type = obj.getClass();
            if (RetireConnectionIdFrameData.class == type) {
                // The one-element arrays are built inline; the boxed Integers compare by value, so
                // two instances with sequence number 7 are equal.
                Object[] values = new Object[]{this.sequenceNumber};
                RetireConnectionIdFrameData other = (RetireConnectionIdFrameData) obj;
                return Arrays.equals(values, new Object[]{other.sequenceNumber});
            }
        }

        return false;
    }

    /**
     * Uses the same one-element array as equals, so equal instances hash alike; the class hash is
     * added so the result depends on the type as well as the number.
     */
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.sequenceNumber}) * 31 + RetireConnectionIdFrameData.class.hashCode();
    }

    /**
     * With sequence number 7 the text ends with f=7]; a single name means no separator is written.
     */
    public String toString() {
        Object[] values = new Object[]{this.sequenceNumber};
        String[] names = "f".length() == 0 ? new String[0] : "f".split(";");
        StringBuilder builder = new StringBuilder();
        appendName(RetireConnectionIdFrameData.class, builder, "[");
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
