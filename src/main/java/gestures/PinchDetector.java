/*
 * The owner passes each touch event to onTouchEvent. A two-finger move becomes a PinchEvent
 * holding the event time and the finger distance, and any lift or cancel becomes onPinchEnd.
 * GestureHandler builds the same PinchEvent for its one-finger zoom.
 */
package gestures;

import android.view.MotionEvent;

/**
 * Reports a two-finger pinch: the distance between the fingers as they move, and its end when a
 * finger lifts.
 */
public class PinchDetector {

    public interface Listener {
        void onPinch(PinchEvent event);

        void onPinchEnd();
    }

    public static class PinchEvent {
        private final long time;
        private final float span;

        public PinchEvent(long time, float span) {
            this.time = time;
            this.span = span;
        }

        public long getTime() {
            return time;
        }

        /** The distance between the fingers, in pixels. */
        public float getSpan() {
            return span;
        }
    }

    private final Listener listener;

    public PinchDetector(Listener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Only the first two pointers are measured. For example, fingers at (0,0) and (30,40) give
        // a span of 50.
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() >= 2) {
            float dx = event.getX(0) - event.getX(1);
            float dy = event.getY(0) - event.getY(1);
            listener.onPinch(new PinchEvent(event.getEventTime(), (float) Math.hypot(dx, dy)));
        } else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            listener.onPinchEnd();
        }
        // Always true, so every event is reported as consumed whatever its action.
        return true;
    }
}
