/*
 * Checks parsing of ISO dates and order-style dates, conversion into the city's zone, and day
 * comparison, using one worked moment.
 */
package app.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

/** The server's two date formats and the zones of the order's city. */
public class DateUtils2Test {

    @Test
    public void isoAndOrderStyleDatesGiveTheSameMoment() {
        Date iso = DateUtils2.parseDate("2024-03-01T10:15:00+03:00");
        // This offset stands for +03:00, as the check on parseTimeZone below confirms, so 180 is
        // in minutes.
        TaxophoneTimeZone moscow = new TaxophoneTimeZone(180);

        assertEquals("20240301101500", DateUtils2.convertToZone(iso, moscow));
        // 10:15 at +03:00 is 07:15 at offset 0.
        assertEquals("2024-03-01T07:15:00Z", DateUtils2.formatIso8601(iso, new TaxophoneTimeZone(0)));
        assertEquals(moscow.getOffset(), DateUtils2.parseTimeZone("2024-03-01T10:15:00+03:00").getOffset());
    }

    @Test
    public void textThatIsNoDateGivesNull() {
        assertNull(DateUtils2.parseDate("tomorrow"));
        assertNull(DateUtils2.parseDate(""));
    }

    @Test
    public void daysCompareByTheirStart() {
        // Fixes the default zone, so both parsed times fall on 1 March.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Calendar evening = DateUtils2.parseCalendar("20240301230000");
        Calendar morning = DateUtils2.parseCalendar("20240301000100");

        // 23:00 and 00:01 on the same date share one start of day.
        assertEquals(DateUtils2.dayStart(evening.getTime()), DateUtils2.dayStart(morning.getTime()));
        // The range begins at the given time and ends 45 minutes after it.
        assertEquals("23:00 - 23:45", DateUtils2.formatTimeRange(evening.getTime(), 45, false));
    }
}
