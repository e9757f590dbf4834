package app.promostore;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.promotion_provider.models.PromoCode;

/**
 * The service's referral and bonus programme, kept in the "promo_settings" preferences (a
 * service that sent none has referral codes on and no bonus programme), and the selected code.
 */
public final class PromoSettings {

    private PromoSettings() {
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences("promo_settings", Context.MODE_PRIVATE);
    }

    private static double number(String key) {
        return prefs().getFloat(key, 0f);
    }

    public static boolean isReferralEnabled() {
        return prefs().getBoolean("referral_enabled", true);
    }

    public static boolean isRateAppEnabled() {
        return prefs().getBoolean("rate_app_enabled", true);
    }

    public static boolean isCodeRequired() {
        return prefs().getBoolean("code_required", false);
    }

    public static boolean isBonusAllowed() {
        return prefs().getBoolean("bonus_allowed", false);
    }

    /** The bonus programme is on and its amount is positive. */
    public static boolean isBonusValid() {
        return isBonusAllowed() && getBonusAmount() > 0;
    }

    public static double getBonusRate() {
        return number("bonus_rate");
    }

    public static double getBonusThreshold() {
        return number("bonus_threshold");
    }

    public static double getBonusPercent() {
        return number("bonus_percent");
    }

    public static double getBonusMaximum() {
        return number("bonus_maximum");
    }

    public static double getBonusMinimum() {
        return number("bonus_minimum");
    }

    public static double getBonusAmount() {
        return number("bonus_amount");
    }

    public static double getBonusLimit() {
        return number("bonus_limit");
    }

    public static String getBonusTitle() {
        return prefs().getString("bonus_title", "");
    }

    public static String getBonusDescription() {
        return prefs().getString("bonus_description", "");
    }

    public static String getBonusCode() {
        return prefs().getString("bonus_code", "");
    }

    public static String getSelectedCode() {
        return PromoPreferences.prefs().getString(PromoPreferences.SELECTED, "");
    }

    /** The code as the service spells it when it is one of the client's codes, else as given. */
    public static String getTitleForCode(String code) {
        Gson gson = new Gson();
        for (String json : PromoPreferences.getPromoCodes()) {
            try {
                PromoCode promoCode = gson.fromJson(json, PromoCode.class);
                if (promoCode != null && code.equalsIgnoreCase(promoCode.getCode())) {
                    return promoCode.getCode();
                }
            } catch (JsonParseException e) {
                // a damaged entry is skipped
            }
        }
        return code;
    }
}
