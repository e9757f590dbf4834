package app.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The number formats of the app, in the current locale, and the distances shown with them.
 */
public final class DecimalFormats {

    private DecimalFormats() {
    }

    private static DecimalFormat create(String pattern) {
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.getDefault()));
    }

    /** Up to two decimals, none when they are zero. */
    public static DecimalFormat getDecimalFormat() {
        return create("0.##");
    }

    public static DecimalFormat decimalFormat() {
        return getDecimalFormat();
    }

    public static DecimalFormat getIntegerFormat() {
        return create("0");
    }

    public static DecimalFormat getIntegersFormat() {
        return getIntegerFormat();
    }

    public static DecimalFormat integerFormat() {
        return getIntegerFormat();
    }

    /** Amounts: grouped thousands and up to two decimals. */
    public static DecimalFormat getAmountFormat() {
        return create("#,##0.##");
    }

    public static String format(double value) {
        return getDecimalFormat().format(value);
    }

    public static double toKilometers(double meters) {
        return meters / 1000.0;
    }

    /** A distance in kilometres as text with one decimal. */
    public static String toDistanceString(double kilometers) {
        return String.format(Locale.US, "%.1f", kilometers);
    }

    /** Reads a distance written with either decimal separator; 0 when it is no number. */
    public static double parseDistance(String distance) {
        if (distance == null) {
            return 0;
        }
        try {
            return Double.parseDouble(NumberUtils.normalizeNumber(distance));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String localizeDistance(double kilometers) {
        return create("0.0").format(kilometers);
    }

    public static String formatDistance(double kilometers) {
        return localizeDistance(kilometers);
    }

    /** An estimated distance, rounded to whole kilometres above ten. */
    public static String formatEstimate(double kilometers) {
        return kilometers >= 10 ? getIntegerFormat().format(Math.round(kilometers)) : localizeDistance(kilometers);
    }
}
