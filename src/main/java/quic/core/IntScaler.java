/*
 * Scales an int to seven eighths plus bias, rounded: n=8, bias=0 gives 60/8 = 7.
 */
package quic.core;

import java.util.function.IntUnaryOperator;

public record IntScaler(int bias) implements IntUnaryOperator {
    @Override
    public int applyAsInt(int n) {
        return (n * 7 + bias + 4) / 8;
    }
}
