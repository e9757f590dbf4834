package app.address;

import android.text.TextUtils;

import app.prefs.AppPrefs;

/**
 * The client's address history as the preferences keep it: one stored string.
 */
public final class AddressHistory {
    static final String KEY = "AddressesHistory";

    private AddressHistory() {
    }

    /** Puts a history read before the preferences were wiped back in place. */
    public static void restore(String history) {
        if (!TextUtils.isEmpty(history)) {
            AppPrefs.putString(KEY, history);
        }
    }
}
