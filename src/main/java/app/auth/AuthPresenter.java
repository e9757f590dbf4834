/*
 * Declares the calls of the sign-in presenter on top of LoadingView: attaching and detaching an
 * AuthView2, starting, image handling through Uri and Bitmap, and toggles for code input and
 * buttons. Progress goes out through an AuthPresenterListener passed to setListener.
 */
package app.auth;

import android.graphics.Bitmap;
import android.net.Uri;

import analytics.AnalyticsManager;

import app.base.Action;
import app.base.LoadingView;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface AuthPresenter extends LoadingView {

    void attachView(AuthView2 view);

    void start();

    void detachView();

    AnalyticsManager analytics();

    Uri getImageUri();

    boolean isProfileUpdated();

    boolean isCodeValid();

    void onCodeSent();

    void showProfileImage(Bitmap bitmap);

    void showImage(Uri uri);

    void showCodeInput();

    void hideCodeInput();

    void setButtonsEnabled(boolean enabled);

    void setupTopBar(TopBarView topBarView, Action backAction);

    void clearImage();

    void showDialog(androidx.appcompat.app.AppCompatActivity activity);

    void showError(String message);

    void setLoading(boolean enable);

    void setImageUri(Uri uri);

    void hideProgress();

    boolean isNextRequestAllowed();

    void setListener(AuthPresenterListener listener);

    void onResumeView();

    void onStartAuth();

    void onStopView();

    /**
     * Callbacks for cancellation, for a step change carrying an int step, and for completion.
     */
    interface AuthPresenterListener {
        void onAuthCancelled();

        void onAuthStepChanged(int step);

        void onAuthFinished();
    }
}
