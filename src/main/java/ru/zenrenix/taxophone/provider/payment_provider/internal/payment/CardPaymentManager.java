/*
 * These static helpers drive a card payment gateway through CardApiClient's service. They handle
 * balance transfers, tips and cashless transactions, order card payments with confirmation and
 * polling, and device info. Most methods take the gateway owner alias from InitialDataLoader,
 * build a nested JSON body ("data" holding "type" and "attributes") where one is needed, and make
 * a call whose Retrofit Response comes back directly. A successful body's "data" object, and
 * sometimes its "meta" object, becomes a model through a Gson that skips final, transient and
 * static fields. Most failures end in a bare IOException after any parse error is logged, while
 * requestCardPayment and getDeviceInfo return placeholder objects instead. observePayment chains
 * the steps: it records or clears OrderPaymentStore entries, waits three seconds, then polls until
 * the payment leaves its pending state.
 */
package ru.zenrenix.taxophone.provider.payment_provider.internal.payment;

import app.order.OrderProvider;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import app.format.ScreenUtils;

import app.language2.LanguageManager;

import app.logging.Logger2;


import io.reactivex.Single;

import paymentprefs.PaymentFlags;

import paymentprefs.OrderPaymentStore;

import api.CardApiClient;

import startup.InitialDataLoader;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.Meta;
import ru.zenrenix.taxophone.provider.payment_provider.models.Refill;
import ru.zenrenix.taxophone.provider.payment_provider.models.Tips;
import ru.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import clientinfo.ClientInfoManager;

/**
 * Declared abstract but holds only static members, so callers use it without creating instances.
 */
public abstract class CardPaymentManager {


    /**
     * Moves money from the account named by senderAlias to the current client, whose id becomes
     * receiver_id in a balance_payments body. The stored owner alias is sent as the app alias, and
     * the "data" object of the reply is read as a Refill and wrapped in a CashlessTransaction.
     */
    public static CashlessTransaction transferBalance(String senderAlias, double amount) throws IOException {
        String appAlias = InitialDataLoader.getInstance().getStoredPaymentGateOwner();
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        // Checked before any request is made, because the body's receiver_id comes from this
        // client's id.
        if (clientInfo == null) {
            throw new IOException("client info not exists");
        }

        Response<JsonObject> response = CardApiClient.getService()
                .transferBalance(senderAlias, appAlias, buildBalancePaymentBody(amount, clientInfo.getId()));

        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            if (jsonObject != null) {
                try {
                    JsonObject data = jsonObject.getAsJsonObject("data");
                    // Passing an explicit modifier list replaces Gson's default exclusion of
                    // transient and static fields, so both are listed again here, and final fields
                    // are also neither read nor written.
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC).create();
                    Type refille = new TypeToken<Refill>() {
                    }.getType();
                    Refill refill = gson.fromJson(data, refille);
                    return new CashlessTransaction(refill);
                } catch (JsonParseException | IllegalStateException e) {
                    Logger2.getInstance().logException(e);
                }
            }
        }

        // Reached on a null response, a non-2xx status, a null body or a logged parse error, so
        // callers cannot tell these cases apart from the exception.
        throw new IOException();
    }

    /**
     * Reads one cashless transaction by id and returns the same Refill-based model as
     * transferBalance, with the response's top-level "meta" object attached when present.
     */
    public static CashlessTransaction getCashlessTransaction(String cashlessId) throws IOException {
        String appAlias = InitialDataLoader.getInstance().getStoredPaymentGateOwner();
        Response<JsonObject> response = CardApiClient.getService().fetchCashlessTransaction(appAlias, cashlessId);

        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            if (jsonObject != null) {
                try {
                    JsonObject data = jsonObject.getAsJsonObject("data");
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC).create();
                    Type refilleType = new TypeToken<Refill>() {
                    }.getType();
                    Refill refill = gson.fromJson(data, refilleType);
                    Type metaType = new TypeToken<Meta>() {
                    }.getType();
                    // When "meta" is absent, getAsJsonObject yields null and Gson returns null for
                    // a null element, so the check below leaves the refill's meta unset.
                    Meta meta = gson.fromJson(jsonObject.getAsJsonObject("meta"), metaType);
                    if (meta != null) {
                        refill.setMeta(meta);
                    }
                    return new CashlessTransaction(refill);
                } catch (JsonParseException | IllegalStateException e) {
                    Logger2.getInstance().logException(e);
                }
            }
        }

        throw new IOException();
    }

    /**
     * Blocks until the gateway reports a final state. While the payment is pending it sleeps 10 s
     * and calls itself again, and each poll adds a level of recursion. For example, pending,
     * pending, then done means three requests and about 20 s of waiting before the payment is
     * returned.
     */
    public static CardPayment awaitCardPayment(String paymentId) throws IOException {
        String appAlias = InitialDataLoader.getInstance().getStoredPaymentGateOwner();
        Response<JsonObject> response = CardApiClient.getService().fetchPayment(appAlias, paymentId);

        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();

            try {
                CardPayment payment = parseCardPayment(jsonObject);

                if (payment.isPending()) {
                    // Holds the calling thread for the whole wait, so this must only run off any
                    // thread that has to stay responsive.
                    Thread.sleep(10000);
                    // The next poll uses the id parsed from the reply, not the paymentId argument.
                    return awaitCardPayment(payment.getPaymentId());
                } else if (payment.isFailed()) {
                    // This IOException is not among the caught types, so it leaves the method
                    // directly and a failed payment ends polling with an error.
                    throw new IOException();
                } else {
                    return payment;
                }
            } catch (JsonParseException | IllegalStateException | InterruptedException e) {
                Logger2.getInstance().logException(e);
            }
        }

        throw new IOException();
    }

    /**
     * handlePaymentResult runs as soon as the Single is subscribed. The emission is then delayed
     * 3000 ms, which in RxJava moves it onto the computation scheduler by default, so the blocking
     * poll in refreshPayment runs there. An IOException thrown by refreshPayment reaches
     * subscribers as onError.
     */
    public static Single<CardPayment> observePayment(CardPayment sourcePayment) {
        return Single.just(sourcePayment)
                .map(CardPaymentManager::handlePaymentResult)
                .delay(3000, TimeUnit.MILLISECONDS)
                .map(CardPaymentManager::refreshPayment);
    }

    /**
     * Same parsing as createTipsTransaction, but it fetches an existing tips transaction by id.
     * Here the id is passed before the alias.
     */
    public static TipsTransaction getTipsTransaction(String tipsTransactionId) throws IOException {
        String appAlias = InitialDataLoader.getInstance().getStoredPaymentGateOwner();

        Response<JsonObject> response = CardApiClient.getService().fetchTipsTransaction(tipsTransactionId, appAlias);

        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            if (jsonObject != null) {
                try {
                    JsonObject data = jsonObject.getAsJsonObject("data");
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC).create();
                    Type tipsType = new TypeToken<Tips>() {
                    }.getType();
                    Tips tips = gson.fromJson(data, tipsType);
                    Type metaType = new TypeToken<Meta>() {
                    }.getType();
                    Meta meta = gson.fromJson(jsonObject.getAsJsonObject("meta"), metaType);
                    if (meta != null) {
                        tips.setMeta(meta);
                    }
                    return new TipsTransaction(tips);
                } catch (JsonParseException | IllegalStateException e) {
                    Logger2.getInstance().logException(e);
                }
            }
        }

        throw new IOException();
    }

    /**
     * Sends the code under meta.confirm_code and returns the payment as the gateway reports it
     * right after confirming, without polling.
     */
    public static CardPayment confirmCardPayment(String paymentId, String verificationCode) throws IOException {
        String appId = InitialDataLoader.getInstance().getStoredPaymentGateOwner();
        JsonObject confirmation = buildConfirmBody(verificationCode);
        Response<JsonObject> response = CardApiClient.getService().confirmPayment(appId, paymentId, confirmation);

        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            try {
                return parseCardPayment(jsonObject);

            } catch (JsonParseException | IllegalStateException e) {
                Logger2.getInstance().logException(e);
            }
        }

        throw new IOException();
    }

    /**
     * Creates a tips_by_order transaction from senderAlias. The body takes the order id and crew
     * id from the order active at call time, and the reply's "data" and optional "meta" are merged
     * into a Tips model.
     */
    public static TipsTransaction createTipsTransaction(String senderAlias, double amount) throws IOException {
        String appAlias = InitialDataLoader.getInstance().getStoredPaymentGateOwner();
        Response<JsonObject> response = CardApiClient.getService()
                .createTipsTransaction(senderAlias, appAlias, buildTipsBody(amount));

        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            if (jsonObject != null) {
                try {
                    JsonObject data = jsonObject.getAsJsonObject("data");
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC).create();
                    Type tipsType = new TypeToken<Tips>() {
                    }.getType();
                    Tips tips = gson.fromJson(data, tipsType);
                    Type metaType = new TypeToken<Meta>() {
                    }.getType();
                    Meta meta = gson.fromJson(jsonObject.getAsJsonObject("meta"), metaType);
                    if (meta != null) {
                        tips.setMeta(meta);
                    }
                    return new TipsTransaction(tips);
                } catch (JsonParseException | IllegalStateException e) {
                    Logger2.getInstance().logException(e);
                }
            }
        }

        throw new IOException();
    }

    /**
     * Posts the device profile built below and maps the reply into a DeviceInfo. Unlike the other
     * calls, a failed request or parse does not throw an IOException; it returns an empty
     * DeviceInfo.
     */
    public static DeviceInfo getDeviceInfo(String userAgent) {
        String appAlias = InitialDataLoader.getInstance().getStoredPaymentGateOwner();

        Response<JsonObject> response = CardApiClient.getService()
                .sendDeviceInfo(appAlias, buildDeviceInfoBody(userAgent));

        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            if (jsonObject != null) {
                try {
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC).create();
                    Type deviceinfoType = new TypeToken<DeviceInfo>() {
                    }.getType();
                    // The whole response object is parsed here, not its "data" member.
                    return gson.fromJson(jsonObject, deviceinfoType);
                } catch (JsonParseException | IllegalStateException e) {
                    Logger2.getInstance().logException(e);
                }
            }
        }

        return new DeviceInfo();
    }

    /**
     * Chooses the alias for requestCardPayment, its only caller. For a family-member order with
     * known client info it uses the client's own gateway owner id; in every other case, including
     * no active order, it uses the stored owner alias.
     */
    private static String getPaymentGateOwnerId() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();

        boolean isOrderForFamilyMember = activeOrder != null && activeOrder.isFamilyMemberOrder();
        String paymentOwnerId;

        if (isOrderForFamilyMember) {
            ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
            if (clientInfo != null) {
                paymentOwnerId = clientInfo.getPaymentGateOwnerId();
            } else {
                paymentOwnerId = InitialDataLoader.getInstance().getStoredPaymentGateOwner();
            }
        } else {
            paymentOwnerId = InitialDataLoader.getInstance().getStoredPaymentGateOwner();
        }

        return paymentOwnerId;
    }

    /**
     * Gives a BCP 47 tag for the current locale, for example "ru-RU" for Russian in Russia.
     */
    private static String getLanguageTag() {
        return LanguageManager.getInstance().getCurrentLocale().toLanguageTag();
    }

    /**
     * Fetches the payment tied to an order under an explicit alias, rejecting an empty alias or a
     * null order before any request. When silent is false, a 404 whose message equals "Not Found"
     * (case ignored) returns the fake payment. When silent is true, every unsuccessful reply ends
     * in IOException.
     */
    public static CardPayment getOrderPaymentForApp(String appAlias, CreatedOrder order, boolean silent) throws IOException {
        if (appAlias == null || appAlias.isEmpty()) {
            throw new IllegalArgumentException("app id empty error");
        }

        if (order == null) {
            throw new IllegalArgumentException("order null empty error");
        }

        Response<JsonObject> response = CardApiClient.getService().fetchOrderPayment(appAlias,
                String.valueOf(order.getOrderId()));

        if (response != null) {
            if (response.isSuccessful()) {
                JsonObject jsonObject = response.body();
                try {
                    return parseCardPayment(jsonObject);
                } catch (JsonParseException | IllegalStateException e) {
                    Logger2.getInstance().logException(e);
                }
            } else if (!silent) {
                int errorCode = response.code();
                String errorMessage = response.message();
                // The message is not trimmed here, so "Not Found " with a trailing space does not
                // match, while getOrderPayment would accept it.
                if (errorCode == 404 && errorMessage.equalsIgnoreCase("Not Found")) {
                    return CardPayment.getFake();
                }
            }
        }

        throw new IOException();
    }

    /**
     * Returns 0 when there is no active order, so the store calls in handlePaymentResult then use
     * key 0.
     */
    private static long getCurrentOrderId() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        return activeOrder != null ? activeOrder.getOrderId() : 0;
    }

    /**
     * Same lookup as getOrderPaymentForApp but with the stored owner alias. createdOrder is
     * dereferenced without a check, so it must not be null.
     */
    public static CardPayment getOrderPayment(CreatedOrder createdOrder, boolean silent) throws IOException {
        String appAlias = InitialDataLoader.getInstance().getStoredPaymentGateOwner();

        Response<JsonObject> response = CardApiClient.getService().fetchOrderPayment(appAlias,
                String.valueOf(createdOrder.getOrderId()));

        if (response != null) {
            if (response.isSuccessful()) {
                JsonObject jsonObject = response.body();
                try {
                    return parseCardPayment(jsonObject);
                } catch (JsonParseException | IllegalStateException e) {
                    Logger2.getInstance().logException(e);
                }
            } else if (!silent) {
                int errorCode = response.code();
                String errorMessage = response.message().trim();
                // Example: a 404 with message "not found" returns CardPayment.getFake() when
                // silent is false; with silent true the same reply throws IOException.
                if (errorCode == 404 && errorMessage.equalsIgnoreCase("Not Found")) {
                    return CardPayment.getFake();
                }
            }
        }

        throw new IOException();
    }

    private static CardPayment handlePaymentResult(CardPayment payment) {
        // Fake payments never touch OrderPaymentStore. Only real ones record their id, or clear
        // both the state and the pending entry when they fail.
        if (!payment.isFake()) {
            if (!payment.isFailed()) {
                // The order id is read from OrderProvider at the moment the pipeline runs, so
                // entries go under whichever order is active then.
                OrderPaymentStore.savePaymentId(getCurrentOrderId(), payment.getPaymentId());
            } else {
                OrderPaymentStore.clearCardPayment(getCurrentOrderId());
                OrderPaymentStore.clearCachedCard(getCurrentOrderId());
            }
        }

        return payment;
    }

    /**
     * A real payment is polled through awaitCardPayment, which blocks in 10 s steps and throws if
     * the payment fails. A fake one is returned unchanged, with no request.
     */
    private static CardPayment refreshPayment(CardPayment sourcePayment) throws IOException {
        CardPayment payment;
        if (!sourcePayment.isFake()) {
            payment = awaitCardPayment(sourcePayment.getPaymentId());
        } else {
            payment = sourcePayment;
        }

        return payment;
    }

    /**
     * Builds {"meta":{"confirm_code":verificationCode}}.
     */
    private static JsonObject buildConfirmBody(String verificationCode) {
        JsonObject body = new JsonObject();
        JsonObject meta = new JsonObject();
        meta.addProperty("confirm_code", verificationCode);
        body.add("meta", meta);
        return body;
    }

    /**
     * Builds data.info with the device profile the gateway expects. Example: a 1080x2400 screen
     * gives "screen_width":"1080" and "screen_height":"2400".
     */
    private static JsonObject buildDeviceInfoBody(String userAgent) {
        JsonObject body = new JsonObject();
        JsonObject data = new JsonObject();

        JsonObject info = new JsonObject();
        info.addProperty("user_agent", userAgent);
        info.addProperty("tz", String.valueOf(TaxophoneTimeZone.CURRENT.getOffset()));
        // Value types are mixed: color_depth is a JSON number, java_enabled a boolean, and the
        // timezone offset and screen sizes are strings, so any change has to keep each type.
        info.addProperty("color_depth", 24);
        info.addProperty("screen_height", String.valueOf(ScreenUtils.getScreenHeight()));
        info.addProperty("screen_width", String.valueOf(ScreenUtils.getScreenWidth()));
        info.addProperty("language", getLanguageTag());
        info.addProperty("java_enabled", false);
        info.addProperty("accept_header", "text/html");
        data.add("info", info);
        body.add("data", data);
        return body;
    }

    /**
     * Builds an order_payments body for the active order. Double.toString formats the amount, so
     * 150 becomes "150.0" and 10000000 becomes "1.0E7". With no active order or no assigned crew,
     * order_id or account_id is stored as JSON null.
     */
    private static JsonObject buildOrderPaymentBody(double amount, String appAlias) {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        JsonObject payload = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attributes = new JsonObject();

        String orderId = activeOrder != null ? String.valueOf(activeOrder.getOrderId()) : null;

        String clientLogin = activeOrder != null && activeOrder.getAssignedCrew() != null
                ? activeOrder.getAssignedCrew().getPlatformCrewId() : null;

        attributes.addProperty("amount", Double.toString(amount));
        attributes.addProperty("currency", PaymentFlags.getCurrencyCode());
        attributes.addProperty("description", "");
        attributes.addProperty("order_id", orderId);
        attributes.addProperty("account_id", clientLogin);

        // initiator_id is added only for a non-empty alias. payWithCardAsInitiator passes one,
        // while payWithCard and requestCardPayment pass null, so their bodies lack the field.
        if (appAlias != null && !appAlias.isEmpty()) {
            attributes.addProperty("initiator_id", appAlias);
        }

        data.addProperty("type", "order_payments");
        data.add("attributes", attributes);
        payload.add("data", data);

        return payload;
    }

    /**
     * Builds a balance_payments body; the receiver id is sent as a string, so client 42 becomes
     * "42".
     */
    private static JsonObject buildBalancePaymentBody(double amount, int clientId) {
        JsonObject payload = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attributes = new JsonObject();

        attributes.addProperty("amount", Double.toString(amount));
        attributes.addProperty("currency", PaymentFlags.getCurrencyCode());
        attributes.addProperty("description", "");
        attributes.addProperty("receiver_id", Integer.toString(clientId));

        data.addProperty("type", "balance_payments");
        data.add("attributes", attributes);
        payload.add("data", data);

        return payload;
    }

    /**
     * Same attributes as the order payment body, but typed tips_by_order and never carrying
     * initiator_id.
     */
    private static JsonObject buildTipsBody(double tips) {
        JsonObject payload = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attributes = new JsonObject();

        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();

        String orderId = activeOrder != null ? String.valueOf(activeOrder.getOrderId()) : null;

        String clientLogin = activeOrder != null && activeOrder.getAssignedCrew() != null
                ? activeOrder.getAssignedCrew().getPlatformCrewId() : null;

        attributes.addProperty("amount", Double.toString(tips));
        attributes.addProperty("currency", PaymentFlags.getCurrencyCode());
        attributes.addProperty("description", "");
        attributes.addProperty("order_id", orderId);
        attributes.addProperty("account_id", clientLogin);

        data.addProperty("type", "tips_by_order");
        data.add("attributes", attributes);
        payload.add("data", data);

        return payload;
    }

    /**
     * Starts an order payment and never throws IOException. Any failure returns the fake payment,
     * which observePayment passes through without store writes or polling.
     */
    public static CardPayment requestCardPayment(String cardToken, double amount) {

        String appAlias = getPaymentGateOwnerId();
        Response<JsonObject> response = CardApiClient.getService()
                .requestPayment(cardToken, appAlias, buildOrderPaymentBody(amount, null));

        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            try {
                return parseCardPayment(jsonObject);

            } catch (JsonParseException | IllegalStateException e) {
                Logger2.getInstance().logException(e);
            }
        }

        return CardPayment.getFake();
    }

    /**
     * Parses the whole response object through CardPaymentAdapter rather than picking out "data"
     * first. Parse errors propagate to callers, which catch them, and a null body gives null
     * because Gson returns null for a null element.
     */
    private static CardPayment parseCardPayment(JsonObject jsonObject) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(CardPayment.class, new CardPaymentAdapter())
                .excludeFieldsWithModifiers(
                        Modifier.FINAL,
                        Modifier.TRANSIENT,
                        Modifier.STATIC)
                .create();

        return gson.fromJson(jsonObject, CardPayment.class);
    }

    /**
     * Checks the stored alias and the card token before any request and throws
     * IllegalArgumentException if either is empty. Request or parse failure gives IOException.
     */
    public static CardPayment payWithCard(String cardToken, double amount) throws IOException {

        String appAlias = InitialDataLoader.getInstance().getStoredPaymentGateOwner();

        if (appAlias == null || appAlias.isEmpty()) {
            throw new IllegalArgumentException("app id empty error");
        }

        if (cardToken == null || cardToken.isEmpty()) {
            throw new IllegalArgumentException("card id empty error");
        }

        Response<JsonObject> response = CardApiClient.getService()
                .payWithCard(cardToken, appAlias, buildOrderPaymentBody(amount, null));

        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            try {
                return parseCardPayment(jsonObject);

            } catch (JsonParseException | IllegalStateException e) {
                Logger2.getInstance().logException(e);
            }
        }

        throw new IOException();
    }

    public static CardPayment payWithCardAsInitiator(String senderAlias, String cardToken, double amount) throws IOException {

        String appAlias = InitialDataLoader.getInstance().getStoredPaymentGateOwner();

        if (appAlias == null || appAlias.isEmpty()) {
            throw new IllegalArgumentException("card id empty error");
        }

        if (senderAlias == null || senderAlias.isEmpty()) {
            throw new IllegalArgumentException("app id empty error");
        }

        if (cardToken == null || cardToken.isEmpty()) {
            throw new IllegalArgumentException("card id empty error");
        }

        // Here the caller's senderAlias is sent as the request alias, and the stored owner alias
        // goes into the body as initiator_id.
        Response<JsonObject> response = CardApiClient.getService()
                .payWithCard(cardToken, senderAlias, buildOrderPaymentBody(amount, appAlias));

        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            try {
                return parseCardPayment(jsonObject);

            } catch (JsonParseException | IllegalStateException e) {
                Logger2.getInstance().logException(e);
            }
        }

        throw new IOException();
    }


}
