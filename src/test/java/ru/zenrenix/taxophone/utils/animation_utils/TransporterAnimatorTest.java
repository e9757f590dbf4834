/*
 * Robolectric test that runs TransporterAnimator through a show and then a hide on plain views,
 * idling the main looper after each. After show it checks the content's position, the shadow's
 * alpha and the anchor's state. After hide it checks that both views are gone and that each
 * callback ran once, in order.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import ru.zenrenix.taxophone.Start;

@RunWith(RobolectricTestRunner.class)
public class TransporterAnimatorTest {

    @After
    public void closeScreens() {
        // Closes any screens left open after the test, as the other tests that use Start do.
        Start.closeScreens();
    }

    @Test
    public void thePanelOpensAboveTheButtonsAndClosesAway() {
        View content = new View(RuntimeEnvironment.getApplication());
        View shadow = new View(RuntimeEnvironment.getApplication());
        View anchor = new View(RuntimeEnvironment.getApplication());
        List<String> calls = new ArrayList<>();
        TransporterAnimator animator = new TransporterAnimator(content, shadow);

        // The 120 passed to show becomes a translation of -120, lifting the content 120 pixels up.
        animator.show(anchor, 120, () -> calls.add("shown"));
        // The show animation must finish before its end values can be asserted.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(-120f, content.getTranslationY(), 0.001f);
        assertEquals(1f, shadow.getAlpha(), 0.001f);
        // The anchor is enabled again once showing has finished.
        assertTrue(anchor.isEnabled());

        animator.hide(anchor, () -> calls.add("hidden"));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        assertEquals(View.GONE, content.getVisibility());
        assertEquals(View.GONE, shadow.getVisibility());
        // Each callback runs exactly once, after its own animation.
        assertEquals(List.of("shown", "hidden"), calls);
    }
}
