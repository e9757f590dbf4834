package datetime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.language2.LanguageManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

/**
 * Date arithmetic in an order's time zone. A "zone date" is a Date whose wall clock on the device
 * reads as the zone's wall clock, as dates parsed from the server's yyyyMMddHHmmss read.
 */
public final class DateUtils {

    private static TaxophoneTimeZone timezone = TaxophoneTimeZone.CURRENT;

    private DateUtils() {
    }

    /** The zone the order screens work in. */
    public static void setTimezone(TaxophoneTimeZone zone) {
        timezone = zone != null ? zone : TaxophoneTimeZone.CURRENT;
    }

    public static TimeZone toJavaTimeZone(TaxophoneTimeZone zone) {
        int offset = zone.getOffset();
        return TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:%02d", offset < 0 ? "-" : "+",
                Math.abs(offset) / 60, Math.abs(offset) % 60));
    }

    /** The instant as the zone's wall clock (a zone date). */
    public static Date toTimezone(Date date, TaxophoneTimeZone zone) {
        long shift = zone.getOffset() * 60000L - TimeZone.getDefault().getOffset(date.getTime());
        return new Date(date.getTime() + shift);
    }

    public static boolean isValidDate(Date date) {
        return date != null && date.getTime() > 0;
    }

    /** The order's departure time on a new line, e.g. "\n14:30". */
    public static String formatOrderTime(CreatedOrder order) {
        String sourceTime = order.getSourceTime();
        if (sourceTime != null) {
            try {
                Date date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(sourceTime);
                return "\n" + new SimpleDateFormat("HH:mm", Locale.US).format(date);
            } catch (ParseException ignored) {
                // an unreadable time shows as midnight
            }
        }
        return "\n00:00";
    }

    public static Date shiftByHours(Date date, double hours) {
        return new Date(date.getTime() + Math.round(hours * 3600000));
    }

    /** Moves a device date by the pre-order offset (the zone and server clock difference). */
    public static Date shiftByOffset(Date date, double hours) {
        return shiftByHours(date, hours);
    }

    public static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date endOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startOfDay(date));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    public static Date toDateOnly(Date date) {
        return startOfDay(date);
    }

    /** A calendar of the instant in the zone. */
    public static Calendar toCalendar(Date date, TaxophoneTimeZone zone) {
        Calendar calendar = Calendar.getInstance(toJavaTimeZone(zone != null ? zone : timezone));
        calendar.setTime(date);
        return calendar;
    }

    /** The calendar's instant in the order screens' zone. */
    public static Calendar toTimezoneCalendar(Calendar calendar) {
        return toCalendar(calendar.getTime(), timezone);
    }

    /** e.g. "GMT+03:00". */
    public static String formatTimezone(TaxophoneTimeZone zone) {
        return toJavaTimeZone(zone).getID();
    }

    /** The departure time of the order being put together: "14:30", or "14:30 31.01.24" with the day. */
    public static String formatUncreatedOrderTime(UncreatedOrder order, boolean day) {
        Locale locale = LanguageManager.getInstance().getCurrentLocale();
        Date date = order.getDepartureTimeInDateFormat();
        String time = new SimpleDateFormat("HH:mm", locale).format(date);
        return day ? time + " " + new SimpleDateFormat("dd.MM.yy", locale).format(date) : time;
    }

    /** The pre-order date (now when unknown), with or without the offset taken back out. */
    public static Calendar getPreOrderCalendar(Date preOrderDate, double hours, boolean withoutOffset) {
        Date date = preOrderDate != null ? preOrderDate : shiftByHours(new Date(), hours);
        if (withoutOffset) {
            date = shiftByHours(date, -hours);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /** The calendar's offset from GMT, in minutes. */
    public static int getCalendarOffset(Calendar calendar) {
        return calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) / 60000;
    }
}
