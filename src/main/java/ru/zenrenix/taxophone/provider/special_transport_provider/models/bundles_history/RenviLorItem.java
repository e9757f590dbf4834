/*
 * Gson model of one history entry. The start arrives as an ISO 8601 string and is parsed again on
 * each call to getStartTime. getEndTime adds the duration in hours to a fresh copy of that start.
 * The departure time zone is transient: callers set it, and the parsing here does not use it.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

/**
 * One bundle of the special transport history (getOrderBundlesHistory).
 */
@Keep
public class RenviLorItem {

    @SerializedName("id")
    private long id;

    @SerializedName("order_bundle_type")
    private WorkType orderBundleType;

    @SerializedName("start_time_iso8601")
    private String startTimeIso8601Str;

    @SerializedName("duration")
    private int duration;

    @SerializedName("address")
    private AddressAfterCreating address;

    @SerializedName("attributes")
    private List<Requirement> requirements;

    /**
     * Transient, so Gson skips it; it stays null until setDepartureTimezone is called.
     */
    private transient TaxophoneTimeZone departureTimezone;

    public long getId() {
        return id;
    }

    public WorkType getOrderBundleType() {
        return orderBundleType;
    }

    public String getStartTimeIso8601Str() {
        return startTimeIso8601Str;
    }

    public int getDuration() {
        return duration;
    }

    public AddressAfterCreating getAddress() {
        return address;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public TaxophoneTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    public void setDepartureTimezone(TaxophoneTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }

    /**
     * The start as a calendar; null when the server gave none or an unreadable one.
     */
    public Calendar getStartTime() {
        if (startTimeIso8601Str == null) {
            return null;
        }
        try {
            // The calendar uses the device's default zone and locale; only the parsed instant
            // comes from the string.
            Calendar calendar = Calendar.getInstance();
            // The XXX pattern reads offsets such as "+03:00" or "Z", so a string without an offset
            // fails to parse.
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
                    .parse(startTimeIso8601Str));
            return calendar;
        } catch (ParseException e) {
            // An unreadable string gives null, the same as a missing one, so callers cannot tell
            // the two apart.
            return null;
        }
    }

    /**
     * The start plus the duration in hours.
     */
    public Calendar getEndTime() {
        Calendar end = getStartTime();
        if (end != null) {
            // For example, a start of 22:00 with duration 3 gives 01:00 on the next day; the
            // stored string is not changed.
            end.add(Calendar.HOUR_OF_DAY, duration);
        }
        return end;
    }
}
