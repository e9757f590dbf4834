/*
 * Calls the card API for the current client to bind a card, confirm its authorization, switch
 * family availability, delete a card and load card lists. Request bodies wrap a type, optional id
 * and attributes in a data member, and responses are read back from their data member, with card
 * objects turned into CardForStorage through CardForStorageDeserializer. Binding can return a
 * CardForGate that still needs authorization, after which confirmAuthorization sends the code for
 * that same card. The list loaders record their outcome through PaymentController.setCardsLoaded,
 * and waitForCards polls loadCards until a new card shows up or time runs out. Bind, confirm,
 * update and load failures surface as IOException or, when asked, an empty list.
 */
package ru.zenrenix.taxophone.provider.payment_provider.internal.card;

import androidx.core.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.orders2.PaymentController;

import tellato.VtmSelector;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import ru.zenrenix.taxophone.provider.payment_provider.models.CommonCard;

import startup.InitialDataLoader;

import app.language2.LanguageManager;

import auth.AuthManager;

import app.logging.Logger2;

import api.CardApiClient;

/**
 * Holds only static methods. Being abstract keeps it from being instantiated.
 */
public abstract class CardManager {

    /**
     * Builds {"data":{"type":"authorizations","id":<authorization
     * id>,"attributes":{"confirm_code":code}}}. The id is read from the CardForGate, so
     * applyAuthorization must already have filled it from a bind response.
     */
    private static JsonObject buildConfirmBody(CardForGate card, String code) {
        JsonObject body = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attributes = new JsonObject();
        attributes.addProperty("confirm_code", code);

        data.addProperty("type", "authorizations");
        data.addProperty("id", card.getAuthorizationId());
        data.add("attributes", attributes);
        body.add("data", data);
        return body;
    }

    /**
     * The body carries no card id. The card to change is passed to updateCard separately.
     */
    private static JsonObject buildFamilyUpdateBody(boolean familyAvailable) {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("family_available", familyAvailable);

        JsonObject data = new JsonObject();
        data.addProperty("type", "card_update");
        data.add("attributes", attributes);

        JsonObject body = new JsonObject();
        body.add("data", data);

        return body;
    }

    private static CardForStorage parseCard(JsonObject cardStoreObject) {

        // A new Gson is built on each call, with CardForStorageDeserializer registered so the
        // object is read by its id and attributes layout instead of by field names.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(CardForStorage.class, new CardForStorageDeserializer())
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();

        return gson.fromJson(cardStoreObject, CardForStorage.class);
    }
    /**
     * Mutates the CardForGate passed in and returns that same instance. The authorization path is
     * stored only for web_form and app2app confirmations, and only when present and not JSON null.
     * Any other confirmation type leaves the path as it was.
     */
    private static CardForGate applyAuthorization(JsonObject cardAuthorizationObject, CardForGate card) {
        card.setAuthorizationId(cardAuthorizationObject.get("id").getAsString());

        JsonObject attributes = cardAuthorizationObject.get("attributes").getAsJsonObject();
        String confirmationType = attributes.get("confirmation").getAsString();
        card.setAuthorizationType(confirmationType);

        if(confirmationType.equals("web_form") || confirmationType.equals("app2app")) {
            if(attributes.get("authorization_path") != null && !attributes.get("authorization_path").isJsonNull()) {
                card.setAuthorizationPath(attributes.get("authorization_path").getAsString());
            }
        }

        return card;
    }

    /**
     * Sets the phone on every card in place and returns the same list, so the caller gets back the
     * instance it passed.
     */
    private static List<CardForStorage> attachUserPhone(List<CardForStorage> cards, String phone) {

        for (CardForStorage card : cards) {
            card.setUserPhone(phone);
        }

        return cards;
    }

    /**
     * Sends the code for the card's authorization id and returns the card parsed from the response
     * data. A null body throws straight out of the try, because the catch covers only parse and
     * state errors. Those errors are logged and end in the IOException at the bottom, as does a
     * null or unsuccessful response.
     */
    public static CardForStorage confirmAuthorization(CardForGate card, String code) throws IOException {
        JsonObject body = buildConfirmBody(card, code);

        Response<JsonObject> response = CardApiClient.getInstance().confirmAuthorization(card.getAuthorizationId(), body);

        if(response != null && response.isSuccessful()) {
            JsonObject resultJson = response.body();
            try {
                if(resultJson == null) {
                    throw new IOException();
                }

                JsonObject cardData = resultJson.get("data").getAsJsonObject();
                return parseCard(cardData);
            }
            catch (JsonParseException | IllegalStateException e) {
                Logger2.getInstance().logException(e);
            }
        }

        throw new IOException();
    }

    /**
     * Serializes the whole CardForGate with Gson, skipping final, transient and static fields, and
     * uses the result as the attributes object. With useApp2App and the tag "en-US", for example,
     * the attributes gain app2app true, app_os_type "android", app_deeplink and language "en".
     */
    private static JsonObject buildBindBody(CardForGate card, boolean useApp2App,
                                            String sberDeeplinkId, String language) throws IOException {
        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
        JsonObject body = new JsonObject();

        try {
            JsonElement attributesJsonObject = JsonParser.parseString(gson.toJson(card));
            if (useApp2App) {
                JsonObject promoteJsonObject = attributesJsonObject.getAsJsonObject();
                if (promoteJsonObject != null) {
                    promoteJsonObject.addProperty("app2app", true);
                    promoteJsonObject.addProperty("app_os_type", "android");
                    promoteJsonObject.addProperty("app_deeplink", sberDeeplinkId);
                }
            }

            // The language is added whether or not app2app is used. A null or empty tag leaves it
            // out of the body.
            if(language != null && !language.isEmpty()) {
                JsonObject promoteJsonObject = attributesJsonObject.getAsJsonObject();
                promoteJsonObject.addProperty("language", extractLanguageCode(language).trim());
            }

            JsonObject data = new JsonObject();
            data.addProperty("type", "cards");
            data.add("attributes", attributesJsonObject);

            body.add("data", data);
        } catch (JsonParseException e) {
            Logger2.getInstance().logException(e);
            throw new IOException();
        }
        return body;
    }

    /**
     * Keeps only the part before the first dash, so "pt-BR" gives "pt" while "ru" stays "ru". Null
     * and empty input come back unchanged.
     */
    private static String extractLanguageCode(String languageTag) {
        if (languageTag != null && !languageTag.isEmpty()) {
            int dashIndex = languageTag.indexOf("-");
            return dashIndex != -1 ? languageTag.substring(0, dashIndex) : languageTag;
        } else {
            return languageTag;
        }
    }

    /**
     * The deeplink id is checked first, so a missing one fails with IllegalArgumentException
     * before any request is made. The response type decides the result. "authorizations" means the
     * card still has to be confirmed, and the passed CardForGate comes back with its authorization
     * fields set. Any other type is parsed as a stored card.
     */
    public static CommonCard bindCard(CardForGate card, boolean useApp2App, String sberDeeplinkId) throws IOException {
        if (useApp2App && (sberDeeplinkId == null || sberDeeplinkId.isEmpty())) {
            throw new IllegalArgumentException("sber deeplink id cannot be empty");
        }

        Locale currentLocale = LanguageManager.getInstance().getCurrentLocale();
        // A null locale gives a null tag, and the body then carries no language.
        String languageTag = currentLocale != null ? currentLocale.toLanguageTag() : null;

        JsonObject body = buildBindBody(card, useApp2App, sberDeeplinkId, languageTag);

        Response<JsonObject> response = CardApiClient.getInstance().bindCard(body);

        if(response != null && response.isSuccessful()) {
            JsonObject resultJson = response.body();
            try {

                if(resultJson == null) {
                    throw new IOException();
                }

                JsonObject cardData = resultJson.get("data").getAsJsonObject();

                String typeCard = cardData.get("type").getAsString();
                if(typeCard.equals("authorizations")) {
                    return applyAuthorization(cardData, card);
                } else {
                    return parseCard(cardData);
                }

            }
            catch (JsonParseException | IllegalStateException e) {
                Logger2.getInstance().logException(e);
            }
        }

        throw new IOException();
    }

    /**
     * Only status 204 counts as success, so any other code throws, even a successful 200. The
     * method therefore never returns false.
     */
    public static boolean updateFamilyAvailable(String cardId, boolean enabled) throws IOException {
        String clientId = InitialDataLoader.getInstance().getClientId();
        JsonObject body = buildFamilyUpdateBody(enabled);

        Response<?> response = CardApiClient.getInstance().updateCard(cardId, clientId, body);
        if(response == null || !response.isSuccessful() || response.code() != 204) {
            throw new IOException("card update error");
        }

        return true;
    }

    /**
     * Unlike the other calls, failure here is reported as false instead of an exception, and a
     * null response also gives false.
     */
    public static boolean deleteCard(String cardId) {
        String clientId = InitialDataLoader.getInstance().getClientId();

        Response<?> response = CardApiClient.getInstance().deleteCard(clientId, cardId);
        return response != null && response.isSuccessful();
    }

    // Reloads the cards every 10 seconds until there are more than cardCount of them or the wait time is used up
    public static Pair<List<CardForStorage>, Boolean> waitForCards(int cardCount, long waitMillis) throws IOException {

        // Every round, including the first, calls loadCards(false, false). A failed load therefore
        // throws IOException and ends the whole wait, and hidden cards are never counted.
        List<CardForStorage> cards = loadCards(false, false);

        // A budget at or below zero ends the wait here, so one that is not a multiple of 10000
        // still stops once it passes zero.
        if(waitMillis <= 0) {
            return Pair.create(cards, Boolean.FALSE);
        }

        // The count must strictly exceed cardCount. Passing the current count therefore waits for
        // at least one newly added card.
        if(cards.size() > cardCount) {
            return Pair.create(cards, Boolean.TRUE);
        }

        try {
            // Each round sleeps 10 seconds and takes 10000 from waitMillis, so the budget is in
            // milliseconds. For example, 30000 gives at most four loads.
            Thread.sleep(1000 * 10);
        } catch (InterruptedException e) {
            // On interruption the loaded list is dropped, so callers get a null list with FALSE
            // and must not assume a list is present.
            return Pair.create(null, Boolean.FALSE);
        }

        // The wait recurses instead of looping. A budget of 30000 nests up to four calls, one per
        // load.
        return waitForCards(cardCount, waitMillis - 1000 * 10);
    }


    /**
     * The flag picks between an empty list and an IOException when loading fails. An empty data
     * array always gives an empty list and marks cards loaded, whatever the flag. A null body with
     * the flag set also returns empty and marks cards loaded, while the shared failure path at the
     * end marks them not loaded.
     */
    public static List<CardForStorage> loadCards(boolean returnEmptyOrResponseCodeException, boolean includeHidden) throws IOException {
        String clientId = InitialDataLoader.getInstance().getClientId();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        String userPhone = AuthManager.getInstance().getStoredLogin();
        // Only digits go to the API, so "+1 (234) 567" becomes "1234567". The unaltered login is
        // what attachUserPhone stores on each card.
        String userPhoneNumber = userPhone.replaceAll("[^0-9]", "");

        boolean payEnabled = PaymentController.getInstance().isPaymentEnabled();

        // The cards are queried by the client id, and the fourth argument is null here where
        // loadCardsForOwner passes false.
        Response<JsonObject> response = CardApiClient.getInstance().getCards(clientId, vtmKey, userPhoneNumber, null, payEnabled, includeHidden);

        if(response != null && response.isSuccessful()) {
            JsonObject cardsResponse = response.body();
            try {
                if(cardsResponse == null) {
                    if(returnEmptyOrResponseCodeException) {
                        PaymentController.getInstance().setCardsLoaded(true);
                        return new ArrayList<>();
                    } else {
                        PaymentController.getInstance().setCardsLoaded(false);
                        // This IOException is not caught below, because the catch lists only parse
                        // and state errors. It leaves the method with cards marked not loaded.
                        throw new IOException("card load error");
                    }
                }

                JsonArray cardsStoresJson = cardsResponse.get("data").getAsJsonArray();
                if(cardsStoresJson.isEmpty()) {
                    PaymentController.getInstance().setCardsLoaded(true);
                    return new ArrayList<>();
                }

                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(CardForStorage.class, new CardForStorageDeserializer())
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();

                // Each element of the array goes through CardForStorageDeserializer via the
                // registered adapter.
                List<CardForStorage> cards = gson.fromJson(cardsStoresJson, new TypeToken<ArrayList<CardForStorage>>(){}.getType());

                PaymentController.getInstance().setCardsLoaded(true);
                return attachUserPhone(cards, userPhone);
            } catch (JsonParseException | IllegalStateException e) {
                Logger2.getInstance().logException(e);
            }
        }

        // Reached on a null or unsuccessful response, or after a parse or state error has been
        // logged.
        PaymentController.getInstance().setCardsLoaded(false);

        if(returnEmptyOrResponseCodeException) {
            return new ArrayList<>();
        } else {
            throw new IOException("card load error");
        }
    }

    /**
     * Unlike loadCards, this method queries by ownerId in place of the client id. An empty owner
     * id, vtm key or stored login throws IllegalArgumentException before any request, whatever the
     * flag says. Cards whose isSberPayCard is true are removed from the result.
     */
    public static List<CardForStorage> loadCardsForOwner(boolean returnEmptyOrResponseCodeException, String ownerId, boolean includeHidden) throws IOException {
        if(ownerId == null || ownerId.isEmpty()) {
            throw new IllegalArgumentException("owner id cannot be empty");
        }

        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        if(vtmKey == null || vtmKey.isEmpty()) {
            throw new IllegalArgumentException("vtm key cannot be empty");
        }

        String userPhone = AuthManager.getInstance().getStoredLogin();
        if(userPhone == null || userPhone.isEmpty()) {
            throw new IllegalArgumentException("user phone cannot be empty");
        }


        boolean payEnabled = PaymentController.getInstance().isPaymentEnabled();
        // The trimmed login goes through getStoredString instead of the digit stripping in
        // loadCards. The raw login is still what gets attached to the cards.
        String formattedUserPhone = AuthManager.getInstance().getStoredString(userPhone.trim());
        Response<JsonObject> response = CardApiClient.getInstance().getCards(ownerId, vtmKey, formattedUserPhone, false, payEnabled, includeHidden);

        if(response != null && response.isSuccessful()) {
            JsonObject cardsResponse = response.body();
            try {
                if(cardsResponse == null) {
                    if(returnEmptyOrResponseCodeException) {
                        PaymentController.getInstance().setCardsLoaded(true);
                        return new ArrayList<>();
                    } else {
                        PaymentController.getInstance().setCardsLoaded(false);
                        throw new IOException("card load error");
                    }
                }

                JsonArray cardsStoresJson = cardsResponse.get("data").getAsJsonArray();
                if(cardsStoresJson.isEmpty()) {
                    PaymentController.getInstance().setCardsLoaded(true);
                    return new ArrayList<>();
                }

                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(CardForStorage.class, new CardForStorageDeserializer())
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();

                List<CardForStorage> cards = gson.fromJson(cardsStoresJson, new TypeToken<ArrayList<CardForStorage>>(){}.getType());

                PaymentController.getInstance().setCardsLoaded(true);
                // Kept cards are copied out, then the list Gson built is cleared and refilled in
                // the same order. The returned list is therefore that same instance, holding only
                // non-isSberPayCard cards.
                List filteredCards = new ArrayList();
                Iterator iterator = cards.iterator();

                while(iterator.hasNext()) {
                    CardForStorage card = (CardForStorage)iterator.next();
                    if (!card.isSberPayCard()) {
                        filteredCards.add(card);
                    }
                }

                cards.clear();
                cards.addAll(filteredCards);

                return attachUserPhone(cards, userPhone);
            } catch (JsonParseException | IllegalStateException e) {
                Logger2.getInstance().logException(e);
            }
        }

        PaymentController.getInstance().setCardsLoaded(false);

        if(returnEmptyOrResponseCodeException) {
            return new ArrayList<>();
        } else {
            throw new IOException("card load error");
        }
    }

}
