package app.gesture;

import android.view.MotionEvent;

/**
 * Follows a two-finger gesture and reports the distance between the fingers as it changes; the
 * map turns that into zoom. When the second finger lifts, the gesture is reset.
 */
public class RotationSensor {

    public interface Listener {
        void onRotation(RotationEvent event);

        void onReset();
    }

    public static class RotationEvent {
        private final long timestamp;
        private final float value;

        RotationEvent(long timestamp, float value) {
            this.timestamp = timestamp;
            this.value = value;
        }

        public long getTimestamp() {
            return timestamp;
        }

        /** The span between the first two fingers, in pixels. */
        public float getValue() {
            return value;
        }
    }

    private final Listener listener;

    public RotationSensor(Listener listener) {
        this.listener = listener;
    }

    public void onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (event.getPointerCount() >= 2 && action == MotionEvent.ACTION_MOVE) {
            float dx = event.getX(0) - event.getX(1);
            float dy = event.getY(0) - event.getY(1);
            listener.onRotation(new RotationEvent(event.getEventTime(), (float) Math.hypot(dx, dy)));
        } else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            listener.onReset();
        }
    }
}
