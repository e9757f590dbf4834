/*
 * Checks that each queued event carries the screen it was tracked on and a running count, that a
 * flush empties the queue, and that nothing is queued while analytics is turned off.
 */
package analytics;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** The events the screens report: queued with their screen, dropped while analytics is off. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AnalyticsManagerTest {

    @Test
    public void eventsCarryTheirScreenUntilFlushedAndNoneAreKeptWhileOff() {
        AnalyticsManager analytics = new AnalyticsManager();
        analytics.setCurrentScreen(null, "main_screen", Object.class, new Bundle());
        analytics.trackPromoApplied();
        analytics.trackPromoApplied();

        // The screen change and the two promo events make three pending events, so index 2 is the
        // second promo event, with count "2".
        Bundle last = analytics.getPendingEvents().get(2);
        assertEquals("promo_applied", last.getString("event"));
        assertEquals("main_screen", last.getString("screen"));
        assertEquals("2", last.getString("count"));
        assertEquals(3, analytics.flushEvents());

        analytics.setAnalyticsEnabled(false);
        analytics.trackCustomEvent("on_orders_list_open", new Bundle());
        // The queue was emptied by the flush, so a size of 0 shows that the event tracked while
        // analytics was off was dropped.
        assertEquals(0, analytics.getPendingEvents().size());
    }
}
