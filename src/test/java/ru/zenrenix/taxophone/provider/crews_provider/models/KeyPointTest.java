/*
 * Parses track points from JSON with Gson and checks what callers rely on: the time string becomes
 * a Calendar, equality lets a queue drop a repeated point, and the heading and coordinate checks
 * handle missing fields.
 */
package ru.zenrenix.taxophone.provider.crews_provider.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.LinkedList;

import org.junit.Test;

public class KeyPointTest {
    private static KeyPoint parse(String json) {
        return new Gson().fromJson(json, KeyPoint.class);
    }

    @Test
    public void aTrackPointIsReadFromTheWireWithItsTime() {
        KeyPoint point = parse("{\"lat\":55.75,\"lon\":37.61,\"direction\":90,\"time\":\"20240131235959\",\"duration\":1500}");
        Calendar time = point.getTimeInCalendarFormat();
        assertEquals(2024, time.get(Calendar.YEAR));
        // Calendar months count from zero, so the month is compared with Calendar.JANUARY and not
        // with 1.
        assertEquals(Calendar.JANUARY, time.get(Calendar.MONTH));
        assertEquals(59, time.get(Calendar.SECOND));
        assertEquals(1500, point.getDuration());
    }

    @Test
    public void aPointRepeatedBetweenPollsIsQueuedOnce() {
        LinkedList<KeyPoint> queue = new LinkedList<>();
        String json = "{\"lat\":55.75,\"lon\":37.61,\"time\":\"20240131235959\"}";
        for (KeyPoint p : new KeyPoint[] {parse(json), parse(json)}) {
            // contains uses equals, so the second parse of the same JSON is not queued. The next
            // assert shows that a different time alone makes two points unequal.
            if (!queue.contains(p)) queue.offer(p);
        }
        assertEquals(1, queue.size());
        assertNotEquals(parse(json), parse("{\"lat\":55.75,\"lon\":37.61,\"time\":\"20240201000000\"}"));
    }

    @Test
    public void headingComesFromTheNextPointAndIsMinusOneWhenUnknown() {
        KeyPoint from = parse("{\"lat\":1,\"lon\":1}");
        assertEquals(90f, from.getValidRotation(parse("{\"lat\":2,\"lon\":2,\"direction\":90}")), 0f);
        // When the next point has no direction, the heading is -1 and is not derived from the
        // coordinates.
        assertEquals(-1f, from.getValidRotation(parse("{\"lat\":2,\"lon\":2}")), 0f);
        // A zero latitude counts as having no coordinates even when longitude is set.
        assertFalse(parse("{\"lat\":0,\"lon\":37}").withCoordinates());
    }
}
