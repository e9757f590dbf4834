/*
 * Moves a switch thumb sideways by changing its start margin. The margin stays between padding and
 * the container width less the thumb width and padding. onTouchEvent drives one gesture at a time:
 * down records the pointer X. Each move updates the direction, lets dispatchFinish decide whether
 * the thumb still has room that way, and shifts the margin by the change in X. Up or cancel
 * animates the thumb to the side of the last direction and reports through the DragFinishListener.
 * animateTo* animate and snapTo* jump to either end outside a gesture. All of them read view
 * widths, so they need the views laid out.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import ru.zenrenix.taxophone.view.view.TaxophoneSwitchView;

public class TaxophoneSwitchAnimator {

    @Keep
    protected enum MoveDirection { MOVE_TO_START, MOVE_TO_END, NONE }

    @Keep
    protected enum FinishAction { MOVE_TO_CHECKED, MOVE_TO_UNCHECKED, UNKNOWN }

    /**
     * Recomputed on every move by dispatchFinish: it stays true while the thumb still has room in
     * the current direction, and only then do moves shift the thumb.
     */
    private boolean isDragging;
    private boolean hasStartedDrag;

    private final int padding;
    private final int animationDuration = 150;

    private final View container;
    private final View thumb;

    private MoveDirection direction = MoveDirection.NONE;
    private FinishAction finishAction = FinishAction.UNKNOWN;

    /**
     * -1 means no gesture is in progress; down sets it and up or cancel puts it back.
     */
    private int lastRawX = -1;

    public TaxophoneSwitchAnimator(View container, View thumb, int padding) {
        this.container = container;
        this.thumb = thumb;
        this.padding = padding;
    }

    private boolean hasValidViews() {
        return thumb != null && container != null;
    }

    /**
     * Runs on every move event, and canFinish* overwrite isDragging as a side effect, so this call
     * has to come before the isDragging check in onTouchEvent. The listener is told only once, by
     * finishDrag when the drag ends.
     */
    private void dispatchFinish() {
        if (!canFinishToUnchecked()) {
            canFinishToChecked();
        }
    }

    /**
     * listener::onFinishToChecked evaluates listener at once, so a null listener throws here
     * whenever a direction is set.
     */
    private void finishDrag(TaxophoneSwitchView.DragFinishListener listener) {
        if (direction == MoveDirection.MOVE_TO_END) {
            animateToEnd(listener::onFinishToChecked);
        } else if (direction == MoveDirection.MOVE_TO_START) {
            animateToStart(listener::onFinishToUnchecked);
        }
    }

    /**
     * Only the bound in the direction of travel is applied. That is enough because delta always
     * has the sign of direction or is 0, as both come from the same X compared with lastRawX.
     * Example: container 200, thumb 80 and padding 4 give a maximum of 116, so margin 110 moved
     * right by 10 becomes 116.
     */
    private int clampMargin(int currentMargin, int delta) {
        if (direction == MoveDirection.MOVE_TO_END) {
            int maxMargin = container.getWidth() - thumb.getWidth() - padding;
            return Math.min(maxMargin, currentMargin + delta);
        } else if (direction == MoveDirection.MOVE_TO_START) {
            return Math.max(padding, currentMargin + delta);
        }
        return currentMargin + delta;
    }

    private boolean canFinishToChecked() {
        if (direction == MoveDirection.MOVE_TO_END) {
            int maxMargin = container.getWidth() - thumb.getWidth() - padding;
            var params = (ViewGroup.MarginLayoutParams) thumb.getLayoutParams();
            if (params != null) {
                // With a maximum of 116, a thumb at 116 gets isDragging false here. Further right
                // moves are then ignored until a left move flips the direction.
                isDragging = params.getMarginStart() < maxMargin;
                return isDragging;
            }
        }

        return false;
    }

    private boolean canFinishToUnchecked() {
        if (direction == MoveDirection.MOVE_TO_START) {
            var params = (ViewGroup.MarginLayoutParams) thumb.getLayoutParams();
            if (params != null) {
                isDragging = params.getMarginStart() > padding;
                return isDragging;
            }
        }

        return false;
    }

    private void moveThumb(int delta, TaxophoneSwitchView.DragFinishListener listener) {
        var params = (ViewGroup.MarginLayoutParams) thumb.getLayoutParams();

        if (params == null) {
            return;
        }

        int newMargin = clampMargin(params.getMarginStart(), delta);
        params.setMarginStart(newMargin);
        thumb.setLayoutParams(params);
    }

    protected void updateDirection(MotionEvent event) {
        // An unchanged X keeps the previous direction.
        if ((int) event.getRawX() > lastRawX) {
            direction = MoveDirection.MOVE_TO_END;
        } else if ((int) event.getRawX() < lastRawX) {
            direction = MoveDirection.MOVE_TO_START;
        }
    }

    public void onTouchEvent(MotionEvent motionEvent, TaxophoneSwitchView.DragFinishListener dragFinishListener) {
        if (!hasValidViews()) {
            return;
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            lastRawX = (int) motionEvent.getRawX();
            // Clearing direction means a tap without a sideways move ends with NONE, so finishDrag
            // animates nothing and calls no listener.
            direction = MoveDirection.NONE;
            isDragging = true;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            updateDirection(motionEvent);
            dispatchFinish();

            // Taken before lastRawX is updated below, so it is the X change since the previous
            // event.
            int delta = (int) motionEvent.getRawX() - lastRawX;

            if (isDragging && direction != MoveDirection.NONE) {
                // onStartDrag fires once per gesture, once the finger moved sideways (finishDrag
                // settles only then); the flag is reset on up or cancel.
                if (!hasStartedDrag) {
                    hasStartedDrag = true;
                    dragFinishListener.onStartDrag();
                }
                moveThumb(delta, dragFinishListener);
            }

            lastRawX = (int) motionEvent.getRawX();
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            // Settles by the last direction, not by where the thumb sits. A drag most of the way
            // right that ends with a small left move goes to unchecked.
            finishDrag(dragFinishListener);
            lastRawX = -1;
            hasStartedDrag = false;
        }
    }

    public void animateToStart(PropertyAnimation.EndListener endListener) {
        if (!hasValidViews()) {
            return;
        }

        // Before layout both widths read 0, so maxMargin comes out as -padding.
        int maxMargin = container.getWidth() - thumb.getWidth() - padding;
        int currentMargin = maxMargin;

        var params = (ViewGroup.MarginLayoutParams) thumb.getLayoutParams();

        if (params != null) {
            currentMargin = params.getMarginStart();
        }

        // When the thumb is already at padding nothing animates and the listener runs right away
        // on this thread.
        if (padding != currentMargin) {
            PropertyAnimation animator = new PropertyAnimation(
                    thumb,
                    ViewAnimUtils.AnimProperty.MARGIN_LEFT,
                    currentMargin,
                    padding,
                    animationDuration
            );
            animator.setEndListener(endListener);
            animator.animateForward();
        } else if (endListener != null) {
            endListener.onEnd();
        }
    }

    public void animateToEnd(PropertyAnimation.EndListener endListener) {
        if (!hasValidViews()) {
            return;
        }

        int maxMargin = container.getWidth() - thumb.getWidth() - padding;
        int currentMargin = padding;

        var params = (ViewGroup.MarginLayoutParams) thumb.getLayoutParams();

        if (params != null) {
            currentMargin = params.getMarginStart();
        }

        // The listener runs at once only when maxMargin equals padding; otherwise the thumb
        // animates from its current margin to maxMargin.
        if (padding != maxMargin) {
            PropertyAnimation animator = new PropertyAnimation(
                    thumb,
                    ViewAnimUtils.AnimProperty.MARGIN_LEFT,
                    currentMargin,
                    maxMargin,
                    animationDuration
            );
            animator.setEndListener(endListener);
            animator.animateForward();
        } else {
            if (endListener != null) {
                endListener.onEnd();
            }
        }
    }

    public void snapToStart(PropertyAnimation.EndListener endListener) {
        if (!hasValidViews()) {
            return;
        }

        var params = (ViewGroup.MarginLayoutParams) thumb.getLayoutParams();

        if (params != null) {
            int currentMargin = params.getMarginStart();
            // The thumb only moves when it sits past padding. The listener is called either way,
            // also when the thumb has no layout params.
            if (currentMargin > padding) {
                params.setMarginStart(padding);
                thumb.setLayoutParams(params);
                thumb.getParent().requestLayout();
            }
        }

        if (endListener != null) {
            endListener.onEnd();
        }
    }

    public void snapToEnd(PropertyAnimation.EndListener endListener) {
        if (!hasValidViews()) {
            return;
        }

        int maxMargin = container.getWidth() - thumb.getWidth() - padding;

        var params = (ViewGroup.MarginLayoutParams) thumb.getLayoutParams();

        // Mirrors snapToStart toward the far end: a margin already at or past maxMargin is left
        // alone, and the listener is still called.
        if (params != null && params.getMarginStart() < maxMargin) {
            params.setMarginStart(maxMargin);
            thumb.setLayoutParams(params);
            thumb.getParent().requestLayout();
        }

        if (endListener != null) {
            endListener.onEnd();
        }
    }
}
