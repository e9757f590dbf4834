package ru.zenrenix.taxophone.view.activities.base;

import android.os.Bundle;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import callbacks.NetworkErrorCallback;
import io.reactivex.disposables.CompositeDisposable;
import listeners.StartupListener;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;

/**
 * Base of the screens that load before anything else shows (the launcher and the push router):
 * the splash layout, the network error dialog's choices, and the hooks for losing and regaining
 * the connection.
 */
public abstract class BaseLoadActivity extends DialogsActivity implements NetworkErrorCallback {

    /**
     * Subscriptions of the load, dropped with the screen.
     */
    protected final CompositeDisposable Subscriptions = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);
    }

    @Override
    protected void onStart() {
        super.onStart();
        onStartInner();
    }

    protected void onStartInner() {
    }

    @Override
    protected void onDestroy() {
        Subscriptions.clear();
        super.onDestroy();
    }

    @Override
    protected void onOnline() {
        super.onOnline();
        onResumeLoad();
    }

    @Override
    protected void onOffline() {
        super.onOffline();
        onBackStackFallback();
    }

    /**
     * The connection came back.
     */
    protected void onResumeLoad() {
    }

    /**
     * The connection was lost.
     */
    protected void onBackStackFallback() {
    }

    protected boolean isActive() {
        return !isFinishing() && !isDestroyed();
    }

    protected void showSnackbar(View view, int messageId, boolean longDuration) {
        if (view != null) {
            Snackbar.make(view, messageId, longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts the screen over, and with it the load.
     */
    protected void refreshScreen() {
        dismissErrorDialog();
        recreate();
    }

    protected void showRetryError() {
        showNetworkErrorDialog(this);
    }

    protected void showUpdateRequiredDialog() {
        showDeprecatedVersionDialog();
    }

    @Override
    public void onConfirmUpdate() {
        if (this instanceof StartupListener) {
            ((StartupListener) this).openMarketPage();
        }
    }

    /**
     * Instead of retrying, the user picks another city and service.
     */
    protected void handleAlternativeAction() {
        SelectCityActivity.startSelectCityAtStart(this);
        finish();
    }

    @Override
    public void onRetryClicked() {
        refreshScreen();
    }

    @Override
    public void onCallClicked() {
        callSupportAndExit();
    }

    @Override
    public void onCityOfferClicked() {
        handleAlternativeAction();
    }

    @Override
    public void onNeutralClicked() {
        closeScreen();
    }
}
