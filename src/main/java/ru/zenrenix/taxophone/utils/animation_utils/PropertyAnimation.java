/*
 * Animates one property of a view between two fixed int values with a ValueAnimator: a top,
 * bottom, left or right margin, the width or the height, each written into the view's
 * MarginLayoutParams, or the alpha. animateForward runs from fromValue to toValue with the chosen
 * interpolator, and animateReverse runs back linearly in three quarters of the duration. A call
 * made while a run is active starts nothing but records the direction asked for. When a run ends,
 * onAnimationEnd starts the other direction if that recorded direction differs from the one just
 * finished. The start and end listeners are called from the animator callbacks, and
 * setInterpolator only affects forward runs started after it.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public class PropertyAnimation implements ValueAnimator.AnimatorListener {

    /**
     * Shared by every instance: reverse runs always use it, and forward runs use it when no
     * interpolator has been set.
     */
    private static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();

    private ValueAnimator mAnimator;

    private boolean mForward = true;

    public enum Direction {
        ANIMATED, REVERSED
    }

    private final View view;
    private final ViewAnimUtils.AnimProperty property;
    /**
     * The endpoints are ints, but the animator interpolates floats, so each frame is rounded back
     * to an int; for example 12.5 becomes 13.
     */
    private final int fromValue, toValue, duration;

    /**
     * Direction of the run most recently started, and null until the first animate call;
     * onAnimationEnd compares it with mPendingDirection.
     */
    private Direction mCurrentDirection;

    /**
     * Written by every animate call, even one that starts nothing because a run is active, so the
     * latest request made during a run survives until onAnimationEnd.
     */
    private Direction mPendingDirection;

    /**
     * True from onAnimationStart until onAnimationEnd; while it is true, animateForward and
     * animateReverse only update mPendingDirection.
     */
    private boolean mIsRunning;

    private StartListener mStartListener;

    private EndListener mEndListener;

    private Interpolator mInterpolator;

    public interface StartListener {
        void start();
    }

    public interface EndListener {
        void onEnd();
    }

    PropertyAnimation(View view, ViewAnimUtils.AnimProperty property, int fromValue, int toValue, int duration) {
        this.view = view;
        this.property = property;
        this.fromValue = fromValue;
        this.toValue = toValue;
        this.duration = duration;
    }

    public void animateForward() {
        // Each run builds a new ValueAnimator with its own listeners, so callbacks from a previous
        // run's animator are not attached to this one.
        if (!mIsRunning) {
            mForward = true;
            mCurrentDirection = Direction.ANIMATED;
            mAnimator = ValueAnimator.ofFloat(fromValue, toValue);
            mAnimator.setDuration(duration);
            // The interpolator is read here, at start time, so setInterpolator must come before
            // this call to shape the run.
            mAnimator.setInterpolator(mInterpolator != null ? mInterpolator : LINEAR_INTERPOLATOR);
            mAnimator.addUpdateListener(animation -> onForwardUpdate(animation));
            mAnimator.addListener(this);
            mAnimator.start();
        }
        mPendingDirection = Direction.ANIMATED;
    }

    public void animateReverse() {
        if (!mIsRunning) {
            // The cast truncates: a 400 ms duration gives 300 ms, and 201 ms gives 150.75, which
            // becomes 150.
            final int revertDuration = (int) (duration * 0.75);
            mForward = false;
            mCurrentDirection = Direction.REVERSED;
            mAnimator = ValueAnimator.ofFloat(toValue, fromValue);
            mAnimator.setDuration(revertDuration);
            // Reverse runs always use the linear interpolator and ignore any interpolator passed
            // to setInterpolator.
            mAnimator.setInterpolator(LINEAR_INTERPOLATOR);
            mAnimator.addUpdateListener(animation -> onReverseUpdate(animation));
            mAnimator.addListener(this);
            mAnimator.start();
        }
        mPendingDirection = Direction.REVERSED;
    }

    private void onForwardUpdate(ValueAnimator animation) {
        float animatedValue = (float) animation.getAnimatedValue();
        applyAnimatedValue(animatedValue);
    }

    private void onReverseUpdate(ValueAnimator animation) {
        float animatedValue = (float) animation.getAnimatedValue();
        applyAnimatedValue(animatedValue);
    }

    /**
     * Does nothing if the view or its layout params are null, or if the params are not
     * MarginLayoutParams; that last check covers ALPHA too. After each frame requestLayout is
     * called, so that changed params are measured and laid out again.
     */
    private void applyAnimatedValue(float animatedValue) {
        if (view == null) {
            return;
        }

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        if (layoutParams == null) {
            return;
        }

        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) layoutParams;
            if (property.equals(ViewAnimUtils.AnimProperty.MARGIN_TOP)) {
                mlp.topMargin = Math.round(animatedValue);
            } else if (property.equals(ViewAnimUtils.AnimProperty.MARGIN_BOTTOM)) {
                mlp.bottomMargin = Math.round(animatedValue);
            } else if (property.equals(ViewAnimUtils.AnimProperty.MARGIN_LEFT)) {
                mlp.leftMargin = Math.round(animatedValue);
            } else if (property.equals(ViewAnimUtils.AnimProperty.MARGIN_RIGHT)) {
                mlp.rightMargin = Math.round(animatedValue);
            } else if (property.equals(ViewAnimUtils.AnimProperty.HEIGHT)) {
                mlp.height = Math.round(animatedValue);
            } else if (property.equals(ViewAnimUtils.AnimProperty.WIDTH)) {
                mlp.width = Math.round(animatedValue);
            } else if (property.equals(ViewAnimUtils.AnimProperty.ALPHA)) {
                view.setAlpha(animatedValue);
            }
            view.requestLayout();
        }
    }

    public String getViewName(View view) {
        // Gives the view's resource entry name with the fixed package and id prefix removed, or
        // "no-id" for a view without an id.
        return view.getId() == View.NO_ID ? "no-id" : view.getResources().getResourceName(view.getId()).replace("ru.zenrenix.tmtaxicaller:id/", "");
    }

    public void setEndListener(EndListener mEndListener) {
        this.mEndListener = mEndListener;
    }

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    public void setStartListener(StartListener startListener) {
        this.mStartListener = startListener;
    }

    /**
     * Cancelling a ValueAnimator also delivers onAnimationEnd, so the end listener runs and a
     * differing pending direction still starts its run.
     */
    public void cancelAnimation() {
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }
    }

    //===========================
    // Animator Listener
    //===========================

    @Override
    public void onAnimationCancel(Animator animation) { /* Ignore */ }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Cleared first so that animateReverse or animateForward below passes its not-running
        // check and really starts a run.
        mIsRunning = false;
        if (mEndListener != null) {
            mEndListener.onEnd();
        }
        // Example: animateReverse is called during a forward run, so current is ANIMATED and
        // pending is REVERSED, and the reverse run starts here. When pending equals current,
        // nothing restarts. Pending is not cleared, but after the replay it equals the new current
        // direction, so the chain stops.
        if (mCurrentDirection.equals(Direction.ANIMATED) && mPendingDirection != null) {
            if (mPendingDirection.equals(Direction.REVERSED)) {
                animateReverse();
                return;
            }
        }
        if (mCurrentDirection.equals(Direction.REVERSED) && mPendingDirection != null) {
            if (mPendingDirection.equals(Direction.ANIMATED)) {
                animateForward();
                return;
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) { /* Ignore */ }

    @Override
    public void onAnimationStart(Animator animation) {
        // Set from the animator's start callback, not in animateForward or animateReverse.
        mIsRunning = true;
        if (mStartListener != null) {
            mStartListener.start();
        }
    }

    @Override
    public String toString() {
        // Builds a debug string from the property name, the view's class and id name when a view
        // is present, and both endpoints. A property with no branch below adds nothing after
        // "Property ".
        StringBuilder sb = new StringBuilder();
        sb.append("Property ");

        if (property.equals(ViewAnimUtils.AnimProperty.MARGIN_TOP)) {
            sb.append("MARGIN_TOP");
        } else if (property.equals(ViewAnimUtils.AnimProperty.MARGIN_BOTTOM)) {
            sb.append("MARGIN_BOTTOM");
        } else if (property.equals(ViewAnimUtils.AnimProperty.MARGIN_LEFT)) {
            sb.append("MARGIN_LEFT");
        } else if (property.equals(ViewAnimUtils.AnimProperty.MARGIN_RIGHT)) {
            sb.append("MARGIN_RIGHT");
        } else if (property.equals(ViewAnimUtils.AnimProperty.HEIGHT)) {
            sb.append("HEIGHT");
        } else if (property.equals(ViewAnimUtils.AnimProperty.WIDTH)) {
            sb.append("WIDTH");
        } else if (property.equals(ViewAnimUtils.AnimProperty.ALPHA)) {
            sb.append("ALPHA");
        }

        if (view != null) {
            sb.append(" view ")
                    .append(view.getClass().getSimpleName())
                    .append(" id ")
                    .append(getViewName(view));
        }

        sb.append(" fromValue ")
                .append(fromValue)
                .append(" toValue ")
                .append(toValue);
        return sb.toString();
    }
}
