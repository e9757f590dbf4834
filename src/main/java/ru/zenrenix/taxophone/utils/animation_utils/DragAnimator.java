package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.format.ScreenUtils;

import drag.DragListener;

/**
 * Drags a panel down by its top margin from the margin it rests at: the panel follows the finger,
 * the header above it fades as it goes, and on release the panel either goes back to rest or
 * leaves through the bottom of the screen.
 */
public class DragAnimator extends BaseDragAnimator {

    /** Where one touch event leaves the dragged panel; calculateOffset makes it, applyOffset applies it. */
    public static class Offset {
        final int action;
        final int topMargin;
        final int restMargin;
        final View content;
        final View header;

        Offset(int action, int topMargin, int restMargin, View content, View header) {
            this.action = action;
            this.topMargin = topMargin;
            this.restMargin = restMargin;
            this.content = content;
            this.header = header;
        }
    }

    private static final long SETTLE_DURATION = 200L;

    private DragListener listener;
    private float scale = 1f;
    private boolean scrolled;

    public void setListener(DragListener listener) {
        this.listener = listener;
    }

    /** Pixels the panel moves for each pixel of finger travel. */
    public void setScale(float scale) {
        this.scale = scale;
    }

    /** The list inside the panel scrolled: the rest of this gesture belongs to the list, not the drag. */
    public void onScroll() {
        if (!isDragging) {
            scrolled = true;
        }
    }

    public Offset calculateOffset(int restMargin, MotionEvent event, View content, View header) {
        int top = ((ViewGroup.MarginLayoutParams) content.getLayoutParams()).topMargin;
        int rawY = (int) event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastRawY = rawY;
                scrolled = false;
                moveDirection = MoveDirection.NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastRawY >= 0 && !scrolled) {
                    updateDirection(event);
                    top = Math.max(restMargin, top + (int) ((rawY - lastRawY) * scale));
                }
                lastRawY = rawY;
                break;
            default:
                break;
        }
        return new Offset(event.getActionMasked(), top, restMargin, content, header);
    }

    public void applyOffset(Offset offset) {
        switch (offset.action) {
            case MotionEvent.ACTION_MOVE:
                if (!isDragging && offset.topMargin != offset.restMargin) {
                    isDragging = true;
                    if (listener != null) {
                        listener.onDragStarted();
                    }
                }
                if (isDragging) {
                    setTopMargin(offset, offset.topMargin);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    settle(offset);
                }
                isDragging = false;
                lastRawY = -1;
                break;
            default:
                break;
        }
    }

    /**
     * A panel let go while moving down past a third of the way to the bottom leaves the screen;
     * otherwise it goes back to rest.
     */
    private void settle(final Offset offset) {
        final int bottom = ScreenUtils.getScreenHeight();
        final boolean close = moveDirection == MoveDirection.MOVE_DOWN
                && offset.topMargin - offset.restMargin > (bottom - offset.restMargin) / 3;
        ValueAnimator animator = ValueAnimator.ofInt(offset.topMargin, close ? bottom : offset.restMargin);
        animator.setDuration(SETTLE_DURATION);
        animator.addUpdateListener(a -> setTopMargin(offset, (int) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener == null) {
                    return;
                }
                if (close) {
                    listener.onDragClosed();
                } else {
                    listener.onDragReturned();
                }
            }
        });
        moveDirection = MoveDirection.NONE;
        animator.start();
    }

    private void setTopMargin(Offset offset, int topMargin) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) offset.content.getLayoutParams();
        params.topMargin = topMargin;
        offset.content.setLayoutParams(params);
        if (offset.header != null) {
            int range = Math.max(1, ScreenUtils.getScreenHeight() - offset.restMargin);
            offset.header.setAlpha(1f - Math.min(1f, (topMargin - offset.restMargin) / (float) range));
        }
    }
}
