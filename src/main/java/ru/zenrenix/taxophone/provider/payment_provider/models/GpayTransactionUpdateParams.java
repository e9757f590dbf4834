/*
 * Carries the gate's transaction id, the wallet token and the sum for changing an open wallet
 * transaction. All of them are set once in the constructor and only read after that.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

/**
 * A change to an open wallet transaction: the wallet's payment token and the sum to charge.
 */
@Keep
public class GpayTransactionUpdateParams {

    private final String transactionId;
    private final String token;
    private final double amount;
    /**
     * Boxed, so a null order id passes through unchanged.
     */
    private final Long orderId;

    public GpayTransactionUpdateParams(String transactionId, String token, double amount, Long orderId) {
        this.transactionId = transactionId;
        this.token = token;
        this.amount = amount;
        this.orderId = orderId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getToken() {
        return token;
    }

    public double getAmount() {
        return amount;
    }

    public Long getOrderId() {
        return orderId;
    }
}
