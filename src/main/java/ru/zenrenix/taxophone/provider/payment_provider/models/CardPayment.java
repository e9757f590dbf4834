/*
 * Models the state of one card payment as a plain data holder with setters, and turns its status
 * string into yes/no checks. Callers can use these checks to decide whether to start, wait for or
 * report a transaction. getFake builds a placeholder whose status is not_exist, so an absent
 * payment can be told apart from a real one without null checks.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

@Keep
public class CardPayment {
    /**
     * These values are public for callers outside the package; CONFIRMATION_WEB has the same text
     * as CardForGate's web form type.
     */
    public static final String WAITING_CONFIRM_STATUS = "waiting_confirm";
    public static final String CONFIRMATION_WEB = "web_form";
    public static final String CONFIRMATION_AMOUNT = "amount";
    static final String SUCCESS_STATUS = "success";
    static final String FAILED_STATUS = "failed";
    private static final String NOT_EXIST = "not_exist";
    private static final String PENDING_STATUS = "pending";
    private static final String HOLDED_STATUS = "holded";
    private static final String CREATED_STATUS = "created";
    private static final String CANCELLED_STATUS = "cancelled";
    private static final String WAITING_ORDER_END_STATUS = "waiting_order_end";

    private String orderId;
    private String amount;
    private String created;
    private String finished;
    private String failedReason;
    private String paymentId;
    private String status;
    private String currency;
    private String commission;
    private String description;
    private String cardId;
    private String confirmation;
    private String confirmationPath;

    /**
     * Only status is set; every other field stays null, so isFake is the way to recognise this
     * object.
     */
    public static CardPayment getFake() {
        CardPayment card = new CardPayment();
        card.status = NOT_EXIST;
        return card;
    }

    /**
     * True for any non-null status other than created, pending, waiting_confirm,
     * waiting_order_end, holded and success. So failed, cancelled, not_exist and any unknown
     * status all allow a new transaction, while a null status does not.
     */
    public boolean canInitiateTransaction() {
        return status != null
                && !status.equals(CREATED_STATUS)
                && !status.equals(PENDING_STATUS)
                && !status.equals(WAITING_CONFIRM_STATUS)
                && !status.equals(WAITING_ORDER_END_STATUS)
                && !status.equals(HOLDED_STATUS)
                && !status.equals(SUCCESS_STATUS);
    }

    public String getAmount() {
        return amount;
    }

    public String getCardId() {
        return cardId;
    }

    public String getCommission() {
        return commission;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public String getConfirmationPath() {
        return confirmationPath;
    }

    public String getCreated() {
        return created;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public String getFailedReason() {
        return failedReason;
    }

    public String getFinished() {
        return finished;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Each status check tests for null before equals, so an unset status makes every check false.
     */
    public boolean isCreated() {
        return status != null && status.equals(CREATED_STATUS);
    }

    public boolean isFailed() {
        return status != null && status.equals(FAILED_STATUS);
    }

    public boolean isFake() {
        return status != null && status.equals(NOT_EXIST);
    }

    public boolean isPending() {
        return status != null && status.equals(PENDING_STATUS);
    }

    public boolean isSuccessful() {
        return status != null && status.equals(SUCCESS_STATUS);
    }

    /**
     * Counts only created and pending. A payment waiting for confirmation or for the order end is
     * not in progress here, but it still blocks canInitiateTransaction.
     */
    public boolean isTransactionInProgress() {
        return status != null && (status.equals(CREATED_STATUS) || status.equals(PENDING_STATUS));
    }

    public boolean isWaitingConfirmation() {
        return status != null && status.equals(WAITING_CONFIRM_STATUS);
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setCommission(String commission) {
        this.commission = commission;
    }

    public void setConfirmation(String confirmation) {
        this.confirmation = confirmation;
    }

    public void setConfirmationPath(String confirmationPath) {
        this.confirmationPath = confirmationPath;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFailedReason(String failedReason) {
        this.failedReason = failedReason;
    }

    public void setFinished(String finished) {
        this.finished = finished;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Prints "null" for both missing and empty values, so an empty status and an unset one look
     * the same; ids and dates are left out.
     */
    @Override
    public String toString() {
        return "CardPayment: orderId = " + (!TextUtils.isEmpty(orderId) ? orderId : "null")
                + ", status = " + (!TextUtils.isEmpty(status) ? status : "null")
                + ", amount = " + (!TextUtils.isEmpty(amount) ? amount : "null")
                + ", commission = " + (!TextUtils.isEmpty(commission) ? commission : "null")
                + ", currency = " + (!TextUtils.isEmpty(currency) ? currency : "null");
    }
}
