package paymentprefs;

import android.content.Context;
import android.content.SharedPreferences;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The taxi service's payment settings: which payment systems it offers and its gateway and
 * merchant data for Google Pay. Stored in the "payment_settings" preferences; a service that sent
 * none takes cash, cashless and bank cards through the payment gate, without Google Pay; SberPay
 * goes through the bank's app.
 */
public final class PaymentSettings {

    static final String PREFS = "payment_settings";

    private PaymentSettings() {
    }

    static SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static boolean flag(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    private static String text(String key, String def) {
        return prefs().getString(key, def);
    }

    public static boolean isPaymentEnabled() {
        return flag("payment_enabled", true);
    }

    public static boolean isPaymentBlocked() {
        return flag("payment_blocked", false);
    }

    public static boolean isPaymentRestricted() {
        return flag("payment_restricted", false);
    }

    public static boolean isPaymentTypeAllowed() {
        return flag("payment_type_allowed", true);
    }

    public static boolean isBalanceEnabled() {
        return flag("balance_enabled", true);
    }

    public static boolean isCashlessEnabled() {
        return flag("cashless_enabled", true);
    }

    public static boolean isOnline() {
        return flag("online", true);
    }

    public static boolean isBonusEnabled() {
        return flag("bonus_enabled", true);
    }

    public static boolean isBonusSystemEnabled() {
        return flag("bonus_system_enabled", true);
    }

    public static boolean isExternalCardFlow() {
        return flag("external_card_flow", false);
    }

    public static boolean isGpayAllowed() {
        return flag("gpay_allowed", false);
    }

    public static boolean isGpayEnabled() {
        return flag("gpay_enabled", false);
    }

    public static boolean isGpayActive() {
        return flag("gpay_active", false);
    }

    public static boolean isSberPayDisabled() {
        return flag("sber_pay_disabled", true);
    }

    public static boolean isQrEnabled() {
        return flag("qr_enabled", false);
    }

    public static boolean isSberPayHidden() {
        return flag("sber_pay_hidden", false);
    }

    /** Bonuses may also pay the rest of an order when the ride is finished. */
    public static boolean isFinishBonusEnabled() {
        return flag("finish_bonus_enabled", false);
    }

    public static boolean isBonusAlwaysShown() {
        return flag("bonus_always_shown", false);
    }

    public static boolean isEntityBalanceVisible() {
        return flag("entity_balance_visible", true);
    }

    /** The least cashless balance an entity client must keep. */
    public static double getCashlessMinLimit() {
        return prefs().getFloat("cashless_min_limit", 0f);
    }

    public static int getAmountDecimals() {
        return prefs().getInt("amount_decimals", 2);
    }

    public static int getPaymentRetries() {
        return prefs().getInt("payment_retries", 3);
    }

    /** The most bank cards a client may store; 0 (the default) means no limit. */
    public static int getMaxCardsCount() {
        return prefs().getInt("max_cards_count", 0);
    }

    /** "webform" (the card page of the gate) or "application". */
    public static String getPaymentFormType() {
        return text("payment_form_type", "webform");
    }

    /** How the bank app confirms a payment: "push", or "deeplink" (needs the bank's app installed). */
    public static String getPaymentMode() {
        return text("payment_mode", "deeplink");
    }

    public static String getGatewayType() {
        return text("gateway_type", "gate");
    }

    public static String getGatewayName() {
        return text("gateway_name", "gate");
    }

    /** The pattern bonus and balance amounts are shown with. */
    public static String getGatewayKey() {
        return text("gateway_key", "%.2f");
    }

    public static String getGatewayToken() {
        return text("gateway_token", "");
    }

    /** The pattern the total is shown with. */
    public static String getGatewayCode() {
        return text("gateway_code", "%.2f");
    }

    public static String getMerchantId() {
        return text("merchant_id", "");
    }

    /** The currency of the payments (ISO 4217). */
    public static String getMerchantCode() {
        return text("merchant_code", "RUB");
    }

    /** The country of the merchant (ISO 3166). */
    public static String getMerchantName() {
        return text("merchant_name", "RU");
    }

    public static String getPaymentMethodCode() {
        return text("payment_method_code", "card");
    }
}
