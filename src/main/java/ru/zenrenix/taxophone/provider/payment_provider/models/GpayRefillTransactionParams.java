/*
 * Extends the Google Pay transaction parameters with refill data: the receiver, the crew account,
 * the card sum and the card info.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

@Keep
public class GpayRefillTransactionParams extends GpayTransactionCreationParams {

    private final String accountId;
    private final int receiverId;
    private final double cardSum;
    private final PaymentOptions.GpayCardInfo info;

    public GpayRefillTransactionParams(double totalSum, String merchantId, String source, String accountId,
                                       String description, String redirectionUrl, String paymentMethodMobile,
                                       String paymentOptionRef, CrewInfo crewInfo, ClientInfo clientInfo,
                                       double cardSum, PaymentOptions.GpayCardInfo gpayCardInfo, Long orderId) {
        super(totalSum, merchantId, source, accountId, description, redirectionUrl, paymentMethodMobile, paymentOptionRef, orderId);
        // The accountId argument goes only to the superclass. This field holds the crew's platform
        // id instead, or an empty string when there is no crew.
        this.accountId = crewInfo != null ? crewInfo.getPlatformCrewId() : "";
        // With no client info, the receiver id is -1.
        this.receiverId = clientInfo != null ? clientInfo.getId() : -1;
        this.cardSum = cardSum;
        // The card info object is stored as passed in and may be null.
        this.info = gpayCardInfo;
    }

    public String getAccountId() {
        return accountId;
    }

    public double getCardSum() {
        return cardSum;
    }

    public PaymentOptions.GpayCardInfo getGpayCardInfo() {
        return info;
    }

    public int getReceiverId() {
        return receiverId;
    }
}
