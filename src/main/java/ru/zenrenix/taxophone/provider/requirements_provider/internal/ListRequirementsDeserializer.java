/*
 * Turns a server reply holding a timestamp and a data.crew_props array into a ListRequirements.
 * deserialize pulls out the timestamp and the array. parseRequirements maps each array entry to a
 * Requirement with a plain Gson instance, then reads the entry's value.default_value itself and
 * stores it as both the current and the default value, in the type each value kind expects. A
 * default_value sent as a bare primitive is first wrapped into an object with num_value, str_value
 * or bool_value, so one switch handles both shapes. Entries with no value type, no default_value
 * or an unhandled value type are left out of the result.
 */
package ru.zenrenix.taxophone.provider.requirements_provider.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.logging.Logger2;
import ru.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class ListRequirementsDeserializer implements JsonDeserializer<ListRequirements> {
    /**
     * Returns an empty list for a null or empty array, never null; after a caught parse failure it
     * returns whatever was collected before the failing entry.
     */
    private List<Requirement> parseRequirements(JsonArray jsonRequirements) {
        List<Requirement> listRequirements = new ArrayList<>();

        if (jsonRequirements == null || jsonRequirements.size() <= 0) {
            return listRequirements;
        }

        try {
            // Requirement fields are filled by reflection through this instance, not through the
            // deserialization context; final, transient and static fields are not read from JSON.
            final Gson gson = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();

            final Type typeRequirement = new TypeToken<Requirement>(){}.getType();

            for (final JsonElement jsonRequirement : jsonRequirements) {
                // JSON null entries are skipped, so the result never holds null elements from
                // them.
                if (jsonRequirement == null || jsonRequirement.isJsonNull()) {
                    continue;
                }

                final Requirement requirement = gson.fromJson(jsonRequirement, typeRequirement);
                // The value type decides both how a primitive default is wrapped and how the
                // default is read below; a null type drops the entry.
                final Requirement.ValueType valueType = requirement.getValue().getValueType();

                JsonObject jsonDefaultValue = null;
                try {
                    // JsonObject.getAsJsonObject casts the member, so a primitive default_value
                    // raises ClassCastException and goes to the wrapping branch, while a missing
                    // default_value yields null and the entry is dropped at the check below.
                    jsonDefaultValue = jsonRequirement.getAsJsonObject().getAsJsonObject("value").getAsJsonObject("default_value");
                }
                catch (ClassCastException ex) {
                    if (valueType == null) {
                        continue;
                    }
                    // default_value came as a primitive: wrap it into an object with the typed field
                    switch (valueType) {
                        // Numbers, number lists and both date kinds share num_value as a double;
                        // the date kinds are read back with getAsLong later, so 1700.0 becomes
                        // 1700.
                        case NUM:
                        case NUM_LIST:
                        case DATE:
                        case DATE_TIME:
                            jsonDefaultValue = new JsonObject();
                            jsonDefaultValue.addProperty("num_value", jsonRequirement.getAsJsonObject().getAsJsonObject("value").getAsJsonPrimitive("default_value").getAsDouble());
                            break;
                        case STR:
                            jsonDefaultValue = new JsonObject();
                            jsonDefaultValue.addProperty("str_value", jsonRequirement.getAsJsonObject().getAsJsonObject("value").getAsJsonPrimitive("default_value").getAsString());
                            break;
                        case BOOL:
                            jsonDefaultValue = new JsonObject();
                            jsonDefaultValue.addProperty("bool_value", jsonRequirement.getAsJsonObject().getAsJsonObject("value").getAsJsonPrimitive("default_value").getAsBoolean());
                            break;
                        // An enum default arrives as the option's name and is replaced by that
                        // option's numeric value, e.g. default "b" with options a=0 and b=1 gives
                        // num_value 1; with no match the object stays empty, no default is set,
                        // but the entry is still kept.
                        case ENUM:
                            final String valueFromServer = jsonRequirement.getAsJsonObject().getAsJsonObject("value").getAsJsonPrimitive("default_value").getAsString();
                            jsonDefaultValue = new JsonObject();
                            List<Requirement.EnumValue> typeEnumValues = requirement.getValue().getTypeEnumValues();
                            if (typeEnumValues != null && !typeEnumValues.isEmpty()) {
                                for (Requirement.EnumValue enumValue : typeEnumValues) {
                                    if (enumValue.getName().equals(valueFromServer)) {
                                        jsonDefaultValue.addProperty("num_value", enumValue.value);
                                        break;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Both the original and the wrapped shape arrive here as an object; entries
                // without one are never added.
                if (valueType == null || jsonDefaultValue == null || !jsonDefaultValue.isJsonObject()) {
                    continue;
                }

                switch (valueType) {
                    case NUM:
                        // Decimal values keep the double; otherwise getAsLong truncates, so 2.7 is
                        // stored as 2.
                        if (requirement.getValue().isDecimalValue()) {
                            JsonElement jsonCurrentValue = jsonDefaultValue.get("num_value");
                            if (jsonCurrentValue == null) {
                                break;
                            }

                            requirement.getValue().setCurrentValue(jsonCurrentValue.getAsDouble());
                            requirement.getValue().setDefaultValue(jsonCurrentValue.getAsDouble());
                        } else {
                            JsonElement jsonCurrentValue = jsonDefaultValue.get("num_value");
                            if (jsonCurrentValue == null) {
                                break;
                            }

                            requirement.getValue().setCurrentValue(jsonCurrentValue.getAsLong());
                            requirement.getValue().setDefaultValue(jsonCurrentValue.getAsLong());
                        }
                        break;
                    case NUM_LIST:
                        List<Double> listNumListValues = requirement.getValue().getTypeNumListValues();

                        JsonElement jsonNumListDefaultValue = jsonDefaultValue.get("num_value");
                        if (jsonNumListDefaultValue == null) {
                            break;
                        }

                        double numListDefaultValue = jsonNumListDefaultValue.getAsDouble();
                        // A number-list default is set only when it is one of the allowed values:
                        // with allowed [1.0, 2.5], default 2.5 is set while 3 is ignored, and the
                        // requirement is added either way.
                        if (listNumListValues != null && !listNumListValues.isEmpty() && listNumListValues.contains(numListDefaultValue)) {
                            requirement.getValue().setCurrentValue(numListDefaultValue);
                            requirement.getValue().setDefaultValue(numListDefaultValue);
                        }
                        break;
                    case ENUM:
                        JsonElement jsonEnumValue = jsonDefaultValue.get("num_value");
                        if (jsonEnumValue == null) {
                            break;
                        }

                        // num_value is used as a position in the string values, so with strings
                        // ["x", "y"] and num_value 1 both values become "y"; a position at or past
                        // the end leaves them unset.
                        int index = jsonEnumValue.getAsInt();
                        List<String> listEnumValues = requirement.getValue().getTypeStrListValues();
                        if (listEnumValues != null && !listEnumValues.isEmpty()) {
                            if (index < listEnumValues.size()) {
                                requirement.getValue().setCurrentValue(listEnumValues.get(index));
                                requirement.getValue().setDefaultValue(listEnumValues.get(index));
                            }
                        }
                        break;
                    case STR:
                        JsonElement jsonStringDefaultValue = jsonDefaultValue.get("str_value");
                        if (jsonStringDefaultValue == null) {
                            break;
                        }

                        requirement.getValue().setCurrentValue(jsonStringDefaultValue.getAsString());
                        requirement.getValue().setDefaultValue(jsonStringDefaultValue.getAsString());
                        break;
                    case BOOL:
                        JsonElement jsonBoolDefaultValue = jsonDefaultValue.get("bool_value");
                        requirement.getValue().setCurrentValue(jsonBoolDefaultValue.getAsBoolean());
                        requirement.getValue().setDefaultValue(jsonBoolDefaultValue.getAsBoolean());
                        break;
                    case DATE:
                    case DATE_TIME:
                        JsonElement jsonDateDefaultValue = jsonDefaultValue.get("num_value");
                        if (jsonDateDefaultValue != null) {
                            requirement.getValue().setCurrentValue(jsonDateDefaultValue.getAsLong());
                            requirement.getValue().setDefaultValue(jsonDateDefaultValue.getAsLong());
                        }

                        // The seconds flag comes from the raw value object, not from
                        // default_value, and is applied only when present.
                        JsonPrimitive jsonDateTimeUseSeconds = jsonRequirement.getAsJsonObject().getAsJsonObject("value").getAsJsonPrimitive("type_date_time_use_seconds");
                        if (jsonDateTimeUseSeconds != null) {
                            requirement.getValue().setUseSecondsForDateTime(jsonDateTimeUseSeconds.getAsBoolean());
                        }
                        break;
                    // Value types not listed are skipped, whereas every break above falls through
                    // to adding the requirement.
                    default:
                        continue;
                }

                listRequirements.add(requirement);
            }
        }
        catch (JsonParseException | NullPointerException ex) {
            // Only parse and null-pointer failures are caught; either ends the whole loop, so
            // entries after the failing one are not parsed and the partly filled list is returned.
            Logger2.getInstance().logException(ex);
        }

        return listRequirements;
    }

    @Override
    public ListRequirements deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jsonElements = json.getAsJsonObject();
        // A missing timestamp is stored as -1.
        long timestamp = jsonElements.get("timestamp") != null ? jsonElements.get("timestamp").getAsLong() : -1;
        // get returns null for a missing member, so without data or crew_props this chain throws
        // instead of yielding an empty list.
        JsonArray jsonRequirements = jsonElements
            .get("data").getAsJsonObject()
            .get("crew_props").getAsJsonArray();

        ListRequirements listRequirements = new ListRequirements();
        listRequirements.setTimestamp(timestamp);
        listRequirements.setRequirements(parseRequirements(jsonRequirements));
        return listRequirements;
    }
}
