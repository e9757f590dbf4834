/*
 * Holds, unchanged after construction, the values that are sent to open a wallet transaction at
 * the gate, with a getter for each. The payment system is the one exception: it can be reset later
 * with setPaymentSystem, which lets the system sent differ from the mobile payment method.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

/**
 * What the payment gate needs to open a wallet transaction: the sum, the merchant, the payer's
 * account, the payment method and the order (null for an order not created yet).
 */
@Keep
public class GpayTransactionCreationParams {

    private final double totalSum;
    private final String merchantId;
    private final String source;
    private final String accountId;
    private final String description;
    private final String redirectionUrl;
    private final String paymentMethodMobile;
    private final String paymentOptionRef;
    /**
     * Boxed so it can be null. getOrderId hands that null back as it is, so a caller must check it
     * before unboxing to a long.
     */
    private final Long orderId;
    private String paymentSystem;

    public GpayTransactionCreationParams(double totalSum, String merchantId, String source, String accountId,
                                         String description, String redirectionUrl, String paymentMethodMobile,
                                         String paymentOptionRef, Long orderId) {
        this.totalSum = totalSum;
        this.merchantId = merchantId;
        this.source = source;
        this.accountId = accountId;
        this.description = description;
        this.redirectionUrl = redirectionUrl;
        this.paymentMethodMobile = paymentMethodMobile;
        this.paymentOptionRef = paymentOptionRef;
        this.orderId = orderId;
        // Starts equal to the mobile payment method. The two differ only after setPaymentSystem is
        // called, so the setter must run before the params are read.
        this.paymentSystem = paymentMethodMobile;
    }

    public double getTotalSum() {
        return totalSum;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getSource() {
        return source;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getDescription() {
        return description;
    }

    public String getRedirectionUrl() {
        return redirectionUrl;
    }

    public String getPaymentMethodMobile() {
        return paymentMethodMobile;
    }

    public String getPaymentOptionRef() {
        return paymentOptionRef;
    }

    public Long getOrderId() {
        return orderId;
    }

    public String getPaymentSystem() {
        return paymentSystem;
    }

    public void setPaymentSystem(String paymentSystem) {
        this.paymentSystem = paymentSystem;
    }
}
