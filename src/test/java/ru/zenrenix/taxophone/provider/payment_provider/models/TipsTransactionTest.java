/*
 * Checks that a TipsTransaction built from Gson-parsed tips reports the id, the amount parsed from
 * its string attribute, the waiting-confirm status and the confirmation path from the meta
 * attached after parsing. It also checks that an unrecognised status and an amount that cannot be
 * parsed read as UNKNOWN and zero.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

public class TipsTransactionTest {
    @Test
    public void tipsFromTheGateCarryTheirConfirmationPage() {
        Gson gson = new Gson();
        Tips tips = gson.fromJson("{\"id\":\"t7\",\"type\":\"tips_by_order\",\"attributes\":{\"amount\":\"150.50\","
                + "\"status\":\"waiting_confirm\"}}", Tips.class);
        // The meta is parsed on its own and set before the wrapper is made; its confirmation_path
        // must come back unchanged.
        tips.setMeta(gson.fromJson("{\"confirmation\":\"web_form\",\"confirmation_path\":\"https://gate/3ds/t7\"}", Meta.class));
        TipsTransaction transaction = new TipsTransaction(tips);
        assertEquals("t7", transaction.getPaymentId());
        // The amount arrives as the string "150.50" and must read as 150.5 within 0.001.
        assertEquals(150.5, transaction.getAmount(), 0.001);
        assertTrue(transaction.isWaitingConfirm());
        assertEquals("https://gate/3ds/t7", transaction.getConfirmationPath());
    }

    @Test
    public void anUnknownOrMissingStatusIsNeitherPaidNorFailed() {
        TipsTransaction transaction = new TipsTransaction(new Gson().fromJson(
                "{\"id\":\"t8\",\"attributes\":{\"amount\":\"x\",\"status\":\"strange\"}}", Tips.class));
        assertEquals(BaseTransaction.Status.UNKNOWN, transaction.getStatus());
        // An amount of "x" must give 0 rather than an exception.
        assertEquals(0, transaction.getAmount(), 0);
    }
}
