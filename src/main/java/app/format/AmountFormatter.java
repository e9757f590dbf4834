package app.format;

import java.text.DecimalFormat;

/**
 * Writes an amount the user is typing with the screen's format and a number of decimals, keeping
 * a decimal separator the user has just typed at the end ("5," stays "5,").
 */
public class AmountFormatter {
    private final DecimalFormat format;
    private final int fractionDigits;

    public AmountFormatter(DecimalFormat format, int fractionDigits) {
        this.format = (DecimalFormat) format.clone();
        this.fractionDigits = Math.max(0, fractionDigits);
        this.format.setMaximumFractionDigits(this.fractionDigits);
    }

    /** The value as text; the typed text is consulted only for a trailing separator. */
    public String format(String typed, Number value) {
        if (value == null) {
            return typed;
        }
        String text = format.format(value);
        char separator = format.getDecimalFormatSymbols().getDecimalSeparator();
        if (fractionDigits > 0 && typed != null && !typed.isEmpty() && text.indexOf(separator) < 0) {
            char last = typed.charAt(typed.length() - 1);
            if (last == separator || last == '.' || last == ',' || last == '\u066b') {
                text += separator;
            }
        }
        return text;
    }
}
