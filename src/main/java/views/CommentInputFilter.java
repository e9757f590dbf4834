package views;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps the characters a comment or an address may hold: drops emoji (surrogate pairs), other
 * pictographic symbols and control characters, except line breaks.
 */
public class CommentInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder(end - start);
        boolean changed = false;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (isAllowed(c)) {
                kept.append(c);
            } else {
                changed = true;
            }
        }
        // null keeps the source as it is, with its spans
        return changed ? kept : null;
    }

    private static boolean isAllowed(char c) {
        if (c == '\n') {
            return true;
        }
        int type = Character.getType(c);
        return !Character.isSurrogate(c) && type != Character.OTHER_SYMBOL && type != Character.CONTROL;
    }
}
