/*
 * Robolectric test of DragController's settle rule for the statistics detail. It starts closed at
 * height 0 and is pulled down from the top position. Each drag sends down, move and up through
 * handleTouch, then idles the main looper so the settling animation completes. The test then
 * checks the detail's final height, the background's alpha and the DragListener calls in order.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DragControllerTest {
    /**
     * Listener calls in firing order, reset for each test because JUnit builds a new instance per
     * test.
     */
    private final List<String> calls = new ArrayList<>();
    private final DragController controller = new DragController();
    private View detail;
    private View background;

    @Before
    public void setUp() {
        detail = new View(RuntimeEnvironment.getApplication());
        // The detail starts closed with a height of 0; FrameLayout params give handleTouch a
        // height to change.
        detail.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        background = new View(RuntimeEnvironment.getApplication());
        controller.setListener(new DragController.DragListener() {
            @Override
            public void showStatisticsBackground() {
                calls.add("show");
            }

            @Override
            public void hideStatistics() {
                calls.add("hide");
            }
        });
    }

    /**
     * Builds each event at x 0 and wraps it with the same detail, background and TOP_POSITION; the
     * 400 matches the open height that aPullPastHalfWaySettlesOpen asserts.
     */
    private void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 0f, y, 0);
        controller.handleTouch(new DragController.DragTouchArgs(event, 0, 0, 400, detail, detail, background,
                DragController.DragPosition.TOP_POSITION));
        event.recycle();
    }

    private void drag(float distance) {
        touch(MotionEvent.ACTION_DOWN, 100f);
        touch(MotionEvent.ACTION_MOVE, 100f + distance);
        touch(MotionEvent.ACTION_UP, 100f + distance);
        // 500 ms of main-looper time lets the settle animation reach its end value before the
        // assertions.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    @Test
    public void aPullPastHalfWaySettlesOpen() {
        // 300 is past half of 400, so the detail settles fully open and the background fully
        // opaque.
        drag(300f);

        assertEquals(400, detail.getLayoutParams().height);
        assertEquals(1f, background.getAlpha(), 0.001f);
        assertEquals(List.of("show"), calls);
    }

    @Test
    public void aShortPullFallsBackClosedAndHidesTheStatistics() {
        // 120 is short of 200, half of 400, so the detail falls back to height 0.
        drag(120f);

        assertEquals(0, detail.getLayoutParams().height);
        // The background is shown while dragging, and hideStatistics follows once the pull falls
        // back closed.
        assertEquals(List.of("show", "hide"), calls);
    }
}
