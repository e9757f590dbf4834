/*
 * Base activity for Google Pay. On create, when payments are enabled, it asks the PaymentsClient
 * whether the device can pay, stores the answer in PaymentController through setSberPayEnabled,
 * and then calls the subclass hook onReadyToPayChanged. requestPayment works out the amount,
 * builds a PaymentDataRequest from JSON produced by the gateway helper, and launches it through
 * AutoResolveHelper with request code 42. parseToken and parseCardInfo read the token and the card
 * info from the returned PaymentData JSON, returning null when any level is missing. disposables2
 * lives as long as the activity and is disposed in onDestroy.
 */
package ru.zenrenix.taxophone.view.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import app.logging.Logger2;
import app.order.OrderProvider;
import app.orders2.PaymentController;
import app.tracking.CrewTypesCache;
import io.reactivex.disposables.CompositeDisposable;
import payment2.GooglePayRequests;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;

public abstract class GooglePayBaseActivity extends OrdersCounterActivity {

    /**
     * Collects subscriptions for subclasses; after onDestroy disposes it, the RxJava composite
     * disposes anything added later straight away.
     */
    protected CompositeDisposable disposables2;

    public GooglePayBaseActivity() {
        disposables2 = new CompositeDisposable();
    }

    private OnCompleteListener<Boolean> createReadyCallback() {
        return task -> {
            onReadyToPayResult(task);
        };
    }

    /**
     * An unsuccessful task changes nothing, so the earlier flag stays. An ApiException or
     * NullPointerException turns the flag off and is logged, without calling onReadyToPayChanged.
     */
    private void onReadyToPayResult(final Task<Boolean> task) {
        if (task.isSuccessful()) {
            try {
                Boolean result = task.getResult(ApiException.class);
                PaymentController.getInstance().setSberPayEnabled(result);
                onReadyToPayChanged();
            } catch (ApiException | NullPointerException exception) {
                PaymentController.getInstance().setSberPayEnabled(false);
                Logger2.getInstance().logException(exception);
            }
        }
    }

    protected void checkReadyToPay() {
        GooglePayRequests gatewayClient = PaymentController.getInstance().getPaymentClientHelper();
        PaymentsClient googlePayClient = PaymentController.getInstance().getGooglePayClient();

        // Both the helper and enabled payments are required; otherwise no request is sent and the
        // stored flag keeps its current value.
        if (gatewayClient != null && PaymentController.getInstance().isPaymentEnabled()) {
            JsonElement request = gatewayClient.buildPaymentDataRequest();

            if (request != null && googlePayClient != null) {
                googlePayClient.isReadyToPay(IsReadyToPayRequest.fromJson(request.toString()))
                        .addOnCompleteListener(createReadyCallback());
            }
        }
    }

    protected PaymentOptions.GpayCardInfo parseCardInfo(PaymentData paymentData) {
        if (paymentData == null) {
            return null;
        }
        final String paymentInfo = paymentData.toJson();

        if (TextUtils.isEmpty(paymentInfo)) {
            return null;
        }

        try {
            // The path read is paymentMethodData, then info; a missing level returns null, and
            // syntax or null errors are logged and also give null.
            final JsonObject jsonObject = JsonParser.parseString(paymentInfo).getAsJsonObject();
            if (jsonObject == null) {
                return null;
            }

            JsonObject paymentMethodData = jsonObject.getAsJsonObject("paymentMethodData");
            if (paymentMethodData == null) {
                return null;
            }

            JsonObject infoData = paymentMethodData.getAsJsonObject("info");
            if (infoData != null) {
                // Fields marked final, transient or static on GpayCardInfo are skipped, so only
                // plain instance fields are filled from the info object.
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(
                                Modifier.FINAL,
                                Modifier.TRANSIENT,
                                Modifier.STATIC
                        )
                        .create();

                Type cardInfoType = new TypeToken<PaymentOptions.GpayCardInfo>(){}.getType();
                PaymentOptions.GpayCardInfo cardInfo = gson.fromJson(infoData, cardInfoType);
                return cardInfo;
            }
        } catch (JsonSyntaxException | NullPointerException e) {
            Logger2.getInstance().logException(e);
        }

        return null;
    }

    protected String parseToken(final PaymentData paymentData) {
        if (paymentData == null) {
            return null;
        }
        final String paymentInfo = paymentData.toJson();

        if (TextUtils.isEmpty(paymentInfo)) {
            return null;
        }

        final JsonObject jsonObject = JsonParser.parseString(paymentInfo).getAsJsonObject();
        if (jsonObject == null) {
            return null;
        }

        // The path read is paymentMethodData, then tokenizationData, then token, and the method
        // returns null as soon as one of them is absent.
        JsonElement paymentMethodData = jsonObject.get("paymentMethodData");
        if (paymentMethodData == null) {
            return null;
        }

        JsonObject paymentMethodObject = paymentMethodData.getAsJsonObject();
        if (paymentMethodObject == null) {
            return null;
        }

        JsonElement tokenizationData = paymentMethodObject.get("tokenizationData");
        if (tokenizationData == null) {
            return null;
        }

        JsonObject tokenizationObject = tokenizationData.getAsJsonObject();
        if (tokenizationObject == null) {
            return null;
        }

        // The token is read as the raw string value, without JSON quotes or escapes.
        JsonElement tokenElement = tokenizationObject.get("token");
        if (tokenElement == null || tokenElement.isJsonNull()) {
            return null;
        }
        String token = tokenElement.getAsString();

        // An empty token is turned into null, so callers get null both for a missing token and for
        // an empty one.
        if (!TextUtils.isEmpty(token)) {
            return token;
        }

        return null;
    }

    protected void requestPayment() {
        GooglePayRequests gatewayClient = PaymentController.getInstance().getPaymentClientHelper();
        PaymentsClient googlePayClient = PaymentController.getInstance().getGooglePayClient();
        PaymentOptions paymentOptions = PaymentController.getInstance().getPaymentOptions();

        if (gatewayClient != null) {
            // With an active order the amount is the total, minus the bonus when useBonus is set;
            // for example, a total of 500 and a bonus of 120 give 380. Without an active order it
            // is the preliminary cost for the selected crew type, and otherwise it stays 0.0.
            double totalSum = 0.0;
            if (OrderProvider.getInstance().getActiveOrder() != null) {
                totalSum = paymentOptions.useBonus() ?
                        paymentOptions.getTotalSum() - paymentOptions.getBonusSum() :
                        paymentOptions.getTotalSum();
            }
            else {
                CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
                if (selectedCrewType != null) {
                    OrderPreliminaryInfo preliminaryInfo = OrderProvider.getInstance().getPreliminaryInfo();
                    if (preliminaryInfo != null) {
                        totalSum = preliminaryInfo.getCostForCrewGroup(selectedCrewType).getCost();
                    }
                }
            }

            final JsonElement request = gatewayClient.buildPaymentDataRequestForAmount(totalSum);

            // A null request from the helper ends the call without contacting Google Pay.
            if (request == null) {
                return;
            }

            final PaymentDataRequest paymentRequest =
                    PaymentDataRequest.fromJson(request.toString());

            if (paymentRequest != null && googlePayClient != null) {
                final Task<PaymentData> task = googlePayClient.loadPaymentData(paymentRequest);
                // AutoResolveHelper delivers the outcome to this activity's onActivityResult under
                // request code 42, which the result handling has to match.
                AutoResolveHelper.resolveTask(task, this, 42);
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The readiness check runs once per creation of the activity, not on each resume.
        if (PaymentController.getInstance().isPaymentEnabled()) {
            checkReadyToPay();
        }
    }

    @Override
    protected void onDestroy() {
        if (!disposables2.isDisposed()) {
            disposables2.dispose();
        }
        super.onDestroy();
    }

    /**
     * Called only after a successful readiness answer has been stored in PaymentController. It
     * runs on the main thread, because the completion listener is added without an executor.
     */
    protected abstract void onReadyToPayChanged();

}
