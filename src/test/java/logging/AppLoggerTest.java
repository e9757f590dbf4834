/*
 * Checks the online flag of the AppLogger singleton, which both tests share through getInstance.
 * Logged errors and successful requests move the flag between online and offline. A connectivity
 * broadcast received with no active network sets it offline.
 */
package logging;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import connectivity.ConnectivityReceiver;
import io.reactivex.disposables.Disposable;

/** The online state that the screens' server-down handling follows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppLoggerTest {

    @Test
    public void aFailedConnectionGoesOfflineAndTheNextAnswerBackOnline() {
        AppLogger logger = AppLogger.getInstance();
        List<Boolean> states = new ArrayList<>();
        // distinctUntilChanged drops repeated values, so the expected [true, false, true] is the
        // first value received followed by the two switches.
        Disposable subscription = logger.observeOnlineState().distinctUntilChanged().subscribe(states::add);

        // An error that is not an IOException leaves the state online; the IOException after it
        // turns the state offline.
        logger.logError(new IllegalStateException("not a network error"));
        logger.logError(new IOException("connection refused"));
        logger.onRequestSucceeded();
        subscription.dispose();

        assertEquals(List.of(true, false, true), states);
    }

    @Test
    public void theConnectivityBroadcastSetsTheStateFromTheDeviceNetwork() {
        AppLogger logger = AppLogger.getInstance();
        // Starts from online, so the false read later can come only from the broadcast.
        logger.onSuccessfulResponse();
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Clearing the active network info leaves the device with no network for
        // ConnectivityReceiver to find.
        org.robolectric.Shadows.shadowOf(manager).setActiveNetworkInfo(null);

        new ConnectivityReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        assertEquals(false, logger.isOnline());
        // Puts the shared logger back online after the check.
        logger.onSuccessfulResponse();
    }
}
