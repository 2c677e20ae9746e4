/*
 * Pairs a hasLength flag with a data array as an immutable frame value. equals and hashCode
 * require the exact class, compare the flag by value and compare data by array reference. toString
 * labels the two values f and g.
 */
package quic.core;

import java.util.Arrays;

public final class DatagramFrame extends ValueObject implements Frame {
    public final boolean hasLength;
    public final byte[] data;

    public DatagramFrame(final boolean hasLength, final byte[] data) {
        this.hasLength = hasLength;
        this.data = data;
    }

    /**
     * hasLength is boxed to Boolean, but data stays a byte[] element, so two frames holding equal
     * bytes in distinct arrays are not equal and usually hash differently.
     */
    private Object[] fieldValues() {
        return new Object[]{hasLength, data};
    }

    @Override
    public final FrameType frameType() {
        return FrameType.DatagramFrame;
    }

    @Override
    public final boolean equals(final Object o) {
        boolean z = false;
        if (o != null) {
            Class c = o.getClass();
            if (DatagramFrame.class == c) {
                z = Arrays.equals(fieldValues(), ((DatagramFrame) o).fieldValues());
            }
        }
        return z;
    }

    @Override
    public final int hashCode() {
        int i = Arrays.hashCode(fieldValues()) * 31;
        // Class.hashCode is identity based, so this value can differ between runs of the program.
        return DatagramFrame.class.hashCode() + i;
    }

    @Override
    public final String toString() {
        Object[] os = fieldValues();
        int length = "f;g".length();
        int i = 0;
        String[] ss;
        if (length == 0) {
            ss = new String[0];
        } else {
            ss = "f;g".split(";");
        }
        Class<DatagramFrame> c = DatagramFrame.class;
        StringBuilder builder = new StringBuilder();
        ValueObject.appendName(c, builder, "[");
        for (; i < ss.length; i++) {
            builder.append(ss[i]);
            builder.append("=");
            builder.append(os[i]);
            if (i != ss.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
