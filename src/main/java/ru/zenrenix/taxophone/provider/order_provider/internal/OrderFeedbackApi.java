/*
 * Static helpers that send a trip rating, a rating with requirement attributes, or an order photo
 * to the server, and fetch a stored photo, each through ApiClient with the current access token.
 * The calls check the reply the same way. A failed HTTP call, a null body, a non-zero "code" (its
 * value becomes the message) or a JSON shape error ends in IOException. Success returns true, or
 * the photo string. The build* methods only assemble request bodies. buildRatingBody reads the
 * active order from OrderProvider, while the attribute variant takes the order id and favourite
 * kind from the caller.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import app.order.OrderProvider;

import app.logging.Logger2;

import auth.AuthManager;

import api.ApiClient;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public abstract class OrderFeedbackApi {
    /**
     * Only requirements that have a logical value and are selected become entries of the form
     * {"id", "bool_value"}, so bool_value is always true. The method returns null for a null or
     * empty list, or when nothing qualifies.
     */
    private static JsonArray buildAttributeValues(List<Requirement> selectedRequirements){
        if(selectedRequirements == null || selectedRequirements.isEmpty()){
            return null;
        }

        JsonArray attributeValues = new JsonArray();
        for(Requirement requirement : selectedRequirements){
            if(requirement == null){
                continue;
            }

            final Requirement.Value requirementValue = requirement.getValue();
            if (requirementValue == null || !requirementValue.isLogicalValue()){
                continue;
            }

            if(requirement.isSelectedFeedback()) {
                JsonObject attributeValue = new JsonObject();
                attributeValue.addProperty("id", requirement.getRequirementId());
                attributeValue.addProperty("bool_value", requirement.isSelectedFeedback());
                attributeValues.add(attributeValue);
            }
        }

        // With nothing selected, the result is null rather than an empty array.
        if(attributeValues.isEmpty()) {
            attributeValues = null;
        }
        return attributeValues;
    }

    /**
     * The token is passed on without a null check here.
     */
    public static String getOrderPhoto(long orderId, int index) throws IOException {
        String authToken = AuthManager.getInstance().getAccessToken();

        Response<JsonObject> response =
                ApiClient.getInstance().getOrderPhoto(authToken, orderId, index);
        if (response == null || !response.isSuccessful()) {
            throw new IOException();
        }

        try {
            // Проверяем статус
            final JsonObject json = response.body();
            if (json == null) {
                throw new IOException();
            }

            final int code = json.get("code").getAsInt();
            if (code != 0) {
                throw new IOException(String.valueOf(code));
            }

            // Ищем информацию об ответе (photo)
            final JsonElement dataElement = json.get("data");
            // An absent or JSON-null "data" or "photo" returns null instead of throwing; only
            // transport, code and shape errors throw.
            if (dataElement != null && !dataElement.isJsonNull()) {
                final JsonObject data = dataElement.getAsJsonObject();
                if (data != null) {
                    final JsonElement photoElement = data.get("photo");
                    if (photoElement != null && !photoElement.isJsonNull()) {
                        return photoElement.getAsString();
                    }
                }
            }
            return null;
        } catch (JsonParseException parseException) {
            Logger2.getInstance().logException(parseException);
        } catch (IllegalStateException parseException) {
            Logger2.getInstance().logException(parseException);
        }

        // The end is reached only after a caught parse error has been logged.
        throw new IOException();
    }

    private static JsonObject buildRatingBody(int rating, String feedback) {
        JsonObject body = new JsonObject();
        body.addProperty("rating", rating);

        // With no active order, order_id is 0 and favourite_kind comes from a fresh CrewInfo.
        // "usual" is used only when the active order has no assigned crew.
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        body.addProperty("order_id", (activeOrder != null ? activeOrder.getOrderId() : 0L));
        body.addProperty("text", feedback);

        CrewInfo activeCrew;
        if (activeOrder != null) {
            activeCrew = activeOrder.getAssignedCrew();
        } else {
            activeCrew = new CrewInfo();
        }
        body.addProperty("favourite_kind", activeCrew != null ? activeCrew.getFavoriteKind() : "usual");
        return body;
    }

    private static JsonObject buildRatingWithAttributes(List<Requirement> selectedRequirements, int rating, String feedback, long orderId, String favouriteKind){
        JsonObject body = new JsonObject();
        body.addProperty("rating", rating);
        body.addProperty("order_id", orderId);
        body.addProperty("text", feedback);
        body.addProperty("favourite_kind", favouriteKind);

        // For a non-null list, "attribute_values" is added even when buildAttributeValues returns
        // null; for a null list, the key is left out entirely.
        if(selectedRequirements != null){
            final JsonArray jsonArray = buildAttributeValues(selectedRequirements);
            body.add("attribute_values", jsonArray);
        }
        return body;
    }

    private static JsonObject buildPhotoBody(int index, String photo, long orderId) {
        JsonObject body = new JsonObject();
        // "number" carries the photo index the caller passed in.
        body.addProperty("number", index);
        body.addProperty("order_id", orderId);
        body.addProperty("photo", photo);
        return body;
    }

    public static boolean sendRating(int rating, String feedback) throws IOException {
        final String authToken = AuthManager.getInstance().getAccessToken();
        // The body is built before the request, so the active order is read at the moment of the
        // call.
        final JsonObject requestBody = buildRatingBody(rating, feedback);

        Response<JsonObject> response;
        response = ApiClient.getInstance().sendFeedback(authToken, requestBody);
        if (response == null || !response.isSuccessful()) {
            throw new IOException();
        }

        try {
            // Проверяем статус
            final JsonObject json = response.body();
            if (json == null) {
                throw new IOException();
            }

            final int code = json.get("code").getAsInt();
            if (code != 0) {
                throw new IOException(String.valueOf(code));
            }

            return true;
        } catch (JsonParseException parseException) {
            Logger2.getInstance().logException(parseException);
        } catch (IllegalStateException parseException) {
            Logger2.getInstance().logException(parseException);
        }

        throw new IOException();
    }

    public static boolean sendRatingWithAttributes(List<Requirement> selectedRequirements, int rating, String feedback, long orderId, String favouriteKind) throws IOException {
        final String authToken = AuthManager.getInstance().getAccessToken();
        // Unlike sendRating, nothing is read from OrderProvider; all order data comes from the
        // arguments.
        final JsonObject requestBody = buildRatingWithAttributes(selectedRequirements, rating, feedback, orderId, favouriteKind);

        Response<JsonObject> response;
        response = ApiClient.getInstance().sendFeedback(authToken, requestBody);
        if (response == null || !response.isSuccessful()) {
            throw new IOException();
        }

        try {
            // Проверяем статус
            final JsonObject json = response.body();
            if (json == null) {
                throw new IOException();
            }

            final int code = json.get("code").getAsInt();
            if (code != 0) {
                throw new IOException(String.valueOf(code));
            }

            return true;
        } catch (JsonParseException parseException) {
            Logger2.getInstance().logException(parseException);
        } catch (IllegalStateException parseException) {
            Logger2.getInstance().logException(parseException);
        }

        throw new IOException();
    }

    public static boolean sendOrderPhoto(int index, String photo, long orderId)
            throws IOException {
        final String authToken = AuthManager.getInstance().getAccessToken();
        final JsonObject requestBody = buildPhotoBody(index, photo, orderId);

        Response<JsonObject> response;
        response = ApiClient.getInstance().uploadOrderPhoto(authToken, requestBody);
        if (response == null || !response.isSuccessful()) {
            // Transport and parse failures name the photo index in the message, while a non-zero
            // code gives only the code.
            throw new IOException(String.format("photo index %d", index));
        }

        try {
            // Проверяем статус
            final JsonObject json = response.body();
            if (json == null) {
                throw new IOException();
            }

            final int code = json.get("code").getAsInt();
            if (code != 0) {
                throw new IOException(String.valueOf(code));
            }

            return true;
        } catch (JsonParseException parseException) {
            Logger2.getInstance().logException(parseException);
        } catch (IllegalStateException parseException) {
            Logger2.getInstance().logException(parseException);
        }

        throw new IOException(String.format("photo index %d", index));
    }
}
