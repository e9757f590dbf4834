/*
 * Flattens the gate's Tips object, together with the meta attached to it, into one tips payment
 * with a numeric amount and a Status. A null Tips, attributes or meta leaves the matching fields
 * at their defaults: null, or 0 for the amount.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

/**
 * Tips payment built from the gate's Tips, with the string amount converted to a number.
 */
@Keep
public class TipsTransaction extends BaseTransaction {

    private String paymentId;
    private String cardId;
    private double amount;
    private Status status;
    private String confirmation;
    private String confirmationPath;

    public TipsTransaction(Tips tips) {
        if (tips != null) {
            this.paymentId = tips.getPaymentId();
            Attributes attributes = tips.getAttributes();
            if (attributes != null) {
                this.cardId = attributes.getCardId();
                // The string-to-number and string-to-Status conversions are inherited helpers, and
                // they decide what a malformed value becomes.
                this.amount = getDoubleFromString(attributes.getAmount());
                this.status = getFromString(attributes.getStatus());
            }
            Meta meta = tips.getMeta();
            if (meta != null) {
                this.confirmation = meta.getConfirmation();
                this.confirmationPath = meta.getConfirmationPath();
            }
        }
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getCardId() {
        return cardId;
    }

    public double getAmount() {
        return amount;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public String getConfirmationPath() {
        return confirmationPath;
    }

    /**
     * Returns the status converted from the attributes. It stays null when the Tips or its
     * attributes were null.
     */
    @Override
    public Status getStatus() {
        return status;
    }
}
