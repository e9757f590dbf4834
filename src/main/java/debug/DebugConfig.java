package debug;

import android.util.Log;

/**
 * Whether the app writes its debug log: on where the log tag "Taxophone" is set to DEBUG
 * (adb shell setprop log.tag.Taxophone DEBUG).
 */
public final class DebugConfig {
    public static final String LOG_TAG = "Taxophone";

    private DebugConfig() {
    }

    public static boolean isDebugBuild() {
        return Log.isLoggable(LOG_TAG, Log.DEBUG);
    }
}
