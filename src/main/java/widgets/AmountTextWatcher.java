/*
 * Rewrites the field's text after every edit. beforeTextChanged saves the text as it was, and
 * afterTextChanged replaces the text with the output of format. When format returns null, because
 * the value cannot be parsed or is out of bounds, the saved text comes back, so the edit is
 * undone. The replacement sets off the watcher again, so the formatting flag stops that nested
 * pass.
 */
package widgets;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Formats an amount while it is typed: groups the whole part by thousands with the group
 * separator, keeps at most fractionDigits after the decimal separator, and refuses an edit that
 * takes the value above max or below a negative min.
 */
public class AmountTextWatcher implements TextWatcher {

    private final EditText editText;
    private final String groupSeparator;
    private final String decimalSeparator;
    private final int fractionDigits;
    private final double max;
    private final double min;
    /**
     * The last text before the user's own edit, restored when format rejects the new text.
     */
    private String previousText = "";
    /**
     * True only while this watcher replaces the text, so the nested callbacks neither overwrite
     * previousText nor format again.
     */
    private boolean formatting;

    public AmountTextWatcher(EditText editText, String groupSeparator, String decimalSeparator,
                             int fractionDigits, double max, double min) {
        this.editText = editText;
        this.groupSeparator = groupSeparator;
        this.decimalSeparator = decimalSeparator;
        this.fractionDigits = fractionDigits;
        this.max = max;
        this.min = min;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!formatting) {
            previousText = s.toString();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (formatting) {
            return;
        }
        String formatted = format(editable.toString());
        if (formatted == null) {
            formatted = previousText;
        }
        if (!formatted.equals(editable.toString())) {
            formatting = true;
            editable.replace(0, editable.length(), formatted);
            formatting = false;
            // The cursor goes to the end, since inserted or removed group separators shift every
            // position in the text.
            editText.setSelection(editable.length());
        }
    }

    /**
     * Returns the text in grouped form, or null when the value is out of bounds.
     */
    String format(String text) {
        boolean negative = text.startsWith("-");
        // Only a leading minus counts as the sign, and group separators are dropped: "-1 234" with
        // a space separator becomes negative "1234".
        String plain = (negative ? text.substring(1) : text).replace(groupSeparator, "");
        if (!groupSeparator.equals(" ")) {
            plain = plain.replace(" ", "");
        }
        int separatorIndex = fractionDigits > 0 ? plain.indexOf(decimalSeparator) : -1;
        String whole = separatorIndex >= 0 ? plain.substring(0, separatorIndex) : plain;
        String fraction = separatorIndex >= 0 ? plain.substring(separatorIndex + decimalSeparator.length()) : null;
        // Extra fraction digits are cut, not rounded: with 2 digits allowed, "1.239" keeps "23".
        if (fraction != null && fraction.length() > fractionDigits) {
            fraction = fraction.substring(0, fractionDigits);
        }
        // Text that is empty or only "-" skips the range check and stays as "" or "-", so typing
        // can start.
        if (!whole.isEmpty() || fraction != null) {
            double value;
            try {
                // The number is always parsed with a dot, whatever decimalSeparator is: "12,5"
                // with "," is parsed as "12.5".
                value = Double.parseDouble((whole.isEmpty() ? "0" : whole) + (fraction != null && !fraction.isEmpty() ? "." + fraction : ""));
            } catch (NumberFormatException e) {
                return null;
            }
            if (negative) {
                value = -value;
            }
            // A value of 0 or more is checked only against max; min is compared only when the
            // value is negative.
            if (value > max || (value < 0 && value < min)) {
                return null;
            }
        }
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < whole.length(); i++) {
            // A separator goes before each digit that has a multiple of 3 digits after it:
            // "1234567" gets one at i=1 and one at i=4, giving "1 234 567".
            if (i > 0 && (whole.length() - i) % 3 == 0) {
                grouped.append(groupSeparator);
            }
            grouped.append(whole.charAt(i));
        }
        return (negative ? "-" : "") + grouped + (fraction != null ? decimalSeparator + fraction : "");
    }
}
