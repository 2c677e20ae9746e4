/*
 * Holds a stream ID with a factory Function and a listener Consumer as an immutable value whose
 * equals, hashCode and toString all read one field array.
 */
package quic.core;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Function;

public final class StreamHandler extends ValueObject {
    public final int streamId;
    public final Function factory;
    public final Consumer listener;

    /**
     * The constructor takes the listener before the factory, while fieldValues and toString list
     * the factory first.
     */
    public StreamHandler(final int streamId, final Consumer listener, final Function factory) {
        this.streamId = streamId;
        this.factory = factory;
        this.listener = listener;
    }

    private Object[] fieldValues() {
        // streamId is boxed to Integer and compared by value, while factory and listener compare
        // through their own equals. The labels map f to streamId, g to factory and h to listener.
        return new Object[]{streamId, factory, listener};
    }

    @Override
    public final boolean equals(final Object o) {
        boolean z = false;
        if (o != null) {
            Class c = o.getClass();
            if (StreamHandler.class == c) {
                z = Arrays.equals(fieldValues(), ((StreamHandler) o).fieldValues());
            }
        }
        return z;
    }

    @Override
    public final int hashCode() {
        int i = Arrays.hashCode(fieldValues()) * 31;
        // Class.hashCode is identity based, so the hash can differ between runs.
        return StreamHandler.class.hashCode() + i;
    }

    @Override
    public final String toString() {
        Object[] os = fieldValues();
        int length = "f;g;h".length();
        int i = 0;
        String[] ss;
        if (length == 0) {
            ss = new String[0];
        } else {
            ss = "f;g;h".split(";");
        }
        Class<StreamHandler> c = StreamHandler.class;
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
