package paymentprefs;

/**
 * The service's payment switches and card commission, beside PaymentSettings in the same
 * preferences. Cashless may be allowed or denied for a single client ("cashless_allowed_<id>").
 */
public final class PaymentFlags {

    private PaymentFlags() {
    }

    private static boolean flag(String key, boolean def) {
        return PaymentSettings.prefs().getBoolean(key, def);
    }

    public static boolean isCashEnabled() {
        return flag("cash_enabled", true);
    }

    public static boolean isCashOnlyEnabled() {
        return flag("cash_only", false);
    }

    public static boolean isBonusAvailable() {
        return flag("bonus_available", true);
    }

    public static boolean isCashlessAllowed() {
        return flag("cashless_allowed", true);
    }

    public static boolean isCashlessAllowed(int clientId) {
        return flag("cashless_allowed_" + clientId, isCashlessAllowed());
    }

    public static boolean isLocalPaymentEnabled() {
        return flag("local_payment", false);
    }

    /** The commission in percent of the sum paid by card. */
    public static double getCommissionRate() {
        return PaymentSettings.prefs().getFloat("commission_rate", 0f);
    }

    /** The fixed part of the commission. */
    public static double getCommission() {
        return PaymentSettings.prefs().getFloat("commission", 0f);
    }

    /** The largest commission taken. */
    public static double getCommissionValue() {
        return PaymentSettings.prefs().getFloat("commission_value", 0f);
    }

    public static String getCurrencyCode() {
        return PaymentSettings.getMerchantCode();
    }
}
