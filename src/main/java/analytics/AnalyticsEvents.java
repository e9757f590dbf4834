/*
 * Gives each named app event one static call that builds a Bundle of string values and queues it
 * through the shared AnalyticsManager. Nothing is sent from here: the manager decides whether to
 * keep the event, stamps the current screen on it and writes it out at its next flush. Events
 * without values go through with an empty Bundle, so they carry only their name and the screen.
 */
package analytics;

import android.os.Bundle;

/**
 * The named analytics events of the app, each passed to {@link AnalyticsManager} with its values
 * (value1, value2 ... in the order given).
 */
public final class AnalyticsEvents {

    /**
     * The constructor is private because the class holds only static methods.
     */
    private AnalyticsEvents() {
    }

    /**
     * With no values the varargs array is empty and the loop adds nothing; for example,
     * onMapOpened() queues a Bundle with no keys of its own.
     */
    private static void send(String event, Object... values) {
        Bundle params = new Bundle();
        for (int i = 0; i < values.length; i++) {
            // Every value becomes text through String.valueOf, so null becomes "null"; for
            // example, send("x", 3, null) puts value1="3" and value2="null".
            params.putString("value" + (i + 1), String.valueOf(values[i]));
        }
        // The event goes through getInstance, so the first event also creates the manager, and the
        // manager drops the event while analytics is off.
        AnalyticsManager.getInstance().trackCustomEvent(event, params);
    }

    public static void onMapOpened() {
        send("on_map_opened");
    }

    public static void onMapClosed() {
        send("on_map_closed");
    }

    public static void onOrderListOpened() {
        send("on_order_list_opened");
    }

    public static void onOrderListClosed() {
        send("on_order_list_closed");
    }

    public static void onProfileOpened() {
        send("on_profile_opened");
    }

    public static void onSettingsOpened() {
        send("on_settings_opened");
    }

    public static void onHelpOpened() {
        send("on_help_opened");
    }

    public static void onSupportOpened() {
        send("on_support_opened");
    }

    public static void onRouteOpened() {
        send("on_route_opened");
    }

    public static void onTariffOpened() {
        send("on_tariff_opened");
    }

    public static void onCarOpened() {
        send("on_car_opened");
    }

    /**
     * The caller's values arrive as one array and are passed on as the varargs array itself, so
     * sendOrderState(a, b) yields value1 from a and value2 from b.
     */
    public static void sendOrderState(Object... values) {
        send("send_order_state", values);
    }

    public static void sendOrderDetails(Object... values) {
        send("send_order_details", values);
    }

    public static void onOrderNotCancelled() {
        send("on_order_not_cancelled");
    }

    public static void sendVtmDetails(Object... values) {
        send("send_vtm_details", values);
    }

    public static void sendOrderStatus(Object... values) {
        send("send_order_status", values);
    }

    public static void onOrderClosed() {
        send("on_order_closed");
    }

    /**
     * Values are stored in the order given, so a caller that swaps two arguments swaps value1 and
     * value2 with them.
     */
    public static void sendCreatedOrderInfo(Object... values) {
        send("send_created_order_info", values);
    }

    public static void onOrderCreated() {
        send("on_order_created");
    }

    public static void onOrderAccepted() {
        send("on_order_accepted");
    }

    public static void sendOrderPricing(Object... values) {
        send("send_order_pricing", values);
    }

    public static void onOrderCompleted() {
        send("on_order_completed");
    }

    public static void onPaymentOpened() {
        send("on_payment_opened");
    }

    public static void sendOrderPreorder(Object... values) {
        send("send_order_preorder", values);
    }

    public static void onOrderRated() {
        send("on_order_rated");
    }

    public static void onStartup() {
        send("on_startup");
    }

    public static void onTripStarted() {
        send("on_trip_started");
    }

    public static void onDriverArrived() {
        send("on_driver_arrived");
    }

    public static void onAddressSelected() {
        send("on_address_selected");
    }

    /**
     * Any object may be passed; its toString text is stored, so a message object is logged as that
     * text.
     */
    public static void onSupportMessage(Object... values) {
        send("on_support_message", values);
    }

    public static void onSupportClosed() {
        send("on_support_closed");
    }

    public static void onDriverFound() {
        send("on_driver_found");
    }

    public static void onCallRequested() {
        send("on_call_requested");
    }

    public static void onSearchQuery(Object... values) {
        send("on_search_query", values);
    }

    public static void onNotificationShown() {
        send("on_notification_shown");
    }

    /**
     * The screen given here is only stored as a value string; it does not change the manager's
     * current screen, which only setCurrentScreen sets.
     */
    public static void onScreenShown(Object... values) {
        send("on_screen_shown", values);
    }

    public static void onGpsEnabled() {
        send("on_gps_enabled");
    }

    public static void onMapReady() {
        send("on_map_ready");
    }

    public static void onNetworkChanged() {
        send("on_network_changed");
    }

    public static void sendDestinationAddress(Object... values) {
        send("send_destination_address", values);
    }

    public static void sendDepartureAddress(Object... values) {
        send("send_departure_address", values);
    }

    public static void onRefreshClicked() {
        send("on_refresh_clicked");
    }

    /**
     * Calling this with no values is allowed and sends the event with no value keys.
     */
    public static void onCityChanged(Object... values) {
        send("on_city_changed", values);
    }

    public static void onLoginOpened() {
        send("on_login_opened");
    }

    public static void onLogout() {
        send("on_logout");
    }

    public static void sendCityAndVtm(Object... values) {
        send("send_city_and_vtm", values);
    }

    public static void sendCrewTypeSelected(Object... values) {
        send("send_crew_type_selected", values);
    }

    public static void onPromoApplied() {
        send("on_promo_applied");
    }

    public static void onBonusOpened() {
        send("on_bonus_opened");
    }

    public static void onRouteBuilt() {
        send("on_route_built");
    }

    public static void onCardOpened() {
        send("on_card_opened");
    }

    public static void onCardAdded() {
        send("on_card_added");
    }

    public static void onReviewOpened() {
        send("on_review_opened");
    }

    public static void onPhoneVerified() {
        send("on_phone_verified");
    }

    public static void onRegistrationOpened() {
        send("on_registration_opened");
    }

    public static void onMultiStopOrder() {
        send("on_multi_stop_order");
    }

    public static void onSmsReceived() {
        send("on_sms_received");
    }

    public static void onAddressAdded() {
        send("on_address_added");
    }

    /**
     * An Object[] passed alone is taken as the values array itself and spread into value1, value2
     * and so on; to send it as a single value, cast it to Object.
     */
    public static void reportError(Object... values) {
        send("report_error", values);
    }

    public static void onMultiAddressOrder() {
        send("on_multi_address_order");
    }

    public static void onNewsOpened() {
        send("on_news_opened");
    }

    public static void onDriverInfoOpened() {
        send("on_driver_info_opened");
    }

    public static void onFeedbackOpened() {
        send("on_feedback_opened");
    }

    public static void onPaymentChanged() {
        send("on_payment_changed");
    }

    public static void onRideHistoryOpened() {
        send("on_ride_history_opened");
    }

    /**
     * Like every method here, this returns at once, and the event waits in the manager's queue
     * until a flush writes it to the log.
     */
    public static void onBalanceOpened() {
        send("on_balance_opened");
    }
}
