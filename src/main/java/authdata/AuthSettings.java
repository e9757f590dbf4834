package authdata;

import android.text.TextUtils;

import api.ApiClient;
import app.prefs.AppPrefs;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * What the stored sign-in allows: whether the user is signed in, may sign in again from the
 * stored login, and which phone number is theirs.
 */
public abstract class AuthSettings {

    private static boolean hasToken() {
        return !TextUtils.isEmpty(AuthStorage.getAccessToken());
    }

    private static boolean hasLogin() {
        return !TextUtils.isEmpty(AuthStorage.getLogin());
    }

    /**
     * The phone mask, '#' for each digit to enter (the default slots' "+7 (___) ___-__-__"); the
     * user's phone itself is the login (AuthManager.getStoredLogin).
     */
    public static String getDeviceId() {
        return "+7 (###) ###-##-##";
    }

    /** A full phone number: at least as many digits as the mask has slots (its country code's and its '#'). */
    public static boolean isValidFor(String phone) {
        return phone != null && phone.replaceAll("\\D", "").length() >= getDeviceId().replaceAll("[^0-9#]", "").length();
    }

    public static boolean isAllowed(String phone) {
        return isValidFor(phone);
    }

    /** The server answers in limited mode: only cached data, no sign-in. */
    public static boolean isRestricted() {
        return ApiClient.getInstance().isLimitedModeEnabled();
    }

    public static boolean isAvailable() {
        return !isRestricted();
    }

    public static boolean isLoginRequired() {
        return !isRestricted();
    }

    /** A stored login and password can sign the user in again. */
    public static boolean isRefreshRequired() {
        return hasLogin() && !TextUtils.isEmpty(AuthStorage.getSecret());
    }

    public static boolean isActive() {
        return hasToken();
    }

    public static boolean isAuthorized() {
        return hasToken();
    }

    public static boolean isEnabled() {
        return hasToken();
    }

    /**
     * The session is held up by the cache alone (limited mode): the server takes no request of the
     * user's own, such as an invoice's.
     */
    public static boolean isSupported() {
        return isRestricted();
    }

    public static boolean isReadyToUse() {
        return hasToken() && hasLogin();
    }

    /** Signed in before, but the token is gone. */
    public static boolean isExpired() {
        return hasLogin() && !hasToken();
    }

    public static boolean isRevoked() {
        return isExpired();
    }

    /** No sign-in is possible now. */
    public static boolean isBlocked() {
        return isRestricted();
    }

    public static boolean isUserBlocked() {
        return isBlocked();
    }

    public static boolean isLocked() {
        return isBlocked();
    }

    /** The app's version code. */
    public static int getVersion() {
        try {
            return AppPrefs.getAppVersionCode(TaxophoneApplication.instance());
        } catch (Exception e) {
            return 0;
        }
    }
}
