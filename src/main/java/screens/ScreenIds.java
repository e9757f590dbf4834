/*
 * Holds the app's fixed screen identifiers as string constants; the class has no state or
 * behaviour and is never instantiated.
 */
package screens;

/**
 * Screen names reported to analytics when a screen is shown.
 */
public final class ScreenIds {
    /**
     * Each value is its constant's name in lowercase with words joined by underscores, for example
     * ACCOUNT_DELETE gives "account_delete"; the upper-case names are listed alphabetically.
     */
    public static final String ABOUT = "about";
    public static final String ACCOUNT_DELETE = "account_delete";
    public static final String ADD_CARD = "add_card";
    public static final String AGREEMENT = "agreement";
    public static final String AUTH = "auth";
    public static final String BALANCE = "balance";
    public static final String BALANCE_DETAIL = "balance_detail";
    public static final String BUNDLES_HISTORY = "bundles_history";
    public static final String CURRENT_ORDERS = "current_orders";
    public static final String DISCOUNTS = "discounts";
    public static final String FAMILY = "family";
    public static final String FAVORITE = "favorite";
    public static final String FEEDBACKS = "feedbacks";
    public static final String FINISH_ORDER = "finish_order";
    public static final String FUNDS_FILLING = "funds_filling";
    public static final String GUIDES = "guides";
    public static final String MAIN_SCREEN = "main_screen";
    public static final String MEDIA_VIEWER = "media_viewer";
    public static final String NEWS = "news";
    public static final String NEWS_LIST = "news_list";
    public static final String ORDERS_HISTORY = "orders_history";
    public static final String PAYMENT_AUTH = "payment_auth";
    public static final String PRIVACY_POLICY = "privacy_policy";
    public static final String SELECT_CITY = "select_city";
    public static final String SELECT_VTM = "select_vtm";
    public static final String SETTINGS = "settings";
    public static final String SHARING = "sharing";
    public static final String SPECIAL_TRANSPORT_STATUS = "special_transport_status";
    public static final String TARIFFS = "tariffs";
    public static final String TAXI_COMPANY = "taxi_company";
    public static final String USER_INFO = "user_info";
    /**
     * These two use mixed-case field names, but their values keep the same lowercase, underscore
     * form, so selectCrew gives "select_crew". As compile-time constants they are copied into the
     * code that uses them, so a changed value only reaches callers once those are recompiled.
     */
    public static final String language = "language";
    public static final String selectCrew = "select_crew";

    /**
     * A private constructor stops anyone from creating an instance of this holder of constants.
     */
    private ScreenIds() {
    }
}
