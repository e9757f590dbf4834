/*
 * Robolectric test of ContainerAnimator's release decision. It feeds down, move and up events
 * straight into handleTouch and lets the main looper run the settling animation. It then checks
 * where the 300-pixel panel ends up and which listener callbacks fired, in order. The first drag
 * is shorter than a third of the height and the second longer.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

/** Dragging the auction panel down: far enough it goes away, otherwise it comes back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContainerAnimatorTest {

    /**
     * Records each listener callback in the order it fires, so the test can check both the
     * outcomes and their order.
     */
    private final List<String> outcomes = new ArrayList<>();

    private final ContainerAnimator animator = new ContainerAnimator(new ContainerAnimator.Listener() {
        @Override
        public void onSheetExpanded() {
            outcomes.add("expanded");
        }

        @Override
        public void onSheetCollapsed() {
            outcomes.add("collapsed");
        }
    });

    /**
     * Sends a straight vertical drag at x 50, from y 100 to 100 plus distance, then gives
     * animations a second of main-looper time to finish.
     */
    private void drag(View panel, View background, float distance) {
        long now = SystemClock.uptimeMillis();
        float[][] steps = {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 100 + distance}, {MotionEvent.ACTION_UP, 100 + distance}};
        for (float[] step : steps) {
            MotionEvent event = MotionEvent.obtain(now, now, (int) step[0], 50, step[1], 0);
            animator.handleTouch(panel, background, event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void thePanelGoesAwayPastAThirdOfItsHeightAndComesBackShortOfIt() {
        View panel = new View(RuntimeEnvironment.getApplication());
        View background = new View(RuntimeEnvironment.getApplication());
        // The panel must have a height for a drag to be measured against it; a third of 300 is
        // 100.
        panel.layout(0, 0, 300, 300);

        // A 60-pixel drag is under 100, so the panel springs back to translation 0 and reports
        // expanded.
        drag(panel, background, 60);
        assertEquals(0f, panel.getTranslationY(), 0.01f);
        // A 150-pixel drag passes 100, so the panel slides down by its full 300-pixel height and
        // reports collapsed.
        drag(panel, background, 150);
        assertEquals(300f, panel.getTranslationY(), 0.01f);

        assertEquals(List.of("expanded", "collapsed"), outcomes);
    }
}
