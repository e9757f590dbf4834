package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.format.ScreenUtils;

import drag.DragListener;
import dragparams.RouteTransportStore;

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

    /** Below this height the middle part of a panel counts as collapsed and is not dragged further down. */
    public int collapseHeight() {
        return collapseHeight;
    }

    /**
     * Drags the middle part of a panel (see RouteTransportStore) with the finger: up opens it, down
     * closes it, and the dim background follows. The first move tells the listener that the middle
     * is opening; on release the middle goes fully open (onMiddleShown) or shut (onMiddleHidden).
     */
    public void startDrag(RouteTransportStore params, DragListener listener) {
        MotionEvent event = params.event;
        ViewGroup middle = params.middleContainer;
        if (event == null || middle == null) {
            return;
        }
        int rawY = (int) event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastRawY = rawY;
                moveDirection = MoveDirection.NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastRawY < 0) {
                    lastRawY = rawY;
                }
                if (!isDragging) {
                    isDragging = true;
                    listener.onMiddleOpening();
                }
                updateDirection(event);
                int max = maxMiddleHeight(params);
                int height = Math.max(0, Math.min(max, currentHeight(middle) + lastRawY - rawY));
                ViewAnimUtils.setHeight(middle, height);
                if (params.backgroundView != null) {
                    params.backgroundView.setVisibility(View.VISIBLE);
                    params.backgroundView.setAlpha(height / (float) Math.max(1, max));
                }
                lastRawY = rawY;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    settleMiddle(params, listener);
                }
                isDragging = false;
                lastRawY = -1;
                break;
            default:
                break;
        }
    }

    /** The height set by the drag so far, which a layout pass has not always applied yet. */
    private static int currentHeight(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return params != null && params.height >= 0 ? params.height : view.getHeight();
    }

    /** The room the middle part has between the header, the top part and the bottom part. */
    private int maxMiddleHeight(RouteTransportStore params) {
        int root = params.rootView != null && params.rootView.getHeight() > 0 ? params.rootView.getHeight()
                : ScreenUtils.getAvailableHeight();
        int top = params.topContainer != null ? params.topContainer.getHeight() : 0;
        int bottom = params.bottomContainer != null ? params.bottomContainer.getHeight() : 0;
        return Math.max(0, root - headerHeight - top - bottom);
    }

    /** A middle let go while moving up, or past half its room while not moving down, opens. */
    private void settleMiddle(final RouteTransportStore params, final DragListener listener) {
        final ViewGroup middle = params.middleContainer;
        int max = maxMiddleHeight(params);
        final boolean open = moveDirection == MoveDirection.MOVE_UP
                || moveDirection != MoveDirection.MOVE_DOWN && currentHeight(middle) > max / 2;
        ValueAnimator animator = ValueAnimator.ofInt(currentHeight(middle), open ? max : 0);
        animator.setDuration(SETTLE_DURATION);
        animator.addUpdateListener(a -> ViewAnimUtils.setHeight(middle, (int) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (open) {
                    listener.onMiddleShown();
                } else {
                    listener.onMiddleHidden();
                }
            }
        });
        moveDirection = MoveDirection.NONE;
        animator.start();
    }

    /** The opened middle part takes the height of its content. */
    public void prepareShow(ViewGroup container) {
        ViewAnimUtils.setHeightWrapContent(container);
    }

    /** The closed middle part takes no room. */
    public void prepareHide(ViewGroup container) {
        ViewAnimUtils.setHeightZero(container);
    }

    /** Forgets a drag under way, as when the panel's content changes under the finger. */
    public void reset() {
        isDragging = false;
        lastRawY = -1;
        moveDirection = MoveDirection.NONE;
    }
}
