package app.format;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import datetime.TimezoneResolver;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

/**
 * Dates of the server (ISO 8601 and the order-style yyyyMMddHHmmss) and of the screens.
 */
public final class DateUtils2 {
    /** The order-style date format of the server. */
    public static final String SERVER_FORMAT = "yyyyMMddHHmmss";
    private static final String[] ISO_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss"
    };

    private DateUtils2() {
    }

    public static Date now() {
        return new Date();
    }

    private static Date tryParse(String pattern, String text) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        if (SERVER_FORMAT.equals(pattern)) {
            format.setTimeZone(serverZone());
        }
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The zone of the server's yyyyMMddHHmmss dates: the last one the server named, else the device's. */
    private static TimeZone serverZone() {
        TaxophoneTimeZone zone = TimezoneResolver.getLastZone();
        return zone == TaxophoneTimeZone.CURRENT ? TimeZone.getDefault() : javaZone(zone);
    }

    /** Reads an ISO 8601 or a yyyyMMddHHmmss date (on the server's clock); null when it is neither. */
    public static Date parseDate(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        for (String pattern : ISO_FORMATS) {
            Date date = tryParse(pattern, text);
            if (date != null) {
                return date;
            }
        }
        return tryParse(SERVER_FORMAT, text);
    }

    public static Date parse(String text) {
        return parseDate(text);
    }

    public static Calendar calendarOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);
        }
        return calendar;
    }

    /** The date as a calendar; now when the text is no date. */
    public static Calendar parseCalendar(String text) {
        return calendarOf(parseDate(text));
    }

    public static Calendar calendarOf(String text) {
        return parseCalendar(text);
    }

    public static Calendar toCalendar(String text) {
        return parseCalendar(text);
    }

    public static Calendar isoToCalendar(String iso) {
        return parseCalendar(iso);
    }

    public static Calendar parseIsoDate(String iso) {
        return parseCalendar(iso);
    }

    public static Calendar calendarFromIso8601(String iso) {
        return parseCalendar(iso);
    }

    public static Calendar getCalendarFromIso8601String(String iso) {
        return parseCalendar(iso);
    }

    public static Calendar getCalendarFromIso8601Str(String iso) {
        return parseCalendar(iso);
    }

    private static TimeZone javaZone(TaxophoneTimeZone zone) {
        TaxophoneTimeZone effectiveZone = zone != null ? zone : TaxophoneTimeZone.CURRENT;
        return new java.util.SimpleTimeZone(effectiveZone.getOffset() * 60 * 1000, "GMT");
    }

    /** The date in ISO 8601 with the offset of the zone. */
    public static String formatIso8601(Date date, TaxophoneTimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        format.setTimeZone(javaZone(zone));
        return format.format(date);
    }

    public static String toIsoString(Date date, TaxophoneTimeZone zone) {
        return formatIso8601(date, zone);
    }

    /** The date as the server's yyyyMMddHHmmss, on the clock of the zone. */
    public static String convertToZone(Date date, TaxophoneTimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_FORMAT, Locale.US);
        format.setTimeZone(javaZone(zone));
        return format.format(date);
    }

    /** The offset of a zone written as +03:00, -0530 or 3; null when it is none. */
    public static TaxophoneTimeZone parseTimeZone(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:([+-])|^)(\\d{1,2}):?(\\d{2})?$").matcher(text.trim());
        if (!m.find()) {
            return null;
        }
        int minutes = Integer.parseInt(m.group(2)) * 60 + (m.group(3) != null ? Integer.parseInt(m.group(3)) : 0);
        return new TaxophoneTimeZone("-".equals(m.group(1)) ? -minutes : minutes);
    }

    /** The date as the server's yyyyMMddHHmmss, as the track times that parseDate reads back. */
    public static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_FORMAT, Locale.US);
        format.setTimeZone(serverZone());
        return format.format(date);
    }

    /** The date as dd.MM.yyyy on the clock of the zone. */
    public static String formatDate(Date date, TaxophoneTimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        format.setTimeZone(javaZone(zone));
        return format.format(date);
    }

    public static String formatTime(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    public static String formatDateTime(Date date) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(date);
    }

    /** "HH:mm - HH:mm" from the start to minutes later; with the date in front when asked. */
    public static String formatTimeRange(Date start, int minutes, boolean withDate) {
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Date end = new Date(start.getTime() + minutes * 60_000L);
        String range = time.format(start) + " - " + time.format(end);
        return withDate ? new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(start) + " " + range : range;
    }

    /** The first letter of a date text in upper case, as the screens show it. */
    public static String formatDisplayText(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /** The start (00:00) of the day of the date, in milliseconds. */
    public static long dayStart(Date date) {
        Calendar calendar = calendarOf(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static boolean isSameDay(Date first, Date second) {
        return first != null && second != null && dayStart(first) == dayStart(second);
    }
}
