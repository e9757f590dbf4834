/*
 * Base Android screen that ties connectivity monitoring to the visible lifecycle. The receiver is
 * registered in onResume and unregistered in onPause, and the offline and online callbacks show or
 * dismiss a dialog.
 */
package app.base;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.zenrenix.taxophone.view.activities.base.ConnectivityActivity;

public abstract class BaseScreenActivity extends ConnectivityActivity {

    public Map extras = new LinkedHashMap();

    /** True until the screen is finishing or destroyed; subclasses add their own conditions. */
    public boolean isActive() {
        return !isFinishing() && !isDestroyed();
    }

    @Override
    protected void onPause() {

        // Unregistering first stops offline and online callbacks once the screen leaves the
        // foreground.
        unregisterConnectivityReceiver();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerConnectivityReceiver();
    }

    @Override
    protected void onOffline() {
        // The dialog is shown only if isNetworkReady still reports false; the online callback
        // dismisses it only on true.
        if (!isNetworkReady()) {
            showPaymentFailureDialog();
        }
    }

    @Override
    protected void onOnline() {
        if (isNetworkReady()) {
            dismissErrorDialog();
        }
    }

}
