package app.util;

/**
 * Helpers for building SQL text.
 */
public class StringUtils {

    public static StringBuilder startBuilder(String text) {
        return new StringBuilder(text);
    }

    /**
     * Appends the last column name and its type, and returns the whole text.
     */
    public static String finishBuilder(StringBuilder sb, String name, String type) {
        return sb.append(name).append(type).toString();
    }
}
