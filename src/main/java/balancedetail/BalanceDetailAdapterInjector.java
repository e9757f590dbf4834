/*
 * Static setters that store each service the app component hands over in the matching
 * BalanceDetailAdapter field, one field per setter, with no checks on the values passed.
 */
package balancedetail;

import android.content.Context;
import app.language2.LanguageManager;
import app.logging.Logger2;
import app.orders2.PaymentController;
import ru.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;

/**
 * Sets the BalanceDetailAdapter's services, as the app component hands them over.
 */
public final class BalanceDetailAdapterInjector {

    /**
     * Private, so the class is used only through its static setters.
     */
    private BalanceDetailAdapterInjector() {
    }

    public static void setLanguageManager(BalanceDetailAdapter instance, LanguageManager value) {
        instance.localeProvider = value;
    }

    public static void setLogger(BalanceDetailAdapter instance, Logger2 value) {
        instance.loggingProvider = value;
    }

    public static void setPaymentController(BalanceDetailAdapter instance, PaymentController value) {
        instance.paymentProvider = value;
    }

    public static void setContext(BalanceDetailAdapter instance, Context value) {
        instance.context = value;
    }
}
