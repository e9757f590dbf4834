package ru.zenrenix.taxophone.view.activities.base;

import android.os.Bundle;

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
