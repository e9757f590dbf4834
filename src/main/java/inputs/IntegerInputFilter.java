/*
 * Android passes each inserted text to filter. Characters that are neither digits nor in
 * allowedChars are removed, and null is returned when nothing was removed, which keeps the
 * insertion as typed.
 */
package inputs;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets digits through, and the extra characters set with setAllowedChars (group separators, a
 * minus sign).
 */
public class IntegerInputFilter implements InputFilter {

    private String allowedChars = "";

    public void setAllowedChars(String allowedChars) {
        this.allowedChars = allowedChars != null ? allowedChars : "";
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            // Character.isDigit also accepts non-ASCII digits, such as Arabic-Indic ones.
            if (Character.isDigit(c) || allowedChars.indexOf(c) >= 0) {
                kept.append(c);
            }
        }
        return kept.length() == end - start ? null : kept;
    }
}
