/*
 * Runs slideDownWithFade under Robolectric with null for both of its last two arguments, then
 * moves the main looper's clock on by one second and checks that the faded view and the slid view
 * both end up GONE.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

/** The slide down with a fade hides both views at its end, with or without a listener (no caller passes none yet). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ViewTransitionUtilsTest {

    @Test
    public void theSlideWithNoEndListenerHidesBothViews() {
        View faded = new View(RuntimeEnvironment.getApplication());
        View slid = new View(RuntimeEnvironment.getApplication());
        // Only the slid view gets layout params, a fixed 100 by 100 size; the faded view keeps
        // none.
        slid.setLayoutParams(new FrameLayout.LayoutParams(100, 100));

        ViewTransitionUtils.slideDownWithFade(faded, slid, null, null);
        // Robolectric's main looper only runs posted work when told to, so this second of looper
        // time is what lets the animation reach its end; checked before it, the views would not
        // yet be GONE.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        assertEquals(View.GONE, faded.getVisibility());
        assertEquals(View.GONE, slid.getVisibility());
    }
}
