package ru.zenrenix.taxophone.provider.promotion_provider.internal;

import android.content.Context;
import android.content.SharedPreferences;

import app.promostore.PromoPreferences;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Which promo code went with which order ("order_promo" preferences): the code selected when the
 * order was sent is kept under its id.
 */
public class OrderPromoStore {

    private SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences("order_promo", Context.MODE_PRIVATE);
    }

    public void saveOrderCode(String orderId) {
        String code = PromoPreferences.getOrderCode();
        if (code.isEmpty()) {
            prefs().edit().remove(orderId).apply();
        } else {
            prefs().edit().putString(orderId, code).apply();
        }
    }

    public boolean hasOrderPromo(String orderId) {
        return prefs().contains(orderId);
    }
}
