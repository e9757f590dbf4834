/*
 * Gson model of one order inside a bundle. The state string read from the server drives both the
 * status text from getStatusString and the finished, cancelled and completed checks. setState lets
 * the app change it locally so those checks follow. The track is kept out of JSON and set by
 * callers through setTrack. A duration above 0 marks an order that carries its own working time.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

/**
 * One order (one vehicle's work) of a special transport bundle, as getOrdersByBundle gives it.
 */
@Keep
public class JaldaToOrder {

    @SerializedName("id")
    private long id;

    @SerializedName("state")
    private String state;

    /**
     * Kept as the string the server sent; it is never parsed here.
     */
    @SerializedName("source_time")
    private String sourceTime;

    /**
     * 0 when the server sends none, which hasIndividualDuration reads as "uses the bundle's
     * duration".
     */
    @SerializedName("duration")
    private int duration;

    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;

    @SerializedName("crew_info")
    private CrewInfo crewInfo;

    @SerializedName("driver_phone")
    private String driverPhone;

    /**
     * Transient, so Gson neither reads nor writes it; it stays null until setTrack is called.
     */
    private transient MapGeoPosition[] track;

    /**
     * The text shown for a work state; an unknown or missing state reads as a new order.
     */
    public static String getStatusString(String state) {
        int res = R.string.special_transport_work_status_new;
        // The null check is needed because a switch on a null String throws NullPointerException.
        if (state != null) {
            // Matching is exact and case-sensitive, so "Finished" would show the new-order text.
            switch (state) {
                case "car_assigned":
                    res = R.string.special_transport_work_status_assigned;
                    break;
                case "crew_at_place":
                    res = R.string.special_transport_work_status_at_place;
                    break;
                case "client_inside":
                    res = R.string.special_transport_work_status_client_inside;
                    break;
                case "finished":
                    res = R.string.special_transport_work_status_client_finished;
                    break;
                case "aborted":
                    res = R.string.special_transport_work_status_client_aborted;
                    break;
                default:
                    break;
            }
        }
        // Resolved through the application instance, so the text follows the app's current
        // resources.
        return TaxophoneApplication.instance().getString(res);
    }

    public long getId() {
        return id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * An order of the bundle may work for its own duration instead of the bundle's.
     */
    public boolean hasIndividualDuration() {
        // For example, duration 0 gives false and 4 gives true; a negative value also counts as no
        // individual duration.
        return duration > 0;
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public CrewInfo getCrewInfo() {
        return crewInfo;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public MapGeoPosition[] getTrack() {
        return track;
    }

    public void setTrack(MapGeoPosition[] track) {
        this.track = track;
    }

    public boolean isOrderFinished() {
        // Compared with the constant first, so a null state gives false instead of throwing.
        return "finished".equals(state);
    }

    public boolean isOrderCanceled() {
        return "aborted".equals(state);
    }

    /**
     * Completed is either finished or aborted: nothing more happens to the order.
     */
    public boolean isOrderCompleted() {
        return isOrderFinished() || isOrderCanceled();
    }
}
