/*
 * Builds the body of the request that creates an order bundle from an uncreated order and the
 * vehicle answer held in a CarsForOrderBundle. Work type id and duration come from the work type
 * selected in JaldaToService, and priority comes from the bundle. The start time comes from the
 * order's formatted time, while addresses and vehicles are converted from the order and the
 * bundle's transport items. Times are written as ISO 8601 in the TimeProvider zone, which must be
 * set whenever transport items exist.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import app.transport.special.JaldaToService;

import app.format.DateUtils2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ordertime.TimeProvider;

import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

@Keep
public class CreateOrderBundleRequest {
    /**
     * Null placeholder written for a transport item's missing start or finish time.
     */
    public static final String NULL_VALUE = null;
    public static final String ID_FIELD = "id";
    public static final String BOOL_FIELD = "bool_value";
    public static final String NUM_FIELD = "num_value";
    public static final String STR_FIELD = "str_value";
    @SerializedName("comment")
    private String comment;
    @SerializedName("order_bundle_type_id")
    private int workTypeId;
    @SerializedName("duration")
    private int duration;
    @SerializedName("start_time_iso8601")
    private String startTime;
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;
    /**
     * Список машин.
     */
    @SerializedName("vehicles")
    private List<RequestedGroupForCreateBundle> vehicles;
    @SerializedName("priority")
    private int priority;

    public CreateOrderBundleRequest(UncreatedOrder uncreatedOrder, CarsForOrderBundle carsForOrderBundle) {
        comment = uncreatedOrder.getComment();
        WorkType workType = JaldaToService.getInstance().getSelectedWorkType();
        // With no selected work type, duration and work type id stay 0.
        if (workType != null) {
            duration = workType.getDuration();
            workTypeId = workType.getId();
        }
        priority = carsForOrderBundle.getPriority();

        startTime = convertTimeToIso8601(uncreatedOrder);
        vehicles = initTransportItemGroups(carsForOrderBundle);

        addresses = new ArrayList<>();
        addresses.addAll(initDestinations(uncreatedOrder));
    }

    private List<AddressAfterCreating> initDestinations(UncreatedOrder uncreatedOrder) {
        List<AddressBeforeCreating> addressesBeforeCreating = uncreatedOrder.getAddresses();
        List<AddressAfterCreating> destinations = new ArrayList<>();

        // Null addresses are skipped, and for the rest the point of interest is cleared on the
        // order's own address objects, so this constructor changes the passed order.
        for (AddressBeforeCreating item : addressesBeforeCreating) {
            if (item == null) {
                continue;
            }

            item.setPoi(null);
            destinations.add(new AddressAfterCreating(item, true));
        }

        return destinations;
    }

    /**
     * Parses the order time, given as fourteen digits yyyyMMddHHmmss, into a Calendar and formats
     * it as ISO 8601 with the TimeProvider zone. If the text does not match the pattern, the
     * calendar keeps the current moment and that moment is sent instead.
     */
    public static String convertTimeToIso8601(UncreatedOrder uncreatedOrder) {
        // время заказа в виде yyyyMMddHHmmss
        String formatter = TimeProvider.getInstance().getFormattedTime(uncreatedOrder, false);

        Pattern pattern = Pattern.compile("^(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})$");
        Matcher matcher = pattern.matcher(formatter);

        Calendar calendar = Calendar.getInstance();
        TaxophoneTimeZone timeZone = TimeProvider.getInstance().getTimeZone();
        if (matcher.matches() && matcher.groupCount() == 6) {
            calendar.set(Calendar.YEAR, Integer.parseInt(matcher.group(1)));
            // Calendar months count from zero, so the digits 03 become month index 2.
            calendar.set(Calendar.MONTH, Integer.parseInt(matcher.group(2)) - 1);
            calendar.set(Calendar.DATE, Integer.parseInt(matcher.group(3)));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(4)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(matcher.group(5)));
            calendar.set(Calendar.SECOND, Integer.parseInt(matcher.group(6)));
        }

        return DateUtils2.formatIso8601(calendar.getTime(), timeZone);
    }

    private List<RequestedGroupForCreateBundle> initTransportItemGroups(CarsForOrderBundle carsForOrder) {
        List<RequestedGroupForCreateBundle> groups = new ArrayList<>();
        List<TransportItem> transportItems = carsForOrder.getTransportItems();
        // An empty item list yields null vehicles rather than an empty list, and the time zone
        // check below is then never reached.
        if (transportItems.isEmpty()) {
            return null;
        }

        TaxophoneTimeZone timeZone = TimeProvider.getInstance().getTimeZone();
        // When items exist but no time zone is known, this throws IllegalStateException and
        // construction of the whole request fails.
        if (timeZone == null) {
            throw new IllegalStateException("required parameter not exists");
        }

        for (TransportItem item : transportItems) {
            // Items without a crew type are skipped; crewInfo is dereferenced below, so every
            // remaining item must have it.
            if (item == null || item.crewType == null) {
                continue;
            }

            String startTime = item.startTime != null ? DateUtils2.formatIso8601(item.startTime, timeZone) : NULL_VALUE;
            String finishTime = item.finishTime != null ? DateUtils2.formatIso8601(item.finishTime, timeZone) : NULL_VALUE;

            // The crew type id fills the inherited crew_group_id field, next to the car, driver
            // and crew ids from the item's crew info.
            groups.add(new RequestedGroupForCreateBundle(item.crewType.getCrewTypeId(),
                    startTime,
                    finishTime,
                    item.crewInfo.getCarId(),
                    item.crewInfo.getDriverId(),
                    item.crewInfo.getId()));
        }

        return groups;
    }
}
