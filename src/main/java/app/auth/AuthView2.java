package app.auth;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import app.base.Action;
import app.funds.model.Callback;
import app.funds.model.ResultCallback;

import events.AddressEventSubject;

import ru.zenrenix.taxophone.ui.auth.AuthView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * View contract the auth presenter drives: display state, progress, dialogs, code input and the
 * top bar.
 */
public interface AuthView2 {

    void setDisplayState(AuthView.DisplayState displayState);

    void showProgress();

    void hideProgress();

    Bitmap getProfileImage();

    void showPrompt(String phone, boolean needCode, ResultCallback callback);

    void hideKeyboard();

    void showBitmap(Bitmap bitmap, Callback onClose);

    void showFullDialog(String title, int resImage, String text, ResultCallback callback, String btnText);

    void showTopBar(TopBarView topBarView, int leftBtnType, boolean needAnimation, Action backAction);

    void setTopBarTitle(String title);

    void showTitledDialog(String title, int resImage, String text, ResultCallback callback);

    void showInfo(String text);

    void showCard(ResultCallback listener, Drawable drawable);

    void showMailError(String text);

    void setCodeSendMessage(String mailLabel);

    void showCodeTitle(String text);

    void setCityResetBlock(String text, boolean clickable, Callback click);

    void setMailConfirmedButtonState(boolean enable);

    void setUpdateProfileButtonState(boolean enable);

    void setConfirmationCode(String code);

    AuthView.DisplayState getDisplayState();

    void showProfile(ResultCallback listener);

    void setCodeInputButtonsState(boolean enable);

    void setStartAuthProgressState(boolean enable);

    void setNextRequestProgressState(boolean enable);

    void setProfileUpdateProgressState(boolean enable);

    void setTimeToNextRequest(String timeStr);

    void showDrawableDialog(Drawable dialogImage, boolean cancelable, Callback click);

    void setCommonLoadProgress(boolean loading, AuthView.ProgressBarMode mode);

    void onCodeResent();

    void setProgress(boolean loading);

    void showLoading();

    void hideLoading();

    void showDialog(String message, boolean closeable, ResultCallback click);

    void showMessageDialog(String message, boolean closeable, ResultCallback click);

    void showIntDialog(int msg, boolean closeable, Callback click);

    void showIntDialogWithListener(int msg, boolean closeable, Callback labelClick);

    void showIntDialogWithCallback(int msg, boolean closeable, Callback click);

    void showPhoneError(String message, boolean needCode, ResultCallback callback);

    void showResourceDialog(int msg, Callback closeCallback);

    void showAuthError();

    void setButtonsState(boolean enable, boolean visible);

    AddressEventSubject getDisplayStateModel();

    void showMailDialog(String message, boolean closeable, Callback click);

    /**
     * Static helpers that fill in default arguments through a bit mask, for callers that omit
     * trailing parameters.
     */
    abstract class AuthViewDefaults {

        // Bit 1 of the mask replaces text, bit 2 clickable, bit 4 click with their defaults.
        public static void setCityResetBlock$default(AuthView2 view, String text, boolean clickable, Callback click, int mask, Object handler) {
            // A non-null handler marks a super call, which these helpers cannot serve, so it is
            // refused.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setCityResetBlock");
            }
            // Example: mask 5 passes null text and a null click but keeps the caller's clickable
            // value.
            view.setCityResetBlock((mask & 1) != 0 ? null : text, (mask & 2) != 0 ? false : clickable, (mask & 4) != 0 ? null : click);
        }

        // Bit 2 of the mask replaces mode with NONE.
        public static void setCommonLoadProgress$default(AuthView2 view, boolean loading, AuthView.ProgressBarMode mode, int mask, Object handler) {
            // Same super-call guard as above; only a null handler is accepted.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setCommonLoadProgress");
            }
            // Bit 1 is ignored here, so loading is always taken as given.
            view.setCommonLoadProgress(loading, (mask & 2) != 0 ? AuthView.ProgressBarMode.NONE : mode);
        }
    }
}
