/*
 * Turns one card object from the card API into a CardForStorage, reading the id from the top level
 * and the rest from its attributes member. Registered as a Gson type adapter, it is used both for
 * single cards and for each element of a card array. The id, attributes and the number, brand,
 * authorized, payment_system and family_available keys must be present.
 */
package ru.zenrenix.taxophone.provider.payment_provider.internal.card;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;

class CardForStorageDeserializer implements JsonDeserializer<CardForStorage> {

    @Override
    public CardForStorage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject cardJson = json.getAsJsonObject();

        CardForStorage card = new CardForStorage();
        card.setCardId(cardJson.get("id").getAsString());

        JsonObject attributes = cardJson.get("attributes").getAsJsonObject();
        // Masking characters are swapped, so "4111XXXXXXXX1111" is stored as "4111********1111".
        card.setNumber(attributes.get("number").getAsString().replace('X', '*'));
        card.setBrand(attributes.get("brand").getAsString());
        card.setAuthorized(attributes.get("authorized").getAsBoolean());
        card.setPaymentSystem(attributes.get("payment_system").getAsString());
        card.setFamilyAvailable(attributes.get("family_available").getAsBoolean());
        // aggregator_type is optional: when absent or JSON null the setter is not called and the
        // card keeps its default.
        if(attributes.get("aggregator_type") != null && !attributes.get("aggregator_type").isJsonNull()) {
            card.setAggregatorType(attributes.get("aggregator_type").getAsString());
        }

        return card;
    }
}
