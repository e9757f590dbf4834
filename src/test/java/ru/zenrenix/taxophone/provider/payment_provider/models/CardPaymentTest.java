/*
 * Checks when canInitiateTransaction allows a new card payment, using the fake payment and real
 * payments set to each status.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CardPaymentTest {
    private static CardPayment withStatus(String status) {
        CardPayment payment = new CardPayment();
        payment.setStatus(status);
        return payment;
    }

    @Test
    public void anOrderWithoutAPaymentMayBePaid() {
        // getFake stands for an order with no payment yet, and such an order may be paid.
        CardPayment none = CardPayment.getFake();
        assertTrue(none.isFake());
        assertTrue(none.canInitiateTransaction());
    }

    @Test
    public void onlyAFailedOrCancelledPaymentMayBeRepeated() {
        // Only failed and cancelled allow a new payment. Pending, waiting_confirm, success and a
        // null status all block it.
        assertTrue(withStatus("failed").canInitiateTransaction());
        assertTrue(withStatus("cancelled").canInitiateTransaction());
        assertFalse(withStatus("pending").canInitiateTransaction());
        assertFalse(withStatus("waiting_confirm").canInitiateTransaction());
        assertFalse(withStatus("success").canInitiateTransaction());
        assertFalse(withStatus(null).canInitiateTransaction());
    }
}
