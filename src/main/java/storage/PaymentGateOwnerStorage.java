package storage;

import app.prefs.AppPrefs;

/**
 * The payment gate owner id (the app alias the gate knows this client's cards under), kept between
 * starts; empty until the profile gives one.
 */
public abstract class PaymentGateOwnerStorage {
    private static final String KEY = "payment_gate_owner_id";

    public static String getStoredOwnerId() {
        return AppPrefs.getString(KEY);
    }

    public static String getCurrentOwnerId() {
        return getStoredOwnerId();
    }

    public static void saveOwnerId(String ownerId) {
        AppPrefs.putString(KEY, ownerId);
    }

    public static void clear() {
        AppPrefs.remove(KEY);
    }
}
