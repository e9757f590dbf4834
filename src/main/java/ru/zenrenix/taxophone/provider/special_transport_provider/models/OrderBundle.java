/*
 * Represents a created order bundle, filled either by Gson from server JSON or from an order
 * bundle history item. Lists use it through its getters, its state text and
 * OrderBundlesComparatorByDateTime. Identity is the id alone, so two bundles with the same id are
 * equal even when their contents differ. The state text comes from a table of localized strings
 * loaded with the class.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.RenviLorItem;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

@Keep
public class OrderBundle {
    /**
     * Indexed by State ordinal, so its order must match NEW, CONFIRMED, COMPLETED; a state without
     * a string here makes getStateDesc throw ArrayIndexOutOfBoundsException. The strings are read
     * from the application instance when the class loads.
     */
    private static final String[] STATE_DESC = new String[]{
            TaxophoneApplication.instance().getString(R.string.special_transport_list_state_new),
            TaxophoneApplication.instance().getString(R.string.special_transport_list_state_confirmed),
            TaxophoneApplication.instance().getString(R.string.special_transport_list_state_completed)};
    @SerializedName("id")
    private long id;
    @SerializedName("comment")
    private String comment;
    @SerializedName("order_bundle_type_id")
    private int typeId;
    @SerializedName("start_time_iso8601")
    private String startTime;
    @SerializedName("duration")
    private int duration;
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;
    @SerializedName("state")
    private State state;
    private List<Requirement> requirements;
    private TaxophoneTimeZone departureTimezone;

    /**
     * Создаёт заказ-пакет из элемента истории заказов-пакетов.
     *
     * @param orderBundleHistory - элемент истории заказов-пакетов.
     */
    public OrderBundle(RenviLorItem orderBundleHistory) {
        // A null history item leaves an empty bundle with id 0, which equals any other bundle with
        // id 0.
        if (orderBundleHistory == null) {
            return;
        }

        // Comment and state are not taken from the history item, so a bundle built here has a null
        // state, an empty state description and isNew false.
        this.id = orderBundleHistory.getId();
        if (orderBundleHistory.getOrderBundleType() != null) {
            this.typeId = orderBundleHistory.getOrderBundleType().getId();
        }
        this.startTime = orderBundleHistory.getStartTimeIso8601Str();
        this.duration = orderBundleHistory.getDuration();

        // The single history address becomes a one-element list; without it addresses stays null.
        if (orderBundleHistory.getAddress() != null) {
            addresses = new ArrayList<>();
            addresses.add(orderBundleHistory.getAddress());
        }

        this.departureTimezone = orderBundleHistory.getDepartureTimezone();

        // Adding or removing entries here does not change the history item's list, but the
        // requirement objects themselves are shared.
        if (orderBundleHistory.getRequirements() != null) {
            this.requirements = new ArrayList<>(orderBundleHistory.getRequirements());
        }
    }

    /**
     * Leaves every field at its default for the setters to fill.
     */
    public OrderBundle() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        OrderBundle that = (OrderBundle) o;
        // Only the id is compared, matching hashCode, so sets and list lookups find bundles by id.
        return id == that.id;
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public String getComment() {
        return comment;
    }

    public TaxophoneTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    public int getDuration() {
        return duration;
    }

    public long getId() {
        return id;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public String getStartTime() {
        return startTime;
    }

    public State getState() {
        return state;
    }

    public String getStateDesc() {
        // A null state gives an empty string instead of an error.
        if (state != null) {
            return STATE_DESC[state.ordinal()];
        } else {
            return "";
        }
    }

    public int getTypeId() {
        return typeId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    public boolean isNew() {
        // A missing state counts as not new.
        return state != null && state == State.NEW;
    }

    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDepartureTimezone(TaxophoneTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    @Keep
    public enum State {
        /**
         * Gson maps the lowercase JSON values to these constants, and their order is what
         * STATE_DESC relies on.
         */
        @SerializedName("new") NEW,
        @SerializedName("confirmed") CONFIRMED,
        @SerializedName("completed") COMPLETED
    }
}
