/*
 * Static helpers that play fixed 200 ms colour and alpha transitions on views. The background
 * colour is animated in a different way for each drawable type. Text colour goes through a
 * property animator, and alpha through the view's own ViewPropertyAnimator.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

abstract class ViewAnimations {

    private static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();

    static void animateBackgroundColor(View view, @ColorInt int prevColor, @ColorInt int nextColor) {
        // Only ColorDrawable and GradientDrawable backgrounds are handled; for any other
        // background, or for no background, nothing happens.
        if (view.getBackground() instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) view.getBackground();
            if (colorDrawable != null && colorDrawable.getColor() != nextColor) {
                // The ObjectAnimator calls the view's setBackgroundColor through the property name
                // "backgroundColor". It starts from prevColor, not from the drawable's current
                // colour, and is skipped when the drawable already shows nextColor.
                ValueAnimator valueAnimator = ObjectAnimator.ofObject(view, "backgroundColor", new ArgbEvaluator(), prevColor, nextColor);
                valueAnimator.setInterpolator(LINEAR_INTERPOLATOR);
                valueAnimator.setDuration(200);
                valueAnimator.start();
            }
        } else if (view.getBackground() instanceof GradientDrawable) {
            GradientDrawable background = (GradientDrawable) view.getBackground();
            if (background != null) {
                ColorStateList backgroundColor = background.getColor();
                // Nothing runs when the drawable returns no ColorStateList, or when its default
                // colour already equals nextColor.
                if (backgroundColor != null && backgroundColor.getDefaultColor() != nextColor) {
                    // There is no view property for this drawable's colour, so a plain
                    // ValueAnimator is used and updateBackgroundColor writes each frame. No
                    // interpolator is set here, so ValueAnimator's default accelerate-decelerate
                    // curve applies.
                    ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), prevColor, nextColor);
                    valueAnimator.setDuration(200);
                    valueAnimator.addUpdateListener(animation -> updateBackgroundColor(background, animation));
                    valueAnimator.start();
                }
            }
        }
    }

    static void animateTextColor(TextView view, @ColorInt int prevColor, @ColorInt int nextColor) {
        // This compares against the colour currently shown, but the animation still begins at
        // prevColor.
        if (view.getCurrentTextColor() != nextColor) {
            ValueAnimator valueAnimator = ObjectAnimator.ofObject(view, "textColor", new ArgbEvaluator(), prevColor, nextColor);
            valueAnimator.setDuration(200);
            valueAnimator.setInterpolator(LINEAR_INTERPOLATOR);
            valueAnimator.start();
        }
    }

    static void animateAlpha(View view, float nextAlpha) {
        // ViewPropertyAnimator starts from the view's current alpha, so unlike the colour helpers
        // no start value is passed.
        view.animate().alpha(nextAlpha)
                .setInterpolator(LINEAR_INTERPOLATOR)
                .setDuration(200)
                .start();
    }

    private static void updateBackgroundColor(@NonNull GradientDrawable background, ValueAnimator value) {
        int currentColor = (int) value.getAnimatedValue();
        background.setColor(currentColor);
    }
}
