package authdata;

import android.text.TextUtils;

import app.prefs.AppPrefs;
import settings.AuthPrefs;

/**
 * The stored sign-in data: the server's auth token, the login (the phone number) and password it
 * was given for, the user's name, and the app version whose privacy policy the user accepted.
 */
public abstract class AuthStorage {

    private static final String LOGIN = "PhoneNumber";
    private static final String PASSWORD = "Password";
    private static final String USER_NAME = "UserName";
    private static final String AUTH_VERSION = "AuthVersion";

    public static String getAccessToken() {
        return AuthPrefs.getAuthToken();
    }

    public static void saveToken(String token) {
        AuthPrefs.setAuthToken(token);
    }

    public static void clearToken() {
        AppPrefs.remove("AuthToken");
    }

    public static String getLogin() {
        return AppPrefs.getString(LOGIN);
    }

    public static String getSecret() {
        return AppPrefs.getString(PASSWORD);
    }

    public static String getName() {
        return AppPrefs.getString(USER_NAME);
    }

    public static void clearSecret() {
        AppPrefs.remove(PASSWORD);
    }

    /** The name typed on the log-in's profile step, which the start reads (InitialActivity). */
    public static void saveName(String name) {
        AppPrefs.putString(USER_NAME, name);
    }

    /** The login goes with the resend timer of the code it was sent: another phone may ask for its own at once. */
    public static void clearPrefs() {
        AppPrefs.remove(LOGIN);
        AuthPrefs.setAllowConfirmDate(null);
    }

    /** The name goes with the sign-in: each start clears the user data, and the name stays while the token does. */
    public static void clearUserData() {
        if (TextUtils.isEmpty(getAccessToken())) {
            AppPrefs.remove(USER_NAME);
        }
    }

    public static int getVersion() {
        return AppPrefs.getIntOrDefault(AUTH_VERSION, 0);
    }

    public static void saveVersion(int version) {
        AppPrefs.putInt(AUTH_VERSION, version);
    }
}
