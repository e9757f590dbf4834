/*
 * Wraps each payment gate operation in a null check on the injected PaymentGateService and a
 * shared execute step that logs the request and its response on the calling thread. Until the
 * service is injected, every method returns null without sending anything; a network or runtime
 * failure also yields null after being logged. Unlike ApiClient, failures set no mode flag here,
 * and callers read the status and body from the Retrofit Response themselves.
 */
package api;

import com.google.gson.JsonObject;

import java.io.IOException;

import app.logging.Logger2;

import retrofit2.Call;
import retrofit2.Response;

import ru.zenrenix.taxophone.api.payment.PaymentGateService;

/**
 * Synchronous client of the payment gate: cards, card authorizations, order payments, tips and
 * balance transfers. Each call returns the gate's answer, or null when the gate could not be
 * reached. The service is injected (injectCardApiClient).
 */
public class CardApiClient {

    /**
     * Tag for Logger2 entries of this client, kept apart from the API client's tag.
     */
    private static final String TAG = "PAYMENT_GATE";

    /**
     * Volatile for the double-checked locking in getInstance, so other threads see a fully built
     * instance.
     */
    private static volatile CardApiClient instance;

    public PaymentGateService paymentGateService;

    /**
     * Lazy singleton: the second check inside the lock keeps two racing threads from each creating
     * an instance.
     */
    public static CardApiClient getInstance() {
        if (instance == null) {
            synchronized (CardApiClient.class) {
                if (instance == null) {
                    instance = new CardApiClient();
                }
            }
        }
        return instance;
    }

    /** The payment operations go through the same client as the card ones. */
    public static CardApiClient getService() {
        return getInstance();
    }

    /**
     * Replaces the service for all later calls; passing null makes every method return null again.
     */
    public void injectPaymentGateService(PaymentGateService service) {
        this.paymentGateService = service;
    }

    // region Cards

    public Response<JsonObject> getCards(String ownerId, String vtmKey, String phone, Boolean family,
                                         boolean payEnabled, boolean includeHidden) {
        // family is a boxed Boolean passed on as is, so it may be null; the two other flags are
        // plain booleans and always have a value.
        return paymentGateService == null ? null
                : execute(paymentGateService.getCards(ownerId, vtmKey, phone, family, payEnabled, includeHidden));
    }

    public Response<JsonObject> getCardsMeta(String ownerId, String vtmKey) {
        return paymentGateService == null ? null : execute(paymentGateService.getCardsMeta(ownerId, vtmKey));
    }

    public Response<JsonObject> bindCard(JsonObject body) {
        return paymentGateService == null ? null : execute(paymentGateService.bindCard(body));
    }

    public Response<JsonObject> confirmAuthorization(String authorizationId, JsonObject body) {
        return paymentGateService == null ? null : execute(paymentGateService.confirmAuthorization(authorizationId, body));
    }

    /** Succeeds with 204 and no body. */
    public Response<Void> updateCard(String cardId, String ownerId, JsonObject body) {
        // A Void response carries only a status, so callers check code() rather than a body.
        return paymentGateService == null ? null : execute(paymentGateService.updateCard(cardId, ownerId, body));
    }

    public Response<Void> deleteCard(String ownerId, String cardId) {
        return paymentGateService == null ? null : execute(paymentGateService.deleteCard(ownerId, cardId));
    }

    // endregion

    // region Payments

    public Response<JsonObject> transferBalance(String senderAlias, String appAlias, JsonObject body) {
        // The service takes appAlias before senderAlias, the reverse of this method's parameter
        // order; createTipsTransaction swaps them the same way, so keep both in mind when editing
        // either signature.
        return paymentGateService == null ? null : execute(paymentGateService.transferBalance(appAlias, senderAlias, body));
    }

    public Response<JsonObject> fetchCashlessTransaction(String appAlias, String id) {
        return paymentGateService == null ? null : execute(paymentGateService.fetchCashlessTransaction(appAlias, id));
    }

    public Response<JsonObject> fetchPayment(String appAlias, String paymentId) {
        return paymentGateService == null ? null : execute(paymentGateService.fetchPayment(appAlias, paymentId));
    }

    public Response<JsonObject> confirmPayment(String appAlias, String paymentId, JsonObject body) {
        return paymentGateService == null ? null : execute(paymentGateService.confirmPayment(appAlias, paymentId, body));
    }

    public Response<JsonObject> createTipsTransaction(String senderAlias, String appAlias, JsonObject body) {
        return paymentGateService == null ? null : execute(paymentGateService.createTipsTransaction(appAlias, senderAlias, body));
    }

    public Response<JsonObject> fetchTipsTransaction(String tipsId, String appAlias) {
        return paymentGateService == null ? null : execute(paymentGateService.fetchTipsTransaction(tipsId, appAlias));
    }

    public Response<JsonObject> sendDeviceInfo(String appAlias, JsonObject body) {
        return paymentGateService == null ? null : execute(paymentGateService.sendDeviceInfo(appAlias, body));
    }

    /** 404 "Not Found" means the order has no payment. */
    public Response<JsonObject> fetchOrderPayment(String appAlias, String orderId) {
        return paymentGateService == null ? null : execute(paymentGateService.fetchOrderPayment(appAlias, orderId));
    }

    public Response<JsonObject> requestPayment(String cardToken, String appAlias, JsonObject body) {
        // cardToken and appAlias are likewise passed to the service in reverse order; payWithCard
        // does the same.
        return paymentGateService == null ? null : execute(paymentGateService.requestPayment(appAlias, cardToken, body));
    }

    public Response<JsonObject> payWithCard(String cardToken, String appAlias, JsonObject body) {
        return paymentGateService == null ? null : execute(paymentGateService.payWithCard(appAlias, cardToken, body));
    }

    // endregion

    // region Wallets (Google Pay, SberPay)

    public Response<JsonObject> createWalletTransaction(String appAlias, JsonObject body) {
        return paymentGateService == null ? null : execute(paymentGateService.createWalletTransaction(appAlias, body));
    }

    public Response<JsonObject> updateWalletTransaction(String transactionId, String appAlias, JsonObject body) {
        // transactionId and appAlias keep their order here, unlike the sender and card methods
        // above.
        return paymentGateService == null ? null
                : execute(paymentGateService.updateWalletTransaction(transactionId, appAlias, body));
    }

    public Response<JsonObject> createWalletRefill(String appAlias, JsonObject body) {
        return paymentGateService == null ? null : execute(paymentGateService.createWalletRefill(appAlias, body));
    }

    // endregion

    private <T> Response<T> execute(Call<T> call) {
        // Logged before sending, so a request that then fails still leaves a trace.
        Logger2.getInstance().logRequest(call.request(), TAG);
        try {
            // Blocks until the gate answers; a non-2xx answer is still returned as a Response, not
            // treated as a failure.
            Response<T> response = call.execute();
            Logger2.getInstance().logResponse(response, TAG);
            return response;
        } catch (IOException | RuntimeException e) {
            Logger2.getInstance().logException(e);
            return null;
        }
    }
}
