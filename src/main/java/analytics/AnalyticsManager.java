/*
 * Keeps one shared instance that queues each event as a Bundle stamped with its name and the
 * current screen, and writes the queue to Logger2 when it is flushed. trackCustomEvent is the only
 * place events enter the queue: the named tracking methods, the screen methods and trackValue all
 * build a Bundle and pass it there. The order, promo, referral and payment counters live here too
 * and feed the events that report them. Every change to shared state is made under the instance
 * lock, so queued events, properties and counters change one call at a time.
 */
package analytics;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.logging.Logger2;

/**
 * The app's analytics: every screen and event goes through here. Events wait in a queue until
 * they are flushed to the app's log, with the user properties attached; nothing is kept while
 * analytics is off.
 */
public class AnalyticsManager {
    private static final String TAG = "Analytics";
    /**
     * Created on first use by getInstance and never replaced afterwards.
     */
    private static AnalyticsManager instance;

    /**
     * Holds events in arrival order; it is cleared by a flush, by turning analytics off and by
     * clearSession.
     */
    private final List<Bundle> pendingEvents = new ArrayList<>();
    /**
     * The map keeps insertion order, so flushed lines list properties in the order they were first
     * set; setting a name again replaces its value but keeps its place.
     */
    private final Map<String, String> userProperties = new LinkedHashMap<>();
    private boolean enabled = true;
    /**
     * Only ever set to true, by setPushEnabled, and printed on every flushed line.
     */
    private boolean pushEnabled;
    /**
     * Holds the last name given to setCurrentScreen; it is null after clearSession, and events
     * queued then carry no screen key.
     */
    private String currentScreen;
    /**
     * Counts orders added by updateOrdersCount; it is reported by trackOrderCompleted and reset
     * only by resetOrdersCounter.
     */
    private int ordersCount;
    private double ordersTotalAmount;
    /**
     * Holds the current order's amount, which updateOrdersCount adds to the total; clearOrderState
     * sets it to zero.
     */
    private double departureAmount;
    private int promoApplyCount;
    private int referralShareCount;
    private int googlePayCount;

    /**
     * Static synchronized locks the class, so two threads racing on first use still get one
     * instance.
     */
    public static synchronized AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    public synchronized void trackCustomEvent(String name, Bundle params) {
        if (!enabled) {
            return;
        }
        // The caller's Bundle is copied, so changes made to it after this call do not reach the
        // queued event, and null params give an empty Bundle. A params key named event is always
        // overwritten, and one named screen is overwritten whenever a screen is set.
        Bundle event = new Bundle(params != null ? params : new Bundle());
        event.putString("event", name);
        // The screen is stamped when the event is queued, not when it is flushed.
        if (currentScreen != null) {
            event.putString("screen", currentScreen);
        }
        pendingEvents.add(event);
    }

    public void logEvent(String name, Bundle params) {
        trackCustomEvent(name, params);
    }

    /** Writes the queued events to the log, oldest first, and empties the queue; returns how many. */
    public synchronized int flushEvents() {
        Logger2 logger = Logger2.getInstance();
        for (Bundle event : pendingEvents) {
            StringBuilder line = new StringBuilder();
            // Each event becomes one line of key=value pairs; for example, an event x queued with
            // no screen and no properties logs as "event=x user={} push=false".
            for (String key : event.keySet()) {
                line.append(key).append('=').append(event.get(key)).append(' ');
            }
            line.append("user=").append(userProperties).append(" push=").append(pushEnabled);
            logger.debugRaw(TAG, line.toString());
        }
        // The size is taken before clearing. The whole method holds the lock, so no event can
        // arrive between writing the lines and emptying the queue.
        int sent = pendingEvents.size();
        pendingEvents.clear();
        return sent;
    }

    /**
     * Same as flushEvents, but without returning the count.
     */
    public void flushEventsNow() {
        flushEvents();
    }

    public void flushPendingEvents() {
        flushEvents();
    }

    /**
     * Returns a new list, so callers can iterate it without the lock; the Bundles in it are the
     * queued ones themselves.
     */
    public synchronized List<Bundle> getPendingEvents() {
        return new ArrayList<>(pendingEvents);
    }

    /**
     * Turning analytics off drops the queue at once, and turning it on again does not bring those
     * events back.
     */
    public synchronized void setAnalyticsEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            pendingEvents.clear();
        }
    }

    /**
     * The map accepts a null value, and a null value prints as null in flushed lines.
     */
    public synchronized void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }

    public synchronized void setPushEnabled() {
        pushEnabled = true;
    }

    /**
     * The screen is set under the lock before the event is built, so the screen_view event carries
     * the name just given unless another screen is set between the two steps. A null screenClass
     * is recorded as an empty screen_class.
     */
    public void setCurrentScreen(Activity activity, String screenName, Class<?> screenClass, Bundle params) {
        synchronized (this) {
            currentScreen = screenName;
        }
        Bundle event = new Bundle(params != null ? params : new Bundle());
        event.putString("screen_class", screenClass != null ? screenClass.getSimpleName() : "");
        trackCustomEvent("screen_view", event);
    }

    public void logScreen(Activity activity, String screenName, Class<?> screenClass, Bundle params) {
        setCurrentScreen(activity, screenName, screenClass, params);
    }

    public void trackScreen(Activity activity, String screenName, Class<?> screenClass, Bundle params) {
        setCurrentScreen(activity, screenName, screenClass, params);
    }

    /**
     * Uses the activity's simple class name as the screen name and its class as screen_class, with
     * no extra params.
     */
    public void trackScreenView(Activity activity) {
        setCurrentScreen(activity, activity.getClass().getSimpleName(), activity.getClass(), new Bundle());
    }

    /**
     * Leaves the user properties, the push flag and all counters as they are.
     */
    public synchronized void clearSession() {
        pendingEvents.clear();
        currentScreen = null;
    }

    public void resetSession() {
        clearSession();
    }

    /**
     * Calls clearSession while already holding the lock; Java monitors are reentrant, so this does
     * not block.
     */
    public synchronized void clearUserData() {
        userProperties.clear();
        clearSession();
    }

    /**
     * Only the current order amount is set to zero; the count and the total stay.
     */
    public synchronized void clearOrderState() {
        departureAmount = 0;
    }

    /** Counts a finished order with the amount last set for it. */
    public synchronized void updateOrdersCount() {
        ordersCount++;
        ordersTotalAmount += departureAmount;
    }

    public synchronized void setDepartureAmount(double amount) {
        departureAmount = amount;
    }

    /**
     * Logs the current amount as text, so 250.0 becomes "250.0"; the amount itself is kept.
     */
    public void saveAddressState() {
        trackValue("save_address_state", "amount", departureAmount);
    }

    /**
     * The counters are reset one by one, and clearSession and clearUserData leave all of them
     * unchanged.
     */
    public synchronized void resetOrdersCounter() {
        ordersCount = 0;
    }

    public synchronized void resetOrdersTotalAmount() {
        ordersTotalAmount = 0;
    }

    public synchronized void resetPromoApplyCounter() {
        promoApplyCount = 0;
    }

    public synchronized void resetReferralShareCounter() {
        referralShareCount = 0;
    }

    public synchronized void resetGooglePayCounter() {
        googlePayCount = 0;
    }

    /** Reports an error that nothing caught, and sends the queue at once. */
    public void recordException(Throwable error) {
        trackValue("exception", "error", error);
        flushEvents();
    }

    /**
     * Queues and flushes in one step, like recordException; while analytics is off, the flush
     * writes nothing new.
     */
    public void trackCrash() {
        trackCustomEvent("crash", new Bundle());
        flushEvents();
    }

    /**
     * The counter is incremented before use, so the first call reports count 1; the lock keeps the
     * counter and its event in step.
     */
    public synchronized void trackPromoApplied() {
        trackValue("promo_applied", "count", ++promoApplyCount);
    }

    public synchronized void trackReferralShared() {
        trackValue("referral_shared", "count", ++referralShareCount);
    }

    public synchronized void trackGooglePaySelected() {
        trackValue("google_pay_selected", "count", ++googlePayCount);
    }

    /**
     * The count and total are stored as int and double, so they print as, for example, count=2 and
     * total_amount=500.0. Nothing is reset here.
     */
    public synchronized void trackOrderCompleted() {
        Bundle params = new Bundle();
        params.putInt("count", ordersCount);
        params.putDouble("total_amount", ordersTotalAmount);
        trackCustomEvent("order_completed", params);
    }

    /**
     * Every value, numbers included, is stored as text under a single key.
     */
    private void trackValue(String name, String key, Object value) {
        Bundle params = new Bundle();
        params.putString(key, String.valueOf(value));
        trackCustomEvent(name, params);
    }

    public void logPaymentTotal(double total) {
        trackValue("payment_total", "amount", total);
    }

    /**
     * A float rating such as 4.5f is stored as "4.5".
     */
    public void logRating(float rating) {
        trackValue("rating", "rating", rating);
    }

    /**
     * The flag is stored as "true" or "false".
     */
    public void trackFeatureToggle(boolean on) {
        trackValue("feature_toggle", "on", on);
    }

    public void trackCardsCount(int count) {
        trackValue("cards_count", "count", count);
    }

    public void trackLoginMethod(String method) {
        trackValue("login_method", "method", method);
    }

    /**
     * A null answer is stored as the text "null".
     */
    public void trackSearchQuery(String answer) {
        trackValue("search_query", "answer", answer);
    }

    public void trackCouponEntered(String action) {
        trackValue("coupon_entered", "action", action);
    }

    /**
     * The fixed-name events below carry no params of their own, only their name and the screen
     * that is current when they are queued.
     */
    public void logActionButtonClick() {
        trackCustomEvent("log_action_button_click", new Bundle());
    }

    public void logBlackListAdded() {
        trackCustomEvent("log_black_list_added", new Bundle());
    }

    public void logFavoriteAdded() {
        trackCustomEvent("log_favorite_added", new Bundle());
    }

    public void logPreOrderOpen() {
        trackCustomEvent("log_pre_order_open", new Bundle());
    }

    public void logStopAdded() {
        trackCustomEvent("log_stop_added", new Bundle());
    }

    public void logTrackListClosed() {
        trackCustomEvent("log_track_list_closed", new Bundle());
    }

    public void onDriverBlacklisted() {
        trackCustomEvent("on_driver_blacklisted", new Bundle());
    }

    public void onDriverFavorited() {
        trackCustomEvent("on_driver_favorited", new Bundle());
    }

    public void onOrderFinished() {
        trackCustomEvent("on_order_finished", new Bundle());
    }

    public void onScreenChanged() {
        trackCustomEvent("on_screen_changed", new Bundle());
    }

    public void onTrackViewed() {
        trackCustomEvent("on_track_viewed", new Bundle());
    }

    public void trackAddressInput() {
        trackCustomEvent("track_address_input", new Bundle());
    }

    public void trackAddressSelected() {
        trackCustomEvent("track_address_selected", new Bundle());
    }

    public void trackAddressesDone() {
        trackCustomEvent("track_addresses_done", new Bundle());
    }

    /**
     * Queued like the others, so nothing reaches the log until some flush runs.
     */
    public void trackAppInstalled() {
        trackCustomEvent("track_app_installed", new Bundle());
    }

    public void trackAppRated() {
        trackCustomEvent("track_app_rated", new Bundle());
    }

    public void trackAppStart() {
        trackCustomEvent("track_app_start", new Bundle());
    }

    public void trackAppUpdated() {
        trackCustomEvent("track_app_updated", new Bundle());
    }

    public void trackCallDriver() {
        trackCustomEvent("track_call_driver", new Bundle());
    }

    public void trackCancelOrder() {
        trackCustomEvent("track_cancel_order", new Bundle());
    }

    public void trackCardAdded() {
        trackCustomEvent("track_card_added", new Bundle());
    }

    public void trackChatClosed() {
        trackCustomEvent("track_chat_closed", new Bundle());
    }

    public void trackChatOpened() {
        trackCustomEvent("track_chat_opened", new Bundle());
    }

    public void trackCheckoutStart() {
        trackCustomEvent("track_checkout_start", new Bundle());
    }

    public void trackCitySelected() {
        trackCustomEvent("track_city_selected", new Bundle());
    }

    public void trackCrewSearchRestarted() {
        trackCustomEvent("track_crew_search_restarted", new Bundle());
    }

    public void trackDriverArrived() {
        trackCustomEvent("track_driver_arrived", new Bundle());
    }

    public void trackDriverFound() {
        trackCustomEvent("track_driver_found", new Bundle());
    }

    public void trackFareQuote() {
        trackCustomEvent("track_fare_quote", new Bundle());
    }

    public void trackFavoriteAdded() {
        trackCustomEvent("track_favorite_added", new Bundle());
    }

    public void trackFramePartnerSelected() {
        trackCustomEvent("track_frame_partner_selected", new Bundle());
    }

    public void trackHistoryOpened() {
        trackCustomEvent("track_history_opened", new Bundle());
    }

    public void trackLanguageChanged() {
        trackCustomEvent("track_language_changed", new Bundle());
    }

    public void trackLocationUpdate() {
        trackCustomEvent("track_location_update", new Bundle());
    }

    public void trackLogout() {
        trackCustomEvent("track_logout", new Bundle());
    }

    public void trackMapClosed() {
        trackCustomEvent("track_map_closed", new Bundle());
    }

    public void trackMapOpened() {
        trackCustomEvent("track_map_opened", new Bundle());
    }

    public void trackNetworkError() {
        trackCustomEvent("track_network_error", new Bundle());
    }

    public void trackOnboardingEnd() {
        trackCustomEvent("track_onboarding_end", new Bundle());
    }

    public void trackOnboardingStart() {
        trackCustomEvent("track_onboarding_start", new Bundle());
    }

    public void trackOrderCancelled() {
        trackCustomEvent("track_order_cancelled", new Bundle());
    }

    public void trackOrderClosed() {
        trackCustomEvent("track_order_closed", new Bundle());
    }

    public void trackOrderCreated() {
        trackCustomEvent("track_order_created", new Bundle());
    }

    public void trackPartnerDone() {
        trackCustomEvent("track_partner_done", new Bundle());
    }

    public void trackPartnerSelected() {
        trackCustomEvent("track_partner_selected", new Bundle());
    }

    /**
     * Payment events carry no amount; logPaymentTotal records amounts as a separate event.
     */
    public void trackPaymentFailed() {
        trackCustomEvent("track_payment_failed", new Bundle());
    }

    public void trackPaymentOptionsShown() {
        trackCustomEvent("track_payment_options_shown", new Bundle());
    }

    public void trackPaymentStep() {
        trackCustomEvent("track_payment_step", new Bundle());
    }

    public void trackPaymentSuccess() {
        trackCustomEvent("track_payment_success", new Bundle());
    }

    public void trackPermissionDenied() {
        trackCustomEvent("track_permission_denied", new Bundle());
    }

    public void trackPermissionGranted() {
        trackCustomEvent("track_permission_granted", new Bundle());
    }

    public void trackProfileClosed() {
        trackCustomEvent("track_profile_closed", new Bundle());
    }

    public void trackProfileOpened() {
        trackCustomEvent("track_profile_opened", new Bundle());
    }

    public void trackPromoClosed() {
        trackCustomEvent("track_promo_closed", new Bundle());
    }

    public void trackPromoCode() {
        trackCustomEvent("track_promo_code", new Bundle());
    }

    public void trackPromoOpened() {
        trackCustomEvent("track_promo_opened", new Bundle());
    }

    public void trackReferralClosed() {
        trackCustomEvent("track_referral_closed", new Bundle());
    }

    public void trackReferralCode() {
        trackCustomEvent("track_referral_code", new Bundle());
    }

    public void trackReferralOpened() {
        trackCustomEvent("track_referral_opened", new Bundle());
    }

    /**
     * Dropped at once if analytics is off when this is called.
     */
    public void trackRegistration() {
        trackCustomEvent("track_registration", new Bundle());
    }

    public void trackRequirementsOpened() {
        trackCustomEvent("track_requirements_opened", new Bundle());
    }

    public void trackRideStart() {
        trackCustomEvent("track_ride_start", new Bundle());
    }

    public void trackSearchStart() {
        trackCustomEvent("track_search_start", new Bundle());
    }

    public void trackSettingsClosed() {
        trackCustomEvent("track_settings_closed", new Bundle());
    }

    public void trackSignIn() {
        trackCustomEvent("track_sign_in", new Bundle());
    }

    public void trackSignOut() {
        trackCustomEvent("track_sign_out", new Bundle());
    }

    public void trackSplashShown() {
        trackCustomEvent("track_splash_shown", new Bundle());
    }

    public void trackSupportOpened() {
        trackCustomEvent("track_support_opened", new Bundle());
    }

    public void trackTariffChange() {
        trackCustomEvent("track_tariff_change", new Bundle());
    }

    public void trackTariffSelected() {
        trackCustomEvent("track_tariff_selected", new Bundle());
    }

    public void trackTaxiOrder() {
        trackCustomEvent("track_taxi_order", new Bundle());
    }

    /**
     * Last fixed-name tracker; like all of them, it goes through trackCustomEvent and waits for a
     * flush.
     */
    public void trackThemeChanged() {
        trackCustomEvent("track_theme_changed", new Bundle());
    }
}
