/*
 * Holds one already-created taxi order as the client sees it, built from a server order-state
 * response and then extended on the device with refused crews, route polylines, a release point,
 * corrected and specified locations and finish-order answers. Most behaviour hangs off the state
 * string: instance predicates and the static state lists compare it against the ORDER_STATE_*
 * values. Time fields arrive as compact yyyyMMddHHmmss strings. They are parsed, shifted through
 * TimeProvider, and then either formatted for display or compared with the current time. compareTo
 * orders a list of orders: non-prior orders come first, then orders are ranked by the relevant
 * timestamp.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.location.Location;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.Keep;

import app.format.DateUtils2;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.logging.Logger2;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.application_provider.models.ApiVersion;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewTracksResponse;
import ru.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.FiscalOperation;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

import startup.InitialDataLoader;

import ordertime.TimeProvider;

import clientinfo.ClientInfoManager;

/**
 * Kept by the annotation so the class survives shrinking. It implements Order for shared order
 * handling and Comparable so order lists can be sorted with compareTo.
 */
@Keep
public class CreatedOrder implements Order, Comparable<CreatedOrder>
{
    /**
     * Pickup is always the first element of addresses and the destination is the last. Anything
     * between them is a stop, which is exactly the range getStopsAddress walks.
     */
    public static final int DEPARTURE_ADDRESS_INDEX = 0;
    /**
     * Sentinel for an order with no employee. The constructor only overwrites it when the response
     * carries an employee id, and isOrderOwner relies on this default.
     */
    public static final int EMPLOYEE_NOT_EXISTS = -1;
    /**
     * Contains a line break, so getSourceTimeInPrettyFormat returns the date on one line and the
     * time on the next.
     */
    public static final String DATE_TIME_DIVIDER = ", \n";
    public static final int ORDER_NOT_FOUND_ERROR_CODE = 104;

    /**
     * Wire values of the state field. The predicates below compare them with equals, while
     * getAssignedCrew, getSuggestedCrew and needToShowCrewOnNewState compare case-insensitively.
     */
    public static final String ORDER_STATE_NEW = "new";
    public static final String ORDER_STATE_WAITING_CONFIRM = "waiting_confirm";
    public static final String ORDER_STATE_CREW_IN_QUEUE = "in_queue";
    public static final String ORDER_STATE_CREW_ASSIGNED = "crew_assigned";
    public static final String ORDER_STATE_MOVING_TO_SOURCE = "moving_to_source_address";
    public static final String ORDER_STATE_PAY_TYPE_DEFINED = "pay_type_defined";
    public static final String ORDER_STATE_FINISHED = "finished";
    public static final String ORDER_STATE_ABORTED = "aborted";
    public static final String ORDER_STATE_DRIVER_REFUSED = "driver_refused";
    public static final String ORDER_STATE_CREW_AT_PLACE = "crew_at_place";
    public static final String ORDER_STATE_CALC_COMPLETED = "calc_completed";
    public static final String ORDER_STATE_CLIENT_INSIDE = "client_inside";
    public static final String ORDER_STATE_WAITING_HOLD = "waiting_hold";

    private long                                             orderId;
    /**
     * Set from the same response source time as sourceTime, and no setter for it exists here.
     * getTimeLeftBeforeArrival and isTimeLeftBeforeArrivalLessThenMinute count down to it.
     */
    private String                                           timeThatDriverSetAsArrival;
    /**
     * Compact yyyyMMddHHmmss string. compareTo uses it to rank non-prior orders.
     */
    private String                                           createTime;
    /**
     * Compact yyyyMMddHHmmss string. It is parsed by compareTo, getSourceTimeInPrettyFormat,
     * isPriorOrderConvertedToCurrent and getTimeLeftBeforeArrivalInQueue.
     */
    private String                                           sourceTime;
    /**
     * Prior orders sort after non-prior ones. A prior order can also count as converted to current
     * once its lead time is reached.
     */
    private boolean                                          isPrior;
    private boolean                                          isReallyPrior;
    private boolean                                          isTaxophoneOrder;
    private String                                           vtmKey;
    private long                                             tripTime;
    private double                                           tripDistance;
    private String                                           comment;
    private String                                           state;
    private String                                           abortReason;
    private int                                              crewGroup;
    private int                                              clientId;
    private CrewInfo                                         assignedCrew;
    private String                                           clientName;
    private String                                           clientType;
    private String                                           phoneToDial;
    /**
     * Starts as an empty list, so a no-argument instance has a list. The constructor and
     * setAddresses replace the reference with whatever they receive, which is why most readers
     * still check it for null.
     */
    private List<AddressAfterCreating>                       addresses = new ArrayList<>();
    /**
     * Lead time in minutes used by isPriorOrderConvertedToCurrent. For example, with 30 the order
     * counts as current from 30 minutes before its source time.
     */
    private int                                              priorToCurrentBeforeMinutes;
    private String                                           flightNumber;
    private Feedback                                         feedback;
    private String                                           finishTime;
    private boolean                                          canChat;
    private TaxophoneTimeZone                                departureTimezone;
    private double                                           totalSum;
    private boolean                                          useBankCard;
    private boolean                                          useCashless;
    /**
     * Filled only when the response carries auto-payment data. When it stays null, isCardPayUsed,
     * isSberPayUsed and isGooglePayUsed all return false.
     */
    private OrdersHistoryItem.PaySystem                      paySystem;
    private String                                           sourceTimeIso;
    private boolean                                          usePenalty;
    private boolean                                          sourceTimeCalculatedByRoute;

    private List<Requirement>                                finishOrderAnswersAttrs;
    private List<FinishOrderAnswer>                          finishOrderAnswers;

    private List<CrewInfo>                                   auctionDrivers;
    private boolean                                          auction;

    /**
     * A null value is read as a normal order by isNormalOrder and as neither family case by the
     * family checks.
     */
    private OrderForStateResponse.Ownership orderOwnership;

    /**
     * Keeps the sentinel unless the response supplies an id. Together with employeeName it decides
     * isOrderOwner.
     */
    private int    employeeId = EMPLOYEE_NOT_EXISTS;
    private String employeeName;
    private String customer;

    /**
     * Set only through setReleasePoint. Nothing in the constructor derives it from the response.
     */
    private MapGeoPosition releasePoint;
    /**
     * Plain flag, stored and returned as given. No method here reads or resets it on its own.
     */
    private boolean releasePointChanged;
    private int ordersCount;
    private boolean isPrize;
    private String passenger;

    private List<RequirementState> requirements;
    private int freeWaitingTime;
    private double waitingMinuteCost;
    private String waitingStartTime;
    private List<FiscalOperation> fiscalOperations;

    public CreatedOrder()
    {
    }

    /**
     * Copies the server response field by field. Nested bill values are flattened into tripTime,
     * tripDistance, totalSum and the payment flags, and fields that exist only on the device keep
     * their defaults.
     */
    public CreatedOrder(OrderForStateResponse response)
    {
        this();
        orderId = response.getOrderId();
        // Both this field and sourceTime take the response source time. Later code treats the
        // first as the driver's arrival time and the second as the scheduled pickup.
        timeThatDriverSetAsArrival = response.getSourceTime();
        createTime = response.getCreateTime();
        sourceTime = response.getSourceTime();
        isPrior = response.isPrior();
        isReallyPrior = response.isReallyPrior();
        isTaxophoneOrder = response.isTaxophoneOrder();
        vtmKey = response.getVtmKey();
        // The bill is dereferenced here and for totalSum and both payment flags without a check,
        // so the response must include a bill.
        tripTime = response.getBill().getTripTime();
        tripDistance = response.getBill().getTripDistance();
        comment = response.getComment();
        state = response.getState();
        abortReason = response.getAbortReason();
        addresses = response.getAddresses();
        crewGroup = response.getCrewGroup();
        // A new CrewInfo is built from the response's crew data rather than holding the response
        // object. A missing crew stays null, which isCrewAssigned reports as no crew.
        assignedCrew = response.getCrewInfo() == null ? null : new CrewInfo(response.getCrewInfo());
        priorToCurrentBeforeMinutes = response.getPriorToCurrentBeforeMinutes();
        flightNumber = response.getFlightNumber();
        feedback = response.getFeedback();
        requirements = response.getRequirements();
        clientName = response.getClientName();
        clientType = response.getClientType();
        clientId = response.getClientId();
        crewTracks = response.getCrewTracks();
        finishTime = response.getFinishTime();
        unreadMessagesCount = response.getUnreadMessagesCount();
        maxDriverReadMessageId = response.getMaxDriverReadMessageId();
        canChat = response.isCanChat();
        departureTimezone = response.getDepartureTimezone();
        totalSum = response.getBill().getSum();
        useBankCard = response.getBill().isClientUseBankCard();
        useCashless = response.getBill().isCashless();
        phoneToDial = response.getPhoneToDial();
        sourceTimeIso = response.getSourceTimeIso8601();
        // Auto-payment is optional. Without it paySystem keeps its null default.
        if (response.getAutoPayment() != null)
        {
            paySystem = response.getAutoPayment().getPaySystem();
        }
        usePenalty = response.isUsePenalty();
        sourceTimeCalculatedByRoute = response.isSourceTimeCalculatedByRoute();
        orderOwnership = response.getOrderOwnership();
        // Boxed employee fields are copied only when present, so EMPLOYEE_NOT_EXISTS and a null
        // name survive for orders without an employee.
        if (response.getEmployeeId() != null)
        {
            employeeId = response.getEmployeeId();
        }
        if (response.getEmployeeName() != null)
        {
            employeeName = response.getEmployeeName();
        }
        customer = response.getCustomer();
        ordersCount = response.getOrdersCount();
        isPrize = response.isPrize();
        passenger = response.getPassenger();
        auction = response.isAuction();
        auctionDrivers = response.getAuctionDrivers();
        freeWaitingTime = response.getFreeWaitingTime();
        waitingMinuteCost = response.getWaitingMinuteCost();
        waitingStartTime = response.getWaitingStartTime();
        fiscalOperations = response.getFiscalOperations();
    }

    /**
     * Returns null when no waiting start was sent. Otherwise the string goes through
     * DateUtils2.parseDate and is shifted with TimeProvider.toLocalTime before being returned.
     */
    public Date getWaitingStartTimeInDateFormat() {
        if (waitingStartTime != null) {
            final Date orderStartedDate = DateUtils2.parseDate(waitingStartTime);
            return TimeProvider.getInstance().toLocalTime(orderStartedDate);
        }
        return null;
    }

    public int getFreeWaitingTime() {
        return freeWaitingTime;
    }

    public double getWaitingMinuteCost() {
        return waitingMinuteCost;
    }

    public MapGeoPosition getReleasePoint() {
        return releasePoint;
    }

    public void setReleasePoint(MapGeoPosition releasePoint) {
        this.releasePoint = releasePoint;
    }

    public boolean isReleasePointChanged() {
        return releasePointChanged;
    }

    public void setReleasePointChanged(boolean releasePointChanged) {
        this.releasePointChanged = releasePointChanged;
    }

    /**
     * True only when no employee id and no employee name were received. Either one alone makes the
     * order not owned by the current user.
     */
    public boolean isOrderOwner() {
        return (employeeId == EMPLOYEE_NOT_EXISTS) && (employeeName == null);
    }

    public int getOrdersCount() {
        return ordersCount;
    }

    public boolean isPrize() {
        return isPrize;
    }

    public String getPassenger() {
        return passenger;
    }

    public boolean isAuction() {
        return auction;
    }

    public void setOrderCancelReason(OrderCancelReason orderCancelReason) {
        this.orderCancelReason = orderCancelReason;
    }

    public OrderCancelReason getOrderCancelReason() {
        return orderCancelReason;
    }

    /**
     * Filled only through setOrderCancelReason. The response constructor leaves it null.
     */
    private OrderCancelReason orderCancelReason;

    /**
     * Device-side location, only stored and returned by its setter and getter.
     */
    private Location correctedLocation;

    private Location specifiedLocation;

    /**
     * Raw route as given by the setter. getRouteToSourceAddress filters it on every read.
     */
    private List<MapGeoPosition> routeToSourceAddress;

    /**
     * Raw route as given by the setter. getRouteToReleasePoint filters it and also gates it on
     * state.
     */
    private List<MapGeoPosition> routeToReleasePoint;

    /**
     * Ids of crews recorded as refused. saveRefusedCrew keeps it free of duplicates, while
     * setRefusedList copies entries in as given.
     */
    private List<Integer> refusedCrews = new ArrayList<>();

    /**
     * Defaults to true, so a new instance reports that its track still needs fetching until a
     * caller clears the flag.
     */
    private boolean needToGetOrderTrack = true;

    public boolean isNeedToGetOrderTrack()
    {
        return needToGetOrderTrack;
    }

    public void setNeedToGetOrderTrack(boolean needToGetOrderTrack)
    {
        this.needToGetOrderTrack = needToGetOrderTrack;
    }

    private MapGeoPosition[] track;

    private CrewTracksResponse crewTracks;

    public String getFinishTime()
    {
        return finishTime;
    }

    public void setFinishTime(String finishTime)
    {
        this.finishTime = finishTime;
    }

    /**
     * Returns null for a missing or empty list. If every entry is null or empty it returns an
     * empty list, so callers must handle both outcomes.
     */
    public List<AddressAfterCreating> getNonEmptyAddresses()
    {
        if(addresses == null || addresses.isEmpty())
        {
            return null;
        }

        List<AddressAfterCreating> recognizedAddresses = new ArrayList<>();
        for (AddressAfterCreating address : addresses) {
            if (address != null && address.isNotEmptyAddress()) {
                // Each kept address is copied with the AddressAfterCreating copy constructor, so
                // changes to the returned items do not reach the stored addresses.
                recognizedAddresses.add(new AddressAfterCreating(address));
            }
        }

        return recognizedAddresses;
    }

    public boolean isUsePenalty() {
        return usePenalty;
    }

    public boolean isSourceTimeCalculatedByRoute() {
        return sourceTimeCalculatedByRoute;
    }

    /**
     * Ranks mixed orders by the prior flag. Two non-prior orders compare createTime, two prior
     * orders compare sourceTime, and the older time sorts first. For example, an order created
     * five minutes before another gets a negative result.
     */
    @Override
    public int compareTo(CreatedOrder order)
    {
        // сначала идет неотложный заказ
        if (!isPrior && order.isPrior)
        {
            return -1;
        } else if (isPrior && !order.isPrior)
        {
            return 1;
        }

        // A new formatter is built on every call, so no SimpleDateFormat state is shared between
        // comparisons.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        try
        {
            // Сначала идет старый заказ

            if (!isPrior && !order.isPrior)
            {
                // A null createTime on either side throws NullPointerException. The catch below
                // turns that into a result of 0.
                Date date = dateFormat.parse(createTime);
                Date orderDate = dateFormat.parse(order.getCreateTime());
                if (date != null)
                {
                    return date.compareTo(orderDate);
                }
            }

            // Only this order's sourceTime is parsed unconditionally. If the other order has no
            // sourceTime, the code falls through to 0.
            if (isPrior && order.isPrior)
            {
                Date date = dateFormat.parse(sourceTime);

                if (order.getSourceTime() != null)
                {
                    Date orderDate = dateFormat.parse(order.getSourceTime());

                    if (date != null)
                    {
                        return date.compareTo(orderDate);
                    }
                }
            }
        } catch (ParseException | NullPointerException e)
        {
            Logger2.getInstance().logException(e);
        }

        // Reached when the other prior order lacks a source time or when a parse fails. Mixed
        // prior and non-prior cases returned earlier.
        return 0;
    }

    /**
     * Builds a fresh unmodifiable list on every call from an anonymous ArrayList subclass filled
     * in its initializer, so adding to the result throws UnsupportedOperationException. Unlike
     * userCanCancelOrderStates, it omits crew_at_place.
     */
    public static List<String> canUserCancelOrderStrict()
    {
        return Collections.unmodifiableList(new ArrayList<String>()
        {
            {
                add(CreatedOrder.ORDER_STATE_NEW);
                add(CreatedOrder.ORDER_STATE_CREW_IN_QUEUE);
                add(CreatedOrder.ORDER_STATE_CREW_ASSIGNED);
                add(CreatedOrder.ORDER_STATE_WAITING_CONFIRM);
                add(CreatedOrder.ORDER_STATE_DRIVER_REFUSED);
            }
        });
    }

    /**
     * States in which a crew is bound to the order, from assignment until the client is inside.
     * Each call builds a new unmodifiable list.
     */
    public static List<String> crewAssigned()
    {
        return Collections.unmodifiableList(new ArrayList<String>()
        {
            {
                add(CreatedOrder.ORDER_STATE_CREW_ASSIGNED);
                add(CreatedOrder.ORDER_STATE_CREW_AT_PLACE);
                add(CreatedOrder.ORDER_STATE_CLIENT_INSIDE);
            }
        });
    }

    /**
     * Narrowest edit list: only new and in_queue, before any crew is assigned.
     */
    public static List<String> canUserEditCrewType()
    {
        return Collections.unmodifiableList(new ArrayList<String>()
        {
            {
                add(CreatedOrder.ORDER_STATE_NEW);
                add(CreatedOrder.ORDER_STATE_CREW_IN_QUEUE);
            }
        });
    }

    /**
     * Lists crew_at_place twice. A membership check gives the same answer either way, but the list
     * has seven elements.
     */
    public static List<String> canUserEditPayments()
    {
        return Collections.unmodifiableList(new ArrayList<String>()
        {
            {
                add(CreatedOrder.ORDER_STATE_NEW);
                add(CreatedOrder.ORDER_STATE_CREW_IN_QUEUE);
                add(CreatedOrder.ORDER_STATE_CREW_ASSIGNED);
                add(CreatedOrder.ORDER_STATE_CREW_AT_PLACE);
                add(CreatedOrder.ORDER_STATE_MOVING_TO_SOURCE);
                add(CreatedOrder.ORDER_STATE_CREW_AT_PLACE);
                add(CreatedOrder.ORDER_STATE_CLIENT_INSIDE);
            }
        });
    }

    /**
     * Same states as canUserEditOrderPoints in a different order, built anew on each call.
     */
    public static List<String> canUserEditOrder()
    {
        return Collections.unmodifiableList(new ArrayList<String>()
        {
            {
                add(CreatedOrder.ORDER_STATE_NEW);
                add(CreatedOrder.ORDER_STATE_CREW_ASSIGNED);
                add(CreatedOrder.ORDER_STATE_CREW_IN_QUEUE);
                add(CreatedOrder.ORDER_STATE_CREW_AT_PLACE);
                add(CreatedOrder.ORDER_STATE_MOVING_TO_SOURCE);
                add(CreatedOrder.ORDER_STATE_CLIENT_INSIDE);
            }
        });
    }

    /**
     * Wider than the edit lists because it also covers calc_completed and pay_type_defined.
     * Finished, aborted and the waiting states are not included.
     */
    public static List<String> canUserOpenOrderDetail()
    {
        return Collections.unmodifiableList(new ArrayList<String>()
        {
            {
                add(CreatedOrder.ORDER_STATE_NEW);
                add(CreatedOrder.ORDER_STATE_CREW_ASSIGNED);
                add(CreatedOrder.ORDER_STATE_CREW_IN_QUEUE);
                add(CreatedOrder.ORDER_STATE_CREW_AT_PLACE);
                add(CreatedOrder.ORDER_STATE_CLIENT_INSIDE);
                add(CreatedOrder.ORDER_STATE_CALC_COMPLETED);
                add(CreatedOrder.ORDER_STATE_MOVING_TO_SOURCE);
                add(CreatedOrder.ORDER_STATE_PAY_TYPE_DEFINED);
            }
        });
    }

    public static List<String> canUserEditOrderPoints()
    {
        return Collections.unmodifiableList(new ArrayList<String>()
        {
            {
                add(CreatedOrder.ORDER_STATE_NEW);
                add(CreatedOrder.ORDER_STATE_CREW_ASSIGNED);
                add(CreatedOrder.ORDER_STATE_CREW_IN_QUEUE);
                add(CreatedOrder.ORDER_STATE_CREW_AT_PLACE);
                add(CreatedOrder.ORDER_STATE_CLIENT_INSIDE);
                add(CreatedOrder.ORDER_STATE_MOVING_TO_SOURCE);
            }
        });
    }

    /**
     * Like canUserCancelOrderStrict, but it also allows cancelling once the crew is at the pickup
     * place.
     */
    public static List<String> userCanCancelOrderStates()
    {
        return Collections.unmodifiableList(new ArrayList<String>()
        {
            {
                add(CreatedOrder.ORDER_STATE_NEW);
                add(CreatedOrder.ORDER_STATE_CREW_IN_QUEUE);
                add(CreatedOrder.ORDER_STATE_CREW_ASSIGNED);
                add(CreatedOrder.ORDER_STATE_CREW_AT_PLACE);
                add(CreatedOrder.ORDER_STATE_WAITING_CONFIRM);
                add(CreatedOrder.ORDER_STATE_DRIVER_REFUSED);
            }
        });
    }

    /**
     * Also includes finished, aborted and driver_refused, so membership means the order is at or
     * past the pickup stage, not only that the crew is standing there.
     */
    public static List<String>  isCrewReachedDeparturePoint()
    {
        return Collections.unmodifiableList(new ArrayList<String>()
        {
            {
                add(CreatedOrder.ORDER_STATE_CREW_AT_PLACE);
                add(CreatedOrder.ORDER_STATE_CLIENT_INSIDE);
                add(CreatedOrder.ORDER_STATE_CALC_COMPLETED);
                add(CreatedOrder.ORDER_STATE_PAY_TYPE_DEFINED);
                add(CreatedOrder.ORDER_STATE_FINISHED);
                add(CreatedOrder.ORDER_STATE_ABORTED);
                add(CreatedOrder.ORDER_STATE_DRIVER_REFUSED);
            }
        });
    }

    /**
     * Starts at in_queue and runs through finished. New, waiting_confirm, aborted and
     * driver_refused are absent.
     */
    public static List<String> isOrderDriverAssigned() {
        return Collections.unmodifiableList(new ArrayList<String>()
        {
            {
                add(CreatedOrder.ORDER_STATE_CREW_IN_QUEUE);
                add(CreatedOrder.ORDER_STATE_CREW_ASSIGNED);
                add(CreatedOrder.ORDER_STATE_MOVING_TO_SOURCE);
                add(CreatedOrder.ORDER_STATE_CREW_AT_PLACE);
                add(CreatedOrder.ORDER_STATE_CLIENT_INSIDE);
                add(CreatedOrder.ORDER_STATE_CALC_COMPLETED);
                add(CreatedOrder.ORDER_STATE_PAY_TYPE_DEFINED);
                add(CreatedOrder.ORDER_STATE_FINISHED);
            }
        });
    }

    /**
     * The five active states between queueing and the client being inside. calc_completed and
     * later are excluded.
     */
    public static List<String> userCanUseChatStates() {
        return Collections.unmodifiableList(new ArrayList<String>()
        {
            {
                add(CreatedOrder.ORDER_STATE_CREW_ASSIGNED);
                add(CreatedOrder.ORDER_STATE_CREW_AT_PLACE);
                add(CreatedOrder.ORDER_STATE_MOVING_TO_SOURCE);
                add(CreatedOrder.ORDER_STATE_CLIENT_INSIDE);
                add(CreatedOrder.ORDER_STATE_CREW_IN_QUEUE);
            }
        });
    }

    @Override
    public OrderCreationState getType()
    {
        return OrderCreationState.CREATED;
    }

    /**
     * Returns element DEPARTURE_ADDRESS_INDEX when at least one address exists, otherwise null.
     */
    @Override
    public AddressAfterCreating getDepartureAddress()
    {
        if(addresses != null && addresses.size() > 0)
        {
            return addresses.get(DEPARTURE_ADDRESS_INDEX);
        }

        return null;
    }

    @Override
    public AddressAfterCreating getDestinationAddress()
    {
        if(addresses != null && addresses.size() > 1)
        {
            return addresses.get(addresses.size() -1 );
        }
        return null;
    }

    public int getUnreadMessagesCount()
    {
        return unreadMessagesCount;
    }

    public boolean isCanChat()
    {
        return canChat;
    }

    private int unreadMessagesCount;

    private long maxDriverReadMessageId;

    public long getMaxDriverReadMessageId()
    {
        return maxDriverReadMessageId;
    }

    public TaxophoneTimeZone getDepartureTimezone()
    {
        return departureTimezone;
    }

    @Override
    public long getOrderId()
    {
        return orderId;
    }

    public boolean isReallyPrior()
    {
        return isReallyPrior;
    }

    private boolean addressesChanged;

    public boolean isTaxophoneOrder()
    {
        return isTaxophoneOrder;
    }

    public String getVtmKey()
    {
        return vtmKey;
    }

    public long getTripTime()
    {
        return tripTime;
    }

    public double getTripDistance()
    {
        return tripDistance;
    }

    public String getComment()
    {
        return comment;
    }

    public List<FinishOrderAnswer> getFinishOrderAnswers()
    {
        return finishOrderAnswers;
    }

    public String getCreateTime()
    {
        return createTime;
    }

    public String getSourceTime()
    {
        return sourceTime;
    }

    public String getSourceTimeIso()
    {
        return sourceTimeIso;
    }

    @Override
    public String getState()
    {
        return state;
    }

    /**
     * Maps each known state to a localized string. calc_completed and pay_type_defined share one
     * text, and any unlisted state, such as moving_to_source_address or waiting_hold, falls back
     * to the text for new.
     */
    @Override
    public String getStateDesc()
    {
        switch (state)
        {
            case ORDER_STATE_NEW:
                return TaxophoneApplication.instance().getString(R.string.order_state_new_desc);
            case ORDER_STATE_CREW_IN_QUEUE:
                return TaxophoneApplication.instance().getString(R.string.order_in_queue);
            case ORDER_STATE_CREW_ASSIGNED:
                // Uses the same string the arrival countdowns return when under a minute remains.
                return TaxophoneApplication.instance().getString(R.string.available_crews_time_to_arrive_now_2);
            case ORDER_STATE_CREW_AT_PLACE:
                return TaxophoneApplication.instance().getString(R.string.available_crews_status_crew_arrived_to_departure_address);
            case ORDER_STATE_CLIENT_INSIDE:
                return TaxophoneApplication.instance().getString(R.string.available_crews_status_on_the_way);
            case ORDER_STATE_CALC_COMPLETED:
            case ORDER_STATE_PAY_TYPE_DEFINED:
                return TaxophoneApplication.instance().getString(R.string.order_state_pay_type_defined_desc);
            case ORDER_STATE_FINISHED:
                return TaxophoneApplication.instance().getString(R.string.order_state_finished_desc);
            case ORDER_STATE_ABORTED:
                return TaxophoneApplication.instance().getString(R.string.finish_order_cancelled_warning_msg);
            case ORDER_STATE_WAITING_CONFIRM:
                return TaxophoneApplication.instance().getString(R.string.available_crews_status_checking_availability);
            case ORDER_STATE_DRIVER_REFUSED:
                return TaxophoneApplication.instance().getString(R.string.order_state_driver_refused_desc);
        }

        return TaxophoneApplication.instance().getString(R.string.order_state_new_desc);
    }

    public String getAbortReason()
    {
        return abortReason;
    }

    @Override
    public int getCrewGroupId()
    {
        return crewGroup;
    }

    @Override
    public int getClientId()
    {
        return clientId;
    }

    public void setClientId(int clientId)
    {
        this.clientId = clientId;
    }

    /**
     * In the new state the crew is hidden unless needToShowCrewOnNewState allows it, which
     * requires a prior order with a crew on a recent enough API. Every other state, including a
     * null state, returns the stored crew unchanged.
     */
    @Override
    public CrewInfo getAssignedCrew() {
        if (getState() != null) {
            if (getState().equalsIgnoreCase(CreatedOrder.ORDER_STATE_NEW)) {
                if (needToShowCrewOnNewState()) {
                    return assignedCrew;
                } else {
                    return null;
                }
            } else {
                return assignedCrew;
            }

        } else {
            return assignedCrew;
        }
    }

    /**
     * The reverse of the hiding rule above: the stored crew is returned only while the state is
     * new, and null in every other state.
     */
    public CrewInfo getSuggestedCrew() {
        if (getState() != null) {
            if (getState().equalsIgnoreCase(CreatedOrder.ORDER_STATE_NEW)) {
                return assignedCrew;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Raw crew with no state filtering, unlike getAssignedCrew and getSuggestedCrew.
     */
    public CrewInfo getCrew()
    {
        return assignedCrew;
    }

    /**
     * Checks the raw field, so it can be true in the new state even when getAssignedCrew returns
     * null.
     */
    @Override
    public boolean isCrewAssigned()
    {
        return assignedCrew != null;
    }

    public String getClientName()
    {
        return clientName;
    }

    public String getClientType()
    {
        return clientType;
    }

    public void setClientType(String clientType)
    {
        this.clientType = clientType;
    }

    public String getPhoneToDial()
    {
        return phoneToDial;
    }

    public List<AddressAfterCreating> getAddresses()
    {
        return addresses;
    }

    public List<CrewInfo> getAuctionDrivers()
    {
        return auctionDrivers;
    }

    /**
     * Dereferences addresses directly, so it needs a non-null list, unlike the guarded address
     * getters.
     */
    public int getAddressesCount()
    {
        return addresses.size();
    }

    @Override
    public String getFlightNumber()
    {
        return flightNumber;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public double getTotalSum()
    {
        return totalSum;
    }

    public List<RequirementState> getRequirements()
    {
        return requirements;
    }

    /**
     * The null check is redundant with the enum identity comparison, but the result is false
     * whenever no auto-payment was received.
     */
    public boolean isCardPayUsed()
    {
        return paySystem!= null && paySystem == OrdersHistoryItem.PaySystem.CARD;
    }

    public boolean isSberPayUsed()
    {
        return paySystem != null && paySystem == OrdersHistoryItem.PaySystem.SBER_PAY;
    }

    public boolean isGooglePayUsed() {
        return paySystem != null && paySystem == OrdersHistoryItem.PaySystem.GOOGLE_PAY;
    }

    public boolean isUseBankCard() {
        return useBankCard;
    }

    public boolean isUseCashless() {
        return useCashless;
    }

    /**
     * A missing ownership counts as normal, so older responses without that field behave like
     * ordinary orders.
     */
    public boolean isNormalOrder() {
        if (orderOwnership == null) {
            return true;
        } else {
            return orderOwnership == OrderForStateResponse.Ownership.NORMAL;
        }
    }

    public boolean isFamilyMemberOrder() {
        if (orderOwnership == null) {
            return false;
        } else {
            return orderOwnership == OrderForStateResponse.Ownership.FAMILY_MEMBER;
        }
    }

    public boolean isFamilyOwnerOrder() {
        if (orderOwnership == null) {
            return false;
        } else {
            return orderOwnership == OrderForStateResponse.Ownership.FAMILY_OWNER;
        }
    }

    public int getEmployeeId() {
        return employeeId;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public String getCustomer() {
        return customer;
    }
    
    //region Route and track

    public MapGeoPosition[] getTrack()
    {
        return track;
    }

    public void setTrack(MapGeoPosition[] track)
    {
        this.track = track;
    }

    public CrewTracksResponse getCrewTracks() {
        return crewTracks;
    }

    //endregion

    //region address corrections

    public void setAddressesChanged(boolean exchanged)
    {
        addressesChanged = exchanged;
    }

    public boolean isAddressesChanged()
    {
        return addressesChanged;

    }

    public void setAddresses(List<AddressAfterCreating> addresses)
    {
        this.addresses = addresses;
    }

    public void setCorrectedLocation(Location location)
    {
        correctedLocation = location;
    }

    public Location getCorrectedLocation()
    {
        return correctedLocation;
    }
    //endregion

    //region special location
    public void setSpecifiedLocation(Location specifiedLocation)
    {
        this.specifiedLocation = specifiedLocation;
    }

    public Location getSpecifiedLocation()
    {
        return specifiedLocation;
    }
    //endregion

    //region finish order answers
    public List<Requirement> getFinishOrderAnswersAttrs()
    {
        return finishOrderAnswersAttrs;
    }

    public void setFinishOrderAnswersAttrs(List<Requirement> finishOrderAnswersAttrs)
    {
        this.finishOrderAnswersAttrs = finishOrderAnswersAttrs;
    }

    public void setFinishOrderAnswers(List<FinishOrderAnswer> finishOrderAnswers)
    {
        this.finishOrderAnswers = finishOrderAnswers;
    }
    //endregion

    //region refusing crews
    public void saveRefusedCrew(CrewInfo info)
    {
        // A null crew is ignored. An id already in the list is not added again, so saving the same
        // crew twice leaves one entry.
        if (info != null)
        {
            if (!refusedCrews.contains(info.getId()))
            {
                refusedCrews.add(info.getId());
            }
        }
    }

    /**
     * Null crews are reported as not refused.
     */
    public boolean isCrewRefused(CrewInfo info)
    {
        if (info != null)
        {
            return refusedCrews.contains(info.getId());
        }
        return false;
    }

    /**
     * Reuses the existing list instance by clearing it instead of replacing it. A null or empty
     * argument therefore leaves an empty list, not null.
     */
    public void setRefusedList(List<Integer> refusedList)
    {
        if (refusedCrews == null)
        {
            refusedCrews = new ArrayList<>();
        } else
        {
            refusedCrews.clear();
        }

        if (refusedList != null && !refusedList.isEmpty())
        {
            refusedCrews.addAll(refusedList);
        }
    }

    /**
     * Returns the live list, so changes made by the caller change this order's refused set.
     */
    public List<Integer> getRefusedList()
    {
        return refusedCrews;
    }
    //endregion

    //region routes
    public void setRouteToSourceAddress(List<MapGeoPosition> routeToSourceAddress)
    {
        this.routeToSourceAddress = routeToSourceAddress;
    }

    public void setRouteToReleasePoint(List<MapGeoPosition> routeToReleasePoint)
    {
        this.routeToReleasePoint = routeToReleasePoint;
    }

    /**
     * Drops null points and points without coordinates, and builds a new array on each call.
     * Returns null only when no route was set, and an empty array when every point was filtered
     * out.
     */
    public MapGeoPosition[] getRouteToSourceAddress()
    {
        if (routeToSourceAddress != null)
        {
            List<MapGeoPosition> resultList = new ArrayList<>();
            for (MapGeoPosition position : routeToSourceAddress)
            {
                if (position != null)
                {
                    if (position.withCoordinates())
                    {
                        resultList.add(position);
                    }
                }
            }

            return resultList.toArray(new MapGeoPosition[resultList.size()]);
        }
        return null;
    }

    public MapGeoPosition[] getRouteToReleasePoint(boolean forceIncludeAll)
    {
        // Because && binds tighter than ||, the test reads as: route present, and either the state
        // is in_queue or forceIncludeAll is set. Forcing does not bypass the null route check.
        if (routeToReleasePoint != null && (getState() != null && getState().equals(ORDER_STATE_CREW_IN_QUEUE) || forceIncludeAll))
        {
            List<MapGeoPosition> resultList = new ArrayList<>();
            for (MapGeoPosition position : routeToReleasePoint)
            {
                if (position != null)
                {
                    if (position.withCoordinates())
                    {
                        resultList.add(position);
                    }
                }
            }

            return resultList.toArray(new MapGeoPosition[resultList.size()]);
        }
        return null;
    }
    //endregion

    public void setStage(String state)
    {
        this.state = state;
    }

    public void setOrderId(long orderId)
    {
        this.orderId = orderId;
    }

    public void setAssignedCrew(CrewInfo crew)
    {
        this.assignedCrew = crew;
    }

    public void setClientName(String clientName)
    {
        this.clientName = clientName;
    }

    @Override
    public void setFlightNumber(String flightNumber)
    {
        this.flightNumber = flightNumber;
    }

    public void setDepartureTimezone(TaxophoneTimeZone timezone)
    {
        departureTimezone = timezone;
    }

    /**
     * Ids of zero or below are treated as no client and never passed to ClientInfoManager.
     */
    public ClientInfo getClientFromOrder()
    {
        if (clientId > 0)
        {
            return ClientInfoManager.getInstance().getClientById(clientId);
        }
        return null;
    }

    /**
     * Returns null when no arrival time is set. Otherwise the remaining milliseconds are divided
     * down to whole minutes, so 330000 ms gives 5 and 119999 ms gives 1. Exactly 60000 ms or less,
     * including a time already passed, shows the arrive-now text.
     */
    @Override
    public String getTimeLeftBeforeArrival()
    {
        if (!TextUtils.isEmpty(timeThatDriverSetAsArrival))
        {
            Date arrivalTime = DateUtils2.parseDate(timeThatDriverSetAsArrival);
            // The device's current time is shifted with toServerTime before subtracting, so the
            // parsed arrival string is compared on the server time scale.
            long timeLeft = arrivalTime.getTime() - TimeProvider.getInstance().toServerTime(new Date()).getTime();
            if (timeLeft > DateUtils.MINUTE_IN_MILLIS)
            {
                long minutes = timeLeft / DateUtils.MINUTE_IN_MILLIS;
                return TaxophoneApplication.instance().getString(R.string.time_minutes_approximately, minutes);
            } else
            {
                return TaxophoneApplication.instance().getString(R.string.available_crews_time_to_arrive_now_2);
            }
        }
        return null;
    }

    public String getTimeThatDriverSetAsArrival()
    {
        return timeThatDriverSetAsArrival;
    }

    /**
     * Same countdown as getTimeLeftBeforeArrival, but measured to the scheduled sourceTime instead
     * of the driver-set arrival time.
     */
    public String getTimeLeftBeforeArrivalInQueue()
    {
        if (!TextUtils.isEmpty(sourceTime))
        {
            Date arrivalTime = DateUtils2.parseDate(sourceTime);
            long timeLeft = arrivalTime.getTime() - TimeProvider.getInstance().toServerTime(new Date()).getTime();
            if (timeLeft > DateUtils.MINUTE_IN_MILLIS)
            {
                long minutes = timeLeft / DateUtils.MINUTE_IN_MILLIS;
                return TaxophoneApplication.instance().getString(R.string.time_minutes_approximately, minutes);
            } else
            {
                return TaxophoneApplication.instance().getString(R.string.available_crews_time_to_arrive_now_2);
            }
        }
        return null;
    }

    /**
     * Uses a strict less-than. At exactly one minute left this returns false, while
     * getTimeLeftBeforeArrival already shows the arrive-now text.
     */
    public boolean isTimeLeftBeforeArrivalLessThenMinute() {
        Date arrivalTime = DateUtils2.parseDate(timeThatDriverSetAsArrival);
        long timeLeft = arrivalTime.getTime() - TimeProvider.getInstance().toServerTime(new Date()).getTime();
        return timeLeft < DateUtils.MINUTE_IN_MILLIS;
    }

    /**
     * Auction mode applies only while the auction flag is set and the state is still exactly new.
     */
    public boolean isInAuctionMode()
    {
        return isAuction() && getState() != null && getState().equals(ORDER_STATE_NEW);
    }

    /**
     * Returns the addresses strictly between the first and the last. With four addresses that is
     * indexes 1 and 2. Two or fewer addresses give an empty list, never null.
     */
    public List<AddressAfterCreating> getStopsAddress()
    {
        List<AddressAfterCreating> addresses = new ArrayList<>();

        if(getAddresses() != null && getAddresses().size() > 2)
        {
            final int departureIndex = 0;
            final int destinationIndex = getAddresses().size() - 1;
            for(int addressIndex = (departureIndex + 1); addressIndex < destinationIndex; addressIndex++)
            {
                addresses.add(getAddresses().get(addressIndex));
            }
        }

        return addresses;
    }

    /**
     * Parses sourceTime as yyyyMMddHHmmss, shifts it with toLocalTime, then formats the date and
     * time with the device's locale formats joined by DATE_TIME_DIVIDER. A malformed string
     * returns null.
     */
    @Override
    public String getSourceTimeInPrettyFormat()
    {
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        Date dateForSerialization;
        try
        {
            dateForSerialization = dateFormat.parse(sourceTime);

            dateForSerialization = TimeProvider.getInstance().toLocalTime(dateForSerialization);
        } catch (ParseException e)
        {
            e.printStackTrace();
            return null;
        }

        // The date and time formats come from the application context, so the output follows the
        // device's locale and 12/24-hour setting.
        DateFormat deviceDateFormat = android.text.format.DateFormat.getDateFormat(TaxophoneApplication.instance());

        String date = deviceDateFormat.format(dateForSerialization);
        String time = android.text.format.DateFormat.getTimeFormat(TaxophoneApplication.instance()).format(dateForSerialization);

        return date + DATE_TIME_DIVIDER + time;
    }

    @Override
    public boolean isPrior()
    {
        return isPrior;
    }

    /**
     * Non-prior orders still in the new state count as being searched automatically. Prior orders
     * never do.
     */
    public boolean isAutoSearchState() {
        return getState() != null && getState().equals(ORDER_STATE_NEW)
                && !isPrior();
    }

    /**
     * True for calc_completed, pay_type_defined or finished. Aborted is not counted as ended here.
     */
    public boolean isOrderEnds() {
        return isStateCalcCompleted() || isStatePayTypeDefined() || isStateFinished();
    }

    public boolean isStateCalcCompleted() {
        return ORDER_STATE_CALC_COMPLETED.equals(getState());
    }

    public boolean isStatePayTypeDefined() {
        return ORDER_STATE_PAY_TYPE_DEFINED.equals(getState());
    }

    public boolean isStateFinished() {
        return ORDER_STATE_FINISHED.equals(getState());
    }

    public boolean isStateCancelled() {
        return ORDER_STATE_ABORTED.equals(getState());
    }

    /**
     * An empty or missing list counts as not recognized. Null entries are skipped, so only
     * non-null addresses lacking coordinates make this false.
     */
    public boolean isAllAddressesRecognized()
    {
        if(addresses == null || addresses.isEmpty())
        {
            return false;
        }
        for(AddressAfterCreating address : addresses)
        {
            if(address != null)
            {
                if(!address.withCoordinates())
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Non-prior orders always return false. A missing source time or a parse failure also ends in
     * false, the latter after logging.
     */
    public boolean isPriorOrderConvertedToCurrent() {
        if (!isPrior) {
            return false;
        }

        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            if (getSourceTime() != null) {
                Date sourceTimeWithoutOffset = TimeProvider.getInstance().toLocalTime(format.parse(getSourceTime()));
                Calendar priorOrderToCurrentOrderTime = Calendar.getInstance();
                priorOrderToCurrentOrderTime.setTime(sourceTimeWithoutOffset);
                // Moves back from the local source time by the lead minutes. For example, a source
                // time of 14:00 with 30 gives 13:30.
                priorOrderToCurrentOrderTime.add(Calendar.MINUTE, priorToCurrentBeforeMinutes * -1);

                final Calendar currentDate = Calendar.getInstance();

                // Compares against the device's current calendar time, so the prior order counts
                // as current strictly after the computed moment.
                return currentDate.after(priorOrderToCurrentOrderTime);
            }
        }
        catch (ParseException e) {
            Logger2.getInstance().logException(e);
        }

        return false;
    }

    /**
     * Allows showing a crew in the new state only when the server API is at least version 1.12,
     * the state is new and the order is prior with a crew already attached. Every other
     * combination returns false.
     */
    public boolean needToShowCrewOnNewState() {
        ApiVersion apiVersion = InitialDataLoader.getInstance().getApiVersion();
        ApiVersion versionToRelease = new ApiVersion(1, 12);

        // The API version from InitialDataLoader is used without a null check, so it must be
        // loaded before this is called.
        if (apiVersion.lessThen(versionToRelease)) {
            return false;
        }

        if (getState() == null || getState().isEmpty()) {
            return false;
        }
        if (getState().equalsIgnoreCase(CreatedOrder.ORDER_STATE_NEW)) {
            if (isPrior() && assignedCrew != null) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Passed through from the response as received. No copy or filtering is done here.
     */
    public  List<FiscalOperation> getFiscalOperations() {
        return fiscalOperations;
    }
}
