/*
 * Holds one order-history record, filled from JSON by Gson through the SerializedName keys, and
 * exposes its addresses, times, state, payment system and ownership. A later step attaches an
 * OrderDetails, the route track and the details-loaded flag through setters, and that attached
 * detail drives the crew, client, feedback, requirement and fiscal getters. Most detail getters
 * return null while no details are attached, but getCrewGroup and getRequirementsList check only
 * the flag, so callers must call setHistoryItemDetails before setDetailsLoaded(true).
 * getRequirementsList matches the order's requirement states against the shared requirement
 * catalog and renders each non-default one as a display line.
 */
package ru.zenrenix.taxophone.provider.orders_history_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import app.format.AmountFormatter;
import app.format.CollectionUtils;
import app.format.DecimalFormats;
import app.format.HtmlUtils;
import app.format.NumberUtils;
import requirements.RequirementsRepository;
import app.tracking.CrewTypesCache;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistoryMapper;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ordertime.TimeProvider;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import ru.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

@Keep
public class OrdersHistoryItem implements Serializable {

    /**
     * Both formats are static and shared by every instance; getRequirementsList changes
     * DECIMAL_FORMAT's minimum fraction digits, so that setting carries over into later calls.
     */
    private static final DecimalFormat INTEGERS_FORMAT = DecimalFormats.getIntegersFormat();
    private static final DecimalFormat DECIMAL_FORMAT = DecimalFormats.getDecimalFormat();

    /**
     * The sole field compared by equals.
     */
    @SerializedName("order_id")
    private long orderId;

    /**
     * Ordered route: index 0 is the departure, the last entry is the arrival, and anything in
     * between is a stop.
     */
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;

    @SerializedName("source_time")
    private String sourceTime;

    @SerializedName("finish_time")
    private String finishTime;

    @SerializedName("sum")
    private double totalSum;

    /**
     * Compared case-insensitively against "aborted" and "finished" by isAborted and isFinished.
     */
    @SerializedName("state")
    private String state;

    @SerializedName("client_name")
    private String clientName;

    @SerializedName("client_id")
    private int clientId;

    @SerializedName("create_time")
    private String createTime;

    /**
     * The ISO time fields are returned as raw strings; nothing here parses them.
     */
    @SerializedName("finish_time_iso8601")
    private String finishTimeIso;

    @SerializedName("client_inside_time_iso8601")
    private String clientInsideTime;

    @SerializedName("at_place_time_iso8601")
    private String atPlaceTime;

    @SerializedName("moving_to_source_address_time_iso8601")
    private String movingSourceAddressTime;

    @SerializedName("employee_id")
    private int employeeId;

    @SerializedName("employee_name")
    private String employeeName;

    @SerializedName("is_prize")
    private boolean isPrize;

    /**
     * A null value counts as a normal order in isNormalOrder and as neither family case.
     */
    @SerializedName("order_ownership")
    private OrderForStateResponse.Ownership orderOwnership;

    /**
     * Has no SerializedName and is filled through setOrderTrack.
     */
    private ArrayList<MapGeoPosition> orderTrack;

    /**
     * Source for every detail-backed getter; null until setHistoryItemDetails is called.
     */
    private OrderDetails historyItemDetails;

    @SerializedName("auto_payment")
    private AutoPayment autoPayment;

    // Флаг успешной загрузки деталей для заказа
    private boolean detailsLoaded;

    /**
     * Sets only the summary fields; details stay null and detailsLoaded stays false, so detail
     * getters return null until both are set.
     */
    public OrdersHistoryItem(long orderId, List<AddressAfterCreating> addresses, String sourceTime, String finishTime, double totalSum) {
        this.orderId = orderId;
        this.addresses = addresses;
        this.sourceTime = sourceTime;
        this.finishTime = finishTime;
        this.totalSum = totalSum;
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    /**
     * With a single address, the departure and arrival are the same object.
     */
    public AddressAfterCreating getArrivalAddress() {
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }
        return addresses.get(addresses.size() - 1);
    }

    /**
     * Passes the crew id and driver id from the details to the shared mapper, which resolves the
     * crew.
     */
    public CrewInfo getAssignedCrew() {
        if (historyItemDetails == null) {
            return null;
        }
        return OrdersHistoryMapper.getInstance().getCrewInfo(historyItemDetails.getCrewId(), historyItemDetails.getDriverId());
    }

    public String getClientInsideTime() {
        return clientInsideTime;
    }

    public String getClientName() {
        if (historyItemDetails == null) {
            return null;
        }
        return historyItemDetails.getClientName();
    }

    public String getCreateTime() {
        return createTime;
    }

    /**
     * Returns null only before details are loaded; after that it falls back to a FakeCrewType when
     * the group id is 0, the cache is empty or missing, or no cached type matches. Example: group
     * id 5 with cached ids 3 and 5 returns the cached type with id 5.
     */
    public CrewType getCrewGroup() {
        if (!detailsLoaded) {
            return null;
        }
        // Reads historyItemDetails without a null check, relying on the flag being set only after
        // details are attached.
        if (historyItemDetails.getCrewGroupId() == 0) {
            return new FakeCrewType();
        }
        ListCrewTypes listCrewTypes = CrewTypesCache.getInstance().getCachedCrewTypes();
        if (listCrewTypes == null) {
            return new FakeCrewType();
        }
        List<CrewType> crewTypes = listCrewTypes.getCrewTypes();
        if (crewTypes == null || crewTypes.isEmpty()) {
            return new FakeCrewType();
        }
        for (CrewType groupItem : crewTypes) {
            if (groupItem.getCrewTypeId() == historyItemDetails.getCrewGroupId()) {
                return groupItem;
            }
        }
        return new FakeCrewType();
    }

    public AddressAfterCreating getDepartureAddress() {
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }
        return addresses.get(0);
    }

    public int getEmployeeId() {
        return employeeId;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public Feedback getFeedback() {
        if (historyItemDetails == null) {
            return null;
        }
        return historyItemDetails.getFeedback();
    }


    public String getFinishTime() {
        return finishTime;
    }

    public String getFinishTimeIso() {
        return finishTimeIso;
    }

    public OrderDetails getHistoryItemDetails() {
        return historyItemDetails;
    }

    public String getMovingSourceAddressTime() {
        return movingSourceAddressTime;
    }

    public long getOrderId() {
        return orderId;
    }

    public ArrayList<MapGeoPosition> getOrderTrack() {
        return orderTrack;
    }

    public OrderHistoryPaymentOptions getPaymentOptions() {
        if (historyItemDetails == null) {
            return null;
        }
        return historyItemDetails.getPaymentOptions();
    }

    public List<RequirementState> getRequirements() {
        if (historyItemDetails == null) {
            return null;
        }
        return historyItemDetails.getRequirements();
    }

    /**
     * Returns null when details aren't loaded, the order has no requirement states, or the catalog
     * is missing or empty; otherwise returns a list that may be empty. Output follows the
     * catalog's order, not the order of the states.
     */
    public List<String> getRequirementsList() {
        if (!detailsLoaded) {
            return null;
        }
        List<RequirementState> requirementStates = historyItemDetails.getRequirements();
        if (requirementStates == null || requirementStates.isEmpty()) {
            return null;
        }
        // The requirement returned for the order's crew group is left out of the lines by matching
        // on its id.
        Requirement tipsRequirement = getTipsRequirement();
        List<RequirementState> availableRequirements = new ArrayList<>();
        if (tipsRequirement != null) {
            // Null states are dropped here; in the else branch they are copied over and later
            // skipped by getTheSameRequirementForState.
            for (RequirementState requirementState : historyItemDetails.getRequirements()) {
                if (requirementState == null) {
                    continue;
                }
                if (requirementState.getId() != tipsRequirement.getRequirementId()) {
                    availableRequirements.add(requirementState);
                }
            }
        } else {
            availableRequirements.addAll(historyItemDetails.getRequirements());
        }

        ListRequirements listRequirements = RequirementsRepository.getInstance().getListRequirements();
        if (listRequirements == null) {
            return null;
        }
        List<Requirement> requirements = listRequirements.getRequirements();
        if (requirements == null || requirements.isEmpty()) {
            return null;
        }
        List<String> items = new ArrayList<>();
        for (Requirement requirement : requirements) {
            // Acceleration requirements and those without a value descriptor never produce a line.
            if (requirement == null || requirement.isAcceleration()) {
                continue;
            }
            Requirement.Value value = requirement.getValue();
            if (value == null) {
                continue;
            }

            // Catalog entries the order didn't set are skipped.
            RequirementState requirementState = getTheSameRequirementForState(availableRequirements, requirement);
            if (requirementState == null) {
                continue;
            }
            Requirement.ValueType valueType = value.getValueType();
            String representation = null;
            boolean addValue = false;

            // Each case sets addValue only when the order's value differs from the catalog
            // default, and then builds a "name - value" line, except BOOL which uses the name
            // alone.
            switch (valueType) {
                case NUM:
                    // A missing number counts as 0, so it is shown only when the default is
                    // non-zero.
                    double numValue = requirementState.getNumberValue() != null ? requirementState.getNumberValue() : 0;
                    if (value.isDecimalValue()) {
                        if (value.getDecimalValue() != numValue) {
                            String numberValueString = String.valueOf(numValue);
                            if (!TextUtils.isEmpty(numberValueString)) {
                                // The value is cast to float before its fraction digits are
                                // counted; when none are reported the value is printed in integer
                                // format, for example 3.0 becomes "name - 3".
                                int newFractionDigits = NumberUtils.getFractionDigits((float) numValue);
                                if (newFractionDigits <= 0) {
                                    representation = String.format("%1$s - %2$s", requirement.getName(), INTEGERS_FORMAT.format((int) numValue));
                                    addValue = true;
                                } else {
                                    // Changes the shared static format before building the
                                    // formatter from it.
                                    DECIMAL_FORMAT.setMinimumFractionDigits(newFractionDigits);
                                    AmountFormatter amountFormatter = new AmountFormatter(DECIMAL_FORMAT, newFractionDigits);
                                    String formattedString = amountFormatter.format(numberValueString, numValue);
                                    // Counts the characters after the format's decimal separator;
                                    // if the separator is absent, indexOf gives -1, so the whole
                                    // string is counted.
                                    int originFractionDigits = formattedString.substring(
                                            formattedString.indexOf(DECIMAL_FORMAT.getDecimalFormatSymbols().getDecimalSeparator()) + 1
                                    ).length();

                                    // A result that ends in the separator gets newFractionDigits
                                    // zeros appended: "2." with 2 digits becomes "2.00".
                                    if (formattedString.endsWith(NumberUtils.getDecimalSeparator())) {
                                        formattedString = String.format("%1$s%2$s", formattedString, HtmlUtils.repeat("0", newFractionDigits));
                                        representation = String.format("%1$s - %2$s", requirement.getName(), formattedString);
                                        addValue = true;
                                    } else if (originFractionDigits < newFractionDigits) {
                                        formattedString = String.format("%1$s%2$s", formattedString, HtmlUtils.repeat("0", newFractionDigits - originFractionDigits));
                                        representation = String.format("%1$s - %2$s", requirement.getName(), formattedString);
                                        addValue = true;
                                    } else {
                                        // Formats again with the same inputs as formattedString,
                                        // so the output matches the unpadded result.
                                        representation = String.format("%1$s - %2$s", requirement.getName(), amountFormatter.format(numberValueString, numValue));
                                        addValue = true;
                                    }
                                }

                            }
                        }
                    } else {
                        // The default is truncated to long before the comparison: with a default
                        // of 2.0, a value of 2 is hidden and a value of 3 prints "name - 3".
                        if (((long) value.getDecimalValue()) != numValue) {
                            representation = String.format("%1$s - %2$s", requirement.getName(), INTEGERS_FORMAT.format((long) numValue));
                            addValue = true;
                        }
                    }
                    break;

                case ENUM:
                    // The stored number is an index into the value's string list, truncated from
                    // double; a missing number selects index 0.
                    int index = requirementState.getNumberValue() != null ? (int) (double) requirementState.getNumberValue() : 0;
                    List<String> valuesList = value.getTypeStrListValues();
                    if (valuesList != null && valuesList.size() > index) {
                        String defaultValue = value.getStringValue();
                        String currentValue = valuesList.get(index);
                        // Shown only when the selected entry differs from the default string; an
                        // empty entry is shown as a dash.
                        if (currentValue == null || !currentValue.equals(defaultValue)) {
                            representation = String.format("%1$s - %2$s", requirement.getName(), TextUtils.isEmpty(currentValue) ? "—" : currentValue);
                            addValue = true;
                        }
                    }
                    break;

                case BOOL:
                    // A missing boolean counts as false, so only a true value with a false default
                    // is shown; a false value never appears even when the default is true.
                    boolean rBoolValue = requirementState.getBooleanValue() != null && requirementState.getBooleanValue();
                    if (rBoolValue && rBoolValue != value.getBooleanValue()) {
                        representation = requirement.getName();
                        addValue = true;
                    }
                    break;

                case NUM_LIST:
                    double numListValue = requirementState.getNumberValue() != null ? (double) requirementState.getNumberValue() : 0;
                    // A default with a fractional part selects decimal formatting. The value is
                    // then compared with the full default, fractional part included.
                    if (value.getDecimalValue() - (int) value.getDecimalValue() != 0) {
                        if (value.getDecimalValue() != numListValue) {
                            String numberValueString = String.valueOf(numListValue);
                            if (!TextUtils.isEmpty(numberValueString)) {
                                // Unlike the NUM case, no zero padding is applied; the formatter's
                                // output is used as it is.
                                int newFractionDigits = NumberUtils.getFractionDigits((float) numListValue);
                                AmountFormatter amountFormatter = new AmountFormatter(DECIMAL_FORMAT, newFractionDigits);
                                representation = String.format("%1$s - %2$s", requirement.getName(), amountFormatter.format(numberValueString, numListValue));
                                addValue = true;
                            }
                        }
                    } else {
                        // Here the full default is compared without truncating it to long, unlike
                        // the NUM integer branch.
                        if (value.getDecimalValue() != numListValue) {
                            representation = String.format("%1$s - %2$s", requirement.getName(), INTEGERS_FORMAT.format((long) numListValue));
                            addValue = true;
                        }
                    }
                    break;

                case DATE:
                case DATE_TIME:
                    // The stored number is seconds, truncated to long and then multiplied by 1000
                    // to get milliseconds: 60 becomes 60000. Dates are shown whenever they are
                    // positive, with no comparison to a default.
                    Long longValue = requirementState.getNumberValue() != null ? (long) (double) requirementState.getNumberValue() * 1000L : null;

                    if (longValue == null || longValue <= 0) {
                        break;
                    }

                    Date date = new Date(longValue);
                    String formattedDate;

                    // DATE uses the day-only pattern; DATE_TIME adds minutes, or seconds when the
                    // value asks for them.
                    if (value.getValueType() == Requirement.ValueType.DATE) {
                        formattedDate = TimeProvider.getInstance().formatDate(date, "dd.MM.yyyy");
                    } else {
                        formattedDate = TimeProvider.getInstance().formatDate(date,
                                value.isUseSecondsForDateTime() ? "dd.MM.yyyy HH:mm:ss" : "dd.MM.yyyy HH:mm");
                    }

                    representation = String.format("%1$s - %2$s", requirement.getName(), formattedDate);
                    addValue = true;
                    break;

                case STR:
                    // A missing string counts as empty; it is shown when the default is null or
                    // differs, and an empty value is shown as a dash.
                    String rStringValue = requirementState.getStringValue() != null ? requirementState.getStringValue() : "";
                    if (value.getStringValue() == null || !value.getStringValue().equals(rStringValue)) {
                        representation = String.format("%1$s - %2$s", requirement.getName(), TextUtils.isEmpty(rStringValue) ? "—" : rStringValue);
                        addValue = true;
                    }
                    break;
            }

            // representation is always non-null whenever addValue was set.
            if (addValue) {
                items.add(representation);
            }
        }
        return items;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public String getState() {
        return state;
    }

    /**
     * Returns the addresses strictly between the first and the last, so fewer than three addresses
     * yield an empty list; with four addresses it returns indices 1 and 2.
     */
    public List<AddressAfterCreating> getStopsAddress() {
        List<AddressAfterCreating> stopsAddress = new ArrayList<>();
        if (addresses != null && addresses.size() > 2) {
            for (int i = 1, addressesSize = addresses.size() - 1; i < addressesSize; i++) {
                stopsAddress.add(addresses.get(i));
            }
        }

        return stopsAddress;
    }

    /**
     * Dereferences historyItemDetails directly, so it must only be called once details are
     * attached; it looks up the crew type for the order's group id in the cache and asks the
     * repository for that crew's requirement.
     */
    public Requirement getTipsRequirement() {
        int groupId = historyItemDetails.getCrewGroupId();
        CrewType crewGroup = CrewTypesCache.getInstance().findCrewType(groupId);
        return RequirementsRepository.getInstance().getRequirementForCrew(crewGroup);
    }

    /**
     * Returns the first non-null state that isTheSameRequirement matches, or null for empty input
     * or a null requirement.
     */
    public static RequirementState getTheSameRequirementForState(List<RequirementState> requirementStates, Requirement requirement) {
        if (requirementStates == null || requirementStates.isEmpty() || requirement == null) {
            return null;
        }
        for (RequirementState requirementState : requirementStates) {
            if (requirementState == null) {
                continue;
            }
            if (requirementState.isTheSameRequirement(requirement)) {
                return requirementState;
            }
        }
        return null;
    }

    public double getTotalSum() {
        return totalSum;
    }

    public boolean isAborted() {
        return state != null && state.equalsIgnoreCase("aborted");
    }

    /**
     * The pay-system checks are true only when auto_payment was present and its system equals the
     * one named.
     */
    public boolean isApplePayUsed() {
        return autoPayment != null && autoPayment.paySystem != null && autoPayment.paySystem == PaySystem.APPLE_PAY;
    }

    public boolean isCardPayUsed() {
        return autoPayment != null && autoPayment.paySystem != null && autoPayment.paySystem == PaySystem.CARD;
    }

    public boolean isDetailsLoaded() {
        return detailsLoaded;
    }

    public boolean isFamilyMemberOrder() {
        if (orderOwnership == null) {
            return false;
        }
        return (orderOwnership == OrderForStateResponse.Ownership.FAMILY_MEMBER);
    }

    public boolean isFamilyOwnerOrder() {
        if (orderOwnership == null) {
            return false;
        }
        return (orderOwnership == OrderForStateResponse.Ownership.FAMILY_OWNER);
    }

    public boolean isFinished() {
        return state != null && state.equalsIgnoreCase("finished");
    }

    /**
     * Together with the two methods below, classifies fiscal operations as any, more than one, or
     * exactly one; all three are false without details.
     */
    public boolean isFiscalOperationsExists() {
        return historyItemDetails != null && !CollectionUtils.isEmpty(historyItemDetails.getFiscalOperations());
    }

    public boolean isGooglePayUsed() {
        return autoPayment != null && autoPayment.paySystem != null && autoPayment.paySystem == PaySystem.GOOGLE_PAY;
    }

    public boolean isMultipleFiscalOperationExists() {
        return historyItemDetails != null && !CollectionUtils.isEmpty(historyItemDetails.getFiscalOperations()) && historyItemDetails.getFiscalOperations().size() > 1;
    }

    /**
     * Missing ownership is treated as a normal order.
     */
    public boolean isNormalOrder() {
        if (orderOwnership == null) {
            return true;
        }
        return (orderOwnership == OrderForStateResponse.Ownership.NORMAL);
    }

    public boolean isOnlySingleFiscalOperationExists() {
        return historyItemDetails != null && !CollectionUtils.isEmpty(historyItemDetails.getFiscalOperations()) && historyItemDetails.getFiscalOperations().size() == 1;
    }

    public boolean isQrPayUsed() {
        return autoPayment != null && autoPayment.paySystem != null && autoPayment.paySystem == PaySystem.QR;
    }

    public boolean isSberPayUsed() {
        return autoPayment != null && autoPayment.paySystem != null && autoPayment.paySystem == PaySystem.SBER_PAY;
    }

    /**
     * Equality rests on orderId alone; two items with the same id are equal even when their
     * details differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrdersHistoryItem that = (OrdersHistoryItem) o;
        return orderId == that.orderId;
    }

    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    /**
     * Set to true only after a non-null OrderDetails has been attached, because getCrewGroup,
     * getRequirementsList and getTipsRequirement read the details without checking them.
     */
    public void setDetailsLoaded(boolean detailsLoaded) {
        this.detailsLoaded = detailsLoaded;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public void setHistoryItemDetails(OrderDetails historyItemDetails) {
        this.historyItemDetails = historyItemDetails;
    }

    /**
     * Changing the id also changes which items this one equals.
     */
    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public void setOrderTrack(ArrayList<MapGeoPosition> orderTrack) {
        this.orderTrack = orderTrack;
    }

    public void setSourceTime(String sourceTime) {
        this.sourceTime = sourceTime;
    }

    public void setTotalSum(double totalSum) {
        this.totalSum = totalSum;
    }

    /**
     * Wraps the auto_payment object and has no accessors; the outer class reads paySystem
     * directly.
     */
    @Keep
    public static class AutoPayment implements Serializable {
        @SerializedName("pay_system")
        private PaySystem paySystem;
    }

    /**
     * Gson maps the listed JSON strings to these constants; an unrecognized string leaves
     * paySystem null, so every is*PayUsed check returns false.
     */
    @Keep
    public enum PaySystem implements Serializable {
        @SerializedName("card")
        CARD,
        @SerializedName("gpay")
        GOOGLE_PAY,
        @SerializedName("apple_pay")
        APPLE_PAY,
        @SerializedName("qr")
        QR,
        @SerializedName("sber_pay")
        SBER_PAY
    }
}
