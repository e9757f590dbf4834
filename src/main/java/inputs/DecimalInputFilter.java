/*
 * Android passes each insertion to filter, which returns null to accept it unchanged or the kept
 * characters to replace it.
 */
package inputs;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets digits through and one decimal separator ('.' or ','); a second separator is dropped.
 */
public class DecimalInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Only text outside the replaced range counts. For example, with dest "1.5", dstart 1 and
        // dend 2, before is "15", so a typed "," is kept.
        String before = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length());
        boolean hasSeparator = before.indexOf('.') >= 0 || before.indexOf(',') >= 0;
        StringBuilder kept = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (Character.isDigit(c)) {
                kept.append(c);
            } else if ((c == '.' || c == ',') && !hasSeparator) {
                kept.append(c);
                hasSeparator = true;
            }
        }
        return kept.length() == end - start ? null : kept;
    }
}
