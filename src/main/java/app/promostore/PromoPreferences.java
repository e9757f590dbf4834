package app.promostore;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.config.Preferences;
import app.orders.AppSettings;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.promotion_provider.models.PromoCode;

/**
 * The client's promo state, kept in the "promo" preferences: the codes entered or received (as
 * JSON), the code selected for the next order, the referral code that a link brought, and the
 * bonus flags. PromotionFacade wraps it.
 */
public final class PromoPreferences {

    static final String PREFS = "promo";
    static final String SELECTED = "selected_code";
    private static final String CODES = "codes";
    private static final String SERVER_CODES = "server_codes";
    private static final String LINKED = "linked_code";
    private static final String DEFAULT = "default_code";
    private static final String LINK_HANDLED = "link_handled";
    private static final String BONUS_FLAG = "bonus_flag";
    private static final String BONUS_TIME = "bonus_timestamp";

    private PromoPreferences() {
    }

    static SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String text(String key) {
        return prefs().getString(key, "");
    }

    /** All codes, the client's own and the server's, as JSON. */
    public static Set<String> getPromoCodes() {
        Set<String> codes = new HashSet<>(prefs().getStringSet(CODES, new HashSet<>()));
        codes.addAll(prefs().getStringSet(SERVER_CODES, new HashSet<>()));
        return codes;
    }

    public static void addPromoCode(String json) {
        Set<String> codes = new HashSet<>(prefs().getStringSet(CODES, new HashSet<>()));
        codes.add(json);
        prefs().edit().putStringSet(CODES, codes).apply();
    }

    public static void storePromoCode(String json) {
        addPromoCode(json);
    }

    /** Replaces the codes the server gave. */
    public static void setServerPromoCodes(List<PromoCode> codes) {
        Gson gson = new Gson();
        Set<String> set = new HashSet<>();
        for (PromoCode code : codes) {
            set.add(code.toGson(gson));
        }
        prefs().edit().putStringSet(SERVER_CODES, set).apply();
    }

    public static void setSelectedCode(String code) {
        prefs().edit().putString(SELECTED, code).apply();
    }

    /** The code selected for the next order ("" for none). */
    public static String getCodeTitle() {
        return text(SELECTED);
    }

    public static String getOrderCode() {
        return text(SELECTED);
    }

    public static void setLinkedCode(String code) {
        prefs().edit().putString(LINKED, code).apply();
    }

    public static String getReferralCode() {
        return text(LINKED);
    }

    /** The linked code, or else the app's default code. */
    public static String getStoredCode() {
        String linked = text(LINKED);
        return !linked.isEmpty() ? linked : text(DEFAULT);
    }

    public static void setDefaultCode(String code) {
        prefs().edit().putString(DEFAULT, code).apply();
        Preferences.defaultCode = code != null ? code : "";
    }

    public static void setLinkHandled(boolean handled) {
        prefs().edit().putBoolean(LINK_HANDLED, handled).apply();
    }

    /** The service takes promo codes (its "use_promo_codes" option), so the order form offers their page. */
    public static boolean isPromoEnabled() {
        return AppSettings.isPromoCodeEnabled();
    }

    public static boolean isPromoActive() {
        return !text(SELECTED).isEmpty() || !prefs().getStringSet(SERVER_CODES, new HashSet<>()).isEmpty();
    }

    public static boolean isReferralActive() {
        return !text(LINKED).isEmpty();
    }

    public static void setBonusFlag(boolean flag) {
        prefs().edit().putBoolean(BONUS_FLAG, flag).apply();
    }

    public static boolean isBonusActive() {
        return prefs().getBoolean(BONUS_FLAG, false);
    }

    /**
     * The client has shared their code (the sharing screen's share button keeps the time) and the
     * bonus flag isn't set.
     */
    public static boolean isBonusRequired() {
        return getBonusTimestamp() > 0 && !isBonusActive();
    }

    public static long getBonusTimestamp() {
        return prefs().getLong(BONUS_TIME, 0);
    }

    public static void setBonusTimestamp(long timestamp) {
        prefs().edit().putLong(BONUS_TIME, timestamp).apply();
    }

    public static void resetBonus() {
        prefs().edit().putBoolean(BONUS_FLAG, false).apply();
    }

    public static boolean isRateAppDisabled() {
        return prefs().getBoolean("rate_app_disabled", false);
    }

    public static void setRateAppDisabled() {
        prefs().edit().putBoolean("rate_app_disabled", true).apply();
    }

    public static boolean isSharingShown() {
        return prefs().getBoolean("sharing_shown", false);
    }

    public static void setSharingShown() {
        prefs().edit().putBoolean("sharing_shown", true).apply();
    }

    public static void clearBonusState() {
        prefs().edit().remove(BONUS_FLAG).remove(BONUS_TIME).apply();
    }

    public static void clearCache() {
        prefs().edit().remove(CODES).remove(SERVER_CODES).apply();
    }

    public static void clearLinkData() {
        prefs().edit().remove(LINKED).remove(LINK_HANDLED).apply();
        PromoLinkInfo.clear();
    }

    public static void clearPromoState() {
        prefs().edit().remove(SELECTED).remove(CODES).remove(SERVER_CODES).apply();
    }
}
