/*
 * Acts as one shared gateway to sign-in state. It passes flag checks to AuthSettings, token and
 * credential reads and clears to AuthStorage, session state to SessionStore, phone-number cleanup
 * to PhoneNumberFormatter and resend-code timing to AuthCodeTimer. Server calls go through
 * AuthRequests, each wrapped in an RxJava Single that sends nothing until subscribed. loadSession
 * chains four steps: a status request, an optional re-login with the stored login and secret, an
 * optional push-token update, and completion of the shared emitter. Many session calls silently do
 * nothing while Preferences.getCurrent() is null.
 */
package auth;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.auth.FirebaseAuth;



import java.io.IOException;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthCodeTimer;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthRequests;
import ru.zenrenix.taxophone.provider.auth_provider.internal.PhoneNumberFormatter;

import push.PushProvider;

import prefs.Preferences;

import util.stats.ReferralInfo;

import app.logging.Logger2;

import authdata.AuthSettings;
import authdata.AuthStorage;
import authdata.SessionStore;

public class AuthManager {
    /**
     * Set to true by onDone and onSuccess after a successful login or loginRemote, or by
     * setCompleted. Only setCompleted(false) turns it back off.
     */
    private boolean completed;
    /**
     * Turned on by markPending and off by clearResetFlag; within this class it is read only
     * through isPending.
     */
    private boolean pending;
    private final CompositeDisposable tracker = new CompositeDisposable();
    /**
     * Not final, because resetEmitter swaps in a new subject. Subscribers of the old subject never
     * see a later completion, and a subject that has completed stays completed, so a new round
     * needs resetEmitter first.
     */
    private BehaviorSubject emitter = BehaviorSubject.create();
    private final AuthRequests authApi;
    private final AuthCodeTimer authStore;
    private final PhoneNumberFormatter authCache;
    private final FirebaseAuth firebaseAuth;
    private final SessionStore session;
    /**
     * Set back to null by clearInstance, which onLogout also calls, so the next getInstance builds
     * fresh collaborators.
     */
    private static AuthManager instance;

    private AuthManager() {
        this.authApi = new AuthRequests();
        this.authStore = new AuthCodeTimer();
        this.authCache = new PhoneNumberFormatter();
        this.firebaseAuth = FirebaseAuth.getInstance();
        this.session = new SessionStore();
    }

    /**
     * The first check avoids locking once the instance exists. The second check, inside the lock,
     * stops two threads that both saw null from each building a manager.
     */
    public static AuthManager getInstance() {
        if (instance == null) {
            synchronized (AuthManager.class) {
                if (instance == null) {
                    instance = new AuthManager();
                }
            }
        }
        return instance;
    }

    public boolean hasToken() {
        return !TextUtils.isEmpty(AuthStorage.getAccessToken());
    }

    public boolean isAvailable() {
        return AuthSettings.isAvailable();
    }

    public boolean isAllowed(String phone) {
        return AuthSettings.isAllowed(phone);
    }

    public String getDeviceId() {
        return AuthSettings.getDeviceId();
    }

    public boolean isSupported() {
        return AuthSettings.isSupported();
    }

    public boolean shouldRefresh() {
        // True only when there is no access token and the settings ask for a refresh. A stored
        // token always makes this false.
        return !hasToken() && AuthSettings.isRefreshRequired();
    }

    public boolean isActive() {
        return AuthSettings.isActive();
    }

    public boolean isBlocked() {
        return AuthSettings.isBlocked();
    }

    public boolean isNotLocked() {
        return !AuthSettings.isLocked();
    }

    public boolean needsLogin() {
        return !hasToken() && AuthSettings.isLoginRequired();
    }

    public boolean isReadyToUse() {
        // Unlike isActive or isEnabled, this also requires a non-empty access token.
        return hasToken() && AuthSettings.isReadyToUse();
    }

    public boolean isRestricted() {
        return AuthSettings.isRestricted();
    }

    public boolean isExpired() {
        return AuthSettings.isExpired();
    }

    public boolean isNotRevoked() {
        return !AuthSettings.isRevoked();
    }

    public boolean isValidFor(String key) {
        return AuthSettings.isValidFor(key);
    }

    public boolean isNotAuthorized() {
        return !AuthSettings.isAuthorized();
    }

    public boolean isNotBlocked() {
        return !AuthSettings.isUserBlocked();
    }

    public boolean isEnabled() {
        return AuthSettings.isEnabled();
    }

    public boolean hasChanged() {
        // storeVersion saves the current settings version, so this stays false until AuthSettings
        // reports a different version than the one saved.
        return AuthStorage.getVersion() != getVersion();
    }

    public String getStoredValue(String value) {
        return authCache.getLastDigits(value);
    }

    public boolean isStored() {
        return authStore.isTimerActive();
    }

    public boolean isVerified() {
        // Needs a current Preferences object and a verification state of exactly 1. Without
        // preferences it returns false and never asks the session.
        return Preferences.getCurrent() != null && session.getVerificationState() == 1;
    }

    public Long getStoredTime() {
        return authStore.getElapsedSeconds();
    }

    public String getStoredSession() {
        return authStore.getRemainingTimeText();
    }

    public boolean isAuthIntent(Intent intent) {
        // A null intent, or an intent with no data URI, is never treated as an auth intent.
        if (intent == null) {
            return false;
        }
        if (intent.getData() == null) {
            return false;
        }
        // An intent counts only if it carries data and a session already exists: a link kept
        // before this one (the start keeps the intent's own link first). The content of the URI
        // is not checked.
        return session.getSession() != null && !session.getSession().equals(Uri.decode(intent.getData().toString()));
    }

    public boolean isLoggedIn() {
        return session.isLoggedIn();
    }

    public boolean isSynced() {
        return session.isSynced();
    }

    public boolean hasAccount() {
        // With no current preferences this defaults to false, while isReady below defaults to
        // true, so callers treat a missing profile as "ready with no account".
        return Preferences.getCurrent() != null ? session.hasAccount() : false;
    }

    public boolean isReady() {
        return Preferences.getCurrent() != null ? session.isReady() : true;
    }

    public boolean isRegistered() {
        return session.isRegistered();
    }

    public boolean isPending() {
        return pending;
    }

    public boolean hasSession() {
        return session.getSession() != null;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void saveToken(String token) {
        // Null or empty tokens are ignored, so this can never blank a stored token; clearToken is
        // the way to remove one.
        if (token != null && !token.isEmpty()) {
            AuthStorage.saveToken(token);
        }
    }

    public void clearToken() {
        AuthStorage.clearToken();
    }

    public void clearSecret() {
        AuthStorage.clearSecret();
    }

    public void clearPrefs() {
        AuthStorage.clearPrefs();
    }

    public void clearUserData() {
        AuthStorage.clearUserData();
    }

    public void cancelRequest() {
        session.cancelRequest();
    }

    public void retry() {
        if (Preferences.getCurrent() != null) {
            session.retry();
        }
    }

    public void reset() {
        if (Preferences.getCurrent() != null) {
            session.reset();
        }
    }

    public void dismiss() {
        session.dismiss();
    }

    public void resetSession() {
        session.resetState();
    }

    public void refreshSession() {
        if (Preferences.getCurrent() != null) {
            session.refresh();
        }
    }

    public void saveUri(Uri uri) {
        if (Preferences.getCurrent() != null) {
            session.saveUri(uri);
        }
    }

    public void startSync() {
        if (Preferences.getCurrent() != null) {
            session.startSync();
        }
    }

    public void stopSync() {
        if (Preferences.getCurrent() != null) {
            session.stopSync();
        }
    }

    public void resetEmitter() {
        emitter = BehaviorSubject.create();
    }

    public void finish() {
        // Creates a subject if none exists, so completion never hits null. Completing is final for
        // the current subject.
        if (emitter == null) {
            emitter = BehaviorSubject.create();
        }
        emitter.onComplete();
    }

    public void clearInstance() {
        // Only drops the static reference. Code still holding this object can keep using it, and
        // its collaborators are not reset.
        instance = null;
    }

    public void storeVersion() {
        AuthStorage.saveVersion(getVersion());
    }

    public void setCompleted(boolean value) {
        completed = value;
    }

    public void markPending() {
        pending = true;
    }

    public void clearResetFlag() {
        pending = false;
    }

    public void resetTracker() {
        tracker.clear();
    }

    public BehaviorSubject getEmitter() {
        return emitter;
    }

    public Single loadSession() {
        Logger2.getInstance().debugWithTag(AuthManager.class, "LOADING", "I started");
        // The login is read when loadSession is called, not when the Single is subscribed, so a
        // later change in storage is not seen by this chain.
        String key = AuthStorage.getLogin();
        // Trace: status 100 leads to loginRemote with the stored credentials. On code 0 that gives
        // true, which triggers the push-token update, and a true update result completes the
        // emitter. Any other status gives false, which skips the update and yields TRUE, so the
        // emitter still completes. Only a false from the push update, or an error, leaves it open.
        return Single.fromCallable(() -> fetchStatus(key))
                .flatMap(status -> resolveStatus((Integer) status))
                .flatMap(needed -> refreshIfNeeded((Boolean) needed))
                .map(handled -> notifyComplete((Boolean) handled));
    }

    public Single loginFirebase(String code, String key) {
        // getTimerState emits whether resending is blocked. If it is blocked, the chain fails with
        // AuthCodeErrorException. Otherwise the code is resent for the cleaned phone, and note
        // that code and key swap positions here.
        return authStore.getTimerState()
                .flatMap(isBlocked -> requestOrFail(key, code, (Boolean) isBlocked))
                .map(result -> handleZeroCode((Integer) result));
    }

    public Single login(String key, String token, String mode, String payload, boolean sync) {
        // A non-zero server code becomes an IOException carrying a localized message. doOnSuccess
        // runs only on success, so a failed call leaves completed untouched.
        return Single.fromCallable(() -> registerRemote(key, token, mode, payload, sync))
                .map(result -> checkErrorCode((Integer) result))
                .doOnSuccess(handled -> onDone((Boolean) handled));
    }

    /**
     * Asks the server whether the stored token is still valid (true) or not (false): the session
     * check with no new phone answers 0 for a live session. Asked with the session's own phone
     * (loadSession), it answers 100, and the app logs in again with the stored login and password.
     */
    public Single<Boolean> checkToken() {
        return Single.fromCallable(() -> authApi.sendConfirmationCode(null) == 0);
    }

    /**
     * Forgets the stored sign-in (token, login, password and name), keeping this manager; used
     * when a reset is pending (see isPending).
     */
    public void resetAuthData() {
        AuthStorage.clearToken();
        AuthStorage.clearPrefs();
        AuthStorage.clearSecret();
        AuthStorage.clearUserData();
    }

    public Single<Boolean> fetchStoredUser() {
        // When checkAuthorization returns true, onLogout wipes the stored credentials and drops
        // the singleton. The same boolean is emitted either way.
        return Single.fromCallable(authApi::checkAuthorization)
                .map(done -> onLogout((Boolean) done));
    }

    public Single loginRemote(String key, String token, String mode, String payload, boolean sync) {
        // Differs from login in two ways: it calls authorize rather than authorizeByPhone, and
        // error codes go through throwOnErrorCode instead of checkErrorCode.
        return Single.fromCallable(() -> registerLocal(key, token, mode, payload, sync))
                .map(code -> isSuccessCode((Integer) code))
                .doOnSuccess(value -> onSuccess((Boolean) value));
    }

    public String getAccount() {
        return session.getAccount();
    }

    public ReferralInfo getProfile() {
        // Returns null, not an empty profile, while Preferences.getCurrent() is null.
        return Preferences.getCurrent() != null ? session.getProfile() : null;
    }

    public String getAccessToken() {
        return AuthStorage.getAccessToken();
    }

    public String getSecret() {
        return session.getSecret();
    }

    public String getUserId() {
        return session.getUserId();
    }

    public String getUserName() {
        return session.getUserName();
    }

    public void updateAccount(String value) {
        // Ignored when there are no preferences or when the value is null or empty, so an account
        // cannot be cleared through here.
        if (Preferences.getCurrent() != null && value != null && !value.isEmpty()) {
            session.updateAccount(value);
        }
    }

    public void clearSession() {
        if (Preferences.getCurrent() != null) {
            session.clear();
        }
    }

    public String getStoredLogin() {
        return AuthStorage.getLogin();
    }

    public String getSavedName() {
        return AuthStorage.getName();
    }

    public String getStoredSecret() {
        return AuthStorage.getSecret();
    }

    public String getStoredFor() {
        return authCache.trimAfterParenthesis(AuthSettings.getDeviceId());
    }

    /** The country prefix of the user's phone (digits before the parenthesis), the one the formatter adds. */
    public String getPhonePrefix() {
        return transformKey(getStoredFor());
    }

    public String getStoredString(String key) {
        // Non-phone characters are stripped before the country prefix is added, so input
        // formatting never sits between the prefix and the digits.
        return authCache.addCountryPrefix(transformKey(key));
    }

    public int getStoredInt(String key) {
        return authCache.countMissingDigits(key, AuthSettings.getDeviceId());
    }

    public String transformKey(String value) {
        return authCache.stripNonPhoneChars(value);
    }

    public FirebaseAuth getFirebaseAuth() {
        return firebaseAuth;
    }

    private Single refreshIfNeeded(boolean needed) {
        // False does not stop the chain. It yields TRUE, so notifyComplete still completes the
        // emitter.
        return needed ? PushProvider.getInstance().updateToken(true) : Single.just(Boolean.TRUE);
    }

    private boolean notifyComplete(boolean handled) {
        // A false result leaves the emitter open, and subscribers keep waiting.
        if (!handled) {
            return false;
        }
        emitter.onComplete();
        return true;
    }

    private Integer fetchStatus(String value) {
        // The phone is cleaned before sending. checkToken instead sends null.
        return authApi.sendConfirmationCode(transformKey(value));
    }

    // Код 100 — повторная авторизация по сохранённым данным
    private Single resolveStatus(int status) {
        // Any other status, including error codes, maps to FALSE. That skips both the re-login and
        // the push-token update.
        return status == 100 ? loginWithStored() : Single.just(Boolean.FALSE);
    }

    private Single loginWithStored() {
        // Re-login uses the stored login and secret, with null mode and payload, and sync set to
        // true.
        return loginRemote(getStoredLogin(), getStoredSecret(), null, null, true);
    }

    private Boolean checkErrorCode(Integer result) throws IOException {
        // Only 0 counts as success. For example, 101 throws an IOException whose message is the
        // text of activity_end_auth_error_101.
        if (result != 0) {
            throw new IOException(getErrorMessage(result));
        }
        return Boolean.TRUE;
    }

    private void onDone(Boolean handled) {
        completed = true;
    }

    // Пока повторная отправка кода заблокирована, запрос не выполняется
    private SingleSource requestOrFail(String key, String token, Boolean cancelled) {
        if (cancelled) {
            // Throwing inside flatMap makes the Single fail with this exception, so no resend
            // request is sent.
            throw new AuthCodeTimer.AuthCodeErrorException();
        } else {
            return Single.fromCallable(() -> requestRemote(key, token));
        }
    }

    private Integer requestRemote(String key, String token) {
        return authApi.resendCode(transformKey(key), token);
    }

    private Boolean handleZeroCode(Integer result) {
        // The timer starts before throwOnErrorCode, so the resend cooldown starts only on code 0.
        // Other codes leave the timer as it was.
        if (result.equals(0)) {
            authStore.startTimer();
        }
        authApi.throwOnErrorCode(result);
        return result.equals(0);
    }

    private Integer registerRemote(String key, String token, String mode, String payload, boolean sync) {
        return authApi.authorizeByPhone(transformKey(key), token, mode, payload, sync);
    }

    private Integer registerLocal(String key, String token, String mode, String payload, boolean sync) {
        return authApi.authorize(transformKey(key), token, mode, payload, sync);
    }

    private Boolean isSuccessCode(Integer code) {
        // Error handling comes first. If throwOnErrorCode returns normally, the result is simply
        // whether the code equals 0.
        authApi.throwOnErrorCode(code);
        return code == 0;
    }

    private void onSuccess(Boolean value) {
        completed = true;
    }

    private Boolean onLogout(Boolean done) {
        // Only a true result wipes the token, prefs, secret and user data and drops the singleton.
        // False changes nothing.
        if (done) {
            AuthStorage.clearToken();
            AuthStorage.clearPrefs();
            AuthStorage.clearSecret();
            AuthStorage.clearUserData();
            clearInstance();
        }
        return done;
    }

    private String getErrorMessage(int code) {
        // Codes 101 to 103 get their own texts, and 100 gets the network-error text. Any other
        // code, for example 104, returns the generic activity_end_auth_error message prepared
        // here.
        String message = TaxophoneApplication.instance().getString(R.string.activity_end_auth_error);
        Context context;
        int resId;
        switch (code) {
            case 101:
                context = TaxophoneApplication.instance();
                resId = R.string.activity_end_auth_error_101;
                break;
            case 102:
                context = TaxophoneApplication.instance();
                resId = R.string.activity_end_auth_error_102;
                break;
            case 103:
                context = TaxophoneApplication.instance();
                resId = R.string.activity_end_auth_error_103;
                break;
            case 100:
                context = TaxophoneApplication.instance();
                resId = R.string.dialog_network_error_msg;
                break;
            default:
                return message;
        }
        return context.getString(resId);
    }

    private int getVersion() {
        // This is the current settings version. hasChanged compares it with the copy AuthStorage
        // saved through storeVersion.
        return AuthSettings.getVersion();
    }
}
