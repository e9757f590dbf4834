/*
 * Parsed and cached form of the day-type list. It holds BaseWrapper's fields, including the
 * version that LocalParser reads, plus the day_types array mapped to a List of DayType.
 */
package ru.zenrenix.taxophone.provider.routes_provider.models.wrappers;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.provider.routes_provider.models.DayType;

@Keep
public final class DayTypeWrapper extends BaseWrapper {

    @SerializedName("day_types")
    private final List<DayType> dayTypes;

    public DayTypeWrapper(List<DayType> dayTypes) {
        this.dayTypes = dayTypes;
    }

    public List<DayType> getDayTypes() {
        return dayTypes;
    }
}
