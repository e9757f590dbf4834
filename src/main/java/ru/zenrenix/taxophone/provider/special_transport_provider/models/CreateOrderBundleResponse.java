/*
 * Maps the server answer to bundle creation, whose payload sits in a nested data object, and
 * exposes the new bundle id, nearest available time and vehicles.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@Keep
public class CreateOrderBundleResponse extends ResponseBase {
    @SerializedName("data")
    private Data data;

    /**
     * Every getter reads through data, so a response without a data object makes them throw
     * NullPointerException.
     */
    public String getNearestAvailableTime() {
        return data.nearestAvailableTime;
    }

    public int getOrderBundleId() {
        return data.orderBundleId;
    }

    public List<VehicleItem> getVehicles() {
        return data.vehicles;
    }

    @Keep
    private static class Data {
        @SerializedName("nearest_available_time_iso8601")
        private String nearestAvailableTime;

        @SerializedName("order_bundle_id")
        private int orderBundleId;

        @SerializedName("vehicles")
        List<VehicleItem> vehicles = new ArrayList<>();
    }
}
