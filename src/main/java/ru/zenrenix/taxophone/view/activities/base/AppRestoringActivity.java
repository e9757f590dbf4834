/*
 * Restarts the app from its launcher activity. The launch intent of its own package becomes a
 * restart-task intent, which is started before the process exits, so the app comes back with fresh
 * in-memory state. restartWithMessage does the same but can pass a departure extra.
 * restartToInitial instead opens the initial screen, and only when group info is missing.
 * onAuthFinished here implements the abstract hook that DialogsActivity's wrong-auth dialog button
 * calls.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import app.logging.Logger2;

import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

import tellato.VtmSelector;

/**
 * This activity destroys app activity stack and launches app activity task again after
 * specific action.
 */

public class AppRestoringActivity extends DialogsActivity {
    @Override
    protected void onAuthFinished() {
        // Without a package manager or a launch intent, nothing happens and the process keeps
        // running.
        final PackageManager packageManager = getPackageManager();
        if (packageManager != null) {
            Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                ComponentName componentName = intent.getComponent();
                // makeRestartActivityTask clears the task and starts the launcher activity as its
                // new root. exit(0) must come after startActivity so the restart request is
                // already handed off when the process ends.
                Intent restartIntent = Intent.makeRestartActivityTask(componentName);
                startActivity(restartIntent);
                Runtime.getRuntime().exit(0);
            }
        }
    }

    /**
     * Launches app activity task again passing a departure intent extra.
     *
     * @param departureString Departure string.
     */

    protected void restartWithMessage(String departureString) {
        final PackageManager packageManager = getPackageManager();
        if (packageManager != null) {
            Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                ComponentName componentName = intent.getComponent();
                Intent restartIntent = Intent.makeRestartActivityTask(componentName);
                // A null or empty departure string adds no extra, so the restarted screen sees no
                // DEPARTURE_STRING.
                if (!TextUtils.isEmpty(departureString)) {
                    restartIntent.putExtra("DEPARTURE_STRING", departureString);
                }
                startActivity(restartIntent);
                Runtime.getRuntime().exit(0);
            }
        }
    }

    /**
     * Launches app activity task again and shows initial activity.
     */

    protected void restartToInitial() {
        final VtmSelector vtmSelector = VtmSelector.getInstance();
        // Acts only when group info is missing; otherwise this call leaves the screen as it is.
        if (vtmSelector.isGroupInfoMissing()) {
            try {
                // reboot
                InitialActivity.startFrom(this);
            } catch (IllegalArgumentException exception) {
                // A rejected start is only logged, and finish still runs afterwards.
                Logger2.getInstance().logException(exception);
            }

            finish();
        }
    }
}
