package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import io.reactivex.processors.PublishProcessor;
import io.reactivex.subjects.PublishSubject;

import app.order.OrderProvider;
import app.tracking.CrewTypesCache;
import clientinfo.ClientInfoManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

/**
 * The order the client is putting together on the main screen, before it is sent. Slot 0 of the
 * addresses is the departure, the following slots the stops and the destination (a slot may be
 * null while the user has not picked it yet).
 */
public class UncreatedOrder implements Order {

    /** Its state once a creation request has gone out under the current guid and no order came of it. */
    public static final String STATE_UNCREATED = "uncreated";

    private List<AddressBeforeCreating> addresses = new ArrayList<>();
    private Date departureTime;
    private boolean departureTimeNow = true;
    private TaxophoneTimeZone departureTimezone;
    private String comment;
    private String flightNumber;
    private String phoneToDial;
    private String passengerName;
    private boolean needCustomValidate = true;
    private boolean useAutoSearch;
    private CrewInfo selectedCrew;
    private UUID currentGuid;
    private OrderPreliminaryInfo preliminaryInfo;
    private boolean addressChanged;
    private AddressIndex addressIndexToCorrect;
    private boolean preCostRequested;
    private boolean crewUnavailableError;

    /** Emits whenever the addresses change. */
    private final PublishProcessor<Boolean> addressesChangeSubject = PublishProcessor.create();

    private void onAddressesChanged() {
        addressChanged = true;
        addressesChangeSubject.onNext(Boolean.TRUE);
    }

    public List<AddressBeforeCreating> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<AddressBeforeCreating> addresses) {
        this.addresses = addresses != null ? new ArrayList<>(addresses) : new ArrayList<>();
        onAddressesChanged();
    }

    public int getAddressesCount() {
        return addresses.size();
    }

    public void clearAllAddresses() {
        addresses.clear();
        onAddressesChanged();
    }

    public AddressBeforeCreating getDepartureAddress() {
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    public void setDepartureAddress(AddressBeforeCreating departureAddress) {
        if (addresses.isEmpty()) {
            addresses.add(departureAddress);
        } else {
            addresses.set(0, departureAddress);
        }
        onAddressesChanged();
    }

    /** The last slot after the departure, or null when there is none. */
    public AddressBeforeCreating getDestinationAddress() {
        return addresses.size() <= 1 ? null : addresses.get(addresses.size() - 1);
    }

    /** Sets the last destination; with only a departure, the destination slot is added. */
    public void setDestinationAddress(AddressBeforeCreating destinationAddress) {
        if (addresses.isEmpty()) {
            addresses.add(null);
        }
        if (addresses.size() == 1) {
            addresses.add(destinationAddress);
        } else {
            addresses.set(addresses.size() - 1, destinationAddress);
        }
        onAddressesChanged();
    }

    public void addDestinationAddress(AddressBeforeCreating destinationAddress) {
        if (addresses.isEmpty()) {
            addresses.add(null);
        }
        addresses.add(destinationAddress);
        onAddressesChanged();
    }

    /** The index counts destinations only, so index 0 is slot 1. */
    public AddressBeforeCreating getDestinationAddressAtIndex(int index) {
        int i = index + 1;
        return i > 0 && i < addresses.size() ? addresses.get(i) : null;
    }

    /** Writes destination slot index, filling any gap with empty slots. */
    public void setDestinationAddressAtIndex(AddressBeforeCreating address, int index) {
        int i = index + 1;
        if (addresses.isEmpty()) {
            addresses.add(null);
        }
        while (i >= addresses.size()) {
            addresses.add(null);
        }
        addresses.set(i, address);
        onAddressesChanged();
    }

    public void removeDestinationAddressAtIndex(int index) {
        int i = index + 1;
        if (i > 0 && i < addresses.size()) {
            addresses.remove(i);
            onAddressesChanged();
        }
    }

    /** Keeps the departure only. */
    public void removeAllDestinationAddress() {
        while (addresses.size() > 1) {
            addresses.remove(addresses.size() - 1);
        }
        onAddressesChanged();
    }

    /** Destination slots after the departure, at least 1 once there is any address. */
    public int getDestinationAddressesCount() {
        if (!OrderProvider.getInstance().isDestinationEnabled() || addresses.isEmpty()) {
            return 0;
        }
        return Math.max(addresses.size() - 1, 1);
    }

    /** Writes slot index (0 is the departure), filling any gap with empty slots. */
    public void setAddress(int index, AddressBeforeCreating address) {
        while (index >= addresses.size()) {
            addresses.add(null);
        }
        addresses.set(index, address);
        onAddressesChanged();
    }

    /** The slots strictly between the departure and the destination. */
    public List<AddressBeforeCreating> getStopsAddress() {
        List<AddressBeforeCreating> stops = new ArrayList<>();
        for (int i = 1; i < addresses.size() - 1; i++) {
            if (addresses.get(i) != null) {
                stops.add(addresses.get(i));
            }
        }
        return stops;
    }

    /** The slot the user is asked to correct after the server rejected it. */
    public AddressIndex getAddressIndexToCorrect() {
        return addressIndexToCorrect;
    }

    public void setAddressIndexToCorrect(AddressIndex addressIndexToCorrect) {
        this.addressIndexToCorrect = addressIndexToCorrect;
    }

    public boolean isStopsExists() {
        return getDestinationAddressesCount() >= 2;
    }

    /** Every picked address has coordinates. */
    public boolean isAllAddressesRecognized() {
        for (AddressBeforeCreating address : addresses) {
            if (address != null && !address.withCoordinates()) {
                return false;
            }
        }
        return true;
    }

    public boolean isAddressChanged() {
        return addressChanged;
    }

    public void setAddressChanged(boolean addressChanged) {
        this.addressChanged = addressChanged;
    }

    public PublishProcessor<Boolean> getAddressesChangeSubject() {
        return addressesChangeSubject;
    }

    /** The departure time, now when the order is for now or no time is set. */
    public Date getDepartureTimeInDateFormat() {
        return departureTimeNow || departureTime == null ? new Date() : departureTime;
    }

    /** The departure time as the server takes it, e.g. 20240131235900. */
    public String getDepartureTimeInStringFormat() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(getDepartureTimeInDateFormat());
    }

    /** A time for a pre-order; whether the order is "for now" is set apart (setDepartureTimeNow). */
    public void setDepartureTime(Date departureTime) {
        this.departureTime = departureTime;
    }

    public boolean isDepartureTimeNow() {
        return departureTimeNow;
    }

    public void setDepartureTimeNow(boolean departureTimeNow) {
        this.departureTimeNow = departureTimeNow;
    }

    public boolean isPrior() {
        return !departureTimeNow;
    }

    public TaxophoneTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    public void setDepartureTimezone(TaxophoneTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public String getPhoneToDial() {
        return phoneToDial;
    }

    public void setPhoneToDial(String phoneToDial) {
        this.phoneToDial = phoneToDial;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public boolean isNeedCustomValidate() {
        return needCustomValidate;
    }

    public void setNeedCustomValidate(boolean needCustomValidate) {
        this.needCustomValidate = needCustomValidate;
    }

    public boolean isUseAutoSearch() {
        return useAutoSearch;
    }

    public void setUseAutoSearch(boolean useAutoSearch) {
        this.useAutoSearch = useAutoSearch;
    }

    public CrewInfo getSelectedCrew() {
        return selectedCrew;
    }

    public void setSelectedCrew(CrewInfo selectedCrew) {
        this.selectedCrew = selectedCrew;
    }

    /** The key that makes a repeated create request idempotent; null until generated. */
    public UUID getCurrentGuid() {
        return currentGuid;
    }

    public void setCurrentGuid(UUID currentGuid) {
        this.currentGuid = currentGuid;
    }

    public boolean isPreCostRequested() {
        return preCostRequested;
    }

    public void setPreCostRequested(boolean preCostRequested) {
        this.preCostRequested = preCostRequested;
    }

    public boolean isCrewUnavailableError() {
        return crewUnavailableError;
    }

    public void setCrewUnavailableError(boolean crewUnavailableError) {
        this.crewUnavailableError = crewUnavailableError;
    }

    /** The route of the cost estimate, or null. */
    public MapGeoPosition[] getTrack() {
        return preliminaryInfo != null ? preliminaryInfo.getRoute() : null;
    }

    public void clearTrackInfo() {
        if (preliminaryInfo != null) {
            preliminaryInfo.setRoute(null);
        }
    }

    public OrderPreliminaryInfo getPreliminaryInfo() {
        return preliminaryInfo;
    }

    public void setPreliminaryInfo(OrderPreliminaryInfo preliminaryInfo) {
        this.preliminaryInfo = preliminaryInfo;
    }

    /** Keeps the cost estimate and hands it and its route to the screens listening. */
    public void setPreliminaryInfo(OrderPreliminaryInfo preliminaryInfo, PublishSubject<Object> infoSubject,
                                   PublishSubject<Object> routeSubject) {
        this.preliminaryInfo = preliminaryInfo;
        if (preliminaryInfo != null) {
            infoSubject.onNext(preliminaryInfo);
            if (preliminaryInfo.getRoute() != null) {
                routeSubject.onNext(preliminaryInfo.getRoute());
            }
        }
    }

    /** The server gives the id when it creates the order. */
    @Override
    public long getOrderId() {
        return 0;
    }

    /** The signed-in client, who sends the order; 0 before the profile is loaded. */
    @Override
    public int getClientId() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        return clientInfo != null ? clientInfo.getId() : 0;
    }

    /** "new" until a creation request is sent (it carries the guid), then uncreated until the guid is cleared. */
    @Override
    public String getState() {
        return currentGuid == null ? CreatedOrder.ORDER_STATE_NEW : STATE_UNCREATED;
    }

    @Override
    public String getStateDesc() {
        return TaxophoneApplication.instance().getString(R.string.order_list_state_uncreated);
    }

    /** No driver has set an arrival time for an order that does not exist yet. */
    @Override
    public String getTimeLeftBeforeArrival() {
        return null;
    }

    @Override
    public OrderCreationState getType() {
        return OrderCreationState.UNCREATED;
    }

    /** Crews are assigned by the server; the crew picked here is getSelectedCrew. */
    @Override
    public boolean isCrewAssigned() {
        return false;
    }

    @Override
    public CrewInfo getAssignedCrew() {
        return null;
    }

    /** The crew type selected for the order, which its creation request sends. */
    @Override
    public int getCrewGroupId() {
        return CrewTypesCache.getInstance().getSelectedCrewTypeId();
    }

    /** The departure time in the device's date and time formats, as created orders show theirs. */
    @Override
    public String getSourceTimeInPrettyFormat() {
        Date date = getDepartureTimeInDateFormat();
        TaxophoneApplication context = TaxophoneApplication.instance();
        return android.text.format.DateFormat.getDateFormat(context).format(date) + CreatedOrder.DATE_TIME_DIVIDER
                + android.text.format.DateFormat.getTimeFormat(context).format(date);
    }
}
