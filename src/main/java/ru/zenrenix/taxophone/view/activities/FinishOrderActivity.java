/*
 * Runs the screen shown once a trip order ends. It picks a payment-options view or a completion
 * view for one content container, takes payment by cash split, bank card, wallet token or the
 * startSberPayPayment flow, and handles tips. Order-state emissions from updateCrewState's stream
 * pass through handleOrderState and handleAutoPaymentState, and may start a payment poll whose
 * results reach handleCardPaymentResult. State is shared through the OrderProvider and
 * PaymentController singletons and through one-shot boolean flags on this activity. Most
 * subscriptions go into one CompositeDisposable, which is cleared whenever an order flow ends. A
 * draggable invoice sheet sits on top and is driven by InvoiceDragHelper.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.JsonElement;

import app.order.OrderProvider;
import app.orders.AppSettings;

import app.format.DateUtils2;
import app.format.ScreenUtils;
import app.format.UrlOpener;

import app.orders2.PaymentController;

import app.promotion.PromotionFacade;

import requirements.RequirementsRepository;

import app.tracking.CrewTypesCache;

import app.map.model.ThemeColor;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.Single;
import io.reactivex.Flowable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import org.reactivestreams.Publisher;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.utils.animation_utils.InvoiceDragHelper;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderCompletionView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderPaymentOptionsView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.main_menu.RequestAmountView;


import auth.AuthManager;

import dialogs.CardAuthDialog;

import clientinfo.ClientInfoManager;

import dialogs.ConfirmDialog;

import app.logging.Logger2;

import analytics.AnalyticsManager;

import screens.ScreenIds;

import util.stats.ReferralInfo;

import photos.PhotoSelector;

import tellato.VtmSelector;

import payment2.GooglePayRequests;

import push.PushProvider;

import ru.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistoryMapper;

/**
 * Serves as listener for the payment-options view, the completion view, the card-auth code dialog
 * and the invoice drag helper. All of their callbacks therefore share the flags and disposables
 * declared below.
 */
public class FinishOrderActivity extends GooglePayBaseActivity implements
        FinishOrderPaymentOptionsView.FinishOrderListener,
        FinishOrderCompletionView.FinishOrderListener,
        CardAuthDialog.CardAuthDialogListener,
        InvoiceDragHelper.ScrollListener
{

    /**
     * Intent extra key: start() writes false and startReadyToProcess() writes true.
     * readIntentExtras copies the value into readyToProcessState, and a missing extra reads as
     * false.
     */
    private static final String READY_TO_PROCESS_STATE_KEY = "readyToProcessState";

    private View rootView;
    private FinishOrderPaymentOptionsView paymentOptionsView;
    private FinishOrderCompletionView completionView;
    private ProgressDialog progressDialog;

    private TopBarView topBarView;
    /**
     * Each handle lets one stream be stopped without clearing the rest. orderStateDisposable and
     * userDataDisposable are not added to disposables, so onDestroy disposes them by hand.
     */
    private Disposable orderStateDisposable;
    private Disposable cardPaymentDisposable;
    private Disposable gpayDisposable;
    /**
     * Not added to disposables either; only handleTipsError disposes it.
     */
    private Disposable awardDisposable;
    private Disposable tipsDisposable;
    /**
     * Holds whichever payment-status poll was started last, by startTipsPayment or
     * resumeCardPaymentPolling. disposePaymentStateSubscription stops it without touching the
     * other streams.
     */
    private Disposable paymentStateDisposable;
    private Disposable userDataDisposable;
    private Disposable optionsDisposable;

    /**
     * Pair written by scheduleDelayedAction and removed by cancelDelayed, so that markDelayedDone
     * does not run after onDestroy.
     */
    private Handler delayedHandler;
    private Runnable delayedRunnable;

    /**
     * True from a card, startSberPayPayment or wallet payment start until finishOrderFlow,
     * finishSuccessfulPayment or onTipsOrPaymentFailure. While true, handleAutoPaymentState and
     * showPaymentFailureWarning leave the progress dialog open.
     */
    private boolean paymentInProgress;
    private boolean readyToProcessState;
    /**
     * Set when a payment is started and reset in onResume. Together with options.useCard() it lets
     * shouldCheckPayment pass order emissions through to the payment-status load.
     */
    private boolean transactionStarted;
    /**
     * Computed by updateUseCardFlag and set to true again by markDelayedDone or by a failed auto
     * payment. showCompletionView consumes it, logging the options-shown analytics once per true
     * value.
     */
    private boolean awaitingPaymentResult;
    /**
     * One-shot guard so that a payment error is announced once per attempt. Each payment start
     * sets it back to false.
     */
    private boolean paymentErrorShown;
    private boolean rateDialogShown;
    private boolean cancelWarningShown;
    private boolean sharingShown;
    /**
     * Guards the one-time setup shared by processOrderState and handleOrderState, so
     * proceedAfterOrder runs only once whichever of them comes first.
     */
    private boolean initialized;
    private boolean holdWarningShown;
    // stays true until the hold warning dialog is confirmed
    private boolean holdDialogOpen = true;
    /**
     * True while a payment result is still expected. onOnline restarts status polling only when it
     * is set, and success, failure and onTipsOrPaymentFailure clear it.
     */
    private boolean waitingPayment;
    /**
     * Ensures a card or tips confirmation UI opens only once per payment. onPaymentConfirmed and
     * payWithTips reset it before starting a new one.
     */
    private boolean confirmationShown;

    /**
     * Id of the payment being confirmed. It comes from a card payment awaiting confirmation or
     * from the stored order card value, and is read by confirmCardAuthCode and
     * startCardPaymentById.
     */
    private String paymentId;

    /**
     * The funds-filling shadow, progress bar and message form one overlay. showPaymentLoading
     * shows it with the progress bar, and showFamilyPaymentError shows the shadow with the family
     * error texts instead.
     */
    private ProgressBar fundsFillingProgress;
    private TextView fundsFillingProgressMsg;
    private View fundsFillingShadow;

    private TextView familyPaymentErrorHeader;
    private TextView familyPaymentErrorMsg;
    private View familyPaymentErrorBackground;

    /**
     * Covers the screen while loadPaymentOptions is fetching client infos. hideUserDataWait is
     * called on both success and failure.
     */
    private View userDataWaitFlap;

    private View invoiceAmountBackground;
    private InterceptableFrameLayout invoiceAmountContainer;
    private FrameLayout draggableContainer;
    private RequestAmountView invoiceAmountCard;
    /**
     * invoiceVisible and invoiceAnimating are written only by setInvoiceVisible, hideInvoice and
     * onEntityRefillRequested. onBackPressed reads them first, so back presses close the sheet
     * before anything else.
     */
    private boolean invoiceVisible;
    private boolean invoiceAnimating;
    /**
     * Copy of the last ACTION_DOWN, taken with MotionEvent.obtain. The first ACTION_MOVE replays
     * it to the draggable container, so the drag begins at the finger's original point.
     */
    private MotionEvent pendingDownEvent;

    /**
     * Cleared rather than disposed by disposeSubscriptions; CompositeDisposable.clear keeps the
     * container usable, so later subscriptions can still be added to it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final InvoiceDragHelper dragHelper = new InvoiceDragHelper();

    /**
     * Opens the screen without the ready-to-process step, so onCreate leaves the first screen
     * choice to the first order-state emission.
     */
    public static void start(Context context) {
        final Intent intent = new Intent(context, FinishOrderActivity.class);
        intent.putExtra(READY_TO_PROCESS_STATE_KEY, false);
        context.startActivity(intent);
    }

    /**
     * Opens the screen with the ready-to-process extra, so onCreate calls processOrderState and
     * chooses the initial screen right away.
     */
    public static void startReadyToProcess(Context context) {
        final Intent intent = new Intent(context, FinishOrderActivity.class);
        intent.putExtra(READY_TO_PROCESS_STATE_KEY, true);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_order);

        // Views are bound before any other step, because hideAllCompletionViews, the top bar
        // set-up and the invoice set-up all dereference these fields.
        rootView = findViewById(R.id.root);
        initViews();
        initFundsFillingViews();
        initFamilyPaymentError();

        // Must come before any showCompletionView call, since that method reads
        // awaitingPaymentResult to decide whether to log the options-shown events.
        updateUseCardFlag();
        readIntentExtras();
        initTopBar();
        initProgressDialog();

        // The options view is built here, before the order stream starts, because handleOrderState
        // and proceedAfterOrder attach it through showCompletionView.
        ensurePaymentOptionsView();

        // Starts the order-state stream. Its results are delivered on the main thread, so they
        // reach handleOrderState only after onCreate has finished.
        updateCrewState();

        if (readyToProcessState) {
            processOrderState();
        }

        // Pending news opens on top of this screen. The pending news is cleared in onDestroy.
        if (PushProvider.getInstance().hasNews()) {
            NewsActivity.start(this, true, -1, -1, false);
        }

        // The overlay starts hidden; loadPaymentOptions then shows the user-data flap until client
        // infos arrive.
        hideAllCompletionViews();
        loadPaymentOptions();
        initInvoiceView();
        // Listeners are set only after initViews and initInvoiceView, because the touch routing
        // dereferences the invoice container, card and draggable container.
        setupTouchListeners();
        setOrderInfo();
    }

    private void initViews() {
        userDataWaitFlap = findViewById(R.id.user_data_wait_flap);
        invoiceAmountBackground = findViewById(R.id.invoice_amnt_background);
        invoiceAmountContainer = findViewById(R.id.invoice_amnt_container);
        draggableContainer = findViewById(R.id.draggable_container);
    }

    @Override
    protected void onDestroy() {
        // Clears every stream in the composite and removes the pending markDelayedDone runnable.
        // The two streams kept outside the composite are then disposed and nulled by hand.
        disposeSubscriptions();
        cancelDelayed();

        if (orderStateDisposable != null) {
            orderStateDisposable.dispose();
            orderStateDisposable = null;
        }

        if (userDataDisposable != null) {
            userDataDisposable.dispose();
            userDataDisposable = null;
        }

        PushProvider.getInstance().clearNews();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Paired with registerConnectivityReceiver in onResume, so connectivity callbacks only
        // apply while the screen is in the foreground.
        unregisterConnectivityReceiver();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A transaction from before the pause no longer counts, so shouldCheckPayment lets
        // emissions through only for waiting-confirm card payments until a new payment starts.
        transactionStarted = false;

        // handleCardForGate sets this flag after opening an authorization path outside the app. On
        // return, either the award cards are reloaded (award mode) or the options view refreshes
        // its cards, and the flag is cleared so this runs once.
        if (PaymentController.getInstance().isSberPayPending()) {
            if (completionView != null && completionView.isAwardMode()) {
                subscribeAwardLoad();
            } else if (paymentOptionsView != null) {
                paymentOptionsView.updateAfterCardAdding();
            }
            PaymentController.getInstance().setSberPayPending(false);
        }

        restartToInitial();
        registerConnectivityReceiver();
        logScreenView();
    }

    private void logScreenView() {
        Bundle bundle = new Bundle();
        AnalyticsManager.getInstance().setCurrentScreen(this, ScreenIds.FINISH_ORDER, getClass(), bundle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes are compared as plain numbers here. 525 on success resumes the payment
        // poll by paymentId through startCardPaymentById.
        if (requestCode == 525) {
            if (resultCode == RESULT_OK) {
                startCardPaymentById();
            }
        } else if (requestCode == 421) {
            if (resultCode == RESULT_OK) {
                if (completionView != null && completionView.isAwardMode()) {
                    subscribeAwardLoad();
                } else if (paymentOptionsView != null) {
                    paymentOptionsView.updateAfterCardAdding();
                }
            }
        } else if (requestCode == 42) {
            if (resultCode == RESULT_OK) {
                final PaymentData paymentData = PaymentData.getFromIntent(data);
                final String token = parseToken(paymentData);
                final PaymentOptions.GpayCardInfo gpayCardInfo = parseCardInfo(paymentData);
                PaymentController.getInstance().getPaymentOptions().setgPayCardInfo(gpayCardInfo);
                if (paymentData != null && !TextUtils.isEmpty(token)) {
                    PaymentController.getInstance().getPaymentOptions().setgPayToken(token);
                    startGpayPayment();
                    return;
                }
                if (paymentOptionsView != null) {
                    paymentOptionsView.setPayButtonState(true);
                }
            } else if (resultCode == RESULT_CANCELED) {
                if (paymentOptionsView != null) {
                    paymentOptionsView.setPayButtonState(true);
                }
            }
        } else if (requestCode == 47) {
            if (resultCode == RESULT_OK) {
                final PaymentData paymentData = PaymentData.getFromIntent(data);
                final String token = parseToken(paymentData);
                if (paymentData != null && !TextUtils.isEmpty(token)) {
                    processGpayResult(token, paymentData);
                }
            }
        }
    }

    /**
     * Charges a tip through the wallet refill call. The token, the payment data and a positive
     * award amount from completionView are all required; any missing one shows the same snackbar
     * and stops. Example: an award amount of 0.0 stops at the third check. Otherwise the action
     * button is locked in progress and the refill result goes to handleCashlessTransaction.
     */
    public void processGpayResult(String token, PaymentData paymentData) {
        if (TextUtils.isEmpty(token)) {
            showSnackbar(rootView, getString(R.string.dialog_about_unable_to_cancel_order_title), false);
            return;
        }

        if (paymentData == null) {
            showSnackbar(rootView, getString(R.string.dialog_about_unable_to_cancel_order_title), false);
            return;
        }

        final double tipsSum = completionView != null ? completionView.getAwardAmount() : 0.0;

        if (tipsSum <= 0.0) {
            showSnackbar(rootView, getString(R.string.dialog_about_unable_to_cancel_order_title), false);
            return;
        }

        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setLoadingVisible(true);
        }

        final PaymentOptions.GpayCardInfo cardInfo = parseCardInfo(paymentData);

        final Disposable disposable = PaymentController.getInstance()
                .refillGpay(cardInfo, token, tipsSum)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleCashlessTransaction, this::handleTipsPaymentError);
        disposables.add(disposable);
    }

    /**
     * Back handling in priority order: ignored while the invoice animates, closes a visible
     * invoice, commits bonus mode and hides the top bar, leaves award mode, and only then falls
     * back to the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (invoiceAnimating) {
            return;
        }
        if (invoiceVisible) {
            hideInvoice();
            return;
        }
        if (paymentOptionsView != null && paymentOptionsView.isBonusMode()) {
            paymentOptionsView.onCommit();
            if (topBarView != null) {
                topBarView.setVisibility(View.GONE);
            }
        } else if (completionView != null && completionView.isAwardMode()) {
            completionView.hideAward();
        } else {
            super.onBackPressed();
        }
    }

    private void readIntentExtras() {
        final Intent intent = getIntent();
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                // Bundle.getBoolean returns false for a missing key, so a plain launch keeps
                // readyToProcessState false.
                readyToProcessState = extras.getBoolean(READY_TO_PROCESS_STATE_KEY);
            }
        }
    }

    /**
     * The loaded list itself is not used. Success refreshes the options view through
     * refreshPaymentsOnResume, failure falls back to refreshPaymentsOnStart and logs, and both
     * paths hide the wait flap.
     */
    public void loadPaymentOptions() {
        showUserDataWait();
        if (paymentOptionsView != null) {
            paymentOptionsView.resetPaymentOptions();
        }

        final Disposable disposable = ClientInfoManager.getInstance()
                .loadClientInfos()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::refreshPaymentOptions, this::handlePaymentOptionsError);

        disposables.add(disposable);
    }

    private void refreshPaymentOptions(List<ClientInfo> clientInfoList) {
        if (paymentOptionsView != null) {
            paymentOptionsView.refreshPaymentsOnResume();
        }

        hideUserDataWait();
    }

    private void handlePaymentOptionsError(Throwable throwable) {
        if (paymentOptionsView != null) {
            paymentOptionsView.refreshPaymentsOnStart();
        }

        hideUserDataWait();
        Logger2.getInstance().logException(throwable);
    }

    /**
     * The bar is built hidden and only appears in bonus mode, through onBonusStarted, until
     * onBonusModeClosed, a back press or a bar click hides it again.
     */
    private void initTopBar() {
        topBarView = findViewById(R.id.top_bar_view);
        topBarView.setBackButtonFlags(true, false);
        topBarView.setShouldShowTitle(true);
        topBarView.setBackgroundType(ThemeColor.WHITE);
        topBarView.setBackBackgroundType(ThemeColor.WHITE);
        topBarView.setTitleSingleLine();
        topBarView.setClickListener(this::onTopBarClick);
        topBarView.updateViews();
        topBarView.setVisibility(View.GONE);
    }

    /**
     * Goes through hideOptionsOnBack, which dereferences paymentOptionsView without a null check;
     * onCreate builds that view before the bar can be clicked.
     */
    private void onTopBarClick(View view) {
        hideOptionsOnBack();
    }

    /**
     * Decides whether the next showCompletionView logs the options-shown events. No order,
     * controller or options gives false. With bonus on and bonuses enabled, it is true only when
     * no card, wallet-only card or startSberPayPayment method is active. Any cash, cashless,
     * mixed, card, wallet-only or startSberPayPayment method gives false. Nothing selected gives
     * true. Example: bonus on and enabled, all three payment checks false, so true.
     */
    private void updateUseCardFlag() {
        final CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order == null) {
            awaitingPaymentResult = false;
            return;
        }

        final PaymentController paymentController = PaymentController.getInstance();
        if (paymentController == null) {
            awaitingPaymentResult = false;
            return;
        }

        final PaymentOptions options = PaymentController.getInstance().getPaymentOptions();
        if (options == null) {
            awaitingPaymentResult = false;
            return;
        }

        if (options.useBonus() && paymentController.isBonusEnabled()) {
            awaitingPaymentResult = !paymentController.isCardUsed()
                    && !paymentController.isGpayOnlyCard()
                    && !paymentController.isSberPayActive();
        } else if (options.useCash()) {
            awaitingPaymentResult = false;
        } else if (options.useCashless()) {
            awaitingPaymentResult = false;
        } else if (options.useCashlessAndCash()) {
            awaitingPaymentResult = false;
        } else if (paymentController.isCardUsed()) {
            awaitingPaymentResult = false;
        } else if (paymentController.isGpayOnlyCard()) {
            awaitingPaymentResult = false;
        } else if (paymentController.isSberPayActive()) {
            awaitingPaymentResult = false;
        } else {
            awaitingPaymentResult = true;
        }
    }

    public void onPaymentDialogClosed() {
        dismissProgressDialog();
    }

    @Override
    public void onCardAuthCancelled() {
        dismissProgressDialog();
    }

    @Override
    public void onMessage(int stringId) {
        showSnackbar(rootView, getString(stringId), false);
    }

    /**
     * A non-empty card number opens AddCardActivity directly. A null or empty number first creates
     * a gate card with empty fields; its result goes to handleCardForGate, and a creation error
     * falls back to AddCardActivity with no number.
     */
    @Override
    public void onCardSelected(String cardNumber) {
        if (cardNumber != null && !cardNumber.isEmpty()) {
            AddCardActivity.start(this, cardNumber);
        } else {
            final CardForGate newCard = new CardForGate("", "", "", "");
            final Disposable disposable = PaymentController.getInstance()
                    .createCommonCard(newCard)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(card -> handleCardForGate(cardNumber, card), this::onCardAddError);
            disposables.add(disposable);
        }
    }

    /**
     * A non-empty path goes straight to AddCardActivity, through the first branch of
     * onCardSelected.
     */
    @Override
    public void onAuthorizationPath(String path) {
        onCardSelected(path);
    }

    @Override
    public void refreshOrder() {
        finishOrderIfNotOwner();
    }

    /**
     * A gate card that needs the external app opens its authorization path and marks the payment
     * pending for onResume. An empty path does nothing at all. Any other result, including a
     * non-gate card, opens AddCardActivity with the original, empty number.
     */
    private void handleCardForGate(String cardNumber, CommonCard card) {
        final CardForGate cardForGate = card instanceof CardForGate ? (CardForGate) card : null;
        if (cardForGate != null && cardForGate.needToOpenSBOL()) {
            if (cardForGate.getAuthorizationPath() != null && !cardForGate.getAuthorizationPath().isEmpty()) {
                UrlOpener.openIntentUriIfResolvable(this, cardForGate.getAuthorizationPath(), Logger2.getInstance());
                PaymentController.getInstance().setSberPayPending(true);
            }
        } else {
            AddCardActivity.start(this, cardNumber);
        }
    }

    private void onCardAddError(Throwable e) {
        AddCardActivity.start(this, null);
        Logger2.getInstance().logException(e);
    }

    /**
     * Branches are checked in order: cash, cashless, mixed or whole-trip bonus split the sums;
     * then the startSberPayPayment method, then card, then wallet. The card paths reset
     * confirmationShown so the new payment can open its confirmation once. When no option matches,
     * nothing happens.
     */
    @Override
    public void onPaymentConfirmed() {
        final PaymentOptions options = PaymentController.getInstance().getPaymentOptions();

        if (options.useCash() || options.useCashless() || options.useCashlessAndCash() || options.useBonusForTripWholeAmount()) {
            showProgressDialogIfNeeded();
            startPaymentDistribution();
        } else if (options.useSberPay()) {
            confirmationShown = false;
            startSberPayPayment();
        } else if (options.useCard()) {
            confirmationShown = false;
            startCardPayment();
        } else if (options.useGooglePay()) {
            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(false);
            }
            requestPayment();
        }
    }

    private void disposeSubscriptions() {
        // Clear, not dispose, so the same container keeps accepting the subscriptions started
        // afterwards.
        disposables.clear();
    }

    private void showProgressDialogIfNeeded() {
        // The dialog stays hidden while the completion view is attached and shown, and for a
        // non-owner. An already showing dialog is not shown again.
        if (!(completionView != null && completionView.isAttachedToWindow() && completionView.isShown())) {
            if (progressDialog != null && !progressDialog.isShowing() && isOrderOwner()) {
                progressDialog.show();
            }
        }
    }

    private void ensurePaymentOptionsView() {
        if (paymentOptionsView == null) {
            paymentOptionsView = new FinishOrderPaymentOptionsView(this);
            paymentOptionsView.setListener(this);
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Runs only for an active order with a positive id; id 0 or below leaves the order untouched.
     */
    private void resetOrderSession() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null && order.getOrderId() > 0) {
            OrderProvider.getInstance().sendOrderStatusAsync();
            OrderProvider.getInstance().sendOrderProgress();
            OrderProvider.getInstance().sendOrderFinish2();
            OrderProvider.getInstance().resetOrderLocation();
            OrderProvider.getInstance().resetOrderCache();
        }
    }

    /**
     * Button handler of the payment-failure dialog; like markHoldNotConfirmed it clears
     * holdDialogOpen, so showPaymentFailureWarning may show its dialog again later.
     */
    private void markOrderNotAccepted() {
        holdDialogOpen = false;
    }

    /**
     * Runs 750 ms after showCompletionView consumed awaitingPaymentResult, re-arming it so a later
     * showCompletionView logs the options-shown events again.
     */
    private void markDelayedDone() {
        awaitingPaymentResult = true;
    }

    private void markHoldNotConfirmed() {
        holdDialogOpen = false;
    }

    /**
     * Success path of startPaymentDistribution and of a successful auto payment. Subscriptions are
     * cleared first; finishOrderIfNotOwner then leaves the screen for a non-owner or re-fetches
     * the order state for an owner. The success snackbar is skipped for the cash-only case that
     * isOrderNotFinished detects, and cached card data is dropped.
     */
    private void finishOrderFlow() {
        disposeSubscriptions();
        dismissProgressDialog();
        finishOrderIfNotOwner();
        if (!isOrderNotFinished()) {
            showSnackbar(rootView, getString(R.string.activity_finish_order_payment_success), false);
        }

        updatePaymentOrder();
        hideUserDataWait();

        AnalyticsManager.getInstance().trackPromoApplied();
        paymentInProgress = false;
    }

    /**
     * Used by the cash and distribution starts for a non-owner. The UI is reset at once and, after
     * 750 ms on a new Handler, navigateToMainAfterDelay opens the main screen and finishes this
     * one.
     */
    private void finishSuccessfulPayment() {
        dismissProgressDialog();
        hideAllCompletionViews();
        if (!isOrderNotFinished()) {
            showSnackbar(rootView, getString(R.string.activity_finish_order_payment_success), false);
        }

        updatePaymentOrder();
        hideUserDataWait();

        disposeSubscriptions();
        paymentInProgress = false;

        final Handler handler = new Handler();
        handler.postDelayed(() -> navigateToMainAfterDelay(), 750);
    }

    private void navigateToMainAfterDelay() {
        final CrewTypesCache crewTypesCache = CrewTypesCache.getInstance();
        // With buses selected, the crew-type cache is switched off and emptied before going to the
        // main screen; the non-owner exits do the same.
        if (crewTypesCache.isBusesSelected()) {
            crewTypesCache.setCacheEnabled(false);
            crewTypesCache.clearCache();
        }
        MainActivity.startMainActivity(this);
        finish();
    }

    /**
     * Success callback of applyPaymentSplit. It closes the progress dialog and re-attaches the
     * payment-options view through showCompletionView.
     */
    private void onDistributionApplied() {
        dismissProgressDialog();
        showCompletionView();
    }

    /**
     * The finish-time observer emits booleans, and only a true value closes the order through
     * onFinished.
     */
    private void onPaymentSuccessEvent(Boolean success) {
        if (success) {
            onFinished();
        }
    }

    @Override
    protected void onOffline() {
        // Network readiness is checked again so a stale callback does nothing. When offline, the
        // failure dialog appears and the card, wallet and status polls stop;
        // resumeCardPaymentPolling restarts status polling once the network returns.
        if (!isNetworkReady()) {
            showPaymentFailureDialog();
            disposeCardSubscription();
            disposeGpaySubscription();
            disposePaymentStateSubscription();
        }
    }

    @Override
    protected void onOnline() {
        // updateCrewState returns at once while its stream is still live, so going online only
        // restarts a stream that has ended.
        if (isNetworkReady()) {
            updateCrewState();
            resumeCardPaymentPolling();
            dismissErrorDialog();
        }
    }

    /**
     * Each call creates a new Handler and overwrites the stored pair, so cancelDelayed can remove
     * only the most recently posted runnable.
     */
    private void scheduleDelayedAction() {
        delayedRunnable = this::markDelayedDone;
        delayedHandler = new Handler();
        delayedHandler.postDelayed(delayedRunnable, 750);
    }

    private void cancelDelayed() {
        if (delayedHandler != null && delayedRunnable != null) {
            delayedHandler.removeCallbacks(delayedRunnable);
            delayedHandler = null;
            delayedRunnable = null;
        }
    }

    /**
     * Runs 500 ms after the card or wallet option is chosen, so focus leaves the options view
     * after the selection has been handled.
     */
    private void onGpayOpenDelayed() {
        if (paymentOptionsView != null) {
            paymentOptionsView.clearFocus();
        }
    }

    /**
     * The current history item is cleared before loading, so OrdersHistoryActivity only gets an
     * item when selectHistoryItem finds this order.
     */
    @Override
    public void onInfoClick() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        if (activeOrder != null) {
            OrdersHistoryMapper.getInstance().setCurrentItem(null);
            final Disposable disposable = OrdersHistoryMapper.getInstance().loadOrdersHistory()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::selectHistoryItem, this::logHistoryError);
            disposables.add(disposable);
        }
    }

    private void logHistoryError(Throwable throwable) {
        Logger2.getInstance().logException(throwable);
    }

    /**
     * Picks the first history entry whose order id equals the active order's, skipping null
     * entries. Nothing opens when the list is empty, there is no active order, or no id matches.
     * OrdersHistoryActivity gets refreshOrdersHistory as its finish callback.
     */
    private void selectHistoryItem(List<OrdersHistoryItem> itemList) {
        if (itemList == null || itemList.isEmpty()) {
            return;
        }
        boolean selected = false;
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        if (activeOrder == null) {
            return;
        }
        long oId = activeOrder.getOrderId();
        OrdersHistoryItem item = null;
        for (OrdersHistoryItem historyItem : itemList) {
            if (historyItem == null) {
                continue;
            }
            if (historyItem.getOrderId() == oId) {
                selected = true;
                completionView.setCurrentHistoryItem(historyItem);
                item = historyItem;
                break;
            }
        }
        if (selected) {
            OrdersHistoryMapper.getInstance().setCurrentItem(item);
            OrdersHistoryActivity.launch(this, true, this::refreshOrdersHistory);
        }
    }

    /**
     * Syncs history and then clears the tile cache, with the whole chain on the io scheduler. The
     * result is discarded through noOp and errors are only logged.
     */
    private void refreshOrdersHistory() {
        final Disposable disposable = OrdersHistoryMapper.getInstance().syncOrdersHistory()
                .subscribeOn(Schedulers.io())
                .andThen(CacheableTileProvider.clearTileCache())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(FinishOrderActivity::noOp, Logger2.getInstance()::logException);
        disposables.add(disposable);
    }

    /**
     * A non-owner is sent to the main screen, its order is torn down and the activity finishes.
     * The steps below run for owners and non-owners alike: subscriptions are cleared and the order
     * state is fetched again, or, with no active order, the completion screen is shown at once.
     */
    private void finishOrderIfNotOwner() {
        boolean isOwner = isOrderOwner();
        if (!isOwner) {
            final CrewTypesCache crewTypesCache = CrewTypesCache.getInstance();
            final boolean isBusesSelected = crewTypesCache.isBusesSelected();
            if (isBusesSelected) {
                crewTypesCache.setCacheEnabled(false);
                crewTypesCache.clearCache();
            }
            MainActivity.startMainActivity(this);
            tearDownFinishedOrder();
            finish();
        }
        disposeSubscriptions();
        OrderProvider orderProvider = OrderProvider.getInstance();
        CreatedOrder order = orderProvider.getActiveOrder();
        if (order != null) {
            orderStateDisposable = orderProvider.fetchOrderState(order.getOrderId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::handleOrderStateResponse, this::handleOrderStateError);
        } else {
            showCompletionScreen(null);
        }
    }

    /**
     * Marks the payment type as unchanged and loads the bill, auto-payment and client name from
     * the response before handing the options to the completion view. With null options, null is
     * passed on.
     */
    private void handleOrderStateResponse(OrderForStateResponse response) {
        final PaymentController paymentController = PaymentController.getInstance();
        final PaymentOptions options = paymentController.getPaymentOptions();
        if (options != null) {
            options.setPaymentTypeUnChanged();
            options.updateFromNewState(response.getBill(), response.getAutoPayment(), response.getClientName());
        }
        showCompletionScreen(options);
    }

    /**
     * A failed state fetch still ends on the completion screen, with no payment options to show.
     */
    private void handleOrderStateError(Throwable throwable) {
        Logger2.getInstance().logException(throwable);
        showCompletionScreen(null);
    }

    /**
     * Final screen for an owner. A non-owner is first sent to the main screen, as in
     * finishOrderIfNotOwner. The one completion view is refreshed and attached, client info
     * follows 500 ms later, per-order payment data is reset and logged, polling stops, and the
     * order-closing observer is started once.
     */
    private void showCompletionScreen(PaymentOptions options) {
        final boolean isOwner = isOrderOwner();
        if (!isOwner) {
            final CrewTypesCache crewTypesCache = CrewTypesCache.getInstance();
            final boolean isBusesSelected = crewTypesCache.isBusesSelected();
            if (isBusesSelected) {
                crewTypesCache.setCacheEnabled(false);
                crewTypesCache.clearCache();
            }
            MainActivity.startMainActivity(this);
            tearDownFinishedOrder();
            finish();
        }
        // One completion view for the screen: a new one would start a new delayed refresh on attach,
        // and drop the rating being given.
        if (completionView == null) completionView = new FinishOrderCompletionView(this);
        // May be null on the error and fallback paths; the completion view receives the value as
        // given.
        completionView.setLastLoadedPaymentOptions(options);
        completionView.setListener(this);
        completionView.refresh();
        completionView.refreshStatistics();

        attachView(R.id.finish_order_content_container, completionView);

        dismissProgressDialog();

        final Handler handler = new Handler();
        // The delayed load feeds handleOrdersHistory, which may start sharing or the rate-app
        // dialog; this is 500 ms after the completion view is attached.
        handler.postDelayed(() -> loadClientInfo(), 500);

        // These four steps read the active order, so each does nothing when there is none, and
        // updateOrderId and resetPaymentState also need a positive order id.
        resetGpayTransaction();
        resetDeviceInfo();
        updateOrderId();
        resetPaymentState();

        logOrderFinished();
        logBonusConfirmed();

        // The screen is final, so the payment-status poll and the order-state stream are stopped
        // here.
        disposePaymentStateSubscription();
        logPayByQr();

        disposeOptionsSubscription();

        final PaymentController paymentController = PaymentController.getInstance();
        if (paymentController.hasOrderCard()) {
            paymentController.clearOrderCard();
        }

        final AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
        analyticsManager.trackCrash();

        observeOrderClosing();
    }

    /**
     * The null check makes repeated showCompletionScreen calls subscribe only once. The finish
     * time is filled in before the subscription starts.
     */
    private void observeOrderClosing() {
        if (userDataDisposable == null) {
            setFinishTimeIfEmpty();
            userDataDisposable = OrderProvider.getInstance().observeFinishTime()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onPaymentSuccessEvent, Logger2.getInstance()::logException);
        }
    }

    private void updatePaymentOrder() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        // Falls back to id 0 when no order is active; the card payment is cleared for the possibly
        // null order.
        PaymentController.getInstance().clearCachedCard(order != null ? order.getOrderId() : 0);
        PaymentController.getInstance().clearCardPayment(order);
    }

    /**
     * End listener of the slide animation. Showing only raises alpha, since
     * onEntityRefillRequested already made the views visible. Hiding drops focus and the keyboard,
     * sets the views GONE and their alpha to 0. Both cases clear invoiceAnimating, which unblocks
     * back presses, and make the container interceptable again.
     */
    private void setInvoiceVisible(boolean visible) {
        if (visible) {
            invoiceAmountBackground.setAlpha(1f);
            invoiceAmountContainer.setAlpha(1f);
            invoiceAmountCard.setAlpha(1f);
            draggableContainer.setAlpha(1f);
            invoiceVisible = true;
        } else {
            invoiceAmountCard.resetFocus();
            hideKeyboard(invoiceAmountContainer);
            invoiceAmountBackground.setVisibility(View.GONE);
            invoiceAmountContainer.setVisibility(View.GONE);
            draggableContainer.setVisibility(View.GONE);

            invoiceAmountBackground.setAlpha(0f);
            invoiceAmountContainer.setAlpha(0f);
            invoiceAmountCard.setAlpha(0f);
            invoiceVisible = false;
        }
        invoiceAnimating = false;
        invoiceAmountContainer.setInterceptable(true);
    }

    /**
     * Calls the end listener directly with no animation; onInvoiceFadeOut uses it once its 150 ms
     * fade is over.
     */
    private void hideInvoiceAmount() {
        createSlideAnimation(false).onEnd();
    }

    private void showInvoiceAmount() {
        createSlideAnimation(true).onEnd();
    }

    private void hideUserDataWait() {
        if (userDataWaitFlap != null) {
            userDataWaitFlap.setVisibility(View.GONE);
        }
    }

    private void showUserDataWait() {
        if (userDataWaitFlap != null) {
            userDataWaitFlap.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the card id stored for the active order under the selected key, or null when there
     * is no order or the key is null or empty.
     */
    private String getCardAuthToken() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        final VtmSelector vtmSelector = VtmSelector.getInstance();
        String vtmKey = vtmSelector.getSelectedVtmKey();
        if (order != null && vtmKey != null && !vtmKey.isEmpty()) {
            return PaymentController.getInstance().getCardIdForOrder(String.valueOf(order.getOrderId()), vtmKey);
        }
        return null;
    }

    /**
     * Second step of the order stream. Auto-payment success without an insufficient hold closes
     * the activity started with request code 525 (Activity.finishActivity) and runs
     * finishOrderFlow. Failure closes it as well, re-arms awaitingPaymentResult, shows the family
     * error for a non-owner and, once, the error snackbar unless auto pay is enabled. The order is
     * returned unchanged for the filter step.
     */
    private CreatedOrder handleAutoPaymentState(CreatedOrder order) {
        final PaymentOptions options = PaymentController.getInstance().getPaymentOptions();
        if (options.autoPaymentStateIsSuccess() && !options.isHoldInsufficient()) {
            finishActivity(525);
            finishOrderFlow();
        } else if (options.autoPaymentStateIsFailed() && !options.isHoldInsufficient()) {
            finishActivity(525);
            awaitingPaymentResult = true;
            if (!paymentInProgress) {
                dismissProgressDialog();
                if (!isOrderOwner()) {
                    showFamilyPaymentError();
                }
            }
            if (!paymentErrorShown && !paymentInProgress) {
                paymentErrorShown = true;
                if (!PaymentController.getInstance().isAutoPayEnabled()) {
                    showPaymentError();
                }
            }
        }
        // Records which method the order used: a card order stores the card id from
        // getCardAuthToken, a wallet order sets the flag.
        if (order.isCardPayUsed()) {
            saveUseCard(getCardAuthToken());
        } else if (order.isGooglePayUsed()) {
            setGpayUsed(true);
        }
        return order;
    }

    /**
     * Shared result handler for every card, wallet and startSberPayPayment poll. A null result
     * falls back to the options view with a failure warning and stops the card and wallet polls.
     * The branches are tried in this order: waiting confirmation, success, failed, in progress.
     */
    private void handleCardPaymentResult(CardPayment cardPayment) {
        if (cardPayment == null) {
            showPaymentOptionsWithFailure();
            disposeCardSubscription();
            disposeGpaySubscription();
            return;
        }

        final CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        final PaymentController pc = PaymentController.getInstance();
        final PaymentOptions options = pc.getPaymentOptions();

        // Checked before success, so a payment still waiting for confirmation triggers at most one
        // confirmation UI until confirmationShown is reset.
        if (cardPayment.isWaitingConfirmation() && !confirmationShown) {
            confirmationShown = true;
            handleCardConfirmation(cardPayment);
        } else if (cardPayment.isSuccessful() && !options.isHoldInsufficient()) {
            finishActivity(525);
            finishActivity(351);
            options.setGPayTransaction(null);
            startPaymentDistribution();
            disposeCardSubscription();
            disposeGpaySubscription();
            disposePaymentStateSubscription();
            waitingPayment = false;
            pc.clearCardPayment(order);
        } else if (cardPayment.isFailed()) {
            finishActivity(525);
            finishActivity(351);
            showPaymentOptionsWithFailure();
            disposeCardSubscription();
            disposeGpaySubscription();
            disposePaymentStateSubscription();
            waitingPayment = false;
            pc.clearCardPayment(order);

            dismissProgressDialog();

            if (!paymentErrorShown) {
                paymentErrorShown = true;
                showPaymentError();
            }

            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(true);
            }

            resetGpayTransaction();
            resetDeviceInfo();

            showPaymentError();
        } else if (cardPayment.isTransactionInProgress()) {
            pc.clearOrderPayment(order);
        }

        // Runs for every non-null result. A commission that does not parse is ignored: "1.5"
        // becomes 1.5, while "abc" leaves the commission unchanged.
        final String freshCommissionRate = cardPayment.getCommission();
        if (!TextUtils.isEmpty(freshCommissionRate)) {
            try {
                double comm = Double.parseDouble(freshCommissionRate);
                options.updateCommission(comm);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * "amount" opens the code dialog, whose onCardAuthConfirmed sends the code with the stored
     * paymentId. "web_form" stores the confirmation path and opens PaymentAuthActivity. Any other
     * type opens nothing, yet confirmationShown stays true.
     */
    private void handleCardConfirmation(CardPayment cardPayment) {
        paymentId = cardPayment.getPaymentId();
        final String confirmationType = cardPayment.getConfirmation();

        if ("amount".equals(confirmationType)) {
            final CardAuthDialog dialog = new CardAuthDialog();
            dialog.setListener(this);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG");
        } else if ("web_form".equals(confirmationType)) {
            PaymentController.getInstance().setPaymentReference(cardPayment.getConfirmationPath());
            PaymentAuthActivity.startPaymentAuthForResult(this);
        }
    }

    /**
     * Results with a null status are dropped. A status matching none of the four known states
     * closes the dialog and stops the poll; a known state shows progress and goes to
     * handleCardPaymentResult.
     */
    private void handleCardPaymentStatus(CardPayment cardPayment) {
        if (cardPayment != null && cardPayment.getStatus() != null) {
            if (!cardPayment.isTransactionInProgress() && !cardPayment.isWaitingConfirmation()
                    && !cardPayment.isSuccessful() && !cardPayment.isFailed()) {
                dismissProgressDialog();
                disposePaymentStateSubscription();
            } else {
                showProgressDialogIfNeeded();
                handleCardPaymentResult(cardPayment);
            }
        }
    }

    /**
     * Same sequence as resetOrderSession except that the order message is saved under the selected
     * key in place of sendOrderFinish2.
     */
    private void resetPaymentState() {
        final CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null && order.getOrderId() > 0) {
            OrderProvider.getInstance().sendOrderStatusAsync();
            OrderProvider.getInstance().sendOrderProgress();
            OrderProvider.getInstance().saveOrderMessage(order.getOrderId(), VtmSelector.getInstance().getSelectedVtmKey());
            OrderProvider.getInstance().resetOrderLocation();
            OrderProvider.getInstance().resetOrderCache();
        }
    }

    private void clearOrderPayments() {
        final CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            PaymentController.getInstance().clearCachedBonus(order.getOrderId());
            PaymentController.getInstance().clearCachedOrder(order.getOrderId());
        }
    }

    /**
     * The order's id is read for the data and id removal before removeActiveOrder drops the active
     * order.
     */
    private void removeFinishedOrder() {
        final CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            PaymentController.getInstance().clearOrderData(String.valueOf(order.getOrderId()));
            OrderProvider.getInstance().removeOrderId(order.getOrderId());
            OrderProvider.getInstance().sendOrderLater(); // the order lists leave it out from now on
            OrderProvider.getInstance().removeActiveOrder();
        }
    }

    /**
     * Teardown for the non-owner exits. The reset steps read the active order, so they run before
     * removeFinishedOrder removes it; the session and payment state are reset last.
     */
    private void tearDownFinishedOrder() {
        resetGpayTransaction();
        resetDeviceInfo();
        updateOrderId();
        resetOrderSession();
        disposePaymentStateSubscription();
        disposeOptionsSubscription();
        if (PaymentController.getInstance().hasOrderCard()) {
            PaymentController.getInstance().clearOrderCard();
        }
        hideUserDataWait();
        disposeSubscriptions();
        removeFinishedOrder();
        OrderProvider.getInstance().resetSession();
        PaymentController.getInstance().setOrderFinished(true);
        PaymentController.getInstance().resetPaymentState();
    }

    private boolean isOrderOwner() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        // No active order counts as owner, so the progress dialog and the payment starts stay
        // available in that case.
        return order == null || order.isOrderOwner();
    }

    private boolean shouldCheckPayment(CreatedOrder order) {
        final PaymentController paymentController = PaymentController.getInstance();
        final PaymentOptions options = paymentController.getPaymentOptions();
        final boolean cardUsed = paymentController.isCardUsed();
        final boolean waitingConfirm = options.autoPaymentStateIsWaitingConfirm();
        final boolean useCard = options.useCard();
        // && binds tighter than ||, so this is (waiting confirm and card used) or (card selected
        // and transaction started). Example: after onResume cleared transactionStarted, a card
        // order passes only while its auto payment is waiting for confirmation.
        return waitingConfirm && cardUsed || useCard && transactionStarted;
    }

    /**
     * Shows the top bar with the bonus title and logs that the distribution screen opened;
     * onBonusModeClosed or a back press hides the bar again.
     */
    @Override
    public void onBonusStarted() {
        topBarView.setVisibility(View.VISIBLE);
        setTitleAndShow(R.string.select_payment_options_bonus);
        logPaymentDistributionOpen();
    }

    @Override
    public void onCardAuthConfirmed(String code) {
        confirmCardAuthCode(code);
    }

    /**
     * Sends the code with the paymentId stored by handleCardConfirmation. The result goes through
     * handleCardPaymentResult like any poll.
     */
    private void confirmCardAuthCode(String code) {
        final Disposable disposable = PaymentController.getInstance()
                .loadPaymentSingle(paymentId, code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleCardPaymentResult, this::onTipsOrPaymentFailure);
        disposables.add(disposable);
    }

    @Override
    public void onPaymentSumsChanged(double valueBonus, double valueBank, double valueGp, double bonusForTripWholeAmount) {
        // The dialog shows first and stays until onDistributionApplied or handleDistributionError
        // closes it.
        showProgressDialogIfNeeded();
        applyPaymentSplit(valueBonus, valueBank, valueGp, bonusForTripWholeAmount,
                this::onDistributionApplied);
    }

    /**
     * The last false is passed as given. The callback runs on the main thread once the sums are
     * accepted, and failures go to handleDistributionError.
     */
    private void applyPaymentSplit(double valueBonus, double valueBank, double valueGp, double bonusForTripWholeAmount, Callback callback) {
        final PaymentController paymentController = PaymentController.getInstance();

        final Disposable disposable = paymentController
                .updatePaymentSums(valueBonus, valueBank, valueGp, bonusForTripWholeAmount, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::run, this::handleDistributionError);

        disposables.add(disposable);
    }

    /**
     * Success path of startCashPayment. The order card flag mirrors the cashless choice, then the
     * options stream is disposed so that updateCrewState, which skips while a stream is live,
     * subscribes afresh.
     */
    private void applyCashlessPayment() {
        final PaymentOptions options = PaymentController.getInstance().getPaymentOptions();
        final boolean useCashless = options.useCashless();
        PaymentController.getInstance().setOrderCardFlag(useCashless);
        disposeOptionsSubscription();
        updateCrewState();
    }

    /**
     * Error 158 is treated as a state change: the options stream is dropped and the order is
     * refreshed through finishOrderIfNotOwner. Other errors are logged and shown as a snackbar.
     */
    private void handleDistributionError(Throwable throwable) {
        dismissProgressDialog();

        final PaymentController paymentController = PaymentController.getInstance();

        if (!paymentController.isError158(throwable)) {
            Logger2.getInstance().logException(throwable);
            showSnackbar(rootView, getString(R.string.activity_finish_order_distribution_error), false);
        } else {
            disposeOptionsSubscription();
            finishOrderIfNotOwner();
        }
    }

    /**
     * Stops future rate prompts and records the choice under a search-query event.
     */
    public void onDoNotAskRate() {
        PromotionFacade.getInstance().disableRateApp();
        AnalyticsManager.getInstance().trackSearchQuery("do_not_ask");
    }

    public void onRateLater() {
        AnalyticsManager.getInstance().trackSearchQuery("not_now");
    }

    public void onRateNow() {
        PromotionFacade.getInstance().disableRateApp();
        openStorePage();
        AnalyticsManager.getInstance().trackSearchQuery("rate_now");
    }

    /**
     * Tries the store app's market scheme first, then the web page for the same package id. When
     * neither intent resolves, a snackbar is shown instead.
     */
    public void openStorePage() {
        PackageManager pManager = getPackageManager();
        String pName = getPackageName();
        final Uri appLink = Uri.parse("market://details?id=" + pName);
        final Uri httpLink = Uri.parse("https://play.google.com/store/apps/details?id=" + pName);
        final Intent appLinkIntent = new Intent(Intent.ACTION_VIEW, appLink);
        final Intent httpLinkIntent = new Intent(Intent.ACTION_VIEW, httpLink);
        if (appLinkIntent.resolveActivity(pManager) != null) {
            startActivity(appLinkIntent);
        } else if (httpLinkIntent.resolveActivity(pManager) != null) {
            startActivity(httpLinkIntent);
        } else {
            showSnackbar(rootView, getString(R.string.dialog_about_unable_to_cancel_order_title), false);
        }
    }

    private void hideLoadingViews() {
        hideAllCompletionViews();
    }

    /**
     * Uses the shared overlay: the shadow stays on, the progress bar and message go away, and the
     * three family error views appear.
     */
    private void showFamilyPaymentError() {
        fundsFillingShadow.setVisibility(View.VISIBLE);
        fundsFillingProgress.setVisibility(View.GONE);
        fundsFillingProgressMsg.setVisibility(View.GONE);
        familyPaymentErrorBackground.setVisibility(View.VISIBLE);
        familyPaymentErrorHeader.setVisibility(View.VISIBLE);
        familyPaymentErrorMsg.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the stored device info and removes the order's card entry; resetGpayTransaction
     * removes the same entry.
     */
    private void resetDeviceInfo() {
        final PaymentController paymentController = PaymentController.getInstance();
        final CreatedOrder order = OrderProvider.getInstance().getActiveOrder();

        if (order != null) {
            final PaymentOptions paymentOptions = paymentController.getPaymentOptions();
            paymentOptions.setDeviceInfo(null);
            paymentController.removeOrderCard(String.valueOf(order.getOrderId()));
        }
    }

    private void resetGpayTransaction() {
        final PaymentController paymentController = PaymentController.getInstance();
        final CreatedOrder order = OrderProvider.getInstance().getActiveOrder();

        if (order != null) {
            paymentController.getPaymentOptions().setGPayTransaction(null);
            paymentController.removeOrderCard(String.valueOf(order.getOrderId()));
        }
    }

    private void initProgressDialog() {
        // Not cancelable, so only dismissProgressDialog can close it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.activity_finish_order_payment_progress));
        progressDialog.setCancelable(false);
    }

    private static void runAction(BaseActivity.ActionCallback callback) {
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Stores the card value through storeBonusCode. An empty value or no active order stores
     * nothing.
     */
    private void saveUseCard(String useCard) {
        final CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (!TextUtils.isEmpty(useCard) && order != null) {
            PaymentController.getInstance().storeBonusCode(order.getOrderId(), useCard);
        }
    }

    /**
     * Saved through setBonusFlag for the active order; nothing is saved without one.
     */
    private void setGpayUsed(boolean isUsed) {
        final CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            PaymentController.getInstance().setBonusFlag(order.getOrderId(), isUsed);
        }
    }

    private void initFundsFillingViews() {
        fundsFillingShadow = findViewById(R.id.funds_filling_shadow);
        fundsFillingProgress = findViewById(R.id.funds_filling_transfer_progress);
        fundsFillingProgressMsg = findViewById(R.id.funds_filling_transfer_progress_msg);
        fundsFillingProgressMsg.setText(R.string.order_finish_payment_in_progress);
    }

    private void initFamilyPaymentError() {
        familyPaymentErrorBackground = findViewById(R.id.family_payment_error_background);
        familyPaymentErrorHeader = findViewById(R.id.family_payment_error_header);
        familyPaymentErrorMsg = findViewById(R.id.family_payment_error_msg);
        familyPaymentErrorHeader.setText(R.string.family_payment_error_title);
        familyPaymentErrorMsg.setText(R.string.family_payment_error_msg);
    }

    /**
     * Reloads client infos after a refill so that the options view shows the new balance.
     */
    private void onFundsFilled() {
        if (paymentOptionsView != null) {
            loadPaymentOptions();
        }
    }

    @Override
    public void onRefillRequested() {
        FundsFillingActivity.start(this, this::onFundsFilled);
    }

    public void onInvoiceFocusReset() {
        invoiceAmountCard.resetFocus();
    }

    /**
     * CASH marks cash as preferred, hides the QR message, sends the sums and returns. CASHLESS and
     * QR toggle the QR message, and CARD and GP clear focus 500 ms later. All three then send the
     * sums through startCashPayment and clear the cash preference. A null action or any other type
     * does nothing.
     */
    @Override
    public void onPaymentTypeSelected(PaymentOptionsListView.PaymentType action) {
        if (action != null) {
            switch (action) {
                case CASH:
                    PaymentController.getInstance().setCashPreferred(true);
                    if (paymentOptionsView != null) {
                        paymentOptionsView.setQrMessageVisible(false);
                    }
                    startCashPayment();
                    return;
                case CASHLESS:
                    if (paymentOptionsView != null) {
                        paymentOptionsView.setQrMessageVisible(false);
                    }
                    break;
                case QR:
                    if (paymentOptionsView != null) {
                        paymentOptionsView.setQrMessageVisible(true);
                    }
                    break;
                case CARD:
                case GP:
                    new Handler().postDelayed(() -> onGpayOpenDelayed(), 500);
                    break;
                default:
                    return;
            }
            startCashPayment();
            PaymentController.getInstance().setCashPreferred(false);
        }
    }

    /**
     * The keyboard stays hidden and the window resizes while bonuses are edited;
     * onPaymentOptionRestored switches back to panning.
     */
    @Override
    public void onBonusRefreshed() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Rejects an empty order id or a non-positive value with a snackbar. Otherwise the action
     * button is locked in progress, device info is resolved, the tip is created by
     * createPaymentTask, and the transaction goes to handleTipsTransaction.
     */
    @Override
    public void payWithTips(double value, String orderId) {
        final PaymentController paymentController = PaymentController.getInstance();
        if (TextUtils.isEmpty(orderId)) {
            showSnackbar(rootView, getString(R.string.dialog_about_unable_to_cancel_order_title), false);
            return;
        }

        if (value <= 0.0) {
            showSnackbar(rootView, getString(R.string.dialog_about_unable_to_cancel_order_title), false);
            return;
        }

        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setLoadingVisible(true);
        }

        confirmationShown = false;

        final Disposable disposable = getDeviceInfoSingle()
                .flatMap(deviceInfo -> createPaymentTask(paymentController, orderId, value, deviceInfo))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleTipsTransaction, this::handleTipsPaymentError);
        disposables.add(disposable);
    }

    /**
     * Device info is loaded only for that gateway when none is cached yet; in every other case an
     * empty DeviceInfo is emitted at once.
     */
    private Single<DeviceInfo> getDeviceInfoSingle() {
        final PaymentController paymentController = PaymentController.getInstance();
        final String deviceId = paymentController.getPaymentTitle(this);
        if (paymentController.isBisysGateway() && paymentController.getCurrentDeviceInfo() == null) {
            return paymentController.loadDeviceInfoSingle(deviceId);
        }
        return Single.just(DeviceInfo.getEmpty());
    }

    /**
     * Same checks as payWithTips, but the card details are wrapped into card info and the refill
     * result goes to handleCashlessTransaction.
     */
    @Override
    public void payWithCard(double value, String cardDetails) {
        if (TextUtils.isEmpty(cardDetails)) {
            showSnackbar(rootView, getString(R.string.dialog_about_unable_to_cancel_order_title), false);
            return;
        }

        if (value <= 0.0) {
            showSnackbar(rootView, getString(R.string.dialog_about_unable_to_cancel_order_title), false);
            return;
        }

        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setLoadingVisible(true);
        }
        final PaymentOptions.GpayCardInfo cardInfo = new PaymentOptions.GpayCardInfo();
        cardInfo.cardDetails = cardDetails;
        final PaymentController paymentController = PaymentController.getInstance();

        final Disposable disposable = paymentController
                .refillWithCardSingle(cardInfo, cardDetails, value)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleCashlessTransaction, this::handleTipsPaymentError);
        disposables.add(disposable);
    }

    @Override
    public void addPhoto(String permalink, boolean shouldBuildSharedAlbum) {
        List<String> sharedImages = PhotoSelector.getInstance().getPhotoPaths();
        // The photo paths are copied into a new list, so later changes in the selector do not
        // change what the history callback gets.
        ArrayList<String> sharedPhotos = sharedImages != null ? new ArrayList<>(sharedImages) : new ArrayList<>();
        MediaViewerActivity.start(this, shouldBuildSharedAlbum ? createHistoryCallback(sharedPhotos) : null, permalink);
    }

    @Override
    protected void onReadyToPayChanged() {
        // Skipped for a cancelled order or when isFlagY holds. The options view is built and
        // attached only if it is missing, and is refreshed in every case.
        if (!OrderProvider.getInstance().isOrderCanceled() && !OrderProvider.getInstance().isFlagY()) {
            if (paymentOptionsView == null) {
                ensurePaymentOptionsView();
                showCompletionView();
            }
            paymentOptionsView.refresh();
        }
    }

    private OrdersHistoryActivity.FinishCallback createHistoryCallback(final List<String> sharedPhotos) {
        return () -> showSharedPhotos(sharedPhotos);
    }

    /**
     * Receives the client-info list. Sharing takes precedence over the rate dialog, and
     * onSharingFinished offers the rate dialog afterwards. A null list shows neither.
     */
    private void handleOrdersHistory(List<ClientInfo> itemList) {
        if (itemList != null) {
            final PromotionFacade promotionFacade = PromotionFacade.getInstance();
            if (promotionFacade.isSharingEnabled() && promotionFacade.shouldShowSharing()) {
                startSharing();
            } else if (promotionFacade.isRateAppEnabled() && promotionFacade.shouldShowRateApp()) {
                showRateAppDialog();
            }
        }
    }

    private void onSharingFinished() {
        final PromotionFacade promotionFacade = PromotionFacade.getInstance();
        if (promotionFacade.isRateAppEnabled() && promotionFacade.shouldShowRateApp()) {
            showRateAppDialog();
        }
    }

    /**
     * For a family account used by a simple user, the card is charged as initiator on behalf of
     * the payment-gate owner. Every other case, including no order, a client id of 0 or below, or
     * an unknown client, uses the plain card payment.
     */
    private Flowable<CardPayment> buildPaymentTask(String cardNum, double value) {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            int clientId = order.getClientId();
            if (clientId > 0) {
                final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfoById(clientId);
                if (clientInfo != null) {
                    if (clientInfo.isFamilyAccountForSimpleUser()) {
                        final String ownerId = clientInfo.getPaymentGateOwnerId();
                        return PaymentController.getInstance().payWithCardAsInitiatorAsync(cardNum, ownerId, value);
                    } else {
                        return PaymentController.getInstance().payWithCardAsync(cardNum, value);
                    }
                }
            }
        }
        return PaymentController.getInstance().payWithCardAsync(cardNum, value);
    }

    /**
     * First step of the order stream on the main thread. The first emission does the one-time
     * setup; later ones refresh the views, handle hold warnings, cancellation and non-owner exits,
     * and may move to the completion screen. The order is returned so the next map step can run.
     */
    private CreatedOrder handleOrderState(CreatedOrder orderState) {
        if (!initialized) {
            initialized = true;
            proceedAfterOrder();
            updatePaymentFlow();
            startTipsPayment();
        }

        // A finished order whose card commission is above zero collapses the completion
        // statistics.
        if (orderState != null && orderState.isStateFinished() && completionView != null) {
            PaymentOptions paymentOptions = PaymentController.getInstance().getPaymentOptions();
            if (paymentOptions != null && paymentOptions.getCardCommission() > 0) {
                completionView.collapseStatistics();
            }
        }
        hideOptionViews();
        final PaymentController pc = PaymentController.getInstance();
        final PaymentOptions options = pc.getPaymentOptions();

        if (orderState != null && orderState.isStateCalcCompleted()) {
            final double sumCard = options.getCardSum();
            final boolean useCard = options.useCard();
            final double selectedSum = options.getTotalSum();
            final double bonusWriteOff = options.getBonusSum();

            if (useCard
                    && sumCard <= 0
                    && bonusWriteOff == selectedSum
                    && pc.isPaymentFeatureEnabled()
                    && !options.isQrPaymentSystem()
                    && !options.useCard()) {
                startPaymentDistribution();
                dismissProgressDialog();
                showCompletionScreen(null);
                return orderState;
            }
        }

        // An insufficient hold shows its warning once, shows the options view and drops cached
        // card data. It then returns, so the checks below wait for a later emission.
        if (options.isHoldInsufficient() && !holdWarningShown) {
            showHoldWarning();
            holdWarningShown = true;
            showCompletionView();
            updatePaymentOrder();
            return orderState;
        }

        // Without bonuses in use or enabled and not bank-card-only, the completion screen follows
        // once the pay type is defined, the order is finished or a cashless sum exists.
        if (!options.useBonus()
                && !PaymentController.getInstance().isBankCardOnly()
                && options.getBonusSum() == 0
                && (!pc.isBonusEnabled())
                && (orderState.isStatePayTypeDefined() || orderState.isStateFinished() || options.getCashlessSum() != 0)
        ) {
            showCompletionScreen(null);
        }

        // The cancel dialog appears once. Its OK button closes the order through onFinished, and
        // an empty abort reason falls back to the default message.
        if (orderState.isStateCancelled() && !cancelWarningShown) {
            cancelWarningShown = true;
            final String reason = orderState.getAbortReason();
            final ConfirmDialog.AlertDialogBuilder builder = new ConfirmDialog.AlertDialogBuilder(this);
            builder.setTitleRes(R.string.finish_order_cancelled_warning_title)
                    .setMessage(TextUtils.isEmpty(reason) ? getString(R.string.finish_order_cancelled_warning_msg) : reason)
                    .setNeutralButton(R.string.app_ok, this::onFinished)
                    .setCancelable(false);
            builder.show(ConfirmDialog.AlertDialogBuilder.defaultOptions());
        }

        // A non-owner leaves as soon as the pay type is defined or the order is finished.
        if (!isOrderOwner() &&
                (orderState.isStatePayTypeDefined() ||
                        orderState.isStateFinished())) {
            final CrewTypesCache crewTypesCache = CrewTypesCache.getInstance();
            final boolean isBusesSelected = crewTypesCache.isBusesSelected();
            if (isBusesSelected) {
                crewTypesCache.setCacheEnabled(false);
                crewTypesCache.clearCache();
            }
            MainActivity.startMainActivity(this);
            hideLoadingViews();
            tearDownFinishedOrder();
            finish();
        }

        if (isPaymentStateFinishedOrQr()) {
            showCompletionScreen(null);
        }

        return orderState;
    }

    /**
     * Chooses the initial screen. An open order with card, wallet-only or startSberPayPayment gets
     * the options view; pure cash or a full split without card gets the completion screen.
     * Otherwise, if calculation is incomplete and the order open, a non-owner paying only cashless
     * leaves, and an owner gets the options view unless isPaymentStateFinishedOrQr holds.
     * Everything else ends on the completion screen.
     */
    private void proceedAfterOrder() {
        final OrderProvider orderProvider = OrderProvider.getInstance();
        final PaymentController pc = PaymentController.getInstance();
        final PaymentOptions options = pc.getPaymentOptions();
        pc.dropChangeFlags();
        pc.resetPaymentState();
        if (pc.hasOrderCard()) {
            options.setUseCard(pc.getOrderCardValue(orderProvider.getActiveOrder().getOrderId()));
        }

        // Example: card used, order neither finished nor cancelled, isFlagY false, so the options
        // view is attached and the checks below are skipped.
        if (!orderProvider.isOrderFinishedOrCanceled() && !orderProvider.isFlagY()
                && (pc.isGpayOnlyCard() || pc.isCardUsed() || pc.isSberPayActive())) {
            showCompletionView();
            return;
        }

        if (isOrderNotFinished()) {
            showCompletionScreen(null);
            return;
        }

        if (isSplitPaymentWithoutCard()) {
            showCompletionScreen(null);
            return;
        }

        if ((!pc.isAutoPayEnabled() || pc.isBankCardOnly() || pc.hasOrderCard() || !pc.isBonusEnabled()
                || options.isQrPaymentSystem())
                && !pc.isCalcCompleted() && !orderProvider.isOrderFinishedOrCanceled() && !orderProvider.isFlagY()) {
            if (!isOrderOwner() && !options.useBonus() && options.getCashlessSum() > 0.0 && options.getCardSum() == 0.0) {
                final CrewTypesCache crewTypesCache = CrewTypesCache.getInstance();
                if (crewTypesCache.isBusesSelected()) {
                    crewTypesCache.setCacheEnabled(false);
                    crewTypesCache.clearCache();
                }
                MainActivity.startMainActivity(this);
                tearDownFinishedOrder();
                finish();
                return;
            }

            if (options.isQrPaymentSystem() && paymentOptionsView != null && !isPaymentStateFinishedOrQr()
                    && options.useQR()) {
                paymentOptionsView.setQrMessageVisible(true);
            }

            if (!isPaymentStateFinishedOrQr()) {
                showCompletionView();
                return;
            }
        }

        showCompletionScreen(null);
    }

    /**
     * On a ready-to-process start, the initial screen is chosen before any order emission arrives.
     * It does handleOrderState's one-time setup and sets initialized, so the first order emission
     * does not choose it again.
     */
    private void processOrderState() {
        if (!initialized) {
            initialized = true;
            proceedAfterOrder();
            startTipsPayment();
        }
        // Runs on every call, whereas handleOrderState's one-time block calls updatePaymentFlow
        // only on the first emission.
        updatePaymentFlow();
    }

    /**
     * Runs once from the first order emission, and only when isOrderPaidFlag holds for the order.
     * Statuses go to handleCardPaymentStatus, which stops polling on unknown states.
     */
    private void startTipsPayment() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order == null) {
            return;
        }

        PaymentController paymentController = PaymentController.getInstance();
        if (!paymentController.isOrderPaidFlag(order)) {
            return;
        }

        paymentStateDisposable = paymentController
                .loadPaymentFuture(order, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleCardPaymentStatus, this::onTipsOrPaymentFailure);
        // Kept in its own field so disposePaymentStateSubscription can stop it alone, and also
        // added to disposables so a clear stops it too.
        disposables.add(paymentStateDisposable);
    }

    /**
     * Only restarts when a payment result is still expected. Results go straight to
     * handleCardPaymentResult, without the unknown-status check of handleCardPaymentStatus.
     */
    private void resumeCardPaymentPolling() {
        if (waitingPayment) {
            final CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
            final PaymentController paymentController = PaymentController.getInstance();
            if (order != null) {
                paymentStateDisposable = paymentController
                        .loadPaymentFuture(order, true)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::handleCardPaymentResult, this::onTipsOrPaymentFailure);
                disposables.add(paymentStateDisposable);
            }
        }
    }

    /**
     * The drag helper receives every event in drag mode, and the event is reported as consumed.
     */
    private boolean onInvoiceDrag(View view, MotionEvent event) {
        dragHelper.handleTouch(createDragParams(event, false), this);
        return true;
    }

    private void showSharedPhotos(List<String> photos) {
        completionView.updatePhotoList(photos);
    }

    /**
     * Requests wallet payment data only for a positive award amount, when the request helper
     * exists and builds a request. The result returns with request code 47 to onActivityResult,
     * and processGpayResult reads the award amount again.
     */
    @Override
    public void payWithGooglePay() {
        final double tipsSum = completionView != null ? completionView.getAwardAmount() : 0.0;
        if (tipsSum > 0) {
            final PaymentController paymentController = PaymentController.getInstance();
            final GooglePayRequests googlePayRequests = paymentController.getPaymentClientHelper();
            final PaymentsClient paymentsClient = paymentController.getGooglePayClient();

            if (googlePayRequests != null) {
                final JsonElement tipsRequest = googlePayRequests.buildPaymentDataRequestForAmount(tipsSum);
                if (tipsRequest == null) {
                    return;
                }

                AutoResolveHelper.resolveTask(
                        paymentsClient.loadPaymentData(PaymentDataRequest.fromJson(tipsRequest.toString())),
                        this,
                        47);
            }
        }
    }

    @Override
    public void onBonusModeClosed() {
        topBarView.setVisibility(View.GONE);
    }

    /**
     * The neutral button runs the callback through runAction; the positive button only closes the
     * dialog.
     */
    @Override
    public void onActionRequested(BaseActivity.ActionCallback callback) {
        new ConfirmDialog.AlertDialogBuilder(this)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.negative_feedback_comment_dialog_msg)
                .setNeutralButton(R.string.set_comment, () -> runAction(callback))
                .setPositiveButton(R.string.app_error_dialog_btn, null)
                .setCancelable(true)
                .show(ConfirmDialog.AlertDialogBuilder.defaultOptions());
    }

    /**
     * A non-owner goes straight to finishSuccessfulPayment. For an owner the options stream stops
     * before the sums are sent, and applyCashlessPayment restarts it on success. onCancelError
     * handles only error 158 and ignores other errors.
     */
    private void startCashPayment() {
        final boolean isOwner = isOrderOwner();

        if (!isOwner) {
            finishSuccessfulPayment();
            return;
        }

        disposeOptionsSubscription();
        final PaymentController pc = PaymentController.getInstance();

        final Disposable disposable = pc.sendPaymentSums(false, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::applyCashlessPayment, this::onCancelError);
        disposables.add(disposable);
    }

    /**
     * Same non-owner exit as startCashPayment. For an owner the sums are sent with both flags
     * true; success runs finishOrderFlow and failure goes to handleAwardError.
     */
    private void startPaymentDistribution() {
        if (!isOrderOwner()) {
            finishSuccessfulPayment();
            return;
        }

        final PaymentController paymentController = PaymentController.getInstance();

        final Disposable disposable = paymentController
                .sendPaymentSums(true, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::finishOrderFlow, this::handleAwardError);
        disposables.add(disposable);
    }

    /**
     * invoiceAnimating blocks back presses until the slide's end listener calls
     * setInvoiceVisible(false).
     */
    public void hideInvoice() {
        invoiceAnimating = true;
        dragHelper.hide(createDragParams(null, false));
    }

    private void onInvoiceClick(View view) {
        hideInvoice();
    }

    /**
     * ACTION_DOWN goes to the invoice card and is kept. The first ACTION_MOVE replays that down
     * event to the draggable container before the move, turning the gesture into a drag. UP and
     * CANCEL go to both, and the kept event is dropped.
     */
    private boolean onInvoiceTouch(View view, MotionEvent event) {
        final int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            pendingDownEvent = MotionEvent.obtain(event);
            dispatchTouchToChild(event);
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (pendingDownEvent != null) {
                dispatchTouchToDraggable(pendingDownEvent);
                pendingDownEvent = null;
            }
            dispatchTouchToDraggable(event);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dispatchTouchToChild(event);
            dispatchTouchToDraggable(event);
            pendingDownEvent = null;
        }
        return true;
    }

    private boolean onDraggableTouch(View view, MotionEvent event) {
        dispatchTouchToDraggable(event);
        return true;
    }

    /**
     * Changes only the title; the caller makes the bar visible.
     */
    private void setTitleAndShow(int titleId) {
        topBarView.setTitle(getString(titleId));
        topBarView.setTitleSingleLine();
        topBarView.updateViews();
    }

    /**
     * Like the other dispose helpers below, the field is nulled only when it held a live
     * subscription; a disposed one stays referenced.
     */
    private void disposeOptionsSubscription() {
        if (optionsDisposable != null && !optionsDisposable.isDisposed()) {
            optionsDisposable.dispose();
            optionsDisposable = null;
        }
    }

    private void disposeCardSubscription() {
        if (cardPaymentDisposable != null && !cardPaymentDisposable.isDisposed()) {
            cardPaymentDisposable.dispose();
            cardPaymentDisposable = null;
        }
    }

    private void disposeGpaySubscription() {
        if (gpayDisposable != null && !gpayDisposable.isDisposed()) {
            gpayDisposable.dispose();
            gpayDisposable = null;
        }
    }

    private void disposePaymentStateSubscription() {
        if (paymentStateDisposable != null && !paymentStateDisposable.isDisposed()) {
            paymentStateDisposable.dispose();
            paymentStateDisposable = null;
        }
    }

    private void setOrderInfo() {
        final CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            OrderProvider.getInstance().markOrderViewed();
        }
    }

    /**
     * Nothing happens while offline, since onOffline already showed its dialog. Otherwise the card
     * and wallet polls stop but the status poll does not. The error is shown once, the pay button
     * is enabled again, and waitingPayment is cleared so onOnline does not resume polling.
     */
    private void onTipsOrPaymentFailure(Throwable throwable) {
        if (isNetworkReady()) {
            disposeCardSubscription();
            disposeGpaySubscription();
            dismissProgressDialog();

            Logger2.getInstance().logException(throwable);

            if (!paymentErrorShown) {
                paymentErrorShown = true;
                showPaymentError();
            }

            updatePaymentOrder();

            paymentInProgress = false;

            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(true);
            }

            waitingPayment = false;
        }
    }

    /**
     * Wallet payment failures also drop the stored transaction and device info before the shared
     * failure handling; startSberPayPayment failures, in handlePaymentFailed below, drop only the
     * transaction.
     */
    private void handleAutoPayFailure(Throwable throwable) {
        if (isNetworkReady()) {
            resetGpayTransaction();
            resetDeviceInfo();
            onTipsOrPaymentFailure(throwable);
        }
    }

    private void handlePaymentFailed(Throwable throwable) {
        if (isNetworkReady()) {
            resetGpayTransaction();
            onTipsOrPaymentFailure(throwable);
        }
    }

    /**
     * Only attached views are touched: the options view is refreshed and unfocused, and the
     * completion statistics collapse.
     */
    private void hideOptionViews() {
        if (paymentOptionsView != null && ViewCompat.isAttachedToWindow(paymentOptionsView)) {
            paymentOptionsView.refresh();
        }

        if (paymentOptionsView != null && ViewCompat.isAttachedToWindow(paymentOptionsView)) {
            paymentOptionsView.clearFocus();
        }

        if (completionView != null && ViewCompat.isAttachedToWindow(completionView)) {
            completionView.collapseStatistics();
        }
    }

    private void hideOptionsOnBack() {
        if (paymentOptionsView.isBonusMode()) {
            paymentOptionsView.onCommit();
            topBarView.setVisibility(View.GONE);
        }
    }

    /**
     * "finished" is enough on its own. Otherwise a QR payment with a positive card sum in
     * "pay_type_defined" or "calc_completed" also counts. Example: calc_completed, card sum 300,
     * QR gives true; the same with card sum 0 gives false. No order, no options or a null state
     * give false.
     */
    private boolean isPaymentStateFinishedOrQr() {
        final CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        final PaymentOptions options = PaymentController.getInstance().getPaymentOptions();
        if (order != null && options != null) {
            final String state = order.getState();
            if (state != null) {
                if (state.equals("finished")) {
                    return true;
                }
                return options.getCardSum() > 0.0D &&
                        options.isQrPaymentSystem() &&
                        (state.equals("pay_type_defined") || state.equals("calc_completed"));
            }
        }
        return false;
    }

    /**
     * True when nothing card-, QR- or wallet-based is involved and the four parts add up exactly
     * to the total, compared as doubles. Example: bonus 100 + cash 400 + 0 + 0 against a total of
     * 500 gives true.
     */
    private boolean isSplitPaymentWithoutCard() {
        final PaymentOptions options = PaymentController.getInstance().getPaymentOptions();
        return options != null && !PaymentController.getInstance().isBonusEnabled() && !options.isClientUseBankCard()
                && !options.isQrPaymentSystem() && !options.isGooglePaymentSystem() && !options.useBonus()
                && options.getBonusSum() + options.getCashSum() + options.getCashlessSum() + options.getCardSum()
                == options.getTotalSum();
    }

    /**
     * True only for a pure cash payment: cash above zero and equal to the total, all other parts
     * zero, no bank card or bonus, and the payment feature not required. Example: cash 500 of
     * total 500 gives true; cash 450 with bonus 50 gives false.
     */
    private boolean isOrderNotFinished() {
        final PaymentOptions options = PaymentController.getInstance().getPaymentOptions();
        return options != null && !options.isClientUseBankCard() && !options.useBonus()
                && options.getCashlessSum() == 0.0 && options.getCardSum() == 0.0 && options.getBonusSum() == 0.0
                && options.getCashSum() > 0.0 && options.getCashSum() == options.getTotalSum()
                && !PaymentController.getInstance().isPaymentFeatureRequired();
    }

    private boolean isOrderInPaymentList() {
        final CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        return order != null && OrderProvider.getInstance().isOrderPaid();
    }

    /**
     * A chain of early returns. Only when none of them applies are the sums distributed with a
     * progress dialog. A non-zero cashless sum on an order not yet paid distributes at once.
     */
    private void updatePaymentFlow() {
        final PaymentController paymentController = PaymentController.getInstance();
        final PaymentOptions options = paymentController.getPaymentOptions();

        if (paymentController.hasOrderCard() && !options.useGooglePay() && !paymentController.isGpayOnlyCard()
                && !paymentController.isPaymentFeatureVisible() && !paymentController.isPaymentFeatureRequired()) {
            return;
        }
        if (PaymentController.getInstance().isBankCardOnly()) {
            return;
        }

        if (options.getCashlessSum() != 0 && !isOrderInPaymentList()) {
            startPaymentDistribution();
            return;
        }

        if (paymentController.isGpayOnly() && !options.useBonus()) {
            showProgressDialogIfNeeded();
        }

        if (paymentController.isBankCardFlow()) {
            return;
        }

        final boolean gpayTryVariant1 = options.useGooglePay() && paymentController.isGpayActive();
        final boolean gpayTryVariant2 = options.useGooglePay() && !AppSettings.isShowTripCostOnCompletion();
        final boolean gpayBonusConflict = options.useGooglePay() && options.useBonus();

        if (gpayTryVariant1 || gpayTryVariant2 || gpayBonusConflict) {
            return;
        }

        final boolean cardFlow = paymentController.isPayWithCard() || paymentController.isBankCardFlow();
        final boolean leFeatureOne = paymentController.isPaymentFeatureEnabled();
        final boolean isOrderFinished = OrderProvider.getInstance().isOrderFinishedOrCanceled();

        if (cardFlow && !leFeatureOne && !isOrderFinished) {
            showProgressDialogIfNeeded();
            return;
        }

        // Before calculation completes with the feature off, distribution happens only for bonus
        // in use, bonuses disabled, no wallet, card or QR, and the order not cancelled. After it,
        // distribution needs QR selected and isPaymentStateFinishedOrQr false.
        if (!paymentController.isCalcCompleted() && !paymentController.isPaymentFeatureEnabled()) {
            if (paymentController.isPaymentFeatureVisible()) {
                showProgressDialogIfNeeded();
                return;
            }

            if (!options.useBonus() || paymentController.isBonusEnabled() || options.useGooglePay()
                    || !!OrderProvider.getInstance().isOrderCanceled()
                    || options.useCard() || options.isQrPaymentSystem()) {
                return;
            }
        } else if (isPaymentStateFinishedOrQr() || !options.useQR()) {
            return;
        }

        showProgressDialogIfNeeded();
        startPaymentDistribution();
    }

    /**
     * Attaches the payment-options view to the content container; a non-owner also gets the
     * loading overlay. The options-shown analytics fire only when awaitingPaymentResult is set,
     * and the flag is re-armed 750 ms later.
     */
    private void showCompletionView() {
        if (!isOrderOwner()) {
            showPaymentLoading();
        }
        attachView(R.id.finish_order_content_container, paymentOptionsView);
        if (awaitingPaymentResult) {
            awaitingPaymentResult = false;
            AnalyticsManager.getInstance().trackPaymentOptionsShown();
            logPaymentOptionsConfirmOpen();
            scheduleDelayedAction();
        }
    }

    private void showPaymentOptionsWithFailure() {
        showCompletionView();
        showPaymentFailureWarning();
    }

    /**
     * The progress dialog closes unless a payment is running. The failure dialog appears only
     * after the hold warning was shown and its dialog confirmed, which is what clears
     * holdDialogOpen.
     */
    private void showPaymentFailureWarning() {
        if (!paymentInProgress) {
            dismissProgressDialog();
        }
        if (!holdWarningShown) {
            return;
        }
        if (holdDialogOpen) {
            return;
        }
        new ConfirmDialog.AlertDialogBuilder(this)
                .setTitleRes(R.string.finish_order_activity_payment_failure_title)
                .setMessageRes(R.string.finish_order_activity_payment_failure)
                .setNeutralButton(R.string.available_crews_status_cancel_order_dialog_negative_button, this::markOrderNotAccepted)
                .setCancelable(false)
                .show(ConfirmDialog.AlertDialogBuilder.defaultOptions());
    }

    /**
     * Its own guard reads holdWarningShown, which the caller sets only after this returns; its OK
     * button clears holdDialogOpen.
     */
    private void showHoldWarning() {
        dismissProgressDialog();
        if (holdWarningShown) {
            return;
        }
        new ConfirmDialog.AlertDialogBuilder(this)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.finish_order_activity_hold_confirm_wait)
                .setNeutralButton(R.string.app_ok, this::markHoldNotConfirmed)
                .setCancelable(false)
                .show(ConfirmDialog.AlertDialogBuilder.defaultOptions());
    }

    private void showPaymentError() {
        showSnackbar(rootView, getString(R.string.activity_finish_order_payment_error), false);
    }

    private void logPaymentOptionsConfirmOpen() {
        AnalyticsManager.getInstance().trackCustomEvent("on_payment_options_confirm_open", new Bundle());
    }

    private void logBonusConfirmed() {
        final PaymentOptions options = PaymentController.getInstance().getPaymentOptions();
        if (options != null && options.getBonusSum() > 0.00) {
            final Bundle bundle = new Bundle();
            AnalyticsManager.getInstance().trackCustomEvent("on_bonus_confirmed", bundle);
        }
    }

    /**
     * The referral code comes from the profile code when present, else from the account name, else
     * the literal string "null". Each source also triggers its own AuthManager call. first_launch
     * mirrors isVerified as a string.
     */
    private void logOrderFinished() {
        final PaymentOptions options = PaymentController.getInstance().getPaymentOptions();
        if (options != null) {
            final Bundle bundle = new Bundle();

            final double cost = options.getTotalSum();
            bundle.putDouble("cost", cost);

            final ReferralInfo referralInfo = AuthManager.getInstance().getProfile();

            if (referralInfo != null && referralInfo.hasCode()) {
                String me = referralInfo.getCode();
                bundle.putString("referral_code", me);

                AuthManager.getInstance().retry();
            } else if (!TextUtils.isEmpty(AuthManager.getInstance().getAccount())) {
                String me = AuthManager.getInstance().getAccount();
                bundle.putString("referral_code", me);

                AuthManager.getInstance().reset();
            } else {
                bundle.putString("referral_code", "null");
            }

            bundle.putString("first_launch", AuthManager.getInstance().isVerified() ? "true" : "false");
            AnalyticsManager.getInstance().trackCustomEvent("on_order_finish", bundle);

            AnalyticsManager.getInstance().trackChatOpened();
        }
    }

    /**
     * Logs the tip event when the order's matching requirement carries a number above zero, or
     * when the trip distance is positive. The sum is the current award amount, 0.0 without a
     * completion view. Nothing is logged without an order, crew type or requirement.
     */
    private void logTipsApplied() {
        final CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            final CrewType crewType = getCrewType();
            if (crewType != null) {
                final Requirement requirement = RequirementsRepository.getInstance().getRequirementForCrew(crewType);
                if (requirement != null) {
                    final List<RequirementState> birRequirements = order.getRequirements();
                    boolean applied = false;

                    if (birRequirements != null && !birRequirements.isEmpty()) {
                        for (RequirementState req : birRequirements) {
                            if (req != null && req.getId() == requirement.getRequirementId()) {
                                applied = req.getNumberValue() != null && req.getNumberValue() > 0.0;
                                break;
                            }
                        }
                    }
                    if (applied || (OrderProvider.getInstance().getActiveOrder() != null && OrderProvider.getInstance().getActiveOrder().getTripDistance() > 0.0)) {
                        final FinishOrderCompletionView completionView = this.completionView;
                        final double awardValue = completionView != null ? completionView.getAwardAmount() : 0.0d;
                        final Bundle bundle = new Bundle();
                        bundle.putDouble("sum", awardValue);

                        AnalyticsManager.getInstance().trackCustomEvent("on_tips_applied", bundle);
                    }
                }
            }
        }
    }

    /**
     * Looks the crew type up by the order's crew group id; it is null with no active order or when
     * the cache has no match.
     */
    private CrewType getCrewType() {
        CrewType result = null;
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            int crewGroupId = order.getCrewGroupId();
            final CrewTypesCache crewTypesCache = CrewTypesCache.getInstance();
            result = crewTypesCache.findCrewType(crewGroupId);
        }
        return result;
    }

    private void logPayByQr() {
        if (PaymentController.getInstance().getPaymentOptions().isQrPaymentSystem()) {
            final Bundle bundle = new Bundle();
            AnalyticsManager.getInstance().trackCustomEvent("on_pay_by_qr", bundle);
        }
    }

    private void logPaymentDistributionOpen() {
        final Bundle bundle = new Bundle();
        AnalyticsManager.getInstance().trackCustomEvent("on_payment_distribution_open", bundle);
    }

    /**
     * An empty or null action logs nothing.
     */
    private void logRatingDialog(String state) {
        if (state != null && !state.isEmpty()) {
            final Bundle bundle = new Bundle();
            bundle.putString("action", state);
            AnalyticsManager.getInstance().trackCustomEvent("on_rating_dialog_show", bundle);
        }
    }

    /**
     * Same load as loadPaymentOptions, but the result goes to handleOrdersHistory and errors are
     * only logged.
     */
    private void loadClientInfo() {
        final Disposable disposable = ClientInfoManager.getInstance().loadClientInfos()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleOrdersHistory, FinishOrderActivity::logError);
        disposables.add(disposable);
    }

    private static void logError(Throwable throwable) {
        Logger2.getInstance().logException(throwable);
    }

    /**
     * Pays the order with the selected card. An empty card shows an error, and a stored payment id
     * resumes polling instead of paying again. The sum is the card sum when positive, else the
     * cash sum; an insufficient hold forces the cash sum. Example: card 0 and cash 350 gives 350.
     * A payment that cannot start a transaction is filtered out, so no result arrives.
     */
    private void startCardPayment() {
        final PaymentController pc = PaymentController.getInstance();
        final PaymentOptions options = pc.getPaymentOptions();
        final String useCard = options.getUseCard();

        saveUseCard(useCard);
        setGpayUsed(false);

        if (TextUtils.isEmpty(useCard)) {
            showPaymentError();
            return;
        }

        showProgressDialogIfNeeded();

        final CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        final String orderId = pc.getOrderCardValue(order != null ? order.getOrderId() : 0);
        if (!TextUtils.isEmpty(orderId)) {
            paymentId = orderId;
            startCardPaymentById();
            return;
        }

        double sumCard = options.getCardSum() > 0.0D
                ? options.getCardSum()
                : options.getCashSum();

        if (options.isHoldInsufficient()) {
            sumCard = options.getCashSum();
        }

        // A zero sum with a positive bonus in bank-card or wallet flow falls back to the cash sum
        // as well.
        if (sumCard == 0
                && options.useBonus()
                && options.getBonusSum() > 0
                && (pc.isBankCardFlow() || pc.isGpayActive())) {
            sumCard = options.getCashSum();
        }

        final double finalSumCard = sumCard;

        cardPaymentDisposable = pc.loadPaymentAsync(order, false)
                .toFlowable()
                .filter(CardPayment::canInitiateTransaction)
                .flatMap(cardPayment -> buildPaymentTask2(useCard, finalSumCard, cardPayment))
                .flatMap(cardPayment -> buildPaymentFutureTaskForCard(pc, order, cardPayment))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleCardPaymentResult, this::onTipsOrPaymentFailure);
        disposables.add(cardPaymentDisposable);

        // The flags are set synchronously after subscribing; results are delivered on the main
        // thread, so handleCardPaymentResult sees them already set.
        transactionStarted = true;
        paymentErrorShown = false;
        paymentInProgress = true;
        waitingPayment = true;
    }

    /**
     * Mirrors startCardPayment, but a transaction is created first and its card id is charged. The
     * stream is kept in gpayDisposable, so disposeGpaySubscription stops it too, and errors go to
     * handlePaymentFailed.
     */
    private void startSberPayPayment() {
        final PaymentController pc = PaymentController.getInstance();
        final PaymentOptions options = pc.getPaymentOptions();
        final String useCard = options.getUseCard();

        saveUseCard(useCard);
        setGpayUsed(false);

        if (TextUtils.isEmpty(useCard)) {
            showPaymentError();
            return;
        }

        showProgressDialogIfNeeded();

        final CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        final String orderId = pc.getOrderCardValue(order != null ? order.getOrderId() : 0);
        if (!TextUtils.isEmpty(orderId)) {
            paymentId = orderId;
            startCardPaymentById();
            return;
        }

        double sumCard = options.getCardSum() > 0.0D
                ? options.getCardSum()
                : options.getCashSum();

        if (options.isHoldInsufficient()) {
            sumCard = options.getCashSum();
        }

        if (sumCard == 0
                && options.useBonus()
                && options.getBonusSum() > 0
                && (pc.isBankCardFlow() || pc.isGpayActive())) {
            sumCard = options.getCashSum();
        }

        showProgressDialogIfNeeded();

        final double finalSumCard = sumCard;

        gpayDisposable = pc.loadPaymentAsync(order, false)
                .toFlowable()
                .filter(CardPayment::canInitiateTransaction)
                .flatMap(cardPayment -> buildSberPayCreationTask(pc, cardPayment))
                .flatMap(transaction -> buildSberPayTransaction(finalSumCard, transaction))
                .flatMap(cardPayment -> buildPaymentFutureTaskForOrder(pc, order, cardPayment))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleCardPaymentResult, this::handlePaymentFailed);
        disposables.add(gpayDisposable);

        transactionStarted = true;
        paymentErrorShown = false;
        paymentInProgress = true;
        waitingPayment = true;
    }

    /**
     * Polls the tip by payment id again; statuses go to handleTipsTransactionStatus. An empty id
     * does nothing.
     */
    private void loadTipsTransaction(String paymentId) {
        if (!TextUtils.isEmpty(paymentId)) {
            final PaymentController paymentController = PaymentController.getInstance();
            tipsDisposable = paymentController.loadCardsAsync(paymentId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::handleTipsTransactionStatus, this::handleTipsPaymentError);
            disposables.add(tipsDisposable);
        }
    }

    /**
     * SUCCESS closes the auth screen started with request code 351, restores the button and marks
     * the award done. FAILED or CANCELLED restores the button, hides the award and returns without
     * saving. Other statuses that are not waiting for confirmation start polling and return.
     * Waiting with confirmation data opens the auth screen once. The award is saved only on
     * success or while waiting.
     */
    private void handleTipsTransaction(TipsTransaction transaction) {
        if (transaction != null) {
            final BaseTransaction.Status status = transaction.getStatus();
            if (status == BaseTransaction.Status.SUCCESS) {
                finishActivity(351);
                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setLoadingVisible(false);
                    completionView.onAwardCompletedAlt();
                    completionView.setAwardLinkClickable(false);
                }
            } else {
                if (status == BaseTransaction.Status.FAILED || status == BaseTransaction.Status.CANCELLED) {
                    finishActivity(351);
                    if (completionView != null) {
                        completionView.setActionButtonEnabled(true);
                        completionView.setActionButtonInProgress(false);
                        completionView.setLoadingVisible(false);
                        completionView.hideAward();
                        completionView.setAwardLinkClickable(true);
                    }
                    return;
                }
                if (status != BaseTransaction.Status.WAITING_CONFIRM) {
                    loadTipsTransaction(transaction.getPaymentId());
                    return;
                }
                if (!TextUtils.isEmpty(transaction.getConfirmation())
                        && !TextUtils.isEmpty(transaction.getConfirmationPath()) && !confirmationShown) {
                    confirmationShown = true;
                    PaymentController.getInstance().setPaymentReference(transaction.getConfirmationPath());
                    PaymentAuthActivity.startPaymentAuthForReturn(this);
                }
            }
            saveAwardAmount();
        }
    }

    /**
     * Poll counterpart of handleTipsTransaction. Pending statuses other than a first waiting
     * confirmation change nothing and leave the poll running, while success and failure both stop
     * it. Failure also shows the retry dialog.
     */
    private void handleTipsTransactionStatus(TipsTransaction transaction) {
        if (transaction != null) {
            final BaseTransaction.Status status = transaction.getStatus();
            if (status == BaseTransaction.Status.SUCCESS) {
                finishActivity(351);
                if (tipsDisposable != null) {
                    tipsDisposable.dispose();
                    tipsDisposable = null;
                }
                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setLoadingVisible(false);
                    completionView.onAwardCompletedAlt();
                    completionView.setAwardLinkClickable(false);
                }
                saveAwardAmount();
            } else if (status != BaseTransaction.Status.FAILED && status != BaseTransaction.Status.CANCELLED) {
                if (status == BaseTransaction.Status.WAITING_CONFIRM
                        && !TextUtils.isEmpty(transaction.getConfirmation())
                        && !TextUtils.isEmpty(transaction.getConfirmationPath()) && !confirmationShown) {
                    confirmationShown = true;
                    PaymentController.getInstance().setPaymentReference(transaction.getConfirmationPath());
                    PaymentAuthActivity.startPaymentAuthForReturn(this);
                }
            } else {
                finishActivity(351);
                if (tipsDisposable != null) {
                    tipsDisposable.dispose();
                    tipsDisposable = null;
                }
                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setLoadingVisible(false);
                    completionView.hideAward();
                    completionView.setAwardLinkClickable(true);
                }
                showTipsErrorDialog();
            }
        }
    }

    /**
     * Refill result for wallet and card tips. A confirmation here opens the auth screen for a
     * result without the confirmationShown guard. Other pending statuses hand over to
     * loadTipsTransaction, while failure restores the button and shows the retry dialog.
     */
    private void handleCashlessTransaction(CashlessTransaction transaction) {
        if (transaction != null) {
            final BaseTransaction.Status status = transaction.getStatus();
            if (status == BaseTransaction.Status.SUCCESS) {
                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setLoadingVisible(false);
                    completionView.onAwardCompletedAlt();
                    completionView.setAwardLinkClickable(false);
                }
                saveAwardAmount();
            } else if (status != BaseTransaction.Status.FAILED && status != BaseTransaction.Status.CANCELLED) {
                if (status == BaseTransaction.Status.WAITING_CONFIRM) {
                    if (!TextUtils.isEmpty(transaction.getConfirmation())
                            && !TextUtils.isEmpty(transaction.getConfirmationPath())) {
                        PaymentController.getInstance().setPaymentReference(transaction.getConfirmationPath());
                        PaymentAuthActivity.startPaymentAuthForResult(this);
                    }
                } else {
                    loadTipsTransaction(transaction.getPaymentId());
                }
            } else {
                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setLoadingVisible(false);
                    completionView.setAwardLinkClickable(true);
                }
                showTipsErrorDialog();
            }
        }
    }

    /**
     * The button is restored and the award link made clickable again, so the user can retry from
     * the dialog.
     */
    private void handleTipsPaymentError(Throwable throwable) {
        Logger2.getInstance().logException(throwable);
        if (completionView != null) {
            completionView.setActionButtonEnabled(true);
            completionView.setActionButtonInProgress(false);
            completionView.setLoadingVisible(false);
            completionView.setAwardLinkClickable(true);
        }
        showTipsErrorDialog();
    }

    /**
     * Saves the award as order cost only when it is above zero and an order is active.
     */
    private void saveAwardAmount() {
        final CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        final double awardAmount = completionView != null ? completionView.getAwardAmount() : 0.0;
        if (order != null && awardAmount > 0.0) {
            OrderProvider.getInstance().saveOrderCost(order.getOrderId(), awardAmount);
        }
    }

    private void showRateAppDialog() {
        // Shown at most once per activity instance; an IllegalStateException while showing is
        // logged and swallowed.
        if (!rateDialogShown) {
            rateDialogShown = true;
            try {
                final ConfirmDialog.AlertDialogBuilder builder = new ConfirmDialog.AlertDialogBuilder(this);
                builder.setTitleRes(R.string.rate_app_dialog_title)
                        .setMessage(getString(R.string.rate_app_dialog_msg, getString(R.string.app_name)))
                        .setNeutralButton(R.string.rate_app_dialog_neutral_btn, this::onRateLaterClick)
                        .setNegativeButton(R.string.rate_app_dialog_negative_btn, this::onRateNegative)
                        .setPositiveButton(R.string.rate_app_dialog_positive_btn, this::onRateConfirm)
                        .setCancelable(false);
                builder.show(ConfirmDialog.AlertDialogBuilder.defaultOptions());
            } catch (IllegalStateException exception) {
                Logger2.getInstance().logException(exception);
            }
        }
    }

    private void onRateLaterClick() {
        onRateLater();
        logRatingDialog("not_now");
    }

    private void onRateNegative() {
        onDoNotAskRate();
        logRatingDialog("not_rate");
    }

    private void onRateConfirm() {
        onRateNow();
        logRatingDialog("rate_app");
    }

    /**
     * Polls the payment stored in paymentId and sends results to handleCardPaymentResult; it is
     * reached from a stored order card value and from the 525 result.
     */
    private void startCardPaymentById() {
        final PaymentController pc = PaymentController.getInstance();
        final Disposable disposable = pc.loadPaymentTimeout(paymentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleCardPaymentResult, this::onTipsOrPaymentFailure);
        disposables.add(disposable);
    }

    /**
     * Sum choice: the card sum when positive, else the cash sum when positive, else total minus
     * bonus. Example: total 600, bonus 100, card 0, cash 0 gives 500. The chain and flags match
     * startCardPayment, but a wallet transaction is created first, and its card id is charged.
     */
    private void startGpayPayment() {
        final CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        final PaymentController pc = PaymentController.getInstance();
        final PaymentOptions options = pc.getPaymentOptions();

        setGpayUsed(true);

        double sumCard = options.getCardSum() > 0.0D
                ? options.getCardSum()
                : options.getCashSum() > 0.0D
                ? options.getCashSum()
                : options.getTotalSum() - options.getBonusSum();

        final double finalSumCard = sumCard;

        showProgressDialogIfNeeded();

        gpayDisposable = pc.loadPaymentAsync(order, false)
                .toFlowable()
                .filter(cardPayment -> cardPayment.canInitiateTransaction())
                .flatMap(cardPayment -> buildGpayCreationTask(pc, cardPayment))
                .flatMap(gpayTransaction -> buildGpayTransaction(finalSumCard, gpayTransaction))
                .flatMap(cardPayment -> buildPaymentFutureTask(pc, order, cardPayment))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleCardPaymentResult, this::handleAutoPayFailure);

        disposables.add(gpayDisposable);

        paymentErrorShown = false;
        paymentInProgress = true;
        transactionStarted = true;
        waitingPayment = true;
    }

    /**
     * Charges the card id of the created transaction; buildSberPayTransaction below is the same
     * step for the startSberPayPayment chain.
     */
    private Publisher<CardPayment> buildGpayTransaction(double value, GpayTransaction gpayTransaction) {
        return buildPaymentTask(gpayTransaction.getCardId(), value);
    }

    private Publisher<CardPayment> buildSberPayTransaction(double value, GpayTransaction gpayTransaction) {
        return buildPaymentTask(gpayTransaction.getCardId(), value);
    }

    /**
     * These factories ignore the incoming payment or transaction; they only fit the flatMap
     * signature and start the status load for the order with true.
     */
    private static Publisher<CardPayment> buildPaymentFutureTaskForCard(PaymentController pc, CreatedOrder order, CardPayment cardPayment) {
        return pc.loadPaymentFutureAsync(order, true);
    }

    private static Publisher<GpayTransaction> buildGpayCreationTask(PaymentController pc, CardPayment cardPayment) {
        return pc.createGpayTransactionSingle().toFlowable();
    }

    private static Publisher<GpayTransaction> buildSberPayCreationTask(PaymentController pc, CardPayment cardPayment) {
        return pc.createSberPayTransactionSingle().toFlowable();
    }

    private static Publisher<CardPayment> buildPaymentFutureTask(PaymentController pc, CreatedOrder order, CardPayment cardPayment) {
        return pc.loadPaymentFutureAsync(order, true);
    }

    private static Publisher<CardPayment> buildPaymentFutureTaskForOrder(PaymentController pc, CreatedOrder order, CardPayment cardPayment) {
        return pc.loadPaymentFutureAsync(order, true);
    }

    private Publisher<CardPayment> buildPaymentTask2(String method, double sum, CardPayment withTransact) {
        return buildPaymentTask(method, sum);
    }

    private Publisher<CreatedOrder> loadCardPaymentFlow(CreatedOrder order) {
        return createCardPaymentIfNeeded(order).toFlowable();
    }

    /**
     * Uses the card from the options, else the stored order card. With no card, or with neither a
     * bank card nor a positive card sum, the order passes through unchanged. Otherwise a card
     * payment for the card sum is created first. Example: card set, no bank card, card sum 0 gives
     * the order unchanged.
     */
    private Single<CreatedOrder> createCardPaymentIfNeeded(CreatedOrder order) {
        final PaymentController pc = PaymentController.getInstance();
        final PaymentOptions options = pc.getPaymentOptions();
        if (options == null) {
            return Single.just(order);
        }
        String useCard = pc.getPaymentOptions().getUseCard();
        if (TextUtils.isEmpty(useCard)) {
            useCard = pc.getOrderCardValue(order.getOrderId());
            if (TextUtils.isEmpty(useCard)) {
                return Single.just(order);
            }
        }
        final boolean clientUseBankCard = options.isClientUseBankCard();
        final double cardSum = options.getCardSum();
        if (!clientUseBankCard && !(cardSum > 0.0)) {
            return Single.just(order);
        }
        return pc.createCardPaymentAsync(order, useCard, cardSum);
    }

    /**
     * Only one stream lives at a time: the method returns while the previous one is alive, and
     * callers dispose it first to restart. Emissions are loaded on io, handled on the main thread,
     * filtered by shouldCheckPayment, loaded again on io and delivered to handleCardPaymentResult.
     * An error ends the stream; it reaches onTipsOrPaymentFailure from both doOnError and the
     * error consumer, and paymentErrorShown keeps the snackbar to one.
     */
    private void updateCrewState() {
        if (optionsDisposable != null && !optionsDisposable.isDisposed()) {
            return;
        }
        optionsDisposable = OrderProvider.getInstance().observeOrderState()
                .subscribeOn(Schedulers.io())
                .flatMap(order -> loadCardPaymentFlow(order))
                .observeOn(AndroidSchedulers.mainThread())
                .map(order -> handleOrderState(order))
                .map(order -> handleAutoPaymentState(order))
                .filter(order -> shouldCheckPayment(order))
                .observeOn(Schedulers.io())
                .flatMapSingle(order -> createCalcTask(order))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(this::onTipsOrPaymentFailure)
                .subscribe(this::handleCardPaymentResult, this::onTipsOrPaymentFailure);
        disposables.add(optionsDisposable);
    }

    /**
     * Only error 158 is handled: a snackbar, a log entry and a fresh order-state stream. Other
     * errors from the cash start are dropped here.
     */
    private void onCancelError(Throwable e) {
        if (PaymentController.getInstance().isError158(e)) {
            showSnackbar(rootView, getString(R.string.dialog_about_unable_to_cancel_order_title), false);
            Logger2.getInstance().logException(e);
            disposeOptionsSubscription();
            updateCrewState();
        }
    }

    /**
     * Asks the controller to load cards and then listens to its subject. The subscription is kept
     * only in awardDisposable, outside the composite.
     */
    private void subscribeAwardLoad() {
        if (completionView != null) {
            completionView.setLoadingVisible(true);
            completionView.setListElementsClickable(false);
        }
        PaymentController.getInstance().startCardLoad();
        awardDisposable = PaymentController.getInstance().getCardsSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAwardResult, this::handleTipsError);
    }

    /**
     * A false value leaves the list locked and the spinner showing until a true value or an error
     * arrives.
     */
    private void onAwardResult(boolean loaded) {
        if (completionView != null && loaded) {
            completionView.resetAwardListClickable();
            completionView.onAwardCompletedAlt();
        }
    }

    private void handleTipsError(Throwable throwable) {
        if (awardDisposable != null) {
            awardDisposable.dispose();
            awardDisposable = null;
        }
        if (completionView != null) {
            completionView.setListElementsClickable(true);
            completionView.setLoadingVisible(false);
            completionView.resetAwardListClickable();
        }

        Logger2.getInstance().logException(throwable);
        showSnackbar(rootView, getString(R.string.dialog_about_unable_to_cancel_order_title), false);
    }

    /**
     * A null message, the message "104" or error 158 moves on to the completion screen; any other
     * error shows a snackbar. In every case the dialog closes and the error is logged.
     */
    private void handleAwardError(Throwable throwable) {
        if (throwable != null
                && throwable.getMessage() != null
                && !throwable.getMessage().equals("104")
                && !PaymentController.getInstance().isError158(throwable)) {
            showSnackbar(rootView, getString(R.string.dialog_about_unable_to_cancel_order_title), false);
        } else {
            showCompletionScreen(null);
        }
        dismissProgressDialog();

        Logger2.getInstance().logException(throwable);
    }

    private void startSharing() {
        sharingShown = true;
        PromotionFacade.getInstance().markSharingShown();
        AnalyticsManager.getInstance().trackCitySelected();
        SharingActivity.start(this, SharingActivity.StartMode.ORDER_FINISH, this::onSharingFinished);
    }

    /**
     * Needs a positive order id; it stores the card and bonus and sends the location keyed by that
     * id.
     */
    private void updateOrderId() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null && order.getOrderId() > 0) {
            PaymentController.getInstance().storeCardAndBonus(String.valueOf(order.getOrderId()));
            OrderProvider.getInstance().sendLocation(String.valueOf(order.getOrderId()));
        }
    }

    /**
     * Fills in a missing finish time with the current moment, formatted in the departure timezone,
     * or the current zone when no departure timezone is set.
     */
    private void setFinishTimeIfEmpty() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order == null) {
            return;
        }
        final String finishTime = order.getFinishTime();
        if (finishTime == null || finishTime.isEmpty()) {
            TaxophoneTimeZone timeZone = OrderProvider.getInstance().getDepartureTimezone();
            timeZone = timeZone == null ? TaxophoneTimeZone.CURRENT : timeZone;
            String resultTime = DateUtils2.formatDate(new Date(), timeZone);
            OrderProvider.getInstance().setFinishTime(resultTime);
        }
    }

    private void dispatchTouchToChild(MotionEvent event) {
        if (event == null) {
            return;
        }
        // Only the first child gets the event, which is the invoice card attached in
        // onEntityRefillRequested.
        if (invoiceAmountContainer.getChildCount() > 0) {
            View child = invoiceAmountContainer.getChildAt(0);
            if (child != null) {
                child.dispatchTouchEvent(event);
            }
        }
    }

    private void dispatchTouchToDraggable(MotionEvent event) {
        if (event == null) {
            return;
        }
        draggableContainer.dispatchTouchEvent(event);
    }

    /**
     * Retry path of the tips error dialog: switches the completion view to award mode and replays
     * the award click.
     */
    private void showAwardView() {
        if (completionView != null) {
            completionView.setDisplayMode(FinishOrderCompletionView.DisplayMode.AWARD);
            completionView.onAwardClick(completionView);
        }
    }

    private void onRetryCancel() {
        if (completionView != null) {
            completionView.resetAwardLink();
        }
    }

    /**
     * The neutral button retries the tip through showAwardView, the positive one resets the award
     * link, and the dialog can be cancelled.
     */
    private void showTipsErrorDialog() {
        ConfirmDialog.AlertDialogBuilder builder = new ConfirmDialog.AlertDialogBuilder(this);
        builder.setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessageRes(R.string.tips_error_dialog_message)
                .setNeutralButton(R.string.chat_msg_send_error_repeat, this::showAwardView)
                .setPositiveButton(R.string.user_photo_select_dialog_negative, this::onRetryCancel)
                .setCancelable(true);
        builder.show(ConfirmDialog.AlertDialogBuilder.defaultOptions());
    }

    /**
     * The card is only created here; onEntityRefillRequested attaches it when the sheet opens.
     * Both layers start hidden, and a tap on the background closes the sheet.
     */
    private void initInvoiceView() {
        invoiceAmountCard = new RequestAmountView(this);
        invoiceAmountCard.setDisplayMode(RequestAmountView.DisplayMode.PAYMENT_SCREEN);

        invoiceAmountBackground.setVisibility(View.GONE);
        invoiceAmountContainer.setVisibility(View.GONE);

        invoiceAmountBackground.setOnClickListener(this::onInvoiceClick);
        invoiceAmountContainer.setInterceptable(true);
    }

    private void setupTouchListeners() {
        invoiceAmountContainer.setOnTouchListener(this::onInvoiceTouch);
        invoiceAmountBackground.setOnTouchListener(this::onDraggableTouch);
        draggableContainer.setOnTouchListener(this::onInvoiceDrag);
    }

    /**
     * Makes all four layers visible at alpha 0, attaches the card and asks the drag helper to
     * slide open. Its end listener then sets full alpha through setInvoiceVisible(true).
     */
    @Override
    public void onEntityRefillRequested() {
        invoiceAnimating = true;
        invoiceAmountContainer.setAlpha(0f);
        invoiceAmountContainer.setVisibility(View.VISIBLE);
        invoiceAmountBackground.setAlpha(0f);
        invoiceAmountBackground.setVisibility(View.VISIBLE);
        draggableContainer.setAlpha(0f);
        draggableContainer.setVisibility(View.VISIBLE);
        invoiceAmountCard.setAlpha(0f);
        invoiceAmountCard.setVisibility(View.VISIBLE);

        attachView(R.id.invoice_amnt_container, invoiceAmountCard);
        dragHelper.show(createDragParams(null, true));
    }

    /**
     * Opening passes screen height first and the top margin second; closing swaps them. Example:
     * screen 1920 px and margin 200 px give 1920 then 200 when opening, and 200 then 1920 when
     * closing. The end listener matches the direction.
     */
    private InvoiceDragHelper.DragParams createDragParams(MotionEvent event, boolean openMode) {
        final int amountTopMargin = (int) getResources().getDimension(R.dimen.invoice_request_top_margin);

        return new InvoiceDragHelper.DragParams(
                invoiceAmountBackground,
                invoiceAmountContainer,
                invoiceAmountCard,
                draggableContainer,
                openMode ? ScreenUtils.getScreenHeight() : amountTopMargin,
                !openMode ? ScreenUtils.getScreenHeight() : amountTopMargin,
                event,
                createSlideAnimation(openMode)
        );
    }

    private PropertyAnimation.EndListener createSlideAnimation(boolean show) {
        return () -> setInvoiceVisible(show);
    }

    /**
     * Fades each layer that is below full alpha over 150 ms, then calls setInvoiceVisible(true)
     * after the same delay.
     */
    @Override
    public void onInvoiceFadeIn() {
        if (invoiceAmountBackground.getAlpha() < 1.0F) {
            invoiceAmountBackground.animate().alpha(1.0F).setDuration(150L).start();
        }
        if (invoiceAmountContainer.getAlpha() < 1.0F) {
            invoiceAmountContainer.animate().alpha(1.0F).setDuration(150L).start();
        }
        if (invoiceAmountCard.getAlpha() < 1.0F) {
            invoiceAmountCard.animate().alpha(1.0F).setDuration(150L).start();
        }
        if (draggableContainer.getAlpha() < 1.0F) {
            draggableContainer.animate().alpha(1.0F).setDuration(150L).start();
        }
        new Handler().postDelayed(() -> showInvoiceAmount(), 150L);
    }

    @Override
    public void onInvoiceFadeOut() {
        if (invoiceAmountBackground.getAlpha() > 0.0F) {
            invoiceAmountBackground.animate().alpha(0.0F).setDuration(150L).start();
        }
        if (invoiceAmountContainer.getAlpha() > 0.0F) {
            invoiceAmountContainer.animate().alpha(0.0F).setDuration(150L).start();
        }
        if (invoiceAmountCard.getAlpha() > 0.0F) {
            invoiceAmountCard.animate().alpha(0.0F).setDuration(150L).start();
        }
        if (draggableContainer.getAlpha() > 0.0F) {
            draggableContainer.animate().alpha(0.0F).setDuration(150L).start();
        }
        new Handler().postDelayed(() -> hideInvoiceAmount(), 150L);
    }

    /**
     * Acts only while the sheet container is visible, so a repeated close request does not restart
     * the hide animation.
     */
    public void onInvoiceCloseRequest() {
        if (invoiceAmountContainer.getVisibility() == View.VISIBLE) {
            hideInvoice();
        }
    }

    @Override
    public void onPaymentOptionRestored() {
        final Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * Closes the order for good: caches and payment state are cleared, the tip is logged while the
     * order still exists, and then the order is removed. With buses selected the crew-type cache
     * is emptied, and the main screen opens.
     */
    @Override
    public void onFinished() {
        OrderProvider.getInstance().clearTrackInfo();
        PaymentController.getInstance().clearCache();
        PaymentController.getInstance().resetState();
        AnalyticsManager.getInstance().trackOrderClosed();
        hideUserDataWait();
        clearOrderPayments();
        disposeSubscriptions();
        updateOrderId();
        logTipsApplied();
        removeFinishedOrder();
        OrderProvider.getInstance().clearActiveOrder();
        OrderProvider.getInstance().resetSession();
        PaymentController.getInstance().setOrderFinished(true);
        final CrewTypesCache crewTypesCache = CrewTypesCache.getInstance();
        if (crewTypesCache.isBusesSelected()) {
            crewTypesCache.setCacheEnabled(false);
            crewTypesCache.clearCache();
        }
        updateOrderId();
        MainActivity.startMainActivity(this);
        finish();
    }

    /**
     * Hides all six overlay views, both the progress and the family error parts.
     */
    private void hideAllCompletionViews() {
        fundsFillingShadow.setVisibility(View.GONE);
        fundsFillingProgress.setVisibility(View.GONE);
        fundsFillingProgressMsg.setVisibility(View.GONE);
        familyPaymentErrorBackground.setVisibility(View.GONE);
        familyPaymentErrorHeader.setVisibility(View.GONE);
        familyPaymentErrorMsg.setVisibility(View.GONE);
    }

    private void showPaymentLoading() {
        fundsFillingShadow.setVisibility(View.VISIBLE);
        fundsFillingProgress.setVisibility(View.VISIBLE);
        fundsFillingProgressMsg.setVisibility(View.VISIBLE);
        familyPaymentErrorBackground.setVisibility(View.GONE);
        familyPaymentErrorHeader.setVisibility(View.GONE);
        familyPaymentErrorMsg.setVisibility(View.GONE);
    }

    private static void noOp() {
    }

    /**
     * The device info is not used; the tip is created from the order id and value only.
     */
    private static Single<TipsTransaction> createPaymentTask(PaymentController paymentController, String orderId, double value, DeviceInfo deviceInfo) {
        return paymentController.createTipsSingle(orderId, value);
    }

    /**
     * Loads the payment with true, while the payment starts call the same load with false.
     */
    private static Single<CardPayment> createCalcTask(CreatedOrder order) {
        return PaymentController.getInstance().loadPaymentAsync(order, true);
    }

    /**
     * Success callback for applyPaymentSplit, run on the main thread once the new sums are
     * accepted.
     */
    private interface Callback {
        void run();
    }
}
