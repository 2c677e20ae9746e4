/*
 * Represents a frame with no fields: every instance equals every other, all instances share one
 * hash code, and toString prints the class name followed by empty brackets.
 */
package quic.core;

import java.util.Arrays;

public final class HandshakeDoneFrame extends ValueObject implements Frame {
    @Override
    public final FrameType frameType() {
        return FrameType.HandshakeDoneFrame;
    }

    @Override
    public final boolean equals(final Object o) {
        boolean z = false;
        if (o != null) {
            Class c = o.getClass();
            if (HandshakeDoneFrame.class == c) {
                Object[] os = new Object[0];
                z = Arrays.equals(os, new Object[0]);
            }
        }
        return z;
    }

    @Override
    public final int hashCode() {
        // Arrays.hashCode of an empty array is 1, so the result is always the class hash plus 31.
        int i = Arrays.hashCode(new Object[0]) * 31;
        return HandshakeDoneFrame.class.hashCode() + i;
    }

    @Override
    public final String toString() {
        Object[] os = new Object[0];
        int length = "".length();
        int i = 0;
        String[] ss;
        // This empty-label branch matters here, because "".split(";") returns one empty string,
        // which would make the loop read os[0] from an empty array.
        if (length == 0) {
            ss = new String[0];
        } else {
            ss = "".split(";");
        }
        Class<HandshakeDoneFrame> c = HandshakeDoneFrame.class;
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
