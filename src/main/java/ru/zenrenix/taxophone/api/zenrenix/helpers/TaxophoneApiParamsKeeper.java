/*
 * Supplies the header names, header values and request names used with the app's own server.
 * Almost every value comes from a native method in "native-lib", which the static initializer
 * loads, so the strings are not visible in Java. Only userAgentHeader and buildUserAgent are
 * computed in Java. The class keeps no state and caches nothing, so each getter call goes through
 * JNI again.
 */
package ru.zenrenix.taxophone.api.zenrenix.helpers;

import java.util.Locale;

/**
 * The class is abstract and has only static members. It is used through its name and is never
 * instantiated directly.
 */
public abstract class TaxophoneApiParamsKeeper {

    static {
        // The library is loaded in the static initializer, so it is bound before any native method
        // of the class can run. If loading fails, class initialization throws
        // UnsatisfiedLinkError, and later uses of the class fail with NoClassDefFoundError.
        System.loadLibrary("native-lib");
    }

    /**
     * If the loaded library has no implementation for a native method in this class, calling that
     * method throws UnsatisfiedLinkError.
     */
    public static native String requestAlgHeaderValue();

    public static native String platformIdHeaderValue();

    public static native String requestAlgHeader();

    public static native String platformIdHeader();

    public static native String clientTypeIdHeader();

    public static native String applicationIdHeader();

    public static native String requestIdHeader();

    public static native String platformSessionIdHeader();

    public static native String requestKeyHeader();

    public static native String clientTypeTaxophoneValue();

    public static native String keyHeader();

    public static native String groupKeyHeader();

    /**
     * This is plain Java, unlike its neighbours. It returns the standard HTTP header name under
     * which a buildUserAgent string can be sent.
     */
    public static String userAgentHeader() {
        return "User-Agent";
    }

    public static native String platformRequestNumber();

    /**
     * Locale.US keeps the density separator a dot on every device locale. The density is printed
     * with two decimals. Example: version "5.1", maker "M", model "X", Android "13", density 3.0f
     * gives "TMTaxiCaller/5.1 (M X; Android 13; Scale/3.00)".
     */
    public static String buildUserAgent(String version, String manufacturer, String model, String androidVersion, float density) {
        return String.format(
                Locale.US,
                "TMTaxiCaller/%s (%s %s; Android %s; Scale/%.02f)",
                version, manufacturer, model, androidVersion, density
        );
    }

    /* requests names */

    public static native String optionsRequest();

    /**
     * Each method in this block returns a request name as a String taken straight from native
     * code. Adding a request means declaring a native method here and providing its implementation
     * in the library.
     */
    public static native String getAuthorizationRequest();

    public static native String checkCodeRequest();

    public static native String updateClientInfoRequest();

    public static native String getClientInfoRequest();

    public static native String getAddressesInRadiusRequest();

    public static native String getAddressesLikeRequest();

    public static native String getTaxiInfoRequest();

    public static native String getRequirementsRequest();

    public static native String getRouteStops();

    public static native String createOrderBundleRequest();

    public static native String updateOrderRequest();

    public static native String cancelOrderBundleRequest();

    public static native String setOrderPaymentDetailsRequest();

    public static native String calcOrderCostRequest();

    public static native String createInvoiceForPaymentRequest();

    public static native String getOrderBundlesRequest();

    public static native String getMyOrdersRequest();

    public static native String getOrdersHistoryRequest();

    public static native String getOrdersByBundleRequest();

    public static native String getOrderCancelReasonsRequest();

    public static native String cancelOrderRequest();

    public static native String getServerTimeRequest();

    public static native String getNewsRequest();

    public static native String getCancelOrderPenaltyRequest();

    public static native String getRoadEventsRequest();

    public static native String getFactOrderRouteRequest();

    public static native String getChatMessagesByOrderRequest();

    public static native String acceptAuctionRequest();

    public static native String cancelAuctionRequest();

    public static native String getOrderBundleTypesRequest();

    public static native String getRoutes();

    public static native String getRoutesVersion();

    public static native String getNewsVersionRequest();

    public static native String getOrderRenviLorRequest();

    public static native String deleteOrderFromHistoryRequest();

    public static native String clientFinishOrderRequest();

    public static native String getOrderStateRequest();

    public static native String feedBackRequest();

    public static native String getDriverPhotoRequest();

    public static native String getCarPhotoRequest();

    public static native String getFeedBackPhotoRequest();

    public static native String clientIsComingRequest();

    public static native String connectClientAndDriverRequest();

    public static native String sendChatMessageByOrderRequest();

    public static native String setFamilyAccountOptionsRequest();

    public static native String getChangeEmployeeRequest();

    public static native String feedBackPhotoRequest();

    public static native String getAccountOperationsHistoryRequest();

    public static native String setReadChatMessageIdRequest();

    public static native String getCardsRequest();

    public static native String getFastAuthRequest();

    public static native String getFinishAuthorizeCardRequest();

    public static native String getClientAgreementRequest();

    public static native String getGroupRequest();

    public static native String createRoadEventRequest();

    public static native String getOrderFrameUrlRequest();

    public static native String findVehiclesForOrderBundleRequest();

    public static native String getWorkCalendarDayTypes();

    public static native String getClientPromoCodesRequest();

    public static native String getCreateOrderRequest();

    public static native String getRoadEventTypesRequest();

    public static native String geocoderSearchMethod();

    public static native String getCrewGroupsRequest();

    public static native String getCrewsCoordsRequest();

    public static native String getCrewsTracksRequest();

    public static native String getDeleteAccountRequest();

    public static native String getOptimalCrewsRequest();

    public static native String getCheckAuthRequest();

    public static native String getStartAuthRequest();

    public static native String getFinishAuthRequest();

    public static native String setCrewRequest();

    /**
     * This is a separate native method from optionsRequest, so its return value is set
     * independently in native code.
     */
    public static native String getOptionsRequest();
}
