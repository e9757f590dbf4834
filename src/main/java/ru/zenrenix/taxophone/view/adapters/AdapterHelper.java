/*
 * Sets a RequirementsAdapter2's context field to the given Context, from outside that class.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;

public abstract class AdapterHelper {

    public static void bindContext( RequirementsAdapter2 adapter, Context context ) {

        adapter.context = context;
    }
}
