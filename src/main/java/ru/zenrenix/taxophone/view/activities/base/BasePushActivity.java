package ru.zenrenix.taxophone.view.activities.base;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.tbruyelle.rxpermissions2.Permission;

import app.logging.Logger2;
import app.order.OrderProvider;
import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import listeners.PushListener;

/**
 * Base of the screen a tapped notification opens: it reads the push and starts loading what the
 * push's route needs; the network error dialog's choices go to the push screen's own actions.
 */
public abstract class BasePushActivity extends BaseLoadActivity implements PushListener {

    protected final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readPushExtras();
        if (!isFinishing()) {
            loadPushOrder();
        }
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    /**
     * Whether notifications may be shown, as it stands: the user is not asked here.
     */
    protected Observable<Permission> checkPermissions() {
        String name = "android.permission.POST_NOTIFICATIONS";
        boolean granted = Build.VERSION.SDK_INT < 33
                || ContextCompat.checkSelfPermission(this, name) == PackageManager.PERMISSION_GRANTED;
        return Observable.just(new Permission(name, granted, false));
    }

    /**
     * A failing step of the push's route is logged, and the screen stays.
     */
    protected void runSafely(Runnable step) {
        try {
            step.run();
        } catch (RuntimeException e) {
            Logger2.getInstance().logException(e);
        }
    }

    /**
     * The push named no order to open: none is active any more.
     */
    protected void clearCurrentOrder() {
        OrderProvider.getInstance().removeActiveOrder();
    }

    @Override
    public void onRetryClicked() {
        reloadPush();
    }

    @Override
    public void onCallClicked() {
        callPhoneNumber();
    }

    @Override
    public void onNeutralClicked() {
        onCloseRequested();
    }
}
