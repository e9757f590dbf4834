/*
 * Formats times with DateUtils2, passes them to clampRequestTime, and compares either the returned
 * string itself or the time parsed back from it.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import app.format.DateUtils2;

/** The track time the order poll sends: kept while recent, else a minute before now. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OrderTrackUtilsTest {

    @Test
    public void anOldTrackTimeMovesToAMinuteAgoAndARecentOneStays() {
        long now = System.currentTimeMillis();
        String recent = DateUtils2.formatDate(new Date(now - 5_000));
        // A time five seconds old is recent enough to keep, so the same string comes back.
        assertEquals(recent, OrderTrackUtils.clampRequestTime(recent));

        long clamped = DateUtils2.parseDate(OrderTrackUtils.clampRequestTime(DateUtils2.formatDate(new Date(now - 600_000)))).getTime();
        // A time ten minutes old lands near now minus 60000 ms. The 5-second slack covers the
        // clock moving between reading now and the clamp call.
        assertTrue(Math.abs(now - 60_000 - clamped) < 5_000);
    }
}
