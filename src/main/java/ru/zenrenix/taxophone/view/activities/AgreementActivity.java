/*
 * Shows a screen that first loads a value through PaymentController.loadCardTokens on an IO
 * thread, stores it as the last card id, and only then places a WebFragment into the agreement
 * container. The fragment reports back through the WebCallback methods: a loaded page hides the
 * progress view, and a page error hides it and shows a toast. A failed load is logged and handled
 * the same way as a page error. The subscription is kept so onDestroy can dispose it, and the
 * screen is reported to analytics on every resume.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.logging.Logger2;
import app.map.model.ThemeColor;
import app.orders2.PaymentController;
import analytics.AnalyticsManager;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import screens.ScreenIds;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.ConnectivityActivity;
import ru.zenrenix.taxophone.view.fragments.WebFragment;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class AgreementActivity extends ConnectivityActivity implements WebFragment.WebCallback {

    /**
     * Assigned by loadAgreement during onCreate and disposed in onDestroy.
     */
    private Disposable subscription;

    public static void start(final Context context) {
        context.startActivity(new Intent(context, AgreementActivity.class));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        // rootLayout is an inherited field and is set only after setContentView, because
        // findViewById only finds views of the inflated layout.
        rootLayout = findViewById(R.id.screen_root);
        setupTopBar();
        loadAgreement();
    }

    @Override
    protected void onDestroy() {
        // Disposing stops a pending load, so its callbacks, which touch this activity's views and
        // fragments, do not run after the activity is gone.
        subscription.dispose();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackScreen();
    }

    @Override
    public void onPageLoaded() {
        hideProgress();
    }

    @Override
    public void onPageError() {
        showLoadError();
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

    private void hideProgress() {
        findViewById(R.id.agreement_progress).setVisibility(View.GONE);
    }

    private void loadAgreement() {
        // The work is subscribed on an IO thread and observed on the main thread, so
        // onAgreementLoaded and onLoadError can safely touch views and replace fragments.
        subscription = PaymentController.getInstance().loadCardTokens()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAgreementLoaded, this::onLoadError);
    }

    private void onTopBarBackClick(final View view) {
        onBackPressed();
    }

    private void onAgreementLoaded(final String cardId) {
        PaymentController.getInstance().setLastCardId(cardId);
        // The id is stored before the fragment is created, so it is already set by the time the
        // fragment starts.
        showWebFragment();
    }

    private void onLoadError(final Throwable error) {
        Logger2.getInstance().logException(error);
        showLoadError();
    }

    private void trackScreen() {
        AnalyticsManager.getInstance().setCurrentScreen(this, ScreenIds.AGREEMENT,
                this.getClass(), new Bundle());
    }

    private void showWebFragment() {
        final WebFragment webFragment = new WebFragment();
        webFragment.configureSource(this);
        replaceFragment(R.id.agreement_container, webFragment, false);
    }

    /**
     * Shared by a failed load and a page error; the progress view is hidden in both cases so it
     * does not keep spinning.
     */
    private void showLoadError() {
        hideProgress();
        showToast(R.string.activity_agreement_error);
    }

}
