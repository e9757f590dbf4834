/*
 * Reads client app settings from the CustomizationCache singleton by fixed string keys and returns
 * them through typed static getters. Each call asks the cache again, so the answer follows the
 * cache at call time and nothing is held here. Most getters pass the stored value through
 * unchanged. A few apply a fallback or a clamp, and several turn an integer setting such as
 * app_mode or entrance_field into a boolean.
 */
package app.orders;

import app.customization.CustomizationCache;

public abstract class AppSettings {
    /**
     * Returned exactly as stored, and callers interpret the format string.
     */
    public static String getDistanceFormat() {
        return CustomizationCache.getInstance().getString("distance_format");
    }

    /**
     * Comes back as one raw string, with no splitting or checking here, so callers parse the id
     * list themselves.
     */
    public static String getAttributeIds() {
        return CustomizationCache.getInstance().getString("attributes_ids");
    }

    /**
     * No fallback or clamp, so a stored 0 or negative number passes straight through.
     */
    public static int getClientConnectDelayAfterFinishHours() {
        return CustomizationCache.getInstance().getInt("client_can_connect_to_driver_after_finish_order_hours");
    }

    public static int getPriorOrderDaysBeforeLimit() {
        // Only exactly 0 is replaced: 0 gives 30, 7 gives 7, and a negative value such as -2 is
        // returned unchanged.
        int priorOrderDays = CustomizationCache.getInstance().getInt("prior_order_days_before_limit");
        return priorOrderDays == 0 ? 30 : priorOrderDays;
    }

    public static int getMinTimeLimitForPriorOrder() {
        // Clamped at zero with no upper bound: -5 gives 0, 0 gives 0, and 15 gives 15.
        int minTime = CustomizationCache.getInstance().getInt("min_time_limit_for_prior_order");
        return Math.max(minTime, 0);
    }

    public static int getSimultaneousOrdersLimit() {
        // Floored at one: 0 or -3 give 1, and 4 gives 4, so callers always get a limit of at least
        // one order.
        int simultaneousOrders = CustomizationCache.getInstance().getInt("simultaneous_orders");
        return simultaneousOrders < 1 ? 1 : simultaneousOrders;
    }

    public static boolean isHideAttributesUnlessUseStops() {
        // Booleans come back exactly as getBoolean yields them. Only isShowTripCostOnCompletion
        // alters one, by negation, and no getter here combines two flags.
        return CustomizationCache.getInstance().getBoolean("hide_attributes_unless_use_stops");
    }

    public static boolean isHideCancelButtonForCrewAtPlace() {
        return CustomizationCache.getInstance().getBoolean("hide_cancel_button_for_crew_at_place");
    }

    /**
     * Compares the private app_mode value with 1. An app_mode of 2 or more makes both isModeOne
     * and isModeZero false.
     */
    public static boolean isModeOne() {
        return getAppMode() == 1;
    }

    public static boolean isModeZero() {
        return getAppMode() == 0;
    }

    public static boolean isDestinationRequired() {
        return CustomizationCache.getInstance().getBoolean("destination_required");
    }

    /**
     * entrance_field is one integer read three ways: 0 means the field is off according to
     * isEntranceFieldEnabled, and 1 and 2 select the two types. A value such as 3 counts as
     * enabled but matches neither type.
     */
    public static boolean isEntranceFieldTypeTwo() {
        return CustomizationCache.getInstance().getInt("entrance_field") == 2;
    }

    public static boolean isEntranceFieldTypeOne() {
        return CustomizationCache.getInstance().getInt("entrance_field") == 1;
    }

    public static boolean isEstimateFinal() {
        return CustomizationCache.getInstance().getBoolean("estimate_is_final");
    }

    public static boolean isDisplayTimeOnFeedMarker() {
        return CustomizationCache.getInstance().getBoolean("display_time_on_feed_marker");
    }

    public static boolean isNotifyNoCarsFoundInCurrentCrewGroup() {
        return CustomizationCache.getInstance().getBoolean("notify_no_cars_found_in_current_crew_group");
    }

    public static boolean isPriorOrderNotGuaranteed() {
        return CustomizationCache.getInstance().getBoolean("prior_order_not_guaranted");
    }

    public static boolean isEnablePrevDisplay() {
        return CustomizationCache.getInstance().getBoolean("enable_prev_display");
    }

    public static boolean isUseClientFeedbackAttributes() {
        return CustomizationCache.getInstance().getBoolean("use_client_feedback_attributes");
    }

    public static boolean isUseClientFeedbackPhotos() {
        return CustomizationCache.getInstance().getBoolean("use_client_feedback_photos");
    }

    public static boolean isNotifySourceAddressNotRecognized() {
        return CustomizationCache.getInstance().getBoolean("notify_source_address_not_recognized");
    }

    public static boolean isNegativeFeedbackCommentRequired() {
        return CustomizationCache.getInstance().getBoolean("negative_feedback_comment_required");
    }

    /**
     * Inverted because the stored key turns the cost off, so a true in the cache makes this return
     * false.
     */
    public static boolean isShowTripCostOnCompletion() {
        return !CustomizationCache.getInstance().getBoolean("disable_trip_cost_on_completion_screen");
    }

    public static boolean isSyncOrdersFromTm() {
        return CustomizationCache.getInstance().getBoolean("sync_orders_from_tm");
    }

    public static boolean isUseFlightNumber() {
        return CustomizationCache.getInstance().getBoolean("use_flight_number");
    }

    public static boolean isUseForcedCostRequestBeforeCreatingOrder() {
        return CustomizationCache.getInstance().getBoolean("use_forced_cost_request_before_creating_order");
    }

    /**
     * Passed through with no range check on the choice type.
     */
    public static int getAuctionTariffChoiceType() {
        return CustomizationCache.getInstance().getInt("auction_tariff_choice_type");
    }

    public static boolean isUseHourMinuteFormatForCashless() {
        return CustomizationCache.getInstance().getBoolean("use_hourminute_format_for_cashless");
    }

    public static boolean isDisplayChooseCrewOnMainScreen() {
        return CustomizationCache.getInstance().getBoolean("display_choose_crew_on_main_screen");
    }

    public static boolean isUseMilesAndFeet() {
        return CustomizationCache.getInstance().getBoolean("use_miles_and_feet");
    }

    public static boolean isUseClientFinishedOrderState() {
        return CustomizationCache.getInstance().getBoolean("use_client_finished_order_state");
    }

    public static boolean isCanDisableCallback() {
        return CustomizationCache.getInstance().getBoolean("can_disable_callback");
    }

    public static boolean isCanDisableSms() {
        return CustomizationCache.getInstance().getBoolean("can_disable_sms");
    }

    public static boolean isEnableShareOrderButton() {
        return CustomizationCache.getInstance().getBoolean("enable_share_order_button");
    }

    public static boolean isUseFlat() {
        return CustomizationCache.getInstance().getBoolean("use_flat");
    }

    public static boolean isUseCarSearchAccelerationDialog() {
        return CustomizationCache.getInstance().getBoolean("use_car_search_acceleration_dialog");
    }

    public static boolean isUseOrderComment() {
        return CustomizationCache.getInstance().getBoolean("use_order_comment");
    }

    public static boolean isUseConnectClientAndDriver() {
        return CustomizationCache.getInstance().getBoolean("use_connect_client_and_driver");
    }

    public static boolean isUseDestination() {
        return CustomizationCache.getInstance().getBoolean("use_destination");
    }

    /**
     * Any non-zero value, including a negative one, turns the field on.
     */
    public static boolean isEntranceFieldEnabled() {
        return CustomizationCache.getInstance().getInt("entrance_field") != 0;
    }

    public static boolean isUseSimultaneousOrders() {
        return CustomizationCache.getInstance().getBoolean("use_simultaneous_orders");
    }

    public static boolean isUsePriorOrders() {
        return CustomizationCache.getInstance().getBoolean("use_prior_orders");
    }

    public static boolean isUseCalcOrderCost() {
        return CustomizationCache.getInstance().getBoolean("use_calc_order_cost");
    }

    public static boolean isUseStops() {
        return CustomizationCache.getInstance().getBoolean("use_stops");
    }

    public static boolean isDisplayRoundTripButton() {
        return CustomizationCache.getInstance().getBoolean("display_round_trip_button");
    }

    public static boolean isUseUpdateOrder() {
        return CustomizationCache.getInstance().getBoolean("use_update_order");
    }

    public static boolean isDisableOrderFriend() {
        return CustomizationCache.getInstance().getBoolean("disable_order_friend");
    }

    public static boolean isDisplayMinCostFromTm() {
        return CustomizationCache.getInstance().getBoolean("display_min_cost_from_tm");
    }

    /**
     * The three address-tolerance flags below use separate keys and are read one by one, so
     * enabling one implies nothing about the others.
     */
    public static boolean isAllowEmptyRequiredAddresses() {
        return CustomizationCache.getInstance().getBoolean("allow_empty_required_addresses");
    }

    public static boolean isAllowUnrecognizedOptionalAddresses() {
        return CustomizationCache.getInstance().getBoolean("allow_unrecognized_optional_addresses");
    }

    public static boolean isAllowUnrecognizedRequiredAddresses() {
        return CustomizationCache.getInstance().getBoolean("allow_unrecognized_required_addresses");
    }

    /**
     * Private and read only by isModeOne and isModeZero, so callers never see the raw number.
     */
    private static int getAppMode() {
        return CustomizationCache.getInstance().getInt("app_mode");
    }

    /**
     * Raw integer with no default or clamp, like the other integer getters that follow, in
     * whatever unit the stored setting uses.
     */
    public static int getCarSearchAccelerationDialogTimeout() {
        return CustomizationCache.getInstance().getInt("car_search_acceleration_dialog_timeout");
    }

    public static int getClientFeedbackTimeLimit() {
        return CustomizationCache.getInstance().getInt("client_feedback_time_limit");
    }

    /**
     * Unlike getSimultaneousOrdersLimit, there is no floor here, so 0 comes back as 0.
     */
    public static int getOrderLimit() {
        return CustomizationCache.getInstance().getInt("orders_count");
    }

    public static int getRatingLimit() {
        return CustomizationCache.getInstance().getInt("rating_limit");
    }

    /**
     * Reads the main-screen coordinate update interval key as stored, so a zero or negative
     * interval reaches the caller unchanged.
     */
    public static int getRepeatDelay() {
        return CustomizationCache.getInstance().getInt("update_interval_coordinates_on_main_screen");
    }

    /**
     * Each option and payment flag from here on is an independent key, and nothing here requires
     * any payment method to be enabled.
     */
    public static boolean isAdditionalOptionsEnabled() {
        return CustomizationCache.getInstance().getBoolean("use_additional_options");
    }

    public static boolean isAuctionRaiseEnabled() {
        return CustomizationCache.getInstance().getBoolean("use_auction_raise");
    }

    public static boolean isBonusPaymentEnabled() {
        return CustomizationCache.getInstance().getBoolean("use_bonus_payment");
    }

    public static boolean isCardPaymentEnabled() {
        return CustomizationCache.getInstance().getBoolean("use_card_payment");
    }

    public static boolean isCashPaymentEnabled() {
        return CustomizationCache.getInstance().getBoolean("use_cash_payment");
    }

    public static boolean isCashlessPaymentEnabled() {
        return CustomizationCache.getInstance().getBoolean("use_cashless_payment");
    }

    public static boolean isChildSeatEnabled() {
        return CustomizationCache.getInstance().getBoolean("use_child_seat");
    }

    public static boolean isCoordinatesCheckEnabled() {
        return CustomizationCache.getInstance().getBoolean("use_coordinates_check");
    }

    public static boolean isCrewRatingEnabled() {
        return CustomizationCache.getInstance().getBoolean("show_drivers_rating");
    }

    public static boolean isCrewSelectionEnabled() {
        return CustomizationCache.getInstance().getBoolean("allow_choose_crew");
    }

    public static boolean isExactTimeEnabled() {
        return CustomizationCache.getInstance().getBoolean("use_exact_time");
    }

    public static boolean isMapTrafficEnabled() {
        return CustomizationCache.getInstance().getBoolean("use_map_traffic");
    }

    public static boolean isOrderHistoryEnabled() {
        return CustomizationCache.getInstance().getBoolean("use_order_history");
    }

    public static boolean isPrivilegeEnabled() {
        return CustomizationCache.getInstance().getBoolean("use_destination");
    }

    public static boolean isPromoCodeEnabled() {
        return CustomizationCache.getInstance().getBoolean("use_promo_codes");
    }

    public static boolean isReferralEnabled() {
        return CustomizationCache.getInstance().getBoolean("use_referral_codes");
    }

    public static boolean isSafetyEnabled() {
        return CustomizationCache.getInstance().getBoolean("use_safety");
    }

    public static boolean isSupportChatEnabled() {
        return CustomizationCache.getInstance().getBoolean("use_support_chat");
    }

    public static boolean isTipsEnabled() {
        return CustomizationCache.getInstance().getBoolean("use_tips");
    }

    public static boolean isWaitingConfirmEnabled() {
        return CustomizationCache.getInstance().getBoolean("use_waiting_confirm");
    }
}
