/*
 * Makes the app exit when back is pressed twice within two seconds. Each press restarts a
 * two-second timer that resets the counter to zero; the first press shows a toast, and the second
 * dismisses any snackbar and calls finishAffinity. onDestroy then runs the optional exitCallback
 * and, after the superclass teardown, ends the process.
 */
package ru.zenrenix.taxophone.view.activities;

import com.google.android.material.snackbar.Snackbar;

import app.logging.Logger2;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

public class AppFinishActivity extends BaseActivity {

    /**
     * Counts presses since the last timer reset; the exit logic reacts only when it equals 2.
     */
    private int backPressCount;
    private Disposable exitTimer;

    /**
     * Subclasses may set this; it runs in onDestroy only when the activity closes after the second
     * press, and is cleared afterwards.
     */
    protected Runnable exitCallback;

    @Override
    public void onBackPressed() {
        // The timer restarts before the count rises, so each press pushes the reset two seconds
        // forward. Presses at 0 s and 1.5 s give count 2 and exit; presses at 0 s and 2.5 s give
        // count 1 twice, so the toast shows again.
        startExitTimer();
        backPressCount++;

        if (backPressCount == 2) {
            if (snackbar != null) {
                snackbar.dismiss();
            }
            finishAffinity();
        } else if (backPressCount < 2) {
            // Further presses before destruction push the count above 2 and neither toast nor exit
            // again.
            showExitToast();
        }
    }

    @Override
    protected void onDestroy() {
        if (exitTimer != null && !exitTimer.isDisposed()) {
            exitTimer.dispose();
        }

        if (backPressCount == 2 && exitCallback != null) {
            exitCallback.run();
        }
        exitCallback = null;

        super.onDestroy();

        if (backPressCount == 2) {
            // The process ends only after super.onDestroy, so the base class teardown runs first.
            Runtime.getRuntime().exit(0);
        }
    }

    private void resetBackPressCount() {
        backPressCount = 0;
    }

    private void showExitToast() {
        showToast(R.string.exit_toast_msg);
    }

    // Resets the back press counter after two seconds
    private void startExitTimer() {
        if (exitTimer != null) {
            exitTimer.dispose();
        }
        exitTimer = Observable.timer(2000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(tick -> resetBackPressCount(), Logger2.getInstance()::logException);
    }

}
