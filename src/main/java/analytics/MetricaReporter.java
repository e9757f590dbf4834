/*
 * Gates analytics events on a process-wide started flag: init sets it, and reportEvent sends a
 * category with its action, packed in a Bundle, to AnalyticsManager only after that.
 */
package analytics;

import android.os.Bundle;

/**
 * Reports category/action events once it is started; before that they are dropped.
 */
public final class MetricaReporter {
    private static boolean started;

    private MetricaReporter() {
    }

    public static synchronized void init() {
        started = true;
    }

    public static synchronized boolean isStarted() {
        return started;
    }

    public static void reportEvent(String category, String action) {
        if (!isStarted()) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("action", action);
        AnalyticsManager.getInstance().trackCustomEvent(category, params);
    }
}
