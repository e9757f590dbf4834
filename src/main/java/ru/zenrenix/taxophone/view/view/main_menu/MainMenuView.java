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
 * Menu panel at the bottom of the main screen: payment and requirements tabs, pre-order time,
 * comment field, auction control and the footer action button. Its layout and click handlers
 * depend on two fields, appMode (which screen flow is active) and displayingType (which step is
 * open). Callers must set both before calling refreshState(), because no other method rebuilds the
 * view from them.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class MainMenuView extends BaseMainMenuButtonView implements
        TopMenuView.AddressesListener,
        CrewTypesMenuView.Listener,
        PaymentOptionsMenuView.MenuListener,
        MenuSelectRequirementsView.MenuListener,
        JaldaToRequestView.JaldaToListener,
        JaldaToView.Listener,
        WorkTypesListView.RequestListener,
        BaseCrewTypesPager.CrewGroupListener,
        PagerView.MenuListener,
        MenuSelectRequirementsListView.RequirementsListListener,
        MenuSelectPreOrderView.OrderChangeListener,
        PaymentMenuView.Listener,
        AdditionalRequirementView.AdditionalViewListener,
        MenuCommentView.CommentListener,
        MenuTrackListView.MenuTrackListener,
        PhoneToDialView.OnDoneActionListener,
        RequirementsListView.RequestListener,
        CrewTypeSelectView.CrewTypeSelectListener,
        WebMenuView.CloseListener,
        RequirementsCallbacks.Listener,
        SelectCrewListView.SelectCrewListener,
        MenuBonusView.MenuBonusListener,
        PromoCodeMenuView.Listener,
        MenuActionListener,
        MenuPreScreenView.PreScreenListener,
        MenuComboAddressesView.AddressesListener,
        EntranceCommentView.EntranceCommentListener,
        RequestAmountView.AmountListener,
        AuctionAmountView.AuctionAmountListener,
        StopListFragment.StopListCallback,
        StopDetailView.ScrollListener {

    /**
     * Shown only while isAuctionAvailable() is true. It shares the footer row with footerButton,
     * and buttonsGuideline splits the row between them.
     */
    private AuctionControlView auctionControl;
    /**
     * Splits the footer row between the auction control and the footer button. A guidePercent of
     * 0.5 means both are shown; 0.0 means the footer button takes the whole width.
     */
    private Guideline buttonsGuideline;
    private Listener listener;
    /**
     * Height of additionalButtons. It is measured once in measureButtonsHeights() and stays cached
     * while it is non-zero.
     */
    private int buttonsHeight;
    /**
     * One-shot flag set by the host. updateViewsVisibility() clears it after it has requested
     * crews, so crews are asked for only once per setUseAnimation(true).
     */
    private boolean useAnimation;
    /**
     * Height of this view minus buttonsHeight, cached the same way. A value of 0 means it has not
     * been measured yet.
     */
    private int withoutButtonsHeight;
    private ConstraintLayout additionalButtons;
    private View paymentOptionsTab;
    private ImageView paymentOptionsIcon;
    private ImageView paymentOptionsIconBackground;
    private TextView paymentTypeText;
    private TextView paymentSubtitle;
    private View requirementsTab;
    private ImageView requirementsIcon;
    private ImageView requirementsIconBackground;
    private TextView requirementsCount;
    private TextView requirementsLabel;
    private TextView preOrderTime;
    private TextView flightNumberText;
    private Group paymentOptionsGroup;
    private Group requirementsGroup;
    private Button addTechButton;
    private FooterButtonView footerButton;
    private EditText commentInput;
    private View tabsSeparator;
    private View footerSeparator;

    /**
     * Holds every subscription made in subscribeToData(). resumeDisposables() operates on this
     * container.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /** Payment tab icons, rendered once and kept: Visa bonus, and Mastercard or SberPay bonus. */
    private Bitmap visaBonusBitmap;
    private Drawable visaBonusDrawable;
    private Bitmap cardBonusBitmap;
    private Drawable cardBonusDrawable;

    /**
     * Currently open step. Tab clicks and the special-transport handlers write it before they
     * notify the listener, and the footer text and click handler are chosen from it.
     */
    private OrderStep displayingType = OrderStep.NOTHING_SELECTED;

    /**
     * Recomputed on each refreshState() by updateJaldaToMode() and updateAppMode(). It
     * stays APP_IN_UNSPECIFIED_MODE until a customization is loaded.
     */
    private AppMode appMode = AppMode.APP_IN_UNSPECIFIED_MODE;

    /**
     * Guards the auction show/hide animation. It is cleared when an animation starts and set again
     * by onAuctionShown(), onAuctionHidden() or resetAnimation(), so two animations never overlap
     * on the guideline.
     */
    private boolean canAnimate = true;

    public MainMenuView(Context context) {
        super(context);

        // Inflates the layout and subscribes to the caches right away, so data updates can call
        // refreshState() before a listener is set. Every listener call is therefore null-checked.
        initViews();
    }

    /**
     * Opens the add-special-transport step. It does nothing when special-transport destinations
     * are disabled or when no listener is set.
     */
    private void onAddTechButtonClick(View view) {
        if (JaldaToService.getInstance().areDestinationsEnabled() && listener != null) {
            OrderStep step = OrderStep.ADDING_SPECIAL_TRANSPORT;
            // The step is stored before the listener is told, so the refreshState() that follows
            // builds the footer for the new step.
            setDisplayingType(step);
            listener.onRequest(step);
            refreshState();
        }
    }

    private void sendAuctionPriceChangeEvent() {
        AnalyticsManager.getInstance().trackCustomEvent("on_auction_myprice_change", new Bundle());
    }

    private void onAuctionControlClick(View view) {
        if (isAuctionAvailable()) {
            if (listener != null) {
                listener.openAuctionControl();
            }
        }
    }

    /**
     * Footer action while choosing a crew type in full mode. If any grouping exists (crew groups,
     * partner types or super groups), it moves on to the next step. Otherwise it opens the flat
     * crew type list.
     */
    private void onCrewTypeFooterClick(OrderProvider orderProvider, CrewTypesCache crewTypesCache, View view) {
        if (orderProvider.isFullModeEnabled()
                && (crewTypesCache.hasNormalOrSuperGroupTypes() || crewTypesCache.hasPartnerTypes() || crewTypesCache.hasSuperGroups())) {
            // Despite the getter-like name, this call performs the next-step navigation and
            // returns nothing.
            getFullModeClickHandler();
        } else if (listener != null) {
            listener.openCrewTypeSelection();
        }
    }

    /**
     * Only the auction step can block the footer. Every other step, and the case with no listener,
     * counts as ready.
     */
    private boolean isAuctionReady() {
        if (listener != null && displayingType == OrderStep.AUCTION) {
            return listener.isAuctionReady();
        }

        return true;
    }

    /**
     * Footer action on the payment, requirements and pre-order steps of full mode. The checks run
     * in this order: auth, then service area, then resume, then create.
     */
    private void onPaymentFooterClick(OrderProvider orderProvider, View view) {
        if (!AuthManager.getInstance().hasToken()) {
            // Without a token the login screen opens, and the button stays in progress until the
            // next refresh clears it.
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }

        if (!MapSettings.getInstance().isInServiceArea(false)) {
            // Outside the service area the button loses its click handler. updateFooterButton()
            // sets a handler again on the next refresh.
            footerButton.setClickListener(null);
            return;
        }

        // Resuming a pending order takes priority over creating a new one. This branch calls
        // listener without a null check.
        if (orderProvider.isPendingOrderFlag() && orderProvider.hasActiveOrder()) {
            listener.resumeOrder();
            return;
        }

        if (listener != null) {
            // If the order check is not both done and confirmed, the order is prepared before
            // creation is requested.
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
     * Toggle: clicking the payment tab while it is already open goes back to NOTHING_SELECTED. The
     * target step is fixed when the listener is created, so the listener must be rebuilt after
     * displayingType changes. setupTabClickListeners() and setPaymentOptionsTabEnabled() do this.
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
     * Same toggle rule as the payment tab, applied to the requirements step. The target step is
     * also captured when the listener is built.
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

    private void onAddressFooterClick(View view) {
        if (listener != null) {
            listener.onAddressesDone();
            AnalyticsManager.getInstance().trackAddressesDone();
        }
    }

    /**
     * Sets icon, tinted background icon, title and subtitle for the current payment type. Two
     * image layers are drawn: the plain icon, and a copy tinted with secondary_accent_color.
     * animateTabs() cross-fades between the two to show the selection.
     */
    private void updatePaymentOptionsTab() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        PaymentController paymentController = PaymentController.getInstance();

        // Error state when no payment is available to this client and QR payment is off. The
        // subtitle is cleared and the type switch is skipped.
        if (!paymentController.isPaymentAllowed(clientInfo) && !paymentController.getPaymentOptions().useQR()) {
            paymentOptionsIconBackground.setImageDrawable(
                    BitmapUtils.loadTintedDrawable(R.drawable.ic_no_payments, R.color.secondary_accent_color));
            paymentOptionsIcon.setImageDrawable(BitmapUtils.loadDrawable(R.drawable.ic_no_payments));
            paymentTypeText.setText(R.string.no_payments_available_msg);
            paymentSubtitle.setText(null);
            return;
        }

        // The type string must be one of the literals in the switch below. Any other value returns
        // early and leaves the tab as it was.
        String currentPaymentType = paymentController.getPaymentOptions().getCurrentPaymentType();
        // The subtitle is filled before the switch. The qr and cash branches then clear it again.
        updatePaymentSubtitle(currentPaymentType, clientInfo);

        switch (currentPaymentType) {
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
                // qr and cash return here with their own small top margin and never reach the zero
                // margin set at the end of the method.
                setTopMargin(paymentTypeText, (int) getResources().getDimension(R.dimen.micro_margin));
                setImageLayout(false);
                return;
            }
            case "card": {
                paymentOptionsIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                CardForStorage usedBankCard = getUsedBankCard();
                // A selected card drives the icon. When no card is selected, the bonus-card icon
                // is used.
                if (usedBankCard != null) {
                    if (hasBonusPayment()) {
                        if (usedBankCard.isBrandVisa()) {
                            // The Visa bonus bitmap and drawable are loaded once and reused on
                            // later refreshes.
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
                            // Mastercard and SberPay share the cardBonusBitmap/cardBonusDrawable
                            // cache. Whichever branch fills it first decides the image the other
                            // branch shows later.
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
                            // SberPay uses CENTER_INSIDE and no top margin, so the logo fits
                            // without cropping.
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

                    // The title follows the account rather than the card brand. Only a SberPay
                    // card shows its brand name.
                    if (hasSberPayCardSelected()) {
                        paymentTypeText.setText("SberPay");
                    } else if (clientInfo != null && clientInfo.isEntityClientType()) {
                        paymentTypeText.setText(R.string.activity_balance_item_client_type_entity);
                    } else if (!canUseEmployees() && (!isFamilySimpleUser() || !isFamilyCardUsed())) {
                        paymentTypeText.setText(R.string.activity_balance_item_client_type_individual);
                    } else {
                        paymentTypeText.setText(R.string.nav_item_favorites_family_msg);
                    }
                    // Both card branches fall through to the shared tail, which sets a zero top
                    // margin and the small icon layout.
                    break;
                }
                // The return value of this call is ignored.
                hasBonusPayment();
                paymentOptionsIcon.setImageDrawable(
                        BitmapUtils.loadTintedDrawable(R.drawable.ic_bank_card_bonus, R.color.secondary_accent_color));
                break;
            }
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
            // Google Pay uses the large icon layout (1.55x) and a white backing behind the tinted
            // mark.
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
            // Cashless shows an account icon: business or individual, each with a bonus variant.
            // When neither account type matches, the previous icon stays.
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
                // The subtitle shows the client name. Without client info it falls back to the
                // individual label, and this overrides what updatePaymentSubtitle() set.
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

        setTopMargin(paymentTypeText, 0);
        setImageLayout(false);
    }

    private void onPartnerClick(View view) {
        if (listener != null) {
            listener.onPartnerDone();
            AnalyticsManager.getInstance().trackPartnerDone();
        }
    }

    /**
     * The pre-order time is shown only for a pre-order that is not "now", and only outside special
     * transport. Otherwise the text is cleared and the view is hidden.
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
                // For an immediate pre-order the old text is kept unless the provider asks for it
                // to be cleared. The view is hidden either way.
                if (!orderProvider.isPriorOrderEnabled()) {
                    preOrderTime.setText(null);
                }
                // INVISIBLE rather than GONE, so the tab layout does not shift.
                preOrderTime.setVisibility(INVISIBLE);
            }
            return;
        }

        preOrderTime.setText(null);
        preOrderTime.setVisibility(INVISIBLE);
    }

    private void onCodeClick(View view) {
        if (listener != null) {
            listener.onCodeDone();
        }
        sendCodeDoneEvent();
    }

    /**
     * The requirement badge counts only in fast mode, and only when a crew type is selected. In
     * all other modes the whole requirements group is hidden.
     */
    private void updateRequirementsCount() {
        if (appMode == AppMode.APP_IN_FAST_MODE) {
            CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
            if (selectedCrewType != null) {
                List<?> requirements = RequirementsRepository.getInstance()
                        .getCrewRequirements(selectedCrewType, true, false);
                if (requirements != null && !requirements.isEmpty()) {
                    requirementsCount.setText(String.valueOf(requirements.size()));
                    // The address editor covers the badge, so the count is kept but hidden.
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
            requirementsGroup.setVisibility(INVISIBLE);
            requirementsCount.setVisibility(INVISIBLE);
        }
    }

    private void onBonusClick(View view) {
        if (listener != null) {
            listener.onBonusDone();
        }
        sendBonusDoneEvent();
    }

    /**
     * Switches the window to adjust-pan, so the keyboard pans the content instead of resizing it
     * while the comment field is edited. It only applies when the context is an AppCompatActivity.
     */
    private void setAdjustPanInputMode() {
        Context context = getContext();
        if (context instanceof AppCompatActivity) {
            // SOFT_INPUT_ADJUST_PAN
            ((AppCompatActivity) context).getWindow().setSoftInputMode(32);
        }
    }

    private void onEntranceClick(View view) {
        if (listener != null) {
            listener.onStepClosed();
        }
    }

    /**
     * Cross-fades the tab visuals to match displayingType. The selected tab gets the plain icon,
     * the other tab the tinted background icon, and the tab colours swap accordingly.
     */
    private void animateTabs() {
        int colorOnOrange = ContextCompat.getColor(getContext(), R.color.tabs_transparent_layer);
        int colorSelected = ContextCompat.getColor(getContext(), R.color.accent);
        int colorDeselected = ContextCompat.getColor(getContext(), R.color.secondary_accent_color);

        ImageView animatedIconToShow;

        // 16777215 is a fully transparent white
        switch (displayingType) {
            case SELECTING_PAYMENT_OPTIONS:
                // Background animation goes from colorOnOrange to transparent on the selected tab,
                // and the reverse on the other one.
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
            // No tab selected: both tabs fade back to transparent and show their plain icons.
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

        // Fades in the background icon of the tab that is not selected. The default branch
        // returned earlier because it already set every icon.
        ViewAnimUtils.animateAlpha(animatedIconToShow, 1.0F);
    }

    private void onAuctionTabClick(View view) {
        if (listener != null) {
            listener.onAuctionDone();
        }
    }

    /**
     * A negative margin is ignored rather than applied. The layout params must be
     * MarginLayoutParams or the cast throws.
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
     * Default footer action in full mode's middle screen. After the auth, service-area and resume
     * checks, partner and frame-partner crews jump to their own steps; every other crew goes to
     * the next step.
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

        // Resume is skipped when super groups exist, so the user still picks a group.
        if (orderProvider.isPendingOrderFlag() && orderProvider.hasActiveOrder()
                && !CrewTypesCache.getInstance().hasSuperGroups()) {
            // Same as the payment footer: this branch calls listener without a null check.
            listener.resumeOrder();
            return;
        }

        if (listener != null) {
            CrewType selectedCrewType = crewTypesCache.getSelectedCrewType();

            if (selectedCrewType != null) {
                CrewType.CrewGroupProperties crewGroupProperties = selectedCrewType.getCrewGroupProperties();

                // Partner and frame-partner crews return here with their own analytics event, so
                // no "next button" event is sent for them.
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

    private void setupAuctionControl() {
        auctionControl.getClickableView().setOnClickListener(this::onAuctionControlClick);
    }

    /**
     * Editor action 6 is IME_ACTION_DONE. It triggers the field's done handling so the typed
     * comment is committed.
     */
    private void submitComment() {
        commentInput.onEditorAction(6);
    }

    /**
     * Picks the footer click handler for the current mode and step. It logs the mode -> step pair
     * and refreshes the label first, so the text and the action always come from the same state.
     */
    private void updateFooterButton() {
        OrderProvider orderProvider = OrderProvider.getInstance();
        CrewTypesCache crewTypesCache = CrewTypesCache.getInstance();
        JaldaToService jaldaToService = JaldaToService.getInstance();

        String message = appMode.name() + " -> " + displayingType.name();
        Logger2.getInstance().debug(MainMenuView.class, message);

        updateFooterButtonText();

        switch (appMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN: {
                switch (displayingType) {
                    case SELECTING_CREW_TYPE:
                    case BUS_SELECTED:
                        // The handler lambdas capture the provider singletons once, at the moment
                        // the handler is built.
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
                    // Every other step in the middle screen, NOTHING_SELECTED included, goes
                    // through the crew-group flow.
                    default:
                        footerButton.setClickListener(view -> onCrewGroupFooterClick(orderProvider, crewTypesCache, view));
                        return;
                }
            }

            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_FAST_MODE: {
                // A new order can be started only while active orders are under the maximum, and a
                // single active order blocks it unless multiple orders are allowed. Example: max 3
                // with 1 active and multiple orders disallowed sends the user to My Orders.
                if (orderProvider.getOrdersCount() < orderProvider.getMaxOrdersCount()
                        && (orderProvider.isMultiOrderEnabled() || orderProvider.getOrdersCount() != 1)) {
                    OrderStep step = displayingType;
                    if (step == OrderStep.SELECTING_CREW_TYPE || step == OrderStep.SELECTING_ROUTE) {
                        footerButton.setClickListener(this::onSelectCrewClick);
                        return;
                    }

                    if (step == OrderStep.SELECTING_PAYMENT_OPTIONS || step == OrderStep.SELECTING_REQUIREMENTS) {
                        // Outside the service area the payment and requirements steps get no
                        // handler. Inside it, they fall through to create the order.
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

                // The active order limit has been reached, so the button opens My Orders instead
                // of creating an order.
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

    private void onMyOrdersClick(View view) {
        if (!AuthManager.getInstance().hasToken()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }

        // The comment is submitted on the next frame, so it is committed before the screen
        // changes.
        commentInput.post(this::submitComment);

        if (listener != null) {
            listener.openMyOrders();
        }
    }

    private void setupCommentInput() {
        commentInput.setOnTouchListener(this::onCommentTouch);
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke is written straight to the order. updateCommentInput() writes
                // the stored comment back into the field.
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
     * Each data source triggers a refresh on the main thread, and every subscription goes into
     * disposables. Errors are only logged, except for client info, which re-enables crew type
     * selection.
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

        // Client info is received on a background scheduler. Crew type selection is disabled on
        // the main thread while the update is handled, then onClientInfoUpdated runs on the main
        // thread.
        Disposable clientInfoSubscription = ClientInfoManager.getInstance().getClientInfoObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::disableCrewTypesSelection)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onClientInfoUpdated, this::onClientInfoError);

        disposables.add(clientInfoSubscription);
    }

    private void onFastCommentFooterClick(View view) {
        if (listener != null) {
            listener.onCommentDone();
        }
    }

    private void setupTabClickListeners() {
        paymentOptionsTab.setOnClickListener(createPaymentOptionsClickListener());
        requirementsTab.setOnClickListener(createRequirementsClickListener());
    }

    private void onFastPhoneFooterClick(View view) {
        if (listener != null) {
            listener.onPhoneDone();
        }
    }

    private void onFastAddressFooterClick(View view) {
        if (listener != null) {
            listener.onAddressesDone();
            AnalyticsManager.getInstance().trackAddressesDone();
        }
    }

    /**
     * payment_type_subtitle is switched along with the group and follows the same rule, so it
     * never shows while the group is hidden.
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
     * Animates the auction control in or out only when no animation is running. It is shown only
     * if the guideline is under 50%, meaning it is not shown yet, and hidden only if it is
     * currently visible.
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

    private void onFastCodeFooterClick(View view) {
        if (listener != null) {
            listener.onCodeDone();
        }
        sendCodeDoneEvent();
    }

    private void onFastBonusFooterClick(View view) {
        if (listener != null) {
            listener.onBonusDone();
        }
        sendBonusDoneEvent();
    }

    /**
     * Measures once and caches. Later calls keep the first non-zero values, even after the layout
     * changes.
     */
    private void measureButtonsHeights() {
        if (buttonsHeight == 0) {
            // The larger of laid-out and measured height is taken, so a view that is measured but
            // not yet laid out (height 0) still gives a value.
            buttonsHeight = Math.max(additionalButtons.getHeight(), additionalButtons.getMeasuredHeight());
        }

        if (withoutButtonsHeight == 0) {
            // Needs buttonsHeight computed first. Example: view 600px with buttons 120px gives
            // 480px.
            withoutButtonsHeight = ViewAnimUtils.measureHeight(this) - buttonsHeight;
        }
    }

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

    private void onInvoiceFooterClick(View view) {
        if (listener != null) {
            listener.onInvoiceAmountDone();
        }
    }

    /**
     * Reloads the comment from the order and puts the cursor at its end. It assumes getComment()
     * is not null.
     */
    private void updateCommentInput() {
        int commentVisibility = OrderProvider.getInstance().isCommentAllowed() ? VISIBLE : INVISIBLE;
        commentInput.setVisibility(commentVisibility);
        commentInput.setHint(R.string.finish_order_comment_hint);
        commentInput.setText(OrderProvider.getInstance().getComment());
        commentInput.setSelection(OrderProvider.getInstance().getComment().length());
    }

    /**
     * Shows or hides the tabs, separators and extra buttons for the current mode and step. The
     * address editor always ends in hideTabs() and gets no tabs.
     */
    private void updateViewsVisibility() {
        measureButtonsHeights();

        switch (appMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                if (displayingType != OrderStep.EDITING_ALL_ADDRESS) {
                    additionalButtons.setVisibility(GONE);
                    updatePaymentOptionsVisibility();
                    requirementsGroup.setVisibility(INVISIBLE);
                    requirementsCount.setVisibility(INVISIBLE);
                    addTechButton.setVisibility(GONE);
                    preOrderTime.setVisibility(VISIBLE);
                    tabsSeparator.setVisibility(VISIBLE);
                    return;
                }
                // The address editor falls through to hideTabs(false), so the extra buttons keep
                // their current visibility.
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
                // Final screen and unspecified mode, while the address editor is open: the tabs
                // are hidden but the extra buttons are kept visible.
                hideTabs(true);
                return;
            case APP_IN_FAST_MODE: {
                OrderStep step = displayingType;
                if (step != OrderStep.EDITING_ALL_ADDRESS && step != OrderStep.SELECTING_CREW_TYPE) {
                    updatePaymentOptionsVisibility();
                    // With a crew selection step, the one-shot animation flag resumes crew
                    // selection, except while the crew step itself is open. Without it, crews are
                    // requested instead.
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
                    requirementsCount.setVisibility(VISIBLE);
                    addTechButton.setVisibility(GONE);
                    preOrderTime.setVisibility(VISIBLE);
                    tabsSeparator.setVisibility(VISIBLE);
                    return;
                }
                break;
            }
            case APP_IN_SPECIAL_TRANSPORT_MODE: {
                preOrderTime.setVisibility(GONE);
                // Uses the same ordinal values as updateFooterButton(). Example: 0 and 1 show only
                // the separators and hide all tabs with GONE.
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
                // The animation flag may still be set here if the branch above did not consume it,
                // so crews are requested at most once more.
                if (useAnimation) {
                    useAnimation = false;
                    requestCrewsIfNeeded();
                }
                return;
            }
            default:
                return;
        }

        hideTabs(false);
    }

    private void onFastAuctionFooterClick(View view) {
        if (listener != null) {
            listener.onAuctionDone();
        }
        sendAuctionPriceChangeEvent();
    }

    /**
     * Without a listener the invoice counts as ready, so the footer is not blocked.
     */
    private boolean isInvoiceReady() {
        if (listener != null) {
            return listener.isInvoiceReady();
        }

        return true;
    }

    private void requestCrewsIfNeeded() {
        OrderProvider orderProvider = OrderProvider.getInstance();
        if (listener != null && orderProvider.isFastMode()) {
            listener.requestCrews();
        }
    }

    private void onSpecialSelectCrewTypeClick(View view) {
        if (listener != null) {
            listener.openCrewTypeSelection();
        }
    }

    /**
     * Moves the guideline inside additionalButtons to share width between the tabs. 0.5 splits the
     * width evenly. 1.0 gives it all to payment. 0.0 gives it all to requirements. -1 leaves the
     * position unset, so the XML value applies.
     */
    private void updateGuideline() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(additionalButtons);
        boolean paymentOptionsDisabled = !PaymentController.getInstance().isNotPaymentBlocked();

        switch (appMode) {
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                constraintSet.setGuidelinePercent(R.id.guideline, -1.0F);
                break;
            case APP_IN_FAST_MODE:
                // In fast mode, if neither tab is visible, the guideline is left where it was.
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
            default:
                if (paymentOptionsDisabled) {
                    constraintSet.setGuidelinePercent(R.id.guideline, 0.0F);
                } else {
                    constraintSet.setGuidelinePercent(R.id.guideline, 0.5F);
                }
                break;
        }

        constraintSet.applyTo(additionalButtons);
        additionalButtons.requestLayout();
    }

    /**
     * Special transport mode is on only when destinations and the service are both enabled.
     * Otherwise the mode is derived from the customization and the order settings.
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

    private void onJaldaToRequestClick(JaldaToService jaldaToService, View view) {
        if (!AuthManager.getInstance().hasToken()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }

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
     * Crew type selection is enabled only for a valid cache that holds at least one crew type. An
     * empty or null list disables it.
     */
    private void updateCrewTypesSelection(ListCrewTypes listCrewTypes) {
        boolean cachedDataValid = CacheableData.isCachedDataValid(listCrewTypes);
        boolean hasCrewTypes = listCrewTypes != null && listCrewTypes.getCrewTypes() != null
                && listCrewTypes.getCrewTypes().size() > 0;
        setCrewTypesSelectionEnabled(cachedDataValid && hasCrewTypes);
    }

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
     * Hides the comment field for every mode except the final screen. On the final screen it is
     * refreshed from the order, unless the address editor is open. In special transport it is
     * hidden only on the listed steps.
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
     * Next step after the special-transport request. If manual selection is not allowed and no
     * transport is listed, the order is created directly. Otherwise the available-transport step
     * opens, and it also opens when no car bundle exists.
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
                // The button is put in progress before creation, because there is no further step
                // where it would be set.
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

    private static void logCustomizationError(Throwable e) {
        Logger2.getInstance().logException(e);
    }

    /**
     * Fills or clears the payment subtitle by client type and payment type. The subtitle becomes
     * INVISIBLE only when there is no client info, or for a SberPay card in non-compact mode.
     */
    private void updatePaymentSubtitle(String paymentType, ClientInfo clientInfo) {
        paymentSubtitle.setText(null);

        if (clientInfo != null) {
            CardForStorage usedBankCard = getUsedBankCard();
            switch (clientInfo.getClientType()) {
                case INDIVIDUAL: {
                    switch (paymentType) {
                        case "card":
                            if (usedBankCard != null) {
                                // In compact mode the truncated card number is shown and the
                                // visibility is left as it is.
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
                            // Cashless labels appear only outside the final screen and special
                            // transport, and only while payment options are enabled.
                            if (!appMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN)
                                    && !JaldaToService.getInstance().areDestinationsEnabled()
                                    && PaymentController.getInstance().isNotPaymentBlocked()) {
                                paymentSubtitle.setVisibility(VISIBLE);
                                // The individual label is used unless the client has employees or
                                // a family account. In that case the family label is used.
                                if (!clientInfo.hasEmployees() && !clientInfo.isFamilyAccountForSimpleUser()) {
                                    // The label goes into the payment title, not the subtitle. See
                                    // setCacheLessPaymentOptionSubtitle().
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
                case ENTITY:
                    // Entity clients get no subtitle on the final screen or in special transport.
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
     * The payment tab is enabled only when the customization cache is valid and both the profile
     * and the cache are loaded.
     */
    private boolean isPaymentOptionsAvailable(Customization customization, boolean profileLoaded, boolean cacheLoaded) {
        return CacheableData.isCachedDataValid(customization) && profileLoaded && cacheLoaded;
    }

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
     * The requirements tab is enabled only when all three caches are valid and the order has a
     * requirement, a pre-order, a comment or comment mode turned on.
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
     * Recomputes visibility, tab contents and tab enabled states. The pager is enabled only when
     * both tabs are usable. The guideline is applied last, so it sees the visibility set above.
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

        if (listener != null) {
            listener.setPagerState(paymentOptionsAvailable && requirementsAvailable);
        }

        updateGuideline();
    }

    private void onCancelTransportClick(View view) {
        setDisplayingType(OrderStep.NOTHING_SELECTED);
        if (listener != null) {
            listener.onStepClosed();
        }
    }

    /**
     * Returns false so the field still receives the touch and gets focus.
     */
    private boolean onCommentTouch(View view, MotionEvent event) {
        setAdjustPanInputMode();
        return false;
    }

    private View.OnClickListener getCreateOrderClickListener() {
        return this::onCreateOrderClick;
    }

    /**
     * Navigates to the next full-mode step. Partner crews inside a super group go to their partner
     * step. A plain crew on the crew or route step opens crew selection. Everything else goes to
     * the first available of requirements, payment or pre-order time, and with none of them the
     * order is created right away.
     */
    private void getFullModeClickHandler() {
        CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
        if (selectedCrewType != null && selectedCrewType.isInSuperGroup() && selectedCrewType.isPartnerType()) {
            CrewType.CrewGroupProperties crewGroupProperties = selectedCrewType.getCrewGroupProperties();
            // A partner crew without group properties does nothing and sends no event.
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
                // These listener calls are not null-checked. The caller must guarantee a listener
                // is set.
                listener.onRequest(OrderStep.SELECTING_PAYMENT_OPTIONS);
            } else {
                // When the order is created directly the method returns without the "next button"
                // event.
                if (!OrderProvider.getInstance().isPreOrderEnabled()) {
                    listener.createOrder();
                    return;
                }
                listener.onRequest(OrderStep.SELECTING_PRE_ORDER_TIME);
            }
        }

        sendNextButtonEvent();
    }

    /**
     * Returns the card currently in use. A family-account user gets the family card tied to the
     * gate owner and the client id. With no client info or no payment options, it returns null.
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

    private void checkResumeCrewSelection() {
        OrderProvider orderProvider = OrderProvider.getInstance();
        // Crew selection is requested only when the order has a crew step or multiple
        // destinations.
        if (listener != null && (orderProvider.isCrewSelectionEnabled() || orderProvider.hasStops())) {
            listener.requestCrewSelection();
        }
    }

    private void onCrewTypesUpdated(ListCrewTypes listCrewTypes) {
        refreshState();
    }

    @ColorInt
    private int resolveTabColor(boolean enabled) {
        @ColorInt int activeColor = ContextCompat.getColor(getContext(), R.color.accent);
        @ColorInt int disabledColor = ContextCompat.getColor(getContext(), android.R.color.darker_gray);

        // Disabled tabs are tinted gray and enabled tabs use the accent colour.
        return !enabled ? disabledColor : activeColor;
    }

    private static void logCacheError(Throwable e) {
        Logger2.getInstance().logException(e);
    }

    /**
     * Opening a tab stores the step, tells the listener and refreshes right away, so the footer
     * matches the new step. Without a listener the click does nothing.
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
     * re-enables it through refreshAll(), and onClientInfoError re-enables it directly.
     */
    private void disableCrewTypesSelection(ClientInfo clientInfo) {
        setCrewTypesSelectionEnabled(false);
    }

    /**
     * The views must be found before listeners or subscriptions touch them. Tabs start disabled
     * until the data arrives. initSeparators() runs after subscribeToData(), so a synchronous
     * emission at subscribe time would reach separators that are still null.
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
     * Re-picks the selected crew type for the new client. If it changed, the requirements are
     * copied from the old crew to the new one.
     */
    private void onClientInfoUpdated(ClientInfo value) {
        CrewType oldSelected = CrewTypesCache.getInstance().getSelectedCrewType();
        CrewTypesCache.getInstance().updateSelection();
        CrewType newSelected = CrewTypesCache.getInstance().getSelectedCrewType();

        if (oldSelected != null && newSelected != null && !oldSelected.equals(newSelected)) {
            RequirementsRepository.getInstance().copyRequirements(oldSelected, newSelected);
        }

        // A refresh happens only if a crew was selected before, it was not special transport, and
        // the crew cache is not updating.
        if (oldSelected != null && !oldSelected.isJaldaTo() && !(CrewTypesCache.getInstance().getCachedCrewTypes() == null)) {
            refreshAll();
            refreshState();
        }
    }

    private void setupAddTechButton() {
        addTechButton = findViewById(R.id.add_tech);
        addTechButton.setText(R.string.special_transport_create_order_add_tech);
        BitmapUtils.setButtonIcon(addTechButton, R.drawable.icon_add, R.drawable.add_tech_drawable,
                BitmapUtils.IconPosition.END);
        addTechButton.setOnClickListener(this::onAddTechButtonClick);
        addTechButton.setVisibility(GONE);
    }

    private void onClientInfoError(Throwable e) {
        Logger2.getInstance().logException(e);
        setCrewTypesSelectionEnabled(true);
    }

    /**
     * With the auction available, the guideline goes to 50% and the footer button gets a small
     * left margin. Without it, the guideline goes to 0% and the button gets equal margins on both
     * sides.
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
        // setLayoutParams is called even when guidelineParams is null.
        buttonsGuideline.setLayoutParams(guidelineParams);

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

    private void initRequirementViews() {
        OrderProvider orderProvider = OrderProvider.getInstance();
        requirementsTab = findViewById(R.id.select_requirements_tab_view);

        requirementsIcon = findViewById(R.id.select_requirements_icon);
        // The requirement icons are chosen once at creation by pre-order state and are not updated
        // when that state changes later.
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
     * Any step that does not belong to special transport resets to NOTHING_SELECTED. The kept
     * ordinals must match the special-transport cases in updateFooterButton().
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
     * Without a customization the mode is unspecified. Full mode with a crew step maps each step
     * to the middle or final screen; a step not listed there keeps the previous mode. When neither
     * full nor fast mode is enabled, the mode is also left unchanged.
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
     * Writes to paymentTypeText, and only on steps that are not editing addresses, the comment,
     * the phone or special transport.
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

    private void setCrewTypesSelectionEnabled(boolean enabled) {
        if (listener != null) {
            listener.setCrewTypesEnabled(enabled);
        }
    }

    private void setCurrentAppMode(AppMode appMode) {
        this.appMode = appMode;
    }

    /**
     * The large layout scales the icon to 1.55x. Example: a 40px height gives 62px.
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
     * Only the tinted types (cash and cashless) get the disabled tint. Brand logos keep their
     * colours. A disabled tab has no click handler.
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

    private void onAuctionShown() {
        canAnimate = true;
    }

    private boolean isPaymentOptionsVisible() {
        return PaymentController.getInstance().isNotPaymentBlocked()
                && !JaldaToService.getInstance().areDestinationsEnabled();
    }

    private void onAuctionHidden() {
        auctionControl.setVisibility(GONE);
        canAnimate = true;
    }

    private boolean isRequirementsVisible() {
        boolean hasRequirements = RequirementsRepository.getInstance().hasRequirementsForCurrentCrew();
        boolean isPreOrder = OrderProvider.getInstance().isPreOrderEnabled();
        return (hasRequirements || isPreOrder) && !JaldaToService.getInstance().areDestinationsEnabled();
    }

    /**
     * Performs the same editor action as submitComment(). It is posted from onCreateOrderClick.
     */
    private void submitCommentDelayed() {
        commentInput.onEditorAction(6);
    }

    private void sendNextButtonEvent() {
        AnalyticsManager.getInstance().trackCustomEvent("on_next_btn_click", new Bundle());
    }

    /**
     * Without a token the login screen opens with a return to user info. The comment is committed
     * before the order is created.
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
     * Clears and hides every tab element. It passes true only to make the extra buttons visible,
     * and it never hides them itself.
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
     * Updates only the price label. It is skipped in special transport and before any departure
     * exists.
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
     * Full rebuild, done only once the base view reports data available. The mode is decided
     * first, then the content, the footer label and handler, and the tab animation.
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
        // The auction control refreshes even while data is still missing.
        if (auctionControl != null) {
            auctionControl.updateContent();
        }
    }

    public void setAddTechButtonVisible(boolean visible) {
        addTechButton.setVisibility(visible ? VISIBLE : GONE);
    }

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

    public void refreshAuctionControl() {
        updateAuctionControlVisibility();
    }

    public void onPromoCodeClosed() {
        onCodeClick(this);
    }

    public void onBonusClosed() {
        onBonusClick(this);
    }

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
     * Sets the footer label. Missing auth and being outside the service area take priority over
     * every mode. An invoice that is not ready disables the button.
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
            // Outside the service area the button stays enabled only on the bonus and code steps.
            footerButton.setEnabled(step == OrderStep.BONUS_SELECT || step == OrderStep.CODE_INPUT);
            if (isOfferType(CrewTypesCache.getInstance().getSelectedCrewType()) && displayingType == OrderStep.NOTHING_SELECTED) {
                footerButton.setText(BaseMainMenuButtonView.isOfferMode()
                        ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
            } else {
                footerButton.setLabel(null, R.string.not_in_radius_of_taxi, FooterButtonView.LineType.DOUBLE_LINE);
            }
            footerButton.setWithoutDiscountPrice(null);
            return;
        }

        if (!isInvoiceReady()) {
            footerButton.setEnabled(false);
            footerButton.setText(R.string.request_invoice_btn_text);
            footerButton.setWithoutDiscountPrice(null);
            return;
        }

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

                // Ordinal-based switch: the step numbers must match the OrderStep declaration
                // order.
                switch (displayingType.ordinal()) {
                    case 1:
                    case 27:
                        if (orderProvider.isFullModeEnabled() && !crewTypesCache.isInSuperGroupSelected() && crewTypesCache.hasSuperGroups()
                                || selectedCrewType != null && !TextUtils.isEmpty(selectedCrewType.getSuperGroupName())) {
                            footerButton.setText(R.string.button_next);
                        } else {
                            footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                        }
                        footerButton.setWithoutDiscountPrice(null);
                        return;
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
                if (!PaymentController.getInstance().isPaymentAllowed(clientInfo)
                        && !PaymentController.getInstance().getPaymentOptions().useQR()) {
                    footerButton.setErrorState(true);
                    footerButton.setLabel(null, R.string.no_payments_available, FooterButtonView.LineType.DOUBLE_LINE);
                    footerButton.setWithoutDiscountPrice(null);
                    return;
                }

                // Uses the same active-order limit as updateFooterButton(), so the label matches
                // the action.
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

                // The order limit has been reached, so the label points to My Orders.
                footerButton.setText(R.string.main_activity_to_my_orders_btn);
                return;
            }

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
     * Acts only when the result of i() is false.
     */
    public void resumeDisposables() {
        if (!disposables.isDisposed()) {
            disposables.clear();
        }
    }

    /**
     * While an order is being created, the progress state is left alone, so it does not flicker.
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
     * Returns 0 in special transport, where the buttons are not shown.
     */
    public int getButtonsViewHeight() {
        JaldaToService jaldaToService = JaldaToService.getInstance();
        if (!jaldaToService.areDestinationsEnabled()) {
            return buttonsHeight;
        }

        return 0;
    }

    public View getGuideline() {
        return buttonsGuideline;
    }

    public View getOrderActionButton() {
        return footerButton;
    }

    /**
     * Adds the corner radius to the stored height. Example: 480px with a 16px radius gives 496px.
     */
    public int getWithoutButtonsViewHeight() {
        JaldaToService jaldaToService = JaldaToService.getInstance();
        if (!jaldaToService.areDestinationsEnabled()) {
            return withoutButtonsHeight + (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
        }

        return 0;
    }

    /**
     * This only stores the step. Call refreshState() afterwards to update the views.
     */
    public void setDisplayingType(OrderStep displayingType) {
        this.displayingType = displayingType;
    }

    public void setFooterButtonState(boolean enabled) {
        footerButton.setEnabled(enabled);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setUseAnimation(boolean useAnimation) {
        this.useAnimation = useAnimation;
    }

    /**
     * Auction needs client info and both the client and the selected crew type allowing auction
     * orders.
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

    public void blockAnimation() {
        canAnimate = false;
    }

    /**
     * Starts fully transparent and fades in.
     */
    void showFooterSeparator() {
        footerSeparator.setAlpha(0.0F);
        ViewAnimUtils.animateAlpha(footerSeparator, 1f);
        footerSeparator.setVisibility(VISIBLE);
    }

    /**
     * Host callbacks for footer and tab actions. All of them run on the main thread.
     */
    public interface Listener {
        boolean isAuctionReady();

        void onSetNewTimeRequested();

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

        void onRequest(OrderStep step);

        void createSpecialOrder();

        void onManualTransportSelect();

        void requestCrewSelection();

        void openMyOrders();

        void onRefresh();

        void onBonusDone();

        void resumeOrder();

        void openAuctionControl();

        void openCrewTypeSelection();

        void setPagerState(boolean enabled);

        void onPhoneDone();

        void onPartnerDone();

        void onInvoiceAmountDone();
    }

    /**
     * Builds footer labels from order, crew and payment state. Every method reads the singletons
     * fresh on each call.
     */
    private static abstract class FooterButtonHelper {
        /**
         * Acts only on the bonus and code steps. When a discount changes the estimate, it shows
         * the discounted price and the struck-through full price; otherwise it shows the plain
         * done label.
         */
        private static void updateBonusFooter(FooterButtonView button, OrderStep state) {
            PaymentController paymentController = PaymentController.getInstance();
            OrderProvider orderProvider = OrderProvider.getInstance();

            if (state == OrderStep.BONUS_SELECT || state == OrderStep.CODE_INPUT) {
                if (orderProvider.isPreliminaryCostEnabled()) {
                    CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();

                    if (crewType != null) {
                        double preliminaryCost;
                        if (BaseMainMenuButtonView.isAuctionPriceUsed()) {
                            preliminaryCost = paymentController.getAuctionCost();
                        } else {
                            preliminaryCost = getPreliminaryCost();
                        }
                        double finalCost = PaymentController.getInstance().getFinalPrice(preliminaryCost);

                        // Example: a preliminary cost of 500 with a final cost of 450 and
                        // discounts on gives the label "~450", with "~500" as the old price.
                        if (preliminaryCost > 0.0 && preliminaryCost != finalCost
                                && PaymentController.getInstance().canShowDiscount()) {
                            boolean isFinalEstimate = crewType.isEstimateIsFinal()
                                    || paymentController.isAuctionOrder()
                                    || orderProvider.isCostFixed();

                            String prefix = "";
                            // A "~" prefix marks an estimate that is not final. Zero prices get no
                            // prefix.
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
         * Chooses the fast-mode and final-screen footer label from address completeness. Several
         * locals are named after other concepts; read each one by its initializer. Example:
         * hasBankCard is hasEmptyStops(), and handleOnlyAuctionOrders is hasCalculatedCost().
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
                    if (needToShowEstimate) {
                        if (needToShowSingleCrewEstimate) {
                            // Both points have coordinates and the route is unchanged, so a cost
                            // estimate can be shown.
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
                                        // Multiple destinations here leave the label unchanged.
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
                                    if (!needAddressToPaymentOptions && (destination == null || destination.isEmptyAddress())) {
                                        // With no destination required and none given, the
                                        // estimate is shown if auction, a fixed cost or auction
                                        // permission applies. Otherwise it falls back to a "from"
                                        // price.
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
                                        showWithPrice = handleOnlyAuctionOrders || createRealOrder || isAuctionAllowed;
                                    }
                                    showOrderButtonText(button, context, showWithPrice);
                                    return;
                                }
                            }
                            showAddressRequiredText(button, context);
                            return;
                        }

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

                    // With estimates off, the estimated cost is still shown for a single hidden
                    // crew with a calculated cost.
                    if (needToShowSingleCrewEstimate && handleOnlyAuctionOrders) {
                        showEstimatedCost(button, context);
                        return;
                    }
                    showOrderButtonText(button, context, handleOnlyAuctionOrders);
                    return;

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

            button.setText(textRes);
        }

        /**
         * Chooses the middle-screen label. Ordinals 2-4 are the payment, requirements and
         * pre-order steps, and 0 is NOTHING_SELECTED. The order of the checks decides which
         * message wins.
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
                    // When an estimate is possible with complete coordinates, control falls
                    // through to showEstimatedCost at the end.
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
                                if (!canCreateAuction && !createRealOrder && !isAuctionAllowed) {
                                    showWithPrice = handleOnlyAuctionOrders || canCreateAuctionCrew;
                                    showOrderButtonText(button, context, showWithPrice);
                                    return;
                                }
                            }
                        } else {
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

                case 0:
                    button.setWithoutDiscountPrice(null);

                    if (needToShowEstimate) {
                        if (needToShowSingleCrewEstimate) {
                            if (departure != null && departure.withCoordinates() && destination != null
                                    && destination.withCoordinates() && !orderProvider.needsTrack()) {
                                // A paid preliminary falls through to the "next" label instead of
                                // the create label.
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
                                            // The result of this call is ignored.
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

                    // Default for NOTHING_SELECTED: the label reads "next".
                    textRes = R.string.button_next;
                    break;

                default:
                    return;
            }

            button.setText(textRes);
        }

        /**
         * Returns 0 when estimates are off or no preliminary info or crew exists.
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

        private static boolean isAuctionAllowed() {
            CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();
            ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
            return crewType != null && crewType.canUseAuctionOrders() && clientInfo != null
                    && clientInfo.canUseAuctionOrders();
        }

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
         * Relies on short-circuit evaluation: the second and third terms run only when departure
         * is not null.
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

        private static boolean isStopsNeeded() {
            OrderProvider orderProvider = OrderProvider.getInstance();
            return orderProvider.isPreliminaryCostEnabled() && orderProvider.hasStops() && orderProvider.hasEmptyStops();
        }

        /**
         * True only when the cache holds exactly one crew type and it is hidden.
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
         * Builds a "need address" label from whatever is missing. Without anything missing, it
         * shows the estimated cost instead.
         */
        private static void showAddressRequiredText(FooterButtonView button, Context context) {
            boolean needDeparture = hasDepartureMissing();
            boolean needDestination = hasDestinationMissing();
            boolean needStops = isStopsNeeded();
            String textId = context.getString(R.string.fragment_menu_select_addresses_estimating_cost_need_address);

            if (needDeparture || needDestination || needStops) {
                String text;

                // The string resources chosen here do not follow their names. For example, missing
                // both points appends the "arrival" text. Check the resource text before reusing
                // them.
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
         * approximate costs on a single destination, shows "from 0" instead.
         */
        private static void showEstimatedCost(FooterButtonView button, Context context) {
            PaymentController paymentController = PaymentController.getInstance();
            OrderProvider orderProvider = OrderProvider.getInstance();
            CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();

            if (crewType == null) {
                showMinimalCost(button, context, 0.0);
                return;
            }

            if (crewType instanceof FakeCrewType) {
                // A fake crew type has its final-estimate flag copied from the order every time.
                crewType.setEstimateIsFinal(app.orders.AppSettings.isEstimateFinal());
            }

            OrderPreliminaryInfo preliminaryInfo = orderProvider.getPreliminaryInfo();

            if (preliminaryInfo == null) {
                showMinimalCost(button, context, 0.0);
                return;
            }

            boolean isFullMode = orderProvider.isFullModeEnabled();

            if (!orderProvider.hasStops() && orderProvider.isPreliminaryCostEnabled()
                    && CrewTypesCache.getInstance().hasCrewTypesWithFlag(isFullMode)) {
                showMinimalCost(button, context, 0.0);
                return;
            }

            OrderPreliminaryInfo.Cost cost = preliminaryInfo.getCostForCrewGroup(crewType);
            // Negative costs are clamped to 0.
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

                if (!paymentController.isFormattedPriceEnabled()) {
                    priceText = String.format("%1$s%2$s", prefix, paymentController.formatTotal(
                            BaseMainMenuButtonView.isAuctionPriceUsed() ? paymentController.getAuctionCost() : preliminaryCost));
                    button.setLabel(priceText, BaseMainMenuButtonView.getOrderButtonText(),
                            BaseMainMenuButtonView.getOrderButtonType());
                    return;
                }

                double finalCost = paymentController.getFinalPrice(
                        BaseMainMenuButtonView.isAuctionPriceUsed() ? paymentController.getAuctionCost() : preliminaryCost);
                // Without a real discount a single price is shown. Otherwise the discounted price
                // is the main price and the full price becomes the old one.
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
                button.setText(BaseMainMenuButtonView.isOfferMode()
                        ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                withoutDiscountPrice = null;
            }

            button.setWithoutDiscountPrice(withoutDiscountPrice);
        }

        /**
         * Shows a "from" price, or the plain create/offer text when the crew hides estimates.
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
         * Shows the "from" price when one is above 0, otherwise the create or offer text.
         * showWithPrice picks the crew's preliminary cost over its minimum cost, and auction mode
         * always uses the auction price.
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

    private MainMenuDragAnimator dragAnimator;
    private InterceptableFrameLayout mainViewContainer;
    private ViewGroup mainContainer;
    private MainMenuPanelAnimator crewGroupState;
    private MainMenuView bottomMenuView;
    private PagerView pagerView;
    private MainMenuActions actions;
    private OrderScreen displayingScreen;
    private OrderScreen previousDisplayingType;
    private CrewTypesMenuView crewTypesView;
    private ViewGroup crewTypesViewContainer;
    private ViewGroup addressContainer, additionalViewContainer;
    private boolean isCrewDetailShown;
    private SelectCrewListView busesView;
    private boolean openedFromMainScreenButton;
    private EntranceCommentView entranceView;
    private int currentTabIndex = -1;
    private boolean awaitingRouteLoad;
    private boolean drawerEnabled = true;
    private TabLayout tabLayout;
    private RequestAmountView requestAmountView;
    private boolean isAddressChangePending;
    private boolean isAutoLayoutEnabled = true;
    private boolean isAnimating;
    private WebMenuView partnerView;
    private JaldaToView jaldaToView;
    private WorkTypesListView workTypesListView;
    private JaldaToRequestView jaldaToRequestView;
    private boolean blocked;
    private MenuComboAddressesView comboAddressesView;
    private CrewGroupDetailInfoPagerView crewGroupDetailInfoPagerView;
    private boolean needToMeasureView;
    private TopMenuView addressSelectionView;
    private float dragOffset;
    private boolean draggingUp = false;
    private boolean buttonsFixed = false;
    private PaymentMenuView paymentMenuView;
    private PhoneToDialView phoneToDialView;
    private MenuCommentView commentView;
    private CrewTypeSelectView crewGroupDetailView;
    private MenuPreScreenView preScreenView;
    private RequirementsCallbacks requirementsCallbacks;
    private boolean bottomPanelLocked;
    private boolean hasPendingEntryAnimation;
    private JaldaToMenuView jaldaToMenuView;
    private AuctionAmountView auctionContainer;
    private StopsMenuView busView;
    private boolean needToLoadRouteTransport = true;
    private MenuBonusView bonusView;
    private OrderScreen savedDisplayingType;
    private PaymentFlow.Direction cancelCallback;

    @Override
    public void onReset() {
        // The whole rebuild runs once after onShow sets the flag. The flag is cleared first, so
        // later resets only turn off auto layout.
        if (hasPendingEntryAnimation) {
            hasPendingEntryAnimation = false;
            ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
            ViewAnimUtils.setHeightWrapContent(bottomMenuView);
            // These three are read before the combo and entrance views commit their input, so the
            // checks below use the state from before that commit.
            boolean isPaymentByCard = OrderProvider.getInstance().isPaymentOnCard();
            boolean isPreOrder = OrderProvider.getInstance().isRemoteOrderEnabled();
            boolean isBusCrewSelected = CrewTypesCache.getInstance().isBusesSelected();
            if (comboAddressesView != null) {
                // Finish-view events are muted while the pending input is committed and turned
                // back on afterwards. The commit then cannot trigger a second screen change while
                // this reset is running.
                comboAddressesView.setCanSendFinishViewEvent(false);
                comboAddressesView.commitInputAddress();
                comboAddressesView.setCanSendFinishViewEvent(true);
            }
            if (entranceView != null) {
                entranceView.setCanSendFinishViewEvent(false);
                entranceView.onBackPressed();
                entranceView.setCanSendFinishViewEvent(true);
            }
            // A track without a destination is dropped so the reset screen shows no stale route.
            if (OrderProvider.getInstance().isDestinationMissing()) {
                OrderProvider.getInstance().clearTrackInfo();
            }
            if (isPaymentByCard) {
                bottomMenuView.setFooterSeparatorVisible(false);
            }
            ViewAnimUtils.setHeightWrapContent(mainViewContainer);
            ViewAnimUtils.setHeightWrapContent(crewTypesViewContainer);
            ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
            crewTypesView.adjustHeight();
            // The crew type list is refreshed 250 ms later. By then the container heights set just
            // above have been applied.
            crewTypesView.postDelayed(() -> {
                refreshCrewTypes();
            }, 250);

            addressContainer.removeAllViews();
            addressContainer.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
            // With a bus crew type selected, only the main menu and bottom view are restored. The
            // main container is set to the default corner radius height, and the method returns
            // before the displaying type is reset.
            if (isBusCrewSelected) {
                showMainMenu();
                hideAnchorIfDraggableVisible();
                int originalRadius = (int) getContext().getResources().getDimension(R.dimen.main_screen_default_corner_radius);
                ViewAnimUtils.setHeight(mainContainer, originalRadius);
                addViewToContainer(R.id.bottom_view_container, bottomMenuView);
                return;
            }

            resetDisplayingType();
            setWhiteBackground();

            if (additionalViewContainer.getVisibility() != View.VISIBLE) {
                additionalViewContainer.setVisibility(View.VISIBLE);
            }

            addressSelectionView.animate().alpha(1.0f).setDuration(150).start();
            bottomMenuView.animate().alpha(1.0f).setDuration(150).start();
            addressContainer.animate().alpha(0.0f).setDuration(150).start();

            if (crewGroupState.isCrewTypesAvailable()) {
                crewTypesView.animate().alpha(1.0f).setDuration(150).start();
                // The taller of the measured height and the view's original height is used, so a
                // list measured while collapsed cannot shrink the panel.
                int maxHeight = Math.max(ViewAnimUtils.measureHeight(crewTypesView), crewTypesView.getViewOriginalHeight());
                ViewAnimUtils.setHeight(crewTypesView, maxHeight);
            }

            // With card payment on an ended order, the additional group is made visible again only
            // when the previous screen was one of the address, crew, bonus, code, entrance,
            // comment or phone screens. Its fade-in and height reset run in every case.
            if (isPaymentByCard && OrderProvider.getInstance().isOrderEnded()) {
                if (previousDisplayingType == OrderScreen.SELECTING_CREW_TYPE ||
                        previousDisplayingType == OrderScreen.SELECTING_ROUTE ||
                        previousDisplayingType == OrderScreen.EDITING_ALL_ADDRESS ||
                        previousDisplayingType == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED ||
                        previousDisplayingType == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED ||
                        previousDisplayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS ||
                        previousDisplayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS ||
                        previousDisplayingType == OrderScreen.BONUS_SELECT ||
                        previousDisplayingType == OrderScreen.CODE_INPUT ||
                        previousDisplayingType == OrderScreen.ADDING_ENTRANCE ||
                        previousDisplayingType == OrderScreen.ADDING_COMMENT ||
                        previousDisplayingType == OrderScreen.ADDING_PHONE) {
                    bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
                }

                bottomMenuView.getAdditionalGroup().animate().alpha(1.0f).setDuration(150).start();
                int additionalHeight = ViewAnimUtils.measureHeight(bottomMenuView.getAdditionalGroup());
                ViewAnimUtils.setHeight(bottomMenuView.getAdditionalGroup(), additionalHeight);
                // The separator tag is cleared so the bottom view does not keep an earlier state
                // stored there.
                bottomMenuView.getBottomSeparator().setTag(null);
                bottomMenuView.setFooterSeparatorVisible(false);
            }
            if (isPreOrder) {
                // For a pre-order coming back from one of these settings screens, the bottom
                // separator is restored to full alpha at the default corner radius height.
                if (previousDisplayingType == OrderScreen.SELECTING_REQUIREMENTS ||
                        previousDisplayingType == OrderScreen.SELECTING_CREW_TYPE ||
                        previousDisplayingType == OrderScreen.SELECTING_ROUTE ||
                        previousDisplayingType == OrderScreen.SELECTING_PAYMENT_OPTIONS ||
                        previousDisplayingType == OrderScreen.SELECTING_PRE_ORDER_TIME ||
                        previousDisplayingType == OrderScreen.BONUS_SELECT ||
                        previousDisplayingType == OrderScreen.INVOICE_AMOUNT) {

                    bottomMenuView.getBottomSeparator().setAlpha(1.0f);
                    bottomMenuView.getBottomSeparator().setVisibility(View.VISIBLE);
                    int originalRadius = (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
                    ViewAnimUtils.setHeight(bottomMenuView.getBottomSeparator(), originalRadius);

                    if (previousDisplayingType == OrderScreen.INVOICE_AMOUNT) {
                        ViewAnimUtils.setHeightWrapContent(paymentMenuView);
                    }
                }
            }
            // The crew types view is added only if it is not already in the container, so the same
            // child is never added twice.
            if (crewGroupState.isCrewTypesAvailable() && !isViewInContainer(R.id.crew_types_view_container, crewTypesView)) {
                addViewToContainer(R.id.crew_types_view_container, crewTypesView);
            }
            // A pre-order with no crew types available gets an empty crew type container.
            if (!crewGroupState.isCrewTypesAvailable() && isPreOrder) {
                crewTypesViewContainer.removeAllViews();
            }
            if (!isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
                addViewToContainer(R.id.bottom_view_container, bottomMenuView);
            }
            mainContainer.setVisibility(View.VISIBLE);
            crewTypesView.setVisibility(View.VISIBLE);
            bottomMenuView.setVisibility(View.VISIBLE);
            // The position state is set just before it is read, so the check below always holds
            // here and the address selection view always goes into the main container.
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.MAIN_POSITION);
            bottomMenuView.resetAnimation();
            bottomMenuView.refresh();
            if (dragAnimator.getPositionState() == BaseDragAnimator.ViewPosition.MAIN_POSITION) {
                replaceMainView(addressSelectionView);
            }
            setMainContainerDraggingState(true);
            // The panel animator receives the screen that resetDisplayingType chose above.
            crewGroupState.setState(displayingScreen);
            if (actions != null) {
                actions.hideCrewGroups();
                actions.collapseDrawer();
            }
            draggingUp = false;
            buttonsFixed = false;
            resetPositions();
        }
        // Auto layout is turned off on every reset, whether or not the rebuild ran.
        isAutoLayoutEnabled = false;
    }

    public void refreshMainMenu() {
        // Nothing is refreshed until a Vtm in the group is selected.
        if (VtmSelector.getInstance().getSelectedVtmInGroup() != null) {
            OrderProvider orderProvider = OrderProvider.getInstance();
            CrewTypesCache crewTypesCache = CrewTypesCache.getInstance();
            updateOrderModeByTariff();
            if (pagerView != null) {
                // The adapter is marked for rebuild before refresh so the pager does not reuse
                // pages built for the old tariff.
                pagerView.markNeedsAdapterRebuild();
                pagerView.refresh();
            }
            if (crewTypesView != null) {
                crewTypesView.onRefresh();
                // Clearing the tags on these views drops any state kept in them, so the next
                // layout pass measures again.
                crewTypesView.setTag(null);
            }
            if (crewGroupDetailInfoPagerView != null) {
                crewGroupDetailInfoPagerView.refreshAll();
                crewGroupDetailInfoPagerView.refresh();
            }
            if (bottomMenuView != null) {
                ViewAnimUtils.setHeightWrapContent(bottomMenuView);
                bottomMenuView.setTag(null);
            }
            if (additionalViewContainer != null) {
                ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
            }
            if (orderProvider.isPaymentOnCard()) {
                // Paying by card in special mode shows the additional group and hides the
                // separator. Any other payment always shows the separator.
                if (crewGroupState.isSpecialModeEnabled()) {
                    bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
                    bottomMenuView.getBottomSeparator().setVisibility(View.GONE);
                }
            } else {
                bottomMenuView.getBottomSeparator().setVisibility(View.VISIBLE);
            }
            if (crewGroupDetailView != null && orderProvider.isRemoteOrderEnabled()) {
                crewGroupDetailView.setSuperGroup(null);
            }
            if (comboAddressesView != null) {
                comboAddressesView.reloadAddresses(false);
            }
            if (mainViewContainer != null) {
                mainViewContainer.setTag(null);
            }
            if (auctionContainer != null) {
                auctionContainer.clearAmount();
            }
            // With no crew types for the current order mode and no current ones at all, the
            // container is emptied. With crew types present but an empty container, a new
            // CrewTypesMenuView is built, given this view as its actions, refreshed and added.
            if (!crewTypesCache.hasCrewTypesWithFlag(orderProvider.isRemoteOrderEnabled()) && !crewTypesCache.hasActualCrewTypes()) {
                ViewAnimUtils.setHeightWrapContent(crewTypesViewContainer);
                crewTypesViewContainer.removeAllViews();
            } else if (crewTypesViewContainer.getChildCount() == 0) {
                ViewAnimUtils.setHeightWrapContent(crewTypesViewContainer);
                crewTypesViewContainer = findViewById(R.id.crew_types_view_container);
                crewTypesView = new CrewTypesMenuView(getContext());
                crewTypesView.setListener(this);
                crewTypesView.onRefresh();
                addViewToContainer(R.id.crew_types_view_container, crewTypesView);
            }
            // The start screen is the pre-screen when that is enabled, otherwise nothing-selected.
            setDisplayingType(OrderProvider.getInstance().canUseRoute() ? OrderScreen.PRE_SCREEN : OrderScreen.NOTHING_SELECTED);
            showCrewTypesAnimated();
            showBottomViewAnimated();
            setNeedToUseAnimation(false);
            resetPositions();

            // Views are measured on the next layout before the menu is refreshed for the new
            // screen.
            measureViewsOnLayout();
            refreshMenu();
        }
    }

    @Override
    public void onConfirm() {
        if (actions != null) {
            actions.reloadData();
            AnalyticsManager.getInstance().trackCustomEvent("on_family_open", new Bundle());
        }
    }

    @Override
    public void onCommit() {
        // Opening from the main screen button returns straight to nothing-selected. Any other
        // opening goes on to payment options.
        onRequest(openedFromMainScreenButton ? OrderStep.NOTHING_SELECTED : OrderStep.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void onAddressSelected(AddressBeforeCreating address, boolean fromAutoComplete) {
        UncreatedOrder order = OrderProvider.getInstance().getUncreatedOrder();
        if (order != null && address != null) {
            order.setDestinationAddress(address);
        }
        if (fromAutoComplete) {
            AnalyticsManager.getInstance().trackPermissionGranted();
        }
        AnalyticsManager.getInstance().trackCustomEvent("on_pre_screen_template_click", new Bundle());

        // Crew types on the main screen are shown only after the drag animator reaches
        // MAIN_SCREEN. The address container is hidden at once.
        dragAnimator.updateState(BaseDragAnimator.State.MAIN_SCREEN)
                .animateToState(this::showCrewTypesMainScreen);
        addressContainer.setVisibility(View.GONE);
    }

    public void onSpecialOrderRequested() {
        if (actions != null) {
            actions.handleBack();
        }
    }

    public void onTopViewTapped(View view) {
        crewGroupState.setSelectedView(view);
    }

    public void showCrewSelection() {
        setDisplayingType(OrderScreen.SELECTING_CREW);
        refreshMenu();
    }

    @Override
    public void onLoadStart() {
    }

    @Override
    public void onShow() {
        // Setting this flag makes the next onReset or onRefresh run its full rebuild.
        hasPendingEntryAnimation = true;
        setWhiteBackground();
        // The combo addresses view goes back to departure unless the panel is in another position,
        // for example expanded.
        if (dragAnimator.getPositionState() == BaseDragAnimator.ViewPosition.BOTTOM_POSITION
                || dragAnimator.getPositionState() == BaseDragAnimator.ViewPosition.MAIN_POSITION
                || dragAnimator.getPositionState() == BaseDragAnimator.ViewPosition.NONE) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        }
    }

    public boolean isEntranceRequired() {
        return displayingScreen == OrderScreen.ADDING_ENTRANCE;
    }

    public void onPhoneCleared() {
        OrderProvider.getInstance().setPhoneToDial(null);
        OrderProvider.getInstance().setPassengerName(null);
        onRequest(OrderStep.SELECTING_REQUIREMENTS);
    }

    @Override
    public boolean isAnimationEnabled() {
        // Only the nothing-selected and pre-screen states animate.
        return displayingScreen == OrderScreen.NOTHING_SELECTED || displayingScreen == OrderScreen.PRE_SCREEN;
    }

    @Override
    public void onStateChanged(boolean isSelected) {
        if (bottomMenuView != null) {
            bottomMenuView.setFooterButtonState(isSelected);
        }
    }

    @Override
    public void onChanged() {
        bottomMenuView.updateFooterFromState();
    }

    @Override
    public void onFavoriteClicked() {
        FavoriteActivity.launchForResult(getContext());
    }

    public void onAuctionControlRequested() {
        // The auction screen opens only once preliminary info exists.
        if (OrderProvider.getInstance().getPreliminaryInfo() != null) {
            setTabsAndButtonDisplayingType(OrderScreen.AUCTION);
            setDisplayingType(OrderScreen.AUCTION);
            refreshMenu();
        }
    }

    @Override
    public void clearSelection() {
        // The route has to load again, and the combo view returns to the track afterwards.
        awaitingRouteLoad = true;
        comboAddressesView.setReturnToTrack(true);
    }

    public void onPhoneErrorOk() {
        commentView.refresh();
    }

    public void showInvoiceAmount() {
        if (actions != null && actions.canGoBack()) {
            setDisplayingType(OrderScreen.INVOICE_AMOUNT);
            refreshMenu();
        }
    }

    @Override
    public void onLastAddressSelected() {
        // Animation is enabled before the screen change so refreshMenu animates to the arrival
        // screen.
        setNeedToUseAnimation(true);
        setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refreshMenu();
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }
        if (actions != null) {
            actions.clearCache();
        }
    }

    public void collapse() {
        // The current screen is kept before collapsing so it can be restored later.
        savedDisplayingType = displayingScreen;
        // Any running drag animation is stopped first, so its completion cannot race the new
        // state's callback.
        dragAnimator.cancelAnimations();
        dragAnimator.updateState(BaseDragAnimator.State.COLLAPSE)
                .animateToState(this::onCollapsed);
    }

    public void expand() {
        dragAnimator.cancelAnimations();
        dragAnimator.updateState(BaseDragAnimator.State.EXPANDED)
                .animateToState(this::onExpanded);
    }

    @Override
    public void onCityInfoChanged(CityInfo cityInfo) {
    }

    public void setBonusCurrent(double bonusCurrent) {
        if (bonusView != null) {
            bonusView.setBonusCurrent(bonusCurrent);
        }
    }

    public void setDisplayingType(OrderScreen type) {
        if (type != null) {
            // A null type is ignored and leaves both the previous and current screens unchanged.
            // Otherwise the old screen becomes the previous one that onReset checks.
            previousDisplayingType = displayingScreen;
            displayingScreen = type;
            // Only the two address-selection screens move the saved address focus. Other screens
            // keep the focus they had.
            if (type == OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                SavedAddressesProvider.getInstance().setHolder(AddressFocus.ARRIVAL);
            } else if (type == OrderScreen.SELECTING_DEPARTURE_ADDRESS) {
                SavedAddressesProvider.getInstance().setHolder(AddressFocus.DEPARTURE);
            }
            setSelectedAddressType(type);
            setTabsAndButtonDisplayingType(type);
            if (addressContainer != null) {
                // The click actions depends on the new screen, so it is replaced on every change.
                addressContainer.setOnClickListener(getClickListener(displayingScreen));
            }
            if (actions != null) {
                actions.setMenuState(type);
            }
        }
    }

    public void setIndeterminateCostState(boolean indeterminate) {
        crewTypesView.setIndeterminateCostState(indeterminate);
    }

    public void setIndicatorVisibility(int visibility) {
        if (tabLayout != null) {
            tabLayout.setVisibility(visibility);
        }
    }

    public void setListener(MainMenuActions actions) {
        this.actions = actions;
    }

    @Override
    public void setMainContainerDraggingState(boolean isDragging) {
        mainViewContainer.setInterceptable(isDragging);
    }

    @Override
    public void onScrollStateChanged(boolean fixed, boolean pinned) {
        draggingUp = fixed;
        buttonsFixed = pinned;
        // The container counts as dragging while either flag is set.
        setMainContainerDraggingState(pinned || fixed);
    }

    @Override
    public void setNeedToLoadRouteTransport(boolean needToLoad) {
        needToLoadRouteTransport = needToLoad;
    }

    public void setNeedToMeasureView(boolean needToMeasureView) {
        this.needToMeasureView = needToMeasureView;
    }

    public void setPagerState(boolean isEnabled) {
        pagerView.setScrollable(isEnabled);
    }

    public void setScreenHeight(int screenHeight) {
        if (comboAddressesView != null) {
            comboAddressesView.setScreenHeight(screenHeight);
        }
    }

    public void onDoneAction() {
        String phoneNumber = phoneToDialView.getPhoneNumber();
        // An empty number clears the phone to dial and goes on. An invalid number shows a dialog
        // and stops here, so the step does not advance until the user picks OK or Cancel.
        if (TextUtils.isEmpty(phoneNumber)) {
            OrderProvider.getInstance().setPhoneToDial(null);
        } else {
            if (!AuthManager.getInstance().isAllowed(phoneNumber)) {
                // the dialog can only be shown from an activity context
                if (getContext() instanceof AppCompatActivity) {
                    AppCompatActivity activity = (AppCompatActivity) getContext();
                    new ConfirmDialog.Builder(activity).setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                            .setMessage(R.string.phone_to_dial_dialog_error)
                            .setPositiveButton(R.string.phone_to_dial_dialog_error_positive_btn, this::onPhoneErrorOk)
                            .setNegativeButton(R.string.app_cancel, this::onPhoneCleared)
                            .setCancelable(false)
                            .show(ConfirmDialog.Builder.defaultOptions());
                }
                return;
            }
            OrderProvider.getInstance().setPhoneToDial(phoneNumber);
        }
        onRequest(OrderStep.SELECTING_REQUIREMENTS);
    }

    public void onOrderSettingsChanged() {
        if (pagerView != null) {
            pagerView.markNeedsAdapterRebuild();
            pagerView.refresh();
            // After the rebuild the pager reselects the page the adapter had as selected.
            pagerView.setSelectedPage(pagerView.getPagerAdapter().position);
        }
        if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
            toggleCrewTypesView();
            if (paymentMenuView != null) {
                paymentMenuView.refresh();
            }
        }
        if (actions != null) {
            actions.updateTabs();
        }
    }

    @Override
    public void onFocusRequested() {
        setDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);
        refreshMenu();
    }

    public void setOpenedFromMainScreenButton(boolean opened) {
        openedFromMainScreenButton = opened;
    }

    @Override
    public void onSessionExpired() {
        pagerView.setScrollable(true);
    }

    public void onCrewTypeRequested() {
        CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
        if (selectedCrewType != null) {
            // This local variable hides the field. The field changes only through
            // setDisplayingType.
            OrderScreen displayingScreen;
            if (selectedCrewType.isBusType()) {
                // A bus crew type switches to the bus screen and turns off route transport
                // loading.
                setNeedToLoadRouteTransport(false);
                if (bottomMenuView != null) {
                    bottomMenuView.setDisplayingType(OrderStep.BUS_SELECTED);
                }
                displayingScreen = OrderScreen.BUS_SELECTED;
            } else {
                if (bottomMenuView != null) {
                    bottomMenuView.setDisplayingType(OrderStep.NOTHING_SELECTED);
                }
                displayingScreen = OrderScreen.NOTHING_SELECTED;
            }
            setDisplayingType(displayingScreen);
        }

        // These sub-views are updated only while attached to the window. Busses commit their route
        // only while a route is active.
        if (crewGroupDetailInfoPagerView != null && crewGroupDetailInfoPagerView.isAttachedToWindow()) {
            crewGroupDetailInfoPagerView.applySelectedCrewType();
        }

        if (busView != null && busView.isAttachedToWindow() && RouteManager.getInstance().isRouteActive()) {
            busView.commitCurrentRoute();
        }

        if (addressSelectionView != null) {
            addressSelectionView.expandHeightAnimated();
        }
        if (actions != null) {
            actions.resetCrewTypes();
        }
        // onCancel runs after the crew type listeners are reset and before the order params view
        // is built again.
        onCancel();

        if (JaldaToService.getInstance().areDestinationsEnabled()) {
            jaldaToRequestView.updateDateTime();
        }
        initOrderParamsView();
        setNeedToUseAnimation(true);

        // Outside the special transport state, the main container and its first child are shown.
        // In that state they are set INVISIBLE rather than GONE, so they keep their layout space.
        mainContainer.getChildAt(0).setVisibility(isNotJaldaToState() ? View.VISIBLE : View.INVISIBLE);
        mainContainer.setVisibility(isNotJaldaToState() ? View.VISIBLE : View.INVISIBLE);
    }

    public void resetPagerPosition() {
        if (pagerView != null) {
            pagerView.setSelectedPage(0);
        }
    }

    public void resetRequestAmount() {
        if (requestAmountView != null) {
            requestAmountView.clearAmount();
        }
    }

    public void reloadWebMenu() {
        if (partnerView != null) {
            partnerView.loadContent();
        }
    }

    public void closeCommentView() {
        commentView.handleBackPress();
    }

    public void onBusCrewTypeSelected(CrewType crewType) {
        crewTypesView.setNeedToUpdateList(true);
        // The list is refreshed with the new crew type only on the bus screen. addJaldaTo
        // runs on every screen.
        if (displayingScreen == OrderScreen.BUS_SELECTED) {
            crewTypesView.onRefresh();
            crewTypesView.setCrewType(crewType);
        }
        if (crewTypesView != null) {
            crewTypesView.addJaldaTo();
        }
    }

    @Override
    public void onRefresh() {
        // The pre-screen form of the pending entry rebuild. The bottom and crew type containers
        // are cleared and the animator moves to the PRE_SCREEN state.
        if (hasPendingEntryAnimation) {
            hasPendingEntryAnimation = false;
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.PRE_POSITION);
            ViewAnimUtils.setHeightWrapContent(mainViewContainer);
            if (!isViewInContainer(R.id.main_view_container, preScreenView)) {
                addViewToContainer(R.id.main_view_container, preScreenView);
                preScreenView.setVisibility(View.VISIBLE);
            }
            // The pre-screen fades in only if it is not already fully opaque.
            if (preScreenView.getAlpha() != 1f) {
                preScreenView.animate().alpha(1.0f).setDuration(150).start();
            }
            if (isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
                clearContainer(R.id.bottom_view_container);
            }
            if (isViewInContainer(R.id.crew_types_view_container, crewTypesView)) {
                clearContainer(R.id.crew_types_view_container);
            }
            dragAnimator.updateState(BaseDragAnimator.State.PRE_SCREEN);
        }
        isAutoLayoutEnabled = false;
    }

    public void resetToNothingSelected() {
        onRequest(OrderStep.NOTHING_SELECTED);
    }

    public void onSubViewBackPressed() {
        // The crew type state is updated before refreshMenu, so the menu redraws the screen being
        // returned to.
        updateCrewTypeState();
        setNeedToUseAnimation(true);
        refreshMenu();
        if (actions != null) {
            actions.hideCrewGroups();
        }
    }

    public void onInvoiceRequested() {
        if (actions != null && requestAmountView != null) {
            actions.setRouteDistance(requestAmountView.getValue());
        }
    }
    /**
     * Applies the displayed screen: when this view holds the menu containers the panel moves to
     * it through the screen transitions, and the tabs and footer are rebuilt from the step.
     */
    public void refreshMenu() {
        if (menuHandler != null && stateAnimator != null && displayingScreen != null) {
            applyDisplayingScreen(displayingScreen);
        }
        refreshState();
    }

    private void applyDisplayingScreen(OrderScreen screen) {
        switch (screen) {
            case PRE_SCREEN:
                menuHandler.showPreScreen();
                break;
            case NOTHING_SELECTED:
                menuHandler.showDefaultMenu();
                break;
            case SELECTING_CREW_TYPE:
                menuHandler.showCrewSelection();
                break;
            case SELECTING_REQUIREMENTS:
            case SELECTING_PAYMENT_OPTIONS:
            case SELECTING_PRE_ORDER_TIME:
                menuHandler.showPagerScreen(screen, pagerView != null ? pagerView.getPagerAdapter().position : 0);
                break;
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                displayHandler.showSuggestedArrival();
                break;
            case ADDING_ENTRANCE:
                menuHandler.showEntrance();
                break;
            case AUCTION:
                menuHandler.showAuction();
                break;
            case BECOME_DRIVER:
                menuHandler.showBecomeDriver();
                break;
            case BUS_SELECTED:
                displayHandler.showCrews();
                break;
            case SELECTING_CREW:
                displayHandler.showSelectCrew();
                break;
            case PARTNER:
                displayHandler.showPartnerScreen();
                break;
            case FRAME_PARTNER:
                displayHandler.showPartnerCrewTypes();
                break;
            case OFFER:
                displayHandler.showOfferSite();
                break;
            case INVOICE_AMOUNT:
                displayHandler.showInvoiceAmount();
                break;
            case ADDING_COMMENT:
            case ADDING_PHONE:
                displayHandler.showAddingComment();
                break;
            case SELECTING_ROUTE:
                displayHandler.showRouteSelection();
                break;
            case SHOW_STOPS_LIST:
                displayHandler.showStopsList();
                break;
            default:
                displayHandler.updateForStateChange();
                break;
        }
    }

    /** The next screen change animates once; refreshMenu() then clears it through the transitions. */
    public void setNeedToUseAnimation(boolean needToUseAnimation) {
        animationNeeded = needToUseAnimation;
    }

    private boolean shouldAnimate() {
        return animationNeeded && animationEnabled && !blocked;
    }

    /** Picks the step of the tabs and footer that matches the screen; other screens show none. */
    private void setTabsAndButtonDisplayingType(OrderScreen screen) {
        if (bottomMenuView == null || screen == null) {
            return;
        }
        OrderStep step;
        switch (screen) {
            case SELECTING_REQUIREMENTS: step = OrderStep.SELECTING_REQUIREMENTS; break;
            case SELECTING_CREW_TYPE: step = OrderStep.SELECTING_CREW_TYPE; break;
            case SELECTING_PAYMENT_OPTIONS: step = OrderStep.SELECTING_PAYMENT_OPTIONS; break;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT: step = OrderStep.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT; break;
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS: step = OrderStep.SELECTING_SPECIAL_TRANSPORT_REQUEST; break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT: step = OrderStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT; break;
            case ADDING_SPECIAL_TRANSPORT: step = OrderStep.ADDING_SPECIAL_TRANSPORT; break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE: step = OrderStep.SELECTING_WORK_TYPE; break;
            case SELECTING_SPECIAL_TRANSPORT_ATTRS: step = OrderStep.SELECTING_WORK_ATTRS; break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME: step = OrderStep.SELECTING_WORK_TIME; break;
            case SELECTING_PRE_ORDER_TIME: step = OrderStep.SELECTING_PRE_ORDER_TIME; break;
            case ADDING_COMMENT: step = OrderStep.ADDING_COMMENT; break;
            case ADDING_PHONE: step = OrderStep.ADDING_PHONE; break;
            case EDITING_ALL_ADDRESS: step = OrderStep.EDITING_ALL_ADDRESS; break;
            case PARTNER: step = OrderStep.PARTNER; break;
            case SELECTING_CREW: step = OrderStep.SELECTING_CREW; break;
            case CODE_INPUT: step = OrderStep.CODE_INPUT; break;
            case BONUS_SELECT: step = OrderStep.BONUS_SELECT; break;
            case ADDING_ENTRANCE: step = OrderStep.ADDING_ENTRANCE; break;
            case BUS_SELECTED: step = OrderStep.BUS_SELECTED; break;
            case INVOICE_AMOUNT: step = OrderStep.INVOICE_AMOUNT; break;
            case AUCTION: step = OrderStep.AUCTION; break;
            case SELECTING_ROUTE: step = OrderStep.SELECTING_ROUTE; break;
            case SHOW_STOPS_LIST: step = OrderStep.SHOW_STOPS_LIST; break;
            default: step = OrderStep.NOTHING_SELECTED; break;
        }
        bottomMenuView.setDisplayingType(step);
    }

    /** Points the address panel at departure or arrival; other screens keep its target. */
    private void setSelectedAddressType(OrderScreen screen) {
        if (addressSelectionView == null) {
            return;
        }
        switch (screen) {
            case SELECTING_DEPARTURE_ADDRESS:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
            case NOTHING_SELECTED:
                addressSelectionView.setDisplayingType(AddressTarget.SELECTING_DEPARTURE_ADDRESS);
                break;
            case SELECTING_ARRIVAL_ADDRESS:
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
                addressSelectionView.setDisplayingType(AddressTarget.SELECTING_ARRIVAL_ADDRESS);
                break;
            default:
                break;
        }
    }

    /** A tap on the address panel goes back from the screens that cover it. */
    private View.OnClickListener getClickListener(OrderScreen screen) {
        if (screen == null) {
            return null;
        }
        switch (screen) {
            case NOTHING_SELECTED:
            case PRE_SCREEN:
            case SELECTING_ARRIVAL_ADDRESS:
                return null;
            default:
                return view -> onSubViewBackPressed();
        }
    }

    private void setWhiteBackground() {
        if (mainContainer != null) {
            mainContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    private void setTransparentBackground() {
        if (mainContainer != null) {
            mainContainer.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void setDefaultBackground() {
        if (mainContainer != null) {
            mainContainer.setBackgroundResource(R.drawable.crew_group_detail_info_background);
        }
    }

    private void showDraggableContainer() {
        View draggable = findViewById(R.id.draggable_container);
        if (draggable != null && draggable.getVisibility() != View.VISIBLE) {
            draggable.setVisibility(View.VISIBLE);
        }
    }

    private void hideDraggableIfVisible() {
        View draggable = findViewById(R.id.draggable_container);
        if (draggable != null && draggable.getVisibility() == View.VISIBLE) {
            draggable.setVisibility(View.GONE);
        }
    }

    /** The drag handle shows only over a shown draggable panel. */
    private void setAnchorVisibleIfDraggable(boolean visible) {
        View draggable = findViewById(R.id.draggable_container);
        View anchor = findViewById(R.id.draggable_container_anchor);
        if (anchor != null && draggable != null && draggable.getVisibility() == View.VISIBLE) {
            anchor.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void showAnchorIfDraggableVisible() {
        setAnchorVisibleIfDraggable(true);
    }

    private void hideAnchorIfDraggableVisible() {
        setAnchorVisibleIfDraggable(false);
    }

    /** The top container is laid out again but left transparent, so the next fade starts at 0. */
    private void resetPreScreenAlpha() {
        View top = findViewById(R.id.top_view_container);
        if (top != null) {
            top.setVisibility(View.GONE);
            top.setAlpha(0f);
            top.setVisibility(View.VISIBLE);
        }
    }

    /** The host shows the given view as its bottom panel. */
    private void setCurrentView(MainMenuView view) {
        if (actions != null) {
            actions.attachBottomPanel(view);
        }
    }

    private void resetMainContainer(MainMenuView menu) {
        menu.mainViewContainer.removeAllViews();
        ViewAnimUtils.setHeightWrapContent(menu.mainViewContainer);
    }

    private void replaceMainView(View view) {
        if (view != null && (mainViewContainer.getChildCount() == 0 || mainViewContainer.getChildAt(0) != view)) {
            setViewInContainer(R.id.main_view_container, view);
        }
    }

    /** Stops what still animates in the main container before it fades. */
    private void prepareMainContainerFade() {
        ViewAnimUtils.stopAnimation(mainViewContainer);
        mainViewContainer.setAlpha(1f);
    }

    /** An open panel is one the main container shows in place of the addresses. */
    private boolean hasOpenPanel() {
        return mainViewContainer.getChildCount() > 0 && mainViewContainer.getChildAt(0) != addressSelectionView;
    }

    /** Pages, auction and entrance keep no additional views of the crew screens. */
    private void resetAdditionalViews() {
        clearContainer(R.id.crew_types_view_container);
        ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
    }

    private void resetBottomPanel() {
        if (bottomMenuView != null) {
            bottomMenuView.refreshState();
            bottomMenuView.setButtonsEnabled(true);
        }
        setupAuctionControls();
    }

    private void updateBottomPanel() {
        if (OrderProvider.getInstance().isPaymentOnCard() && bottomMenuView != null) {
            bottomMenuView.refreshState();
        }
        setupAuctionControls();
    }

    private void resetCrewTypesPanel() {
        if (crewTypesView != null) {
            crewTypesView.clearAdapter();
        }
        ViewAnimUtils.setHeightWrapContent(crewTypesViewContainer);
    }

    private void setupAuctionControls() {
        if (bottomMenuView != null) {
            bottomMenuView.refreshAuctionControl();
        }
    }

    private void setCrewSelectable(boolean selectable) {
        if (crewTypesView != null) {
            crewTypesView.setSelectable(selectable);
        }
    }

    private BaseView getCrewGroupDetailView() {
        return crewGroupState != null && crewGroupState.isPartnerCrewEnabled() ? crewGroupDetailView : crewGroupDetailInfoPagerView;
    }

    private void onCrewTypesHidden() {
        if (crewTypesView != null) {
            crewTypesView.hidePlaceholder();
        }
    }

    private void sendPaymentOptionsOpen() {
        AnalyticsManager.getInstance().trackCustomEvent("on_payment_options_open", new Bundle());
    }

    /** Requirements open on their page when the crew type has any, else the pre-order time does. */
    private void openRequirementsOrPreOrder() {
        if (paymentMenuView == null) {
            return;
        }
        if (RequirementsRepository.getInstance().hasRequirementsForCurrentCrew()) {
            paymentMenuView.setSelectedTab(0);
        } else if (OrderProvider.getInstance().isPreOrderEnabled()) {
            paymentMenuView.setSelectedTab(2);
        }
    }

    private boolean isNotJaldaToState() {
        return displayingScreen != OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT
                && displayingScreen != OrderScreen.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT
                && displayingScreen != OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TIME
                && displayingScreen != OrderScreen.ADDING_SPECIAL_TRANSPORT
                && displayingScreen != OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE
                && displayingScreen != OrderScreen.BUS_SELECTED
                && displayingScreen != OrderScreen.FRAME_PARTNER
                && displayingScreen != OrderScreen.SELECTING_SPECIAL_TRANSPORT_ATTRS
                && displayingScreen != OrderScreen.BECOME_DRIVER;
    }

    /** A bus keeps its screen; everything else goes back to the plain menu. */
    private void updateCrewTypeState() {
        CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();
        if (crewType != null && crewType.isBusType()) {
            setDisplayingType(OrderScreen.BUS_SELECTED);
        } else {
            setDisplayingType(OrderScreen.NOTHING_SELECTED);
        }
    }

    @Override
    public void onCancel() {
        updateCrewTypeState();
        refreshMenu();
        if (actions != null) {
            actions.hideCrewGroups();
        }
    }

    public void onRequest(OrderStep step) {
        setNeedToUseAnimation(true);
        switch (step) {
            case SELECTING_CREW_TYPE: setDisplayingType(OrderScreen.SELECTING_CREW_TYPE); break;
            case PARTNER: setDisplayingType(OrderScreen.PARTNER); break;
            case FRAME_PARTNER: setDisplayingType(OrderScreen.FRAME_PARTNER); break;
            case OFFER: setDisplayingType(OrderScreen.OFFER); break;
            case SELECTING_REQUIREMENTS: setDisplayingType(OrderScreen.SELECTING_REQUIREMENTS); break;
            case SELECTING_PRE_ORDER_TIME: setDisplayingType(OrderScreen.SELECTING_PRE_ORDER_TIME); break;
            case SELECTING_PAYMENT_OPTIONS:
            case CODE_INPUT:
            case BONUS_SELECT:
                setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
                break;
            case SELECTING_WORK_TYPE: setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE); break;
            case SELECTING_WORK_TIME: setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TIME); break;
            case SELECTING_WORK_ATTRS: setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_ATTRS); break;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT: setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT); break;
            case SELECTING_SPECIAL_TRANSPORT_REQUEST: setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_OPTIONS); break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT: setDisplayingType(OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT); break;
            case ADDING_SPECIAL_TRANSPORT: setDisplayingType(OrderScreen.ADDING_SPECIAL_TRANSPORT); break;
            case SELECTING_ROUTE: setDisplayingType(OrderScreen.SELECTING_ROUTE); break;
            case SHOW_STOPS_LIST: setDisplayingType(OrderScreen.SHOW_STOPS_LIST); break;
            case BECOME_DRIVER: setDisplayingType(OrderScreen.BECOME_DRIVER); break;
            case ADDING_PHONE: setDisplayingType(OrderScreen.ADDING_PHONE); break;
            case ADDING_COMMENT: setDisplayingType(OrderScreen.ADDING_COMMENT); break;
            case BUS_SELECTED: setDisplayingType(OrderScreen.BUS_SELECTED); break;
            case NOTHING_SELECTED:
                onCancel();
                return;
            default:
                return;
        }
        refreshMenu();
    }

    /** The tariff's crew type picks the screen the menu shows for it. */
    private void updateOrderModeByTariff() {
        updateCrewTypeState();
        if (bottomMenuView != null) {
            bottomMenuView.refreshState();
        }
    }

    public void refreshCrewTypes() {
        if (crewTypesView != null) {
            crewTypesView.onRefresh();
        }
    }

    /**
     * With one payment option the payment panel leaves the crew types row; with several it takes
     * the row back.
     */
    private void toggleCrewTypesView() {
        if (paymentMenuView == null) {
            return;
        }
        boolean attached = isViewInContainer(R.id.crew_types_view_container, paymentMenuView);
        if (!paymentMenuView.hasMultipleOptions() && attached) {
            clearContainer(R.id.crew_types_view_container);
        } else if (paymentMenuView.hasMultipleOptions() && !attached) {
            addViewToContainer(R.id.crew_types_view_container, paymentMenuView);
        }
    }

    /** Bus selected: the crew types and the bottom menu come back over an empty main container. */
    private void showMainMenu() {
        mainContainer.setVisibility(View.VISIBLE);
        if (crewGroupState.isCrewTypesAvailable() && !isViewInContainer(R.id.crew_types_view_container, crewTypesView)) {
            addViewToContainer(R.id.crew_types_view_container, crewTypesView);
        }
        mainViewContainer.removeAllViews();
        ViewAnimUtils.setHeightWrapContent(mainViewContainer);
        crewGroupState.setState(OrderScreen.BUS_SELECTED);
        dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.MAIN_POSITION);
        bottomMenuView.refreshState();
        setDisplayingType(OrderScreen.BUS_SELECTED);
        setMainContainerDraggingState(true);
        draggingUp = false;
        buttonsFixed = false;
        isAutoLayoutEnabled = false;
    }

    private void resetDisplayingType() {
        setDisplayingType(OrderProvider.getInstance().canUseRoute() ? OrderScreen.PRE_SCREEN : OrderScreen.NOTHING_SELECTED);
    }

    private void showCrewTypesAnimated() {
        if (crewTypesView != null && crewGroupState != null && crewGroupState.isCrewTypesAvailable()) {
            crewTypesView.setAlpha(0f);
            crewTypesView.setVisibility(View.VISIBLE);
            crewTypesView.animate().alpha(1f).setDuration(150).start();
        }
    }

    private void showBottomViewAnimated() {
        if (bottomMenuView != null) {
            bottomMenuView.setAlpha(0f);
            bottomMenuView.setVisibility(View.VISIBLE);
            bottomMenuView.animate().alpha(1f).setDuration(150).start();
        }
    }

    /** Heights are measured again on the next layout pass. */
    private void resetPositions() {
        crewPanelHeight = -1;
        measureViewsOnLayout();
    }

    private void measureViewsOnLayout() {
        needToMeasureView = true;
        post(() -> {
            if (crewTypesView != null) {
                crewPanelHeight = ViewAnimUtils.measureHeight(crewTypesView);
            }
            needToMeasureView = false;
        });
    }

    /** The crew types show on the main screen once the drag animator has reached it. */
    private void showCrewTypesMainScreen() {
        if (crewGroupState.isCrewTypesAvailable()) {
            setViewInContainer(R.id.crew_types_view_container, crewTypesView);
        }
        setDisplayingType(OrderScreen.NOTHING_SELECTED);
        refreshMenu();
    }

    private void onCollapsed() {
        if (actions != null) {
            actions.collapseDrawer();
        }
    }

    /** The screen kept by collapse() comes back once the panel is expanded. */
    private void onExpanded() {
        if (savedDisplayingType != null) {
            setDisplayingType(savedDisplayingType);
            savedDisplayingType = null;
            refreshMenu();
        }
        if (actions != null) {
            actions.expandDrawer();
        }
    }

    /** The order params (pager) view is built again for the new crew type. */
    private void initOrderParamsView() {
        if (pagerView != null) {
            pagerView.markNeedsAdapterRebuild();
            pagerView.refresh();
        }
    }

    private boolean isSuggestedArrivalEnabled() {
        return OrderProvider.getInstance().isDestinationEnabled();
    }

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

    // Callbacks of the views the menu holds.

    @Override
    public void onRoundTripCreated() {
        setDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);
        setNeedToUseAnimation(true);
        refreshMenu();
    }

    @Override
    public void refreshView() {
        setNeedToUseAnimation(true);
        setDisplayingType(OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED);
        refreshMenu();
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        }
        if (actions != null) {
            actions.expandDrawer();
        }
    }

    @Override
    public void onExpandAnimation(View arrivalView, View containerView, View rootView, View[] dividers,
                                  int collapsedHeight, int expandedHeight, PropertyAnimation.EndListener animationListener) {
        // No card transition runs when coming from the bus screen.
        if (actions != null && previousDisplayingType != OrderScreen.BUS_SELECTED) {
            actions.animateCardTransition(arrivalView, containerView, rootView, dividers, collapsedHeight, expandedHeight,
                    animationListener);
        }
    }

    @Override
    public void onCollapseAnimation(View arrivalView, View containerView, View rootView, View[] dividers,
                                    int collapsedHeight, PropertyAnimation.EndListener animationListener) {
        if (actions != null) {
            actions.animateFadeTransition(arrivalView, containerView, rootView, dividers, collapsedHeight, animationListener);
        }
    }

    @Override
    public void onSelectionChanged() {
        if (actions != null) {
            actions.resetCrewTypes();
        }
        CrewType selectedType = CrewTypesCache.getInstance().getSelectedCrewType();
        if (partnerView != null && selectedType != null && selectedType.isPartnerType()) {
            partnerView.setCrewType(selectedType);
        }
        if (bottomMenuView != null) {
            bottomMenuView.refreshState();
        }
    }

    @Override
    public void onEntranceRequested() {
        if (entranceView != null) {
            if (entranceView.canLeave()) {
                entranceView.onDoneAction();
            } else {
                entranceView.showEntranceRequiredDialog();
            }
        }
    }

    @Override
    public void onAddressesShown() {
        setNeedToUseAnimation(true);
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }
        setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refreshMenu();
        if (actions != null) {
            actions.updateTabs();
        }
    }

    /** Taps are ignored while setLoading has turned crew selection off; routes come before crew details. */
    @Override
    public void onCrewTypeChosen(CrewType crewType) {
        if (!allowCrewSelection || crewType == null) {
            return;
        }
        if (RouteManager.getInstance().hasRoutes()) {
            busView.setCurrentRoute(RouteManager.getInstance().getRoute(crewType.getCrewTypeId()));
            setDisplayingType(OrderScreen.SELECTING_ROUTE);
        } else {
            if (crewGroupDetailInfoPagerView != null) {
                crewGroupDetailInfoPagerView.applySelectedCrewType();
            }
            setDisplayingType(OrderScreen.SELECTING_CREW_TYPE);
        }
        setNeedToUseAnimation(true);
        refreshMenu();
    }

    @Override
    public void onInitialized() {
        if (actions != null && isShown()) {
            actions.pauseUpdates();
        }
    }

    /** A bus type switches the menu to the bus screen, and leaving one switches it back. */
    @Override
    public void onSelectionChanged2() {
        initOrderParamsView();
        if (bottomMenuView != null) {
            bottomMenuView.setUseAnimation(true);
            bottomMenuView.refreshState();
        }
        if (actions != null) {
            actions.resetCrewTypes();
        }
        CrewType selectedType = CrewTypesCache.getInstance().getSelectedCrewType();
        boolean destinations = JaldaToService.getInstance().areDestinationsEnabled();
        if (selectedType != null && selectedType.isBusType() && !selectedType.isInSuperGroup() && !destinations
                && (displayingScreen == OrderScreen.NOTHING_SELECTED || displayingScreen == OrderScreen.SELECTING_CREW
                || displayingScreen == OrderScreen.PRE_SCREEN)) {
            onRequest(OrderStep.BUS_SELECTED);
        } else if (selectedType != null && !selectedType.isBusType() && displayingScreen == OrderScreen.BUS_SELECTED
                && !destinations) {
            onRequest(OrderStep.NOTHING_SELECTED);
        }
        if (partnerView != null && selectedType != null && selectedType.isPartnerType()) {
            partnerView.setCrewType(selectedType);
        }
        if (addressSelectionView != null) {
            addressSelectionView.refreshDepartureView();
        }
        setNeedToUseAnimation(true);
    }

    @Override
    public void setLoading(boolean value) {
        allowCrewSelection = value;
    }

    @Override
    public void onBack2() {
        if (bottomMenuView != null) {
            bottomMenuView.refreshState();
        }
        if (paymentMenuView != null) {
            paymentMenuView.refresh();
        }
    }

    @Override
    public void onClose2() {
        onRequest(OrderStep.NOTHING_SELECTED);
    }

    @Override
    public void onDismiss() {
        if (actions != null) {
            actions.dismissDialogs();
        }
    }

    @Override
    public void onDone2() {
        setDisplayingType(OrderScreen.BONUS_SELECT);
        refreshMenu();
    }

    @Override
    public void onOpenSettings() {
        pagerView.setScrollable(false);
    }

    @Override
    public void onOptionsRefreshed() {
        if (bottomMenuView != null) {
            bottomMenuView.refreshState();
        }
    }

    @Override
    public void onRefresh2() {
        if (paymentMenuView != null) {
            paymentMenuView.refresh();
        }
    }

    @Override
    public void onError(String error) {
        if (actions != null) {
            actions.showErrorMessage(error);
        }
    }

    @Override
    public void onRetry() {
        setDisplayingType(OrderScreen.CODE_INPUT);
        refreshMenu();
    }

    @Override
    public void onScrollPositionChanged(boolean canScrollDown, boolean canScrollUp) {
        onScrollStateChanged(canScrollDown, canScrollUp);
    }

    @Override
    public void onPrevClicked() {
        setDisplayingType(OrderScreen.ADDING_COMMENT);
        refreshMenu();
    }

    /** The step after the requirements is the friend's phone. */
    @Override
    public void onNextClicked() {
        setDisplayingType(OrderScreen.ADDING_PHONE);
        refreshMenu();
    }

    @Override
    public void onTransportItemSelected(TransportItem item) {
        addressesView3.setTransportItem(item);
    }

    @Override
    public void onPageSelected(int idx) {
        currentPage = idx;
        if (bottomMenuView != null) {
            bottomMenuView.refreshState();
        }
    }

    @Override
    public void onBackPressed() {
        onSubViewBackPressed();
    }

    @Override
    public void onRequirementsChanged() {
        if (paymentMenuView != null) {
            paymentMenuView.refresh();
        }
        if (bottomMenuView != null) {
            bottomMenuView.refreshState();
        }
    }

    @Override
    public void onOrderChanged() {
        if (paymentMenuView != null) {
            paymentMenuView.refresh();
        }
    }

    /** A tab opens its page; a second tap on the open one goes back to the plain menu. */
    private void toggleOrderParamsScreen(OrderScreen screen) {
        setDisplayingType(displayingScreen != screen ? screen : OrderScreen.NOTHING_SELECTED);
        refreshMenu();
    }

    @Override
    public void onPreOrderTimeClicked() {
        toggleOrderParamsScreen(OrderScreen.SELECTING_PRE_ORDER_TIME);
    }

    @Override
    public void onPaymentTypeClicked() {
        toggleOrderParamsScreen(OrderScreen.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void onRequirementsClicked() {
        toggleOrderParamsScreen(OrderScreen.SELECTING_REQUIREMENTS);
    }

    @Override
    public void onCommentRequested() {
        onRequest(OrderStep.ADDING_COMMENT);
    }

    /** Done on the phone, the invoice amount or an additional requirement. */
    @Override
    public void onDone() {
        if (displayingScreen == OrderScreen.ADDING_PHONE) {
            onDoneAction();
        } else if (displayingScreen == OrderScreen.INVOICE_AMOUNT) {
            onInvoiceRequested();
        } else {
            onSubViewBackPressed();
        }
    }

    @Override
    public void onAddressesChanged() {
        if (actions != null) {
            actions.refreshStops();
        }
        refreshState();
    }

    @Override
    public void onAddressEdit() {
        setNeedToUseAnimation(true);
        setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refreshMenu();
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
        }
        if (actions != null) {
            actions.showLoading();
        }
        bottomMenuView.setDisplayingType(OrderStep.EDITING_ALL_ADDRESS);
        bottomMenuView.refreshState();
    }

    @Override
    public void onAddStop() {
        onAddressEdit();
    }

    @Override
    public void onBackPressed2() {
        onSubViewBackPressed();
    }

    @Override
    public void onBack3() {
        onSubViewBackPressed();
    }

    @Override
    public void onTypeChanged() {
        if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
            if (pagerView != null) {
                pagerView.markNeedsAdapterRebuild();
            }
            if (paymentMenuView != null) {
                paymentMenuView.refresh();
            }
        }
    }

    @Override
    public void onClose() {
        onCancel();
    }

    /** The picked crew goes on a fresh order draft before the menu is cleared. */
    @Override
    public void onCrewSelected(CrewInfo crew) {
        if (crew != null && actions != null) {
            OrderProvider.getInstance().generateGuid();
            OrderProvider.getInstance().getUncreatedOrder().setSelectedCrew(crew);
            onRequest(OrderStep.NOTHING_SELECTED);
            actions.hideSearch();
            actions.showWarning(true, getResources().getString(R.string.progress_dialog_create_order));
        }
    }

    @Override
    public void onBack() {
        onRequest(OrderStep.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void onCodesAvailabilityChanged(boolean canScroll) {
        setMainContainerDraggingState(!canScroll);
    }

    /** The entry rebuild that onShow armed fades the panel back in when the menu hides. */
    @Override
    public void onHide() {
        if (hasPendingEntryAnimation) {
            hasPendingEntryAnimation = false;
            addressContainer.animate().alpha(1).setDuration(150).start();
            View child = mainViewContainer.getChildAt(0);
            if (child != null && child.getAlpha() < 1) {
                child.animate().alpha(1).setDuration(150).start();
            }
            if (bottomMenuView.getAlpha() < 1) {
                bottomMenuView.animate().alpha(1).setDuration(150).start();
            }
        }
    }

    @Override
    public void onDepartureClick() {
        dragAnimator.updateState(BaseDragAnimator.State.EXPANDED).animateToState(() -> {
            setDisplayingType(OrderScreen.SELECTING_DEPARTURE_ADDRESS);
            refreshMenu();
        });
    }

    @Override
    public void onMainScreenClick() {
        if (actions != null) {
            actions.setRouteLocked(false);
        }
        dragAnimator.updateState(BaseDragAnimator.State.MAIN_SCREEN).animateToState(menuHandler.createMainCallback());
        AnalyticsManager.getInstance().trackCustomEvent("on_pre_screen_switch", new Bundle());
    }

    @Override
    public void onHeightChanged(int height) {
        appState.setHeight(height);
    }

    @Override
    public void onSearchQuery(AddressFocus direction, String searchQuery) {
        if (actions != null) {
            actions.applyStatus(direction, searchQuery);
        }
    }

    @Override
    public void onOpenMapClicked() {
        dragAnimator.updateState(BaseDragAnimator.State.COLLAPSE).animateToState(this::onCollapsed);
    }

    @Override
    public void onEntranceFinished() {
        onSubViewBackPressed();
    }

    @Override
    public boolean shouldAskEntrance() {
        return OrderProvider.getInstance().isEntranceRequired();
    }

    @Override
    public void onAddressClick() {
        onCancel();
    }

    @Override
    public void onEntranceInputRequested() {
        isAddressChangePending = true;
        setDisplayingType(OrderScreen.ADDING_ENTRANCE);
        refreshMenu();
    }

    @Override
    public void onAmountChanged(double amount) {
        if (bottomMenuView != null) {
            bottomMenuView.refreshState();
        }
    }

    @Override
    public void onCostChanged(double cost) {
        PaymentController.getInstance().setAuctionFlag(cost != 0);
        PaymentController.getInstance().setAuctionCost(cost);
    }

    @Override
    public void onValidityChanged(boolean hasError) {
        if (bottomMenuView != null) {
            bottomMenuView.setFooterButtonState(!hasError);
        }
    }

    @Override
    public void onDismissRequested() {
        if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
            setDisplayingType(OrderScreen.NOTHING_SELECTED);
            refreshMenu();
        } else if (getContext() instanceof AppCompatActivity) {
            ((AppCompatActivity) getContext()).onBackPressed();
        }
    }

    @Override
    public void onRequirementsUpdated() {
        onRequirementsChanged();
    }

    /** The comment is reached from the requirements page, and done leads back to it. */
    @Override
    public void onCommentDone() {
        onRequest(OrderStep.SELECTING_REQUIREMENTS);
    }

    @Override
    public void onAddressSelected() {
        if (actions != null) {
            actions.openPaymentScreen();
        }
    }

    @Override
    public void onStopClicked(int index) {
        Stop stop = RouteManager.getInstance().getStop(index);
        if (stop != null) {
            onRequest(OrderStep.SHOW_STOPS_LIST);
            RouteManager.getInstance().selectStop(stop);
        }
    }

    private ViewGroup allMenuContainer;
    private boolean isPendingRedraw;
    private final HeightHolder appState = HeightHolder.getInstance();

    private final BottomPanelTransitions bottomTransitions = new BottomPanelTransitions();
    private final ScreenNavigator addressQueueProvider = new ScreenNavigator();
    private final MainMenuStateHandler displayHandler = new MainMenuStateHandler();
    private final ScreenTransitions menuHandler = new ScreenTransitions();
    private PaymentFlow bottomSheetHelper;

    private final AnimationSequencer orderStateHelper = new AnimationSequencer();

    private int crewPanelHeight = -1;
    private StopDetailView routeTransportView;
    private JaldaToMenuView orderInfoView;
    private JaldaToView addressesView2;
    private WorkTypesListView arrivalSelectView;
    private RequirementsCallbacks addressesView3;
    private MenuTrackListView trackListView;
    private AdditionalRequirementView addressView;
    private PaymentMenuView addressesView;
    private RequirementsListView departureView;
    private PromoCodeMenuView codeInputView;
    private RequestAmountView commentView2;
    private JaldaToRequestView stopsView;
    private View extraView;

    private boolean animationEnabled = true;
    private boolean auctionMode;
    private boolean crewSelectionActive;
    private boolean animationNeeded;
    private boolean allowCrewSelection = true;

    /**
     * Переходы между экранами меню
     */
    private class ScreenTransitions {

        private void showComboAddresses() {
            setViewInContainer(R.id.main_view_container, comboAddressesView);
            comboAddressesView.setFocusable(false);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.BOTTOM_POSITION);
            resetPreScreenAlpha();
            if (actions != null) {
                actions.showCrewGroupDetails();
                actions.hideWarning();
            }
        }

        private void showCrewSelection() {
            hideDraggableIfVisible();
            OrderProvider order = OrderProvider.getInstance();
            CrewTypesCache cache = CrewTypesCache.getInstance();
            if (!isViewInContainer(R.id.main_view_container, getCrewGroupDetailView())) {
                if (shouldAnimate()) {
                    prepareMainContainerFade();
                    // The two callbacks run at the prepare and finish points of the
                    // SELECTING_CREW_TYPE queue. restoreBottomView puts the bottom menu back in
                    // its container, and showBottomMenuPanel makes it visible once the panel is in
                    // place.
                    Queue queue = stateAnimator.getQueueForState(OrderScreen.SELECTING_CREW_TYPE,
                            this::restoreBottomView,
                            this::showBottomMenuPanel);
                    // The indicator is shown only after the fade ends, and ensureIndicatorVisible
                    // skips it if the animator has hidden the panel in the meantime.
                    Queue queue1 = stateAnimator.createFadeAnimation(true, this::ensureIndicatorVisible);
                    animationSequencer.play(queue, queue1, transitionEndListeners.crewSelectionEnd());
                } else {
                    setViewInContainer(R.id.main_view_container, getCrewGroupDetailView());
                    // In compact layout the page indicator is hidden only when the cache has no
                    // crew groups. The default layout always shows it.
                    if (order.isRemoteOrderEnabled() && !cache.hasNormalOrSuperGroupTypes()) {
                        setIndicatorVisibility(View.GONE);
                    } else {
                        setIndicatorVisibility(View.VISIBLE);
                    }
                }
            } else if (cache.hasNormalOrSuperGroupTypes()) {
                setIndicatorVisibility(View.VISIBLE);
                onScrollStateChanged(false, false);
            }
        }

        private void hideCrewAndBottomViews() {
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
        }

        /**
         * The default menu has three entry paths: an animated return while special transport is
         * active, a compact-layout return, or a default-layout return. The tail after the if/else
         * then re-applies the separator, additional group and crew-type switch for all paths,
         * including the one where the address view was already shown.
         */
        private void showDefaultMenu() {
            setWhiteBackground();
            setCurrentView(MainMenuView.this);
            setMainContainerDraggingState(true);
            crewTypesView.setNeedToFilterBuses(false);
            bottomMenuView.setDisplayingType(OrderStep.NOTHING_SELECTED);
            isTrackListShown = false;
            if (!isViewInContainer(R.id.main_view_container, addressSelectionView)) {
                if (shouldAnimate()) {
                    if (JaldaToService.getInstance().isActive()) {
                        // The crew types view is added to its container hidden, so the
                        // NOTHING_SELECTED queue can reveal it instead of it popping in.
                        crewTypesView.clearAdapter();
                        crewTypesView.setVisibility(View.GONE);
                        if (stateAnimator.isBottomPanelVisible()) {
                            setViewInContainer(R.id.crew_types_view_container, crewTypesView);
                        }
                        Queue queue = stateAnimator.getQueueForState(OrderScreen.NOTHING_SELECTED,
                                this::clearMainContainer,
                                this::restoreMainMenu);
                        Queue queue1 = stateAnimator.createFadeAnimation(false, this::hidePartnerContainer);
                        animationSequencer.play(queue, queue1, transitionEndListeners.defaultMenuEnd());
                    } else if (!OrderProvider.getInstance().isPaymentOnCard()) {
                        if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
                            // Coming from these screens the bottom container does not hold the tab
                            // bar. It is re-added hidden so the compact queue can animate it in.
                            // For PARTNER this happens only when the partner panel is no longer
                            // shown.
                            if (displayingScreen == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                                    || displayingScreen == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                                    || displayingScreen == OrderScreen.FRAME_PARTNER || displayingScreen == OrderScreen.BECOME_DRIVER
                                    || displayingScreen == OrderScreen.OFFER
                                    || displayingScreen == OrderScreen.PARTNER && !stateAnimator.isPartnerCrewEnabled()) {
                                bottomMenuView.setVisibility(View.GONE);
                                setViewInContainer(R.id.bottom_view_container, bottomMenuView);
                            }
                            if (bottomMenuView.getBottomSeparator().getVisibility() != View.VISIBLE) {
                                ViewAnimUtils.animateAlpha(bottomMenuView.getBottomSeparator(), 1f);
                                bottomMenuView.getBottomSeparator().setVisibility(View.VISIBLE);
                            }
                            Queue queue2 = stateAnimator.createFadeAnimation(false, this::onCompactMenuFaded);
                            Queue queue3 = stateAnimator.getQueueForState(OrderScreen.NOTHING_SELECTED,
                                    this::prepareCompactMenu,
                                    this::finishCompactMenu,
                                    this::completeCompactMenu);
                            // The compact path uses the alternate end listeners, while the
                            // special-transport and default paths use transitionEndListeners.
                            animationSequencer.play(queue3, queue2, alternateEndListeners.defaultMenuEnd());
                        }
                    } else {
                        ViewAnimUtils.stopAnimation(bottomMenuView);
                        // Leaving any screen except entrance entry while the panel is expanded
                        // switches the separator off, so it does not draw over the expanded
                        // additional group.
                        if (displayingScreen != OrderScreen.ADDING_ENTRANCE && stateAnimator.isAdditionalPanelShown()) {
                            bottomMenuView.setFooterSeparatorVisible(false);
                        }
                        // From suggested-address, become-driver and offer screens the tab bar is
                        // not in the bottom container, so it is re-added hidden. From crew type
                        // selection only the additional group is hidden.
                        if (displayingScreen != OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                                && displayingScreen != OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                                && displayingScreen != OrderScreen.BECOME_DRIVER && displayingScreen != OrderScreen.OFFER) {
                            if (displayingScreen == OrderScreen.SELECTING_CREW_TYPE) {
                                bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
                            }
                        } else {
                            bottomMenuView.setVisibility(View.GONE);
                            setViewInContainer(R.id.bottom_view_container, bottomMenuView);
                        }
                        // A selected bus keeps its crew type selection. Every other screen clears
                        // the selection and re-adds the hidden crew types view if the animator
                        // expects that panel to be shown.
                        if (displayingScreen != OrderScreen.BUS_SELECTED) {
                            crewTypesView.clearAdapter();
                            crewTypesView.setVisibility(View.GONE);
                            if (stateAnimator.isBottomPanelVisible()) {
                                if (!isViewInContainer(R.id.crew_types_view_container, crewTypesView)) {
                                    setViewInContainer(R.id.crew_types_view_container, crewTypesView);
                                }
                            }
                        }
                        // The animator is first moved to the all-addresses state so the
                        // NOTHING_SELECTED queue is built from that starting point.
                        if (displayingScreen == OrderScreen.EDITING_ALL_ADDRESS) {
                            stateAnimator.setState(OrderScreen.EDITING_ALL_ADDRESS);
                        }
                        Queue queue = stateAnimator.getQueueForState(OrderScreen.NOTHING_SELECTED,
                                this::prepareDefaultMenu,
                                this::finishDefaultMenu);
                        Queue queue1 = stateAnimator.createFadeAnimation(false, this::onDefaultMenuFaded);
                        animationSequencer.play(queue, queue1, transitionEndListeners.defaultMenuEnd());
                    }
                } else {
                    bottomMenuView.setVisibility(View.VISIBLE);
                    if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
                        bottomMenuView.getBottomSeparator().setVisibility(View.VISIBLE);
                        bottomMenuView.getBottomSeparator().setAlpha(1f);
                    }
                    crewTypesView.clearAdapter();
                    setViewInContainer(R.id.main_view_container, addressSelectionView);
                    setViewInContainer(R.id.bottom_view_container, bottomMenuView);
                    if (OrderProvider.getInstance().isPaymentOnCard() && stateAnimator.isAdditionalPanelShown()) {
                        bottomMenuView.setFooterSeparatorVisible(false);
                    }
                    // Without animation the views get their heights as tags by hand here (the drag
                    // animator reads them), and the animator state is forced to NOTHING_SELECTED so
                    // later queues start from the screen that is actually displayed.
                    bottomMenuView.setTag(ViewAnimUtils.measureHeight(bottomMenuView));
                    crewTypesView.setTag(ViewAnimUtils.measureHeight(crewTypesView));
                    stateAnimator.setState(OrderScreen.NOTHING_SELECTED);
                }
                // Every switch to the address screen drops the flag for returning to the track
                // list.
                comboAddressesView.setReturnToTrack(false);
            } else {
                // The address view is already shown, so only the bottom panel is corrected.
                // Special transport gets a rounded separator with the additional group hidden,
                // while an expanded default layout gets its additional group back at full alpha.
                bottomMenuView.setVisibility(View.VISIBLE);
                if (JaldaToService.getInstance().isActive()) {
                    bottomMenuView.getBottomSeparator().setAlpha(1f);
                    bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
                    bottomMenuView.getBottomSeparator().setVisibility(View.VISIBLE);
                    int cornerRadius = (int) getContext().getResources().getDimension(R.dimen.screen_default_corner_radius);
                    ViewAnimUtils.setCornerRadius(bottomMenuView.getBottomSeparator(), cornerRadius);
                    bottomMenuView.requestLayout();
                } else if (OrderProvider.getInstance().isPaymentOnCard() && stateAnimator.isAdditionalPanelShown()
                        && bottomMenuView.getAdditionalGroup().getVisibility() != View.VISIBLE) {
                    bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
                    bottomMenuView.getBottomSeparator().setVisibility(View.GONE);
                    bottomMenuView.requestLayout();
                    if (bottomMenuView.getAdditionalGroup().getAlpha() != 1.0f) {
                        bottomMenuView.getAdditionalGroup().setAlpha(1f);
                    }
                }
            }
            // This runs on every path. The crew-type switch follows the special transport state,
            // and scrolling is turned off while special transport is active.
            if (JaldaToService.getInstance().isActive()) {
                if (actions != null) {
                    actions.setCrewTypeSwitch(CrewTypesSwitch.SwitchSelection.SPECIAL);
                }
                if (bottomMenuView.getBottomSeparator().getVisibility() != View.VISIBLE) {
                    bottomMenuView.setFooterSeparatorVisible(true);
                }
                if (bottomMenuView.getBottomSeparator().getAlpha() != 1f) {
                    bottomMenuView.getBottomSeparator().setAlpha(1f);
                }
                canScrollUp = false;
                canScrollDown = false;
            } else {
                if (actions != null) {
                    actions.setCrewTypeSwitch(CrewTypesSwitch.SwitchSelection.AUTO);
                }
                if (stateAnimator.isAdditionalPanelShown() && OrderProvider.getInstance().isPaymentOnCard()
                        && bottomMenuView.getAdditionalGroup().getVisibility() != View.VISIBLE) {
                    bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
                    bottomMenuView.getBottomSeparator().setVisibility(View.GONE);
                }
            }
            // In compact layout the bottom separator always ends up visible, whatever the branches
            // above did.
            if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
                bottomMenuView.getBottomSeparator().setVisibility(View.VISIBLE);
            }
        }

        private void showActivityContainer() {
            activityContainer.setVisibility(View.VISIBLE);
            activityContainer.setAlpha(1f);
        }

        private void showPagerScreen(OrderScreen screen, int page) {
            setWhiteBackground();
            // Pages opened from crew type selection keep the additional views. Any other source
            // resets them.
            if (displayingScreen != OrderScreen.SELECTING_CREW_TYPE) {
                resetAdditionalViews();
            }
            if (!isViewInContainer(R.id.main_view_container, pagerView)) {
                if (shouldAnimate()) {
                    Queue queue;
                    // From the plain menu the main container fades out before the pager queue
                    // starts. From any other screen the currently open panel is closed first.
                    if (displayingScreen == OrderScreen.NOTHING_SELECTED) {
                        prepareMainContainerFade();
                        queue = stateAnimator.createFadeAnimation(true, null);
                        // The state is set here only after the fade queue has been built from it.
                        stateAnimator.setState(OrderScreen.NOTHING_SELECTED);
                    } else {
                        queue = stateAnimator.getCurrentQueue();
                    }
                    if (OrderProvider.getInstance().isPaymentOnCard()) {
                        Queue queue1 = stateAnimator.getQueueForState(screen, this::preparePager, this::finishPager);
                        animationSequencer.play(queue1, queue, transitionEndListeners.pagerEnd(screen, page));
                    } else if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
                        Queue queue1 = stateAnimator.getQueueForState(screen, this::prepareCompactPager, this::finishCompactPager);
                        animationSequencer.play(queue1, queue, alternateEndListeners.pagerEnd(screen, page));
                    }
                } else {
                    setViewInContainer(R.id.main_view_container, pagerView);
                }
                // Dragging the main container is turned off while the pager is shown, unless the
                // requirements repository reports it is open.
                if (!RequirementsRepository.getInstance().hasRequirementsForCurrentCrew()) {
                    setMainContainerDraggingState(false);
                }
            } else if (pagerView != null) {
                pagerView.setSelectedPage(page);
            }
        }

        private void restoreBottomView() {
            if (OrderProvider.getInstance().isPaymentOnCard()) {
                // Collapsing the additional group first keeps the bottom panel at its base height
                // when it is restored.
                bottomMenuView.setExpanded(false);
            }
            if (!isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
                // The view is re-added invisible, with alpha 0 and GONE, so that
                // showBottomMenuPanel or the animation can reveal it later.
                setViewInContainer(R.id.bottom_view_container, bottomMenuView);
                bottomMenuView.setAlpha(0f);
                bottomMenuView.setVisibility(View.GONE);
            }
            updateBottomPanel();
        }

        private void showPreScreen() {
            tabLayout.setVisibility(View.GONE);
            setCurrentView(MainMenuView.this);
            // The drag animator state is changed before the pre-screen view is added and
            // positioned, so the new position uses the PRE_SCREEN state.
            dragAnimator.updateState(BaseDragAnimator.State.PRE_SCREEN);
            setViewInContainer(R.id.main_view_container, preScreenView);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.PRE_POSITION);
            resetBottomPanel();
            resetCrewTypesPanel();
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
            isTrackListShown = false;
        }

        private void showBottomMenuPanel() {
            // The crew types container is cleared and both panel animations are stopped, so any
            // running animation cannot overwrite the visibility set below.
            clearContainer(R.id.crew_types_view_container);
            ViewAnimUtils.stopAnimation(bottomContainer);
            ViewAnimUtils.stopAnimation(crewTypesContainer);
            bottomMenuView.setVisibility(View.VISIBLE);
            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
            bottomMenuView.getBottomSeparator().setVisibility(View.VISIBLE);
            onScrollStateChanged(false, false);
            // Pages are reset only in detail mode, and only when the detail pager has been
            // created.
            if (!crewGroupState.isPartnerCrewEnabled() && crewGroupDetailInfoPagerView != null) {
                crewGroupDetailInfoPagerView.refreshAll();
                crewGroupDetailInfoPagerView.refresh();
            }
        }

        private void showEntrance() {
            setWhiteBackground();
            resetAdditionalViews();
            setCurrentView(MainMenuView.this);
            // This screen has no non-animated branch. When animation is disabled, or entranceView
            // is already shown, nothing is added to the container.
            if (!isViewInContainer(R.id.main_view_container, entranceView) && shouldAnimate()) {
                Queue queue;
                Queue queue1;
                // An open panel is closed by the close queue. Otherwise the main container fades
                // out, and a different prepare/finish pair is used for the entrance transition.
                if (hasOpenPanel()) {
                    ViewAnimUtils.stopAnimation(crewTypesContainer);
                    // An expanded additional group is collapsed before the queues are built, so
                    // the close or fade starts from the collapsed height.
                    if (OrderProvider.getInstance().isPaymentOnCard() && stateAnimator.isAdditionalPanelShown()) {
                        bottomMenuView.setExpanded(false);
                    }
                    queue = stateAnimator.getCurrentQueue();
                    queue1 = stateAnimator.getQueueForState(OrderScreen.ADDING_ENTRANCE,
                            () -> prepareEntranceTransition(MainMenuView.this),
                            this::finishEntranceTransition);
                } else {
                    prepareMainContainerFade();
                    ViewAnimUtils.stopAnimation(crewTypesContainer);
                    if (OrderProvider.getInstance().isPaymentOnCard() && stateAnimator.isAdditionalPanelShown()) {
                        bottomMenuView.setExpanded(false);
                    }
                    queue = stateAnimator.createFadeAnimation(true, null);
                    queue1 = stateAnimator.getQueueForState(OrderScreen.ADDING_ENTRANCE,
                            this::prepareEntranceFromMenu,
                            this::finishEntranceFromMenu);
                }
                animationSequencer.play(queue1, queue, transitionEndListeners.entranceEnd());
            }
        }

        private void ensureIndicatorVisible() {
            if (stateAnimator.isBottomPanelVisible()) {
                setIndicatorVisibility(View.VISIBLE);
            }
        }

        /**
         * The auction screen always animates, with no shouldAnimate() check and no check whether
         * it is already shown.
         */
        private void showAuction() {
            setWhiteBackground();
            resetAdditionalViews();
            prepareMainContainerFade();
            if (bottomMenuView != null) {
                // Any selection in the tab bar is cleared, so no tab stays highlighted under the
                // auction screen.
                bottomMenuView.clearSelection();
            }
            Queue queue = stateAnimator.createFadeAnimation(true, null);
            Queue queue1 = stateAnimator.getQueueForState(OrderScreen.AUCTION,
                    () -> prepareAuction(MainMenuView.this),
                    this::finishAuction);
            animationSequencer.play(queue1, queue, transitionEndListeners.auctionEnd());
        }

        private void clearMainContainer() {
            // Removing the views and stopping the panel animations together keeps a running
            // animation from bringing back a view that was just removed.
            mainViewContainer.removeAllViews();
            ViewAnimUtils.stopAnimation(bottomContainer);
            ViewAnimUtils.stopAnimation(crewTypesContainer);
            resetAdditionalViews();
        }

        private void showBecomeDriver() {
            setWhiteBackground();
            hideDraggableIfVisible();
            webMenuView.setWorkMode(WebMenuView.WorkMode.BECOME_DRIVER);
            // The web view is set to become-driver mode with no crew type before it is shown.
            webMenuView.setCrewType(null);
            if (!isViewInContainer(R.id.main_view_container, webMenuView)) {
                if (shouldAnimate()) {
                    Queue queue;
                    // The open panel is closed only when coming from a screen other than the plain
                    // menu or the pre-screen. From those two, the main container fades instead.
                    if (displayingScreen != OrderScreen.NOTHING_SELECTED && displayingScreen != OrderScreen.PRE_SCREEN) {
                        queue = stateAnimator.getCurrentQueue();
                    } else {
                        prepareMainContainerFade();
                        queue = stateAnimator.createFadeAnimation(true, null);
                    }
                    // There is no prepare step here. The web view is added only by
                    // finishBecomeDriver or by the non-animated branch.
                    Queue queue1 = stateAnimator.getQueueForState(OrderScreen.BECOME_DRIVER, null, this::finishBecomeDriver);
                    animationSequencer.play(queue1, queue, transitionEndListeners.becomeDriverEnd());
                } else {
                    setViewInContainer(R.id.main_view_container, webMenuView);
                }
            }
        }

        private void restoreMainMenu() {
            crewTypesView.setVisibility(View.VISIBLE);
            bottomMenuView.setVisibility(View.VISIBLE);
            setViewInContainer(R.id.main_view_container, addressSelectionView);
            // The crew types view goes back into its container only when the animator reports that
            // panel as shown.
            if (stateAnimator.isBottomPanelVisible()) {
                setViewInContainer(R.id.crew_types_view_container, crewTypesView);
            }
            if (!isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
                setViewInContainer(R.id.bottom_view_container, bottomMenuView);
            }
            // Both scroll directions are enabled again once the address menu is back.
            onScrollStateChanged(true, true);
        }
        private void showMainScreen() {
            onCrewTypesHidden();
            resetMainContainer(MainMenuView.this);
            // Leave BOTTOM_POSITION untouched so a panel the user dragged fully down stays
            // collapsed; any other position is reset to MAIN_POSITION.
            if (dragAnimator.getPositionState() != BaseDragAnimator.ViewPosition.BOTTOM_POSITION) {
                dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.MAIN_POSITION);
            }
            // The drag animator is re-pointed at the main container after every swap, so drags act
            // on the view that was just inserted.
            dragAnimator.setContainer(mainViewContainer);
            setViewInContainer(R.id.main_view_container, addressSelectionView);
            // The crew types strip is reinserted only when crew types are available; otherwise its
            // container keeps whatever it held before.
            if (crewGroupState.isCrewTypesAvailable()) {
                setViewInContainer(R.id.crew_types_view_container, crewTypesView);
            }
            // Clearing these flags lets drag handling start from a neutral state on the main
            // screen.
            draggingUp = false;
            buttonsFixed = false;
            // The host may be unset; crew re-enabling and refresh are then skipped, and the
            // host-side state catches up only on the next call made with a host present.
            if (actions != null) {
                actions.setCrewsEnabled(true);
                actions.refreshCrewGroups();
            }
            // With buses selected the containers keep their current fixed heights; only otherwise
            // do they go back to wrap_content.
            if (!CrewTypesCache.getInstance().isBusesSelected()) {
                ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
                ViewAnimUtils.setHeightWrapContent(bottomMenuView);
            }
        }

        /**
         * Runs after the transition animation ends; the page is selected only after the pager is
         * attached to the container.
         */
        private void showSelectedPage(int pageIndex, OrderScreen screen) {
            setViewInContainer(R.id.main_view_container, pagerView);
            pagerView.setSelectedPage(pageIndex);
            ViewAnimUtils.setHeightWrapContent(crewTypesViewContainer);
            ViewAnimUtils.setHeightWrapContent(bottomMenuView);
            addressesView.refresh();
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
            // Only the requirements and payment options screens trigger an extra action after the
            // page opens; other screens just show the page.
            if (screen == OrderScreen.SELECTING_REQUIREMENTS) {
                openRequirementsOrPreOrder();
            } else if (screen == OrderScreen.SELECTING_PAYMENT_OPTIONS) {
                sendPaymentOptionsOpen();
            }
        }

        /**
         * The returned listeners are run at animation end, so the view swap happens only after the
         * visual transition finishes.
         */
        private PropertyAnimation.EndListener createMainCallback() {
            return this::showMainScreen;
        }

        /**
         * Captures screen and pageIndex at creation time, so later changes to the displayed screen
         * do not affect this callback.
         */
        private PropertyAnimation.EndListener createStateCallback(OrderScreen screen, int pageIndex) {
            return () -> showSelectedPage(pageIndex, screen);
        }

        // Steps of the transition queues: prepare runs once the old content has faded out, finish
        // once the panel has its new size.

        private void preparePager() {
            clearContainer(R.id.main_view_container);
        }

        private void finishPager() {
            restoreBottomView();
        }

        private void prepareCompactPager() {
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        private void finishCompactPager() {
            restoreBottomView();
        }

        private void prepareDefaultMenu() {
            clearMainContainer();
        }

        private void finishDefaultMenu() {
            restoreMainMenu();
        }

        private void onDefaultMenuFaded() {
            hidePartnerContainer();
        }

        private void prepareCompactMenu() {
            clearMainContainer();
        }

        private void finishCompactMenu() {
            restoreMainMenu();
        }

        private void completeCompactMenu() {
            bottomMenuView.getBottomSeparator().setAlpha(1f);
            updateBottomPanel();
        }

        private void onCompactMenuFaded() {
            hidePartnerContainer();
        }

        /** The partner and web screens leave the main container when the menu comes back. */
        private void hidePartnerContainer() {
            if (isViewInContainer(R.id.main_view_container, partnerView)
                    || isViewInContainer(R.id.main_view_container, webMenuView)) {
                clearContainer(R.id.main_view_container);
            }
        }

        private void prepareEntranceTransition(MainMenuView menu) {
            menu.clearContainer(R.id.main_view_container);
            menu.resetAdditionalViews();
        }

        private void finishEntranceTransition() {
            updateBottomPanel();
        }

        private void prepareEntranceFromMenu() {
            clearMainContainer();
        }

        private void finishEntranceFromMenu() {
            updateBottomPanel();
        }

        private void prepareAuction(MainMenuView menu) {
            menu.clearContainer(R.id.main_view_container);
            menu.clearContainer(R.id.crew_types_view_container);
        }

        private void finishAuction() {
            setupAuctionControls();
        }

        private void finishBecomeDriver() {
            setViewInContainer(R.id.main_view_container, webMenuView);
            setMainContainerDraggingState(false);
        }
    }

    /** What runs once a transition of the default layout has played out. */
    private class TransitionEndListeners {
        private PropertyAnimation.EndListener crewSelectionEnd() {
            return () -> {
                setViewInContainer(R.id.main_view_container, getCrewGroupDetailView());
                dragAnimator.setContainer(mainViewContainer);
            };
        }

        private PropertyAnimation.EndListener defaultMenuEnd() {
            return menuHandler.createMainCallback();
        }

        private PropertyAnimation.EndListener pagerEnd(OrderScreen screen, int page) {
            return menuHandler.createStateCallback(screen, page);
        }

        private PropertyAnimation.EndListener entranceEnd() {
            return addressQueueProvider.createMainViewCallback();
        }

        private PropertyAnimation.EndListener auctionEnd() {
            return addressQueueProvider.createAuctionCallback();
        }

        private PropertyAnimation.EndListener becomeDriverEnd() {
            return () -> setMainContainerDraggingState(false);
        }
    }

    /** The compact layout's ends: pages clear the crew types row, the menu comes back the same way. */
    private class AlternateTransitionEndListeners {
        private PropertyAnimation.EndListener defaultMenuEnd() {
            return menuHandler.createMainCallback();
        }

        private PropertyAnimation.EndListener pagerEnd(OrderScreen screen, int page) {
            return addressQueueProvider.createCrewPageCallback(screen, page);
        }
    }

    // Animation end callbacks that put another view into the main container.
    private class ScreenNavigator {
        private void showMainView() {
            setViewInContainer(R.id.main_view_container, entranceView);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
            setMainContainerDraggingState(false);
            // Focus moves to the entrance field only when an address change requested it, and the
            // pending flag is then cleared so it fires once.
            if (isAddressChangePending) {
                entranceView.focusEntranceDeferred();
            }
            // The bottom tabs refresh here because the screen they reflect has just changed.
            bottomMenuView.refreshState();
            isAddressChangePending = false;
        }

        private void showTrackList() {
            setViewInContainer(R.id.main_view_container, trackListView);
            trackListView.updateAddresses();
            setIndicatorVisibility(View.GONE);
            AnalyticsManager.getInstance().trackPromoClosed();
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
            setMainContainerDraggingState(false);
            // Reset after the track list is shown, so a later route load is not treated as still
            // awaited.
            awaitingRouteLoad = false;
        }

        private void showAddressView() {
            setViewInContainer(R.id.main_view_container, addressView);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
        }

        private void showCrewSelect() {
            setViewInContainer(R.id.main_view_container, busesView);
            // The custom analytics event carries an empty bundle; only the event name is reported.
            Bundle bundle = new Bundle();
            AnalyticsManager.getInstance().trackCustomEvent("on_main_select_crew_screen_open", bundle);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
        }

        private void showCrewPage(int pageIndex, OrderScreen screen) {
            setViewInContainer(R.id.main_view_container, pagerView);
            pagerView.setSelectedPage(pageIndex);
            // Unlike showSelectedPage, this clears the crew types container before the pager page
            // is shown.
            clearContainer(R.id.crew_types_view_container);
            ViewAnimUtils.setHeightWrapContent(crewTypesViewContainer);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
            if (screen == OrderScreen.SELECTING_REQUIREMENTS) {
                openRequirementsOrPreOrder();
            } else if (screen == OrderScreen.SELECTING_PAYMENT_OPTIONS) {
                sendPaymentOptionsOpen();
            }
        }

        /**
         * Invoice, auction and stops screens set the bottom tabs' displaying type and reset drag
         * flags, but leave the drag animator's position state as it was.
         */
        private void showInvoiceAmount() {
            setViewInContainer(R.id.main_view_container, commentView2);
            setTabsAndButtonDisplayingType(OrderScreen.INVOICE_AMOUNT);
            draggingUp = false;
            buttonsFixed = false;
        }

        private void showAuctionScreen() {
            setViewInContainer(R.id.main_view_container, auctionContainer);
            setTabsAndButtonDisplayingType(OrderScreen.AUCTION);
            draggingUp = false;
            buttonsFixed = false;
        }

        private void showComboAddresses() {
            setViewInContainer(R.id.main_view_container, comboAddressesView);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
        }

        private void showRouteTransport() {
            setViewInContainer(R.id.main_view_container, partnerView);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
            setMainContainerDraggingState(false);
            // Cleared once the route transport view is shown, so it is loaded only for this
            // transition.
            setNeedToLoadRouteTransport(false);
        }

        /**
         * Crew group info uses a transparent background and keeps a BOTTOM_POSITION panel
         * collapsed, the same as the main screen.
         */
        private void showCrewGroupInfo() {
            resetMainContainer(MainMenuView.this);
            setViewInContainer(R.id.main_view_container, busView);
            setTransparentBackground();
            if (dragAnimator.getPositionState() != BaseDragAnimator.ViewPosition.BOTTOM_POSITION) {
                dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.MAIN_POSITION);
            }
            dragAnimator.setContainer(mainViewContainer);
        }

        private void showStopsList() {
            setViewInContainer(R.id.main_view_container, routeTransportView);
            setTabsAndButtonDisplayingType(OrderScreen.SHOW_STOPS_LIST);
            draggingUp = false;
            buttonsFixed = false;
        }

        /**
         * Disables crew interaction on the host only; the containers themselves are not changed.
         */
        private void hideCrewTypes() {
            if (actions != null) {
                actions.setCrewsEnabled(false);
            }
        }

        /**
         * Same as showMainScreen, except the host's crew types are reset before crew selection is
         * re-enabled and refreshed.
         */
        private void showCrewGroups() {
            onCrewTypesHidden();
            resetMainContainer(MainMenuView.this);
            if (dragAnimator.getPositionState() != BaseDragAnimator.ViewPosition.BOTTOM_POSITION) {
                dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.MAIN_POSITION);
            }
            dragAnimator.setContainer(mainViewContainer);
            if (actions != null) {
                actions.resetCrewTypes();
                actions.setCrewsEnabled(true);
                actions.refreshCrewGroups();
            }
            draggingUp = false;
            buttonsFixed = false;
            if (!CrewTypesCache.getInstance().isBusesSelected()) {
                ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
                ViewAnimUtils.setHeightWrapContent(bottomMenuView);
            }
        }

        private void showCrewGroupDetail() {
            resetMainContainer(MainMenuView.this);
            // The detail view type decides the background: CrewTypeSelectView gets the default
            // background, CrewGroupDetailInfoPagerView a transparent one, and any other view keeps
            // the current background.
            BaseView view = getCrewGroupDetailView();
            setViewInContainer(R.id.main_view_container, view);
            if (view instanceof CrewTypeSelectView) {
                setDefaultBackground();
            } else if (view instanceof CrewGroupDetailInfoPagerView) {
                setTransparentBackground();
            }
            if (dragAnimator.getPositionState() != BaseDragAnimator.ViewPosition.BOTTOM_POSITION) {
                dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.MAIN_POSITION);
            }
            dragAnimator.setContainer(mainViewContainer);
        }

        private Queue getCrewSelectionQueue() {
            return panelQueueOf(createCrewGroupsCallback());
        }

        private Queue getPartnerQueue() {
            return panelQueueOf(createRouteTransportCallback());
        }

        private Queue getInvoiceAmountQueue() {
            return panelQueueOf(createInvoiceAmountCallback());
        }

        private Queue getBusQueue(View captionView) {
            return panelQueueOf(createViewCallback(captionView));
        }

        private Queue getCrewGroupQueue() {
            return panelQueueOf(createAddressCallback());
        }

        private Queue getCrewListQueue() {
            return panelQueueOf(createCrewSelectCallback());
        }

        private Queue getRouteQueue() {
            return panelQueueOf(createStopsListCallback());
        }

        private Queue getStopsQueue() {
            return panelQueueOf(createViewCallback(stopsView));
        }

        private PropertyAnimation.EndListener createMainViewCallback() {
            return this::showMainView;
        }

        private PropertyAnimation.EndListener createTrackListCallback() {
            return this::showTrackList;
        }

        /**
         * The view is captured when the callback is created, not when the animation ends.
         */
        private PropertyAnimation.EndListener createViewCallback(View view) {
            return () -> showView(view);
        }

        private void showView(View view) {
            setViewInContainer(R.id.main_view_container, view);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
        }

        private PropertyAnimation.EndListener createAddressCallback() {
            return this::showAddressView;
        }

        private PropertyAnimation.EndListener createComboAddressesCallback() {
            return this::showComboAddresses;
        }

        private PropertyAnimation.EndListener createCrewSelectCallback() {
            return this::showCrewSelect;
        }

        private PropertyAnimation.EndListener createCrewGroupDetailCallback() {
            return this::showCrewGroupDetail;
        }

        private PropertyAnimation.EndListener createCrewGroupsCallback() {
            return this::showCrewGroups;
        }

        private PropertyAnimation.EndListener createCrewPageCallback(OrderScreen screen, int pageIndex) {
            return () -> showCrewPage(pageIndex, screen);
        }

        private PropertyAnimation.EndListener createAuctionCallback() {
            return this::showAuctionScreen;
        }

        private PropertyAnimation.EndListener createHideCrewTypesCallback() {
            return this::hideCrewTypes;
        }

        private PropertyAnimation.EndListener createInvoiceAmountCallback() {
            return this::showInvoiceAmount;
        }

        private PropertyAnimation.EndListener createRouteTransportCallback() {
            return this::showRouteTransport;
        }

        private PropertyAnimation.EndListener createStopsListCallback() {
            return this::showStopsList;
        }

        private PropertyAnimation.EndListener createCrewGroupInfoCallback() {
            return this::showCrewGroupInfo;
        }
    }

    /** The panel queue of a transition: one step with nothing to animate that puts the view in. */
    private static Queue panelQueueOf(PropertyAnimation.EndListener callback) {
        Queue queue = new LinkedList<>();
        queue.offer(new AnimationGroup(new ArrayList<>(), callback));
        return queue;
    }

    private class BottomPanelTransitions {
        private void showOrdersPanel() {
            setViewInContainer(R.id.main_view_container, orderInfoView);
            setTransparentBackground();
            // The raw list may be null; the indicator is shown only when more than one crew type
            // exists, so a single type or no types hides it.
            List list = CrewTypesCache.getInstance().getCrewTypesList(false);
            setIndicatorVisibility(list != null && list.size() > 1 ? View.VISIBLE : View.GONE);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
        }

        private void showRoutesPanel() {
            setViewInContainer(R.id.main_view_container, addressesView2);
            setWhiteBackground();
            setIndicatorVisibility(View.GONE);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
        }

        private void showSettingsPanel() {
            setViewInContainer(R.id.main_view_container, stopsView);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
            // The bottom panel is unlocked only after the settings panel is in place, so input
            // stays blocked during the transition.
            bottomPanelLocked = false;
        }

        private void showTransportPanel() {
            setViewInContainer(R.id.main_view_container, addressesView3);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
        }

        private PropertyAnimation.EndListener createBottomOrdersCallback() {
            return this::showOrdersPanel;
        }

        private PropertyAnimation.EndListener createBottomRoutesCallback() {
            return this::showRoutesPanel;
        }

        private PropertyAnimation.EndListener createBottomSettingsCallback() {
            return this::showSettingsPanel;
        }

        private PropertyAnimation.EndListener createBottomTransportCallback() {
            return this::showTransportPanel;
        }
    }

    private class MainMenuStateHandler {
        /**
        * Показывает выбор экипажей: с анимацией, если она включена, иначе сразу.
        */
        private void showCrews() {
            if (isAnimationEnabled()) {
                setWhiteBackground();
                hideAnchorIfDraggableVisible();
                showDraggableContainer();

                // The fade is created with false here, while the other transitions pass true. The
                // crew screen therefore fades the opposite way from the partner, invoice, stops
                // and selection screens.
                Queue firstQueue = crewGroupState.createFadeAnimation(false, null);
                Queue secondQueue = crewGroupState.getQueueForState(OrderScreen.BUS_SELECTED,
                        () -> onBusSelectedStart(),
                        () -> onBusSelectedEnd());
                Queue thirdQueue = addressQueueProvider.getCrewSelectionQueue();
                // The state queue is passed first, the fade queue second and the panel queue last.
                // Every transition in this class uses that argument order, so keep it when adding
                // a new one.
                orderStateHelper.play(secondQueue, firstQueue, thirdQueue);
            } else {
                // This is the branch without animation. It sets directly the end layout that the
                // animated queues would otherwise reach: the main frame is emptied, and the
                // additional container and bottom menu are pinned to the normal_margin height.
                showDraggableContainer();
                setWhiteBackground();
                hideAnchorIfDraggableVisible();

                clearContainer(R.id.main_view_container);

                // The dimension is in pixels and is truncated to int. For example, 16.8 px becomes
                // 16.
                int animatedHeight = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
                ViewAnimUtils.setHeight(additionalViewContainer, animatedHeight);
                ViewAnimUtils.setHeight(bottomMenuView, animatedHeight);
                ViewAnimUtils.setHeightWrapContent(mainViewContainer);

                addViewToContainer(R.id.crew_types_view_container, crewTypesView);

                // The bottom menu is attached only once. Its additional group is hidden before it
                // is added, so the group is not shown as part of the crew screen.
                if (!isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
                    bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
                    addViewToContainer(R.id.bottom_view_container, bottomMenuView);
                }

                // The actions may be unset. Both calls are skipped in that case, but the crew
                // state and divider below still change.
                if (actions != null) actions.clearSelection();
                if (actions != null) actions.showPaymentOptions(MapLayer.MAIN_SCREEN_CREWS);
                setCrewSelectable(true);

                // The panel animator is told the state directly, because no queue runs to set it
                // in this branch.
                crewGroupState.setState(OrderScreen.BUS_SELECTED);

                crewTypesView.getTopDivider().setVisibility(View.INVISIBLE);
            }
        }

        private void hideAddressContainer() {
            addressContainer.setVisibility(View.GONE);
        }

        /**
        * Показывает веб-панель в режиме @link WebMenuView.WorkMode#PARTNER_CREW_TYPE.
        * Если анимация включена, переход к панели партнёрского экипажа выполняется с анимацией.
        */
        private void showPartnerCrewTypes() {
            setWhiteBackground();
            hideDraggableIfVisible();

            // The work mode is set even when the partner view is already shown. Re-entering only
            // switches the mode and does not start a new transition.
            partnerView.setWorkMode(WebMenuView.WorkMode.PARTNER_CREW_TYPE);
            if (!isViewInContainer(R.id.main_view_container, partnerView)) {

                if (isAnimationEnabled()) {
                    Queue firstQueue;
                    // The pre-screen fades out only when leaving a screen where it is visible
                    // (nothing selected or an address being chosen). From any other screen an
                    // empty queue keeps the three-queue call shape.
                    if (displayingScreen == OrderScreen.NOTHING_SELECTED
                            || displayingScreen == OrderScreen.SELECTING_DEPARTURE_ADDRESS
                            || displayingScreen == OrderScreen.SELECTING_ARRIVAL_ADDRESS) {

                        // The alpha is reset before the fade is built, so the fade always starts
                        // from the restored value and not from a partial one left by an earlier
                        // transition.
                        resetPreScreenAlpha();
                        firstQueue = crewGroupState.createFadeAnimation(true, null);
                    } else {
                        firstQueue = crewGroupState.getEmptyQueue();
                    }

                    Queue secondQueue = crewGroupState.getQueueForState(OrderScreen.FRAME_PARTNER,
                            null,
                            () -> onFramePartnerEnd());

                    Queue thirdQueue = addressQueueProvider.getPartnerQueue();
                    orderStateHelper.play(secondQueue, firstQueue, thirdQueue);
                } else {
                    addViewToContainer(R.id.main_view_container, partnerView);
                }
            }
        }

        /**
        * Удаляет все представления из `mainViewContainer` и возвращает высоту контейнеров
        * `crewTypesViewContainer` и `additionalViewContainer`.
        */
        private void resetMainFrame() {
            // This removes every child of the main frame, whichever screen put it there. The
            // callers then add the next view.
            mainViewContainer.removeAllViews();
            ViewAnimUtils.setHeightWrapContent(crewTypesViewContainer);
            ViewAnimUtils.setHeightWrapContent(additionalViewContainer);

            // Only these screens use the draggable container after the reset. Other screens leave
            // its visibility as it was.
            if (displayingScreen == OrderScreen.SELECTING_CREW_TYPE
                    || displayingScreen == OrderScreen.BECOME_DRIVER
                    || displayingScreen == OrderScreen.OFFER)
                showDraggableContainer();

            if (crewGroupState.isSpecialModeEnabled())
                bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
        }

        /**
        * С анимацией переходит к вводу суммы счёта.
        */
        private void showInvoiceAmount() {
            setWhiteBackground();
            showDraggableContainer();

            // The invoice screen always fades, and it does not check whether the view is already
            // attached. Calling it twice plays the transition twice.
            Queue firstQueue = crewGroupState.createFadeAnimation(true, null);
            Queue secondQueue = crewGroupState.getQueueForState(OrderScreen.INVOICE_AMOUNT,
                    () -> onInvoiceAmountStart(MainMenuView.this),
                    () -> onInvoiceAmountEnd());

            Queue thirdQueue = addressQueueProvider.getInvoiceAmountQueue();
            orderStateHelper.play(secondQueue, firstQueue, thirdQueue);
        }

        /**
        * Возвращает на основной экран панель адресов, нижнее меню и, если они доступны, типы экипажей.
        */
        private void restoreMainScreen() {
            crewTypesView.setVisibility(View.VISIBLE);
            bottomMenuView.setVisibility(View.VISIBLE);

            addViewToContainer(R.id.main_view_container, addressSelectionView);
            // The additional group may still be partly faded from an earlier animation. Its alpha
            // is restored to 1 only when special mode is on.
            if ((crewGroupState.isSpecialModeEnabled()) && bottomMenuView.getAdditionalGroup().getAlpha() < 1)
                bottomMenuView.getAdditionalGroup().setAlpha(1);

            // Crew types are attached only when available and not already present, which avoids
            // adding the same view twice.
            if (crewGroupState.isCrewTypesAvailable() && !isViewInContainer(R.id.crew_types_view_container, crewTypesView))
                addViewToContainer(R.id.crew_types_view_container, crewTypesView);

            if (displayingScreen == OrderScreen.BUS_SELECTED ||
                    displayingScreen == OrderScreen.NOTHING_SELECTED)
                showAnchorIfDraggableVisible();

            // The null check guards only this call; the line above has already dereferenced
            // bottomMenuView.
            if (displayingScreen == OrderScreen.AUCTION && bottomMenuView != null)
                bottomMenuView.setFooterProgress(auctionMode);


            crewTypesView.getTopDivider().setVisibility(View.VISIBLE);
        }

        /**
        * Отображает панель партнеров с сайтом, а также скрывает иконку для перетаскивания основной рабочей области.
        */
        private void showOfferSite() {
            setWhiteBackground();

            hideDraggableIfVisible();

            partnerView.setWorkMode(WebMenuView.WorkMode.OFFER_SITE);
            // The offer site has no crew type, so any type left from partner mode is cleared.
            partnerView.setCrewType(null);

            if (!isViewInContainer(R.id.main_view_container, partnerView)) {

                if (isAnimationEnabled()) {
                    Queue firstQueue;
                    // Unlike the partner screens, the offer screen fades the pre-screen only from
                    // the nothing-selected screen.
                    if (displayingScreen == OrderScreen.NOTHING_SELECTED) {
                        resetPreScreenAlpha();
                        firstQueue = crewGroupState.createFadeAnimation(true, null);
                    } else {
                        firstQueue = crewGroupState.getEmptyQueue();
                    }

                    Queue secondQueue = crewGroupState.getQueueForState(OrderScreen.OFFER,
                            null,
                            () -> onOfferEnd());

                    Queue thirdQueue = addressQueueProvider.getPartnerQueue();
                    orderStateHelper.play(secondQueue, firstQueue, thirdQueue);
                } else {
                    addViewToContainer(R.id.main_view_container, partnerView);
                }
            }
        }

        /**
        * Устанавливает видимость поля `addressContainer` в значение `View.GONE`.
        */
        private void hideOfferContainer() {
            addressContainer.setVisibility(View.GONE);
        }

        /**
        * Устанавливает панель "Партнеры" в качестве основной панели просмотра.
        */
        private void showPartnerScreen() {
            setWhiteBackground();

            hideDraggableIfVisible();

            partnerView.setWorkMode(WebMenuView.WorkMode.PARTNER_CREW_TYPE);
            if (!isViewInContainer(R.id.main_view_container, partnerView)) {

                if (isAnimationEnabled()) {
                    Queue firstQueue;
                    if (displayingScreen == OrderScreen.NOTHING_SELECTED
                            || displayingScreen == OrderScreen.SELECTING_DEPARTURE_ADDRESS
                            || displayingScreen == OrderScreen.SELECTING_ARRIVAL_ADDRESS) {

                        resetPreScreenAlpha();
                        firstQueue = crewGroupState.createFadeAnimation(true, null);
                    } else {
                        firstQueue = crewGroupState.getEmptyQueue();
                    }

                    // The partner screen hides the list when the transition starts and resets the
                    // bottom panel when it ends. This differs from the frame-partner variant,
                    // which acts only at the end.
                    Queue secondQueue = crewGroupState.getQueueForState(OrderScreen.PARTNER,
                            () -> hideListWhenNothingSelected(),
                            () -> resetBottomPanel());

                    Queue thirdQueue = addressQueueProvider.getPartnerQueue();
                    orderStateHelper.play(secondQueue, firstQueue, thirdQueue);
                } else {
                    addViewToContainer(R.id.main_view_container, partnerView);
                }
            }
        }

        private void hideRouteContainer() {
            addressContainer.setVisibility(View.GONE);
        }

        /**
        * Показывает панель бонусов, если предыдущий экран был выбором бонуса, иначе панель промокода.
        * Анимированный переход выполняется только при оплате картой или при удалённом заказе в особом режиме.
        */
        private void showBusSelection(OrderScreen state, View captionView) {
            setWhiteBackground();
            showDraggableContainer();

            // The bonus view is chosen only when the previous screen was bonus selection. Any
            // other previous screen gives the promo code view, and this choice decides whether the
            // transition is needed at all.
            BaseView contentView = (previousDisplayingType == OrderScreen.BONUS_SELECT)
                    ? bonusView
                    : codeInputView;

            if (!isViewInContainer(R.id.main_view_container, contentView)) {

                Queue firstQueue, secondQueue;

                // The animated path runs only when payment is on card, or when remote ordering and
                // special mode are both on. In any other case the method returns without attaching
                // anything.
                if (isAnimationEnabled()) {
                    if (OrderProvider.getInstance().isPaymentOnCard()) {
                        ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
                        if (!isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
                            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
                            addViewToContainer(R.id.bottom_view_container, bottomMenuView);
                        }

                        firstQueue = crewGroupState.getQueueForState(state,
                                () -> refreshMenuLayoutOnShowPlaceholder(),
                                () -> hideAdditionalGroupOnDismiss());

                        // The pre-screen alpha is reset only when the address container is hidden.
                        // When it is visible, a fade is built instead, so one of the two always
                        // prepares the next step.
                        if (addressContainer.getVisibility() != View.VISIBLE)
                            resetPreScreenAlpha();

                        secondQueue = (addressContainer.getVisibility() != View.VISIBLE)
                                ? crewGroupState.getEmptyQueue()
                                : crewGroupState.createFadeAnimation(true, null);
                    } else if (OrderProvider.getInstance().isRemoteOrderEnabled() && crewGroupState.isSpecialModeEnabled()){
                        if (addressContainer.getVisibility() != View.VISIBLE)
                            resetPreScreenAlpha();

                        if (!isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
                            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
                            addViewToContainer(R.id.bottom_view_container, bottomMenuView);
                        }

                        secondQueue = addressContainer.getVisibility() != View.VISIBLE
                                ? crewGroupState.getEmptyQueue()
                                : crewGroupState.createFadeAnimation(true, null);

                        // The remote branch builds the state queue after the fade, but play still
                        // receives the state queue first.
                        firstQueue = crewGroupState.getQueueForState(state,
                                () -> refreshMenuLayoutOnHide(MainMenuView.this),
                                () -> onBonusRemoteEnd());
                    } else {
                        return;
                    }
                    orderStateHelper.play(firstQueue, secondQueue, addressQueueProvider.getBusQueue(captionView));
                } else {
                    // Without animation the caption view is attached directly, not the bonus or
                    // promo view checked above.
                    addViewToContainer(R.id.main_view_container, captionView);
                }
            }
        }

        /**
        * Очищает основной контейнер. Для экранов типов экипажей, партнёров, водителя и предложений
        * показывает перетаскиваемый контейнер, для экранов требований, оплаты и предварительного заказа
        * включает разделитель нижнего меню.
        */
        private void hideForState() {
            // This clears the frame like resetMainFrame but leaves the crew types container height
            // untouched.
            mainViewContainer.removeAllViews();
            ViewAnimUtils.setHeightWrapContent(additionalViewContainer);

            // The frame-partner and partner screens also restore the draggable container here.
            // resetMainFrame does not include them.
            if (displayingScreen == OrderScreen.SELECTING_CREW_TYPE
                    || displayingScreen == OrderScreen.PARTNER
                    || displayingScreen == OrderScreen.BECOME_DRIVER
                    || displayingScreen == OrderScreen.OFFER
                    || displayingScreen == OrderScreen.FRAME_PARTNER) {
                showDraggableContainer();
            } else if (displayingScreen == OrderScreen.SELECTING_REQUIREMENTS
                    || displayingScreen == OrderScreen.SELECTING_PAYMENT_OPTIONS
                    || displayingScreen == OrderScreen.SELECTING_PRE_ORDER_TIME) {
                // The requirements, payment and pre-order screens need the footer separator turned
                // back on after the frame is cleared.
                bottomMenuView.setFooterSeparatorVisible(true);
            }
        }

        private void showMenuSelection(OrderScreen state, View captionView) {
            setWhiteBackground();

            showDraggableContainer();

            // The caption view is set before the containment check, so an already shown panel
            // still gets the new caption.
            addressView.setAdditionalView(captionView);

            if (!isViewInContainer(R.id.main_view_container, addressView)) {

                Queue firstQueue, secondQueue;

                if (isAnimationEnabled()) {
                    if (OrderProvider.getInstance().isPaymentOnCard()) {
                        ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
                        firstQueue =
                                crewGroupState.getQueueForState(state,
                                        () -> showMainScreenAfterDismiss(),
                                        () -> showIndicatorIfNeeded());

                        // A visible address container means no pre-screen fade is needed.
                        // Otherwise the alpha is reset and faded in.
                        if (addressContainer.getVisibility() == View.VISIBLE) {
                            secondQueue = crewGroupState.getEmptyQueue();
                        } else {
                            resetPreScreenAlpha();
                            secondQueue = crewGroupState.createFadeAnimation(true, null);
                        }
                    } else if (OrderProvider.getInstance().isRemoteOrderEnabled() && crewGroupState.isSpecialModeEnabled()) {
                        // Remote special mode never fades here, even when the address container is
                        // hidden.
                        secondQueue = crewGroupState.getEmptyQueue();

                        firstQueue =
                                crewGroupState.getQueueForState(state,
                                        () -> refreshMenuLayoutOnShow(MainMenuView.this),
                                        () -> hideStopsList());
                    } else {
                        return;
                    }
                    orderStateHelper.play(firstQueue, secondQueue, addressQueueProvider.getCrewGroupQueue());
                } else {
                    addViewToContainer(R.id.main_view_container, addressView);
                }
            }
        }

        /**
        * Показывает основной экран без анимации: панель адресов, нижнее меню и, если они доступны, типы экипажей.
        */
        private void showMainScreen() {
            // Availability is checked twice: once for visibility and once for attaching or
            // removing the container child.
            if (crewGroupState.isCrewTypesAvailable())
                crewTypesView.setVisibility(View.VISIBLE);
            bottomMenuView.setVisibility(View.VISIBLE);

            addViewToContainer(R.id.main_view_container, addressSelectionView);

            if (crewGroupState.isCrewTypesAvailable())
                addViewToContainer(R.id.crew_types_view_container, crewTypesView);
            else
                clearContainer(R.id.crew_types_view_container);

            if (crewGroupState.isAdditionalPanelShown())
                bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);

            // The screen corner radius is reused as the bottom separator height. The value is
            // truncated to int pixels.
            int cornerRadius = (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
            ViewAnimUtils.setHeight(bottomMenuView.getBottomSeparator(), cornerRadius);
            bottomMenuView.getBottomSeparator().setAlpha(1);
        }

        /**
        * С анимацией переходит к выбору конкретного экипажа.
        */
        private void showSelectCrew() {
            setWhiteBackground();
            showDraggableContainer();

            // The bus filter is turned on before the crew list transition starts.
            crewTypesView.setNeedToFilterBuses(true);

            // The transition runs only when the crew list is not shown yet, so repeated calls do
            // nothing.
            if (!isViewInContainer(R.id.main_view_container, busesView)) {
                resetPreScreenAlpha();
                ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
                bottomMenuView.setDisplayingType(OrderStep.SELECTING_CREW);

                Queue firstQueue = crewGroupState.createFadeAnimation(true, null);
                Queue secondQueue = crewGroupState.getQueueForState(OrderScreen.SELECTING_CREW,
                        () -> onSelectingCrew());

                Queue thirdQueue = addressQueueProvider.getCrewListQueue();
                orderStateHelper.play(secondQueue, firstQueue, thirdQueue);
            }
        }

        /**
        * Возвращает высоту контейнеров типов экипажей и дополнительного, показывает якорь на экранах
        * выбора машины и без выбора, а на экране аукциона обновляет прогресс нижнего меню.
        */
        private void clearPanels() {
            ViewAnimUtils.setHeightWrapContent(crewTypesViewContainer);
            ViewAnimUtils.setHeightWrapContent(additionalViewContainer);

            if (displayingScreen == OrderScreen.BUS_SELECTED ||
                    displayingScreen == OrderScreen.NOTHING_SELECTED)
                showAnchorIfDraggableVisible();

            if (displayingScreen == OrderScreen.AUCTION && bottomMenuView != null)
                bottomMenuView.setFooterProgress(auctionMode);
        }

        private void showStopsList() {
            setWhiteBackground();

            // The main container is collapsed to zero height before the stops transition. The end
            // callback restores the panels.
            ViewAnimUtils.setHeightZero(mainContainer);
            showDraggableContainer();
            showAnchorIfDraggableVisible();

            // Coming from route selection needs no fade, so the fade and the alpha reset are both
            // skipped in that case.
            Queue firstQueue = displayingScreen == OrderScreen.SELECTING_ROUTE
                    ? crewGroupState.getEmptyQueue()
                    : crewGroupState.createFadeAnimation(true, null);

            if (displayingScreen != OrderScreen.SELECTING_ROUTE) resetPreScreenAlpha();
            Queue secondQueue = crewGroupState.getQueueForState(OrderScreen.SHOW_STOPS_LIST,
                    () -> hideBottomAndSecondary(),
                    () -> showAllPanels());

            Queue thirdQueue = addressQueueProvider.getRouteQueue();
            orderStateHelper.play(secondQueue, firstQueue, thirdQueue);
        }

        private void showAddingComment() {
            crewTypesView.setVisibility(View.GONE);

            if (crewGroupState.isSpecialModeEnabled()
                    && (displayingScreen == OrderScreen.ADDING_COMMENT
                    || displayingScreen == OrderScreen.ADDING_PHONE
                    || displayingScreen == OrderScreen.CODE_INPUT
                    || displayingScreen == OrderScreen.BONUS_SELECT)) {

                // The additional group becomes visible at zero height, so it takes no space until
                // its height is changed.
                ViewAnimUtils.setHeightZero(bottomMenuView.getAdditionalGroup());
                bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
            }

            setupAuctionControls();
        }

        private void showRouteSelection() {
            // When returning from the stops list, the draggable container stays as it is.
            if (displayingScreen != OrderScreen.SHOW_STOPS_LIST)
                hideDraggableIfVisible();

            OrderProvider orderProvider = OrderProvider.getInstance();
            CrewTypesCache crewTypesCache = CrewTypesCache.getInstance();

            if (!isViewInContainer(R.id.main_view_container, stopsView)) {
                if (isAnimationEnabled()) {

                    if (displayingScreen != OrderScreen.SHOW_STOPS_LIST)
                        resetPreScreenAlpha();

                    Queue firstQueue = crewGroupState.getQueueForState(OrderScreen.SELECTING_ROUTE,
                            () -> onRouteSelectingStart(),
                            () -> onRouteSelectingEnd());

                    // The crew types are hidden only through the fade callback. When coming from
                    // the stops list nothing fades, so they are not hidden there.
                    Queue secondQueue = displayingScreen == OrderScreen.SHOW_STOPS_LIST
                            ? crewGroupState.getEmptyQueue()
                            : crewGroupState.createFadeAnimation(true, () -> hideCrewTypes());

                    orderStateHelper.play(firstQueue, secondQueue, addressQueueProvider.getStopsQueue());
                } else {
                    addViewToContainer(R.id.main_view_container, getCrewGroupDetailView());

                    // With remote ordering and neither normal nor delivery selected, the indicator
                    // is hidden. Every other combination shows it.
                    if (orderProvider.isRemoteOrderEnabled() && !crewTypesCache.isNormalOrDeliverySelected()) {
                        setIndicatorVisibility(View.GONE);
                    } else {
                        setIndicatorVisibility(View.VISIBLE);
                    }
                }
            } else {
                // When the stops view is already shown, only the indicator and scroll state are
                // refreshed. No transition runs, and nothing changes unless normal or delivery is
                // selected.
                if (crewTypesCache.isNormalOrDeliverySelected()) {
                    setIndicatorVisibility(View.VISIBLE);
                    onScrollStateChanged(false, false);
                }
            }
        }

        private void showCommentPanel() {
            if (crewGroupState.isSpecialModeEnabled()
                    && (displayingScreen == OrderScreen.ADDING_COMMENT
                    || displayingScreen == OrderScreen.ADDING_PHONE)) {

                bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
            }
        }

        /**
        * Определяет состояние, в котором находится экран, и вызывает соответствующие методы UI для отображения элементов.
        */
        private void updateForStateChange() {
            // The payment panel is placed only when there are several options. With one option it
            // keeps its current visibility and parent.
            if (crewGroupState.hasMultipleOptions()) {
                if (displayingScreen == OrderScreen.ADDING_COMMENT
                        || displayingScreen == OrderScreen.ADDING_PHONE) {
                    ViewAnimUtils.setHeightZero(addressesView);
                    addressesView.setVisibility(View.VISIBLE);
                } else if (displayingScreen == OrderScreen.SELECTING_CREW_TYPE) {
                    // It is kept INVISIBLE rather than GONE, so it remains in the layout while
                    // hidden.
                    addressesView.setVisibility(View.INVISIBLE);
                    ViewAnimUtils.setHeightZero(mainContainer);
                } else {
                    addressesView.setVisibility(View.INVISIBLE);
                    addViewToContainer(R.id.crew_types_view_container, addressesView);
                }
            }

            showDraggableContainer();

            // The invoice screen collapses the container and panel to zero height first, so the
            // panel is attached without taking space before the animation expands it.
            if (displayingScreen == OrderScreen.INVOICE_AMOUNT) {
                ViewAnimUtils.setHeightZero(crewTypesViewContainer);
                ViewAnimUtils.setHeightZero(addressesView);

                if (!isViewInContainer(R.id.crew_types_view_container, addressesView))
                    addViewToContainer(R.id.crew_types_view_container, addressesView);
            }

            setupAuctionControls();

            // The comment and phone screens need the additional container back at wrap-content
            // height.
            if (displayingScreen == OrderScreen.ADDING_COMMENT
                    || displayingScreen == OrderScreen.ADDING_PHONE) {

                ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
            }
        }

        /**
        * Делает `addressesView` видимой и обновляет её.
        */
        private void showCrewGroupPanel() {
            addressesView.setVisibility(View.VISIBLE);
            addressesView.refresh();
        }
        /**
         * Checked first so the bottom menu view is not reinserted into the container it already
         * occupies.
         */
        private void showBottomPanel() {
            if (!isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
                setViewInContainer(R.id.bottom_view_container, bottomMenuView);
            }
        }

        private void showRouteBottom() {
            // Skipped entirely when the panel sits at BOTTOM_POSITION, so a collapsed panel is not
            // expanded by a route update.
            if (dragAnimator.getPositionState() != BaseDragAnimator.ViewPosition.BOTTOM_POSITION) {
                setWhiteBackground();
                showDraggableContainer();
                resetMainContainer(MainMenuView.this);
                // The collapse animation runs only when the combo addresses view is not already
                // shown, so it is never replayed for the same view.
                if (!isViewInContainer(R.id.main_view_container, comboAddressesView)) {
                    dragAnimator.updateState(BaseDragAnimator.State.COLLAPSE).animateToState(addressQueueProvider::showComboAddresses);
                }
            }
        }

        private void showMainWithTrack() {
            setMainContainerDraggingState(false);
            setViewInContainer(R.id.main_view_container, trackListView);
            // The main and bottom containers are filled directly, with no animation, and the
            // route-load wait is cleared.
            setViewInContainer(R.id.bottom_view_container, bottomMenuView);
            awaitingRouteLoad = false;
        }

        private void showSuggestedArrival() {
            setWhiteBackground();
            showDraggableContainer();
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.MAIN_POSITION);
            // Returns early when the combo addresses view is already shown, but only after the
            // background, container and position have been reset.
            if (isViewInContainer(R.id.main_view_container, comboAddressesView)) {
                return;
            }
            // With suggested arrival disabled, the combo view is set immediately, with no
            // animation sequence.
            if (MainMenuView.this.isSuggestedArrivalEnabled()) {
                Queue prepareQueue = crewGroupState.getQueueForState(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED, menuHandler::hideCrewAndBottomViews, this::showIndicatorContainer);
                Queue animationQueue;
                // Coming from NOTHING_SELECTED, the pre-screen alpha is reset first so the fade-in
                // starts from a known opacity; other screens use the default queue.
                if (previousDisplayingType == OrderScreen.NOTHING_SELECTED) {
                    resetPreScreenAlpha();
                    animationQueue = crewGroupState.createFadeAnimation(true, null);
                } else {
                    animationQueue = crewGroupState.getCurrentQueue();
                }
                // The prepare queue runs before the animation queue, and the combo addresses view
                // is inserted only when both are done.
                PropertyAnimation.EndListener onComboReady = addressQueueProvider.createComboAddressesCallback();
                orderStateHelper.play(prepareQueue, null,
                        () -> orderStateHelper.play(animationQueue, null, onComboReady));
            } else {
                setViewInContainer(R.id.main_view_container, comboAddressesView);
            }
        }

        // Steps of the state queues: Start runs once the old content has faded out, End once the
        // panel has its new size.

        private void onBusSelectedStart() {
            clearContainer(R.id.main_view_container);
        }

        private void onBusSelectedEnd() {
            addViewToContainer(R.id.crew_types_view_container, crewTypesView);
            setCrewSelectable(true);
            crewGroupState.setState(OrderScreen.BUS_SELECTED);
        }

        private void onFramePartnerEnd() {
            hideForState();
        }

        private void onInvoiceAmountStart(MainMenuView menu) {
            menu.clearContainer(R.id.main_view_container);
        }

        private void onInvoiceAmountEnd() {
            updateForStateChange();
        }

        private void onOfferEnd() {
            hideForState();
        }

        private void onSelectingCrew() {
            hideForState();
        }

        private void onRouteSelectingStart() {
            clearContainer(R.id.main_view_container);
        }

        private void onRouteSelectingEnd() {
            clearPanels();
        }

        private void onBonusRemoteEnd() {
            hideAdditionalGroupOnDismiss();
        }

        private void refreshMenuLayoutOnShowPlaceholder() {
            clearContainer(R.id.main_view_container);
            setupAuctionControls();
        }

        private void refreshMenuLayoutOnShow(MainMenuView menu) {
            menu.setupAuctionControls();
        }

        private void refreshMenuLayoutOnHide(MainMenuView menu) {
            menu.setupAuctionControls();
        }

        private void hideListWhenNothingSelected() {
            paymentMenuView.setVisibility(View.GONE);
            if (previousDisplayingType == OrderScreen.NOTHING_SELECTED && addressContainer.getChildAt(0) != null) {
                addressContainer.removeAllViews();
            }
        }

        private void hideStopsList() {
            paymentMenuView.setVisibility(View.GONE);
        }

        private void hideAdditionalGroupOnDismiss() {
            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
        }

        private void hideBottomAndSecondary() {
            bottomMenuView.setVisibility(View.INVISIBLE);
            pagerView.setVisibility(View.INVISIBLE);
        }

        private void showAllPanels() {
            bottomMenuView.setVisibility(View.VISIBLE);
            pagerView.setVisibility(View.VISIBLE);
            clearPanels();
        }

        private void hideCrewTypes() {
            clearContainer(R.id.crew_types_view_container);
        }

        private void showMainScreenAfterDismiss() {
            if (OrderProvider.getInstance().isPaymentOnCard()) {
                bottomMenuView.refreshState();
                if (crewGroupState.isAdditionalPanelShown()) {
                    bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
                }
            }
            setupAuctionControls();
        }

        private void showIndicatorIfNeeded() {
            if (crewGroupState.isBottomPanelVisible()) {
                setIndicatorVisibility(View.VISIBLE);
            }
        }

        private void showIndicatorContainer() {
            setIndicatorVisibility(View.VISIBLE);
        }
    }

    // Refreshes the given menu views once the awaited data has been loaded.
    private static class DataLoader {
        /**
         * Subscriptions are added to the shared container passed in, so disposing it from the
         * owning view cancels every pending load.
         */
        final CompositeDisposable disposables;

        public DataLoader(CompositeDisposable disposables) {
            this.disposables = disposables;
        }

        private void loadAccountData(PagerView pagerView) {
            // Only true emissions pass the filter, so the pager is stopped only once the cache
            // reports it is loaded.
            Disposable disposable = InitialDataLoader.getInstance().getCacheLoadedSubject()
                    .filter(DataLoader::isCacheLoaded)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            loaded -> onAccountLoaded(pagerView, loaded),
                            throwable -> logThrowable(throwable)
                    );
            disposables.add(disposable);
        }

        private void loadOrdersData(PagerView pagerView) {
            Disposable disposable = InitialDataLoader.getInstance().getProfileLoadedSubject()
                    .filter(DataLoader::isProfileLoaded)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            loaded -> onOrdersLoaded(pagerView, loaded),
                            DataLoader::logException
                    );
            disposables.add(disposable);
        }

        private void loadCustomization(PagerView pagerView) {
            // Only cached data judged valid reaches the pager; invalid entries are dropped without
            // any callback.
            Disposable disposable = CustomizationCache.getInstance().getRepository()
                    .filter(data -> CacheableData.isCachedDataValid(data))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            data -> onCustomizationLoaded(pagerView, data),
                            DataLoader::logFault
                    );
            disposables.add(disposable);
        }

        private void loadPendingData(PagerView adapter, MainMenuView tabsListener, CrewTypesMenuView crewTypesListener, PaymentMenuView addressListener) {
            // Every passed view is refreshed once client info completes; a failure is only logged
            // and none of them are refreshed.
            Disposable disposable = ClientInfoManager.getInstance().requestClientInfo().ignoreElements()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> stopAllLoaders(adapter, tabsListener, crewTypesListener, addressListener), DataLoader::logFailure);
            disposables.add(disposable);
        }

        private static boolean isCacheLoaded(Boolean loaded) {
            return loaded;
        }

        private static boolean isProfileLoaded(Boolean loaded) {
            return loaded;
        }

        /**
         * The loaded flag is ignored here because the filter already let only true values through.
         */
        private static void onAccountLoaded(PagerView pagerView, Boolean loaded) {
            if (pagerView != null) {
                pagerView.onAdapterStop();
            }
        }

        private static void onOrdersLoaded(PagerView pagerView, Boolean loaded) {
            if (pagerView != null) {
                pagerView.onAdapterStop();
            }
        }

        private static void onCustomizationLoaded(PagerView pagerView, Customization data) {
            if (pagerView != null) {
                pagerView.onAdapterStop();
            }
        }

        /**
         * Each view may be null, since the load can complete after a view is gone; null views are
         * skipped.
         */
        private static void stopAllLoaders(PagerView adapter, MainMenuView tabsListener, CrewTypesMenuView crewTypesListener, PaymentMenuView addressListener) {
            if (adapter != null) {
                adapter.onAdapterStop();
            }
            if (tabsListener != null) {
                tabsListener.refreshState();
            }
            if (crewTypesListener != null) {
                crewTypesListener.onRefresh();
            }
            if (addressListener != null) {
                addressListener.refresh();
            }
        }

        /**
         * All four error handlers log the throwable the same way; none of them retries or notifies
         * the user.
         */
        private static void logThrowable(Throwable throwable) {
            Logger2.getInstance().logException(throwable);
        }

        private static void logException(Throwable throwable) {
            Logger2.getInstance().logException(throwable);
        }

        private static void logFault(Throwable throwable) {
            Logger2.getInstance().logException(throwable);
        }

        private static void logFailure(Throwable throwable) {
            Logger2.getInstance().logException(throwable);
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

        void animateFadeTransition(View cardContainer, View cardOrder, View cardStatus, View[] dialogContainers, int index, PropertyAnimation.EndListener actions);
    }
    private boolean isTrackListShown;
    private RequestAmountView invoiceRequestView;
    private MainMenuPanelAnimator stateAnimator;
    private final AnimationSequencer animationSequencer = new AnimationSequencer();
    private final TransitionEndListeners transitionEndListeners = new TransitionEndListeners();
    private OrderScreen previousScreen;
    private final AlternateTransitionEndListeners alternateEndListeners = new AlternateTransitionEndListeners();
    private OrderScreen savedScreen;
    private ViewGroup activityContainer;
    private ViewGroup bottomContainer;
    private ViewGroup crewTypesContainer;
    private CrewTypeSelectView crewTypeSelectView;
    private WebMenuView webMenuView;
    private int currentPage = -1;
    private boolean canScrollUp = false;
    private boolean canScrollDown = false;
    private View contentView;
}
