package androidx.activity;

/**
 * Base of the value classes: helpers that their toString and encoders share.
 */
public abstract class h_2 {

    /**
     * Appends the simple class name and the opening bracket.
     */
    public static void p0(Class<?> type, StringBuilder builder, String bracket) {
        builder.append(type.getSimpleName()).append(bracket);
    }

    public static String f0(String prefix, Object value) {
        return prefix + value;
    }

    /**
     * Turns a one-based transport parameter number into its zero-based wire id.
     */
    public static int b0(int number) {
        return number - 1;
    }
}
