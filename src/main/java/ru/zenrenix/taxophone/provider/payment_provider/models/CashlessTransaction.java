/*
 * Flattens one Refill, together with its Attributes and Meta parts, into a BaseTransaction
 * subclass. Along the way it converts amount, commission, status and creation time from strings.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import app.format.DateUtils2;

import java.util.Calendar;

@Keep
public class CashlessTransaction extends BaseTransaction {

    private String paymentId;
    private String type;
    private String cardId;
    private double amount;
    private double fee;
    private String currency;
    private String description;
    private Status status;
    private String failedReason;
    private Calendar created;
    private String finished;
    private String paymentAggregator;
    private String confirmation;
    private String confirmationPath;

    public CashlessTransaction(Refill refill) {
        // A null refill, attributes or meta leaves the matching fields at their defaults: null for
        // objects and 0.0 for amount and fee.
        if (refill != null) {
            this.paymentId = refill.getPaymentId();
            this.type = refill.getType();

            Attributes attributes = refill.getAttributes();
            if (attributes != null) {
                this.cardId = attributes.getCardId();
                this.amount = getDoubleFromString(attributes.getAmount());
                this.fee = getDoubleFromString(attributes.getCommission());
                this.currency = attributes.getCurrency();
                this.description = attributes.getDescription();
                // Status comes from the inherited getFromString and the creation time from
                // DateUtils2.parseCalendar, so those helpers decide which string formats are
                // accepted.
                this.status = getFromString(attributes.getStatus());
                this.failedReason = attributes.getFailedReason();
                this.created = DateUtils2.parseCalendar(attributes.getCreated());
                this.finished = attributes.getFinished();
                this.paymentAggregator = attributes.getPaymentAggregator();
            }

            // Confirmation data sits under meta rather than attributes.
            Meta meta = refill.getMeta();
            if (meta != null) {
                this.confirmation = meta.getConfirmation();
                this.confirmationPath = meta.getConfirmationPath();
            }
        }
    }

    public String getCardId() {
        return cardId;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public String getConfirmationPath() {
        return confirmationPath;
    }

    public String getPaymentId() {
        return paymentId;
    }

    /**
     * Overrides the base getter so that code holding a BaseTransaction sees the status parsed
     * above.
     */
    @Override
    public Status getStatus() {
        return status;
    }
}
