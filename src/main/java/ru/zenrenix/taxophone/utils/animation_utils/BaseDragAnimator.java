/*
 * Holds the shared state for dragging a view vertically. The last raw Y of the pointer gives the
 * move direction. The direction scales each step's delta and bounds it to 0..1. The dragged view's
 * top, checked against dragLimit less the header height, picks whether the drag settles up or
 * down. The class has no touch handler of its own, and nothing here writes lastRawY, dragLimit,
 * isDragging or isAnimating, so code built on it must keep those in step. setContainer supplies
 * the view being moved.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import app.format.ScreenUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public abstract class BaseDragAnimator {
    public enum ViewPosition {
        TOP_POSITION, MAIN_POSITION, PRE_POSITION, BOTTOM_POSITION, NONE
    }
    @Keep protected enum  MoveDirection { MOVE_UP, MOVE_DOWN, NONE }
    @Keep protected enum FinishAction { MOVE_UP, MOVE_DOWN, UNKNOWN }
    @Keep public enum State { COLLAPSE, PRE_SCREEN, MAIN_SCREEN, EXPANDED, NONE }

    protected boolean isDragging;
    protected boolean isAnimating;
    protected final boolean isEnabled = false;
    /**
     * Set by a field initializer, so calculateHeaderHeight runs during construction, before any
     * subclass field is assigned, and the application instance must already exist then.
     */
    protected final int headerHeight = calculateHeaderHeight();
    protected final int minDelta = 10;
    protected final int maxExpandedHeight = 300;
    protected final int mainScreenHeight = 250;
    protected final int preScreenHeight = 200;
    protected final int collapseHeight = 100;

    protected View contentView;
    protected int initialOffset;
    protected int dragLimit = 0;
    protected int lastRawY = -1;

    protected FinishAction     finishAction = FinishAction.UNKNOWN;
    protected MoveDirection    moveDirection = MoveDirection.NONE;

    protected int calculateHeaderHeight() {
        Resources resources = TaxophoneApplication.instance().getResources();
        return ScreenUtils.getStatusBarHeight() + (int) resources.getDimension(R.dimen.header_view_height_small);
    }

    /**
     * Up moves are damped and down moves amplified, then bounded to 0..1. With MOVE_UP a delta of
     * 2 gives 0.9; with MOVE_DOWN a delta of 0.5 gives about 0.59, and a delta of 1 gives about
     * 1.18, which is cut to 1. Negative results become 0. With no direction the delta comes back
     * untouched and unbounded.
     */
    protected float applyResistance(float delta) {
        if (moveDirection == MoveDirection.MOVE_UP) {
            delta *= 0.45f;
        } else if (moveDirection == MoveDirection.MOVE_DOWN) {
            delta /= 0.85f;
        } else {
            return delta;
        }

        delta = Math.max(delta, 0);
        delta = Math.min(delta, 1);

        return delta;
    }

    /**
     * Only reads lastRawY, so the caller has to store the new Y afterwards. An unchanged Y keeps
     * the previous direction, and while lastRawY is still -1 any on-screen Y reads as a downward
     * move.
     */
    protected void updateDirection(MotionEvent event) {
        if ((int) event.getRawY() > lastRawY) {
            moveDirection = MoveDirection.MOVE_DOWN;
        } else if ((int) event.getRawY() < lastRawY) {
            moveDirection = MoveDirection.MOVE_UP;
        }
    }

    /**
     * Sets where the drag settles from the top of the dragged view against the drag range
     * (dragLimit less the header): a downward drag goes back up while the top is above 35% of
     * the range, an upward drag goes back down while the top is below 85% of it.
     */
    protected void computeFinishAction(View dragView) {
        final int dragViewTop = dragView.getTop();
        // Example: dragLimit 1200 and a header of 200 give a range of 1000. A downward drag with
        // the top at 300 settles up, being under 350, and an upward drag with the top at 900
        // settles down, being over 850.
        final int range = dragLimit - headerHeight;

        if (moveDirection == MoveDirection.MOVE_DOWN) {
            finishAction = dragViewTop < range * 0.35 ? FinishAction.MOVE_UP : FinishAction.MOVE_DOWN;
        } else if (moveDirection == MoveDirection.MOVE_UP) {
            finishAction = dragViewTop > range * 0.85 ? FinishAction.MOVE_DOWN : FinishAction.MOVE_UP;
        } else {
            finishAction = FinishAction.UNKNOWN;
        }
    }

    public void setContainer(ViewGroup container) {
        // A null or empty container leaves the previous content view in place.
        if (container != null && container.getChildCount() > 0) {
            contentView = container.getChildAt(0);
        }
    }

    public View getContentView() {
        return contentView;
    }
}
