/*
 * Sends named app events to the Facebook app-event logger kept in one static field. init creates
 * that logger only when a facebook_app_id string is configured and the Facebook SDK is already
 * initialized. Each public log method then forwards a fixed event name, and logOrderState also
 * attaches an order_state parameter. Until init succeeds, or while the SDK reports it is not
 * initialized, every logging call does nothing.
 */
package app.analytics;

import android.os.Bundle;
import android.text.TextUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

import com.facebook.FacebookSdk;

import com.facebook.appevents.AppEventsLogger;

public abstract class AnalyticsTracker {
    private static AppEventsLogger analytics;

    /**
     * Call this after the Facebook SDK has initialized: either early return leaves the logger
     * null, and it stays null until init is called again.
     */
    public static void init() {
        if (TextUtils.isEmpty(TaxophoneApplication.instance().getString(R.string.facebook_app_id))) {
            return;
        }
        if (!FacebookSdk.isInitialized()) {
            return;
        }
        AppEventsLogger client = AppEventsLogger.newLogger(TaxophoneApplication.instance());
        analytics = client;
    }

    public static void logAppStart() {
        logEvent("App_Start");
    }

    public static void logAddCard() {
        logEvent("Add_card");
    }

    public static void logAddGooglePay() {
        logEvent("Add_GooglePay");
    }

    public static void logOrderCancelled() {
        logEvent("Order_cancelled");
    }

    public static void logOrderFinished() {
        logEvent("Order_Finished");
    }

    public static void logPromoCompleted() {
        logEvent("Add_code_promo_complite");
    }

    public static void logReferralCompleted() {
        logEvent("Add_code_ref_complite");
    }

    public static void logRegistrationCompleted() {
        logEvent("Registration_completed");
    }

    public static void logOrderCreate() {
        logEvent("Order_Create");
    }

    public static void logOrderState(String orderState) {
        Bundle bundle = new Bundle();
        bundle.putString("order_state", orderState);
        logEventWithBundle("OrderProcessing_State_Changed", bundle);
    }

    /**
     * Copies the static field into a local once, so the null check and the call use the same
     * logger.
     */
    private static void logEvent(String eventName) {
        if (FacebookSdk.isInitialized()) {
            AppEventsLogger analyticsClient = analytics;
            if (analyticsClient != null) {
                analyticsClient.logEvent(eventName);
            }
        }
    }

    private static void logEventWithBundle(String eventName, Bundle parameters) {
        if (FacebookSdk.isInitialized()) {
            AppEventsLogger analyticsClient = analytics;
            if (analyticsClient != null) {
                analyticsClient.logEvent(eventName, parameters);
            }
        }
    }
}
