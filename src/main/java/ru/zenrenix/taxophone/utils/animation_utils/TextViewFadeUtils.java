/*
 * Fades two TextViews in or out together. Each view gets its own alpha animator from
 * ViewAnimUtils, with the same duration and an accelerating curve. The two animators are started
 * one after the other. The optional end listener is attached only to the second view's animator.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

abstract class TextViewFadeUtils {
    /**
     * Проявляет две TextView
     *
     * @param basicPrice Первая TextView
     * @param additionalPrice Вторая TextView
     * @param endListener Слушатель завершения анимации
     * @param animDuration Длительность анимации
     */
    static void fadeInTextViews(TextView basicPrice, TextView additionalPrice,
                                       PropertyAnimation.EndListener endListener, int animDuration) {
        PropertyAnimation fadeInBasic = ViewAnimUtils.createAnimator(basicPrice,
                ViewAnimUtils.AnimProperty.ALPHA, 0, 1, animDuration);
        // AccelerateInterpolator makes the change start slowly and speed up toward the end.
        fadeInBasic.setInterpolator(new AccelerateInterpolator());

        PropertyAnimation fadeInAdditional = ViewAnimUtils.createAnimator(additionalPrice,
                ViewAnimUtils.AnimProperty.ALPHA, 0, 1, animDuration);
        fadeInAdditional.setInterpolator(new AccelerateInterpolator());

        // The listener goes only on the additionalPrice animator, so it runs when that animator
        // ends. A null listener is simply skipped.
        if (endListener != null) {
            fadeInAdditional.setEndListener(endListener);
        }

        // Both animators are started back to back, so the two views fade in parallel rather than
        // in sequence.
        fadeInBasic.animateForward();
        fadeInAdditional.animateForward();
    }

    /**
     * Скрывает две TextView
     *
     * @param basicPrice Первая TextView
     * @param additionalPrice Вторая TextView
     * @param endListener Слушатель завершения анимации
     * @param animDuration Длительность анимации
     */
    static void fadeOutTextViews(TextView basicPrice, TextView additionalPrice,
                                        PropertyAnimation.EndListener endListener, int animDuration) {
        PropertyAnimation fadeOutBasic = ViewAnimUtils.createAnimator(basicPrice,
                ViewAnimUtils.AnimProperty.ALPHA, 1, 0, animDuration);
        fadeOutBasic.setInterpolator(new AccelerateInterpolator());

        PropertyAnimation fadeOutAdditional = ViewAnimUtils.createAnimator(additionalPrice,
                ViewAnimUtils.AnimProperty.ALPHA, 1, 0, animDuration);
        fadeOutAdditional.setInterpolator(new AccelerateInterpolator());

        // This follows the same single-listener rule as fadeInTextViews, using the fade-out of
        // additionalPrice.
        if (endListener != null) {
            fadeOutAdditional.setEndListener(endListener);
        }

        fadeOutBasic.animateForward();
        fadeOutAdditional.animateForward();
    }
}
