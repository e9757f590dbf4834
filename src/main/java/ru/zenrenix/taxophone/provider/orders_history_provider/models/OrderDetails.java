/*
 * Holds the parts of a loaded order state that a history screen shows beyond the list entry, read
 * once in the constructor into final fields. The payment part is derived on the spot by
 * OrderHistoryPaymentOptions from the same state. The lists and the feedback keep whatever the
 * state's getters return.
 */
package ru.zenrenix.taxophone.provider.orders_history_provider.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.FiscalOperation;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;

/**
 * The details of a history order that its list entry lacks, taken from the order's state once
 * it is loaded: crew and driver, client, tariff, feedback, options, receipts and how it was paid.
 */
public class OrderDetails implements Serializable {
    /**
     * Every field is final and set only in the constructor; for the object to serialize, the
     * stored feedback, list and option objects must be serializable too.
     */
    private final int crewId;
    private final int driverId;
    private final int clientId;
    private final String clientName;
    private final int crewGroupId;
    private final String abortReason;
    private final String phoneToDial;
    private final Feedback feedback;
    private final List<RequirementState> requirements;
    private final List<FiscalOperation> fiscalOperations;
    private final OrderHistoryPaymentOptions paymentOptions;

    public OrderDetails(OrderForStateResponse state) {
        CrewInfo crew = state.getCrewInfo();
        // Without crew info both the crew and driver ids fall back to 0, so 0 stands for no crew.
        crewId = crew != null ? crew.getId() : 0;
        driverId = crew != null ? crew.getDriverId() : 0;
        clientId = state.getClientId();
        clientName = state.getClientName();
        crewGroupId = state.getCrewGroup();
        abortReason = state.getAbortReason();
        phoneToDial = state.getPhoneToDial();
        feedback = state.getFeedback();
        requirements = state.getRequirements();
        fiscalOperations = state.getFiscalOperations();
        // Picks the payment type from the state's auto payment and bill (QR, then card, then
        // cashless, then cash) and puts the whole bill sum under that type.
        paymentOptions = new OrderHistoryPaymentOptions(state);
    }

    public int getCrewId() {
        return crewId;
    }

    public int getDriverId() {
        return driverId;
    }

    public int getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public String getAbortReason() {
        return abortReason;
    }

    public String getPhone() {
        return phoneToDial;
    }

    /**
     * True only for a non-null, non-empty number; a string of spaces still counts.
     */
    public boolean phoneExists() {
        return !TextUtils.isEmpty(phoneToDial);
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public List<RequirementState> getRequirements() {
        return requirements;
    }

    public List<FiscalOperation> getFiscalOperations() {
        return fiscalOperations;
    }

    public OrderHistoryPaymentOptions getPaymentOptions() {
        return paymentOptions;
    }
}
