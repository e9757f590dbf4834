/*
 * Feeds a payment reply with data, attributes and meta sections through CardPaymentAdapter and
 * checks the fields read from each. Id and status come from data and its attributes; the
 * confirmation kind and its page come from meta.
 */
package ru.zenrenix.taxophone.provider.payment_provider.internal.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;

public class CardPaymentAdapterTest {
    private static CardPayment parse(String json) {
        Gson gson = new GsonBuilder().registerTypeAdapter(CardPayment.class, new CardPaymentAdapter()).create();
        return gson.fromJson(json, CardPayment.class);
    }

    @Test
    public void aPaymentWaitingFor3dsCarriesItsPage() {
        CardPayment payment = parse("{\"data\":{\"id\":\"p1\",\"type\":\"order_payments\",\"attributes\":{\"order_id\":\"42\","
                + "\"amount\":\"350.0\",\"status\":\"waiting_confirm\",\"card_id\":\"c1\",\"comission\":\"3.5\"}},"
                + "\"meta\":{\"confirmation\":\"web_form\",\"confirmation_path\":\"https://gate/3ds/p1\"}}");
        assertEquals("p1", payment.getPaymentId());
        assertEquals("42", payment.getOrderId());
        assertTrue(payment.isWaitingConfirmation());
        // The web_form value in meta maps to the CONFIRMATION_WEB constant.
        assertEquals(CardPayment.CONFIRMATION_WEB, payment.getConfirmation());
        assertEquals("https://gate/3ds/p1", payment.getConfirmationPath());
        // The server's key is spelled comission, and the value stays a string, so nothing is
        // rounded.
        assertEquals("3.5", payment.getCommission());
        // A payment still waiting for confirmation cannot be started again.
        assertFalse(payment.canInitiateTransaction());
    }
}
