package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

/**
 * Slides the auction control into the footer row and out of it. The guideline that splits the
 * row moves between 0 (the footer button takes the whole width) and 0.5 (both are shown).
 */
public class AuctionAnimUtils {

    private static final int DURATION = 300;
    private static final float SHOWN_PERCENT = 0.5F;

    public static float getGuidePercent(Guideline guideline) {
        return ((ConstraintLayout.LayoutParams) guideline.getLayoutParams()).guidePercent;
    }

    public static void showAuctionControl(View footerButton, View auctionControl, Guideline guideline,
                                          PropertyAnimation.EndListener endListener) {
        auctionControl.setVisibility(View.VISIBLE);
        moveGuideline(footerButton, guideline, SHOWN_PERCENT, endListener);
    }

    /** The control stays visible while the row shrinks it; the end listener hides it. */
    public static void hideAuctionControl(View footerButton, View auctionControl, Guideline guideline,
                                          PropertyAnimation.EndListener endListener) {
        moveGuideline(footerButton, guideline, 0F, endListener);
    }

    private static void moveGuideline(View footerButton, Guideline guideline, float percent,
                                      PropertyAnimation.EndListener endListener) {
        ValueAnimator animator = ValueAnimator.ofFloat(getGuidePercent(guideline), percent);
        animator.setDuration(DURATION);
        animator.addUpdateListener(animation -> {
            guideline.setGuidelinePercent((float) animation.getAnimatedValue());
            footerButton.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (endListener != null) {
                    endListener.onEnd();
                }
            }
        });
        animator.start();
    }
}
