package ru.zenrenix.taxophone.view.activities.base;

import android.os.Bundle;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import app.garlavex.VtmSelectionStore;
import app.order.OrderProvider;
import callbacks.NetworkErrorCallback;
import city.CityResolver;
import io.reactivex.disposables.CompositeDisposable;
import listeners.StartupListener;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import tellato.VtmSelector;

/**
 * Base of the screens that load before anything else shows (the launcher and the push router):
 * the splash layout, the network error dialog's choices, and the hooks for losing and regaining
 * the connection.
 */
public abstract class BaseLoadActivity extends BaseActivity implements NetworkErrorCallback {

    /**
     * Subscriptions of the load, dropped with the screen.
     */
    protected final CompositeDisposable Subscriptions = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);
        // the link the screen was opened with is read before its load (InitialActivity's location
        // request already asks whether it was a price comparison link)
        if (this instanceof StartupListener) {
            ((StartupListener) this).updateLocationIntent();
        }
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

    // Where the start goes with the city and the service: what is chosen and what was kept.

    /**
     * No city of the group is selected yet.
     */
    protected boolean needsCitySelection() {
        return VtmSelector.getInstance().getSelectedCityInGroup() == null;
    }

    /**
     * The service is not chosen yet.
     */
    protected boolean isCityStepNeeded() {
        return VtmSelector.getInstance().getSelectedVtmInGroup() == null;
    }

    /**
     * There are cities to choose from, and perhaps one kept from an earlier start.
     */
    protected boolean hasStoredCityChoice() {
        return VtmSelector.getInstance().hasVisibleCities();
    }

    /**
     * The visible city kept from an earlier start, by its name; null without one.
     */
    protected CityInfo getStoredCity() {
        String name = VtmSelectionStore.getSavedCityName();
        if (name == null || name.isEmpty()) {
            return null;
        }
        for (CityInfo city : VtmSelector.getInstance().getVisibleCities(true)) {
            if (city != null && name.equals(city.getName())) {
                return city;
            }
        }
        return null;
    }

    /**
     * The service kept from an earlier start; null without one.
     */
    protected VtmInfo getStoredVtm() {
        String key = VtmSelectionStore.getSavedVtmKey();
        return key == null || key.isEmpty() ? null : VtmSelector.getInstance().findVtmByKey(key);
    }

    /**
     * The user picks the one service to use.
     */
    protected boolean isSingleVtmMode() {
        return VtmSelectionStore.isCompanyChoosingRequired();
    }

    protected boolean hasCityOptions() {
        List<CityInfo> cities = VtmSelector.getInstance().getVisibleCities(true);
        return cities.size() > 1;
    }

    /**
     * The city was found or kept: the location's resolved city is let go.
     */
    protected void resetCityState() {
        CityResolver.getInstance().reset();
    }

    /**
     * The pushed order is the active one, so its crew choice is shown.
     */
    protected boolean needsCrewSelection(String orderId) {
        return hasActiveOrder(orderId);
    }

    protected boolean hasActiveOrder(String orderId) {
        CreatedOrder active = OrderProvider.getInstance().getActiveOrder();
        return orderId != null && active != null && orderId.equals(String.valueOf(active.getOrderId()));
    }
}
