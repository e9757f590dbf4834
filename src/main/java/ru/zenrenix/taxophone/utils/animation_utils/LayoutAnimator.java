package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

/**
 * Swaps two views on screen: each slides to where the other is, then both go back to their own
 * places and onSwapped runs (it exchanges their contents).
 */
public class LayoutAnimator {

    private static final long DURATION = 250;

    public void animateSwap(View first, View second, Runnable onSwapped) {
        float distance = second.getY() - first.getY();
        second.animate().translationY(-distance).setDuration(DURATION).start();
        first.animate().translationY(distance).setDuration(DURATION).withEndAction(() -> {
            first.setTranslationY(0);
            second.setTranslationY(0);
            onSwapped.run();
        }).start();
    }
}
