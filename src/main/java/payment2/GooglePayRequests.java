/*
 * Builds the JSON request bodies for Google Pay API version 2.0 and creates the Wallet payments
 * client. Both public builders start from the same base object and add a single CARD payment
 * method. That method is limited to VISA and MASTERCARD with CRYPTOGRAM_3DS authentication. It is
 * tokenized through a payment gateway whose name and merchant id come from the GatewayParams given
 * to setCallback. The amount variant also adds transaction data drawn from PaymentController and a
 * fixed merchant name, and turns off email collection.
 */
package payment2;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.format.NumberUtils;

import app.orders2.PaymentController;

import ru.zenrenix.taxophone.TaxophoneApplication;

public class GooglePayRequests {

    /**
     * Supplies the gateway name and merchant id. It must be set through setCallback before either
     * build method is called, since both reach gatewayParameters through cardPaymentMethod.
     */
    private GatewayParams callback;

    private @NonNull JsonArray allowedAuthMethods() {
        JsonArray allowedAuthMethods = new JsonArray();
        allowedAuthMethods.add("CRYPTOGRAM_3DS");
        return allowedAuthMethods;
    }

    private @NonNull JsonArray allowedCardNetworks() {
        JsonArray allowedCardNetworks = new JsonArray();
        allowedCardNetworks.add("VISA");
        allowedCardNetworks.add("MASTERCARD");
        return allowedCardNetworks;
    }

    private @NonNull JsonObject baseRequest() {
        JsonObject baseRequest = new JsonObject();
        baseRequest.addProperty("apiVersion", 2);
        baseRequest.addProperty("apiVersionMinor", 0);
        return baseRequest;
    }

    /**
     * Each call builds fresh objects, so the two builders never share JSON nodes; billing address
     * collection is turned off.
     */
    private @NonNull JsonObject cardPaymentMethod() {
        JsonObject cardPaymentMethod = new JsonObject();
        cardPaymentMethod.addProperty("type", "CARD");

        JsonObject parameters = new JsonObject();
        parameters.add("allowedAuthMethods", allowedAuthMethods());
        parameters.add("allowedCardNetworks", allowedCardNetworks());
        parameters.addProperty("billingAddressRequired", false);

        cardPaymentMethod.add("parameters", parameters);
        cardPaymentMethod.add("tokenizationSpecification", tokenizationSpecification());
        return cardPaymentMethod;
    }

    private @NonNull JsonObject tokenizationSpecification() {
        JsonObject tokenizationSpecification = new JsonObject();
        tokenizationSpecification.addProperty("type", "PAYMENT_GATEWAY");
        tokenizationSpecification.add("parameters", gatewayParameters());
        return tokenizationSpecification;
    }

    private @NonNull JsonObject merchantInfo() {
        JsonObject merchantInfo = new JsonObject();
        merchantInfo.addProperty("merchantName", "Sample Merchant");
        return merchantInfo;
    }

    private @NonNull JsonObject gatewayParameters() {
        JsonObject gatewayParameters = new JsonObject();
        gatewayParameters.addProperty("gateway", callback.getGateway());
        gatewayParameters.addProperty("gatewayMerchantId", callback.getGatewayMerchantId());
        return gatewayParameters;
    }

    private @NonNull String totalPriceStatus() {
        return "ESTIMATED";
    }

    /**
     * Currency and country codes are read from the shared PaymentController and upper-cased, and
     * the country code is added only when it is non-empty. totalPrice is Java's plain decimal text
     * of the double, so 12.5 becomes "12.5". totalPriceLabel is PaymentController's own formatting
     * of the same amount.
     */
    private @NonNull JsonObject transactionInfo(double price) {
        String currencyCode = PaymentController.getInstance().getMerchantCode().toUpperCase();
        String countryCode = PaymentController.getInstance().getMerchantName().toUpperCase();
        String priceString = PaymentController.getInstance().formatTotal(price);

        JsonObject transactionInfo = new JsonObject();
        transactionInfo.addProperty("totalPrice", String.valueOf(price));
        transactionInfo.addProperty("totalPriceStatus", totalPriceStatus());
        transactionInfo.addProperty("currencyCode", currencyCode);
        transactionInfo.addProperty("totalPriceLabel", priceString);
        if (!TextUtils.isEmpty(countryCode)) {
            transactionInfo.addProperty("countryCode", countryCode);
        }

        return transactionInfo;
    }

    /**
     * Carries only the version and the allowed payment methods, with no amount or merchant info.
     */
    public @NonNull JsonObject buildPaymentDataRequest() {
        JsonObject request = baseRequest();

        JsonArray allowedPaymentMethods = new JsonArray();
        allowedPaymentMethods.add(cardPaymentMethod());
        request.add("allowedPaymentMethods", allowedPaymentMethods);

        return request;
    }

    /**
     * The price passes through NumberUtils.round with two places before it reaches
     * transactionInfo, and the status is always ESTIMATED.
     */
    public @NonNull JsonObject buildPaymentDataRequestForAmount(double price) {
        JsonObject request = baseRequest();

        JsonArray allowedPaymentMethods = new JsonArray();
        allowedPaymentMethods.add(cardPaymentMethod());

        request.add("allowedPaymentMethods", allowedPaymentMethods);
        request.add("transactionInfo", transactionInfo(NumberUtils.round(price, 2)));
        request.add("merchantInfo", merchantInfo());
        request.addProperty("emailRequired", false);
        return request;
    }

    /**
     * Uses the production environment and the light theme, bound to the application instance
     * rather than to an activity.
     */
    public @NonNull PaymentsClient createPaymentsClient() {
        Wallet.WalletOptions walletOptions = new Wallet.WalletOptions.Builder().setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION).setTheme(WalletConstants.THEME_LIGHT).build();
        return Wallet.getPaymentsClient(TaxophoneApplication.instance(), walletOptions);
    }

    public void setCallback(GatewayParams callback) {
        this.callback = callback;
    }

}
