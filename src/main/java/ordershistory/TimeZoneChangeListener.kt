/*
 * Provides a single callback entry point taking a possibly null time zone.
 */
package ordershistory

import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone

object TimeZoneChangeListener {
    fun onTimeZoneChanged(zone: TaxophoneTimeZone?) { }
}
