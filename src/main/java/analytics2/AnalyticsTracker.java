/*
 * Static entry point for analytics. Most methods forward one event straight to AnalyticsEvents.
 * The send* methods first read the current state of app singletons (OrderProvider, CrewTypesCache,
 * VtmSelector, PaymentController, PromotionFacade, AppSettings) and flatten it into names, counts,
 * sums and 0/1 flags. Nothing is cached, so each value reflects the moment of the call; missing
 * selections fall back to "" or "new", or the event is skipped. Order status is split between
 * sendOrderStatus, which skips the finished state, and onOrderFinished, which sends it.
 * initYandexMetrica decides from a resource flag and the group options whether MetricaReporter is
 * initialised.
 */
package analytics2;

import android.app.Activity;
import android.text.TextUtils;

import analytics.AnalyticsEvents;
import analytics.MetricaReporter;

import app.order.OrderProvider;

import app.orders2.PaymentController;

import app.promotion.PromotionFacade;

import requirements.RequirementsRepository;

import settings.AppSettings;

import app.tracking.CrewTypesCache;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import tellato.VtmSelector;

public abstract class AnalyticsTracker {
    public static void onMapOpened() {
        AnalyticsEvents.onMapOpened();
    }

    public static void onMapClosed() {
        AnalyticsEvents.onMapClosed();
    }

    public static void onOrderListOpened() {
        AnalyticsEvents.onOrderListOpened();
    }

    public static void onOrderListClosed() {
        AnalyticsEvents.onOrderListClosed();
    }


    public static void onProfileOpened() {
        AnalyticsEvents.onProfileOpened();
    }

    public static void onSettingsOpened() {
        AnalyticsEvents.onSettingsOpened();
    }

    public static void onHelpOpened() {
        AnalyticsEvents.onHelpOpened();
    }

    public static void onSupportOpened() {
        AnalyticsEvents.onSupportOpened();
    }

    public static void onRouteOpened() {
        AnalyticsEvents.onRouteOpened();
    }

    public static void onTariffOpened() {
        AnalyticsEvents.onTariffOpened();
    }

    public static void onCarOpened() {
        AnalyticsEvents.onCarOpened();
    }

    public static void sendOrderState() {
        OrderProvider orderProvider = OrderProvider.getInstance();
        CreatedOrder activeOrder = orderProvider.getActiveOrder();
        // With no active order, the literal state "new" is sent in place of a state from the
        // order.
        String orderState = activeOrder != null ? activeOrder.getState() : "new";

        AnalyticsEvents.sendOrderState(orderState);
    }

    /**
     * Reports the order still being composed and sends nothing when there is none. Booleans go out
     * as 1/0: a prior order with a comment and no active promo gives now=0, addNote=1,
     * promoCodeUsed=0.
     */
    public static void sendOrderDetails() {
        OrderProvider orderProvider = OrderProvider.getInstance();
        UncreatedOrder uncreatedOrder = orderProvider.getUncreatedOrder();

        if (uncreatedOrder == null) {
            return;
        }

        boolean now = !uncreatedOrder.isPrior();
        int stopsCount = uncreatedOrder.getAddressesCount();

        CrewTypesCache crewTypesCache = CrewTypesCache.getInstance();
        CrewType selectedCrewType = crewTypesCache.getSelectedCrewType();
        List crewRequirements = selectedCrewType != null
                ? RequirementsRepository.getInstance().getCrewRequirements(selectedCrewType, true, false)
                : null;
        // The options count is 0 both when no crew type is selected and when the repository
        // returns null.
        int optionsCount = crewRequirements != null
                ? crewRequirements.size()
                : 0;

        // A selected FakeCrewType counts as no tariff chosen, the same as having no selection at
        // all.
        boolean tariffSelected = selectedCrewType != null &&
                !(selectedCrewType instanceof FakeCrewType);

        boolean addNoteUsed = !TextUtils.isEmpty(uncreatedOrder.getComment());

        PromotionFacade promotionFacade = PromotionFacade.getInstance();
        boolean promoCodeUsed = promotionFacade.isPromoActive();
        String promoCodeName = promotionFacade.getCodeTitle();

        // This flag comes from PromotionFacade state (see isCashlessEnabled), not from the
        // PaymentController options that the VTM and pricing events read.
        boolean cashlessUsed = isCashlessEnabled();

        // The promo and referral names are passed on exactly as the facade returns them, with none
        // of the "" fallbacks used for VTM, city and crew type names.
        String refCodeName = PromotionFacade.getInstance().getReferralCode();


        AnalyticsEvents.sendOrderDetails(
                now ? 1 : 0,
                stopsCount,
                optionsCount,
                tariffSelected ? 1 : 0,
                addNoteUsed ? 1 : 0,
                promoCodeUsed ? 1 : 0,
                promoCodeName,
                cashlessUsed ? 1 : 0,
                refCodeName
        );
    }

    public static void onOrderNotCancelled() {
        AnalyticsEvents.onOrderNotCancelled();
    }

    /**
     * VTM, city and crew type names become "" when nothing is selected. The payment flags and the
     * card, bonus, cash and cashless sums are read from PaymentController's options at call time,
     * and orderSum is passed through unchanged.
     */
    public static void sendVtmDetails(int orderSum) {
        VtmInfo selectedVtm = VtmSelector.getInstance().getSelectedVtmInGroup();
        String vtmName = selectedVtm != null ? selectedVtm.getTitle() : "";

        CityInfo selectedCity = VtmSelector.getInstance().getSelectedCityInGroup();
        String cityName = selectedCity != null ? selectedCity.getName() : "";

        CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
        String crewTypeName = selectedCrewType != null ? selectedCrewType.getName() : "";

        boolean cashlessEnabled = PaymentController.getInstance().getPaymentOptions().useCashless();
        boolean bonusEnabled = PaymentController.getInstance().getPaymentOptions().useBonus();
        boolean cardEnabled = PaymentController.getInstance().getPaymentOptions().useCard();

        AnalyticsEvents.sendVtmDetails(
                vtmName,
                PaymentController.getInstance().getPaymentOptions().getCardSum(),
                PaymentController.getInstance().getPaymentOptions().getBonusSum(),
                PaymentController.getInstance().getPaymentOptions().getCashSum(),
                cashlessEnabled,
                PaymentController.getInstance().getPaymentOptions().getCashlessSum(),
                cityName,
                bonusEnabled,
                cardEnabled,
                crewTypeName,
                orderSum
        );
    }

    public static void sendOrderStatus() {
        OrderProvider orderProvider = OrderProvider.getInstance();
        CreatedOrder activeOrder = orderProvider.getActiveOrder();
        // Uses the same "new" fallback as sendOrderState. A "new" state is still sent, since only
        // "finished" returns early.
        String orderState = activeOrder != null ? activeOrder.getState() : "new";
        // the finished state is reported by onOrderFinished()
        if ("finished".equals(orderState)) return;
        AnalyticsEvents.sendOrderStatus(orderState);
    }

    /**
     * Sends "finished" without consulting OrderProvider, so it reports even when no active order
     * exists.
     */
    public static void onOrderFinished() {
        AnalyticsEvents.sendOrderStatus("finished");
    }

    public static void onOrderClosed() {
        AnalyticsEvents.onOrderClosed();
    }

    /**
     * Sends only when a promo code is stored: a null or empty code returns before any other state
     * is read. Otherwise it carries the same VTM, city, crew type and payment values as
     * sendVtmDetails, with the promo code in place of the order sum.
     */
    public static void sendCreatedOrderInfo() {
        String promoCode = PromotionFacade.getInstance().getStoredCode();
        if (TextUtils.isEmpty(promoCode)) return;
        VtmInfo selectedVtm = VtmSelector.getInstance().getSelectedVtmInGroup();
        String vtmName = selectedVtm != null ? selectedVtm.getTitle() : "";

        CityInfo selectedCity = VtmSelector.getInstance().getSelectedCityInGroup();
        String cityName = selectedCity != null ? selectedCity.getName() : "";

        CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
        String crewTypeName = selectedCrewType != null ? selectedCrewType.getName() : "";

        boolean cashlessEnabled = PaymentController.getInstance().getPaymentOptions().useCashless();
        boolean bonusEnabled = PaymentController.getInstance().getPaymentOptions().useBonus();
        boolean cardEnabled = PaymentController.getInstance().getPaymentOptions().useCard();

        AnalyticsEvents.sendCreatedOrderInfo(
                vtmName,
                PaymentController.getInstance().getPaymentOptions().getCardSum(),
                PaymentController.getInstance().getPaymentOptions().getBonusSum(),
                PaymentController.getInstance().getPaymentOptions().getCashSum(),
                cashlessEnabled,
                PaymentController.getInstance().getPaymentOptions().getCashlessSum(),
                cityName,
                bonusEnabled,
                cardEnabled,
                crewTypeName,
                promoCode
        );
    }

    public static void onOrderCreated() {
        AnalyticsEvents.onOrderCreated();
    }

    public static void onOrderAccepted() {
        AnalyticsEvents.onOrderAccepted();
    }

    /**
     * The same values as sendVtmDetails without an order sum, and with no precondition: with
     * nothing selected it still sends, using "" for every name.
     */
    public static void sendOrderPricing() {
        VtmInfo selectedVtm = VtmSelector.getInstance().getSelectedVtmInGroup();
        String vtmName = selectedVtm != null ? selectedVtm.getTitle() : "";

        CityInfo selectedCity = VtmSelector.getInstance().getSelectedCityInGroup();
        String cityName = selectedCity != null ? selectedCity.getName() : "";

        CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
        String crewTypeName = selectedCrewType != null ? selectedCrewType.getName() : "";

        boolean cashlessEnabled = PaymentController.getInstance().getPaymentOptions().useCashless();
        boolean bonusEnabled = PaymentController.getInstance().getPaymentOptions().useBonus();
        boolean cardEnabled = PaymentController.getInstance().getPaymentOptions().useCard();

        AnalyticsEvents.sendOrderPricing(
                vtmName,
                PaymentController.getInstance().getPaymentOptions().getCardSum(),
                PaymentController.getInstance().getPaymentOptions().getBonusSum(),
                PaymentController.getInstance().getPaymentOptions().getCashSum(),
                cashlessEnabled,
                PaymentController.getInstance().getPaymentOptions().getCashlessSum(),
                cityName,
                bonusEnabled,
                cardEnabled,
                crewTypeName
        );
    }

    public static void onOrderCompleted() {
        AnalyticsEvents.onOrderCompleted();
    }

    public static void onPaymentOpened() {
        AnalyticsEvents.onPaymentOpened();
    }

    public static void sendOrderPreorder(boolean now) {
        boolean prepare = false;
        List orders = OrderProvider.getInstance().getOrders();
        // prepare becomes true only when OrderProvider holds at least one order; a null list and
        // an empty list both leave it false.
        if (orders != null) {
            if (!orders.isEmpty()) {
                prepare = true;
            }
        }

        AnalyticsEvents.sendOrderPreorder(now, prepare);
    }

    public static void onOrderRated() {
        AnalyticsEvents.onOrderRated();
    }

    public static void onStartup() {
        AnalyticsEvents.onStartup();
    }

    public static void onTripStarted() {
        AnalyticsEvents.onTripStarted();
    }

    public static void initYandexMetrica() {
        boolean yandexActive = TaxophoneApplication.instance().getResources().getBoolean(R.bool.yandex_metrica_active);
        // Either source is enough to start reporting. With no group info loaded,
        // isYandexMetricsEnabled returns true, so MetricaReporter.init runs even when the resource
        // flag is false.
        if (isYandexMetricsEnabled() || yandexActive) {
            MetricaReporter.init();
        }
    }

    public static void onDriverArrived() {
        AnalyticsEvents.onDriverArrived();
    }

    public static void onAddressSelected() {
        AnalyticsEvents.onAddressSelected();
    }

    public static void onSupportMessage(String message) {
        AnalyticsEvents.onSupportMessage(message);
    }

    public static void onSupportClosed() {
        AnalyticsEvents.onSupportClosed();
    }

    public static void onDriverFound() {
        AnalyticsEvents.onDriverFound();
    }

    public static void onCallRequested() {
        AnalyticsEvents.onCallRequested();
    }

    public static void onSearchQuery(String query) {
        AnalyticsEvents.onSearchQuery(query);
    }

    public static void onNotificationShown() {
        AnalyticsEvents.onNotificationShown();
    }

    public static void onScreenShown(Activity activity) {
        AnalyticsEvents.onScreenShown(activity);
    }

    public static void onGpsEnabled() {
        AnalyticsEvents.onGpsEnabled();
    }

    public static void onMapReady() {
        AnalyticsEvents.onMapReady();
    }

    public static void onNetworkChanged() {
        AnalyticsEvents.onNetworkChanged();
    }

    public static void sendDestinationAddress() {
        // Like sendOrderDetails, nothing is sent when no order is being composed.
        UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
        AddressBeforeCreating address = uncreatedOrder != null ? uncreatedOrder.getDestinationAddress() : null;
        if (address == null) {
            return;
        }

        String source = address.getObtainedFrom();

        String geocoderUsed;
        // With coordinates, the label comes from the app's geocoder setting, not from the address.
        // Without them, "unrecognized" is sent whatever the setting is.
        if (address.withCoordinates()) {
            geocoderUsed = getGeocoderSource();
        } else {
            geocoderUsed = "unrecognized";
        }

        AnalyticsEvents.sendDestinationAddress(
                geocoderUsed,
                source

        );
    }

    /**
     * Defaults to true while no group info is available. Once group info exists, missing options
     * count as false, so only an explicit isUseYandexMetric() of true keeps it on.
     */
    private static boolean isYandexMetricsEnabled() {
        GarlaVexInfo groupInfo = VtmSelector.getInstance().getGroupInfo();
        boolean yandexActive = true;
        if (groupInfo != null) {
            GarlaVexInfo.Options groupOptions = groupInfo.getOptions();
            yandexActive = groupOptions != null && groupOptions.isUseYandexMetric();
        }
        return yandexActive;
    }

    public static void sendDepartureAddress() {
        // Nothing is sent here either when no order is being composed.
        UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
        AddressBeforeCreating address = uncreatedOrder != null ? uncreatedOrder.getDepartureAddress() : null;
        if (address == null) {
            return;
        }

        String source = address.getObtainedFrom();

        // True only for a non-empty entrance number; destination addresses do not report this
        // value.
        boolean entrance = !TextUtils.isEmpty(address.getEntranceNumber());
        String geocoderUsed;
        if (address.withCoordinates()) {
            geocoderUsed = getGeocoderSource();
        } else {
            geocoderUsed = "unrecognized";
        }

        AnalyticsEvents.sendDepartureAddress(
                geocoderUsed,
                source,
                entrance
        );
    }

    public static void onRefreshClicked() {
        AnalyticsEvents.onRefreshClicked();
    }

    public static void onCityChanged(String to) {
        AnalyticsEvents.onCityChanged(to);
    }

    public static void onLoginOpened() {
        AnalyticsEvents.onLoginOpened();
    }

    /**
     * Unlike the other methods, this goes straight to MetricaReporter and bypasses
     * AnalyticsEvents.
     */
    public static void reportEvent(String actionCategory, String action) {
        MetricaReporter.reportEvent(actionCategory, action);
    }

    public static void onLogout() {
        AnalyticsEvents.onLogout();
    }

    public static void sendCityAndVtm() {
        VtmInfo selectedVtm = VtmSelector.getInstance().getSelectedVtmInGroup();
        String vtmName = selectedVtm != null ? selectedVtm.getTitle() : "";

        CityInfo selectedCity = VtmSelector.getInstance().getSelectedCityInGroup();
        String cityName = selectedCity != null ? selectedCity.getName() : "";

        AnalyticsEvents.sendCityAndVtm(
                vtmName,
                cityName
        );
    }

    public static void sendCrewTypeSelected(boolean distanceControlOn) {
        CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
        // With no selected crew type, no event is sent; distanceControlOn is forwarded unchanged.
        if (selectedCrewType != null) {
            String crewTypeName = selectedCrewType.getName();
            AnalyticsEvents.sendCrewTypeSelected(distanceControlOn, crewTypeName);
        }
    }

    public static void onPromoApplied() {
        AnalyticsEvents.onPromoApplied();
    }

    public static void onBonusOpened() {
        AnalyticsEvents.onBonusOpened();
    }

    public static void onRouteBuilt() {
        AnalyticsEvents.onRouteBuilt();
    }

    public static void onCardOpened() {
        AnalyticsEvents.onCardOpened();
    }

    public static void onCardAdded() {
        AnalyticsEvents.onCardAdded();
    }

    public static void onReviewOpened() {
        AnalyticsEvents.onReviewOpened();
    }

    public static void onPhoneVerified() {
        AnalyticsEvents.onPhoneVerified();
    }

    public static void onRegistrationOpened() {
        AnalyticsEvents.onRegistrationOpened();
    }

    public static void onMultiStopOrder() {
        AnalyticsEvents.onMultiStopOrder();
    }

    public static void onSmsReceived() {
        AnalyticsEvents.onSmsReceived();
    }

    public static void onAddressAdded() {
        AnalyticsEvents.onAddressAdded();
    }

    public static void reportError(Throwable t) {
        AnalyticsEvents.reportError(t);
    }

    public static void onMultiAddressOrder() {
        UncreatedOrder order = OrderProvider.getInstance().getUncreatedOrder();
        if (order == null) {
            return;
        }
        int addressesCount = order.getAddressesCount();
        // The event fires only above two addresses: a count of 3 reports, a count of 2 does not.
        if (addressesCount > 2) {
            AnalyticsEvents.onMultiAddressOrder();
        }
    }

    public static void onNewsOpened() {
        AnalyticsEvents.onNewsOpened();
    }

    public static void onDriverInfoOpened() {
        AnalyticsEvents.onDriverInfoOpened();
    }

    /**
     * Maps the configured geocoder type to its analytics label. Any type without a case gives
     * "unrecognized", the same label sendDepartureAddress and sendDestinationAddress use for
     * addresses without coordinates.
     */
    private static String getGeocoderSource() {
        String geocoderUsed;
        switch (AppSettings.getInstance().getGeocoderType()) {
            case GOOGLE:
                geocoderUsed = "google";
                break;
            case YANDEX:
                geocoderUsed = "yandex";
                break;
            case DOUBLE_GIS:
                geocoderUsed = "2gis";
                break;
            case LOCAL:
                geocoderUsed = "local_db";
                break;
            case TAXI_MASTER:
                geocoderUsed = "tm";
                break;
            case TM_GEO_SERVICE:
                geocoderUsed = "tmgeoservice";
                break;
            default:
                geocoderUsed = "unrecognized";
        }
        return geocoderUsed;
    }

    /**
     * True only when promotions are enabled and the compare link is ready; both are read from
     * PromotionFacade.
     */
    private static boolean isCashlessEnabled() {
        return PromotionFacade.getInstance().isPromoEnabled() && PromotionFacade.getInstance().isCompareLinkReady();
    }

    public static void onFeedbackOpened() {
        AnalyticsEvents.onFeedbackOpened();
    }

    public static void onPaymentChanged() {
        AnalyticsEvents.onPaymentChanged();
    }

    public static void onRideHistoryOpened() {
        AnalyticsEvents.onRideHistoryOpened();
    }

    public static void onBalanceOpened() {
        AnalyticsEvents.onBalanceOpened();
    }

}
