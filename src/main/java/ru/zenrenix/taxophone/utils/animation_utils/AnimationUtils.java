package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

/**
 * Helpers for the animations run on a view itself.
 */
public final class AnimationUtils {

    private AnimationUtils() {
    }

    /** Stops the property animation and the view animation running on the view, if any. */
    public static void cancelAnimation(View view) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        view.clearAnimation();
    }
}
