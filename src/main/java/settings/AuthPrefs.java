package settings;

import java.util.Date;

import app.prefs.AppPrefs;

/**
 * Stored sign-in data: the auth token the server gave, the login and password it was given for,
 * and when the code was last sent (the resend timer counts from it).
 */
public abstract class AuthPrefs {
    private static final String AUTH_TOKEN = "AuthToken";
    private static final String LOGIN = "PhoneNumber";
    private static final String PASSWORD = "Password";
    private static final String ALLOW_CONFIRM_DATE = "AllowConfirmDate";

    public static String getAuthToken() {
        return AppPrefs.getString(AUTH_TOKEN);
    }

    public static void setAuthToken(String token) {
        AppPrefs.putString(AUTH_TOKEN, token);
    }

    public static void setLogin(String login) {
        AppPrefs.putString(LOGIN, login);
    }

    public static void setPassword(String password) {
        AppPrefs.putString(PASSWORD, password);
    }

    public static Date getAllowConfirmDate() {
        long time = AppPrefs.getLongOrDefault(ALLOW_CONFIRM_DATE, 0L);
        return time == 0L ? null : new Date(time);
    }

    public static void setAllowConfirmDate(Date date) {
        AppPrefs.putLong(ALLOW_CONFIRM_DATE, date == null ? 0L : date.getTime());
    }
}
