package format;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import datetime.DateUtils;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;

/**
 * The departure time of a pre-order as the order screens show it: "14:30", or "14:30 31.01.24"
 * with the day. The time is the departure address's wall clock, as the client chose it.
 */
public final class OrderDateUtils {

    private static final String SERVER_FORMAT = "yyyyMMddHHmmss";

    private OrderDateUtils() {
    }

    /** The created order's departure time; empty when there is no order or its time is unreadable. */
    public static String formatOrderTime(CreatedOrder order, boolean withDate) {
        if (order == null || order.getSourceTime() == null) {
            return "";
        }
        try {
            Date date = new SimpleDateFormat(SERVER_FORMAT, Locale.US).parse(order.getSourceTime());
            return format(date, withDate, TimeZone.getDefault());
        } catch (ParseException e) {
            return "";
        }
    }

    /** The edited order's departure time, in its departure time zone when it has one. */
    public static String formatOrderTime(UpdatedOrder order, boolean withDate) {
        if (order == null) {
            return "";
        }
        TimeZone zone = order.getDepartureTimezone() != null
                ? DateUtils.toJavaTimeZone(order.getDepartureTimezone()) : TimeZone.getDefault();
        return format(order.getDepartureTimeInDateFormat(), withDate, zone);
    }

    private static String format(Date date, boolean withDate, TimeZone zone) {
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
        time.setTimeZone(zone);
        day.setTimeZone(zone);
        return withDate ? time.format(date) + " " + day.format(date) : time.format(date);
    }
}
