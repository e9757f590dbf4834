package app.promostore;

/**
 * The promo or referral code that the link the app was opened with carried, and the app's own
 * code from it. Set by PromotionLinkHandler.
 */
public final class PromoLinkInfo {

    private static String linkedCode;
    private static String appCode;

    private PromoLinkInfo() {
    }

    public static synchronized void set(String code, String app) {
        linkedCode = code;
        appCode = app;
    }

    static synchronized void clear() {
        linkedCode = null;
        appCode = null;
    }

    public static synchronized String getLinkedCode() {
        return linkedCode;
    }

    public static synchronized String getAppCode() {
        return appCode;
    }

    public static synchronized boolean isAvailable() {
        return linkedCode != null && !linkedCode.isEmpty();
    }
}
