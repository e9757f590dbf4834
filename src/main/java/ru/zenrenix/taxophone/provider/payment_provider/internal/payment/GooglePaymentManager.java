/*
 * Builds wallet payment parameters from the current payment options, active order and client, then
 * posts them to the gate as JSON bodies. An order payment takes two calls: a creation that opens
 * the transaction, then an update that reads the transaction from the payment options and sends
 * its id with the wallet token. A refill takes a single call. Replies are read with a Gson that
 * skips final, transient and static fields.
 */
package ru.zenrenix.taxophone.provider.payment_provider.internal.payment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Modifier;

import api.CardApiClient;
import app.logging.Logger2;
import app.order.OrderProvider;
import app.orders2.PaymentController;
import paymentprefs.PaymentSettings;
import clientinfo.ClientInfoManager;
import retrofit2.Response;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayRefillTransactionParams;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionCreationParams;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionUpdateParams;
import ru.zenrenix.taxophone.provider.payment_provider.models.Meta;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.Refill;
import startup.InitialDataLoader;

/**
 * Wallet (Google Pay, SberPay) payments through the payment gate: opening a transaction for an
 * order, handing it the wallet's token, and filling up a balance from a wallet. Like
 * CardPaymentManager, every failed call ends as an IOException.
 */
public abstract class GooglePaymentManager {

    private static final String SOURCE = "android";
    private static final String GPAY = "gpay";
    private static final String SBER_PAY = "sber_pay";

    /**
     * Null when there is no active order, which leaves order_id out of creation and update
     * requests.
     */
    private static Long activeOrderId() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        return order != null ? order.getOrderId() : null;
    }

    /**
     * An empty account id when client info is not loaded yet.
     */
    private static String accountId() {
        ClientInfo client = ClientInfoManager.getInstance().getClientInfo();
        return client != null ? String.valueOf(client.getId()) : "";
    }

    private static GpayTransactionCreationParams creation(String method, Long orderId) {
        PaymentController controller = PaymentController.getInstance();
        PaymentOptions options = controller.getPaymentOptions();
        // The bonus is taken off only when it is in use, and the result is clamped at 0: total 500
        // with bonus 120 gives 380, with bonus 600 gives 0.
        double sum = options.useBonus() ? options.getTotalSum() - options.getBonusSum() : options.getTotalSum();
        // The description is "order 42" for order 42, or plain "order" before an order exists, and
        // the redirection url is empty.
        return new GpayTransactionCreationParams(Math.max(sum, 0), PaymentSettings.getMerchantId(), SOURCE, accountId(),
                orderId != null ? "order " + orderId : "order", "", method, controller.getPaymentReference(), orderId);
    }

    /** Google Pay for an order not created yet. */
    public static GpayTransactionCreationParams buildCreationParams() {
        return creation(GPAY, null);
    }

    /** Google Pay for the active order. */
    public static GpayTransactionCreationParams buildCreationParamsForCard() {
        return creation(GPAY, activeOrderId());
    }

    /** SberPay for an order not created yet. */
    public static GpayTransactionCreationParams buildCreationParamsNew() {
        return creation(SBER_PAY, null);
    }

    /** SberPay for the active order. */
    public static GpayTransactionCreationParams buildCreationParamsRefill() {
        return creation(SBER_PAY, activeOrderId());
    }

    private static GpayTransactionUpdateParams update(double amount) {
        PaymentOptions options = PaymentController.getInstance().getPaymentOptions();
        GpayTransaction transaction = options.getGPayTransaction();
        // With no transaction in the options the id is null, and updateTransaction then fails
        // before any request.
        return new GpayTransactionUpdateParams(transaction != null ? transaction.getTransactionId() : null,
                options.getgPayToken(), amount, activeOrderId());
    }

    /** The whole sum of the order, less the bonus. */
    public static GpayTransactionUpdateParams buildUpdateParams() {
        PaymentOptions options = PaymentController.getInstance().getPaymentOptions();
        // The same clamped sum as at creation, so the amount sent equals the one reserved while
        // the options are unchanged.
        return update(Math.max(options.getTotalSum() - (options.useBonus() ? options.getBonusSum() : 0), 0));
    }

    /** The card's share of the order. */
    public static GpayTransactionUpdateParams buildUpdateParamsAlt() {
        // The card share is sent as it is, without clamping.
        return update(PaymentController.getInstance().getPaymentOptions().getCardSum());
    }

    public static GpayRefillTransactionParams buildRefillParams(PaymentOptions.GpayCardInfo card, String token,
                                                                double value, CrewInfo crew, long orderId) {
        // An order id of 0 or less is passed as null, for a refill tied to no order.
        return new GpayRefillTransactionParams(value, PaymentSettings.getMerchantId(), SOURCE, accountId(), "refill", "",
                GPAY, token, crew, ClientInfoManager.getInstance().getClientInfo(), value, card,
                orderId > 0 ? orderId : null);
    }

    public static GpayRefillTransactionParams buildSberPayRefillParams(PaymentOptions.GpayCardInfo card, String token,
                                                                       double value) {
        // SberPay reuses the Google Pay builder with no crew and no order, then switches the
        // payment system from gpay to sber_pay.
        GpayRefillTransactionParams params = buildRefillParams(card, token, value, null, 0);
        params.setPaymentSystem(SBER_PAY);
        return params;
    }

    /**
     * Wraps attributes as {data:{type, attributes}}; updateTransaction later adds the id into the
     * same data object.
     */
    private static JsonObject request(String type, JsonObject attributes) {
        JsonObject data = new JsonObject();
        data.addProperty("type", type);
        data.add("attributes", attributes);
        JsonObject body = new JsonObject();
        body.add("data", data);
        return body;
    }

    private static JsonObject creationAttributes(GpayTransactionCreationParams params) {
        JsonObject attributes = new JsonObject();
        // String.valueOf writes the double in Java's form, so 380 becomes "380.0".
        attributes.addProperty("amount", String.valueOf(params.getTotalSum()));
        attributes.addProperty("currency", PaymentController.getInstance().getCurrencyCode());
        attributes.addProperty("merchant_id", params.getMerchantId());
        attributes.addProperty("source", params.getSource());
        attributes.addProperty("account_id", params.getAccountId());
        attributes.addProperty("description", params.getDescription());
        attributes.addProperty("redirection_url", params.getRedirectionUrl());
        attributes.addProperty("pay_system", params.getPaymentSystem());
        attributes.addProperty("payment_option_ref", params.getPaymentOptionRef());
        if (params.getOrderId() != null) {
            attributes.addProperty("order_id", params.getOrderId());
        }
        return attributes;
    }

    private static Gson gson() {
        // A new Gson per call; since final fields are skipped, only non-final fields of the reply
        // models get filled.
        return new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
    }

    /**
     * Opens the transaction at the gate. With remote false the gate only reserves it for the wallet
     * and charges nothing until the update brings the token.
     */
    public static GpayTransaction createTransaction(GpayTransactionCreationParams params, boolean remote) throws IOException {
        // The gate owner alias is read from the initial data loader and passed with each request
        // of this class.
        String appAlias = InitialDataLoader.getInstance().getStoredPaymentGateOwner();
        JsonObject attributes = creationAttributes(params);
        attributes.addProperty("charge", remote);
        Response<JsonObject> response = CardApiClient.getService()
                .createWalletTransaction(appAlias, request("wallet_transactions", attributes));
        // Only a successful reply with a body is parsed. A missing data object parses to null and
        // falls through to the IOException, as a parse error does after being logged.
        if (response != null && response.isSuccessful() && response.body() != null) {
            try {
                JsonObject data = response.body().getAsJsonObject("data");
                GpayTransaction transaction = gson().fromJson(data, GpayTransaction.class);
                if (transaction != null) {
                    return transaction;
                }
            } catch (JsonParseException | IllegalStateException | ClassCastException e) {
                Logger2.getInstance().logException(e);
            }
        }
        throw new IOException();
    }

    /** Hands the wallet's token and the sum to the open transaction; true when the gate took them. */
    public static Boolean updateTransaction(GpayTransactionUpdateParams params) throws IOException {
        // Checked first, so no request goes out without a transaction created earlier.
        if (params.getTransactionId() == null) {
            throw new IOException("no wallet transaction");
        }
        String appAlias = InitialDataLoader.getInstance().getStoredPaymentGateOwner();
        JsonObject attributes = new JsonObject();
        attributes.addProperty("amount", String.valueOf(params.getAmount()));
        attributes.addProperty("token", params.getToken());
        if (params.getOrderId() != null) {
            attributes.addProperty("order_id", params.getOrderId());
        }
        JsonObject body = request("wallet_transactions", attributes);
        // The id goes both into the path and into data beside type.
        body.getAsJsonObject("data").addProperty("id", params.getTransactionId());
        Response<JsonObject> response = CardApiClient.getService()
                .updateWalletTransaction(params.getTransactionId(), appAlias, body);
        // Any successful status counts as accepted; the reply body is not read, so this returns
        // true or throws.
        if (response != null && response.isSuccessful()) {
            return Boolean.TRUE;
        }
        // The message is the HTTP status code, or null without a response.
        throw new IOException(response != null ? String.valueOf(response.code()) : null);
    }

    public static Boolean updateTransactionAsync(GpayTransactionUpdateParams params) throws IOException {
        // Runs the same blocking call on the caller's thread.
        return updateTransaction(params);
    }

    /** A balance refill paid by the wallet's token (Google Pay) or by the card the token names. */
    public static CashlessTransaction createRefillTransaction(GpayRefillTransactionParams params) throws IOException {
        // A null token makes the refill fall back to the payment option reference as its token.
        return createRefillTransactionForCard(params, null);
    }

    public static CashlessTransaction createRefillTransactionForCard(GpayRefillTransactionParams params, String token)
            throws IOException {
        String appAlias = InitialDataLoader.getInstance().getStoredPaymentGateOwner();
        JsonObject attributes = creationAttributes(params);
        // Overrides the amount from creationAttributes with the card sum, and the account id is
        // sent again as crew_account_id.
        attributes.addProperty("amount", String.valueOf(params.getCardSum()));
        attributes.addProperty("receiver_id", params.getReceiverId());
        attributes.addProperty("crew_account_id", params.getAccountId());
        attributes.addProperty("token", token != null ? token : params.getPaymentOptionRef());
        // Card network and details are sent only when wallet card info was given.
        if (params.getGpayCardInfo() != null) {
            attributes.addProperty("card_network", params.getGpayCardInfo().cardNetwork);
            attributes.addProperty("card_details", params.getGpayCardInfo().cardDetails);
        }
        Response<JsonObject> response = CardApiClient.getService()
                .createWalletRefill(appAlias, request("balance_payments", attributes));
        if (response != null && response.isSuccessful() && response.body() != null) {
            try {
                JsonObject body = response.body();
                Refill refill = gson().fromJson(body.getAsJsonObject("data"), Refill.class);
                // A reply without meta gives a null Meta, which is set as it is; a missing data
                // object parses to null and ends in the IOException.
                Meta meta = gson().fromJson(body.getAsJsonObject("meta"), Meta.class);
                if (refill != null) {
                    refill.setMeta(meta);
                    return new CashlessTransaction(refill);
                }
            } catch (JsonParseException | IllegalStateException | ClassCastException e) {
                Logger2.getInstance().logException(e);
            }
        }
        throw new IOException();
    }
}
