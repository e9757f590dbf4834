/*
 * Lets code outside the adapter set its Context by writing the adapter's context field directly.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;

public abstract class FinishOrderChoiceAdapterUtils {
    public static void setContext(FinishOrderChoiceAdapter adapter, Context context) {
        adapter.context = context;
    }
}
