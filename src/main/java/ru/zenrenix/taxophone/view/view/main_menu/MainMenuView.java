/*
 * Drives the bottom order panel. The panel holds a payment tab, a requirements tab, a comment
 * field, an auction control and a footer button whose label, state and click handler follow the
 * order step. The constructor inflates the layout, disables both tabs and subscribes to crew
 * types, requirements, customization, load flags and client info on the main thread, and most
 * updates end in refreshState(). With a customization loaded, refreshState() recomputes appMode,
 * then rebuilds the tabs, comment field, footer text and handler, and animates the tabs. Callers
 * set the step with setDisplayingType() before refreshState(), and user actions reach the host
 * through Listener.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;

import analytics.AnalyticsManager;

import auth.AuthManager;

import clientinfo.ClientInfoManager;

import app.tracking.CrewTypesCache;

import app.customization.CustomizationCache;

import java.util.Date;
import java.util.List;

import app.location.MapSettings;

import app.logging.Logger2;

import app.map.model.AppMode;
import app.map.model.OrderStep;

import app.order.OrderProvider;

import ru.zenrenix.taxophone.provider.order_provider.internal.OrderState;

import app.orders2.PaymentController;

import requirements.RequirementsRepository;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.routes_provider.models.Stop;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import ru.zenrenix.taxophone.provider.customization_provider.models.Customization;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AuctionAnimUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.view.FooterButtonView;

import app.transport.special.JaldaToService;

import startup.InitialDataLoader;

import ordertime.TimeProvider;
import app.map.model.AddressFocus;
import app.map.model.AddressTarget;
import app.map.model.OrderScreen;
import com.google.android.material.tabs.TabLayout;
import widgets.BaseCrewTypesPager;
import base.BaseView;
import payment.PaymentFlow;
import dialogs.ConfirmDialog;
import app.menu2.MainMenuPanelAnimator;
import routes.RouteManager;
import ui.special_transport.RequirementsCallbacks;
import ui.special_transport.RequirementsListView;
import ui.special_transport.JaldaToMenuView;
import ui.special_transport.JaldaToRequestView;
import ui.special_transport.JaldaToView;
import ui.special_transport.WebMenuView;
import ui.special_transport.WorkTypesListView;
import tellato.VtmSelector;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.view.fragments.StopListFragment;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import sequencing.AnimationSequencer;
import app.map.model.MapLayer;
import state.HeightHolder;
import java.util.Queue;
import java.util.ArrayList;
import java.util.LinkedList;
import app.animation.AnimationGroup;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;

/**
 * Helpers called here without a qualifier and not declared in this class, such as
 * hasBonusPayment(), canUseEmployees(), createIconBitmap(), isEntityClient() and
 * hasSberPayCardSelected(), are inherited through BaseMainMenuButtonView. refreshState() overrides
 * an inherited method.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class MainMenuView extends BaseMainMenuButtonView {

    /**
     * Sits beside the footer button. updateAuctionControlVisibility() slides it in or out, and
     * every refreshState() asks it to update its content, as does refreshFooterPrice() when it is
     * not skipped.
     */
    private AuctionControlView auctionControl;
    /**
     * Splits the footer row between the auction control and the footer button.
     * updateLayoutMargins() puts it at 0.5 when an auction is available and at 0.0 otherwise, and
     * updateAuctionControlVisibility() reads a percent below 0.5 as the control not being in its
     * shown position.
     */
    private Guideline buttonsGuideline;
    /**
     * Host callbacks, set by setListener() after construction, so the enable and disable calls
     * made while the constructor runs reach nobody. Most handlers do nothing while it is null.
     */
    private Listener listener;
    /**
     * Height of the tab row, measured once. 0 means it has not been measured yet, and the first
     * non-zero reading is kept from then on.
     */
    private int buttonsHeight;
    /**
     * One-shot flag from setUseAnimation(). updateViewsVisibility() clears it when it resumes crew
     * selection in fast mode or requests crews in special-transport mode.
     */
    private boolean useAnimation;
    /**
     * Panel height without the tab row, computed once from the whole measured height minus
     * buttonsHeight as it stands at that moment. getWithoutButtonsViewHeight() adds the corner
     * radius to it.
     */
    private int withoutButtonsHeight;
    /**
     * Holds the two tabs. Its inner guideline R.id.guideline, set by updateGuideline(), decides
     * how the row is split between them.
     */
    private ConstraintLayout additionalButtons;
    /**
     * Each tab stacks a plain icon and a tinted version of the same drawable in one place.
     * animateTabs() fades one in and the other out to mark which tab is selected.
     */
    private View paymentOptionsTab;
    private ImageView paymentOptionsIcon;
    private ImageView paymentOptionsIconBackground;
    private TextView paymentTypeText;
    private TextView paymentSubtitle;
    private View requirementsTab;
    private ImageView requirementsIcon;
    private ImageView requirementsIconBackground;
    /**
     * Number of requirements for the selected crew type. updateRequirementsCount() fills it in
     * fast mode only.
     */
    private TextView requirementsCount;
    private TextView requirementsLabel;
    /**
     * Departure time of a pre-order. Most modes keep it INVISIBLE while unused, so the tab layout
     * keeps its space, but special-transport mode makes it GONE.
     */
    private TextView preOrderTime;
    private TextView flightNumberText;
    /**
     * A ConstraintLayout Group shows or hides all of its referenced views together, so each of
     * these switches a whole tab at once.
     */
    private Group paymentOptionsGroup;
    private Group requirementsGroup;
    private Button addTechButton;
    /**
     * Main action of the panel. updateFooterButtonText() sets its label, price and state, and
     * updateFooterButton() sets its click handler.
     */
    private FooterButtonView footerButton;
    /**
     * Its text is copied into OrderProvider on every change by the watcher that
     * setupCommentInput() adds.
     */
    private EditText commentInput;
    private View tabsSeparator;
    private View footerSeparator;

    /**
     * Holds the six subscriptions made by subscribeToData(). resumeDisposables() clears it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /** Payment tab icons, rendered once and kept: Visa bonus, and Mastercard or SberPay bonus. */
    private Bitmap visaBonusBitmap;
    /**
     * Built once from visaBonusBitmap, then handed to the tint helper for the icon background on
     * every refresh that shows this card.
     */
    private Drawable visaBonusDrawable;
    private Bitmap cardBonusBitmap;
    private Drawable cardBonusDrawable;

    /**
     * The step the panel shows. Nearly every update branches on it. It changes only through
     * setDisplayingType(), which the tab and footer handlers also call, and changing it does not
     * refresh the panel by itself.
     */
    private OrderStep displayingType = OrderStep.NOTHING_SELECTED;

    /**
     * Recomputed on each refreshState() by updateJaldaToMode() and updateAppMode(). It
     * stays APP_IN_UNSPECIFIED_MODE until a customization is loaded.
     */
    private AppMode appMode = AppMode.APP_IN_UNSPECIFIED_MODE;

    /**
     * Guards the auction show and hide animations. It is cleared when one starts and set again by
     * onAuctionShown(), onAuctionHidden() or resetAnimation(). blockAnimation() clears it from
     * outside.
     */
    private boolean canAnimate = true;

    /**
     * Builds everything at once: views, listeners, disabled tabs and live subscriptions.
     */
    public MainMenuView(Context context) {
        super(context);

        initViews();
    }

    /**
     * Works only while the JaldaToService destinations flag is on and a listener is set. The step
     * is stored before the host is told, and refreshState() then rebuilds the footer and tabs for
     * that step.
     */
    private void onAddTechButtonClick(View view) {
        if (JaldaToService.getInstance().areDestinationsEnabled() && listener != null) {
            OrderStep step = OrderStep.ADDING_SPECIAL_TRANSPORT;
            setDisplayingType(step);
            listener.onRequest(step);
            refreshState();
        }
    }

    /**
     * Logged from the fast-mode auction footer handler. The Bundle is empty, so only the event
     * name is recorded.
     */
    private void sendAuctionPriceChangeEvent() {
        AnalyticsManager.getInstance().trackCustomEvent("on_auction_myprice_change", new Bundle());
    }

    /**
     * Availability is checked again at tap time because it depends on client info and the selected
     * crew type, both of which can change after the control was shown.
     */
    private void onAuctionControlClick(View view) {
        if (isAuctionAvailable()) {
            if (listener != null) {
                listener.openAuctionControl();
            }
        }
    }

    /**
     * Handler for the crew-type steps of full mode's middle screen. When full mode is on and the
     * cache holds normal or super-group, partner or super-group types, getFullModeClickHandler()
     * picks the next step. Otherwise the crew type list opens again.
     */
    private void onCrewTypeFooterClick(OrderProvider orderProvider, CrewTypesCache crewTypesCache, View view) {
        if (orderProvider.isFullModeEnabled()
                && (crewTypesCache.hasNormalOrSuperGroupTypes() || crewTypesCache.hasPartnerTypes() || crewTypesCache.hasSuperGroups())) {
            getFullModeClickHandler();
        } else if (listener != null) {
            listener.openCrewTypeSelection();
        }
    }

    /**
     * Only the auction step asks the host. Any other step, and a missing listener, counts as
     * ready, and updateFooterButtonText() enables the footer with this value.
     */
    private boolean isAuctionReady() {
        if (listener != null && displayingType == OrderStep.AUCTION) {
            return listener.isAuctionReady();
        }

        return true;
    }

    /**
     * Guards run in order. Without a token the login screen opens and the footer shows progress.
     * Outside the service area the click handler is dropped, so taps do nothing until
     * updateFooterButton() sets one again. A pending flag with an active order resumes that order.
     * Anything else creates the order.
     */
    private void onPaymentFooterClick(OrderProvider orderProvider, View view) {
        if (!AuthManager.getInstance().hasToken()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }

        if (!MapSettings.getInstance().isInServiceArea(false)) {
            footerButton.setClickListener(null);
            return;
        }

        if (orderProvider.isPendingOrderFlag() && orderProvider.hasActiveOrder()) {
            listener.resumeOrder();
            return;
        }

        if (listener != null) {
            // A new GUID is made unless the server's last answer allows sending the order as it
            // is. In that case createOrder() runs with the current GUID.
            if (isRequiredInfoMissing()) {
                orderProvider.generateGuid();
            }
            listener.createOrder();
        }
    }

    private void onCommentFooterClick(View view) {
        if (listener != null) {
            listener.onCommentDone();
        }
    }

    /**
     * The target step is fixed when the listener is built, not when it is tapped. Built while the
     * payment tab is open, it closes the tab; otherwise it opens it. setPaymentOptionsTabEnabled()
     * rebuilds the listener on every refreshAll(). Example: after a tap from NOTHING_SELECTED the
     * step becomes SELECTING_PAYMENT_OPTIONS, so the next tap sends NOTHING_SELECTED.
     */
    private View.OnClickListener createPaymentOptionsClickListener() {
        OrderStep clickTab;

        if (displayingType.equals(OrderStep.SELECTING_PAYMENT_OPTIONS)) {
            clickTab = OrderStep.NOTHING_SELECTED;
        } else {
            clickTab = OrderStep.SELECTING_PAYMENT_OPTIONS;
        }

        return createTabClickListener(clickTab);
    }

    private void onPhoneFooterClick(View view) {
        if (listener != null) {
            listener.onPhoneDone();
        }
    }

    /**
     * The same open-or-close toggle as the payment tab, for SELECTING_REQUIREMENTS.
     */
    private View.OnClickListener createRequirementsClickListener() {
        OrderStep clickTab;

        if (displayingType.equals(OrderStep.SELECTING_REQUIREMENTS)) {
            clickTab = OrderStep.NOTHING_SELECTED;
        } else {
            clickTab = OrderStep.SELECTING_REQUIREMENTS;
        }

        return createTabClickListener(clickTab);
    }

    /**
     * The analytics event is sent only when a listener takes the step.
     */
    private void onAddressFooterClick(View view) {
        if (listener != null) {
            listener.onAddressesDone();
            AnalyticsManager.getInstance().trackAddressesDone();
        }
    }

    /**
     * Fills the payment tab for the current payment type: plain icon, tinted background for the
     * cross-fade, title, subtitle, scale type, title top margin and icon size. The QR, cash and
     * Google Pay types return with their own layout. Card and cashless break into the common tail,
     * which zeroes the title margin and uses the small icon size.
     */
    private void updatePaymentOptionsTab() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        PaymentController paymentController = PaymentController.getInstance();

        // With no allowed payment and no QR, the tab shows a no-payments state. It returns before
        // the subtitle helper, margin and icon size run, so the scale types, margin and size keep
        // their earlier values.
        if (!paymentController.isPaymentAllowed(clientInfo) && !paymentController.getPaymentOptions().useQR()) {
            paymentOptionsIconBackground.setImageDrawable(
                    BitmapUtils.loadTintedDrawable(R.drawable.ic_no_payments, R.color.secondary_accent_color));
            paymentOptionsIcon.setImageDrawable(BitmapUtils.loadDrawable(R.drawable.ic_no_payments));
            paymentTypeText.setText(R.string.no_payments_available_msg);
            paymentSubtitle.setText(null);
            return;
        }

        // The subtitle is filled before the switch because several branches below overwrite or
        // clear it.
        String currentPaymentType = paymentController.getPaymentOptions().getCurrentPaymentType();
        updatePaymentSubtitle(currentPaymentType, clientInfo);

        // getCurrentPaymentType() must not be null, since a switch on a null String throws
        // NullPointerException. An unknown type string returns and leaves the previous icons in
        // place.
        switch (currentPaymentType) {
            // QR shows a bonus or plain QR icon, a fixed title, no subtitle, a micro top margin
            // and the small icon size, and returns before the common tail.
            case "qr": {
                paymentOptionsIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                int iconRes;
                if (hasBonusPayment()) {
                    paymentOptionsIconBackground.setImageDrawable(
                            BitmapUtils.loadTintedDrawable(R.drawable.ic_qr_bonus, R.color.secondary_accent_color));
                    iconRes = R.drawable.ic_qr_bonus;
                } else {
                    paymentOptionsIconBackground.setImageDrawable(
                            BitmapUtils.loadTintedDrawable(R.drawable.ic_qr, R.color.secondary_accent_color));
                    iconRes = R.drawable.ic_qr;
                }
                paymentOptionsIcon.setImageDrawable(BitmapUtils.loadDrawable(iconRes));
                paymentTypeText.setText(R.string.select_payment_options_qr_title);
                paymentSubtitle.setText(null);
                setTopMargin(paymentTypeText, (int) getResources().getDimension(R.dimen.micro_margin));
                setImageLayout(false);
                return;
            }
            // Card picks its icons by card brand and bonus state and its title by selection and
            // client type, then breaks into the common tail.
            case "card": {
                paymentOptionsIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // For a family simple user this is the family card, see getUsedBankCard(). null
                // means no card is in use and leads to the generic bonus-card branch below.
                CardForStorage usedBankCard = getUsedBankCard();
                if (usedBankCard != null) {
                    // With a bonus, brand icons are rendered to a bitmap once and kept in the
                    // fields. Each cached drawable wraps that bitmap for the tinted background, so
                    // later refreshes skip the rendering.
                    if (hasBonusPayment()) {
                        if (usedBankCard.isBrandVisa()) {
                            if (visaBonusBitmap == null) {
                                visaBonusBitmap = createIconBitmap(R.drawable.ic_visa_bonus, false);
                            }
                            paymentOptionsIcon.setImageBitmap(visaBonusBitmap);
                            if (visaBonusDrawable == null) {
                                visaBonusDrawable = new BitmapDrawable(getResources(), visaBonusBitmap);
                            }
                            paymentOptionsIconBackground.setImageDrawable(
                                    BitmapUtils.tintDrawable(visaBonusDrawable, R.color.secondary_accent_color));
                        } else if (usedBankCard.isBrandMasterCard()) {
                            if (cardBonusBitmap == null) {
                                cardBonusBitmap = createIconBitmap(R.drawable.ic_mastercard_bonus, false);
                            }
                            paymentOptionsIcon.setImageBitmap(cardBonusBitmap);
                            if (cardBonusDrawable == null) {
                                cardBonusDrawable = new BitmapDrawable(getResources(), cardBonusBitmap);
                            }
                            paymentOptionsIconBackground.setImageDrawable(
                                    BitmapUtils.tintDrawable(cardBonusDrawable, R.color.secondary_accent_color));
                        } else if (!usedBankCard.isSberPayCard()) {
                            paymentOptionsIcon.setImageDrawable(BitmapUtils.loadDrawable(R.drawable.ic_bank_card_bonus));
                            paymentOptionsIconBackground.setImageDrawable(
                                    BitmapUtils.loadTintedDrawable(R.drawable.ic_bank_card_bonus, R.color.secondary_accent_color));
                        } else {
                            // Reached by an isSberPayCard() card that passes neither brand check.
                            // It centers the logo inside the icon area and drops the title's top
                            // margin.
                            setTopMargin(paymentTypeText, 0);
                            paymentOptionsIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            if (cardBonusBitmap == null) {
                                cardBonusBitmap = createIconBitmap(R.drawable.ic_sberpay_logo_04, true);
                            }
                            paymentOptionsIcon.setImageBitmap(cardBonusBitmap);
                            if (cardBonusDrawable == null) {
                                cardBonusDrawable = new BitmapDrawable(getResources(), cardBonusBitmap);
                            }
                            paymentOptionsIconBackground.setImageDrawable(
                                    BitmapUtils.tintDrawable(cardBonusDrawable, R.color.secondary_accent_color));
                        }
                    } else if (usedBankCard.isBrandVisa()) {
                        paymentOptionsIcon.setImageResource(R.drawable.ic_visa);
                        paymentOptionsIconBackground.setImageDrawable(
                                BitmapUtils.loadTintedDrawable(R.drawable.ic_visa, R.color.secondary_accent_color));
                    } else if (usedBankCard.isBrandMasterCard()) {
                        paymentOptionsIcon.setImageResource(R.drawable.ic_mastercard);
                        paymentOptionsIconBackground.setImageDrawable(
                                BitmapUtils.loadTintedDrawable(R.drawable.ic_mastercard, R.color.secondary_accent_color));
                    } else if (usedBankCard.isSberPayCard()) {
                        // Without a bonus this card's logo fills and crops the icon area instead
                        // of fitting inside it.
                        paymentOptionsIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        paymentOptionsIcon.setImageResource(R.drawable.ic_sberpay_logo_04);
                        Drawable sberPayBackground = BitmapUtils.loadTintedDrawable(R.drawable.ic_sberpay_logo_04,
                                R.color.secondary_accent_color);
                        paymentOptionsIconBackground.setImageDrawable(sberPayBackground);
                        setTopMargin(paymentTypeText, 0);
                    } else {
                        paymentOptionsIcon.setImageDrawable(BitmapUtils.loadDrawable(R.drawable.ic_bank_card));
                        paymentOptionsIconBackground.setImageDrawable(
                                BitmapUtils.loadTintedDrawable(R.drawable.ic_bank_card, R.color.secondary_accent_color));
                    }

                    // Title priority: a selected isSberPayCard() card, then an entity client, then
                    // the individual label. The individual label is replaced by the family label
                    // when the client can use employees, or is a family simple user paying with
                    // the family card. Example: a family simple user with a family card gets the
                    // family label.
                    if (hasSberPayCardSelected()) {
                        paymentTypeText.setText("SberPay");
                    } else if (clientInfo != null && clientInfo.isEntityClientType()) {
                        paymentTypeText.setText(R.string.activity_balance_item_client_type_entity);
                    } else if (!canUseEmployees() && (!isFamilySimpleUser() || !isFamilyCardUsed())) {
                        paymentTypeText.setText(R.string.activity_balance_item_client_type_individual);
                    } else {
                        paymentTypeText.setText(R.string.nav_item_favorites_family_msg);
                    }
                    break;
                }
                hasBonusPayment();
                // With no card in use, the generic bonus-card icon is shown. The title follows the
                // same client rules, without the selected-card check.
                paymentOptionsIcon.setImageDrawable(BitmapUtils.loadDrawable(R.drawable.ic_bank_card_bonus));
                paymentOptionsIconBackground.setImageDrawable(
                        BitmapUtils.loadTintedDrawable(R.drawable.ic_bank_card_bonus, R.color.secondary_accent_color));
                if (clientInfo != null && clientInfo.isEntityClientType()) {
                    paymentTypeText.setText(R.string.activity_balance_item_client_type_entity);
                } else if (!canUseEmployees() && (!isFamilySimpleUser() || !isFamilyCardUsed())) {
                    paymentTypeText.setText(R.string.activity_balance_item_client_type_individual);
                } else {
                    paymentTypeText.setText(R.string.nav_item_favorites_family_msg);
                }
                break;
            }
            // Cash mirrors QR: a bonus or plain cash icon, a fixed title, no subtitle, a micro top
            // margin and the small icon size, then it returns.
            case "cash": {
                paymentOptionsIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                int iconRes;
                if (hasBonusPayment()) {
                    paymentOptionsIconBackground.setImageDrawable(
                            BitmapUtils.loadTintedDrawable(R.drawable.ic_cash_bonus, R.color.secondary_accent_color));
                    iconRes = R.drawable.ic_cash_bonus;
                } else {
                    paymentOptionsIconBackground.setImageDrawable(
                            BitmapUtils.loadTintedDrawable(R.drawable.ic_cash, R.color.secondary_accent_color));
                    iconRes = R.drawable.ic_cash;
                }
                paymentOptionsIcon.setImageDrawable(BitmapUtils.loadDrawable(iconRes));
                paymentTypeText.setText(R.string.statistics_cash_text);
                paymentSubtitle.setText(null);
                setTopMargin(paymentTypeText, (int) getResources().getDimension(R.dimen.micro_margin));
                setImageLayout(false);
                return;
            }
            // Google Pay uses the large icon size and a tinted background built on white, with no
            // title margin, and returns before the common tail.
            case "gPay": {
                paymentOptionsIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                paymentTypeText.setText("Google Pay");
                paymentOptionsIcon.setImageResource(R.drawable.ic_google_pay_mark_800_gray);
                Drawable googlePayBackground = BitmapUtils.loadTintedDrawableWithBackground(
                        R.drawable.ic_google_pay_mark_800_gray, R.color.secondary_accent_color, Color.parseColor("#FFFFFF"));
                paymentOptionsIconBackground.setImageDrawable(googlePayBackground);
                setTopMargin(paymentTypeText, 0);
                setImageLayout(true);
                return;
            }
            // Both cashless types show a business or personal icon, with or without bonus, chosen
            // by isEntityClient() and isIndividualClient(). If neither holds, the icons stay as
            // they were. The subtitle is the client's name, or the individual label when there is
            // no client info.
            case "cashless":
            case "cashless_n_cash": {
                paymentOptionsIcon.setScaleType(ImageView.ScaleType.CENTER);
                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.CENTER);
                if (hasBonusPayment()) {
                    if (isEntityClient()) {
                        paymentOptionsIconBackground.setImageDrawable(BitmapUtils.loadTintedVectorDrawable(
                                R.drawable.ic_acc_business_bonus, R.color.secondary_accent_color));
                        paymentOptionsIcon.setImageDrawable(BitmapUtils.loadDrawable(R.drawable.ic_acc_business_bonus));
                    } else if (isIndividualClient()) {
                        paymentOptionsIconBackground.setImageDrawable(BitmapUtils.loadTintedVectorDrawable(
                                R.drawable.ic_individual_bonus, R.color.secondary_accent_color));
                        paymentOptionsIcon.setImageDrawable(BitmapUtils.loadDrawable(R.drawable.ic_individual_bonus));
                    }
                } else if (isEntityClient()) {
                    paymentOptionsIconBackground.setImageDrawable(BitmapUtils.loadTintedVectorDrawable(
                            R.drawable.ic_acc_business_large, R.color.secondary_accent_color));
                    paymentOptionsIcon.setImageDrawable(BitmapUtils.loadDrawable(R.drawable.ic_acc_business_large));
                } else if (isIndividualClient()) {
                    paymentOptionsIconBackground.setImageDrawable(BitmapUtils.loadTintedVectorDrawable(
                            R.drawable.ic_individual, R.color.secondary_accent_color));
                    paymentOptionsIcon.setImageDrawable(BitmapUtils.loadDrawable(R.drawable.ic_individual));
                }
                if (clientInfo != null) {
                    paymentSubtitle.setText(clientInfo.getName());
                } else {
                    paymentSubtitle.setText(R.string.activity_balance_item_client_type_individual);
                }
                break;
            }
            default:
                return;
        }

        // Common tail, reached only by the card and cashless types.
        setTopMargin(paymentTypeText, 0);
        setImageLayout(false);
    }

    /**
     * Analytics go out only when a listener takes the step.
     */
    private void onPartnerClick(View view) {
        if (listener != null) {
            listener.onPartnerDone();
            AnalyticsManager.getInstance().trackPartnerDone();
        }
    }

    /**
     * Shown only for a pre-order outside the JaldaToService destinations flow, and only with a
     * departure time other than now. When hidden it stays INVISIBLE so the tab keeps its layout.
     * With prior orders enabled, the old text is kept while hidden.
     */
    private void updatePreOrderTime() {
        OrderProvider orderProvider = OrderProvider.getInstance();
        JaldaToService jaldaToService = JaldaToService.getInstance();

        if (orderProvider.isPreOrderEnabled() && !jaldaToService.areDestinationsEnabled()) {
            UncreatedOrder order = orderProvider.getUncreatedOrder();
            if (!order.isDepartureTimeNow()) {
                Date departureTime = order.getDepartureTimeInDateFormat();
                String timeText = TimeProvider.getInstance().formatDate(departureTime, false);
                preOrderTime.setText(timeText);
                preOrderTime.setVisibility(VISIBLE);
            } else {
                if (!orderProvider.isPriorOrderEnabled()) {
                    preOrderTime.setText(null);
                }
                preOrderTime.setVisibility(INVISIBLE);
            }
            return;
        }

        preOrderTime.setText(null);
        preOrderTime.setVisibility(INVISIBLE);
    }

    /**
     * The analytics event is sent even without a listener.
     */
    private void onCodeClick(View view) {
        if (listener != null) {
            listener.onCodeDone();
        }
        sendCodeDoneEvent();
    }

    /**
     * Only fast mode counts requirements for the selected crew type. The count hides while all
     * addresses are edited and when the list is empty, and it keeps its last state when no crew
     * type is selected. refreshAll() runs this after updateViewsVisibility(), so the count's
     * visibility set here wins.
     */
    private void updateRequirementsCount() {
        if (appMode == AppMode.APP_IN_FAST_MODE) {
            CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
            if (selectedCrewType != null) {
                List<?> requirements = RequirementsRepository.getInstance()
                        .getCrewRequirements(selectedCrewType, true, false);
                if (requirements != null && !requirements.isEmpty()) {
                    requirementsCount.setText(String.valueOf(requirements.size()));
                    if (displayingType != OrderStep.EDITING_ALL_ADDRESS) {
                        requirementsCount.setVisibility(VISIBLE);
                    } else {
                        requirementsCount.setVisibility(INVISIBLE);
                    }
                } else {
                    requirementsCount.setVisibility(INVISIBLE);
                    requirementsCount.setText(null);
                }
            }
            requirementsLabel.setText(R.string.requirements_views_list_title);
        } else {
            // Outside fast mode the whole requirements tab and its count are hidden.
            requirementsGroup.setVisibility(INVISIBLE);
            requirementsCount.setVisibility(INVISIBLE);
        }
    }

    /**
     * Analytics go out even without a listener.
     */
    private void onBonusClick(View view) {
        if (listener != null) {
            listener.onBonusDone();
        }
        sendBonusDoneEvent();
    }

    /**
     * Pans the window instead of resizing it when the keyboard opens. This works only when the
     * context is an AppCompatActivity; otherwise nothing changes.
     */
    private void setAdjustPanInputMode() {
        Context context = getContext();
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * Closing the entrance step is reported as a closed step, with no callback of its own.
     */
    private void onEntranceClick(View view) {
        if (listener != null) {
            listener.onStepClosed();
        }
    }

    /**
     * With the payment tab selected, its plain icon shows while the requirements tab shows its
     * tinted background; requirements selected is the reverse. With no tab selected, both plain
     * icons show, both backgrounds hide, both tabs get the selected tab's background animation,
     * and the method returns before the final fade. It runs on every refreshState(), whether or
     * not the step changed.
     */
    private void animateTabs() {
        int colorOnOrange = ContextCompat.getColor(getContext(), R.color.tabs_transparent_layer);
        int colorSelected = ContextCompat.getColor(getContext(), R.color.accent);
        int colorDeselected = ContextCompat.getColor(getContext(), R.color.secondary_accent_color);

        ImageView animatedIconToShow;

        // 16777215 is a fully transparent white
        switch (displayingType) {
            case SELECTING_PAYMENT_OPTIONS:
                ViewAnimUtils.animateBackgroundColor(paymentOptionsTab, colorOnOrange, 16777215);
                ViewAnimUtils.animateBackgroundColor(requirementsTab, 16777215, colorOnOrange);
                ViewAnimUtils.animateTextColor(paymentTypeText, colorDeselected, colorSelected);
                ViewAnimUtils.animateTextColor(paymentSubtitle, colorSelected, colorDeselected);
                ViewAnimUtils.animateTextColor(requirementsLabel, colorSelected, colorDeselected);
                ViewAnimUtils.animateBackgroundColor(requirementsCount, colorSelected, colorDeselected);
                ViewAnimUtils.animateAlpha(paymentOptionsIcon, 1.0F);
                ViewAnimUtils.animateAlpha(paymentOptionsIconBackground, 0.0F);
                ViewAnimUtils.animateAlpha(requirementsIcon, 0.0F);
                animatedIconToShow = requirementsIconBackground;
                break;
            case SELECTING_REQUIREMENTS:
                ViewAnimUtils.animateBackgroundColor(requirementsTab, colorOnOrange, 16777215);
                ViewAnimUtils.animateBackgroundColor(paymentOptionsTab, 16777215, colorOnOrange);
                ViewAnimUtils.animateTextColor(paymentTypeText, colorSelected, colorDeselected);
                ViewAnimUtils.animateTextColor(paymentSubtitle, colorSelected, colorDeselected);
                ViewAnimUtils.animateTextColor(requirementsLabel, colorDeselected, colorSelected);
                ViewAnimUtils.animateBackgroundColor(requirementsCount, colorDeselected, colorSelected);
                ViewAnimUtils.animateAlpha(requirementsIcon, 1.0F);
                ViewAnimUtils.animateAlpha(requirementsIconBackground, 0.0F);
                ViewAnimUtils.animateAlpha(paymentOptionsIcon, 0.0F);
                animatedIconToShow = paymentOptionsIconBackground;
                break;
            default:
                ViewAnimUtils.animateBackgroundColor(requirementsTab, colorOnOrange, 16777215);
                ViewAnimUtils.animateBackgroundColor(paymentOptionsTab, colorOnOrange, 16777215);
                ViewAnimUtils.animateTextColor(paymentTypeText, colorSelected, colorDeselected);
                ViewAnimUtils.animateTextColor(paymentSubtitle, colorSelected, colorDeselected);
                ViewAnimUtils.animateTextColor(requirementsLabel, colorSelected, colorDeselected);
                ViewAnimUtils.animateBackgroundColor(requirementsCount, colorDeselected, colorSelected);
                ViewAnimUtils.animateAlpha(paymentOptionsIcon, 1.0F);
                ViewAnimUtils.animateAlpha(paymentOptionsIconBackground, 0.0F);
                ViewAnimUtils.animateAlpha(requirementsIcon, 1.0F);
                ViewAnimUtils.animateAlpha(requirementsIconBackground, 0.0F);
                return;
        }

        // The unselected tab's tinted background fades in last.
        ViewAnimUtils.animateAlpha(animatedIconToShow, 1.0F);
    }

    /**
     * The auction step in middle-screen mode only tells the listener; the fast-mode variant also
     * logs an analytics event.
     */
    private void onAuctionTabClick(View view) {
        if (listener != null) {
            listener.onAuctionDone();
        }
    }

    /**
     * A null view and a negative margin are ignored. The view's layout params must be
     * MarginLayoutParams, or the cast throws ClassCastException.
     */
    private void setTopMargin(View view, int topMargin) {
        if (view != null && topMargin >= 0) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            layoutParams.topMargin = topMargin;
            view.setLayoutParams(layoutParams);
            view.requestLayout();
        }
    }

    /**
     * Default footer handler of full mode's middle screen. It has the same login and service-area
     * guards as onPaymentFooterClick(). A pending active order is resumed only when there are no
     * super groups. Partner and frame-partner crew groups go straight to their steps with their
     * analytics event; anything else, including no selected crew type, goes to
     * getFullModeClickHandler().
     */
    private void onCrewGroupFooterClick(OrderProvider orderProvider, CrewTypesCache crewTypesCache, View v) {
        if (!AuthManager.getInstance().hasToken()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }

        if (!MapSettings.getInstance().isInServiceArea(false)) {
            footerButton.setClickListener(null);
            return;
        }

        if (orderProvider.isPendingOrderFlag() && orderProvider.hasActiveOrder()
                && !CrewTypesCache.getInstance().hasSuperGroups()) {
            listener.resumeOrder();
            return;
        }

        if (listener != null) {
            CrewType selectedCrewType = crewTypesCache.getSelectedCrewType();

            if (selectedCrewType != null) {
                CrewType.CrewGroupProperties crewGroupProperties = selectedCrewType.getCrewGroupProperties();

                if (crewGroupProperties == CrewType.CrewGroupProperties.PARTNER) {
                    listener.onRequest(OrderStep.PARTNER);
                    AnalyticsManager.getInstance().trackPartnerSelected();
                    return;
                } else if (crewGroupProperties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                    listener.onRequest(OrderStep.FRAME_PARTNER);
                    AnalyticsManager.getInstance().trackFramePartnerSelected();
                    return;
                }
            }

            getFullModeClickHandler();
        }
    }

    /**
     * Taps land on the control's inner clickable view, not on the control itself.
     */
    private void setupAuctionControl() {
        auctionControl.getClickableView().setOnClickListener(this::onAuctionControlClick);
    }

    /**
     * The done editor action triggers the field's done handling so the typed comment is committed.
     */
    private void submitComment() {
        commentInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Chooses the footer's click handler from appMode and the step, after updateFooterButtonText()
     * has set the label, so the two switches must stay in step. Each branch sets one handler and
     * returns. Unspecified mode, and special-transport steps without a case, keep whatever handler
     * was set before.
     */
    private void updateFooterButton() {
        OrderProvider orderProvider = OrderProvider.getInstance();
        CrewTypesCache crewTypesCache = CrewTypesCache.getInstance();
        JaldaToService jaldaToService = JaldaToService.getInstance();

        // Logs the pair as, for example, APP_IN_FAST_MODE -> NOTHING_SELECTED.
        String message = appMode.name() + " -> " + displayingType.name();
        Logger2.getInstance().debug(MainMenuView.class, message);

        updateFooterButtonText();

        switch (appMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN: {
                switch (displayingType) {
                    case SELECTING_CREW_TYPE:
                    case BUS_SELECTED:
                        // The lambdas capture this call's singleton references along with the
                        // view.
                        footerButton.setClickListener(view -> onCrewTypeFooterClick(orderProvider, crewTypesCache, view));
                        return;
                    case SELECTING_PAYMENT_OPTIONS:
                    case SELECTING_REQUIREMENTS:
                    case SELECTING_PRE_ORDER_TIME:
                        footerButton.setClickListener(view -> onPaymentFooterClick(orderProvider, view));
                        return;
                    case ADDING_COMMENT:
                        footerButton.setClickListener(this::onCommentFooterClick);
                        return;
                    case ADDING_PHONE:
                        footerButton.setClickListener(this::onPhoneFooterClick);
                        return;
                    case EDITING_ALL_ADDRESS:
                        footerButton.setClickListener(this::onAddressFooterClick);
                        return;
                    case PARTNER:
                        footerButton.setClickListener(this::onPartnerClick);
                        return;
                    case CODE_INPUT:
                        footerButton.setClickListener(this::onCodeClick);
                        return;
                    case BONUS_SELECT:
                        footerButton.setClickListener(this::onBonusClick);
                        return;
                    case ADDING_ENTRANCE:
                        footerButton.setClickListener(this::onEntranceClick);
                        return;
                    case AUCTION:
                        footerButton.setClickListener(this::onAuctionTabClick);
                        return;
                    default:
                        // Any middle-screen step without its own case uses the crew-group handler.
                        footerButton.setClickListener(view -> onCrewGroupFooterClick(orderProvider, crewTypesCache, view));
                        return;
                }
            }

            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_FAST_MODE: {
                // Ordering is open while the count is below the maximum and either multi-order is
                // on or the count is not exactly 1. Example: with a maximum of 3 and multi-order
                // off, a count of 0 or 2 may order, while a count of 1 gets the my-orders handler.
                // updateFooterButtonText() applies the same test to the label.
                if (orderProvider.getOrdersCount() < orderProvider.getMaxOrdersCount()
                        && (orderProvider.isMultiOrderEnabled() || orderProvider.getOrdersCount() != 1)) {
                    OrderStep step = displayingType;
                    if (step == OrderStep.SELECTING_CREW_TYPE || step == OrderStep.SELECTING_ROUTE) {
                        footerButton.setClickListener(this::onSelectCrewClick);
                        return;
                    }

                    // Inside the service area these steps fall through to the create-order
                    // handler.
                    if (step == OrderStep.SELECTING_PAYMENT_OPTIONS || step == OrderStep.SELECTING_REQUIREMENTS) {
                        if (!MapSettings.getInstance().isInServiceArea(false)) {
                            footerButton.setClickListener(null);
                            return;
                        }
                    } else if (step == OrderStep.ADDING_COMMENT) {
                        footerButton.setClickListener(this::onFastCommentFooterClick);
                        return;
                    } else if (step == OrderStep.ADDING_PHONE) {
                        footerButton.setClickListener(this::onFastPhoneFooterClick);
                        return;
                    } else if (step == OrderStep.EDITING_ALL_ADDRESS) {
                        footerButton.setClickListener(this::onFastAddressFooterClick);
                        return;
                    } else if (step != OrderStep.NOTHING_SELECTED) {
                        if (step == OrderStep.CODE_INPUT) {
                            footerButton.setClickListener(this::onFastCodeFooterClick);
                            return;
                        }
                        if (step == OrderStep.BONUS_SELECT) {
                            footerButton.setClickListener(this::onFastBonusFooterClick);
                            return;
                        }
                        if (step == OrderStep.ADDING_ENTRANCE) {
                            footerButton.setClickListener(this::onFastEntranceFooterClick);
                            return;
                        }
                        if (step == OrderStep.INVOICE_AMOUNT) {
                            footerButton.setClickListener(this::onInvoiceFooterClick);
                            return;
                        }
                        if (step == OrderStep.AUCTION) {
                            footerButton.setClickListener(this::onFastAuctionFooterClick);
                            return;
                        }
                        if (!MapSettings.getInstance().isInServiceArea(false)) {
                            footerButton.setClickListener(null);
                            return;
                        }
                    }

                    footerButton.setClickListener(getCreateOrderClickListener());
                    return;
                }

                // With the order limit reached, the footer opens the order list instead.
                footerButton.setClickListener(this::onMyOrdersClick);
                return;
            }

            case APP_IN_SPECIAL_TRANSPORT_MODE: {
                // Matches steps by OrderStep ordinal, so the enum declaration order must not
                // change. The same ordinals appear in updateViewsVisibility(),
                // enterJaldaToMode() and updateFooterButtonText().
                switch (displayingType.ordinal()) {
                    case 1:
                        footerButton.setClickListener(this::onSpecialSelectCrewTypeClick);
                        return;
                    case 21:
                        footerButton.setClickListener(this::onCancelTransportClick);
                        return;
                    case 0:
                    case 9:
                    case 10:
                        footerButton.setClickListener(view -> onJaldaToRequestClick(jaldaToService, view));
                        return;
                    case 11:
                        footerButton.setClickListener(this::onSpecialCommentClick);
                        return;
                    case 6:
                        footerButton.setClickListener(
                                view -> onAvailableTransportClick(jaldaToService, orderProvider, view));
                        return;
                    case 7:
                        footerButton.setClickListener(
                                view -> onCreateSpecialOrderClick(jaldaToService, orderProvider, view));
                        return;
                    case 8:
                        footerButton.setClickListener(view -> onManualTransportClick(jaldaToService, view));
                        return;
                    case 12:
                        footerButton.setClickListener(view -> onSetNewTimeClick(jaldaToService, view));
                        return;
                    default:
                        return;
                }
            }

            default:
                return;
        }
    }

    /**
     * Posting defers the done action until the current click has finished. The order list opens
     * without waiting for it.
     */
    private void onMyOrdersClick(View view) {
        if (!AuthManager.getInstance().hasToken()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }

        commentInput.post(this::submitComment);

        if (listener != null) {
            listener.openMyOrders();
        }
    }

    /**
     * The touch listener switches the window to pan mode before the keyboard appears. Every text
     * change, including the setText() in updateCommentInput(), is written straight to
     * OrderProvider.
     */
    private void setupCommentInput() {
        commentInput.setOnTouchListener(this::onCommentTouch);
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s holds the whole new text, so the stored comment is replaced rather than
                // appended to.
                OrderProvider.getInstance().setComment(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void onSelectCrewClick(View view) {
        if (listener != null) {
            listener.openCrewTypeSelection();
        }
    }

    /**
     * Every stream is observed on the main thread because its handlers touch views. Error handlers
     * only log, and an RxJava error ends that subscription, so that source stops updating the
     * panel. Each client info emission first disables crew type selection in doOnNext, then
     * reaches onClientInfoUpdated(), which decides it again.
     */
    private void subscribeToData() {
        Disposable crewSubscription = ((Observable<ListCrewTypes>) CrewTypesCache.getInstance().getPrimaryStore())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCrewTypesUpdated, MainMenuView::logCrewTypesError);

        disposables.add(crewSubscription);

        Disposable requirementsSubscription = ((Observable<ListRequirements>) RequirementsRepository.getInstance().getDataSource())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRequirementsUpdated, MainMenuView::logRequirementsError);

        disposables.add(requirementsSubscription);

        Disposable customizationSubscription = CustomizationCache.getInstance()
                .getRepository()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCustomizationUpdated, MainMenuView::logCustomizationError);

        disposables.add(customizationSubscription);

        Disposable profileSubscription = InitialDataLoader.getInstance()
                .getProfileLoadedSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderFlagChanged, MainMenuView::logProfileError);

        disposables.add(profileSubscription);

        Disposable cacheSubscription = InitialDataLoader.getInstance()
                .getCacheLoadedSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentFlagChanged, MainMenuView::logCacheError);

        disposables.add(cacheSubscription);

        // Client info is fetched on the io scheduler and delivered on the main thread.
        Disposable clientInfoSubscription = ClientInfoManager.getInstance().getClientInfoObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::disableCrewTypesSelection)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onClientInfoUpdated, this::onClientInfoError);

        disposables.add(clientInfoSubscription);
    }

    /**
     * Fast-mode twin of onCommentFooterClick().
     */
    private void onFastCommentFooterClick(View view) {
        if (listener != null) {
            listener.onCommentDone();
        }
    }

    /**
     * These first listeners do not last. initViews() disables both tabs right after, which sets
     * their listeners to null until refreshAll() enables the tabs.
     */
    private void setupTabClickListeners() {
        paymentOptionsTab.setOnClickListener(createPaymentOptionsClickListener());
        requirementsTab.setOnClickListener(createRequirementsClickListener());
    }

    /**
     * Fast-mode twin of onPhoneFooterClick().
     */
    private void onFastPhoneFooterClick(View view) {
        if (listener != null) {
            listener.onPhoneDone();
        }
    }

    /**
     * Fast-mode twin of onAddressFooterClick(), with analytics only when a listener is set.
     */
    private void onFastAddressFooterClick(View view) {
        if (listener != null) {
            listener.onAddressesDone();
            AnalyticsManager.getInstance().trackAddressesDone();
        }
    }

    /**
     * The tab shows only while payments are not blocked and the destinations flag is off.
     * INVISIBLE keeps the row's layout.
     */
    private void updatePaymentOptionsVisibility() {
        int visibility;
        if (isPaymentOptionsVisible()) {
            visibility = VISIBLE;
        } else {
            visibility = INVISIBLE;
        }
        paymentOptionsGroup.setVisibility(visibility);
        paymentSubtitle.setVisibility(visibility);
    }

    /**
     * At most one animation runs at a time. An available auction is shown only while the guideline
     * is below 0.5, the split updateLayoutMargins() uses for an available auction. An unavailable
     * one is hidden only if it is visible. Example: with the guideline at 0.0 and an auction
     * allowed, the show starts and canAnimate stays false until onAuctionShown().
     */
    private void updateAuctionControlVisibility() {
        if (canAnimate) {
            if (isAuctionAvailable()) {
                if (AuctionAnimUtils.getGuidePercent(buttonsGuideline) < 0.5F) {
                    canAnimate = false;
                    AuctionAnimUtils.showAuctionControl(footerButton, auctionControl, buttonsGuideline, this::onAuctionShown);
                }
            } else if (auctionControl.getVisibility() == VISIBLE) {
                canAnimate = false;
                AuctionAnimUtils.hideAuctionControl(footerButton, auctionControl, buttonsGuideline, this::onAuctionHidden);
            }
        }
    }

    /**
     * Fast-mode twin of onCodeClick(): analytics go out even without a listener.
     */
    private void onFastCodeFooterClick(View view) {
        if (listener != null) {
            listener.onCodeDone();
        }
        sendCodeDoneEvent();
    }

    /**
     * Fast-mode twin of onBonusClick(): analytics go out even without a listener.
     */
    private void onFastBonusFooterClick(View view) {
        if (listener != null) {
            listener.onBonusDone();
        }
        sendBonusDoneEvent();
    }

    /**
     * getHeight() is 0 before the first layout, so the larger of it and the measured height is
     * taken. Example: a panel of 400 px and a tab row of 120 px give 280 px for
     * withoutButtonsHeight.
     */
    private void measureButtonsHeights() {
        if (buttonsHeight == 0) {
            buttonsHeight = Math.max(additionalButtons.getHeight(), additionalButtons.getMeasuredHeight());
        }

        if (withoutButtonsHeight == 0) {
            withoutButtonsHeight = ViewAnimUtils.measureHeight(this) - buttonsHeight;
        }
    }

    /**
     * Fast-mode twin of onEntranceClick().
     */
    private void onFastEntranceFooterClick(View view) {
        if (listener != null) {
            listener.onStepClosed();
        }
    }

    /**
     * True unless the server has answered a creation attempt and allows sending the order as it is.
     */
    private boolean isRequiredInfoMissing() {
        OrderState check = OrderProvider.getInstance().getOrderDialog();
        return check.isEmpty() || !check.canRedirect();
    }

    /**
     * Reports the invoice amount step as done.
     */
    private void onInvoiceFooterClick(View view) {
        if (listener != null) {
            listener.onInvoiceAmountDone();
        }
    }

    /**
     * Visibility follows isCommentAllowed(). The cursor goes to the end of the stored comment, so
     * getComment() must not return null.
     */
    private void updateCommentInput() {
        int commentVisibility = OrderProvider.getInstance().isCommentAllowed() ? VISIBLE : INVISIBLE;
        commentInput.setVisibility(commentVisibility);
        commentInput.setHint(R.string.finish_order_comment_hint);
        commentInput.setText(OrderProvider.getInstance().getComment());
        commentInput.setSelection(OrderProvider.getInstance().getComment().length());
    }

    /**
     * Sets what the tab row shows for appMode and the step, after measuring heights. The full
     * middle screen shows only the payment tab, final and unspecified screens hide both tabs, and
     * fast mode shows each tab by its own rule. Editing all addresses hides the tabs' content
     * through hideTabs(), and in final and unspecified screens that call also makes the row
     * visible.
     */
    private void updateViewsVisibility() {
        measureButtonsHeights();

        switch (appMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                if (displayingType != OrderStep.EDITING_ALL_ADDRESS) {
                    // The row is GONE here, so its space collapses, while the tab views inside are
                    // only made INVISIBLE.
                    additionalButtons.setVisibility(GONE);
                    updatePaymentOptionsVisibility();
                    requirementsGroup.setVisibility(INVISIBLE);
                    requirementsCount.setVisibility(INVISIBLE);
                    addTechButton.setVisibility(GONE);
                    preOrderTime.setVisibility(VISIBLE);
                    tabsSeparator.setVisibility(VISIBLE);
                    return;
                }
                break;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_UNSPECIFIED_MODE:
                if (displayingType != OrderStep.EDITING_ALL_ADDRESS) {
                    additionalButtons.setVisibility(GONE);
                    paymentOptionsGroup.setVisibility(INVISIBLE);
                    paymentSubtitle.setVisibility(INVISIBLE);
                    requirementsGroup.setVisibility(INVISIBLE);
                    requirementsCount.setVisibility(INVISIBLE);
                    addTechButton.setVisibility(GONE);
                    preOrderTime.setVisibility(VISIBLE);
                    tabsSeparator.setVisibility(VISIBLE);
                    footerSeparator.setVisibility(VISIBLE);
                    return;
                }
                hideTabs(true);
                return;
            case APP_IN_FAST_MODE: {
                OrderStep step = displayingType;
                if (step != OrderStep.EDITING_ALL_ADDRESS && step != OrderStep.SELECTING_CREW_TYPE) {
                    updatePaymentOptionsVisibility();
                    // With crew selection on, useAnimation is used up to resume crew selection
                    // unless the crew step is already showing. Without crew selection the flag
                    // only requests crews, and when the flag is clear the tab row collapses.
                    if (OrderProvider.getInstance().isCrewSelectionEnabled()) {
                        if (useAnimation && displayingType != OrderStep.SELECTING_CREW) {
                            useAnimation = false;
                            checkResumeCrewSelection();
                        }
                    } else if (useAnimation) {
                        requestCrewsIfNeeded();
                    } else {
                        additionalButtons.setVisibility(GONE);
                    }
                    if (isRequirementsVisible()) {
                        requirementsGroup.setVisibility(VISIBLE);
                    } else {
                        requirementsGroup.setVisibility(INVISIBLE);
                    }
                    // refreshAll() runs updateRequirementsCount() next, which has the last word on
                    // the count's visibility.
                    requirementsCount.setVisibility(VISIBLE);
                    addTechButton.setVisibility(GONE);
                    preOrderTime.setVisibility(VISIBLE);
                    tabsSeparator.setVisibility(VISIBLE);
                    return;
                }
                break;
            }
            // In special-transport mode the pre-order time collapses with GONE. The steps are
            // matched by ordinal, as in updateFooterButton().
            case APP_IN_SPECIAL_TRANSPORT_MODE: {
                preOrderTime.setVisibility(GONE);
                switch (displayingType.ordinal()) {
                    case 0:
                    case 1:
                        if (useAnimation) {
                            useAnimation = false;
                            requestCrewsIfNeeded();
                        } else {
                            additionalButtons.setVisibility(GONE);
                        }
                        paymentOptionsGroup.setVisibility(GONE);
                        paymentSubtitle.setVisibility(GONE);
                        requirementsGroup.setVisibility(GONE);
                        addTechButton.setVisibility(GONE);
                        tabsSeparator.setVisibility(VISIBLE);
                        footerSeparator.setVisibility(VISIBLE);
                        break;
                    case 6:
                        // Ordinal 6 hides the tab contents but leaves the row and the comment
                        // field alone.
                        paymentOptionsGroup.setVisibility(INVISIBLE);
                        paymentSubtitle.setVisibility(INVISIBLE);
                        requirementsGroup.setVisibility(INVISIBLE);
                        requirementsCount.setVisibility(INVISIBLE);
                        addTechButton.setVisibility(GONE);
                        tabsSeparator.setVisibility(VISIBLE);
                        footerSeparator.setVisibility(VISIBLE);
                        break;
                    case 7:
                        paymentOptionsGroup.setVisibility(INVISIBLE);
                        paymentSubtitle.setVisibility(INVISIBLE);
                        requirementsGroup.setVisibility(INVISIBLE);
                        requirementsCount.setVisibility(INVISIBLE);
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                        paymentOptionsGroup.setVisibility(INVISIBLE);
                        paymentSubtitle.setVisibility(INVISIBLE);
                        requirementsGroup.setVisibility(INVISIBLE);
                        requirementsCount.setVisibility(INVISIBLE);
                        addTechButton.setVisibility(GONE);
                        tabsSeparator.setVisibility(VISIBLE);
                        break;
                    default:
                        break;
                }
                // Any special-transport step uses up useAnimation by requesting crews. Ordinals 0
                // and 1 have already done so above, so this does not repeat for them.
                if (useAnimation) {
                    useAnimation = false;
                    requestCrewsIfNeeded();
                }
                return;
            }
            default:
                return;
        }

        // Reached by the middle screen and fast mode while addresses are edited, and by fast mode
        // on the crew type step. The tabs' content hides, but the row's own visibility is kept.
        hideTabs(false);
    }

    /**
     * Also logs the auction price change event, even without a listener.
     */
    private void onFastAuctionFooterClick(View view) {
        if (listener != null) {
            listener.onAuctionDone();
        }
        sendAuctionPriceChangeEvent();
    }

    /**
     * Without a listener the invoice counts as ready and the footer is not blocked.
     */
    private boolean isInvoiceReady() {
        if (listener != null) {
            return listener.isInvoiceReady();
        }

        return true;
    }

    /**
     * Crews are requested only in fast mode and only with a listener.
     */
    private void requestCrewsIfNeeded() {
        OrderProvider orderProvider = OrderProvider.getInstance();
        if (listener != null && orderProvider.isFastMode()) {
            listener.requestCrews();
        }
    }

    /**
     * The special-transport crew step reopens crew type selection.
     */
    private void onSpecialSelectCrewTypeClick(View view) {
        if (listener != null) {
            listener.openCrewTypeSelection();
        }
    }

    /**
     * Moves the split between the two tabs by cloning the row's constraints, changing
     * R.id.guideline and applying them back. 0.5 shares the row. Fast mode uses 1.0 when only the
     * payment tab shows and 0.0 when only requirements show, and keeps the current split when
     * neither shows.
     */
    private void updateGuideline() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(additionalButtons);
        boolean paymentOptionsDisabled = !PaymentController.getInstance().isNotPaymentBlocked();

        switch (appMode) {
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                // -1 is ConstraintLayout's value for no percent, which leaves the guideline to its
                // begin or end offset.
                constraintSet.setGuidelinePercent(R.id.guideline, -1.0F);
                break;
            case APP_IN_FAST_MODE:
                if (isPaymentOptionsVisible() && isRequirementsVisible()) {
                    constraintSet.setGuidelinePercent(R.id.guideline, 0.5F);
                } else if (isPaymentOptionsVisible()) {
                    constraintSet.setGuidelinePercent(R.id.guideline, 1.0F);
                } else if (isRequirementsVisible()) {
                    constraintSet.setGuidelinePercent(R.id.guideline, 0.0F);
                }
                break;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                if (displayingType == OrderStep.SELECTING_SPECIAL_TRANSPORT_REQUEST) {
                    constraintSet.setGuidelinePercent(R.id.guideline, -1.0F);
                }
                break;
            // Middle and unspecified screens move the split to 0.0 while payments are blocked and
            // share the row otherwise.
            default:
                if (paymentOptionsDisabled) {
                    constraintSet.setGuidelinePercent(R.id.guideline, 0.0F);
                } else {
                    constraintSet.setGuidelinePercent(R.id.guideline, 0.5F);
                }
                break;
        }

        // requestLayout() makes the new split take effect on the next layout pass.
        constraintSet.applyTo(additionalButtons);
        additionalButtons.requestLayout();
    }

    /**
     * Special-transport mode needs both the destinations flag and the service enabled. Otherwise
     * the destinations flag is switched off in the service and a normal mode is picked, so a
     * disabled service also clears that flag.
     */
    private void updateJaldaToMode() {
        JaldaToService jaldaToService = JaldaToService.getInstance();
        if (jaldaToService.areDestinationsEnabled() && jaldaToService.isEnabled()) {
            jaldaToService.setDestinationsEnabled(true);
            enterJaldaToMode();
        } else {
            jaldaToService.setDestinationsEnabled(false);
            updateAppMode();
        }
    }

    /**
     * The step is stored even without a listener, which then never hears of it.
     */
    private void onJaldaToRequestClick(JaldaToService jaldaToService, View view) {
        if (!AuthManager.getInstance().hasToken()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }

        // The next-button event is logged before the step changes.
        if (jaldaToService.areDestinationsEnabled()) {
            sendNextButtonEvent();
            OrderStep step = OrderStep.SELECTING_SPECIAL_TRANSPORT_REQUEST;
            setDisplayingType(step);
            if (listener != null) {
                listener.onRequest(step);
            }
        }
    }

    /**
     * Crew type selection is enabled only for a valid cache holding at least one type. A null list
     * disables it.
     */
    private void updateCrewTypesSelection(ListCrewTypes listCrewTypes) {
        boolean cachedDataValid = CacheableData.isCachedDataValid(listCrewTypes);
        boolean hasCrewTypes = listCrewTypes != null && listCrewTypes.getCrewTypes() != null
                && listCrewTypes.getCrewTypes().size() > 0;
        setCrewTypesSelectionEnabled(cachedDataValid && hasCrewTypes);
    }

    /**
     * Only a logged-in user can finish the special-transport comment step.
     */
    private void onSpecialCommentClick(View view) {
        if (!AuthManager.getInstance().hasToken()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }

        if (listener != null) {
            listener.onCommentDone();
        }
    }

    /**
     * Decides the comment field. It is GONE in the middle, fast and unspecified screens, and in
     * the final screen while addresses are edited. Otherwise the final screen refreshes it through
     * updateCommentInput(). Special-transport mode hides it for the listed steps and leaves it
     * alone for others.
     */
    private void updateFooterVisibility() {
        switch (appMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
            case APP_IN_FAST_MODE:
            case APP_IN_UNSPECIFIED_MODE:
                break;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                if (displayingType != OrderStep.EDITING_ALL_ADDRESS) {
                    updateCommentInput();
                    return;
                }
                break;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                switch (displayingType) {
                    case NOTHING_SELECTED:
                    case SELECTING_WORK_TYPE:
                    case SELECTING_WORK_ATTRS:
                    case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                    case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                    case ADDING_SPECIAL_TRANSPORT:
                        commentInput.setVisibility(GONE);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }

        commentInput.setVisibility(GONE);
    }

    /**
     * Needs a valid request from the host. When the bundle forbids manual selection and has no
     * transport items, there is nothing to choose, so the special order is created at once under a
     * fresh GUID. Otherwise, including when there is no bundle, the panel moves to choosing
     * available transport.
     */
    private void onAvailableTransportClick(JaldaToService jaldaToService,
                                           OrderProvider orderProvider, View v) {
        if (!AuthManager.getInstance().hasToken()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }

        if (listener != null && listener.isJaldaToRequestValid()
                && jaldaToService.areDestinationsEnabled()) {
            CarsForOrderBundle carsForBundle = JaldaToService.getInstance().getCarsForBundle();
            if (carsForBundle != null) {
                if (!carsForBundle.isCanUseManualSelectMode() && carsForBundle.getTransportItems().isEmpty()) {
                    footerButton.setInProgress(true);
                    orderProvider.generateGuid();
                    listener.createSpecialOrder();
                    return;
                }
                sendNextButtonEvent();
                setDisplayingType(OrderStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                if (listener == null) {
                    return;
                }
                listener.onRequest(OrderStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            } else {
                sendNextButtonEvent();
                setDisplayingType(OrderStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                if (listener == null) {
                    return;
                }
                listener.onRequest(OrderStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            }
        }
    }

    /**
     * Each error logger only records the exception, because the subscription it belongs to has
     * already ended.
     */
    private static void logCustomizationError(Throwable e) {
        Logger2.getInstance().logException(e);
    }

    /**
     * Fills the payment subtitle, and for cashless types the title, from the client type and
     * payment type. The subtitle is cleared first. Every client-info branch returns, so the final
     * hide runs only when there is no client info.
     */
    private void updatePaymentSubtitle(String paymentType, ClientInfo clientInfo) {
        paymentSubtitle.setText(null);

        if (clientInfo != null) {
            CardForStorage usedBankCard = getUsedBankCard();
            // getClientType() must not be null, since a switch on a null enum throws
            // NullPointerException. Client types other than the two cases keep the cleared
            // subtitle with its visibility unchanged.
            switch (clientInfo.getClientType()) {
                case INDIVIDUAL: {
                    switch (paymentType) {
                        case "card":
                            if (usedBankCard != null) {
                                // Compact mode, used while the requirements tab shares the row,
                                // sets the short card number and leaves visibility alone. Outside
                                // compact mode the visibility follows the text.
                                if (isCompactSubtitle()) {
                                    if (usedBankCard.isSberPayCard()) {
                                        paymentSubtitle.setText(null);
                                        return;
                                    }
                                    paymentSubtitle.setText(usedBankCard.getTruncatedNumber());
                                    return;
                                }
                                if (usedBankCard.isSberPayCard()) {
                                    paymentSubtitle.setText(null);
                                    paymentSubtitle.setVisibility(INVISIBLE);
                                    return;
                                }
                                paymentSubtitle.setText(usedBankCard.getTruncatedNumber());
                                paymentSubtitle.setVisibility(VISIBLE);
                            }
                            return;
                        case "cashless":
                        case "cashless_n_cash":
                            // Cashless for an individual is labelled only outside the final screen
                            // and the destinations flow, and while payments are unblocked. Clients
                            // with employees or a family account get the family label, and it goes
                            // into the title through setCacheLessPaymentOptionSubtitle().
                            if (!appMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN)
                                    && !JaldaToService.getInstance().areDestinationsEnabled()
                                    && PaymentController.getInstance().isNotPaymentBlocked()) {
                                paymentSubtitle.setVisibility(VISIBLE);
                                if (!clientInfo.hasEmployees() && !clientInfo.isFamilyAccountForSimpleUser()) {
                                    setCacheLessPaymentOptionSubtitle(
                                            getContext().getString(R.string.activity_balance_item_client_type_individual));
                                    return;
                                }
                                setCacheLessPaymentOptionSubtitle(
                                        getContext().getString(R.string.nav_item_favorites_family_msg));
                            }
                            return;
                        default:
                            return;
                    }
                }
                // An entity client gets the card number or the entity label under the same screen
                // and destinations conditions, but without the payment-block check.
                case ENTITY:
                    if (!appMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN)
                            && !JaldaToService.getInstance().areDestinationsEnabled()) {
                        switch (paymentType) {
                            case "card":
                                if (usedBankCard != null) {
                                    if (usedBankCard.isSberPayCard()) {
                                        paymentSubtitle.setText(null);
                                        return;
                                    }
                                    paymentSubtitle.setText(usedBankCard.getTruncatedNumber());
                                }
                                return;
                            case "cashless":
                            case "cashless_n_cash":
                                setCacheLessPaymentOptionSubtitle(
                                        getContext().getString(R.string.activity_balance_item_client_type_entity));
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                default:
                    return;
            }
        }

        paymentSubtitle.setVisibility(INVISIBLE);
    }

    /**
     * Progress is shown before creation, even when no listener will create the order.
     */
    private void onCreateSpecialOrderClick(JaldaToService jaldaToService,
                                           OrderProvider orderProvider, View view) {
        if (!AuthManager.getInstance().hasToken()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }

        if (jaldaToService.areDestinationsEnabled()) {
            footerButton.setInProgress(true);
            if (listener != null) {
                orderProvider.generateGuid();
                listener.createSpecialOrder();
            }
        }
    }

    /**
     * Payment options need a valid customization cache plus both the profile and the cache loaded.
     */
    private boolean isPaymentOptionsAvailable(Customization customization, boolean profileLoaded, boolean cacheLoaded) {
        return CacheableData.isCachedDataValid(customization) && profileLoaded && cacheLoaded;
    }

    /**
     * Item selection is switched on in the service before the host is told, and
     * onManualTransportSelect() comes before onRequest().
     */
    private void onManualTransportClick(JaldaToService jaldaToService, View view) {
        if (!AuthManager.getInstance().hasToken()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }

        if (jaldaToService.areDestinationsEnabled()) {
            OrderStep step = OrderStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
            setDisplayingType(step);
            if (listener != null) {
                jaldaToService.setItemSelectionActive(true);
                listener.onManualTransportSelect();
                listener.onRequest(step);
            }
        }
    }

    /**
     * Decides whether the requirements tab is enabled. All three caches must be valid; after that,
     * any one of requirements present, a pre-order, a non-empty comment or comments allowed is
     * enough. Example: valid caches with no requirements, no pre-order, an empty comment and
     * comments not allowed give false.
     */
    private boolean isOrderAvailable(
            ListRequirements listRequirements,
            ListCrewTypes listCrewTypes,
            Customization customization) {

        boolean available = false;
        boolean crewTypesCacheValid = CacheableData.isCachedDataValid(listCrewTypes);
        boolean requirementsCacheValid = CacheableData.isCachedDataValid(listRequirements);
        boolean customizationCacheValid = CacheableData.isCachedDataValid(customization);

        boolean hasAnyRequirement = RequirementsRepository.getInstance().hasRequirements();
        boolean isPreOrder = OrderProvider.getInstance().isPreOrderEnabled();
        boolean hasComment = !TextUtils.isEmpty(OrderProvider.getInstance().getComment());
        boolean hasNotNeededCommentMode = OrderProvider.getInstance().isCommentAllowed();

        if (crewTypesCacheValid && requirementsCacheValid && customizationCacheValid) {
            available = hasAnyRequirement || isPreOrder || hasComment || hasNotNeededCommentMode;
        }

        return available;
    }

    /**
     * The host is told a new time was asked for before it receives the step.
     */
    private void onSetNewTimeClick(JaldaToService jaldaToService, View view) {
        if (!AuthManager.getInstance().hasToken()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }

        if (jaldaToService.areDestinationsEnabled()) {
            OrderStep step = OrderStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
            setDisplayingType(step);
            if (listener != null) {
                listener.onSetNewTimeRequested();
                listener.onRequest(step);
            }
        }
    }

    /**
     * Refreshes the panel's parts in an order that matters. Visibility comes before the payment
     * content and requirements count, so their own visibility settings win. Tab enablement
     * follows, and it also rebuilds the toggle listeners for the current step. The split comes
     * last because it reads the same visibility rules.
     */
    private void refreshAll() {
        updateAuctionControlVisibility();
        updateViewsVisibility();
        updatePaymentOptionsTab();
        updateRequirementsCount();
        updatePreOrderTime();

        ListCrewTypes listCrewTypes = CrewTypesCache.getInstance().getCachedCrewTypes();
        updateCrewTypesSelection(listCrewTypes);
        ListRequirements listRequirements = RequirementsRepository.getInstance().getListRequirements();
        Customization customization = CustomizationCache.getInstance().getCustomization();

        boolean paymentOptionsAvailable = isPaymentOptionsAvailable(customization,
                InitialDataLoader.getInstance().isProfileLoaded(), InitialDataLoader.getInstance().isCacheLoaded());
        setPaymentOptionsTabEnabled(paymentOptionsAvailable);
        boolean requirementsAvailable = isOrderAvailable(listRequirements, listCrewTypes, customization);
        setRequirementsTabEnabled(requirementsAvailable);

        // The host's pager is enabled only when both tabs are available.
        if (listener != null) {
            listener.setPagerState(paymentOptionsAvailable && requirementsAvailable);
        }

        updateGuideline();
    }

    /**
     * Resets the step even without a listener.
     */
    private void onCancelTransportClick(View view) {
        setDisplayingType(OrderStep.NOTHING_SELECTED);
        if (listener != null) {
            listener.onStepClosed();
        }
    }

    /**
     * Returning false leaves the touch unconsumed, so the field still takes focus and places the
     * cursor.
     */
    private boolean onCommentTouch(View view, MotionEvent event) {
        setAdjustPanInputMode();
        return false;
    }

    /**
     * Each call returns a fresh method reference to onCreateOrderClick().
     */
    private View.OnClickListener getCreateOrderClickListener() {
        return this::onCreateOrderClick;
    }

    /**
     * Picks the next full-mode step. A selected type that is in a super group and is a partner
     * type goes to PARTNER, or to FRAME_PARTNER for any other group property, and does nothing
     * without one. Otherwise, a crew or route step with a crew outside super groups reopens crew
     * selection. After that, requirements come first if the crew has any, then payment options if
     * payments are unblocked, and finally pre-order time or direct creation.
     */
    private void getFullModeClickHandler() {
        CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
        if (selectedCrewType != null && selectedCrewType.isInSuperGroup() && selectedCrewType.isPartnerType()) {
            CrewType.CrewGroupProperties crewGroupProperties = selectedCrewType.getCrewGroupProperties();
            if (crewGroupProperties == null) {
                return;
            }
            listener.onRequest(crewGroupProperties == CrewType.CrewGroupProperties.PARTNER
                    ? OrderStep.PARTNER : OrderStep.FRAME_PARTNER);
        } else {
            OrderStep step = displayingType;
            if ((step == OrderStep.SELECTING_CREW_TYPE || step == OrderStep.SELECTING_ROUTE) && selectedCrewType != null
                    && !selectedCrewType.isInSuperGroup()) {
                if (listener != null) {
                    listener.openCrewTypeSelection();
                }
                return;
            }

            if (RequirementsRepository.getInstance().hasRequirementsForCurrentCrew()) {
                if (listener != null) {
                    listener.onRequest(OrderStep.SELECTING_REQUIREMENTS);
                }
            } else if (PaymentController.getInstance().isNotPaymentBlocked()) {
                listener.onRequest(OrderStep.SELECTING_PAYMENT_OPTIONS);
            } else {
                if (!OrderProvider.getInstance().isPreOrderEnabled()) {
                    listener.createOrder();
                    return;
                }
                listener.onRequest(OrderStep.SELECTING_PRE_ORDER_TIME);
            }
        }

        // The event is skipped after reopening crew selection, after direct creation, and when the
        // group property is missing.
        sendNextButtonEvent();
    }

    /**
     * Returns null without client info or payment options. A family simple user gets the family
     * card picked by the gate owner's id and the client's own id; everyone else gets the account's
     * card.
     */
    private CardForStorage getUsedBankCard() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo != null) {
            PaymentOptions options = PaymentController.getInstance().getPaymentOptions();
            if (options != null) {
                if (clientInfo.isFamilyAccountForSimpleUser()) {
                    return options.getUsedFamilyBankCard(clientInfo.getPaymentGateOwnerId(), clientInfo.getId());
                }
                return options.getUsedBankCard();
            }
        }
        return null;
    }

    /**
     * Crew selection is resumed when it is enabled or the route has stops, and only with a
     * listener.
     */
    private void checkResumeCrewSelection() {
        OrderProvider orderProvider = OrderProvider.getInstance();
        if (listener != null && (orderProvider.isCrewSelectionEnabled() || orderProvider.hasStops())) {
            listener.requestCrewSelection();
        }
    }

    /**
     * Data updates ignore the emitted value and rebuild from the caches.
     */
    private void onCrewTypesUpdated(ListCrewTypes listCrewTypes) {
        refreshState();
    }

    /**
     * Accent when enabled, the platform's darker gray when disabled.
     */
    @ColorInt
    private int resolveTabColor(boolean enabled) {
        @ColorInt int activeColor = ContextCompat.getColor(getContext(), R.color.accent);
        @ColorInt int disabledColor = ContextCompat.getColor(getContext(), android.R.color.darker_gray);

        return !enabled ? disabledColor : activeColor;
    }

    private static void logCacheError(Throwable e) {
        Logger2.getInstance().logException(e);
    }

    /**
     * Does nothing without a listener. The step is stored before onRequest(), so the host already
     * sees the new step if it reads it back, and refreshState() then rebuilds both toggles.
     */
    private View.OnClickListener createTabClickListener(OrderStep clickTab) {
        return (view) -> {
            if (listener != null) {
                setDisplayingType(clickTab);
                listener.onRequest(clickTab);

                refreshState();
            }
        };
    }

    /**
     * Crew selection stays locked while client info is being processed. onClientInfoUpdated
     * re-enables it through refreshAll() or updateCrewTypesSelection(), and onClientInfoError
     * re-enables it directly.
     */
    private void disableCrewTypesSelection(ClientInfo clientInfo) {
        setCrewTypesSelectionEnabled(false);
    }

    /**
     * Inflates into this view with attachToRoot set, so findViewById() finds the children. Lookups
     * come before the setups that use them. The tabs and crew selection start disabled, and the
     * subscriptions begin here.
     */
    private void initViews() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_main_activity_menu_tabs_and_button_view, this, true);

        initAdditionalViews();
        initPaymentViews();
        initRequirementViews();
        initEditViews();

        setupAddTechButton();
        setupTabClickListeners();
        setupCommentInput();

        setCrewTypesSelectionEnabled(false);
        setPaymentOptionsTabEnabled(false);
        setRequirementsTabEnabled(false);

        subscribeToData();

        initSeparators();
        updateLayoutMargins();
        setupAuctionControl();
    }

    /**
     * Reselects the crew type for the new client and carries the requirements over when the
     * selection changed by equals(). A full refresh runs only when a previous selection existed,
     * it was not isJaldaTo(), and crew types are cached. Otherwise only crew type selection is
     * decided again from the cache.
     */
    private void onClientInfoUpdated(ClientInfo value) {
        CrewType oldSelected = CrewTypesCache.getInstance().getSelectedCrewType();
        CrewTypesCache.getInstance().updateSelection();
        CrewType newSelected = CrewTypesCache.getInstance().getSelectedCrewType();

        if (oldSelected != null && newSelected != null && !oldSelected.equals(newSelected)) {
            RequirementsRepository.getInstance().copyRequirements(oldSelected, newSelected);
        }

        if (oldSelected != null && !oldSelected.isJaldaTo() && !(CrewTypesCache.getInstance().getCachedCrewTypes() == null)) {
            refreshAll();
            refreshState();
        } else {
            updateCrewTypesSelection(CrewTypesCache.getInstance().getCachedCrewTypes());
        }
    }

    /**
     * Hidden until setAddTechButtonVisible(true).
     */
    private void setupAddTechButton() {
        addTechButton = findViewById(R.id.add_tech);
        addTechButton.setText(R.string.special_transport_create_order_add_tech);
        BitmapUtils.setButtonIcon(addTechButton, R.drawable.icon_add, R.drawable.add_tech_drawable,
                BitmapUtils.IconPosition.END);
        addTechButton.setOnClickListener(this::onAddTechButtonClick);
        addTechButton.setVisibility(GONE);
    }

    /**
     * Re-enables crew type selection so that an error does not leave it locked.
     */
    private void onClientInfoError(Throwable e) {
        Logger2.getInstance().logException(e);
        setCrewTypesSelectionEnabled(true);
    }

    /**
     * Called only from initViews(). With an auction available, the guideline goes to 0.5 and the
     * footer button gets a nano left and a normal right margin. Without one, the control is GONE,
     * the guideline is 0.0 and both margins are normal. Later changes go through the animations in
     * updateAuctionControlVisibility().
     */
    private void updateLayoutMargins() {
        ConstraintLayout.LayoutParams guidelineParams = (ConstraintLayout.LayoutParams) buttonsGuideline.getLayoutParams();
        if (isAuctionAvailable()) {
            auctionControl.setVisibility(VISIBLE);
            if (guidelineParams != null) {
                guidelineParams.guidePercent = 0.5F;
            }
        } else {
            auctionControl.setVisibility(GONE);
            if (guidelineParams != null) {
                guidelineParams.guidePercent = 0.0F;
            }
        }
        buttonsGuideline.setLayoutParams(guidelineParams);

        // The footer button's parent must be a ConstraintLayout for this cast.
        ViewGroup.MarginLayoutParams buttonParams = (ConstraintLayout.LayoutParams) footerButton.getLayoutParams();
        int rightMargin;
        if (isAuctionAvailable()) {
            buttonParams.leftMargin = (int) getResources().getDimension(R.dimen.nano_margin);
            rightMargin = (int) getResources().getDimension(R.dimen.normal_margin);
        } else {
            rightMargin = (int) getResources().getDimension(R.dimen.normal_margin);
            buttonParams.leftMargin = rightMargin;
        }
        buttonParams.rightMargin = rightMargin;
        footerButton.setLayoutParams(buttonParams);
        buttonsGuideline.requestLayout();
        footerButton.requestLayout();
    }

    private static void logCrewTypesError(Throwable e) {
        Logger2.getInstance().logException(e);
    }

    private void initEditViews() {
        paymentOptionsGroup = findViewById(R.id.payment_options_view_group);
        requirementsGroup = findViewById(R.id.requirements_view_group);
        commentInput = findViewById(R.id.menu_comment);

        footerButton = findViewById(R.id.footer_button);
    }

    private void onRequirementsUpdated(ListRequirements listRequirements) {
        refreshState();
    }

    /**
     * The icon starts as the cash vector until updatePaymentOptionsTab() runs.
     */
    private void initPaymentViews() {
        paymentOptionsTab = findViewById(R.id.select_payment_options_tab_view);
        paymentOptionsIcon = findViewById(R.id.select_payment_options_icon);
        paymentOptionsIconBackground = findViewById(R.id.select_payment_options_icon_background);
        paymentOptionsIcon.setImageDrawable(BitmapUtils.loadVectorDrawable(R.drawable.ic_cash));
        paymentTypeText = findViewById(R.id.payment_type);
        paymentSubtitle = findViewById(R.id.payment_type_subtitle);
    }

    private static void logRequirementsError(Throwable e) {
        Logger2.getInstance().logException(e);
    }

    /**
     * The requirement icons are chosen once here by the pre-order flag. Nothing else in this class
     * sets them.
     */
    private void initRequirementViews() {
        OrderProvider orderProvider = OrderProvider.getInstance();
        requirementsTab = findViewById(R.id.select_requirements_tab_view);

        requirementsIcon = findViewById(R.id.select_requirements_icon);
        requirementsIcon.setImageDrawable(BitmapUtils.loadDrawable(orderProvider.isPreOrderEnabled()
                ? R.drawable.ic_requirements_pre_order : R.drawable.ic_requirement_fast));

        requirementsIconBackground = findViewById(R.id.select_requirements_icon_background);
        requirementsIconBackground.setImageDrawable(BitmapUtils.loadTintedDrawable(orderProvider.isPreOrderEnabled()
                ? R.drawable.ic_requirements_pre_order : R.drawable.ic_requirement_fast, R.color.secondary_accent_color));

        requirementsCount = findViewById(R.id.select_requirements_count_text_view);
        requirementsLabel = findViewById(R.id.requirements_label);

        preOrderTime = findViewById(R.id.pre_order_time);
        flightNumberText = findViewById(R.id.flight_number_msg);
    }

    private void onCustomizationUpdated(Customization customization) {
        refreshState();
    }

    private void initSeparators() {
        tabsSeparator = findViewById(R.id.tabs_large_separator);
        footerSeparator = findViewById(R.id.footer_button_separator);
    }

    /**
     * Keeps the current step when it is one of the listed special-transport ordinals, and resets
     * any other step to NOTHING_SELECTED.
     */
    private void enterJaldaToMode() {
        setCurrentAppMode(AppMode.APP_IN_SPECIAL_TRANSPORT_MODE);
        OrderStep step = displayingType;
        if (step != null) {
            switch (step.ordinal()) {
                case 1:
                case 21:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    break;
                default:
                    setDisplayingType(OrderStep.NOTHING_SELECTED);
                    break;
            }
        }
    }

    private void onOrderFlagChanged(Boolean value) {
        refreshState();
    }

    /**
     * No customization gives the unspecified mode. Full mode with crew selection maps the listed
     * steps to the middle or final screen; any other step returns and keeps the previous mode, as
     * does a mode that is neither full nor fast. Example: full mode with crew selection on the
     * SELECTING_CREW step gives the final screen.
     */
    private void updateAppMode() {
        AppMode mode;
        if (CustomizationCache.getInstance().getCustomization() == null) {
            mode = AppMode.APP_IN_UNSPECIFIED_MODE;
        } else if (OrderProvider.getInstance().isFullModeEnabled()) {
            if (OrderProvider.getInstance().isCrewSelectionEnabled()) {
                switch (displayingType) {
                    case SELECTING_CREW_TYPE:
                    case SELECTING_PAYMENT_OPTIONS:
                    case SELECTING_REQUIREMENTS:
                    case EDITING_ALL_ADDRESS:
                    case NOTHING_SELECTED:
                        mode = AppMode.APP_IN_FULL_MODE_MIDDLE_SCREEN;
                        break;
                    case SELECTING_PRE_ORDER_TIME:
                    case SELECTING_CREW:
                        mode = AppMode.APP_IN_FULL_MODE_FINAL_SCREEN;
                        break;
                    default:
                        return;
                }
            } else {
                mode = AppMode.APP_IN_FULL_MODE_FINAL_SCREEN;
            }
        } else {
            if (!OrderProvider.getInstance().isFastMode()) {
                return;
            }
            mode = AppMode.APP_IN_FAST_MODE;
        }

        setCurrentAppMode(mode);
    }

    private static void logProfileError(Throwable e) {
        Logger2.getInstance().logException(e);
    }

    /**
     * Writes the text into paymentTypeText and makes it visible. It does nothing while payments
     * are blocked, or on the address, comment, phone and add-transport steps.
     */
    private void setCacheLessPaymentOptionSubtitle(String subtitle) {
        if (PaymentController.getInstance().isNotPaymentBlocked()) {
            OrderStep step = displayingType;
            if (step != OrderStep.EDITING_ALL_ADDRESS && step != OrderStep.ADDING_COMMENT && step != OrderStep.ADDING_PHONE
                    && step != OrderStep.ADDING_SPECIAL_TRANSPORT) {
                paymentTypeText.setVisibility(VISIBLE);
                paymentTypeText.setText(subtitle);
            }
        }
    }

    /**
     * Forwards to the host. Without a listener the request is dropped, not saved for later.
     */
    private void setCrewTypesSelectionEnabled(boolean enabled) {
        if (listener != null) {
            listener.setCrewTypesEnabled(enabled);
        }
    }

    private void setCurrentAppMode(AppMode appMode) {
        this.appMode = appMode;
    }

    /**
     * large scales the height and width by 1.55 and uses the payment icon top margin. Example: an
     * icon size of 24 px gives a width of (int) 37.2, which is 37 px.
     */
    private void setImageLayout(boolean large) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) paymentOptionsIcon.getLayoutParams();
        layoutParams.height = (int) (getResources().getDimension(R.dimen.payment_item_height_small) * (large ? 1.55F : 1.0F));
        layoutParams.width = (int) (getResources().getDimension(R.dimen.icon_size) * (!large ? 1.0F : 1.55F));
        Resources resources = getResources();
        int topMarginRes;
        if (large) {
            topMarginRes = R.dimen.payment_icon_top_margin;
        } else {
            topMarginRes = R.dimen.medium_margin;
        }
        layoutParams.topMargin = (int) resources.getDimension(topMarginRes);
        paymentOptionsIcon.setLayoutParams(layoutParams);
        paymentOptionsIcon.requestLayout();
        paymentOptionsIconBackground.requestLayout();
    }

    /**
     * Only the cash and cashless icons are tinted gray or accent; other icons keep their colors.
     * The toggle listener is rebuilt for the current step, or removed when disabled. Like
     * updatePaymentOptionsTab(), this needs a non-null payment type.
     */
    private void setPaymentOptionsTabEnabled(boolean enabled) {
        @ColorInt int color = resolveTabColor(enabled);

        String currentPaymentType = PaymentController.getInstance().getPaymentOptions().getCurrentPaymentType();

        switch (currentPaymentType) {
            case "cash":
            case "cashless":
            case "cashless_n_cash":
                BitmapUtils.setImageTint(paymentOptionsIcon, color);
                break;
            default:
                break;
        }

        View.OnClickListener clickListener = enabled ? createPaymentOptionsClickListener() : null;
        paymentOptionsTab.setOnClickListener(clickListener);
    }

    /**
     * Tints the requirements icon and sets or removes its toggle listener.
     */
    private void setRequirementsTabEnabled(boolean enabled) {
        @ColorInt int color = resolveTabColor(enabled);

        BitmapUtils.setImageTint(requirementsIcon, color);

        View.OnClickListener clickListener = enabled ? createRequirementsClickListener() : null;
        requirementsTab.setOnClickListener(clickListener);
    }

    private void initAdditionalViews() {
        additionalButtons = findViewById(R.id.additional_buttons);
        auctionControl = findViewById(R.id.footer_auction);
        buttonsGuideline = findViewById(R.id.guideline_buttons);
    }

    private void onPaymentFlagChanged(Boolean value) {
        refreshState();
    }

    /**
     * The animation is done, so the next show or hide may start.
     */
    private void onAuctionShown() {
        canAnimate = true;
    }

    /**
     * Hidden while payments are blocked or the destinations flag is on.
     */
    private boolean isPaymentOptionsVisible() {
        return PaymentController.getInstance().isNotPaymentBlocked()
                && !JaldaToService.getInstance().areDestinationsEnabled();
    }

    /**
     * The control leaves the layout only once the hide animation has ended.
     */
    private void onAuctionHidden() {
        auctionControl.setVisibility(GONE);
        canAnimate = true;
    }

    /**
     * Shown when the crew has requirements or a pre-order is on, and never while the destinations
     * flag is on.
     */
    private boolean isRequirementsVisible() {
        boolean hasRequirements = RequirementsRepository.getInstance().hasRequirementsForCurrentCrew();
        boolean isPreOrder = OrderProvider.getInstance().isPreOrderEnabled();
        return (hasRequirements || isPreOrder) && !JaldaToService.getInstance().areDestinationsEnabled();
    }

    /**
     * The same done action as submitComment(). onCreateOrderClick() posts it.
     */
    private void submitCommentDelayed() {
        commentInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private void sendNextButtonEvent() {
        AnalyticsManager.getInstance().trackCustomEvent("on_next_btn_click", new Bundle());
    }

    /**
     * Without a token, the login screen opens with the back-to-user-info flag set. The comment
     * commit is posted, so it runs after createOrder(); the text watcher has already put the
     * comment into OrderProvider.
     */
    private void onCreateOrderClick(View v) {
        if (!AuthManager.getInstance().hasToken()) {
            AuthActivity.startWithBackToUserInfo(getContext(), true);
            return;
        }

        commentInput.post(this::submitCommentDelayed);

        if (listener == null) {
            return;
        }

        if (isRequiredInfoMissing()) {
            OrderProvider.getInstance().generateGuid();
        }

        listener.createOrder();
    }

    /**
     * Clears and hides every piece of tab content. The row itself is made visible when asked, but
     * never hidden here.
     */
    private void hideTabs(boolean showAdditionalButtons) {
        if (showAdditionalButtons) {
            additionalButtons.setVisibility(VISIBLE);
        }
        addTechButton.setVisibility(GONE);
        requirementsCount.setVisibility(INVISIBLE);
        preOrderTime.setText(null);
        preOrderTime.setVisibility(INVISIBLE);
        requirementsIcon.setVisibility(INVISIBLE);
        requirementsIconBackground.setVisibility(INVISIBLE);
        requirementsLabel.setText(null);
        requirementsLabel.setVisibility(INVISIBLE);
        flightNumberText.setText(null);
        flightNumberText.setVisibility(INVISIBLE);
        requirementsGroup.setVisibility(INVISIBLE);
        paymentOptionsIcon.setVisibility(INVISIBLE);
        paymentOptionsIconBackground.setVisibility(INVISIBLE);
        paymentTypeText.setText(null);
        paymentTypeText.setVisibility(INVISIBLE);
        paymentSubtitle.setText(null);
        paymentSubtitle.setVisibility(INVISIBLE);
        paymentOptionsGroup.setVisibility(INVISIBLE);
        tabsSeparator.setVisibility(INVISIBLE);
    }

    public void sendBonusDoneEvent() {
        AnalyticsManager.getInstance().trackCustomEvent("on_bonus_done", new Bundle());
    }

    public void sendCodeDoneEvent() {
        AnalyticsManager.getInstance().trackCustomEvent("on_code_done", new Bundle());
    }

    /**
     * Updates only the label, not the handler. It does nothing while the destinations flag is on,
     * or with no departure and no addresses. The label itself needs a loaded customization, but
     * the auction control refreshes whenever the first two checks pass.
     */
    public void refreshFooterPrice() {
        if (JaldaToService.getInstance().areDestinationsEnabled()) {
            return;
        }

        OrderProvider orderProvider = OrderProvider.getInstance();
        if (orderProvider.getDepartureAddress() == null && !orderProvider.hasAddresses()) {
            return;
        }

        if (isDataAvailable()) {
            updateFooterButtonText();
        }

        if (auctionControl != null) {
            auctionControl.updateContent();
        }
    }

    /**
     * Nothing but the auction control updates until a customization is loaded. The host hears
     * onRefresh() first. Then the mode is recomputed, the parts refreshed, the comment field
     * decided, the footer label and handler set, and the tabs animated, each step reading what the
     * previous one set.
     */
    @Override
    public void refreshState() {
        if (isDataAvailable()) {
            if (listener != null) {
                listener.onRefresh();
            }

            updateJaldaToMode();
            refreshAll();
            updateFooterVisibility();
            updateFooterButton();
            animateTabs();
        }
        if (auctionControl != null) {
            auctionControl.updateContent();
        }
    }

    public void setAddTechButtonVisible(boolean visible) {
        addTechButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Package-private, for classes in this package.
     */
    void setFooterSeparatorVisible(boolean visible) {
        footerSeparator.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setFooterVisible(boolean visible) {
        footerButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /** The payment and requirements tabs take taps only while enabled. */
    public void setAdditionalGroupEnabled(boolean enabled) {
        additionalButtons.setEnabled(enabled);
        paymentOptionsTab.setEnabled(enabled);
        requirementsTab.setEnabled(enabled);
    }

    /**
     * Enables or disables the tabs and the footer together.
     */
    public void setButtonsEnabled(boolean enabled) {
        setAdditionalGroupEnabled(enabled);
        footerButton.setEnabled(enabled);
    }

    /**
     * Expanded, the tabs row is open and the rounded separator is hidden under it; collapsed, the
     * row is gone and the separator closes the panel.
     */
    public void setExpanded(boolean expanded) {
        if (expanded) {
            ViewAnimUtils.setHeightWrapContent(additionalButtons);
        }
        setButtonsShown(expanded);
        setFooterSeparatorVisible(!expanded);
    }

    /** The row of the payment and requirements tabs. */
    public void setButtonsShown(boolean shown) {
        additionalButtons.setVisibility(shown ? VISIBLE : GONE);
    }

    /**
     * Does nothing while an auction animation is running or blocked.
     */
    public void refreshAuctionControl() {
        updateAuctionControlVisibility();
    }

    /**
     * Passes this view as the clicked view, which the handler ignores.
     */
    public void onPromoCodeClosed() {
        onCodeClick(this);
    }

    /**
     * Runs the bonus-done handler as if the footer had been tapped.
     */
    public void onBonusClosed() {
        onBonusClick(this);
    }

    /**
     * Changes the footer only on the bonus and promo code steps.
     */
    public void updateFooterFromState() {
        FooterButtonHelper.updateBonusFooter(footerButton, displayingType);
    }

    public void setFooterProgress(boolean isProgress) {
        if (footerButton != null) {
            footerButton.setInProgress(isProgress);
        }
    }

    public void resetAnimation() {
        canAnimate = true;
    }

    /**
     * Sets the footer's label, struck-through price, enabled, progress and error state. The login,
     * service-area and invoice checks come first and return early. After them, each mode chooses
     * text by the step; the middle, final and fast screens enable the footer by isAuctionReady()
     * and keep progress only on the auction step.
     */
    void updateFooterButtonText() {
        boolean hasToken = AuthManager.getInstance().hasToken();
        if (!hasToken) {
            footerButton.setErrorState(true);
            footerButton.setLabel(null, R.string.fragment_menu_select_addresses_estimating_cost_auth_needed,
                    FooterButtonView.LineType.DOUBLE_LINE);
            footerButton.setWithoutDiscountPrice(null);
            return;
        }

        if (!MapSettings.getInstance().isInServiceArea(false)) {
            footerButton.setErrorState(true);
            OrderStep step = displayingType;
            // Outside the service area only the bonus and promo code steps stay tappable.
            footerButton.setEnabled(step == OrderStep.BONUS_SELECT || step == OrderStep.CODE_INPUT);
            // An offer-type crew with no step chosen still shows the normal order or offer text.
            if (isOfferType(CrewTypesCache.getInstance().getSelectedCrewType()) && displayingType == OrderStep.NOTHING_SELECTED) {
                footerButton.setText(BaseMainMenuButtonView.isOfferMode()
                        ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
            } else {
                footerButton.setLabel(null, R.string.not_in_radius_of_taxi, FooterButtonView.LineType.DOUBLE_LINE);
            }
            footerButton.setWithoutDiscountPrice(null);
            return;
        }

        // Until the host reports the invoice as ready, the footer stays disabled with the
        // request-invoice text.
        if (!isInvoiceReady()) {
            footerButton.setEnabled(false);
            footerButton.setText(R.string.request_invoice_btn_text);
            footerButton.setWithoutDiscountPrice(null);
            return;
        }

        // Cleared up front, so only branches that show a discount set a struck-through price.
        footerButton.setWithoutDiscountPrice(null);
        CrewTypesCache crewTypesCache = CrewTypesCache.getInstance();
        OrderProvider orderProvider = OrderProvider.getInstance();
        CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
        boolean auctionReady = isAuctionReady();

        switch (appMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN: {
                footerButton.setEnabled(auctionReady);
                if (displayingType != OrderStep.AUCTION) {
                    footerButton.setInProgress(false);
                }
                footerButton.setErrorState(false);

                switch (displayingType.ordinal()) {
                    case 1:
                    case 27:
                        // && binds tighter than ||. Next is shown in full mode with super groups
                        // and none selected, or for any crew type that has a super-group name;
                        // otherwise the select-group text is shown.
                        if (orderProvider.isFullModeEnabled() && !crewTypesCache.isInSuperGroupSelected() && crewTypesCache.hasSuperGroups()
                                || selectedCrewType != null && !TextUtils.isEmpty(selectedCrewType.getSuperGroupName())) {
                            footerButton.setText(R.string.button_next);
                        } else {
                            footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                        }
                        footerButton.setWithoutDiscountPrice(null);
                        return;
                    // These ordinals first check that some payment is possible, then hand the text
                    // to updateFooterForOrderState().
                    case 2:
                    case 3:
                    case 4: {
                        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
                        if (!PaymentController.getInstance().isPaymentAllowed(clientInfo)
                                && !PaymentController.getInstance().getPaymentOptions().useQR()) {
                            footerButton.setErrorState(true);
                            if (isOfferType(CrewTypesCache.getInstance().getSelectedCrewType())
                                    && displayingType == OrderStep.NOTHING_SELECTED) {
                                footerButton.setText(BaseMainMenuButtonView.isOfferMode()
                                        ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                            } else {
                                footerButton.setLabel(null, R.string.no_payments_available,
                                        FooterButtonView.LineType.DOUBLE_LINE);
                            }
                            footerButton.setWithoutDiscountPrice(null);
                            return;
                        }
                        FooterButtonHelper.updateFooterForOrderState(footerButton, displayingType, getContext());
                        return;
                    }
                    case 13:
                    case 14:
                    case 15:
                    case 21:
                    case 25:
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        footerButton.setWithoutDiscountPrice(null);
                        return;
                    case 17:
                        if (selectedCrewType != null && selectedCrewType.getLinkToPartnerSite() != null
                                && !selectedCrewType.getLinkToPartnerSite().isEmpty()) {
                            footerButton.setText(R.string.btm_to_site_txt);
                        }
                        footerButton.setWithoutDiscountPrice(null);
                        return;
                    case 19:
                    case 20:
                        FooterButtonHelper.updateBonusFooter(footerButton, displayingType);
                        return;
                    case 0:
                        // In order-button mode the label is simply next.
                        if (BaseMainMenuButtonView.isOrderButtonMode()) {
                            footerButton.setText(R.string.button_next);
                            return;
                        }
                        FooterButtonHelper.updateFooterForOrderState(footerButton, displayingType, getContext());
                        footerButton.setWithoutDiscountPrice(null);
                        return;
                    case 16:
                        footerButton.setText(BaseMainMenuButtonView.isOfferMode()
                                ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                        footerButton.setWithoutDiscountPrice(null);
                        return;
                    case 23:
                        footerButton.setText(R.string.request_invoice_btn_text);
                        return;
                    default:
                        return;
                }
            }

            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_FAST_MODE: {
                footerButton.setEnabled(auctionReady);
                if (displayingType != OrderStep.AUCTION) {
                    footerButton.setInProgress(false);
                }
                footerButton.setErrorState(false);

                ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
                // The same payment check as the middle screen, but it shows the no-payments text
                // without the offer-type exception.
                if (!PaymentController.getInstance().isPaymentAllowed(clientInfo)
                        && !PaymentController.getInstance().getPaymentOptions().useQR()) {
                    footerButton.setErrorState(true);
                    footerButton.setLabel(null, R.string.no_payments_available, FooterButtonView.LineType.DOUBLE_LINE);
                    footerButton.setWithoutDiscountPrice(null);
                    return;
                }

                // The same order-limit test as updateFooterButton(). Failing it shows the
                // my-orders text that matches onMyOrdersClick().
                if (orderProvider.getOrdersCount() < orderProvider.getMaxOrdersCount()
                        && (orderProvider.isMultiOrderEnabled() || orderProvider.getOrdersCount() != 1)) {
                    switch (displayingType.ordinal()) {
                        case 1:
                        case 22:
                        case 27:
                            footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                            footerButton.setWithoutDiscountPrice(null);
                            return;
                        case 2:
                        case 3:
                        case 4:
                            FooterButtonHelper.updateFooterText(footerButton, displayingType, getContext());
                            return;
                        case 13:
                        case 14:
                        case 15:
                        case 21:
                        case 25:
                            footerButton.setText(R.string.fragment_referral_code_checked_button);
                            footerButton.setWithoutDiscountPrice(null);
                            return;
                        case 19:
                        case 20:
                            FooterButtonHelper.updateBonusFooter(footerButton, displayingType);
                            return;
                        case 0:
                            // Order-button mode shows the agreement text for a client-agreement
                            // selection and the create text otherwise.
                            if (BaseMainMenuButtonView.isOrderButtonMode()) {
                                if (crewTypesCache.isClientAgreementSelected()) {
                                    footerButton.setLabel(null, R.string.offer_dialog_negative_line_break,
                                            FooterButtonView.LineType.SHORT_DOUBLE_LINE);
                                    return;
                                }
                                footerButton.setText(R.string.create_order_btn_text);
                                return;
                            }
                            FooterButtonHelper.updateFooterText(footerButton, displayingType, getContext());
                            return;
                        case 16:
                            footerButton.setText(BaseMainMenuButtonView.isOfferMode()
                                    ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                            footerButton.setWithoutDiscountPrice(null);
                            return;
                        case 23:
                            footerButton.setText(R.string.request_invoice_btn_text);
                            footerButton.setWithoutDiscountPrice(null);
                            return;
                        default:
                            return;
                    }
                }

                footerButton.setText(R.string.main_activity_to_my_orders_btn);
                return;
            }

            // Special-transport mode always enables the footer and clears progress, error state
            // and discount.
            case APP_IN_SPECIAL_TRANSPORT_MODE: {
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                footerButton.setWithoutDiscountPrice(null);

                switch (displayingType.ordinal()) {
                    case 1:
                        footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                        return;
                    case 21:
                    case 9:
                    case 10:
                    case 11:
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        return;
                    case 0:
                        footerButton.setText(R.string.button_next);
                        return;
                    case 6: {
                        // Mirrors onAvailableTransportClick(): with no manual mode and no items,
                        // the button creates the order directly.
                        CarsForOrderBundle carsForBundle = JaldaToService.getInstance().getCarsForBundle();
                        if (carsForBundle != null && !carsForBundle.isCanUseManualSelectMode()
                                && carsForBundle.getTransportItems().isEmpty()) {
                            footerButton.setText(R.string.special_transport_create_order);
                            return;
                        }
                        footerButton.setText(R.string.button_next);
                        return;
                    }
                    case 7:
                        footerButton.setText(R.string.special_transport_create_order);
                        return;
                    case 8:
                        footerButton.setText(R.string.special_transport_create_order_add_tech);
                        return;
                    case 12:
                        footerButton.setText(R.string.special_transport_set_new_time_btn);
                        return;
                    default:
                        return;
                }
            }

            // Before a customization exists, the button offers a crew search.
            case APP_IN_UNSPECIFIED_MODE:
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                footerButton.setText(R.string.activity_main_find_crew);
                return;

            default:
                return;
        }
    }

    /**
     * clear() disposes the current subscriptions and leaves the container usable. Nothing in this
     * class subscribes again, so after this call the panel gets no more data updates.
     */
    public void resumeDisposables() {
        if (!disposables.isDisposed()) {
            disposables.clear();
        }
    }

    /**
     * Progress follows loading unless an order is being created. A finished load rebuilds the
     * footer's label and handler.
     */
    public void updateLoadingState(boolean loaded) {
        if (!OrderProvider.getInstance().isOrderCreating()) {
            footerButton.setInProgress(!loaded);
        }

        if (loaded) {
            updateFooterButton();
        }
    }

    public View getAdditionalGroup() {
        return additionalButtons;
    }

    public View getAuctionControlButton() {
        return auctionControl;
    }

    public View getBottomSeparator() {
        return footerSeparator;
    }

    /**
     * 0 while the destinations flag is on; otherwise the latched row height, which is 0 until
     * measured.
     */
    public int getButtonsViewHeight() {
        JaldaToService jaldaToService = JaldaToService.getInstance();
        if (!jaldaToService.areDestinationsEnabled()) {
            return buttonsHeight;
        }

        return 0;
    }

    public Guideline getGuideline() {
        return buttonsGuideline;
    }

    public View getOrderActionButton() {
        return footerButton;
    }

    /**
     * Adds the corner radius dimension in pixels. It returns 0 while the destinations flag is on.
     */
    public int getWithoutButtonsViewHeight() {
        JaldaToService jaldaToService = JaldaToService.getInstance();
        if (!jaldaToService.areDestinationsEnabled()) {
            return withoutButtonsHeight + (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
        }

        return 0;
    }

    /**
     * Stores the step only; call refreshState() afterwards to rebuild.
     */
    public void setDisplayingType(OrderStep displayingType) {
        this.displayingType = displayingType;
    }

    /** No tab stays highlighted: the tabs and footer rebuilt for the step set (a screen's step, as the auction's). */
    public void clearSelection() {
        refreshState();
    }

    public void setFooterButtonState(boolean enabled) {
        footerButton.setEnabled(enabled);
    }

    /**
     * Set after the constructor, so calls into the listener made during construction find it null.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setUseAnimation(boolean useAnimation) {
        this.useAnimation = useAnimation;
    }

    /**
     * Requires client info, the client's auction permission and a selected crew type that allows
     * auction orders.
     */
    public boolean isAuctionAvailable() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null) {
            return false;
        }

        if (!clientInfo.canUseAuctionOrders()) {
            return false;
        }

        CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
        if (selectedCrewType == null || !selectedCrewType.canUseAuctionOrders()) {
            return false;
        }

        return true;
    }

    /**
     * Stops new auction animations until onAuctionShown(), onAuctionHidden() or resetAnimation()
     * sets the flag again.
     */
    public void blockAnimation() {
        canAnimate = false;
    }

    /**
     * Alpha goes to 0 before the view becomes visible, so it fades in rather than flashing.
     */
    void showFooterSeparator() {
        footerSeparator.setAlpha(0.0F);
        ViewAnimUtils.animateAlpha(footerSeparator, 1f);
        footerSeparator.setVisibility(VISIBLE);
    }

    /**
     * False without client info.
     */
    private boolean isFamilyCardUsed() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isFamilyAccountUseBankCard();
    }

    /** The company's customization is loaded: the app mode and every tab are decided from it. */
    private boolean isDataAvailable() {
        return CustomizationCache.getInstance().getCustomization() != null;
    }

    /** An offer type is one taken on the client's agreement. */
    private boolean isOfferType(CrewType crewType) {
        return crewType != null && crewType.isUseClientAgreement();
    }

    /** The card number is shortened while the tab shares its row with the requirements tab. */
    private boolean isCompactSubtitle() {
        return isRequirementsVisible();
    }

    /**
     * Implemented by the host. The panel calls it on the main thread from taps and data updates,
     * and the boolean queries are asked synchronously while the footer is built.
     */
    public interface Listener {
        boolean isAuctionReady();

        void onSetNewTimeRequested();

        /**
         * Receives every enable and disable decision for crew type selection.
         */
        void setCrewTypesEnabled(boolean enabled);

        void onCodeDone();

        void requestCrews();

        void onCommentDone();

        void onAuctionDone();

        boolean isJaldaToRequestValid();

        void onAddressesDone();

        void onStepClosed();

        boolean isInvoiceReady();

        void createOrder();

        /**
         * Some callers store the step in displayingType first; the partner steps and the steps
         * from getFullModeClickHandler() do not.
         */
        void onRequest(OrderStep step);

        void createSpecialOrder();

        void onManualTransportSelect();

        void requestCrewSelection();

        void openMyOrders();

        /**
         * Called at the start of refreshState(), before the panel rebuilds.
         */
        void onRefresh();

        void onBonusDone();

        void resumeOrder();

        void openAuctionControl();

        void openCrewTypeSelection();

        /**
         * True only when both the payment and the requirements tabs are available.
         */
        void setPagerState(boolean enabled);

        void onPhoneDone();

        void onPartnerDone();

        void onInvoiceAmountDone();
    }

    /**
     * Static helpers that compose the footer label from the order, crew type and payment
     * singletons. Each ends in an estimated price, an order text or from-price, an address prompt,
     * or the plain create or offer text.
     */
    private static abstract class FooterButtonHelper {
        /**
         * Acts only on the bonus and promo code steps. A discount label needs a positive
         * preliminary cost that differs from the final price, discounts that may be shown, and a
         * crew that needs an estimate; otherwise the plain checked text is shown. Example: a
         * preliminary 500 and a final 450 on a non-final estimate show ~450, with ~500 struck
         * through.
         */
        private static void updateBonusFooter(FooterButtonView button, OrderStep state) {
            PaymentController paymentController = PaymentController.getInstance();
            OrderProvider orderProvider = OrderProvider.getInstance();

            if (state == OrderStep.BONUS_SELECT || state == OrderStep.CODE_INPUT) {
                if (orderProvider.isPreliminaryCostEnabled()) {
                    CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();

                    if (crewType != null) {
                        double preliminaryCost;
                        // The auction price replaces the preliminary cost when
                        // BaseMainMenuButtonView reports it is in use.
                        if (BaseMainMenuButtonView.isAuctionPriceUsed()) {
                            preliminaryCost = paymentController.getAuctionCost();
                        } else {
                            preliminaryCost = getPreliminaryCost();
                        }
                        double finalCost = PaymentController.getInstance().getFinalPrice(preliminaryCost);

                        if (preliminaryCost > 0.0 && preliminaryCost != finalCost
                                && PaymentController.getInstance().canShowDiscount()) {
                            boolean isFinalEstimate = crewType.isEstimateIsFinal()
                                    || paymentController.isAuctionOrder()
                                    || orderProvider.isCostFixed();

                            String prefix = "";
                            // The ~ marks an approximate price. Final estimates, auction orders
                            // and fixed costs drop it.
                            if (!isFinalEstimate && preliminaryCost > 0.0) {
                                prefix = "~";
                            }

                            String price = String.format("%1$s%2$s", prefix,
                                    PaymentController.getInstance().formatPrice(finalCost));
                            if (crewType.needToShowEstimate()) {
                                button.setLabel(price, R.string.fragment_referral_code_checked_button,
                                        FooterButtonView.LineType.DOUBLE_WORD);

                                String totalPrice = String.format("%1$s%2$s", prefix,
                                        PaymentController.getInstance().formatPrice(preliminaryCost));
                                button.setWithoutDiscountPrice(totalPrice);
                                return;
                            }
                        }
                    }
                }

                button.setText(R.string.fragment_referral_code_checked_button);
                button.setWithoutDiscountPrice(null);
            }
        }

        /**
         * Label for fast mode and the final screen. Each local holds exactly what its call
         * returns; for example, hasBankCard is hasEmptyStops() and isEmployeeSelected is
         * isUnrecognizedAddressAllowed(). Only the payment, requirement and pre-order time steps
         * and NOTHING_SELECTED are handled, and other steps keep the current label.
         */
        private static void updateFooterText(FooterButtonView button, OrderStep displayingType, Context context) {
            OrderProvider orderProvider = OrderProvider.getInstance();
            CrewTypesCache crewTypesCache = CrewTypesCache.getInstance();
            PaymentController paymentController = PaymentController.getInstance();

            boolean needToShowEstimate = orderProvider.isPreliminaryCostEnabled();
            boolean isEmployeeSelected = orderProvider.isUnrecognizedAddressAllowed();
            boolean hasAnyApproximate = crewTypesCache.hasCrewTypesWithFlag(false);
            boolean needToShowSingleCrewEstimate = isSingleHiddenCrewType();
            boolean isOrderAvailable = orderProvider.needsTrack();
            boolean hasBankCard = orderProvider.hasEmptyStops();
            boolean handleOnlyAuctionOrders = OrderProvider.getInstance().isPreCostReady();
            boolean needAddressToPaymentOptions = PaymentController.getInstance().isDestinationRequired();
            boolean hasMultipleDestinations = orderProvider.hasStops();
            CrewType selectedCrewType = crewTypesCache.getSelectedCrewType();
            AddressBeforeCreating departure = orderProvider.getDepartureAddress();
            AddressBeforeCreating destination = orderProvider.getDestinationAddress();

            // Auction amounts count only when positive.
            boolean canCreateAuctionOrder = paymentController.getAuctionCostForCrew(selectedCrewType) > 0.0
                    && BaseMainMenuButtonView.canUseAuctionOrders();

            boolean canCreateAuction = paymentController.getAuctionCost() > 0.0;
            boolean createRealOrder = OrderProvider.getInstance().isCostFixed();
            boolean isAuctionAllowed = isAuctionAllowed();

            int textRes;

            switch (displayingType) {
                case SELECTING_PAYMENT_OPTIONS:
                case SELECTING_REQUIREMENTS:
                case SELECTING_PRE_ORDER_TIME:
                    // With estimates on there are three trees: a single hidden crew type, then
                    // crew types carrying the false flag, then the rest.
                    if (needToShowEstimate) {
                        // Both addresses with coordinates and no track needed show the price. An
                        // empty departure, or empty stops, ends in the address prompt.
                        if (needToShowSingleCrewEstimate) {
                            if (departure != null && departure.withCoordinates() && destination != null
                                    && destination.withCoordinates() && !isOrderAvailable) {
                                showEstimatedCost(button, context);
                                return;
                            }
                            if (departure != null && !departure.isEmptyAddress()) {
                                if (isEmployeeSelected && !departure.withCoordinates()) {
                                    showOrderButtonText(button, context, handleOnlyAuctionOrders);
                                    return;
                                }
                                if (!hasBankCard) {
                                    if (isEmployeeSelected && isOrderAvailable || !needAddressToPaymentOptions
                                            && (destination == null || destination.isEmptyAddress())) {
                                        showOrderButtonText(button, context, handleOnlyAuctionOrders);
                                        return;
                                    }
                                    if (!needAddressToPaymentOptions || destination != null && !destination.isEmptyAddress()) {
                                        if (isEmployeeSelected && destination != null && !destination.withCoordinates()
                                                || !hasMultipleDestinations) {
                                            showOrderButtonText(button, context, handleOnlyAuctionOrders);
                                            return;
                                        }
                                        return;
                                    }
                                }
                            }
                            showAddressRequiredText(button, context);
                            return;
                        }

                        if (hasAnyApproximate) {
                            if (departure != null && departure.withCoordinates() && destination != null
                                    && destination.withCoordinates() && !isOrderAvailable) {
                                showEstimatedCost(button, context);
                                return;
                            }
                            if (departure != null && !departure.isEmptyAddress()) {
                                if (isEmployeeSelected && !departure.withCoordinates()) {
                                    showOrderButtonText(button, context, handleOnlyAuctionOrders);
                                    return;
                                }
                                if (!hasBankCard) {
                                    if (isEmployeeSelected && isOrderAvailable) {
                                        showOrderButtonText(button, context, handleOnlyAuctionOrders);
                                        return;
                                    }
                                    boolean showWithPrice;
                                    // With no destination that is also not required, a positive
                                    // auction cost, a fixed cost or an allowed auction shows the
                                    // price. Otherwise the order text is shown, with a price when
                                    // the pre-cost is ready or the crew's auction cost is
                                    // positive.
                                    if (!needAddressToPaymentOptions && (destination == null || destination.isEmptyAddress())) {
                                        if (canCreateAuction || createRealOrder || isAuctionAllowed) {
                                            showEstimatedCost(button, context);
                                            return;
                                        }
                                        showWithPrice = handleOnlyAuctionOrders || canCreateAuctionOrder;
                                    } else {
                                        if (needAddressToPaymentOptions && (destination == null || destination.isEmptyAddress())) {
                                            showAddressRequiredText(button, context);
                                            return;
                                        }
                                        if (!isEmployeeSelected || destination == null || destination.withCoordinates()) {
                                            if (!hasMultipleDestinations) {
                                                showOrderButtonText(button, context, handleOnlyAuctionOrders);
                                                return;
                                            }
                                            return;
                                        }
                                        // A destination without coordinates while
                                        // isUnrecognizedAddressAllowed() holds is shown with a
                                        // price when the pre-cost is ready, the cost is fixed or
                                        // an auction is allowed.
                                        showWithPrice = handleOnlyAuctionOrders || createRealOrder || isAuctionAllowed;
                                    }
                                    showOrderButtonText(button, context, showWithPrice);
                                    return;
                                }
                            }
                            showAddressRequiredText(button, context);
                            return;
                        }

                        // A selected crew that shows no estimate gets the plain order text.
                        if (selectedCrewType != null && !selectedCrewType.needToShowEstimate()) {
                            textRes = BaseMainMenuButtonView.isOfferMode()
                                    ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                            break;
                        }
                        if (departure != null && departure.withCoordinates() && destination != null
                                && destination.withCoordinates() && !isOrderAvailable) {
                            showEstimatedCost(button, context);
                            return;
                        }
                        if (departure != null && !departure.isEmptyAddress()) {
                            if (isEmployeeSelected && !departure.withCoordinates()) {
                                textRes = BaseMainMenuButtonView.isOfferMode()
                                        ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                break;
                            }
                            if (!hasBankCard) {
                                if (isEmployeeSelected && isOrderAvailable) {
                                    if (handleOnlyAuctionOrders) {
                                        showOrderButtonText(button, context, handleOnlyAuctionOrders);
                                        return;
                                    }
                                    textRes = BaseMainMenuButtonView.isOfferMode()
                                            ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                    break;
                                }
                                if (!needAddressToPaymentOptions && (destination == null || destination.isEmptyAddress())) {
                                    if (handleOnlyAuctionOrders) {
                                        showOrderButtonText(button, context, handleOnlyAuctionOrders);
                                        return;
                                    }
                                    textRes = BaseMainMenuButtonView.isOfferMode()
                                            ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                    break;
                                }
                                if (!needAddressToPaymentOptions || destination != null && !destination.isEmptyAddress()) {
                                    if (isEmployeeSelected && destination != null && !destination.withCoordinates()) {
                                        if (handleOnlyAuctionOrders) {
                                            showOrderButtonText(button, context, handleOnlyAuctionOrders);
                                            return;
                                        }
                                        textRes = BaseMainMenuButtonView.isOfferMode()
                                                ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                        break;
                                    }
                                    if (!hasMultipleDestinations) {
                                        if (handleOnlyAuctionOrders) {
                                            showOrderButtonText(button, context, handleOnlyAuctionOrders);
                                            return;
                                        }
                                        textRes = BaseMainMenuButtonView.isOfferMode()
                                                ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                        break;
                                    }
                                    if (handleOnlyAuctionOrders) {
                                        showOrderButtonText(button, context, handleOnlyAuctionOrders);
                                        return;
                                    }
                                    textRes = BaseMainMenuButtonView.isOfferMode()
                                            ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                    break;
                                }
                            }
                        }
                        showAddressRequiredText(button, context);
                        return;
                    }

                    // Without estimates, the price shows only for a single hidden crew with the
                    // pre-cost ready; otherwise the order text, with isPreCostReady() as
                    // showWithPrice.
                    if (needToShowSingleCrewEstimate && handleOnlyAuctionOrders) {
                        showEstimatedCost(button, context);
                        return;
                    }
                    showOrderButtonText(button, context, handleOnlyAuctionOrders);
                    return;

                // NOTHING_SELECTED clears the struck-through price first, and a delivery crew type
                // goes straight to the order text.
                case NOTHING_SELECTED:
                    button.setWithoutDiscountPrice(null);
                    if (needToShowEstimate) {
                        if (selectedCrewType != null && selectedCrewType.isDeliveryType()) {
                            textRes = BaseMainMenuButtonView.isOfferMode()
                                    ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                            break;
                        }

                        if (needToShowSingleCrewEstimate) {
                            if (departure != null && departure.withCoordinates() && destination != null
                                    && destination.withCoordinates() && !isOrderAvailable) {
                                showEstimatedCost(button, context);
                                return;
                            }
                            if (departure != null && !departure.isEmptyAddress()) {
                                if (isEmployeeSelected && !departure.withCoordinates()) {
                                    showOrderButtonText(button, context, handleOnlyAuctionOrders);
                                    return;
                                }
                                if (!hasBankCard) {
                                    if (isEmployeeSelected && isOrderAvailable || !needAddressToPaymentOptions
                                            && (destination == null || destination.isEmptyAddress())) {
                                        showOrderButtonText(button, context, handleOnlyAuctionOrders);
                                        return;
                                    }
                                    if (!needAddressToPaymentOptions || destination != null && !destination.isEmptyAddress()) {
                                        if (isEmployeeSelected && destination != null && !destination.withCoordinates()
                                                || !hasMultipleDestinations) {
                                            showOrderButtonText(button, context, handleOnlyAuctionOrders);
                                            return;
                                        }
                                        return;
                                    }
                                }
                            }
                            showAddressRequiredText(button, context);
                            return;
                        }

                        // With crew types carrying the flag, complete addresses give the plain
                        // order text here rather than a price.
                        if (hasAnyApproximate) {
                            if (departure != null && departure.withCoordinates() && destination != null
                                    && destination.withCoordinates() && !isOrderAvailable) {
                                textRes = BaseMainMenuButtonView.isOfferMode()
                                        ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                break;
                            }
                            if (departure != null && !departure.isEmptyAddress() && !hasBankCard) {
                                if (isEmployeeSelected && !departure.withCoordinates()) {
                                    textRes = BaseMainMenuButtonView.isOfferMode()
                                            ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                    break;
                                }
                                if (!hasBankCard) {
                                    if (isEmployeeSelected && isOrderAvailable) {
                                        textRes = BaseMainMenuButtonView.isOfferMode()
                                                ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                        break;
                                    }
                                    if (!needAddressToPaymentOptions && (destination == null || destination.isEmptyAddress())) {
                                        textRes = BaseMainMenuButtonView.isOfferMode()
                                                ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                        break;
                                    }
                                    if (!needAddressToPaymentOptions || destination != null && !destination.isEmptyAddress()) {
                                        if (isEmployeeSelected && destination != null && !destination.withCoordinates()) {
                                            textRes = BaseMainMenuButtonView.isOfferMode()
                                                    ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                            break;
                                        }
                                        boolean offerMode = BaseMainMenuButtonView.isOfferMode();
                                        textRes = offerMode ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                        break;
                                    }
                                }
                            }
                            showAddressRequiredText(button, context);
                            return;
                        }

                        if (departure != null && departure.withCoordinates() && destination != null
                                && destination.withCoordinates() && !isOrderAvailable) {
                            showEstimatedCost(button, context);
                            return;
                        }
                        if (departure != null && !departure.isEmptyAddress()) {
                            if (isEmployeeSelected && !departure.withCoordinates()) {
                                textRes = BaseMainMenuButtonView.isOfferMode()
                                        ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                break;
                            }
                            if (!hasBankCard) {
                                if (isEmployeeSelected && isOrderAvailable) {
                                    if (handleOnlyAuctionOrders) {
                                        showOrderButtonText(button, context, handleOnlyAuctionOrders);
                                        return;
                                    }
                                    textRes = BaseMainMenuButtonView.isOfferMode()
                                            ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                    break;
                                }
                                if (!needAddressToPaymentOptions && (destination == null || destination.isEmptyAddress())) {
                                    if (handleOnlyAuctionOrders) {
                                        showOrderButtonText(button, context, handleOnlyAuctionOrders);
                                        return;
                                    }
                                    textRes = BaseMainMenuButtonView.isOfferMode()
                                            ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                    break;
                                }
                                if (!needAddressToPaymentOptions || destination != null && !destination.isEmptyAddress()) {
                                    if (isEmployeeSelected && destination != null && !destination.withCoordinates()) {
                                        if (handleOnlyAuctionOrders) {
                                            showOrderButtonText(button, context, handleOnlyAuctionOrders);
                                            return;
                                        }
                                        textRes = BaseMainMenuButtonView.isOfferMode()
                                                ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                        break;
                                    }
                                    textRes = BaseMainMenuButtonView.isOfferMode()
                                            ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                    break;
                                }
                            }
                        }
                        showAddressRequiredText(button, context);
                        return;
                    }

                    if (needToShowSingleCrewEstimate) {
                        showOrderButtonText(button, context, handleOnlyAuctionOrders);
                        return;
                    }
                    textRes = BaseMainMenuButtonView.isOfferMode()
                            ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                    break;

                default:
                    return;
            }

            // Branches that break arrive here with their chosen text.
            button.setText(textRes);
        }

        /**
         * Label for full mode's middle screen, picked by ordinal. It differs from
         * updateFooterText() in the flag passed to hasCrewTypesWithFlag() and in reading
         * isCrewSelectionEnabled() for ordinal 0.
         */
        private static void updateFooterForOrderState(FooterButtonView button, OrderStep displayingType, Context context) {
            OrderProvider orderProvider = OrderProvider.getInstance();
            CrewTypesCache crewTypesCache = CrewTypesCache.getInstance();
            PaymentController paymentController = PaymentController.getInstance();

            boolean needToShowEstimate = orderProvider.isPreliminaryCostEnabled();
            boolean isEmployeeSelected = orderProvider.isUnrecognizedAddressAllowed();
            boolean hasAnyApproximate = crewTypesCache.hasCrewTypesWithFlag(OrderProvider.getInstance().isFullModeEnabled());
            boolean needToShowSingleCrewEstimate = isSingleHiddenCrewType();
            boolean isOrderAvailable = orderProvider.needsTrack();
            boolean hasBankCard = orderProvider.hasEmptyStops();
            boolean isPreliminaryPaid = orderProvider.isCrewSelectionEnabled();
            boolean handleOnlyAuctionOrders = OrderProvider.getInstance().isPreCostReady();
            boolean needAddressToPaymentOptions = PaymentController.getInstance().isDestinationRequired();
            boolean hasMultipleDestinations = orderProvider.hasStops();
            CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
            AddressBeforeCreating departure = orderProvider.getDepartureAddress();
            AddressBeforeCreating destination = orderProvider.getDestinationAddress();
            boolean canCreateAuctionCrew = paymentController.getAuctionCostForCrew(selectedCrewType) > 0.0
                    && BaseMainMenuButtonView.canUseAuctionOrders();
            boolean canCreateAuction = paymentController.getAuctionCost() > 0.0;
            boolean createRealOrder = orderProvider.isCostFixed();
            boolean isAuctionAllowed = isAuctionAllowed();

            int textRes;

            switch (displayingType.ordinal()) {
                case 2:
                case 3:
                case 4:
                    // Example: with estimates on, a single hidden crew type, both addresses with
                    // coordinates and no track needed, the first test fails. The chain then ends
                    // and showEstimatedCost() at the end of the case shows the price.
                    if (needToShowEstimate) {
                        if (needToShowSingleCrewEstimate) {
                            if (departure == null || !departure.withCoordinates() || destination == null
                                    || !destination.withCoordinates() || orderProvider.needsTrack()) {
                                if (departure != null && !departure.isEmptyAddress()) {
                                    if (isEmployeeSelected && !departure.withCoordinates()) {
                                        showOrderButtonText(button, context, handleOnlyAuctionOrders);
                                        return;
                                    }
                                    if (!orderProvider.hasEmptyStops()) {
                                        if (isEmployeeSelected && orderProvider.needsTrack() || !needAddressToPaymentOptions
                                                && (destination == null || destination.isEmptyAddress())) {
                                            showOrderButtonText(button, context, handleOnlyAuctionOrders);
                                            return;
                                        }
                                        if (!needAddressToPaymentOptions || destination != null && !destination.isEmptyAddress()) {
                                            if (isEmployeeSelected && destination != null && !destination.withCoordinates()
                                                    || !hasMultipleDestinations) {
                                                showOrderButtonText(button, context, handleOnlyAuctionOrders);
                                                return;
                                            }
                                            return;
                                        }
                                    }
                                }
                                showAddressRequiredText(button, context);
                                return;
                            }
                        } else if (hasAnyApproximate) {
                            if (selectedCrewType != null && selectedCrewType.isDeliveryType()) {
                                textRes = BaseMainMenuButtonView.isOfferMode()
                                        ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                break;
                            }
                            if (departure == null || !departure.withCoordinates() || destination == null
                                    || !destination.withCoordinates() || isOrderAvailable) {
                                if (departure == null || departure.isEmptyAddress()) {
                                    showAddressRequiredText(button, context);
                                    return;
                                }
                                if (isEmployeeSelected && !departure.withCoordinates()) {
                                    showOrderButtonText(button, context, handleOnlyAuctionOrders);
                                    return;
                                }
                                if (hasBankCard) {
                                    showAddressRequiredText(button, context);
                                    return;
                                }
                                if (isEmployeeSelected && isOrderAvailable) {
                                    showOrderButtonText(button, context, handleOnlyAuctionOrders);
                                    return;
                                }
                                boolean showWithPrice;
                                if (needAddressToPaymentOptions || destination != null && !destination.isEmptyAddress()) {
                                    if (needAddressToPaymentOptions && (destination == null || destination.isEmptyAddress())) {
                                        showAddressRequiredText(button, context);
                                        return;
                                    }
                                    if (!isEmployeeSelected || destination == null || destination.withCoordinates()) {
                                        if (!hasMultipleDestinations) {
                                            showOrderButtonText(button, context, handleOnlyAuctionOrders);
                                            return;
                                        }
                                        textRes = BaseMainMenuButtonView.isOfferMode()
                                                ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                        break;
                                    }
                                    showWithPrice = handleOnlyAuctionOrders || createRealOrder || isAuctionAllowed;
                                    showOrderButtonText(button, context, showWithPrice);
                                    return;
                                }
                                // With no destination, the order text is shown only when no
                                // auction cost, fixed cost or allowed auction exists; otherwise
                                // the case falls through to the price.
                                if (!canCreateAuction && !createRealOrder && !isAuctionAllowed) {
                                    showWithPrice = handleOnlyAuctionOrders || canCreateAuctionCrew;
                                    showOrderButtonText(button, context, showWithPrice);
                                    return;
                                }
                            }
                        } else {
                            // Crews that show no estimate get the plain order text.
                            if (selectedCrewType != null && !selectedCrewType.needToShowEstimate()) {
                                textRes = BaseMainMenuButtonView.isOfferMode()
                                        ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                break;
                            }
                            if (departure == null || !departure.withCoordinates() || destination == null
                                    || !destination.withCoordinates() || isOrderAvailable) {
                                if (departure != null && !departure.isEmptyAddress()) {
                                    if (isEmployeeSelected && !departure.withCoordinates()) {
                                        textRes = BaseMainMenuButtonView.isOfferMode()
                                                ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                        break;
                                    }
                                    if (!hasBankCard) {
                                        if (isEmployeeSelected && isOrderAvailable) {
                                            textRes = BaseMainMenuButtonView.isOfferMode()
                                                    ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                            break;
                                        }
                                        if (!needAddressToPaymentOptions && (destination == null || destination.isEmptyAddress())) {
                                            if (handleOnlyAuctionOrders) {
                                                showOrderButtonText(button, context, handleOnlyAuctionOrders);
                                                return;
                                            }
                                            textRes = BaseMainMenuButtonView.isOfferMode()
                                                    ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                            break;
                                        }
                                        if (!needAddressToPaymentOptions || destination != null && !destination.isEmptyAddress()) {
                                            if (isEmployeeSelected && destination != null && !destination.withCoordinates()) {
                                                if (handleOnlyAuctionOrders) {
                                                    showOrderButtonText(button, context, handleOnlyAuctionOrders);
                                                    return;
                                                }
                                                textRes = BaseMainMenuButtonView.isOfferMode()
                                                        ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                                break;
                                            }
                                            if (!hasMultipleDestinations) {
                                                textRes = BaseMainMenuButtonView.isOfferMode()
                                                        ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                                break;
                                            }
                                            if (handleOnlyAuctionOrders) {
                                                showOrderButtonText(button, context, handleOnlyAuctionOrders);
                                                return;
                                            }
                                            textRes = BaseMainMenuButtonView.isOfferMode()
                                                    ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                            break;
                                        }
                                    }
                                }
                                showAddressRequiredText(button, context);
                                return;
                            }
                        }
                    } else if (!needToShowSingleCrewEstimate || !handleOnlyAuctionOrders) {
                        showOrderButtonText(button, context, handleOnlyAuctionOrders);
                        return;
                    }

                    showEstimatedCost(button, context);
                    return;

                // Ordinal 0 ends in next by default. The create or offer text is chosen only on
                // paths where isCrewSelectionEnabled() is false.
                case 0:
                    button.setWithoutDiscountPrice(null);

                    if (needToShowEstimate) {
                        if (needToShowSingleCrewEstimate) {
                            if (departure != null && departure.withCoordinates() && destination != null
                                    && destination.withCoordinates() && !orderProvider.needsTrack()) {
                                if (!isPreliminaryPaid) {
                                    textRes = BaseMainMenuButtonView.isOfferMode()
                                            ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                    break;
                                }
                            } else {
                                if (departure == null || departure.isEmptyAddress()) {
                                    showAddressRequiredText(button, context);
                                    return;
                                }
                                if (isEmployeeSelected && !departure.withCoordinates()) {
                                    if (!isPreliminaryPaid) {
                                        textRes = BaseMainMenuButtonView.isOfferMode()
                                                ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                        break;
                                    }
                                } else {
                                    // Here empty stops lead to the order text, not to the address
                                    // prompt.
                                    if (orderProvider.hasEmptyStops()) {
                                        showOrderButtonText(button, context, handleOnlyAuctionOrders);
                                        return;
                                    }
                                    if (isEmployeeSelected && orderProvider.needsTrack()) {
                                        if (!isPreliminaryPaid) {
                                            textRes = BaseMainMenuButtonView.isOfferMode()
                                                    ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                            break;
                                        }
                                    } else if (!needAddressToPaymentOptions
                                            && (destination == null || destination.isEmptyAddress())) {
                                        if (!isPreliminaryPaid) {
                                            textRes = BaseMainMenuButtonView.isOfferMode()
                                                    ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                            break;
                                        }
                                    } else {
                                        if (needAddressToPaymentOptions && (destination == null || destination.isEmptyAddress())) {
                                            showAddressRequiredText(button, context);
                                            return;
                                        }
                                        if (isEmployeeSelected && destination != null && !destination.withCoordinates()) {
                                            if (!isPreliminaryPaid) {
                                                textRes = BaseMainMenuButtonView.isOfferMode()
                                                        ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                                break;
                                            }
                                        } else {
                                            if (hasMultipleDestinations) {
                                                return;
                                            }
                                            if (!isPreliminaryPaid) {
                                                textRes = BaseMainMenuButtonView.isOfferMode()
                                                        ? R.string.offer_dialog_negative : R.string.create_order_btn_text;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (hasAnyApproximate) {
                            // Delivery and partner crew types skip the address checks and end in
                            // next.
                            if ((selectedCrewType == null || !selectedCrewType.isDeliveryType())
                                    && (selectedCrewType == null || !selectedCrewType.isPartnerType())
                                    && (departure == null || !departure.withCoordinates() || destination == null
                                    || !destination.withCoordinates() || isOrderAvailable)) {
                                if (departure == null || departure.isEmptyAddress()) {
                                    showAddressRequiredText(button, context);
                                    return;
                                }
                                if (!isEmployeeSelected || departure.withCoordinates()) {
                                    if (hasBankCard) {
                                        showAddressRequiredText(button, context);
                                        return;
                                    }
                                    if ((!isEmployeeSelected || !isOrderAvailable) && (needAddressToPaymentOptions
                                            || destination != null && !destination.isEmptyAddress())) {
                                        if (needAddressToPaymentOptions
                                                && (destination == null || destination.isEmptyAddress())) {
                                            showAddressRequiredText(button, context);
                                            return;
                                        }
                                        if (isEmployeeSelected && destination != null) {
                                            destination.withCoordinates();
                                        }
                                    }
                                }
                            }
                        } else if (departure == null || !departure.withCoordinates() || destination == null
                                || !destination.withCoordinates() || isOrderAvailable) {
                            if (departure == null || departure.isEmptyAddress()) {
                                showAddressRequiredText(button, context);
                                return;
                            }
                            if (!isEmployeeSelected || departure.withCoordinates()) {
                                if (hasBankCard) {
                                    showAddressRequiredText(button, context);
                                    return;
                                }
                                if ((!isEmployeeSelected || !isOrderAvailable) && (!hasMultipleDestinations
                                        || needAddressToPaymentOptions || destination != null && !destination.isEmptyAddress())) {
                                    if (needAddressToPaymentOptions && (destination == null || destination.isEmptyAddress())) {
                                        showAddressRequiredText(button, context);
                                        return;
                                    }
                                    if (isEmployeeSelected && destination != null && !destination.withCoordinates()
                                            && handleOnlyAuctionOrders) {
                                        showOrderButtonText(button, context, handleOnlyAuctionOrders);
                                        return;
                                    }
                                }
                            }
                        }
                    }

                    textRes = R.string.button_next;
                    break;

                default:
                    return;
            }

            button.setText(textRes);
        }

        /**
         * 0.0 when preliminary cost is off, or when the info or crew type is missing.
         */
        private static double getPreliminaryCost() {
            if (OrderProvider.getInstance().isPreliminaryCostEnabled()) {
                OrderPreliminaryInfo preliminaryInfo = OrderProvider.getInstance().getPreliminaryInfo();
                CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();

                if (preliminaryInfo != null && crewType != null) {
                    return preliminaryInfo.getCostForCrewGroup(crewType).getCost();
                }
            }

            return 0.0;
        }

        /**
         * Both the selected crew type and the client must allow auction orders; a missing one
         * gives false.
         */
        private static boolean isAuctionAllowed() {
            CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();
            ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
            return crewType != null && crewType.canUseAuctionOrders() && clientInfo != null
                    && clientInfo.canUseAuctionOrders();
        }

        /**
         * A destination counts as missing only when the route has stops, payment needs a
         * destination, the crew type is neither partner nor delivery, and the destination is null
         * or has an empty title.
         */
        private static boolean hasDestinationMissing() {
            OrderProvider orderProvider = OrderProvider.getInstance();
            UncreatedOrder uncreatedOrder = orderProvider.getUncreatedOrder();
            CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();
            AddressBeforeCreating destination = uncreatedOrder.getDestinationAddress();
            boolean needAddressToPaymentOptions = PaymentController.getInstance().isDestinationRequired();
            return orderProvider.hasStops() && needAddressToPaymentOptions && crewType != null
                    && !crewType.isPartnerType() && !crewType.isDeliveryType()
                    && (destination == null || destination.isEmptyTitle());
        }

        /**
         * Short-circuit evaluation keeps departure from being dereferenced. A null departure makes
         * the first clause true, and with estimates off every clause stops at its first operand.
         */
        private static boolean hasDepartureMissing() {
            OrderProvider orderProvider = OrderProvider.getInstance();
            boolean needToShowEstimate = orderProvider.isPreliminaryCostEnabled();
            boolean isEmployeeSelected = orderProvider.isUnrecognizedAddressAllowed();
            AddressBeforeCreating departure = orderProvider.getDepartureAddress();

            return needToShowEstimate && departure == null
                    || needToShowEstimate && departure.isEmptyAddress()
                    || needToShowEstimate && !departure.withCoordinates() && !isEmployeeSelected;
        }

        /**
         * Stops are needed only with preliminary cost on, stops on the route and at least one of
         * them empty.
         */
        private static boolean isStopsNeeded() {
            OrderProvider orderProvider = OrderProvider.getInstance();
            return orderProvider.isPreliminaryCostEnabled() && orderProvider.hasStops() && orderProvider.hasEmptyStops();
        }

        /**
         * True only for a list of exactly one type that is hidden. Null lists, empty lists and a
         * hidden type among several all give false.
         */
        private static boolean isSingleHiddenCrewType() {
            ListCrewTypes listCrewTypes = CrewTypesCache.getInstance().getCachedCrewTypes();

            if (listCrewTypes == null) return false;

            List<CrewType> crewList = listCrewTypes.getCrewTypes();
            boolean isSingleHidden = false;

            if (crewList != null && crewList.size() == 1) {
                CrewType crewType = crewList.get(0);

                if (crewType != null && crewType.isHidden()) {
                    isSingleHidden = true;
                }
            }

            return isSingleHidden;
        }

        /**
         * Prompts for whichever of departure, destination or stops is missing, with departure and
         * destination taking precedence over stops and the error state off. With nothing missing,
         * the price is shown instead.
         */
        private static void showAddressRequiredText(FooterButtonView button, Context context) {
            boolean needDeparture = hasDepartureMissing();
            boolean needDestination = hasDestinationMissing();
            boolean needStops = isStopsNeeded();
            String textId = context.getString(R.string.fragment_menu_select_addresses_estimating_cost_need_address);

            if (needDeparture || needDestination || needStops) {
                String text;

                if (needDeparture && needDestination) {
                    text = String.format("%1$s%2$s", textId,
                            context.getString(R.string.fragment_menu_select_addresses_estimating_cost_arrival));
                } else if (needDeparture) {
                    text = String.format("%1$s%2$s", textId,
                            context.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure));
                } else if (needDestination) {
                    text = String.format("%1$s%2$s", textId,
                            context.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure_and_arrival));
                } else {
                    if (!needStops) return;
                    text = String.format("%1$s%2$s", textId,
                            context.getString(R.string.fragment_menu_select_addresses_estimating_cost_stops));
                }

                button.setErrorState(false);
                button.setLabel(null, text, FooterButtonView.LineType.DOUBLE_LINE);
            } else {
                showEstimatedCost(button, context);
            }
        }

        /**
         * Shows the estimated price for the selected crew. Missing crew or preliminary info, or
         * visible crew types while destinations are off, shows "from 0" instead.
         */
        private static void showEstimatedCost(FooterButtonView button, Context context) {
            PaymentController paymentController = PaymentController.getInstance();
            OrderProvider orderProvider = OrderProvider.getInstance();
            CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();

            if (crewType == null) {
                showMinimalCost(button, context, 0.0);
                return;
            }

            // A fake crew type takes its estimate-final flag from the app settings on each call.
            if (crewType instanceof FakeCrewType) {
                crewType.setEstimateIsFinal(app.orders.AppSettings.isEstimateFinal());
            }

            OrderPreliminaryInfo preliminaryInfo = orderProvider.getPreliminaryInfo();

            if (preliminaryInfo == null) {
                showMinimalCost(button, context, 0.0);
                return;
            }

            boolean isFullMode = orderProvider.isFullModeEnabled();

            // Without destinations, with preliminary cost on and crew types carrying the flag, the
            // price is shown as from 0.
            if (!orderProvider.isDestinationEnabled() && orderProvider.isPreliminaryCostEnabled()
                    && CrewTypesCache.getInstance().hasCrewTypesWithFlag(isFullMode)) {
                showMinimalCost(button, context, 0.0);
                return;
            }

            OrderPreliminaryInfo.Cost cost = preliminaryInfo.getCostForCrewGroup(crewType);
            // Negative costs are clamped to 0 before the prefix is chosen.
            double preliminaryCost = Math.max(BaseMainMenuButtonView.isAuctionPriceUsed()
                    ? paymentController.getAuctionCost() : cost.getCost(), 0.0);
            boolean isFinalEstimate = crewType.isEstimateIsFinal() || app.orders.AppSettings.isEstimateFinal();
            String prefix = "";
            if (!isFinalEstimate && preliminaryCost > 0.0) {
                prefix = "~";
            }

            String withoutDiscountPrice;
            if (crewType.needToShowEstimate()) {
                String priceText;

                // Without formatted prices, the total is shown with no discount, and the
                // struck-through price is left as the caller set it.
                if (!paymentController.isFormattedPriceEnabled()) {
                    priceText = String.format("%1$s%2$s", prefix, paymentController.formatTotal(
                            BaseMainMenuButtonView.isAuctionPriceUsed() ? paymentController.getAuctionCost() : preliminaryCost));
                    button.setLabel(priceText, BaseMainMenuButtonView.getOrderButtonText(),
                            BaseMainMenuButtonView.getOrderButtonType());
                    return;
                }

                double finalCost = paymentController.getFinalPrice(
                        BaseMainMenuButtonView.isAuctionPriceUsed() ? paymentController.getAuctionCost() : preliminaryCost);
                // Example: a preliminary 300 and a final 270 with discounts allowed show ~270 as
                // the label, with ~300 struck through.
                if (finalCost == preliminaryCost || !paymentController.canShowDiscount()) {
                    priceText = String.format("%1$s%2$s", prefix, paymentController.formatPrice(
                            BaseMainMenuButtonView.isAuctionPriceUsed() ? paymentController.getAuctionCost() : preliminaryCost));
                    button.setLabel(priceText, BaseMainMenuButtonView.getOrderButtonText(),
                            BaseMainMenuButtonView.getOrderButtonType());
                    return;
                }

                button.setLabel(String.format("%1$s%2$s", prefix, paymentController.formatPrice(finalCost)),
                        BaseMainMenuButtonView.getOrderButtonText(), BaseMainMenuButtonView.getOrderButtonType());
                withoutDiscountPrice = String.format("%1$s%2$s", prefix, paymentController.formatPrice(preliminaryCost));
            } else {
                // A crew that shows no estimate gets the plain order text and no struck-through
                // price.
                button.setText(BaseMainMenuButtonView.isOfferMode()
                        ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                withoutDiscountPrice = null;
            }

            button.setWithoutDiscountPrice(withoutDiscountPrice);
        }

        /**
         * Crews without an estimate get the plain order text. Otherwise the from-format is used
         * when formatted prices are on, and the plain total when they are off. Negative amounts
         * show as 0, and the struck-through price is not touched.
         */
        private static void showMinimalCost(FooterButtonView button, Context context, double minCost) {
            PaymentController paymentController = PaymentController.getInstance();

            String text = context.getString(R.string.available_crew_minimal_cost_format_from);
            CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();

            if (crewType != null && !crewType.needToShowEstimate()) {
                button.setText(BaseMainMenuButtonView.isOfferMode()
                        ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
            } else {
                button.setLabel(!paymentController.isFormattedPriceEnabled()
                                ? PaymentController.getInstance().formatTotal(Math.max(minCost, 0.0))
                                : String.format(text, paymentController.formatPrice(Math.max(minCost, 0.0))),
                        BaseMainMenuButtonView.getOrderButtonText(), BaseMainMenuButtonView.getOrderButtonType());
            }
        }

        /**
         * Shows a from-price when one is positive, else the order text. Auction mode uses the
         * auction cost; otherwise showWithPrice picks the group's preliminary cost over the crew's
         * minimum, clamped at 0. Example: showWithPrice false with a crew minimum of 150 shows
         * from 150.
         */
        private static void showOrderButtonText(FooterButtonView button, Context context, boolean showWithPrice) {
            if (button == null || context == null) return;

            OrderProvider orderProvider = OrderProvider.getInstance();
            PaymentController paymentController = PaymentController.getInstance();

            @StringRes int buttonId;
            CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();

            if (crewType != null) {
                OrderPreliminaryInfo preliminaryInfo = OrderProvider.getInstance().getPreliminaryInfo();

                if (preliminaryInfo != null) {
                    OrderPreliminaryInfo.Cost cost = preliminaryInfo.getCostForCrewGroup(crewType);

                    double minCost;

                    if (orderProvider.isAuctionMode()) {
                        minCost = paymentController.getAuctionCost();
                    } else {
                        minCost = Math.max(showWithPrice ? cost.getCost() : crewType.getMinCost(), 0.0);
                    }

                    if (minCost > 0.0) {
                        showMinimalCost(button, context, minCost);
                        return;
                    }

                    if (!BaseMainMenuButtonView.isOfferMode()) {
                        buttonId = R.string.create_order_btn_text;
                    } else {
                        buttonId = R.string.offer_dialog_negative;
                    }
                } else {
                    if (!BaseMainMenuButtonView.isOfferMode()) {
                        buttonId = R.string.create_order_btn_text;
                    } else {
                        buttonId = R.string.offer_dialog_negative;
                    }
                }
            } else {
                if (!BaseMainMenuButtonView.isOfferMode()) {
                    buttonId = R.string.create_order_btn_text;
                } else {
                    buttonId = R.string.offer_dialog_negative;
                }
            }

            button.setText(buttonId);
        }
    }

    // Callbacks from the main menu to its host.
    public interface MainMenuActions {
        void setCrewTypeSwitch(CrewTypesSwitch.SwitchSelection selection);

        void setPageIndex(int index);

        void expandDrawer();

        void collapseDrawer();

        void showOrderDetails();

        void setRouteLocked(boolean locked);

        void setRouteDistance(double distance);

        void reloadData();

        void refreshStops();

        /**
         * Both panel calls take the panel view itself.
         */
        void detachBottomPanel(MainMenuView tabsView);

        void attachBottomPanel(MainMenuView tabsView);

        void showLoading();

        void hideWarning();

        void showWarning(boolean isWarning, String message);

        void hideBottomPanel();

        void clearSelection();

        void cancelRoute();

        void openPaymentScreen();

        void showPaymentOptions(MapLayer layer);

        void closeDetails();

        void resetRoute();

        void startOrdersTimer();

        void refreshOrders();

        void setMenuState(OrderScreen state);

        void pauseUpdates();

        void updateTabs();

        void showCrewGroupDetails();

        void refreshCrewGroups();

        void hideCrewGroups();

        void showCrewsEmpty();

        void hideSearch();

        void handleBack();

        boolean canGoBack();

        void resetCrewTypes();

        void setCrewsEnabled(boolean enabled);

        void showErrorMessage(String message);

        void onStart2();

        void clearCache();

        void dismissDialogs();

        void showTransportList();

        void hideTransportList();

        void applyStatus(AddressFocus addressFocus, String status);

        /**
         * index selects among dialogContainers; the actions runs once the card transition ends.
         */
        void animateCardTransition(View cardContainer, View cardOrder, View cardStatus, View[] dialogContainers, int index, int resId, PropertyAnimation.EndListener actions);

        /**
         * Takes the same views, index and end listener as animateCardTransition(), without the
         * resource id.
         */
        void animateFadeTransition(View cardContainer, View cardOrder, View cardStatus, View[] dialogContainers, int index, PropertyAnimation.EndListener actions);
    }
}
