/*
 * Day-type entry that Gson fills from JSON, mapping work_calendar_day_type_id to typeId and
 * keeping name as is.
 */
package ru.zenrenix.taxophone.provider.routes_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class DayType {

    @SerializedName("work_calendar_day_type_id")
    private int typeId;

    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }

    public int getTypeId() {
        return typeId;
    }
}
