/*
 * Follows one drag gesture through handleTouch. ACTION_DOWN records the finger's raw Y and a
 * starting height. Each move sets the detail view's height from the finger's travel, and release
 * animates it to an end height. downY and downHeight hold the gesture's start, so a DOWN must come
 * before the moves and the release that use them. Both the moves and the settle animation change
 * height and background alpha through setHeight.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lets the finish-order statistics panel be pulled open by its handle: the detail part grows and
 * shrinks with the finger between its smallest and largest height while the background behind it
 * darkens with it, and on release it settles fully open or, past less than half its way, closed.
 */
public class DragController {

    private static final long SETTLE_DURATION = 200L;

    /** Where the panel stood when the drag began. */
    public enum DragPosition {
        /**
         * TOP_POSITION starts the drag from minSize whatever the view's height; BOTTOM_POSITION
         * starts from its current height.
         */
        TOP_POSITION, BOTTOM_POSITION
    }

    /** Told when a drag shows the background and when the panel has closed again. */
    public interface DragListener {
        /**
         * Called on every ACTION_DOWN, before any move changes the height.
         */
        void showStatisticsBackground();

        /**
         * Called only after a settle animation that ends at minSize.
         */
        void hideStatistics();
    }

    /** One touch on the handle and the panel's views and limits. */
    public static class DragTouchArgs {
        final MotionEvent event;
        final int draggableTop;
        final int minSize;
        final int maxSize;
        final View detailView;
        final View draggableView;
        final View background;
        final DragPosition position;

        public DragTouchArgs(MotionEvent event, int draggableTop, int minSize, int maxSize, View detailView,
                             View draggableView, View background, DragPosition position) {
            this.event = event;
            this.draggableTop = draggableTop;
            this.minSize = minSize;
            this.maxSize = maxSize;
            this.detailView = detailView;
            this.draggableView = draggableView;
            this.background = background;
            this.position = position;
        }
    }

    private DragListener listener;
    /**
     * Set on ACTION_DOWN and read by every later move of the same gesture.
     */
    private float downY;
    private int downHeight;

    public void setListener(DragListener listener) {
        this.listener = listener;
    }

    public void handleTouch(DragTouchArgs args) {
        // A span of zero or less is rejected, so the alpha division in setHeight never has a zero
        // or negative denominator.
        if (args == null || args.event == null || args.maxSize <= args.minSize) {
            return;
        }
        switch (args.event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = args.event.getRawY();
                downHeight = args.position == DragPosition.TOP_POSITION ? args.minSize : currentHeight(args);
                if (listener != null) {
                    listener.showStatisticsBackground();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger down grows the view: with downHeight 100 and the finger 150 px
                // lower, the height becomes 250, then it is clamped to minSize..maxSize.
                setHeight(args, clamp(args, downHeight + Math.round(args.event.getRawY() - downY)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int height = currentHeight(args);
                // With min 100 and max 500 the half span is 200: a height of 320 (220 over min)
                // opens to 500, while 300 (exactly 200 over) closes to 100.
                boolean open = height - args.minSize > (args.maxSize - args.minSize) / 2;
                settle(args, height, open ? args.maxSize : args.minSize, open);
                break;
            default:
                break;
        }
    }

    private void settle(DragTouchArgs args, int from, int to, boolean open) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(SETTLE_DURATION);
        animator.addUpdateListener(animation -> setHeight(args, (int) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!open && listener != null) {
                    listener.hideStatistics();
                }
            }
        });
        animator.start();
    }

    /**
     * A negative params height is MATCH_PARENT or WRAP_CONTENT, not a size, so the measured height
     * is used instead.
     */
    private static int currentHeight(DragTouchArgs args) {
        ViewGroup.LayoutParams params = args.detailView.getLayoutParams();
        return params != null && params.height >= 0 ? params.height : args.detailView.getHeight();
    }

    private static int clamp(DragTouchArgs args, int height) {
        return Math.max(args.minSize, Math.min(args.maxSize, height));
    }

    private static void setHeight(DragTouchArgs args, int height) {
        ViewGroup.LayoutParams params = args.detailView.getLayoutParams();
        if (params != null) {
            params.height = height;
            args.detailView.setLayoutParams(params);
        }
        if (args.background != null) {
            // Alpha runs linearly from 0 at minSize to 1 at maxSize; with min 100 and max 500, a
            // height of 300 gives 0.5.
            args.background.setAlpha((height - args.minSize) / (float) (args.maxSize - args.minSize));
        }
    }
}
