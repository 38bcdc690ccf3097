/*
 * Static aliases for the StyleValue constants of the same names, assigned once when the class is
 * initialised.
 */
package unnamed;

public abstract class DefaultStyles {
    public static final StyleValue PRIMARY;
    public static final StyleValue SECONDARY;
    public static final StyleValue TERTIARY;

    static {
        PRIMARY = StyleValue.PRIMARY;
        SECONDARY = StyleValue.SECONDARY;
        TERTIARY = StyleValue.TERTIARY;
    }
}
