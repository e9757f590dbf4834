/*
 * Turns the gate's data/attributes/meta reply into a CardPayment, reading each value as text
 * through one helper, so absent or null keys become null fields.
 */
package ru.zenrenix.taxophone.provider.payment_provider.internal.payment;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;

/**
 * Reads an order payment of the payment gate: {data:{id, attributes:{order_id, amount, status,
 * currency, comission, description, card_id, created, finished, failed_reason}}, meta:{confirmation,
 * confirmation_path}}. A missing value stays null.
 */
class CardPaymentAdapter implements JsonDeserializer<CardPayment> {

    @Override
    public CardPayment deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject root = json.getAsJsonObject();
        // A reply without data is read as the data object itself; a data value that is not an
        // object throws ClassCastException.
        JsonObject data = root.has("data") ? root.getAsJsonObject("data") : root;
        // Missing attributes or meta become empty objects, so every field read from them is null
        // instead of the read failing.
        JsonObject attributes = data.has("attributes") ? data.getAsJsonObject("attributes") : new JsonObject();
        JsonObject meta = root.has("meta") && root.get("meta").isJsonObject() ? root.getAsJsonObject("meta") : new JsonObject();

        CardPayment payment = new CardPayment();
        // The id sits beside attributes in data, not inside them.
        payment.setPaymentId(text(data, "id"));
        payment.setOrderId(text(attributes, "order_id"));
        payment.setAmount(text(attributes, "amount"));
        payment.setStatus(text(attributes, "status"));
        payment.setCurrency(text(attributes, "currency"));
        payment.setCommission(text(attributes, "comission"));
        payment.setDescription(text(attributes, "description"));
        payment.setCardId(text(attributes, "card_id"));
        payment.setCreated(text(attributes, "created"));
        payment.setFinished(text(attributes, "finished"));
        payment.setFailedReason(text(attributes, "failed_reason"));
        payment.setConfirmation(text(meta, "confirmation"));
        payment.setConfirmationPath(text(meta, "confirmation_path"));
        return payment;
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        // Numbers come back as their text, so an amount of 150.5 becomes "150.5".
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
