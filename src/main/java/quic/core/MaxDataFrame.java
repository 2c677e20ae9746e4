/*
 * Wraps a single maxData value as an immutable frame. Two frames are equal exactly when their
 * classes match and their maxData values are equal; the hash derives from maxData, and toString
 * labels it f.
 */
package quic.core;

import java.util.Arrays;

public final class MaxDataFrame extends ValueObject implements Frame {
    public final long maxData;

    public MaxDataFrame(final long maxData) {
        this.maxData = maxData;
    }

    @Override
    public final FrameType frameType() {
        return FrameType.MaxDataFrame;
    }

    @Override
    public final boolean equals(final Object o) {
        if (o != null) {
            Class c = o.getClass();
            if (MaxDataFrame.class == c) {
                // Boxing into Long keeps the comparison by value, because Long.equals matches
                // equal long values.
                return Arrays.equals(new Object[]{Long.valueOf(maxData)}, new Object[]{Long.valueOf(((MaxDataFrame) o).maxData)});
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Arrays.hashCode of one element is 31 + Long.hashCode(maxData); maxData 5 gives 36, then
        // 36 * 31 = 1116 plus the class hash.
        int i = Arrays.hashCode(new Object[]{Long.valueOf(maxData)}) * 31;
        return MaxDataFrame.class.hashCode() + i;
    }

    @Override
    public final String toString() {
        Object[] os = {maxData};
        int length = "f".length();
        int i = 0;
        String[] ss;
        if (length == 0) {
            ss = new String[0];
        } else {
            ss = "f".split(";");
        }
        Class<MaxDataFrame> c = MaxDataFrame.class;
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
