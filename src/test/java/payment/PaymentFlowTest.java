/*
 * Feeds one-pointer touches to an anonymous PaymentFlow and collects each direction it passes to
 * onDirectionDetected. The tests check that a mostly vertical drag gives UP or DOWN once per
 * gesture. They also check that a wide sideways drag gives RIGHT and a drag of about a pixel ends
 * as NOT_DETECTED.
 */
package payment;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** The swipe direction the order screen's bottom sheet follows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PaymentFlowTest {

    /**
     * Directions in the order reported, across both gestures of a test.
     */
    private final List<PaymentFlow.Direction> seen = new ArrayList<>();

    private final PaymentFlow flow = new PaymentFlow(RuntimeEnvironment.getApplication()) {
        @Override
        public void onDirectionDetected(PaymentFlow.Direction direction) {
            seen.add(direction);
        }
    };

    private void touch(int action, float x, float y) {
        // The down time and the event time are both the current uptime, and the event is recycled
        // once handled, since obtained events go back to a shared pool.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        flow.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aVerticalSwipeIsReportedOnceWithItsDirection() {
        touch(MotionEvent.ACTION_DOWN, 100, 500);
        touch(MotionEvent.ACTION_MOVE, 102, 300);
        // The second move continues the same swipe and adds no second UP: one report for the whole
        // gesture.
        touch(MotionEvent.ACTION_MOVE, 104, 100);
        touch(MotionEvent.ACTION_UP, 104, 100);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // This gesture is reported without any up event: moving y from 100 to 400 gives DOWN.
        touch(MotionEvent.ACTION_MOVE, 100, 400);

        assertEquals(List.of(PaymentFlow.Direction.UP, PaymentFlow.Direction.DOWN), seen);
    }

    @Test
    public void aSidewaysMoveIsReportedSidewaysAndATinyOneEndsUndetected() {
        touch(MotionEvent.ACTION_DOWN, 100, 500);
        // A move of 300 px in x and -50 px in y is mostly sideways, and the gesture is reported as
        // RIGHT.
        touch(MotionEvent.ACTION_MOVE, 400, 450);
        touch(MotionEvent.ACTION_UP, 400, 450);
        touch(MotionEvent.ACTION_DOWN, 100, 500);
        // A move of 1 px in each axis ends the gesture as NOT_DETECTED, the only report this
        // gesture adds.
        touch(MotionEvent.ACTION_MOVE, 101, 501);
        touch(MotionEvent.ACTION_UP, 101, 501);

        assertEquals(List.of(PaymentFlow.Direction.RIGHT, PaymentFlow.Direction.NOT_DETECTED), seen);
    }
}
