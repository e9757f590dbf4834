/*
 * Maps one order's state reply onto fields through Gson's SerializedName keys and exposes them by
 * getters; apart from one list-to-array conversion there is no logic. Primitive fields read 0 or
 * false when a key is absent, and boxed and object fields read null. Fields with initializers keep
 * those values when their key is absent, because Gson builds the object through its no-argument
 * constructor. A few setters let callers replace the time zone and tm_key after parsing. The
 * driven route, which the reply does not carry, is attached afterwards through setOrderTrack.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewTracksResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

/**
 * The state of one order as the server reports it (data of getOrderState, an element of
 * data.orders of getOrdersState). Times are yyyyMMddHHmmss in the order's time zone.
 */
@Keep
public class OrderForStateResponse {

    /** Whose order it is in a family account. */
    public enum Ownership {
        /**
         * A value other than these three reads as null, as Gson does for unknown enum names.
         */
        @SerializedName("normal") NORMAL,
        @SerializedName("family_owner") FAMILY_OWNER,
        @SerializedName("family_member") FAMILY_MEMBER
    }

    /**
     * 0 when the reply has no order_id.
     */
    @SerializedName("order_id")
    private long orderId;
    @SerializedName("state")
    private String state;
    @SerializedName("create_time")
    private String createTime;
    @SerializedName("source_time")
    private String sourceTime;
    @SerializedName("source_time_iso8601")
    private String sourceTimeIso8601;
    @SerializedName("finish_time")
    private String finishTime;
    /**
     * is_prior and is_really_prior are separate flags from the server, and the class does not
     * derive one from the other.
     */
    @SerializedName("is_prior")
    private boolean prior;
    @SerializedName("is_really_prior")
    private boolean reallyPrior;
    @SerializedName("prior_to_current_before_minutes")
    private int priorToCurrentBeforeMinutes;
    @SerializedName("source_time_calculated_by_route")
    private boolean sourceTimeCalculatedByRoute;
    @SerializedName("timezone")
    private TaxophoneTimeZone departureTimezone;
    /**
     * Defaults to true, so a reply that lacks is_taxophone_order is read as true.
     */
    @SerializedName("is_taxophone_order")
    private boolean taxophoneOrder = true;
    /**
     * Read from the tm_key key; setVtmKey can overwrite it after parsing.
     */
    @SerializedName("tm_key")
    private String vtmKey;
    @SerializedName("comment")
    private String comment;
    @SerializedName("abort_reason")
    private String abortReason;
    /**
     * Null, not empty, when the reply has no addresses, so callers must check before iterating.
     * The same holds for the other lists below.
     */
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;
    /**
     * A primitive, so a missing crew_group reads as 0 rather than null.
     */
    @SerializedName("crew_group")
    private int crewGroup;
    /**
     * Null when the reply has no crew_info.
     */
    @SerializedName("crew_info")
    private CrewInfo crewInfo;
    @SerializedName("crew_tracks")
    private CrewTracksResponse crewTracks;
    @SerializedName("flight_number")
    private String flightNumber;
    @SerializedName("feedback")
    private Feedback feedback;
    /**
     * Read from attribute_values, the same key Feedback uses for its answers, but here each
     * element is a RequirementState.
     */
    @SerializedName("attribute_values")
    private List<RequirementState> requirements;
    @SerializedName("client_id")
    private int clientId;
    @SerializedName("client_name")
    private String clientName;
    @SerializedName("client_type")
    private String clientType;
    @SerializedName("phone_to_dial")
    private String phoneToDial;
    @SerializedName("passenger")
    private String passenger;
    @SerializedName("customer")
    private String customer;
    /**
     * Boxed, unlike clientId, so a missing employee_id stays null and can be told apart from 0.
     */
    @SerializedName("employee_id")
    private Integer employeeId;
    @SerializedName("employee_name")
    private String employeeName;
    @SerializedName("order_ownership")
    private Ownership orderOwnership;
    @SerializedName("orders_count")
    private int ordersCount;
    @SerializedName("is_prize")
    private boolean prize;
    @SerializedName("unread_messages_count")
    private int unreadMessagesCount;
    /**
     * A long, so message ids beyond the int range read without loss.
     */
    @SerializedName("max_driver_read_message_id")
    private long maxDriverReadMessageId;
    @SerializedName("can_chat")
    private boolean canChat;
    /**
     * Starts as an empty BillForState, so getBill returns an object with zero sums when the reply
     * has no bill key.
     */
    @SerializedName("bill")
    private BillForState bill = new BillForState();
    /**
     * Null when the order has no auto_payment block; unlike bill, it has no default.
     */
    @SerializedName("auto_payment")
    private AutoPaymentForState autoPayment;
    @SerializedName("use_penalty")
    private boolean usePenalty;
    @SerializedName("is_auction")
    private boolean auction;
    @SerializedName("auction_drivers")
    private List<CrewInfo> auctionDrivers;
    @SerializedName("free_waiting_time")
    private int freeWaitingTime;
    @SerializedName("waiting_minute_cost")
    private double waitingMinuteCost;
    /**
     * Kept as the raw string; nothing here parses it.
     */
    @SerializedName("waiting_start_time")
    private String waitingStartTime;
    @SerializedName("fiscal_operations")
    private List<FiscalOperation> fiscalOperations;
    /**
     * release_point and the two route lists arrive as ready map positions, and they are kept apart
     * from the driven route held in the transient field below.
     */
    @SerializedName("release_point")
    private MapGeoPosition releasePoint;
    @SerializedName("route_to_release_point")
    private List<MapGeoPosition> routeToReleasePoint;
    @SerializedName("route_to_source_address")
    private List<MapGeoPosition> routeToSourceAddress;

    /** The route the order has driven, fetched separately (fetchOrderRoute). */
    private transient MapGeoPosition[] route;

    public long getOrderId() {
        return orderId;
    }

    public String getState() {
        return state;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public String getSourceTimeIso8601() {
        return sourceTimeIso8601;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public boolean isPrior() {
        return prior;
    }

    public boolean isReallyPrior() {
        return reallyPrior;
    }

    public int getPriorToCurrentBeforeMinutes() {
        return priorToCurrentBeforeMinutes;
    }

    public boolean isSourceTimeCalculatedByRoute() {
        return sourceTimeCalculatedByRoute;
    }

    public TaxophoneTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    /**
     * Replaces the zone read from the reply; the time strings are not rewritten to match.
     */
    public void setDepartureTimezone(TaxophoneTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }

    public boolean isTaxophoneOrder() {
        return taxophoneOrder;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    public void setVtmKey(String vtmKey) {
        this.vtmKey = vtmKey;
    }

    public String getComment() {
        return comment;
    }

    public String getAbortReason() {
        return abortReason;
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public int getCrewGroup() {
        return crewGroup;
    }

    public CrewInfo getCrewInfo() {
        return crewInfo;
    }

    public CrewTracksResponse getCrewTracks() {
        return crewTracks;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public List<RequirementState> getRequirements() {
        return requirements;
    }

    public int getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientType() {
        return clientType;
    }

    public String getPhoneToDial() {
        return phoneToDial;
    }

    public String getPassenger() {
        return passenger;
    }

    public String getCustomer() {
        return customer;
    }

    public Integer getEmployeeId() {
        return employeeId;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public Ownership getOrderOwnership() {
        return orderOwnership;
    }

    public int getOrdersCount() {
        return ordersCount;
    }

    public boolean isPrize() {
        return prize;
    }

    public int getUnreadMessagesCount() {
        return unreadMessagesCount;
    }

    public long getMaxDriverReadMessageId() {
        return maxDriverReadMessageId;
    }

    public boolean isCanChat() {
        return canChat;
    }

    public BillForState getBill() {
        return bill;
    }

    public AutoPaymentForState getAutoPayment() {
        return autoPayment;
    }

    public boolean isUsePenalty() {
        return usePenalty;
    }

    public boolean isAuction() {
        return auction;
    }

    public List<CrewInfo> getAuctionDrivers() {
        return auctionDrivers;
    }

    public int getFreeWaitingTime() {
        return freeWaitingTime;
    }

    public double getWaitingMinuteCost() {
        return waitingMinuteCost;
    }

    public String getWaitingStartTime() {
        return waitingStartTime;
    }

    public List<FiscalOperation> getFiscalOperations() {
        return fiscalOperations;
    }

    public MapGeoPosition getReleasePoint() {
        return releasePoint;
    }

    public List<MapGeoPosition> getRouteToReleasePoint() {
        return routeToReleasePoint;
    }

    public List<MapGeoPosition> getRouteToSourceAddress() {
        return routeToSourceAddress;
    }

    /**
     * Null until setOrderTrack is called with a list, and null again after it is called with null.
     */
    public MapGeoPosition[] getRoute() {
        return route;
    }

    /**
     * Copies the list's elements into a new array, so later changes to the caller's list do not
     * reach route, though the MapGeoPosition objects themselves are shared. An empty list gives an
     * empty array, not null.
     */
    public void setOrderTrack(List<MapGeoPosition> track) {
        this.route = track != null ? track.toArray(new MapGeoPosition[0]) : null;
    }
}
