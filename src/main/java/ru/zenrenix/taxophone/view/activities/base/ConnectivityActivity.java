package ru.zenrenix.taxophone.view.activities.base;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.lifecycle.Lifecycle;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import connectivity.ConnectivityReceiver;


import app.logging.Logger2;


import logging.AppLogger;

/**
 * This activity tracks connection state changes.
 */

public class ConnectivityActivity extends AppRestoringActivity {
    private ConnectivityReceiver connectivityReceiver;
    private boolean online = true;
    private Disposable connectivitySubscription;

    /**
     * Checks if network is connected.
     *
     * @return True if connected.
     */

    private boolean hasConnectedNetwork() {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Only WIFI and MOBILE types count; other connected types such as Ethernet are reported as
        // disconnected.
        final NetworkInfo[] networks = connectivityManager.getAllNetworkInfo();

        boolean isWifiConnected = false;
        boolean isMobileConnected = false;
        for (final NetworkInfo networkInfo: networks) {
            if (networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                if (networkInfo.isConnected()) {
                    isWifiConnected = true;
                }
            }

            if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (networkInfo.isConnected()) {
                    isMobileConnected = true;
                }
            }
        }

        return isWifiConnected || isMobileConnected;
    }

    /**
     * Handles online state change.
     *
     * @param online True if online.
     */

    private void onOnlineStateChanged(Boolean online) {
        this.online = online;

        if (online) {
            onOnline();
        } else {
            onOffline();
        }
    }

    /**
     * Logs error.
     *
     * @param throwable Error.
     */

    private static void logError(Throwable throwable) {
        final Logger2 logger = Logger2.getInstance();
        logger.logException(throwable);
    }

    /**
     * Subscribes to online status changes.
     */

    private void subscribeToConnectivity() {
        // The online state is observed on the IO scheduler and delivered on the main thread, so
        // callbacks can touch views.
        connectivitySubscription = AppLogger.getInstance().observeOnlineState()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe(state -> onOnlineStateChanged(state), error -> logError(error));
    }

    /**
     * Returns a connection state. Combines the client online state with the local
     * connection state: if the client is online and the local connection is valid too then
     * network is ready.
     *
     * @return True if network is ready.
     */

    public boolean isNetworkReady() {
        // Both conditions must hold: the observed client state and a connected Wi-Fi or mobile
        // network.
        return online && hasConnectedNetwork();
    }

    /** True while the screen is resumed, in front of the user. */
    public boolean isInForeground() {
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    protected void onOffline() {
        // not implemented
    }

    /**
     * Registers connectivity receiver.
     */

    protected void registerConnectivityReceiver() {
        // The null check makes repeated calls register the receiver and subscription only once.
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // From API 33 an exported flag must be given when registering a runtime receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(connectivityReceiver, intentFilter, RECEIVER_EXPORTED);
            } else {
                registerReceiver(connectivityReceiver, intentFilter);
            }

            subscribeToConnectivity();
        }
    }

    protected void onOnline() {
        // not implemented
    }

    /**
     * Unregisters connectivity receiver.
     */

    protected void unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }

        if (connectivitySubscription != null) {
            // The subscription reference is not cleared, so a later register call creates a new
            // one over it.
            connectivitySubscription.dispose();
        }
    }
}
