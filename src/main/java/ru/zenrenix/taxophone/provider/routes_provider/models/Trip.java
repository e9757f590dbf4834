/*
 * Gson model for one trip: the days of the week and the work-calendar day types it applies to, and
 * the RoutePoint sequences of its direct and back ways. Getters return the stored arrays
 * themselves, so a change made through one is seen by every holder of this Trip.
 */
package ru.zenrenix.taxophone.provider.routes_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class Trip {

    @SerializedName("days_of_week")
    private final int[] daysOfWeek;

    @SerializedName("work_day_types")
    private final DayType[] workDayTypes;

    @SerializedName("direct_way")
    private final RoutePoint[] directWay;

    @SerializedName("back_way")
    private final RoutePoint[] backWay;

    public Trip(int[] daysOfWeek, DayType[] workDayTypes, RoutePoint[] directWay, RoutePoint[] backWay) {
        this.daysOfWeek = daysOfWeek;
        this.workDayTypes = workDayTypes;
        this.directWay = directWay;
        this.backWay = backWay;
    }

    public RoutePoint[] getBackWay() {
        return backWay;
    }

    public int[] getDaysOfWeek() {
        return daysOfWeek;
    }

    public RoutePoint[] getDirectWay() {
        return directWay;
    }

    public DayType[] getWorkDayTypes() {
        return workDayTypes;
    }
}
