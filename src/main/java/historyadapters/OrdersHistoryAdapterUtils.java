package historyadapters;

import android.content.Context;

import ru.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter;

/**
 * Gives the order history's finish choice adapter the context it draws with.
 */
public final class OrdersHistoryAdapterUtils {

    private OrdersHistoryAdapterUtils() {
    }

    public static void setContext(FinishOrderChoiceAdapter adapter, Context context) {
        adapter.context = context;
    }
}
