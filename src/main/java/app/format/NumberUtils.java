/*
 * Turns numbers to and from the forms the user sees and types. Parsing runs through
 * normalizeNumber, which maps any script's digits to 0-9, drops grouping and turns the known
 * decimal separators and the locale's minus into '.' and '-', so that Double and Integer parsers
 * accept the result. Formatting goes the other way through localizeDigits and groupDigits. Every
 * separator and digit is read from the default locale at call time, so the results follow a locale
 * change without any reset.
 */
package app.format;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Numbers as the user reads and types them: the locale's digits and separators, rounding, and
 * parsing that tolerates both.
 */
public final class NumberUtils {
    /**
     * \d without the Unicode flag matches only 0-9, and the optional minus lets "error -5" yield
     * -5.
     */
    private static final Pattern DIGITS = Pattern.compile("-?\\d+");
    private static final Random RANDOM = new Random();

    private NumberUtils() {
    }

    /**
     * Read again on each call rather than cached, so a changed default locale takes effect at
     * once.
     */
    private static DecimalFormatSymbols symbols() {
        return DecimalFormatSymbols.getInstance(Locale.getDefault());
    }

    public static double round(double value, int places) {
        // BigDecimal.valueOf throws NumberFormatException for NaN and infinities, so these are
        // returned as they are.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        // valueOf goes through Double.toString, so round(2.675, 2) sees "2.675" and gives 2.68
        // under HALF_UP. A negative places rounds left of the point, e.g. round(1234, -1) gives
        // 1230.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    public static double roundCoordinate(double value, int places) {
        return round(value, places);
    }

    public static double roundTo(double value, int places) {
        return round(value, places);
    }

    /** The number of decimals of the value as it is written shortest, e.g. 2 for 1.25f. */
    public static int getFractionDigits(float value) {
        // Float.toString gives the shortest text, so 1.10f becomes "1.1" and gives 1; 100f becomes
        // "100.0", strips to 1E+2 with scale -2, and the max turns that into 0.
        BigDecimal decimal = new BigDecimal(Float.toString(value)).stripTrailingZeros();
        return Math.max(0, decimal.scale());
    }

    public static int getDecimalPlaces(float value) {
        return getFractionDigits(value);
    }

    public static int getDecimalsCount(float value) {
        return getFractionDigits(value);
    }

    public static int countFractionDigits(float value) {
        return getFractionDigits(value);
    }

    public static int getFractionLength(float value) {
        return getFractionDigits(value);
    }

    public static String getDecimalSeparator() {
        return String.valueOf(symbols().getDecimalSeparator());
    }

    public static String decimalSeparator() {
        return getDecimalSeparator();
    }

    public static String getGroupingSeparator() {
        return String.valueOf(symbols().getGroupingSeparator());
    }

    public static String getGroupSeparator() {
        return getGroupingSeparator();
    }

    public static String getMinusSign() {
        return String.valueOf(symbols().getMinusSign());
    }

    /** Writes the digits 0-9 of the text with the locale's digits. */
    public static String localizeDigits(String text) {
        if (text == null) {
            return null;
        }
        // Works because each locale's digits run on from its zero; with an Arabic-Indic zero at
        // U+0660, '7' becomes U+0667.
        char zero = symbols().getZeroDigit();
        StringBuilder builder = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            builder.append(c >= '0' && c <= '9' ? (char) (zero + (c - '0')) : c);
        }
        return builder.toString();
    }

    public static String convertDigits(String text) {
        return localizeDigits(text);
    }

    /** Writes every digit of the text (of any script) as 0-9. */
    public static String normalizeDigits(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Character.digit knows the decimal digits of every script, so Arabic-Indic, Persian
            // or fullwidth digits all map to 0-9, and anything else keeps its character.
            int digit = Character.digit(c, 10);
            builder.append(digit >= 0 ? (char) ('0' + digit) : c);
        }
        return builder.toString();
    }

    public static String delocalizeDigits(String text) {
        return normalizeDigits(text);
    }

    public static String removeGrouping(String text) {
        if (text == null) {
            return null;
        }
        // No-break and plain spaces are dropped too, because several locales group with a
        // space-like character.
        return text.replace(getGroupingSeparator(), "").replace("\u00a0", "").replace(" ", "");
    }

    /**
     * The text as Java parses numbers: digits 0-9, no grouping, '.' for the decimal separator
     * (the locale's, a comma or the Arabic one).
     */
    public static String normalizeNumber(String text) {
        if (text == null) {
            return null;
        }
        String plain = normalizeDigits(removeGrouping(text.trim()));
        // The locale's separator is replaced first, then a comma and U+066B, so "3,5" and "3.5"
        // read alike where ',' is not the grouping. The minus replacement covers locales whose
        // minus sign is not '-'.
        return plain.replace(getDecimalSeparator(), ".").replace(',', '.').replace('\u066b', '.')
                .replace(getMinusSign(), "-");
    }

    public static String normalizeSeparators(String text) {
        return normalizeNumber(text);
    }

    public static boolean isNumber(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        try {
            // Double.parseDouble also accepts forms such as "1e3" or "NaN", so these count as
            // numbers.
            Double.parseDouble(normalizeNumber(text));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The whole number of the text, or -1 when it is none. */
    public static int parseInt(String text) {
        if (text == null) {
            return -1;
        }
        try {
            // Integer.parseInt rejects fractions and values beyond int range, so "12.5" and
            // "3000000000" both give -1.
            return Integer.parseInt(normalizeNumber(text));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static int parseNumber(String text) {
        return parseInt(text);
    }

    public static int toInt(String text) {
        return parseInt(text);
    }

    public static long parseInteger(String text) {
        try {
            // Math.round rounds half up, so "2.5" gives 3 and "-2.5" gives -2. Null text reaches
            // parseDouble as null and is caught as NullPointerException, giving 0.
            return Math.round(Double.parseDouble(normalizeNumber(text)));
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    public static double parseDecimal(String text) {
        try {
            // A bad or null text and a real zero both give 0.
            return Double.parseDouble(normalizeNumber(text));
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    public static double parseDouble(String text) {
        return parseDecimal(text);
    }

    /** Parses an amount written with the given separators; null for null text. */
    public static Number parse(String text, char groupSeparator, char decimalSeparator) throws ParseException {
        if (text == null) {
            return null;
        }
        // Only the given separators are handled. With ' ' and ',' the text "1 234,50" becomes
        // "1234.50".
        String plain = normalizeDigits(text.trim()).replace(String.valueOf(groupSeparator), "")
                .replace(decimalSeparator, '.');
        try {
            double value = Double.parseDouble(plain);
            // A whole value comes back as Long only when no decimal separator was written: "1234"
            // gives 1234L, but "12,00" gives the Double 12.0.
            if (value == Math.rint(value) && !plain.contains(".")) {
                return (long) value;
            }
            return value;
        } catch (NumberFormatException e) {
            throw new ParseException(text, 0);
        }
    }

    public static Number parseAmount(String text, char decimalSeparator, char groupSeparator) throws ParseException {
        // The separators come in the other order than in parse and are swapped back here.
        return parse(text, groupSeparator, decimalSeparator);
    }

    /** The first number in an error text, or -1. */
    public static int parseErrorCode(String message) {
        if (message == null) {
            return -1;
        }
        // Only the first number counts: "Error 404: code 7" gives 404. Digits too long for an int
        // give -1.
        Matcher matcher = DIGITS.matcher(message);
        if (matcher.find()) {
            try {
                return Integer.parseInt(matcher.group());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /** A random number from min to max, both included. */
    public static int randomInt(int min, int max) {
        // max - min + 1 must be positive for nextInt. min equal to max returns min, and max below
        // min throws IllegalArgumentException.
        return min + RANDOM.nextInt(max - min + 1);
    }

    /** Groups the integer part of a number written with 0-9 or the locale's digits by thousands. */
    public static String groupDigits(String number) {
        if (number == null) {
            return null;
        }
        String separator = getDecimalSeparator();
        // The fraction, with its separator, is kept unchanged in rest. Only the integer part is
        // grouped.
        int decimalAt = number.indexOf(separator);
        String integerPart = decimalAt >= 0 ? number.substring(0, decimalAt) : number;
        String rest = decimalAt >= 0 ? number.substring(decimalAt) : "";
        String group = getGroupingSeparator();
        StringBuilder builder = new StringBuilder();
        int digits = 0;
        // The digits are walked right to left and the builder is reversed at the end. Non-digits
        // such as a minus are copied without being counted. Character.isDigit is true for the
        // locale's digits too.
        for (int i = integerPart.length() - 1; i >= 0; i--) {
            char c = integerPart.charAt(i);
            if (Character.isDigit(c)) {
                if (digits > 0 && digits % 3 == 0) {
                    // Reversed here so that a separator of more than one character reads the right
                    // way after the final reverse. "1234567" with ',' becomes "1,234,567".
                    builder.append(new StringBuilder(group).reverse());
                }
                digits++;
            }
            builder.append(c);
        }
        return builder.reverse() + rest;
    }

    /** A number the user typed, again with the locale's grouping and decimal separator. */
    public static String formatWithGrouping(String number) {
        if (number == null || number.isEmpty()) {
            return number;
        }
        // Normalizing first lets the user's own digits and separators come in. The '.' split then
        // puts back the locale's separator before the digits are localized, so "12345.5" typed in
        // a '.'/',' locale shows as "12,345.5".
        String plain = normalizeNumber(number);
        int dot = plain.indexOf('.');
        String integerPart = dot >= 0 ? plain.substring(0, dot) : plain;
        String fraction = dot >= 0 ? getDecimalSeparator() + plain.substring(dot + 1) : "";
        return groupDigits(localizeDigits(integerPart)) + localizeDigits(fraction);
    }

    public static String formatWithGrouping(double value) {
        // DecimalFormat rounds HALF_EVEN by default, so 0.125 gives "0.12".
        return new DecimalFormat("#,##0.##", symbols()).format(value);
    }

    public static String formatNumber(String number) {
        return formatWithGrouping(number);
    }

    public static String formatAmount(String amount) {
        return formatWithGrouping(amount);
    }
}
