package features;

import android.content.Context;
import android.content.SharedPreferences;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Switches of the in-app payment feature (paying an order from the app, automatic payment,
 * paying after the cost is calculated), kept in the "payment_features" preferences. Off unless set.
 */
public final class PaymentFeatureConfig {

    private PaymentFeatureConfig() {
    }

    private static boolean flag(String key) {
        SharedPreferences prefs = TaxophoneApplication.instance()
                .getSharedPreferences("payment_features", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    public static boolean isEnabled() {
        return flag("enabled");
    }

    public static boolean isVisible() {
        return flag("visible");
    }

    public static boolean isRequired() {
        return flag("required");
    }

    public static boolean isAutoPayEnabled() {
        return flag("auto_pay");
    }

    public static boolean isPayAfterCalcEnabled() {
        return flag("pay_after_calc");
    }
}
