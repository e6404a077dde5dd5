package text;

/**
 * Joins its parts in order, each as String.valueOf gives it.
 */
public abstract class StringConcat {
    public static String of(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
