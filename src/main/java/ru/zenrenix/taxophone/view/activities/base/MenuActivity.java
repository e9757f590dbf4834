/*
 * Builds and runs the side navigation drawer shared by the activities that extend this class. A
 * subclass calls initMenu with its own layout: setupLayout places that layout inside the shared
 * activity_menu shell and wires the logo, setupDrawer finds the drawer and navigation views and
 * fills the header and items, and subscribeData starts loading news for the selected VTM key. Each
 * time the drawer enters STATE_SETTLING, the header and item visibility are rebuilt from the
 * current AuthManager, ClientInfoManager, PromotionFacade, NewsManager and OrderProvider state.
 * Item taps all pass through onMenuItemClick, which closes the drawer at once and posts the
 * matching open action 150 ms later. Subclasses adjust behaviour through setHostType and the
 * protected hook methods.
 */
package ru.zenrenix.taxophone.view.activities.base;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;

import analytics.AnalyticsManager;

import auth.AuthManager;

import clientinfo.ClientInfoManager;

import app.tracking.CrewTypesCache;

import dialogs.ConfirmDialog;

import app.format.HtmlUtils;
import app.format.LocaleUtils;

import java.io.File;
import java.util.List;

import app.language2.LanguageManager;

import app.logging.Logger2;

import news.NewsManager;

import app.orders2.PaymentController;

import app.promotion.PromotionFacade;

import routes.RouteManager;

import app.order.OrderProvider;

import bradadex.cache.BradaDexProvider;

import tellato.VtmSelector;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.ui.about.AboutActivity;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.bundles_history.RenviLorActivity;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;
import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.ui.settings.SettingsActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.BradaDexActivity;

/**
 * Base for activities that host the drawer; the view fields below are filled only after initMenu
 * runs, and the protected no-op hooks at the end are the points subclasses override.
 */
public class MenuActivity extends ConfigurationListenerActivity {
    /**
     * Read only by onLogoClick; when a subclass sets it to false, a tap on the logo does nothing.
     */
    protected boolean closeDrawerOnItemClick = true;
    /**
     * Assigned from the content layout in setupLayout, so it is null until initMenu has run; it is
     * exposed to subclasses and not used again here.
     */
    protected ConstraintLayout bradaDexLogo;

    /**
     * Found in setupDrawer and may stay null if the layout has no drawer_layout; lockDrawerMenu
     * and unlockDrawerMenu use it without a check, so they need initMenu to have run first.
     */
    protected DrawerLayout drawerLayout;
    private NavigationView navView;

    /**
     * Looked up among the activity views, not inside the header, by setupHeader; setupHeaderClick
     * enables it and updateMenuVisibility then enables or disables it depending on the host type.
     */
    private View headerClickable;

    /**
     * These header and item views are looked up again on every setupHeader call and stay null
     * until the navigation header exists; setupMenuItems checks each for null, while
     * updateMenuVisibility expects all of them to be found.
     */
    private TextView userNameText;
    private View lockIcon;
    private TextView ordersHistoryItem;
    private TextView renviLorItem;
    private TextView paymentMethodsItem;
    private TextView paymentMethodsSubtitle;
    private TextView familyItem;
    private TextView addressesItem;
    private TextView myCodeItem;
    private TextView aboutCompanyItem;
    private TextView aboutCompanyNameItem;
    private TextView tariffsItem;
    private TextView newsItem;
    private View newsContainer;
    private TextView newsCounter;
    private TextView feedbackItem;
    private TextView settingsItem;
    private TextView aboutItem;
    private TextView testItem;
    private TextView becomeDriverItem;

    /**
     * Holds the news loading subscription started in subscribeData so onDestroy can dispose it.
     */
    private Disposable subscription;
    /**
     * Stays null until setHostType is called; with null, neither host branch in
     * updateMenuVisibility runs, so the header keeps its current enabled state and the
     * become-driver item stays hidden.
     */
    private HostType hostType;

    /**
     * SELECT_CREW_ACTIVITY always disables the header tap; MAIN_ACTIVITY enables it only while no
     * order list exists and is the only host that can show the become-driver item.
     */
    public enum HostType {
        MAIN_ACTIVITY,
        SELECT_CREW_ACTIVITY
    }

    /**
     * Called from setupHeader before setHeaderName or setupAnonymousUser write to the label found
     * here.
     */
    private void findHeaderViews(@NonNull final View header) {

        userNameText = header.findViewById(R.id.menu_header_icon_need_auth);
        lockIcon = header.findViewById(R.id.lock_profile);
    }

    /**
     * Searches inside navView only, so any id missing from the navigation layout yields null and
     * setupMenuItems skips that item.
     */
    private void findNavItemViews() {
        ordersHistoryItem = navView.findViewById(R.id.nav_item_orders_history);
        renviLorItem = navView.findViewById(R.id.nav_item_bundles_history);
        paymentMethodsItem = navView.findViewById(R.id.nav_item_payment_methods);
        paymentMethodsSubtitle = navView.findViewById(R.id.nav_item_payment_methods_subtitle);
        familyItem = navView.findViewById(R.id.nav_item_favorites_family);
        addressesItem = navView.findViewById(R.id.nav_item_favorites_addresses);
        myCodeItem = navView.findViewById(R.id.nav_item_my_code);
        aboutCompanyItem = navView.findViewById(R.id.nav_item_about_company);
        aboutCompanyNameItem = navView.findViewById(R.id.nav_item_about_company_name);
        tariffsItem = navView.findViewById(R.id.nav_item_tariffs);
        newsItem = navView.findViewById(R.id.nav_item_news);
        newsContainer = navView.findViewById(R.id.news_container);
        feedbackItem = navView.findViewById(R.id.nav_item_feedback);
        settingsItem = navView.findViewById(R.id.nav_item_settings);
        aboutItem = navView.findViewById(R.id.nav_item_about);
        becomeDriverItem = navView.findViewById(R.id.nav_item_become_driver);
        newsCounter = navView.findViewById(R.id.news_counter);
        testItem = navView.findViewById(R.id.nav_item_test);
    }

    /**
     * Wired to the logo in setupLayout; the flag check lets a subclass turn the logo tap off.
     */
    private void onLogoClick(View view){
        if (closeDrawerOnItemClick){
            closeDrawer();
        }
    }

    private void closeDrawer() {
        onDrawerOpened();
        if (drawerLayout != null)
            drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Offers the cache-clear dialog only when a VTM key is selected and non-empty and the
     * is_cleanable boolean resource is true. It returns true in every case, which consumes the
     * long press so the ordinary click listener does not fire after it.
     */
    private boolean onAboutLongClick(View view){
        final String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();

        if (vtmKey != null && !vtmKey.isEmpty() && getResources().getBoolean(R.bool.is_cleanable))
            confirmClearCache(vtmKey);

        return true;
    }

    private void openTariffs(){
        AnalyticsManager.getInstance().trackSplashShown();
        TariffsActivity.start(this);
    }

    private void openNews(){
        AnalyticsManager.getInstance().trackTariffChange();
        NewsActivity.start(this, true, -1, -1, false);
    }

    private void openFeedback(){
        FeedbacksActivity.launch(this);
    }

    private void openSettings(){
        SettingsActivity.start(this);
    }

    private void openAbout(){
        AboutActivity.start(this);
    }

    /**
     * Without a stored token the user is sent to sign in; with one, to the profile screen.
     */
    private void openProfile(){
        AnalyticsManager.getInstance().trackSignIn();
        if (!AuthManager.getInstance().hasToken()) {
            AuthActivity.start(this);
        } else {
            UserInfoActivity.start(this);
        }
    }

    private void openOrdersHistory(){
        AnalyticsManager.getInstance().trackSignIn();
        // Passes getOrdersCallback so a subclass can react when the history screen finishes; the
        // base callback does nothing.
        OrdersHistoryActivity.launch(this, false, getOrdersCallback());
    }

    private void openRenviLor(){
        RenviLorActivity.start(this);
    }

    private void openPaymentOptions(){
        AnalyticsManager.getInstance().trackCheckoutStart();
        // The analytics events are sent before the screen starts, so they are recorded even if the
        // launch fails.
        logPaymentOpen();
        PaymentOptionsActivity.start(this);
    }

    private void openFamily(){
        // onFamilyClosed is handed over as the close callback; it does nothing here unless a
        // subclass overrides it.
        FamilyActivity.launch(this, this::onFamilyClosed);
        logFamilyOpen();
    }

    private void openFavorites(){
        AnalyticsManager.getInstance().trackTaxiOrder();
        FavoriteActivity.start(this);
    }

    /**
     * When both the client flag and the referral promotion allow it, the in-app sharing screen
     * opens; otherwise a system share chooser is shown with text built from the app name and the
     * default promo code.
     */
    private void openReferral(){
        if (canShareReferral()) {
            AnalyticsManager.getInstance().trackAddressInput();
            SharingActivity.start(this, SharingActivity.StartMode.MENU, null);
            logInviteWithReferral();
        } else {
            shareReferral(getReferralText());
            logInviteWithoutReferral();
        }
    }

    /**
     * With a single VTM for the selected city, the company screen opens directly; with several,
     * the user first chooses one.
     */
    private void openCompany(){
        AnalyticsManager.getInstance().trackSearchStart();
        if (VtmSelector.getInstance().hasSingleVtmForSelectedCity())
            BradaDexActivity.startWithoutDeparture(this);
        else
            SelectVtmActivity.startSelectVtm(this);
    }

    /**
     * Returns early without a token; with a token, the label shows either the value from
     * getStoredSecret or a fixed title, depending on isNotAuthorized.
     */
    private void setHeaderName() {
        if (!AuthManager.getInstance().hasToken()) {
            return;
        }
        if (AuthManager.getInstance().isNotAuthorized()) {
            String userName = AuthManager.getInstance().getStoredSecret();
            userNameText.setText(userName);
        } else {
            userNameText.setText(R.string.activity_auth_title_after);
        }

    }

    /**
     * Returns without touching the views when the default profile drawable cannot be loaded or
     * there is no navigation header. The views are found before the setup calls below because
     * those calls write to them. This runs from setupDrawer and again on each STATE_SETTLING
     * change, so the header follows the current sign-in and client info each time the drawer
     * starts to move.
     */
    private void setupHeader() {

        final Drawable defaultIcon = BitmapUtils.getDrawable(R.drawable.ic_profile_default);
        final View header = defaultIcon == null || navView == null ? null : navView.getHeaderView(0);
        if (defaultIcon == null || header == null)
            return;

        headerClickable = findViewById(R.id.menu_header_clickable);
        findHeaderViews(header);
        findNavItemViews();

        setupHeaderIcon(header);

        setupProfileEdit(header);

        setupRating(header);

        setupBonus(header);

        if (AuthManager.getInstance().hasToken()){
            setHeaderName();
        }else {
            setupAnonymousUser();
        }

        setupHeaderClick();
    }

    /**
     * Uses profile.jpg from the app files directory when it exists, otherwise the default icon.
     * Glide's disk and memory caches are skipped so a replaced file is read again. The image is
     * scaled to extra_large_margin on both sides and circle-cropped.
     */
    private void setupHeaderIcon(@NonNull final View header){

        final int size = (int) getResources().getDimension(R.dimen.extra_large_margin);
        final ImageView headerIcon = header.findViewById(R.id.menu_header_icon);
        final File imageFile = new File(getFilesDir(), "profile.jpg");
        if (imageFile.exists()) {
            // Padding is cleared so the round photo fills the view; the default icon branch sets
            // padding back, because the same view gets both cases over time.
            headerIcon.setPaddingRelative(0, 0, 0, 0);
            headerIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Glide.with(getApplicationContext())
                    .asBitmap()
                    .load(imageFile)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .override(size, size)
                    .circleCrop()
                    .into(new CustomTarget<Bitmap>() {
                         @Override
                         public void onLoadCleared(@Nullable Drawable placeholder) {
                             // Do nothing
                         }

                         @Override
                         public void onResourceReady(@NonNull Bitmap resource,
                                       @Nullable Transition<? super Bitmap> transition) {
                             showBitmap(resource, transition);
                         }

                         protected void showBitmap(@NonNull Bitmap resource,
                                                   @Nullable Transition<? super Bitmap> transition) {
                             headerIcon.setImageBitmap(resource);
                         }
                     }
                    );

        } else {
            int padding = (int) getResources().getDimension(R.dimen.menu_header_icon_padding);
            headerIcon.setPaddingRelative(padding, padding, padding, padding);
            final Drawable profileIcon = BitmapUtils.getDrawable(R.drawable.ic_profile_default);
            headerIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            headerIcon.setImageDrawable(profileIcon);
        }
    }

    private void setupProfileEdit (@NonNull final View header){

        final ImageView profileEdit = header.findViewById(R.id.profile_edit_icon);
        final Drawable editIcon = BitmapUtils.getDrawable(R.drawable.ic_profile_edit);
        profileEdit.setImageDrawable(editIcon);
    }

    /**
     * The rating is shown only with client info, a token and a rating above 0.01; a client rating
     * of 4.87 is formatted with the HtmlUtils pattern in the current app locale, while 0.0 clears
     * and hides the text.
     */
    private void setupRating (@NonNull final View header){

        final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();

        final TextView ratingText = header.findViewById(R.id.menu_header_user_rating);

        if (clientInfo != null && AuthManager.getInstance().hasToken() && clientInfo.getRating() > 0.01f) {
            double rating = Math.max(0.0, clientInfo.getRating());
            String value = HtmlUtils.ratingFormat(rating);
            ratingText.setText(String.format(LanguageManager.getInstance().getCurrentLocale(),
                    value,
                    rating));
            ratingText.setVisibility(View.VISIBLE);
        } else {
            ratingText.setText(null);
            ratingText.setVisibility(View.GONE);
        }

        Drawable icon = BitmapUtils.getDrawable(R.drawable.ic_star);
        // The star is set whether or not the rating is visible, so it is already in place when the
        // rating later appears.
        ratingText.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
    }

    private void setupAnonymousUser() {
        userNameText.setText(R.string.menu_top_item_user_anon);
        userNameText.setVisibility(View.VISIBLE);
    }

    /**
     * The bonus shows only when the client may view the balance and uses bonuses, and the value is
     * not negative; a bonus of 0 is still shown, and -5 hides it. The text is formatted with the
     * pattern returned by PaymentController.
     */
    private void setupBonus (@NonNull final View header){

        final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        final TextView bonusText = header.findViewById(R.id.menu_header_user_bonus);

        if (clientInfo != null && clientInfo.isTaxophoneCanViewBalance() && clientInfo.useBonus()) {
            double bonus = clientInfo.getBonusValue();
            if (bonus >= 0) {
                String bonusPattern = PaymentController.getInstance().getGatewayKey();
                bonusText.setText(String.format(bonusPattern, bonus));
                bonusText.setVisibility(View.VISIBLE);
            } else {
                bonusText.setVisibility(View.GONE);
            }
        } else {
            bonusText.setVisibility(View.GONE);
        }
    }

    /**
     * Both conditions must hold; when there is no client info, the fallback share path in
     * openReferral is used.
     */
    private boolean canShareReferral() {
        final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        boolean clientCanUse = clientInfo != null && clientInfo.isCanUseReferralCodes();
        boolean promoActive = PromotionFacade.getInstance().isReferralActive();

        return clientCanUse && promoActive;
    }

    /**
     * Requires payment to be available and not blocked; updateMenuVisibility calls this three
     * times per refresh, so each call reads the current state again.
     */
    private boolean isPaymentEnabled() {
        final ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();

        if (!clientInfoManager.isPaymentAvailable())
            return false;

        final PaymentController paymentController = PaymentController.getInstance();
        return paymentController.isNotPaymentBlocked();
    }

    /**
     * Opening and closing are forwarded to the overridable hooks. STATE_SETTLING is the first
     * state reported when the drawer starts to animate, so the content is rebuilt before it
     * becomes visible.
     */
    private void setupDrawerListener(){
        if (drawerLayout != null)
            drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    // Do nothing
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    MenuActivity.this.onDrawerOpened();
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    MenuActivity.this.onDrawerClosed();
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    if (newState == DrawerLayout.STATE_SETTLING) {
                        setupHeader();
                        updateMenuVisibility();
                    }
                }
            });
    }

    /**
     * News for the selected VTM key is loaded on the io scheduler and delivered on the main
     * thread; the emitted list is discarded by handleList and errors go to Logger2.
     */
    private void subscribeData(){

        final String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();

        subscription = NewsManager
                .getInstance()
                .loadNewsFor(vtmKey)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(MenuActivity::handleList , Logger2.getInstance()::logException);
    }

    private static void handleList(List<?> newsItems){
        // Do nothing
    }

    /**
     * Each item that exists gets its icon, text and a click listener; every listener is
     * onMenuItemClick, which tells items apart by view id. An alpha of 255 keeps the icon opaque,
     * and 150 dims it.
     */
    private void setupMenuItems(){

        if (navView != null){
            navView.findViewById(R.id.menu_root).setOnClickListener(this::onMenuItemClick);
        }

        if (ordersHistoryItem != null){
            applyMenuIcon(ordersHistoryItem, R.drawable.icon_history_menu, 255);
            ordersHistoryItem.setText(R.string.activity_orders_history_title_list_view);
            ordersHistoryItem.setOnClickListener(this::onMenuItemClick);
        }

        if (renviLorItem != null){
            applyMenuIcon(renviLorItem, R.drawable.icon_history_menu, 255);
            renviLorItem.setText(R.string.bundles_history_menu_title);
            renviLorItem.setOnClickListener(this::onMenuItemClick);
        }

        if (paymentMethodsItem != null){
            // The payments item gets no icon here because updateMenuVisibility picks its icon and
            // padding depending on promo code support.
            paymentMethodsSubtitle.setText(R.string.menu_payment_item_subtitle);
            paymentMethodsItem.setText(R.string.nav_item_payments_methods);
            paymentMethodsItem.setOnClickListener(this::onMenuItemClick);
        }

        if (familyItem != null){
            applyMenuIcon(familyItem, R.drawable.ic_family, 255);
            familyItem.setText(R.string.nav_item_favorites_family_msg);
            familyItem.setOnClickListener(this::onMenuItemClick);
        }

        if (addressesItem != null){
            applyMenuIcon(addressesItem, R.drawable.icon_favorites, 255);
            addressesItem.setText(R.string.menu_item_favorite_addresses);
            addressesItem.setOnClickListener(this::onMenuItemClick);
        }

        if (myCodeItem != null){
            applyMenuIcon(myCodeItem, R.drawable.icon_referral_code_menu_item, 255);
            myCodeItem.setText(R.string.menu_bottom_invite_friends);
            myCodeItem.setOnClickListener(this::onMenuItemClick);
        }

        if (aboutCompanyItem != null){
            applyTextIcon(aboutCompanyItem, R.drawable.icon_comany_menu_item, 150);
            aboutCompanyItem.setText(R.string.nav_item_about_company);
            // getCompanyName returns null without a selected VTM, which leaves the name label
            // empty.
            aboutCompanyNameItem.setText(getCompanyName());
            aboutCompanyItem.setOnClickListener(this::onMenuItemClick);
        }

        if (tariffsItem != null){
            applyMenuIcon(tariffsItem, R.drawable.icon_tariffs, 255);
            tariffsItem.setText(R.string.menu_item_tariffs);
            tariffsItem.setOnClickListener(this::onMenuItemClick);
        }

        if (newsItem != null){
            applyMenuIcon(newsItem, R.drawable.icon_news_menu, 255);
            // The container, not the label, takes the tap, so onMenuItemClick branches on
            // news_container and then checks that the label is visible.
            newsContainer.setOnClickListener(this::onMenuItemClick);
        }

        if (feedbackItem != null){
            applyMenuIcon(feedbackItem, R.drawable.ic_feedback, 150);
            feedbackItem.setText(R.string.nav_item_feedback);
            feedbackItem.setOnClickListener(this::onMenuItemClick);
        }

        if (settingsItem != null){
            applyMenuIcon(settingsItem, R.drawable.ic_settings, 150);
            settingsItem.setText(R.string.nav_item_settings);
            settingsItem.setOnClickListener(this::onMenuItemClick);
        }

        if (aboutItem != null){
            applyMenuIcon(aboutItem, R.drawable.icon_about, 255);
            aboutItem.setText(R.string.activity_about_company_title);
            aboutItem.setOnClickListener(this::onMenuItemClick);
            // The long press is the only way to reach the cache-clear dialog.
            aboutItem.setOnLongClickListener(this::onAboutLongClick);
        }

        if (testItem != null){
            applyMenuIcon(testItem, R.drawable.ic_test, 150);
            testItem.setText("Debug item");
            testItem.setOnClickListener(this::onMenuItemClick);
        }

        if (becomeDriverItem != null){
            applyMenuIcon(becomeDriverItem, R.drawable.ic_become_driver, 150);
            becomeDriverItem.setText(R.string.nav_item_become_driver);
            becomeDriverItem.setOnClickListener(this::onMenuItemClick);
        }

    }

    /**
     * Bounds are set by hand, so setCompoundDrawables is used instead of the intrinsic-bounds
     * variant. The bounds run from iconMargin to size on both axes; with a size of 24 px and a
     * margin of 4 px, a 20 x 20 px icon is drawn 4 px in. In right-to-left locales the icon goes
     * to the end side. A resource id of 0 or less does nothing.
     */
    private void applyMenuIcon(@NonNull final TextView item, @DrawableRes final int drawableRes, int alpha){

        final int size = (int) getResources().getDimension(R.dimen.menu_item_size);
        final int iconMargin = (int) getResources().getDimension(R.dimen.menu_item_icon_margin);

        if (drawableRes <= 0 || item == null) {
            return;
        }
        final Drawable icon = BitmapUtils.getTintedDrawable(drawableRes, R.color.order_history_header_icon_color);
        if (icon != null) {
            if (alpha < 255)
                icon.setAlpha(alpha);

            icon.setBounds(iconMargin, iconMargin, size, size);

            if (LocaleUtils.isRtl())
                item.setCompoundDrawables(null, null, icon, null);
            else
                item.setCompoundDrawables(icon, null, null, null);
        }
    }

    /**
     * Same placement as applyMenuIcon, but tinted with the text colour and drawn taller: the top
     * is smallest_margin and the bottom is 1.25 times size, so a size of 40 px gives a bottom edge
     * at 50 px. Alpha is applied after the drawable is attached, which still changes the shared
     * drawable instance.
     */
    private void applyTextIcon(@NonNull final TextView item, @DrawableRes final int drawableRes, int alpha){

        final int size = (int) getResources().getDimension(R.dimen.menu_item_size);
        final int iconMargin = (int) getResources().getDimension(R.dimen.menu_item_icon_margin);
        final int smallest = (int) getResources().getDimension(R.dimen.smallest_margin);

        if (item == null) {
            return;
        }

        final Drawable icon = BitmapUtils.getTintedDrawable(drawableRes, R.color.order_history_header_text_color);

        if (icon != null) {
            icon.setBounds(iconMargin, smallest, size, (int)(size * 1.25));

            if (LocaleUtils.isRtl())
                item.setCompoundDrawables(null, null, icon, null);
            else
                item.setCompoundDrawables(icon, null, null, null);

            if (alpha < 255)
                icon.setAlpha(alpha);
        }
    }

    /**
     * Each analytics helper sends an empty Bundle, so only the event name tells the events apart.
     */
    private void logOrdersOpen(){
        final Bundle bundle = new Bundle();

        AnalyticsManager.getInstance().trackCustomEvent("on_menu_orders_history", bundle);
    }

    private void logFamilyOpen(){
        final Bundle bundle = new Bundle();

        AnalyticsManager.getInstance().trackCustomEvent("on_menu_family_open", bundle);
    }

    private void logPaymentOpen(){
        final Bundle bundle = new Bundle();

        AnalyticsManager.getInstance().trackCustomEvent("on_payment_options_opened_from_menu", bundle);
    }

    private void logCompaniesOpen(){
        final Bundle bundle = new Bundle();

        AnalyticsManager.getInstance().trackCustomEvent("on_menu_companies_list", bundle);
    }

    private void logTariffsOpen(){
        final Bundle bundle = new Bundle();

        AnalyticsManager.getInstance().trackCustomEvent("on_menu_tariffs", bundle);
    }

    private void logNewsOpen(){
        final Bundle bundle = new Bundle();

        AnalyticsManager.getInstance().trackCustomEvent("on_menu_news", bundle);
    }

    /**
     * Only signed-in users are logged, although the tap itself is handled either way.
     */
    private void logProfileOpen(){
        if (!AuthManager.getInstance().hasToken()){
            return;
        }
        final Bundle bundle = new Bundle();

        AnalyticsManager.getInstance().trackCustomEvent("on_menu_open_profile", bundle);
    }

    private void logInviteWithReferral(){
        final Bundle bundle = new Bundle();

        AnalyticsManager.getInstance().trackCustomEvent("on_invite_friends_with_referral", bundle);
    }

    private void logInviteWithoutReferral(){
        final Bundle bundle = new Bundle();

        AnalyticsManager.getInstance().trackCustomEvent("on_invite_friends_without_referral", bundle);
    }

    /**
     * Each open action is posted 150 ms later on the main looper, while collapseDrawer runs at
     * once, so the drawer starts closing before the new screen starts. The bundles, family and
     * news items run their action only when their conditions hold. The drawer still collapses when
     * a condition fails or the id matches no branch.
     */
    private void onMenuItemClick(View v){
        if (v == null)
            return;
        int id = v.getId();

        if (id == R.id.menu_header_clickable){
            logProfileOpen();
            new Handler(Looper.getMainLooper()).postDelayed(this::openProfile, 150);
        } else if (id == R.id.nav_item_orders_history){
            logOrdersOpen();
            new Handler(Looper.getMainLooper()).postDelayed(this::openOrdersHistory, 150);
        } else if (id == R.id.nav_item_bundles_history){
            if (canUseJaldaTo()) {
                new Handler(Looper.getMainLooper()).postDelayed(this::openRenviLor, 150);
            }
        } else if (id == R.id.nav_item_payment_methods){
            new Handler(Looper.getMainLooper()).postDelayed(this::openPaymentOptions, 150);
        } else if (id == R.id.nav_item_favorites_family){
            // Uses the same family conditions as updateMenuVisibility, apart from hasEmployees.
            if (isFamilyForSuperUser() && !isCashlessOnly()) {
                new Handler(Looper.getMainLooper()).postDelayed(this::openFamily, 150);
            }
        } else if (id == R.id.nav_item_favorites_addresses){
            new Handler(Looper.getMainLooper()).postDelayed(this::openFavorites, 150);
        } else if (id == R.id.nav_item_my_code){
            new Handler(Looper.getMainLooper()).postDelayed(this::openReferral, 150);
        } else if (id == R.id.nav_item_about_company){
            logCompaniesOpen();
            new Handler(Looper.getMainLooper()).postDelayed(this::openCompany, 150);
        } else if (id == R.id.nav_item_tariffs){
            logTariffsOpen();
            new Handler(Looper.getMainLooper()).postDelayed(this::openTariffs, 150);
        } else if (id == R.id.news_container){
            // Ignores taps on the container while the news label is hidden.
            if (newsItem.getVisibility() == View.VISIBLE) {
                logNewsOpen();
                new Handler(Looper.getMainLooper()).postDelayed(this::openNews, 150);
            }
        } else if (id == R.id.nav_item_feedback){
            new Handler(Looper.getMainLooper()).postDelayed(this::openFeedback, 150);
        } else if (id == R.id.nav_item_settings){
            new Handler(Looper.getMainLooper()).postDelayed(this::openSettings, 150);
        } else if (id == R.id.nav_item_about){
            new Handler(Looper.getMainLooper()).postDelayed(this::openAbout, 150);
        } else if (id == R.id.nav_item_test){
            // The debug item has no action
        } else if (id == R.id.nav_item_become_driver){
            new Handler(Looper.getMainLooper()).postDelayed(this::onBecomeDriver, 150);
        }
        collapseDrawer();

    }

    /**
     * Returns false when no VTM is selected in the group. Otherwise, any one of a non-empty
     * call-centre tab, a non-empty logo title or non-empty chat links is enough to show the
     * feedback item.
     */
    private boolean hasCompanyContacts() {
        final VtmInfo selectedVtm = VtmSelector.getInstance().getSelectedVtmInGroup();
        final String callCenterTab = BradaDexProvider.getInstance().getCallCenterTab(selectedVtm);
        final VtmInfo selectedVtmInGroup = VtmSelector.getInstance().getSelectedVtmInGroup();

        if (selectedVtmInGroup == null)
            return false;

        final ChatsLinks chatsLinks = BradaDexProvider.getInstance().getChatsLinks();
        final String bradaDexLogoTitle = BradaDexProvider.getInstance().getLogoTitle(selectedVtm);

        return !TextUtils.isEmpty(callCenterTab) ||
            !TextUtils.isEmpty(bradaDexLogoTitle) ||
            (chatsLinks !=null && !chatsLinks.isEmpty());
    }

    private String getCompanyName(){
        final VtmInfo selectedVtm = VtmSelector.getInstance().getSelectedVtmInGroup();
        return selectedVtm != null ? selectedVtm.getCompanyName() : null;
    }

    /**
     * Without a token the counter is hidden. A value of 0 hides it, 1 to 99 shows the number, and
     * 100 or more shows "99+". A negative value leaves the visibility as it was.
     */
    private void updateNewsCounter(){
        if (!AuthManager.getInstance().hasToken()){
            newsCounter.setVisibility(View.GONE);
            return;
        }
        final String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        final NewsManager newsManager = NewsManager.getInstance();

        long unreadCount = newsManager.getLastUpdate(vtmKey);

        if (unreadCount == 0){
            newsCounter.setVisibility(View.GONE);
        }else if (unreadCount > 0 && unreadCount < 100){
            newsCounter.setVisibility(View.VISIBLE);
            newsCounter.setText(String.valueOf(unreadCount));
        } else if (unreadCount >= 100){
            newsCounter.setVisibility(View.VISIBLE);
            newsCounter.setText("99+");
        }
        if (newsCounter.getParent() instanceof ConstraintLayout) {
            ConstraintSet set = new ConstraintSet();
            set.clone((ConstraintLayout) newsCounter.getParent());
            // Values above 2 switch the badge to a 2:1 shape, so 5 gets a wide badge and 2 a
            // square one.
            if (unreadCount > 2) {
                set.setDimensionRatio(newsCounter.getId(), "2:1");
            } else {
                set.setDimensionRatio(newsCounter.getId(), "1:1");
            }
            set.applyTo((ConstraintLayout) newsCounter.getParent());
        }
    }

    /**
     * The positive button clears the cache and restarts the app; the negative button has no
     * action.
     */
    private void confirmClearCache(@NonNull final String vtmKey){
        new ConfirmDialog.AlertDialogBuilder(this)
                .setTitle("Attention")
                .setMessage("Do you wanna drop saved cache files and restart app?")
                .setPositiveButton(R.string.app_yes, () -> clearCacheAndRestart(vtmKey))
                .setNegativeButton(R.string.app_no, null)
                .setCancelable(true)
                .show(null);
    }

    /**
     * Both caches are cleared for the key before restartApp, because restartApp ends the process.
     */
    private void clearCacheAndRestart(@NonNull final String vtmKey) {
        CrewTypesCache.getInstance().clear(vtmKey);
        RouteManager.getInstance().clearCache(vtmKey);
        restartApp();
    }

    /**
     * Builds a fresh task from the launcher intent, starts it, then exits the process with status
     * 0. Without a package manager or a launch intent nothing happens, and the app keeps running.
     */
    protected void restartApp() {
        final PackageManager packageManager = getApplicationContext().getPackageManager();
        if (packageManager != null) {
            final Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                Intent restartIntent = Intent.makeRestartActivityTask(intent.getComponent());
                startActivity(restartIntent);
                Runtime.getRuntime().exit(0);
            }
        }
    }

    private void setupHeaderClick(){
        if (headerClickable != null) {
            headerClickable.setEnabled(true);
            headerClickable.setOnClickListener(this::onMenuItemClick);
        }
    }

    /**
     * Recomputes which items are shown and enabled from the current sign-in, active order, client,
     * promotion and news state. It runs after setupHeader on each STATE_SETTLING change and
     * expects every item view to have been found.
     */
    private void updateMenuVisibility(){

        if (navView == null) {
            return;
        }

        final boolean isAuthorized = AuthManager.getInstance().hasToken();
        final boolean hasActiveOrder = OrderProvider.getInstance().hasActiveOrder();

        // With an active order the lock icon appears and the settings item is disabled; the
        // payments item is disabled further down.
        lockIcon.setVisibility(hasActiveOrder ? View.VISIBLE : View.GONE);
        settingsItem.setEnabled(!hasActiveOrder);

        ordersHistoryItem.setVisibility(isAuthorized ? View.VISIBLE : View.GONE);
        addressesItem.setVisibility(isAuthorized ? View.VISIBLE : View.GONE);

        renviLorItem.setVisibility(canUseJaldaTo() ? View.VISIBLE : View.GONE);

        final VtmInfo selectedVtmInGroup = VtmSelector.getInstance().getSelectedVtmInGroup();
        final String tariffTab = BradaDexProvider.getInstance().getTariffTab(selectedVtmInGroup);

        tariffsItem.setVisibility(!TextUtils.isEmpty(tariffTab) ? View.VISIBLE : View.GONE);

        testItem.setVisibility(View.GONE);

        boolean promotionsActive = PromotionFacade.getInstance().isPromoActive();
        boolean hasActions = !PromotionFacade.getInstance().getPromoCodes().isEmpty();
        // Needs an active promotion, at least one promo code and the MAIN_ACTIVITY host all at
        // once.
        becomeDriverItem.setVisibility(promotionsActive && hasActions && hostType == HostType.MAIN_ACTIVITY ? View.VISIBLE : View.GONE);

        final NewsManager newsManager = NewsManager.getInstance();

        // The label follows which kinds of items exist: both kinds give the general title, regular
        // items only give the news title, and action items only give the actions title.
        if (isAuthorized && newsManager.isHasItems()){
            newsItem.setVisibility(View.VISIBLE);

            if (newsManager.isHasActionItems() && newsManager.isHasRegularItems()){
                newsItem.setText(R.string.nav_item_news);
            }else if (newsManager.isHasRegularItems() && !newsManager.isHasActionItems()){
                newsItem.setText(R.string.push_provider_channel_name_news);
            }else if (!newsManager.isHasRegularItems() && newsManager.isHasActionItems()) {
                newsItem.setText(R.string.actions_tab_title);
            }

            updateNewsCounter();
        } else {
            newsItem.setVisibility(View.GONE);
            newsCounter.setVisibility(View.GONE);
        }

        // Same family conditions as the click gate, plus the client must have employees.
        familyItem.setVisibility(isFamilyForSuperUser() && !isCashlessOnly() && hasEmployees() ? View.VISIBLE : View.GONE);
        paymentMethodsItem.setVisibility(isPaymentEnabled() ? View.VISIBLE : View.GONE);
        paymentMethodsSubtitle.setVisibility(isPaymentEnabled() ? View.VISIBLE : View.GONE);
        if (isPaymentEnabled()) {
            paymentMethodsItem.setEnabled(!hasActiveOrder);
            // setPaddingRelative takes start, top, end, bottom, so the current start and end
            // paddings are chosen from left or right by layout direction and only the vertical
            // padding changes. With promo codes, the subtitle is shown with tighter top padding
            // and a dimmed text-style icon; without them, padding is even and the icon is opaque.
            if (PromotionFacade.getInstance().canUsePromoCodes()) {
                paymentMethodsSubtitle.setVisibility(View.VISIBLE);
                paymentMethodsItem.setPaddingRelative(
                        LocaleUtils.isLtr() ? paymentMethodsItem.getPaddingLeft() : paymentMethodsItem.getPaddingRight(),
                        (int) getResources().getDimension(R.dimen.small_margin),
                        LocaleUtils.isLtr() ? paymentMethodsItem.getPaddingRight() : paymentMethodsItem.getPaddingLeft(),
                        (int) getResources().getDimension(R.dimen.medium_margin));
                applyTextIcon(paymentMethodsItem, R.drawable.icon_balance, 150);
            } else {
                paymentMethodsSubtitle.setVisibility(View.GONE);
                paymentMethodsItem.setPaddingRelative(
                        LocaleUtils.isLtr() ? paymentMethodsItem.getPaddingLeft() : paymentMethodsItem.getPaddingRight(),
                        (int) getResources().getDimension(R.dimen.normal_margin),
                        LocaleUtils.isLtr() ? paymentMethodsItem.getPaddingRight() : paymentMethodsItem.getPaddingLeft(),
                        (int) getResources().getDimension(R.dimen.normal_margin));
                applyMenuIcon(paymentMethodsItem, R.drawable.icon_balance, 255);
                // The parent is asked for a new layout after the padding change in this branch.
                paymentMethodsItem.getParent().requestLayout();
            }
        }
        final boolean isBonusAccount = PromotionFacade.getInstance().isBonusRequired();
        myCodeItem.setVisibility(isBonusAccount ? View.VISIBLE : View.GONE);

        if (hostType == HostType.SELECT_CREW_ACTIVITY) {
            headerClickable.setEnabled(false);
        } else if (hostType == HostType.MAIN_ACTIVITY) {
            // On the main screen the header is tappable only while there is no order list.
            headerClickable.setEnabled(!OrderProvider.getInstance().hasOrdersList());
        }

        feedbackItem.setVisibility(hasCompanyContacts() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Disposing before super stops a late news result from reaching a destroyed activity.
        if (subscription != null && !subscription.isDisposed()){
            subscription.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent rebuilds the drawer, header and items against the current state.
        setupDrawer();
    }


    @Keep
    public void lockDrawerMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Keep
    public void unlockDrawerMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * The subclass layout is inflated into content_container with a root given, so it is attached
     * there and the returned view is that container; later lookups search inside it. A drawable
     * named icon_menu is looked up by name, and an id of 0 means it is absent, so the tinted
     * standard icon with padding is used instead.
     */
    private void setupLayout(@LayoutRes final int layout){
        setContentView(R.layout.activity_menu);

        final LayoutInflater inflater = getLayoutInflater();
        View contentLayout = inflater.inflate(layout, findViewById(R.id.content_container));

        final View bradaDexLogoClickable = contentLayout.findViewById(R.id.taxi_company_logo_clickable);
        bradaDexLogo = contentLayout.findViewById(R.id.taxi_company_logo);

        final int iconId = getResources().getIdentifier("icon_menu", "drawable", getPackageName());
        final ImageView bradaDexLogoImage = contentLayout.findViewById(R.id.taxi_company_logo_image);

        if (iconId != 0) {
            // With a custom logo the clickable background is cleared and the image loads without
            // padding at extra_extra_large_margin size, skipping Glide's disk cache.
            bradaDexLogoClickable.setBackgroundResource(0);

            final int size = (int) getResources().getDimension(R.dimen.extra_extra_large_margin);

            bradaDexLogoImage.setPaddingRelative(0, 0, 0, 0);
            Glide.with(this).load(iconId).diskCacheStrategy(DiskCacheStrategy.NONE).override(size, size).into(bradaDexLogoImage);

        } else {
            final int padding = (int) getResources().getDimension(R.dimen.smallest_margin);

            bradaDexLogoImage.setPaddingRelative(padding, padding, padding, padding);
            bradaDexLogoImage.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_menu_standard,
                    R.color.map_buttons_color));
        }

        bradaDexLogoClickable.setOnClickListener(this::onLogoClick);
    }

    /**
     * Order matters: setupDrawer finds views that exist only after setupLayout sets the content
     * view, and the news load starts last.
     */
    protected void initMenu(@LayoutRes final int layout) {

        setupLayout(layout);

        setupDrawer();

        subscribeData();
    }


    /**
     * Shows a chooser for the plain-text share intent; the method is protected, so a subclass can
     * change how the referral text is shared.
     */
    protected void shareReferral(String referralText) {
       startActivity(createShareIntent(referralText));
    }

    private Intent createShareIntent(String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT,text);
        sendIntent.setType("text/plain");

        return Intent.createChooser(sendIntent, getString(R.string.activity_referral_sharing_text_title));
    }

    private void collapseDrawer(){

        if (drawerLayout != null)
            drawerLayout.closeDrawers();
    }

    /**
     * Fills the format resource with the app name and PromotionFacade's default code.
     */
    private String getReferralText() {
        return String.format(getString(R.string.ref_from_menu_item_text),
                getString(R.string.app_name),
                PromotionFacade.getInstance().getDefaultCode());
    }

    /**
     * Expects the first child of the NavigationView to be its NavigationMenuView; the cast fails
     * on any other layout.
     */
    private void disableScrollbar(){
        if (navView != null) {

            NavigationMenuView navigationMenuView = (NavigationMenuView) navView.getChildAt(0);

            if (navigationMenuView != null)
                navigationMenuView.setVerticalScrollBarEnabled(false);
        }
    }

    /**
     * Sets the scrim colour and zero elevation, adds the drawer listener, then fills the header
     * and items only when the navigation view exists.
     */
    private void setupDrawer(){
        drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout != null){
            drawerLayout.setScrimColor(getResources().getColor(R.color.black65));
            drawerLayout.setDrawerElevation(0);
        }
        setupDrawerListener();
        navView = findViewById(R.id.nav_view);
        if (navView != null){
            disableScrollbar();
            setupHeader();
            setupMenuItems();
        }
    }

    /**
     * Hook for subclasses, called by the drawer listener; the base method does nothing.
     */
    protected void onDrawerOpened(){
        // Do nothing
    }

    protected void onDrawerClosed(){
        // Do nothing
    }

    protected boolean isFamilyForSuperUser() {
        final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isFamilyAccountForSuperUser();
    }

    /**
     * True when there is no client info, or when the client uses neither bonuses nor a cashless
     * account and the balance path is closed. For example, with no bonus, no cashless account, the
     * balance enabled and cash denied for the order, the result is true.
     */
    protected boolean isCashlessOnly() {
        final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        final PaymentController paymentController = PaymentController.getInstance();
        return clientInfo == null || (!clientInfo.useBonus()
                && !clientInfo.isUseCashlessAccount()
                && !(paymentController.isBalanceEnabled()
                && !paymentController.isCashDeniedForOrder()));
    }

    protected void onFamilyClosed() {
        // Do nothing
    }

    /**
     * False without client info; this gates both the visibility and the click of the bundles
     * history item.
     */
    protected boolean canUseJaldaTo() {
        final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isCanUseJaldaTo();
    }

    protected boolean hasEmployees() {
        final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.hasEmployees();
    }

    /**
     * The default callback does nothing; subclasses override this to react when the orders history
     * screen finishes.
     */
    protected OrdersHistoryActivity.FinishCallback getOrdersCallback() {
        return () -> noOp();
    }

    protected void onBecomeDriver() {
        // Do nothing
    }

    private static void noOp() {
        // Do nothing
    }

    /**
     * Call before the drawer first settles, because updateMenuVisibility reads the host type to
     * decide the header tap and the become-driver item.
     */
    protected void setHostType(HostType mainActivity) {
        this.hostType = mainActivity;
    }
}
