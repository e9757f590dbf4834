/*
 * Filled in two steps within the package. First, the response constructor copies the result code,
 * the named field and the resend flag. Then setOrder and setPayment record the order and payment
 * that were sent. Callers read the result through predicates: code checks against the
 * OrderForCreatingResponse constants, field checks against incorrectField, and typed getters for
 * the saved order. The public no-argument constructor gives an empty state with code -1.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * What the server said about an order the client tried to create, with the order as it was then:
 * which field to correct (the step the main screen reopens), whether the order may be sent again,
 * and the order's contents, so the screen can restore them.
 */
public class OrderState {

    /** The fields the server names in "incorrect_field", by the step that edits them. */
    static final String FIELD_ADDRESSES = "addresses";
    static final String FIELD_COMMENT = "comment";
    static final String FIELD_CREW_GROUP = "crew_group";
    static final String FIELD_PAYMENT = "payment";
    static final String FIELD_SOURCE_TIME = "source_time";
    static final String FIELD_REQUIREMENTS = "attribute_values";

    /**
     * The value -1 marks that no answer is held; it also remains when the response is null.
     */
    private int code = -1;
    private String incorrectField;
    private boolean canCreateOrder;

    private String vtmKey;
    private List<AddressBeforeCreating> addresses = new ArrayList<>();
    private int crewTypeId;
    private CrewInfo crew;
    private String comment;
    private String phone;
    private String flightNumber;
    private Date departureTime;
    private List<Requirement> requirements = new ArrayList<>();
    private boolean useBonus;
    private String paymentType;
    private String cardId;

    public OrderState() {
    }

    OrderState(OrderForCreatingResponse response) {
        if (response != null) {
            code = response.code;
            if (response.data != null) {
                incorrectField = response.data.incorrectField;
                // Without data, incorrectField stays null, which reads as all fields filled, and
                // canCreateOrder stays false.
                canCreateOrder = response.data.canCreateOrder;
            }
        }
    }

    void setOrder(String vtmKey, List<AddressBeforeCreating> addresses, int crewTypeId, CrewInfo crew, String comment,
                  String phone, String flightNumber, Date departureTime, List<Requirement> requirements) {
        this.vtmKey = vtmKey;
        // Both lists are copied, so later changes to the caller's lists do not alter the saved
        // order, and a null list becomes empty. The getters return these copies directly.
        this.addresses = addresses != null ? new ArrayList<>(addresses) : new ArrayList<>();
        this.crewTypeId = crewTypeId;
        this.crew = crew;
        this.comment = comment;
        this.phone = phone;
        this.flightNumber = flightNumber;
        this.departureTime = departureTime;
        this.requirements = requirements != null ? new ArrayList<>(requirements) : new ArrayList<>();
    }

    /**
     * Payment is recorded apart from the order fields, and useBonus is independent of the payment
     * type.
     */
    void setPayment(boolean useBonus, String paymentType, String cardId) {
        this.useBonus = useBonus;
        this.paymentType = paymentType;
        this.cardId = cardId;
    }

    /** No answer is held. */
    public boolean isEmpty() {
        return code == -1;
    }

    /** The order was created. */
    public boolean isCompleted() {
        return code == OrderForCreatingResponse.CODE_SUCCESS;
    }

    public boolean needsCustomValidation() {
        return code == OrderForCreatingResponse.CODE_VALIDATION;
    }

    public boolean isInsufficientFunds() {
        // Two codes count as insufficient funds: the plain insufficient-funds code and the
        // negative-balance code.
        return code == OrderForCreatingResponse.CODE_INSUFFICIENT_FUNDS || code == OrderForCreatingResponse.CODE_NEGATIVE_BALANCE;
    }

    /** The server allows sending the order as it is. */
    public boolean canRedirect() {
        return canCreateOrder;
    }

    /**
     * Reads the same flag as canRedirect.
     */
    public boolean isRetryable() {
        return canCreateOrder;
    }

    public boolean areRequiredFieldsFilled() {
        // A null or empty field name means the server named nothing to correct.
        return incorrectField == null || incorrectField.isEmpty();
    }

    public boolean isSelectingAddress() {
        // Each field check is an exact, case-sensitive match against one FIELD constant, so at
        // most one of these checks is true.
        return FIELD_ADDRESSES.equals(incorrectField);
    }

    public boolean isSelectingComment() {
        return FIELD_COMMENT.equals(incorrectField);
    }

    public boolean isSelectingCrewGroup() {
        return FIELD_CREW_GROUP.equals(incorrectField);
    }

    public boolean isSelectingPayment() {
        return FIELD_PAYMENT.equals(incorrectField);
    }

    public boolean isSelectingPreOrderTime() {
        return FIELD_SOURCE_TIME.equals(incorrectField);
    }

    public boolean isSelectingRequirements() {
        return FIELD_REQUIREMENTS.equals(incorrectField);
    }

    /** Nothing is left to restore: the order went through. */
    public boolean isHandled() {
        // Gives the same result as isCompleted.
        return isCompleted();
    }

    public String getVtmKey() {
        return vtmKey;
    }

    public List<AddressBeforeCreating> getAddresses() {
        return addresses;
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    public CrewInfo getCrew() {
        return crew;
    }

    public String getComment() {
        return comment;
    }

    public String getPhone() {
        return phone;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public Date getDepartureTime() {
        return departureTime;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public boolean isUseBonus() {
        return useBonus;
    }

    public boolean isUseCash() {
        // Matching is exact and case-sensitive; a null or unknown paymentType makes all three
        // payment checks false.
        return "cash".equals(paymentType);
    }

    public boolean isUseCashless() {
        return "cashless".equals(paymentType);
    }

    public boolean isUseCard() {
        return "card".equals(paymentType);
    }

    public String getCardId() {
        return cardId;
    }
}
