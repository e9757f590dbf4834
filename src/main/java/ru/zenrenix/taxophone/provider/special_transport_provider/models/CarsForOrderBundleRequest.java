/*
 * Holds the body of the request that asks the server which vehicles can serve an order bundle,
 * serialized by Gson under the names in its annotations. The constructor stores its arguments as
 * given, except requirements. It converts those into RequestRequirement entries and puts each
 * value into one of three typed slots according to its value type.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

@Keep
public class CarsForOrderBundleRequest {
    @SerializedName("order_bundle_type_id")
    private int workTypeId;

    /**
     * ISO 8601 дата с указанием смещения временной зоны.
     */
    @SerializedName("start_time_iso8601")
    private String startTime;

    /**
     * Длительность работ.
     */
    @SerializedName("duration")
    private int duration;

    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;

    @SerializedName("vehicles")
    private List<RequestedGroup> vehicles;

    @SerializedName("client_id")
    private Integer clientId;

    @SerializedName("requirements")
    private List<RequestRequirement> requirements;

    /**
     * selectedWorkTypeId is sent as order_bundle_type_id; addresses and vehicles are stored
     * without copying.
     */
    public CarsForOrderBundleRequest(int selectedWorkTypeId, String startTime, int duration, List<AddressAfterCreating> addresses, List<RequestedGroup> vehicles, Integer clientId, List<Requirement> requirements) {
        this.workTypeId = selectedWorkTypeId;
        this.startTime = startTime;
        this.duration = duration;
        this.addresses = addresses;
        this.vehicles = vehicles;
        this.clientId = clientId;
        this.requirements = initRequirementsList(requirements);
    }

    private List<RequestRequirement> initRequirementsList(List<Requirement> reqList) {
        // A null or empty list yields null rather than an empty list.
        if (reqList == null || reqList.isEmpty()) {
            return null;
        }

        List<RequestRequirement> list = new ArrayList<>();
        for (Requirement req : reqList) {
            // Entries lacking a requirement, a value or a value type are skipped, so the result
            // can be shorter than the input.
            if (req == null) {
                continue;
            }

            Requirement.Value value = req.getValue();
            if (value == null) {
                continue;
            }

            Requirement.ValueType valueType = value.getValueType();
            if (valueType == null) {
                continue;
            }

            RequestRequirement requestRequirement = new RequestRequirement();
            requestRequirement.id = req.getRequirementId();

            // At most one of the three value slots is set per entry and the others stay null. A
            // value type with no case here still produces an entry that carries only the id.
            switch (valueType) {
                case STR:
                    requestRequirement.stringValue = value.getStringValue();
                    break;
                case NUM:
                    requestRequirement.numberValue = value.getCurrentValue();
                    break;
                case ENUM:
                    requestRequirement.numberValue = value.getValueByName();
                    break;
                case BOOL:
                    requestRequirement.booleanValue = value.getBooleanValue();
                    break;
                case DATE:
                // Dates and date-times both go into num_value as their timestamp.
                case DATE_TIME:
                    requestRequirement.numberValue = value.getTimeStampValue();
                    break;
                case NUM_LIST:
                    // The current number wins, and otherwise the first listed value is used.
                    // Example: a null current value with list values [5.0, 7.0] gives num_value
                    // 5.0. A null or empty list leaves num_value null.
                    if (value.getCurrentValue() != null) {
                        requestRequirement.numberValue = value.getCurrentValue();
                    } else {
                        List<Double> listValues = value.getTypeNumListValues();
                        if (listValues != null && !listValues.isEmpty()) {
                            requestRequirement.numberValue = listValues.get(0);
                        }
                    }
                    break;
            }

            list.add(requestRequirement);
        }

        return list;
    }

    /**
     * One requirement in the request; its value fields are typed Object so each holds whatever the
     * matching Requirement.Value getter returns.
     */
    @Keep
    public static class RequestRequirement {
        @SerializedName("id")
        long id;
        @SerializedName("str_value")
        Object stringValue;
        @SerializedName("num_value")
        Object numberValue;
        @SerializedName("bool_value")
        Object booleanValue;
    }
}
