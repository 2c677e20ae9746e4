package quic.core;

/**
 * Base of the value classes: helpers that their toString and encoders share.
 */
public abstract class ValueObject {

    /**
     * Appends the simple class name and the opening bracket.
     */
    public static void appendName(Class<?> type, StringBuilder builder, String bracket) {
        builder.append(type.getSimpleName()).append(bracket);
    }

    /**
     * Turns a one-based transport parameter number into its zero-based wire id.
     */
    public static int wireId(int number) {
        return number - 1;
    }
}
