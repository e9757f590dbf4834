/*
 * Abstract fragment base that adds a helper for setting a view's overscroll mode according to the
 * running Android API level.
 */
package ru.zenrenix.taxophone.view.fragments.base;

import android.os.Build;
import android.view.View;

import androidx.annotation.Keep;

public abstract class BaseFragment extends NestedFragmentsFragment {
    @Keep
    public BaseFragment() {}

    /**
     * The overscroll effect is shown only on API levels above 30 (R); on API 30 and below it is
     * turned off.
     */
    protected void configureOverScroll(View view) {
        view.setOverScrollMode(Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
    }
}
