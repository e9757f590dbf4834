/*
 * Reads history display settings from CustomizationCache: the orders count, and whether order ids
 * show, inverting the hide_order_id flag.
 */
package ru.zenrenix.taxophone.provider.orders_history_provider.internal;

import app.customization.CustomizationCache;

public class OrdersHistoryPreferences {

    public int getOrdersCount() {
        return CustomizationCache.getInstance().getInt("orders_count");
    }

    public boolean isOrderIdShown() {
        boolean hide = CustomizationCache.getInstance().getBoolean("hide_order_id");
        return !hide;
    }

}
