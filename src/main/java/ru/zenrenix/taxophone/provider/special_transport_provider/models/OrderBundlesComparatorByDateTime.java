/*
 * Orders bundles by start time, with null bundles last, after shifting each start by the
 * difference between its departure time zone and the current zone from TimeProvider.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import app.format.DateUtils2;

import java.util.Calendar;
import java.util.Comparator;

import ordertime.TimeProvider;

import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

@Keep
public class OrderBundlesComparatorByDateTime implements Comparator<OrderBundle> {
    /**
     * Сравнение заказов-пакетов по времени начала с учётом часового пояса отправления.
     */
    @Override
    public int compare(OrderBundle o1, OrderBundle o2) {

        if (o1 != null) {
            if (o2 == null) {
                return -1;
            }
        } else {
            if (o2 == null) {
                return 0;
            }

            return 1;
        }

        TaxophoneTimeZone thisTaxophoneTimeZone = TimeProvider.getInstance().getTimeZone();

        // Both start times must be parseable ISO 8601 strings, and they are parsed again on every
        // comparison.
        Calendar cal1 = DateUtils2.toCalendar(o1.getStartTime());
        Calendar cal2 = DateUtils2.toCalendar(o2.getStartTime());

        // Zones are compared by reference, and when they differ the offset difference is added as
        // minutes. Example: a departure offset of 180 and a current offset of 120 push the start
        // 60 minutes later.
        if (o1.getDepartureTimezone() != null && o1.getDepartureTimezone() != thisTaxophoneTimeZone) {
            cal1.add(Calendar.MINUTE, o1.getDepartureTimezone().getOffset() - thisTaxophoneTimeZone.getOffset());
        }

        if (o2.getDepartureTimezone() != null && o2.getDepartureTimezone() != thisTaxophoneTimeZone) {
            cal2.add(Calendar.MINUTE, o2.getDepartureTimezone().getOffset() - thisTaxophoneTimeZone.getOffset());
        }

        return cal1.compareTo(cal2);
    }
}
