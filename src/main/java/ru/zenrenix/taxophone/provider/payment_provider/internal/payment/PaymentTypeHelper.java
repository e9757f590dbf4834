package ru.zenrenix.taxophone.provider.payment_provider.internal.payment;

import android.content.Context;
import android.webkit.WebSettings;

import java.util.Locale;

import paymentprefs.PaymentSettings;

/**
 * Small payment helpers: the way amounts are rounded, price text, the browser identity sent with
 * the device info of a 3-DS payment, and the numeric gateway key.
 */
public class PaymentTypeHelper {

    /** The number of decimal places that the service's amounts have (0: whole units). */
    public int getAmountDecimals() {
        return PaymentSettings.getAmountDecimals();
    }

    public static String formatPrice(double sum) {
        return String.format(Locale.US, "%.2f", sum);
    }

    /** The user agent of the device's web view, which the gate needs for 3-DS. */
    public static String getUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }

    /** The gateway key as a number; 0 when it is none. */
    public static int parseCode(String key) {
        try {
            return key == null ? 0 : Integer.parseInt(key.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
