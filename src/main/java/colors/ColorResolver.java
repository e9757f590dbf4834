/*
 * Thin static wrappers over ContextCompat, which reads each resource through the given context's
 * theme and handles older API levels; the class holds no state.
 */
package colors;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

/**
 * Resolves colours, colour state lists and drawables from resources with the context's theme.
 */
public final class ColorResolver {

    /**
     * Private, so the class is only a holder of static methods.
     */
    private ColorResolver() {
    }

    @ColorInt
    public static int getColor(Context context, @ColorRes int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static ColorStateList getColorStateList(Context context, @ColorRes int colorRes) {
        return ContextCompat.getColorStateList(context, colorRes);
    }

    public static Drawable getDrawable(Context context, @DrawableRes int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }
}
