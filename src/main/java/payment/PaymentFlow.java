package payment;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Tells the direction of a swipe: fed every touch event of a gesture, it reports the direction
 * once, as soon as the finger has moved past the touch slop, up or down when it moved more
 * vertically than sideways, and left or right otherwise.
 */
public class PaymentFlow {

    public enum Direction {
        UP,
        DOWN,
        LEFT,
        RIGHT,
        NOT_DETECTED
    }

    private final int touchSlop;
    private float startX;
    private float startY;
    private boolean detected;

    public PaymentFlow(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Called once a gesture's direction is known; NOT_DETECTED comes when a gesture ends without one.
     */
    public void onDirectionDetected(Direction direction) {
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getRawX();
                startY = event.getRawY();
                detected = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - startX;
                float dy = event.getRawY() - startY;
                if (!detected && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                    detected = true;
                    onDirectionDetected(dy < 0 ? Direction.UP : Direction.DOWN);
                } else if (!detected && Math.abs(dx) > touchSlop && Math.abs(dx) >= Math.abs(dy)) {
                    detected = true;
                    onDirectionDetected(dx < 0 ? Direction.LEFT : Direction.RIGHT);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!detected) {
                    onDirectionDetected(Direction.NOT_DETECTED);
                }
                break;
        }
        return detected;
    }
}
