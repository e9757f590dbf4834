package range;

/**
 * Small number helpers for the views.
 */
public final class MathUtils {
    private MathUtils() {
    }

    public static int max(int a, int b) {
        return Math.max(a, b);
    }

    /** The number the text holds, or def when it is null or not a number. */
    public static double toDoubleOrDefault(String text, double def) {
        if (text == null) {
            return def;
        }
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
