package authdata;

import android.net.Uri;
import android.text.TextUtils;

import app.prefs.AppPrefs;
import util.stats.ReferralInfo;

/**
 * The user's session on this device: the invitation link the app was opened with and its
 * referral code (reported once), whether this is the first launch, and whether a sign-in sync is
 * running.
 */
public class SessionStore {

    private static final String LINK = "SessionLink";
    private static final String REFERRAL_CODE = "SessionReferralCode";
    private static final String REFERRAL_REPORTED = "SessionReferralReported";
    private static final String FIRST_LAUNCH = "SessionFirstLaunch";

    private boolean syncing;

    /** 1 while the app has not been through its first start. */
    public int getVerificationState() {
        return AppPrefs.getIntOrDefault(FIRST_LAUNCH, 1);
    }

    /** The first start is over. */
    public void dismiss() {
        AppPrefs.putInt(FIRST_LAUNCH, 0);
    }

    /** The link the app was opened with, or null. */
    public String getSession() {
        String link = AppPrefs.getString(LINK);
        return TextUtils.isEmpty(link) ? null : link;
    }

    /** Keeps the link and its referral code ("ref", else the last path segment). */
    public void saveUri(Uri uri) {
        AppPrefs.putString(LINK, uri.toString());
        String code = uri.getQueryParameter("ref");
        updateAccount(code != null ? code : uri.getLastPathSegment());
    }

    public String getAccount() {
        return AppPrefs.getString(REFERRAL_CODE);
    }

    public void updateAccount(String code) {
        AppPrefs.putString(REFERRAL_CODE, code);
        AppPrefs.putBoolean(REFERRAL_REPORTED, false);
    }

    public boolean hasAccount() {
        return !TextUtils.isEmpty(getAccount());
    }

    public ReferralInfo getProfile() {
        return new ReferralInfo(getAccount(), !AppPrefs.getBoolean(REFERRAL_REPORTED));
    }

    /** The referral code was reported. */
    public void retry() {
        AppPrefs.putBoolean(REFERRAL_REPORTED, true);
    }

    /** The referral code is dropped. */
    public void reset() {
        AppPrefs.remove(REFERRAL_CODE);
    }

    /** The link is dropped. */
    public void resetState() {
        AppPrefs.remove(LINK);
    }

    /** The referral code may be reported again. */
    public void refresh() {
        AppPrefs.putBoolean(REFERRAL_REPORTED, false);
    }

    public void clear() {
        AppPrefs.remove(LINK);
        AppPrefs.remove(REFERRAL_CODE);
        AppPrefs.remove(REFERRAL_REPORTED);
    }

    /**
     * A request to open the news' actions tab at the next start (InitialActivity, which then
     * cancels it); nothing in the app makes one.
     */
    public boolean isLoggedIn() {
        return false;
    }

    /** As isLoggedIn, for the news' own tab. */
    public boolean isRegistered() {
        return false;
    }

    public String getUserId() {
        return AuthStorage.getLogin();
    }

    public String getUserName() {
        return AuthStorage.getName();
    }

    public String getSecret() {
        return AuthStorage.getSecret();
    }

    public void startSync() {
        syncing = true;
    }

    public void stopSync() {
        syncing = false;
    }

    public void cancelRequest() {
        syncing = false;
    }

    public boolean isSynced() {
        return !syncing;
    }

    public boolean isReady() {
        return !syncing;
    }
}
