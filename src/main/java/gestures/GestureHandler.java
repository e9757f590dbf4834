package gestures;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * One-finger gestures on the map: a double tap, and the double tap held and dragged, which zooms
 * (down to zoom in, up to zoom out). The drag is reported as a span, like a pinch's.
 */
public class GestureHandler {

    public interface Listener {
        void onZoom(PinchDetector.PinchEvent event);

        void onZoomEnd();

        void onDoubleTap();
    }

    /** The span a drag starts from; dragging by this many pixels doubles or empties it. */
    private static final float BASE_SPAN = 200f;
    private static final float TAP_SLOP = 30f;

    private Listener listener;
    private long lastUpTime;
    private float lastUpX;
    private float lastUpY;
    private boolean secondTap;
    private boolean zooming;
    private float startY;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void onTouchEvent(MotionEvent event) {
        if (listener == null) return;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                secondTap = event.getEventTime() - lastUpTime <= ViewConfiguration.getDoubleTapTimeout()
                        && Math.abs(event.getX() - lastUpX) < TAP_SLOP && Math.abs(event.getY() - lastUpY) < TAP_SLOP;
                zooming = false;
                startY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (secondTap && (zooming || Math.abs(event.getY() - startY) > TAP_SLOP)) {
                    zooming = true;
                    float span = Math.max(1f, BASE_SPAN + event.getY() - startY);
                    listener.onZoom(new PinchDetector.PinchEvent(event.getEventTime(), span));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (zooming) {
                    listener.onZoomEnd();
                } else if (secondTap) {
                    listener.onDoubleTap();
                }
                // A finished double tap does not start another with the next touch.
                lastUpTime = secondTap ? 0 : event.getEventTime();
                lastUpX = event.getX();
                lastUpY = event.getY();
                secondTap = false;
                zooming = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                cancel();
                break;
            default:
                break;
        }
    }

    /** Forgets the gesture in progress, as when a second finger comes down. */
    public void cancel() {
        if (zooming && listener != null) listener.onZoomEnd();
        secondTap = false;
        zooming = false;
        lastUpTime = 0;
    }
}
