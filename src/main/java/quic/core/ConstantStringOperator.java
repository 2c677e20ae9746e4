/*
 * A string operator that ignores its input and always returns the value given at construction,
 * even if null.
 */
package quic.core;

import java.util.function.UnaryOperator;

public final class ConstantStringOperator implements UnaryOperator<String> {

    public final String value;

    public ConstantStringOperator(String s) {
        this.value = s;
    }

    @Override
    public String apply(String s) {
        return this.value;
    }
}
