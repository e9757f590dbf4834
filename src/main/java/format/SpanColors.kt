package format

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import androidx.annotation.ColorInt

/** The text with the characters from start (inclusive) to end (exclusive) drawn in the colour. */
fun CharSequence.applyColor(start: Int, end: Int, @ColorInt color: Int): Spannable =
    SpannableString(this).apply {
        setSpan(ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
