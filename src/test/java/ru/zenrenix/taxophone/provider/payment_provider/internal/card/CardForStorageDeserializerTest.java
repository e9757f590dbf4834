/*
 * Runs CardForStorageDeserializer through Gson and checks the stored card it builds. The id comes
 * from the top level and every other field comes from the attributes object.
 */
package ru.zenrenix.taxophone.provider.payment_provider.internal.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;

public class CardForStorageDeserializerTest {
    private static CardForStorage parse(String json) {
        Gson gson = new GsonBuilder().registerTypeAdapter(CardForStorage.class, new CardForStorageDeserializer()).create();
        return gson.fromJson(json, CardForStorage.class);
    }

    @Test
    public void aGateCardIsShownMaskedWithItsBrand() {
        CardForStorage card = parse("{\"id\":\"c1\",\"attributes\":{\"number\":\"4111XXXXXXXX1111\",\"brand\":\"visa\","
                + "\"authorized\":true,\"payment_system\":\"card\",\"family_available\":false}}");
        assertEquals("c1", card.getCardId());
        assertEquals("4111\u2217\u2217\u2217\u2217\u2217\u2217\u2217\u22171111", card.getNumber());
        assertTrue(card.isAuthorized());
        assertTrue(card.isBrandVisa());
        assertFalse(card.isSberPayCard());
    }

    @Test
    public void aSberPayCardIsNotShownAsVisa() {
        CardForStorage card = parse("{\"id\":\"c2\",\"attributes\":{\"number\":\"4276XXXXXXXX0001\",\"brand\":\"visa\","
                + "\"authorized\":true,\"payment_system\":\"sber_pay\",\"family_available\":true,\"aggregator_type\":\"sberPay\"}}");
        assertTrue(card.isSberPayCard());
        // The brand field says visa, but a SberPay card is not reported as Visa, so the SberPay
        // check overrides the brand.
        assertFalse(card.isBrandVisa());
        assertTrue(card.isFamilyAvailable());
    }
}
