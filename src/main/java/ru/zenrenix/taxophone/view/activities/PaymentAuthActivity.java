/*
 * Shows a WebFragment with a progress view and an OK footer button, and always returns RESULT_OK
 * to the activity that started it. Callers start it for a result with request code 525 or 351. The
 * system back button, the top bar back button and the footer button all go through onBackPressed,
 * which sets the result and finishes. The fragment's callbacks hide the progress view when the
 * page loads, and on error also show a message on the screen root.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import analytics.AnalyticsManager;
import app.map.model.ThemeColor;
import screens.ScreenIds;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.ConnectivityActivity;
import ru.zenrenix.taxophone.view.fragments.WebFragment;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class PaymentAuthActivity extends ConnectivityActivity implements WebFragment.WebCallback {

    /**
     * The two start methods differ only in request code, so the caller's onActivityResult can tell
     * which start returned; the screen behaves the same for both.
     */
    public static void startPaymentAuthForResult(final Activity activity) {
        Intent intent = new Intent(activity, PaymentAuthActivity.class);
        activity.startActivityForResult(intent, 525);
    }

    public static void startPaymentAuthForReturn(final Activity activity) {
        Intent intent = new Intent(activity, PaymentAuthActivity.class);
        activity.startActivityForResult(intent, 351);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_auth);
        setupTopBar();
        setupFooterButton();
        showWebFragment();
    }

    @Override
    protected void onResume() {
        trackScreen();
        super.onResume();
    }

    @Override
    public void onPageLoaded() {
        hideProgress();
    }

    @Override
    public void onPageError() {
        showError();
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK comes with an empty intent on every exit, including system back, so the result
        // code does not show whether the user tapped OK.
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    private void setupFooterButton() {
        final FooterButtonView signInButton = findViewById(R.id.payment_auth_button);
        signInButton.setText(R.string.app_ok);
        signInButton.setClickListener(this::onFooterButtonClick);
    }

    private void setupTopBar() {
        final TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setClickListener(this::onTopBarBackClick);
        topBar.setBackButtonFlags(true, false);
        topBar.setShouldShowTitle(false);
        topBar.setTitleSingleLine();
        topBar.setBackgroundType(ThemeColor.WHITE);
        topBar.setBackBackgroundType(ThemeColor.WHITE);
        topBar.updateViews();
    }

    /**
     * Called from both the load and error callbacks, so the progress view disappears whatever the
     * page outcome.
     */
    private void hideProgress() {
        findViewById(R.id.payment_auth_progress).setVisibility(View.GONE);
    }

    private void onFooterButtonClick(final View view) {
        onBackPressed();
    }

    private void onTopBarBackClick(final View view) {
        onBackPressed();
    }

    private void trackScreen() {
        AnalyticsManager.getInstance().setCurrentScreen(this, ScreenIds.PAYMENT_AUTH,
                this.getClass(), new Bundle());
    }

    private void showWebFragment() {
        final WebFragment webFragment = new WebFragment();
        webFragment.configureSource(this);
        replaceFragment(R.id.payment_auth_container, webFragment, false);
    }

    private void showError() {
        hideProgress();
        // The error appears as a message on the screen root view rather than as a toast, and the
        // progress view is hidden first.
        showMessageView(findViewById(R.id.screen_root),
                R.string.activity_payment_auth_error, false);
    }

}
