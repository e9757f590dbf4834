package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * Moves the invoice sheet of the payment screen: slides it in or out between two heights, and
 * follows a finger dragging it down. A sheet dragged down by more than a third of its way is let
 * go to the hidden height, a shorter drag springs back.
 */
public class InvoiceDragHelper {

    private static final long DURATION = 250L;

    /** Told whether the dragged sheet is far enough down to be let go (fade out) or not (fade in). */
    public interface ScrollListener {
        void onInvoiceFadeIn();

        void onInvoiceFadeOut();
    }

    /** The sheet's views, the heights (y) it moves between, the touch, and what runs at the end. */
    public static class DragParams {
        final View background;
        final View container;
        final View content;
        final View draggable;
        final int from;
        final int to;
        final MotionEvent event;
        final PropertyAnimation.EndListener endListener;

        public DragParams(View background, View container, View content, View draggable, int from, int to,
                          MotionEvent event, PropertyAnimation.EndListener endListener) {
            this.background = background;
            this.container = container;
            this.content = content;
            this.draggable = draggable;
            this.from = from;
            this.to = to;
            this.event = event;
            this.endListener = endListener;
        }
    }

    private float downY;
    private boolean fadedOut;

    public void show(DragParams params) {
        slide(params, params.from, params.to, 1f);
    }

    public void hide(DragParams params) {
        slide(params, params.from, params.to, 0f);
    }

    private void slide(DragParams params, float fromY, float toY, float alpha) {
        params.draggable.setY(fromY);
        params.draggable.animate().y(toY).alpha(alpha).setDuration(DURATION).start();
        params.background.animate().alpha(alpha).setDuration(DURATION).start();
        params.container.animate().alpha(alpha).setDuration(DURATION).start();
        params.content.animate().alpha(alpha).setDuration(DURATION)
                .withEndAction(() -> {
                    if (params.endListener != null) {
                        params.endListener.onEnd();
                    }
                }).start();
    }

    /** A drag of the shown sheet: from is its shown height, to its hidden one. */
    public void handleTouch(DragParams params, ScrollListener listener) {
        MotionEvent event = params.event;
        if (event == null) {
            return;
        }
        float threshold = (params.to - params.from) / 3f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                fadedOut = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float dy = Math.max(event.getRawY() - downY, 0);
                params.draggable.setY(params.from + dy);
                boolean out = dy > threshold;
                if (out != fadedOut) {
                    fadedOut = out;
                    if (out) {
                        listener.onInvoiceFadeOut();
                    } else {
                        listener.onInvoiceFadeIn();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (event.getRawY() - downY > threshold) {
                    slide(params, params.draggable.getY(), params.to, 0f);
                } else {
                    params.draggable.animate().y(params.from).setDuration(DURATION).start();
                    listener.onInvoiceFadeIn();
                }
                fadedOut = false;
                break;
            default:
                break;
        }
    }
}
