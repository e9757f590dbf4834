/*
 * A lazily built singleton that gathers the app's date and time-zone work for orders. Its Rx
 * sources resolve departure zones through TimezoneResolver and write them into the uncreated,
 * updated or active order. It also stores the pre-order date and the time left until it, and
 * converts instants between the device clock, the server clock and an order zone's wall clock
 * using the server time difference. Many methods only delegate to DateUtils or TimezoneResolver,
 * and several are aliases of one another. The pre-order fields are filled only after the Single
 * from getPreOrderDateSource succeeds, so shiftByHours, shiftByOffset, formatDate and
 * getPreOrderCalendar see zero or null before that.
 */
package ordertime;

import io.reactivex.Single;
import datetime.DateUtils;

import datetime.TimezoneResolver;


import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.language2.LanguageManager;

import app.order.OrderProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistoryFormatter;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.RenviLorItem;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import app.transport.special.JaldaToService;

/**
 * The instance is shared, so the pre-order fields set by one subscriber are read by every caller.
 */
public class TimeProvider {
    private static TimeProvider instance;
    /**
     * These three fields are set together by setPreOrderDate; hoursUntilPreOrder is the same gap
     * in hours, e.g. 5,400,000 ms gives 1.5.
     */
    private Date preOrderDate;
    private double hoursUntilPreOrder;
    private long millisUntilPreOrder;
    private final OrdersHistoryFormatter formatter = new OrdersHistoryFormatter();

    public static TimeProvider getInstance() {
        if (instance == null) {
            synchronized (TimeProvider.class) {
                // Checking again inside the lock means two threads that both saw null still build
                // only one instance.
                if (instance == null) {
                    instance = new TimeProvider();
                }
            }
        }
        return instance;
    }

    public Date toTimezone(Date date, TaxophoneTimeZone timezone) {
        // A null zone falls back to TaxophoneTimeZone.CURRENT, so an order whose zone is not yet
        // resolved can be passed in.
        return (timezone != null) ? DateUtils.toTimezone(date, timezone) : DateUtils.toTimezone(date, TaxophoneTimeZone.CURRENT);
    }

    public TaxophoneTimeZone currentTimezone() {
        return new TaxophoneTimeZone(currentOffsetMinutes());
    }

    private int currentOffsetMinutes() {
        // The resolver gives whole hours, which are turned into minutes, e.g. 3 becomes 180.
        return TimezoneResolver.getOffsetHours() * 60;
    }

    // Offset of the device time zone in seconds.
    public int getDeviceOffsetSeconds() {
        long now = new Date().getTime();
        // getOffset counts daylight saving in force at this instant and answers in milliseconds,
        // e.g. UTC+3 gives 10,800,000 ms and so 10,800 seconds.
        return TimeZone.getDefault().getOffset(now) / 1000;
    }

    public boolean isPreOrderDateValid() {
        return DateUtils.isValidDate(preOrderDate);
    }

    public long getMillisUntilPreOrder() {
        return millisUntilPreOrder;
    }

    public String getOrderTimeText() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();

        if (activeOrder != null)
            return DateUtils.formatOrderTime(activeOrder);

        // Without an active order the text is a line break followed by a fixed zero time.
        return "\n00:00";
    }

    public TaxophoneTimeZone getTimezoneFromState(OrderForStateResponse orderForStateResponse) {
        return TimezoneResolver.getTimezoneFromState(orderForStateResponse);
    }

    public TaxophoneTimeZone getTimezoneFromOrder(CreatedOrder createdOrder) {
        return TimezoneResolver.getTimezoneFromOrder(createdOrder);
    }

    public TaxophoneTimeZone getTimezoneFromBundle(OrderBundle orderBundle) {
        return TimezoneResolver.getTimezoneFromBundle(orderBundle);
    }


    private void setUncreatedOrderTimezone(TaxophoneTimeZone timezone) {
        if (timezone != null) {
            UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
            if (uncreatedOrder != null) {
                // The zone becomes DateUtils' current zone only when a zone and an uncreated order
                // both exist; setUpdatedOrderTimezone does the same for the updated order.
                applyTimezone(timezone);
                uncreatedOrder.setDepartureTimezone(timezone);
            }
        }
    }

    private void setUpdatedOrderTimezone(TaxophoneTimeZone timezone) {
        if (timezone != null) {
            UpdatedOrder updatedOrder = OrderProvider.getInstance().getUpdatedOrder();
            if (updatedOrder != null) {
                applyTimezone(timezone);
                updatedOrder.setDepartureTimezone(timezone);
            }
        }
    }

    private static TaxophoneTimeZone getUpdatedOrderTimezone(UpdatedOrder updatedOrder) {
        return TimezoneResolver.getUpdatedOrderTimezone(updatedOrder);
    }

    /**
     * Unlike the uncreated and updated variants, this leaves DateUtils' zone untouched and only
     * stamps the active order.
     */
    private static void setCreatedOrderTimezone(TaxophoneTimeZone timezoneCreated) {
        if (timezoneCreated != null) {
            CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();

            if (activeOrder != null)
                activeOrder.setDepartureTimezone(timezoneCreated);
        }
    }

    private static void setCurrentTimezone(TaxophoneTimeZone timezonePersonal) {
        if (timezonePersonal != null) {
            JaldaToService.getInstance().setDepartureTimezone(timezonePersonal);
        }
    }

    private static void setItemTimezone(RenviLorItem item, TaxophoneTimeZone timezone) {
        if (timezone != null) {
            item.setDepartureTimezone(timezone);
        }
    }

    private void setPreOrderDate(Date preOrderDate) {
        this.preOrderDate = preOrderDate;

        Date now = new Date();

        // The gap is measured against the device clock when the date arrives and is not refreshed
        // later, e.g. a date two hours ahead gives 7,200,000 ms and 2.0 hours; a null date throws
        // here, which turns into an error of the Single from getPreOrderDateSource.
        hoursUntilPreOrder = (double) (preOrderDate.getTime() - now.getTime()) / (1000 * 60 * 60);
        millisUntilPreOrder = preOrderDate.getTime() - now.getTime();
    }

    private void applyTimezone(TaxophoneTimeZone timezone) {
        DateUtils.setTimezone(timezone);
    }

    // Rx:

    public Single getUncreatedTimezoneSource() {
        Single getUncreatedTimezoneSource = TimezoneResolver.resolveOrderTimezone();

        // doOnSuccess stores the zone as a side effect each time the returned Single is
        // subscribed; nothing is stored before a subscription.
        return getUncreatedTimezoneSource.doOnSuccess(timezone -> setUncreatedOrderTimezone((TaxophoneTimeZone) timezone));
    }

    public Single getUpdatedTimezoneSource() {
        Single getUpdatedTimezoneSource = TimezoneResolver.resolveOrderTimezone();

        return getUpdatedTimezoneSource.doOnSuccess(timezone -> setUpdatedOrderTimezone((TaxophoneTimeZone) timezone));
    }

    public Single getUpdatedOrderTimezoneSource() {
        UpdatedOrder updatedOrder = OrderProvider.getInstance().getUpdatedOrder();

        // The updated order is read when this method is called, not at subscription, so the Single
        // keeps using that order even if the provider's updated order changes later.
        return Single.fromCallable(() -> getUpdatedOrderTimezone(updatedOrder));
    }

    public Single getCreatedTimezoneSource() {
        Single getCreatedTimezoneSource = TimezoneResolver.resolveCreatedOrderTimezone();

        return getCreatedTimezoneSource.doOnSuccess(timezone -> setCreatedOrderTimezone((TaxophoneTimeZone) timezone));
    }

    public Single getCurrentTimezoneSource() {
        Single getCurrentTimeZoneSource = TimezoneResolver.resolveCurrentTimezone();

        return getCurrentTimeZoneSource.doOnSuccess(timezone -> setCurrentTimezone((TaxophoneTimeZone) timezone));
    }

    public Single getItemTimezoneSource(RenviLorItem item) {
        // If there's timezone in item - use it.
        if (item.getDepartureTimezone() != null) {
            return Single.just(item.getDepartureTimezone());
        }

        // If not - use default flow.
        Single getItemTimezoneSource = TimezoneResolver.resolveItemTimezone(item);

        // Also save found timezone into item
        return getItemTimezoneSource.doOnSuccess(timezone -> setItemTimezone(item, (TaxophoneTimeZone) timezone));
    }

    public Single getPreOrderDateSource() {
        // fromCallable defers the resolver call until subscription, after which setPreOrderDate
        // stores the date and recomputes the gap.
        Single preOrderDateSource = Single.fromCallable(TimezoneResolver::getPreOrderDate);

        return preOrderDateSource.doOnSuccess(date -> setPreOrderDate((Date) date));
    }

    // Domain specific methods:

    public Date shiftByHours(Date date) {
        // Both this and shiftByOffset use the stored hour gap, which is 0 until a pre-order date
        // has been loaded.
        return DateUtils.shiftByHours(date, hoursUntilPreOrder);
    }

    public Date startOfDay(Date date) {
        return DateUtils.startOfDay(date);
    }

    public Date endOfDay(Date date) {
        return DateUtils.endOfDay(date);
    }

    public Date shiftByOffset(Date date) {
        return DateUtils.shiftByOffset(date, hoursUntilPreOrder);
    }

    public Calendar toCalendar(Date date, TaxophoneTimeZone timeZone) {
        return DateUtils.toCalendar(date, timeZone);
    }

    public Date toDateOnly(Date date) {
        return DateUtils.toDateOnly(date);
    }

    // Formatters:
    public String formatWithPattern(Date date, String pattern) {
        return formatter.formatDate(date, pattern);
    }

    public Calendar toTimezoneCalendar(Calendar calendar) {
        return DateUtils.toTimezoneCalendar(calendar);
    }

    public String formatTimezone(TaxophoneTimeZone timezone) {
        return DateUtils.formatTimezone(timezone);
    }

    public String formatDate(Date date, boolean day) {
        // The date is shifted by the stored pre-order hours before formatting, so the text depends
        // on the last successful getPreOrderDateSource.
        return formatPreOrderTime(getInstance().shiftByOffset(date), day);
    }

    public String formatUncreatedOrderTime(UncreatedOrder page, boolean day) {
        return DateUtils.formatUncreatedOrderTime(page, day);
    }


    public Calendar getPreOrderCalendar(boolean withoutOffset) {
        return DateUtils.getPreOrderCalendar(preOrderDate, hoursUntilPreOrder, withoutOffset);
    }

    private String formatPreOrderTime(Date date, boolean day) {
        Locale currentLocale = LanguageManager.getInstance().getCurrentLocale();

        // Fresh formatters on each call pick up whatever locale LanguageManager reports at that
        // moment.
        String atTimeStr = new SimpleDateFormat("HH:mm", currentLocale).format(date);
        String forDateStr = new SimpleDateFormat("dd.MM.yy", currentLocale).format(date);

        // The time and date are joined with a space as HH:mm dd.MM.yy; with day set, the joined
        // text is put into the pre-order time string resource, and otherwise it is returned bare.
        return (day) ? TaxophoneApplication.instance().getString(R.string.requirements_views_pre_order_time_format, atTimeStr + " " + forDateStr) : atTimeStr + " " + forDateStr;
    }

    public int getCalendarOffset(Calendar calendar) {
        return DateUtils.getCalendarOffset(calendar);
    }

    // The server's clock and the order's zone (TimezoneResolver learns both from getServerTime):

    /** The zone the orders are made in: the last one the server named, else the device's. */
    public TaxophoneTimeZone getTimeZone() {
        return TimezoneResolver.getLastZone();
    }

    public TaxophoneTimeZone getCurrentZone() {
        // getCurrentZone and getCurrentTimezone are plain aliases of getTimeZone.
        return getTimeZone();
    }

    public TaxophoneTimeZone getCurrentTimezone() {
        return getTimeZone();
    }

    public TaxophoneTimeZone getTimezoneForOrder(OrderForStateResponse response) {
        return getTimezoneFromState(response);
    }

    /** Asks the server for its time and the zone at the departure of the order being put together. */
    public Single<TaxophoneTimeZone> requestTimeZone() {
        // This is the same Single as getUncreatedTimezoneSource, so subscribing also stamps the
        // uncreated order and DateUtils' zone; loadTimeZone behaves identically.
        return getUncreatedTimezoneSource();
    }

    public Single<TaxophoneTimeZone> loadTimeZone() {
        return getUncreatedTimezoneSource();
    }

    /**
     * Asks the server for its time (in the company's own zone), which also updates the server
     * time difference, and gives the server's current time.
     */
    public Single<Date> loadServerTime() {
        // The resolver is called directly, so unlike getCurrentTimezoneSource the zone is not
        // passed to JaldaToService; the zone value is discarded, and map runs only after it
        // succeeds, e.g. device 12:00:00 with a difference of +90,000 ms gives 12:01:30.
        return TimezoneResolver.resolveCurrentTimezone()
                .map(zone -> new Date(System.currentTimeMillis() + TimezoneResolver.getServerTimeDiffMillis()));
    }

    /** Server time minus device time, in seconds. */
    public long getServerTimeDiff() {
        // Integer division truncates toward zero, e.g. -1,500 ms gives -1 second.
        return TimezoneResolver.getServerTimeDiffMillis() / 1000;
    }

    public long getTimeOffset() {
        return getServerTimeDiff();
    }

    public int getTimeOffsetSeconds() {
        return (int) getServerTimeDiff();
    }

    public long getCurrentSeconds() {
        // This returns the server difference in seconds, exactly as getServerTimeDiff does.
        return getServerTimeDiff();
    }

    /** The device's instant by the server's clock. */
    public Date toServerTime(Date date) {
        // E.g. device 10:00:00 with a difference of +30,000 ms becomes 10:00:30; toLocalTime
        // subtracts the same amount to go back.
        return new Date(date.getTime() + TimezoneResolver.getServerTimeDiffMillis());
    }

    public Date adjustDate(Date date) {
        return toServerTime(date);
    }

    public Date toLocal(Date date) {
        // Like adjustDate and toCurrentTime, this adds the server difference; the opposite
        // direction is toLocalTime.
        return toServerTime(date);
    }

    public Date toCurrentTime(Date date) {
        return toServerTime(date);
    }

    /** The server's instant by the device's clock. */
    public Date toLocalTime(Date date) {
        return new Date(date.getTime() - TimezoneResolver.getServerTimeDiffMillis());
    }

    /** A server instant as the order zone's wall clock. */
    public Date adjustServerDate(Date date) {
        return toTimezone(date, getTimeZone());
    }

    /** A device instant, by the server's clock, as the order zone's wall clock. */
    public Date adjustLocalDate(Date date) {
        return toTimezone(toServerTime(date), getTimeZone());
    }

    public Date correctOrderTime(Date date) {
        return adjustServerDate(date);
    }

    public Date correctCurrentTime(Date date) {
        return adjustLocalDate(date);
    }

    /** Now by the server's clock; as the order zone's wall clock when asked. */
    public Date getCurrentTime(boolean inZone) {
        Date now = toServerTime(new Date());
        // When inZone is false the instant is returned unchanged, ready for comparisons or for
        // another zone.
        return inZone ? toTimezone(now, getTimeZone()) : now;
    }

    /**
     * Whether the pre-order's departure time has passed by the server's clock. The picked time is
     * the departure zone's wall clock (the picker's), so now is taken on that clock too.
     */
    public boolean isInPast() {
        UncreatedOrder order = OrderProvider.getInstance().getUncreatedOrder();
        // False without an uncreated order or when departure is "now"; otherwise the picked
        // wall-clock time is compared with server now expressed in the order's departure zone, and
        // toTimezone uses the current zone when that is null.
        return order != null && !order.isDepartureTimeNow()
                && order.getDepartureTimeInDateFormat().before(toTimezone(getCurrentTime(false), order.getDepartureTimezone()));
    }

    /** The moment a zone date (the zone's wall clock read on the device) stands for; toTimezone's reverse. */
    public Date fromTimezone(Date date, TaxophoneTimeZone timezone) {
        TaxophoneTimeZone zone = timezone != null ? timezone : TaxophoneTimeZone.CURRENT;
        // The device's offset at that instant is added and the zone's offset (in minutes, times
        // 60,000) subtracted, e.g. device UTC+3 and a zone of +300 minutes turn a 15:00 wall time
        // into the instant shown as 13:00 on the device.
        return new Date(date.getTime() + TimeZone.getDefault().getOffset(date.getTime()) - zone.getOffset() * 60000L);
    }

    public Calendar toCalendar(Date date) {
        return DateUtils.toCalendar(date, getTimeZone());
    }

    public Calendar toZoneCalendar(Date date, TaxophoneTimeZone zone) {
        return DateUtils.toCalendar(date, zone);
    }

    public Calendar convertToTimezone(Date date, TaxophoneTimeZone zone) {
        return DateUtils.toCalendar(date, zone);
    }

    public Calendar convertTimeZone(Date date, TaxophoneTimeZone zone) {
        return DateUtils.toCalendar(date, zone);
    }

    public Calendar getCalendar(long millis, TaxophoneTimeZone zone) {
        return DateUtils.toCalendar(new Date(millis), zone);
    }

    public Calendar convertServerTime(long millis, TaxophoneTimeZone zone) {
        // millis is taken as a server instant and moved back to the device clock before the
        // calendar is built in the zone.
        return DateUtils.toCalendar(toLocalTime(new Date(millis)), zone);
    }

    /** Now, by the server's clock, in the zone of the order (created or being put together). */
    public Calendar resolveZone(boolean createdOrder) {
        TaxophoneTimeZone zone = null;
        // The active order's zone is used only when createdOrder is set and an active order
        // exists; otherwise the uncreated order's zone is tried, and then getTimeZone.
        if (createdOrder && OrderProvider.getInstance().getActiveOrder() != null) {
            zone = OrderProvider.getInstance().getActiveOrder().getDepartureTimezone();
        } else if (OrderProvider.getInstance().getUncreatedOrder() != null) {
            zone = OrderProvider.getInstance().getUncreatedOrder().getDepartureTimezone();
        }
        return DateUtils.toCalendar(toServerTime(new Date()), zone != null ? zone : getTimeZone());
    }

    /** The calendar's wall clock as a device calendar. */
    public Calendar getCalendarInZone(Calendar zoneCalendar) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops every field, including milliseconds, so the device calendar carries only
        // the copied year to second fields read as device wall time.
        calendar.clear();
        calendar.set(zoneCalendar.get(Calendar.YEAR), zoneCalendar.get(Calendar.MONTH),
                zoneCalendar.get(Calendar.DAY_OF_MONTH), zoneCalendar.get(Calendar.HOUR_OF_DAY),
                zoneCalendar.get(Calendar.MINUTE), zoneCalendar.get(Calendar.SECOND));
        return calendar;
    }

    public int getOffsetMinutes(Calendar calendar) {
        return DateUtils.getCalendarOffset(calendar);
    }

    /** The zone after a time, e.g. " (GMT+05:00)", when it is not the device's. */
    public String getSuffix() {
        TaxophoneTimeZone zone = getTimeZone();
        return zone.equals(TaxophoneTimeZone.CURRENT) ? "" : " (" + formatTimezone(zone) + ")";
    }

    public String getTimeSuffix() {
        return getSuffix();
    }

    /**
     * The order's departure time as yyyyMMddHHmmss on the device's clock: the bundle request reads it
     * on the device's calendar and writes it in the order zone, so a picked time (that zone's wall
     * clock) is turned into the moment it stands for first.
     */
    public String getFormattedTime(UncreatedOrder order, boolean day) {
        Date date = order.getDepartureTimeInDateFormat();
        // Locale.US keeps the digits ASCII whatever the app language. A "now" departure is
        // formatted as is, while a picked time is reversed from getTimeZone rather than from the
        // order's own departure zone.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(order.isDepartureTimeNow() ? date : fromTimezone(date, getTimeZone()));
    }

    public String formatDateTime(Date date, boolean day) {
        return formatDate(date, day);
    }

    public String formatDate(Date date, String pattern) {
        return formatWithPattern(date, pattern);
    }

    public static class TimeException extends RuntimeException { }

}
