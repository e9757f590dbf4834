/*
 * Checks, under Robolectric with a plain Application, that the order button blocks clicks while it
 * is in progress or disabled and lets them through otherwise. It also checks which text its label
 * shows, with a title and without one.
 */
package ru.zenrenix.taxophone.view.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** The order button: no second order while one is being sent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FooterButtonViewTest {

    @Test
    public void aButtonInProgressIgnoresClicksUntilItIsDone() {
        FooterButtonView button = new FooterButtonView(RuntimeEnvironment.getApplication());
        AtomicInteger clicks = new AtomicInteger();
        // The counter records only clicks that actually reach the listener.
        button.setClickListener(v -> clicks.incrementAndGet());
        button.setLabel("350 ₽", "Order", FooterButtonView.LineType.DOUBLE_WORD);

        // performClick returns false while the button is in progress. Clearing that lets one click
        // through, and disabling blocks clicks again, so exactly one click is counted.
        button.setInProgress(true);
        assertFalse(button.performClick());
        button.setInProgress(false);
        assertTrue(button.performClick());
        button.setEnabled(false);
        assertFalse(button.performClick());

        assertEquals(1, clicks.get());
        // The shown text is the first argument of setLabel, not the second.
        assertEquals("350 ₽", button.getText().toString());
    }

    @Test
    public void aLabelWithoutTitleShowsItsSubtitleAlone() {
        FooterButtonView button = new FooterButtonView(RuntimeEnvironment.getApplication());
        button.setLabel(null, "Not in the taxi's area", FooterButtonView.LineType.DOUBLE_LINE);
        assertEquals("Not in the taxi's area", button.getText().toString());
        // With a null title the subtitle becomes the text, and the third child is expected to be
        // hidden.
        assertEquals(View.GONE, button.getChildAt(2).getVisibility());
    }
}
