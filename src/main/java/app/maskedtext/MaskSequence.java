/*
 * Declares editing of masked text, parcelable and iterable, where each edit returns an int
 * position.
 */
package app.maskedtext;

import android.os.Parcelable;

public interface MaskSequence extends Parcelable, Iterable {
    int appendText(CharSequence text);

    int deleteRange(int position, int count);

    int erase(int position, int count);

    int getFilledCount();

    int insertText(int position, CharSequence text);
}
