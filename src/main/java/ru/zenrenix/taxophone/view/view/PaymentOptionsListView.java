/*
 * Builds, and then keeps current, a scrolling list of payment choices: balance accounts, cash, QR,
 * the GP option, the sberPayView row, stored cards, add-card, family, referral code and bonus. It
 * writes the user's pick either into the controller's global PaymentOptions or into an order-edit
 * copy. updateView rebuilds optionsLayout from nothing, appending rows in a fixed order, and then
 * repaints their selected or unselected look. Clicks go through selectPaymentType to a setter and
 * then to onPaymentOptionsChanged, which repaints the rows and notifies the listener. viewState,
 * together with paymentOptionsForEdit, decides which rows exist, which client is shown and which
 * options object is read. For that reason setViewState and setPaymentOptions should be called
 * before updateView or before attaching. Rx subscriptions started on attach (promo codes, delayed
 * card loads, card add and delete results) are gathered in disposables and cleared on detach.
 */
package ru.zenrenix.taxophone.view.view;

import androidx.appcompat.content.res.AppCompatResources;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.functions.Action;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.Observable;
import io.reactivex.CompletableSource;
import io.reactivex.Completable;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import app.map.model.ReturnScreen;

import app.order.OrderProvider;

import analytics.AnalyticsManager;

import app.orders2.PaymentController;

import app.promotion.PromotionFacade;

import app.logging.Logger2;

import auth.AuthManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import dialogs.ConfirmDialog;

import dialogs.CardAgreementDialog;

import clientinfo.ClientInfoManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import ru.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.main_menu.PaymentOptionsMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToPaymentOptionView;

public class PaymentOptionsListView extends AbstractPaymentView
{
    /**
     * Holds the card-add, card-delete, promo-code, delayed card-load and new-card subscriptions.
     * clear() on detach disposes them but keeps the container usable, so a later attach can add to
     * it again.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Rows for stored cards, in the same order as cards; updateCardOptions pairs the two lists by
     * index, so refreshCardList always rebuilds them together.
     */
    private final List<PaymentOptionsItemView> cardViews = new ArrayList<>();

    /**
     * Last snapshot taken from getCards(); refreshed by refreshCardList and again on detach, where
     * its size is reported to analytics.
     */
    private List<CardForStorage> cards = new ArrayList<>();

    /**
     * The delayed card-load chain started by startCardsLoading; it is also in disposables, and
     * cancelCardsLoading disposes it separately when the progress dialog is dismissed.
     */
    @Nullable
    private Disposable cardsSubscription;

    /**
     * Kept outside disposables, so disposables.clear() does not end it; only
     * unsubscribeFromBalance disposes it.
     */
    @Nullable
    private Disposable balanceSubscription;

    private PaymentOptionsListener listener;

    /**
     * Card picked in the remove dialog and read later by onCardDeleteConfirmed once the user
     * agrees; a "no" answer leaves it set until the next remove click.
     */
    private CardForStorage pendingDeleteCard;

    /**
     * Order-edit copy of the options; when it is non-null and viewState is ORDER_EDIT, selections
     * are written here instead of the controller's global options.
     */
    private PaymentOptionsForEdit paymentOptionsForEdit;

    /**
     * Guards refreshCardList against running again while a refresh is still in progress.
     */
    private boolean cardsRefreshing;

    /**
     * Scroll positions are reported to the listener only while this is true; detach sets it to
     * false, and the owner turns it back on through setActive.
     */
    private boolean active;

    /**
     * The row fields below are replaced on every updateView; where an add method sets one to null,
     * its update method skips that row.
     */
    private PaymentOptionsItemView cashView;

    private PaymentOptionsItemView addCardView;

    private PaymentOptionsItemView qrView;

    private PaymentOptionsItemView updatingCardView;

    private PaymentOptionsItemView googlePayView;

    private LinkToPaymentOptionView referralCodeView;

    private LinkToPaymentOptionView bonusView;

    private CashlessIndividualItemView entityBalanceView;

    private CashlessIndividualItemView individualBalanceView;

    private ProgressDialog progressDialog;

    private TextView titleView;

    private LinearLayout optionsLayout;

    /**
     * Chooses which rows are built, which client getSelectedClientInfo returns, and whether
     * attach-time loading runs; attach-time loading is limited to MAIN_SCREEN.
     */
    @NonNull
    private ReturnScreen viewState = ReturnScreen.MAIN_SCREEN;

    private PaymentOptionsItemView familyView;

    private PaymentOptionsItemView sberPayView;

    private NestedScrollView scroller;

    /**
     * Payment type captured at construction; isPaymentTypeChanged compares the controller's
     * current type with it.
     */
    private String currentPaymentType;

    /**
     * While false, balance rows show a spinner instead of amounts. It is reset on attach and set
     * by refreshBalanceProgress or setUserDataLoadComplete.
     */
    private boolean userDataLoadComplete;

    /**
     * A single stored method reference, so remove-then-add in subscribeToScroll targets the same
     * listener instance and it is never registered twice.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = this::onListScrolled;

    /**
     * Inflating the layout and finding the child views happen in initView, so all view fields are
     * ready as soon as construction ends.
     */
    public PaymentOptionsListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    /////////////////////////////
    //    public methods       //
    /////////////////////////////

    @Override
    public void updateView()
    {
        // Every row is rebuilt in one pass. addView appends, so the order of these calls is the
        // top-to-bottom order of the list.
        updateTitleVisibility();

        // Dropping all children also drops the card rows and the updating placeholder; cardViews
        // is cleared later by refreshCardList or showUpdatingCards.
        optionsLayout.removeAllViews();

        addReferralOption();

        addBonusOption();

        addEntityBalanceOption();

        addIndividualBalanceOption();

        addFamilyOption();

        addCashOption();

        addSberPayOption();

        addQrOption();

        addGooglePayOption();

        // Card rows, or the updating placeholder, are appended here so that they sit between the
        // GP row and the add-card row.
        checkCardUpdates();

        addAddCardOption();

        // updateAllOptions dereferences entityBalanceView and individualBalanceView, which the two
        // balance add calls above always create, so it must come after them.
        updateAllOptions();

        // Runs after updateAllOptions because it only turns on spinners for balance rows that
        // updateBalanceOptions has left VISIBLE.
        showBalanceProgress();

        // Needs a parent, because getParent().getParent() is dereferenced. The listener check
        // skips the grandparent, which notifyParentRefresh has just told already, so it is not
        // notified twice.
        notifyParentRefresh();
        if (listener != null && listener != getParent().getParent()) {
            listener.onPaymentOptionsUpdated();
        }
    }

    /**
     * Starts watching a card add that is already under way. The controller is flagged as loading,
     * the card rows are swapped for the placeholder, and the add result is subscribed to.
     */
    public void onCardAddStarted()
    {
        PaymentController.getInstance().startCardLoad();

        showUpdatingCards();

        getAddingCardUpdates();

        // The placeholder was appended at the end of the layout, so scrolling to the bottom brings
        // it into view.
        scheduleScrollToBottom();
    }

    /**
     * Called when the screen resumes: refreshes the bonus value, marks the balance as loaded, and
     * rebuilds the list if a pending referral code has to be dropped.
     */
    public void onResumeRefresh() {
        updateBonusOption();

        refreshBalanceProgress();

        applyPendingReferralCode();
    }

    @Override
    protected void onAttachedToWindow() {
        // super runs first; userDataLoadComplete is then reset so that balance rows show a spinner
        // until refreshBalanceProgress runs.
        super.onAttachedToWindow();

        userDataLoadComplete = false;

        // Registered again on each attach, since detach removes the scroll listener.
        subscribeToScroll();

        subscribeToBalance();

        // startCardsLoading and subscribeToPaymentUpdates both return at once outside MAIN_SCREEN.
        startCardsLoading();

        subscribeToPaymentUpdates();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels every pending load before the rest of the teardown, so no result arrives for a
        // detached view.
        disposables.clear();

        dismissProgressDialog();

        // The snapshot is taken again here so the analytics count reflects the cards known at
        // detach.
        cards = getCards();

        AnalyticsManager.getInstance().trackCardsCount(cards.size());

        unsubscribeFromBalance();

        getViewTreeObserver().removeOnScrollChangedListener(scrollListener);

        // Scroll events that arrive after detach are no longer passed to the listener.
        setActive(false);

        super.onDetachedFromWindow();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setListener(PaymentOptionsListener listener) {
        this.listener = listener;
    }

    public void setUserDataLoadComplete(boolean userDataLoadComplete) {
        this.userDataLoadComplete = userDataLoadComplete;
    }

    /////////////////////////////
    //    Private methods      //
    /////////////////////////////

    private void initView()
    {
        // attachToRoot is true, so the inflated layout becomes the children of this view and
        // findViewById can reach its views.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_payment_options_list_view, this, true);

        titleView = findViewById(R.id.payments_view_title);
        optionsLayout = findViewById(R.id.payment_options_list_layout);
        scroller = findViewById(R.id.scroller);

        // Snapshot used later by isPaymentTypeChanged.
        currentPaymentType = PaymentController.getInstance().getPaymentOptions().getCurrentPaymentType();

        // Reported once each time a list view is constructed.
        AnalyticsManager.getInstance().trackOnboardingEnd();

        createProgressDialog();

        // Registered here and again in onAttachedToWindow; subscribeToScroll removes the listener
        // before adding it, so the two calls do not duplicate it.
        subscribeToScroll();
        setupOverScroll();
    }

    private void setupOverScroll() {
        // The over-scroll glow is enabled only on API levels above 30; on 30 and below it is
        // turned off.
        scroller.setOverScrollMode(Build.VERSION.SDK_INT > 30 ?
                View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
    }

    private void subscribeToScroll() {
        // Removing first makes the call idempotent: calling it twice still leaves exactly one
        // registration.
        scroller.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        scroller.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    private void onListScrolled() {
        // Direction 1 tests scrolling down and -1 tests scrolling up. At the bottom of a long list
        // the values are false and true; in the middle both are true.
        final boolean canScrollDown = scroller.canScrollVertically(1);
        final boolean canScrollUp = scroller.canScrollVertically(-1);

        if (listener != null && active) {
            // when the list cannot scroll at all, report it as scrollable down
            listener.onScrollPositionChanged(canScrollDown || canScrollUp ? canScrollDown : true, canScrollUp);
        }
    }

    /**
     * Drops a pending referral code once the client is in a state to take one. If the client has
     * no stored referral code and the facade still holds a non-empty pending code, the pending
     * code is cleared and the list rebuilt; with no current client nothing happens.
     */
    private void applyPendingReferralCode() {
        final ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClientInfo();
        if (currentClient == null) {
            return;
        }

        final String pendingCode = PromotionFacade.getInstance().getReferralCode();
        final String existingCode = currentClient.getRefCodeFromUsers();
        if ((existingCode == null || existingCode.isEmpty())
                && pendingCode != null && !pendingCode.isEmpty()) {
            PromotionFacade.getInstance().clearReferralCode();
            updateView();
        }
    }

    private void refreshBalanceProgress() {
        // The balance data is loaded, also when the rows are not built yet: rows built later show
        // the balance rather than its progress.
        userDataLoadComplete = true;
        // Only a visible row has its spinner turned off and its amount filled in; a hidden row
        // keeps its state until it is built again.
        if (entityBalanceView != null && entityBalanceView.getVisibility() == VISIBLE) {
            entityBalanceView.setProgress(false);
            updateEntityBalance();
        }
        if (individualBalanceView != null) {
            if (individualBalanceView.getVisibility() == VISIBLE) {
                individualBalanceView.setProgress(false);
                updateIndividualBalance();
            }
        }
    }

    /**
     * Returns true only when the controller reports a non-null type that differs from the one
     * captured in initView. A captured "card" against a current "cash" gives true; a null current
     * type gives false.
     */
    public boolean isPaymentTypeChanged()
    {
        String currentPaymentType = PaymentController.getInstance().getPaymentOptions().getCurrentPaymentType();

        if(currentPaymentType != null)
        {
            return !currentPaymentType.equals(this.currentPaymentType);
        }

        return false;
    }

    /**
     * Picks the first entry of getCards() after a card has been added. In ORDER_EDIT it is written
     * to the edit copy, otherwise to the global options. A current client must exist, and an empty
     * list changes nothing.
     */
    private void selectFirstCard()
    {
        List<CardForStorage> cardsStorage = getCards();

        if(cardsStorage != null && !cardsStorage.isEmpty())
        {
            CardForStorage card = cardsStorage.get(0);
            ClientInfo selectedClient = ClientInfoManager.getInstance().getCurrentClientInfo();

            if(card != null && selectedClient != null)
            {
                if (viewState == ReturnScreen.ORDER_EDIT) {
                    if (paymentOptionsForEdit != null) {
                        paymentOptionsForEdit.setUseCard(card.getCardId());
                    }
                } else {
                    PaymentController.getInstance().getPaymentOptions().setUseCard(card.getCardId());
                }

                // Runs even in ORDER_EDIT when paymentOptionsForEdit is null, so the rows are
                // still repainted.
                onPaymentOptionsChanged();
            }
        }
    }

    /**
     * The dialog can be dismissed by the user (it is cancelable) or by dismissProgressDialog;
     * either way the delayed card load is cancelled.
     */
    private void onProgressDismissed(DialogInterface dialog)
    {
        dismissProgressDialog();

        cancelCardsLoading();
    }

    /**
     * Stores the card and asks for confirmation; onCardDeleteConfirmed does the actual delete. The
     * context must be an AppCompatActivity, because of the cast.
     */
    private void onCardRemoveClick(final CardForStorage card, View v)
    {
        pendingDeleteCard = card;

        AppCompatActivity activity = (AppCompatActivity) getContext();

        // isSberPayCard() cards get their own confirmation text.
        int resourceId = pendingDeleteCard.isSberPayCard() ? R.string.dialog_sber_delete_msg : R.string.dialog_card_delete_msg;

        new ConfirmDialog.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_confirmation_title)
            .setMessage(resourceId)
            .setPositiveButton(R.string.app_yes, this::onCardDeleteConfirmed)
            .setNegativeButton(R.string.app_no, null)
            .setCancelable(true)
            .show(ConfirmDialog.AlertDialogBuilder.getDefaultStyle());
    }

    /**
     * Handles a failure of the delayed card load: the dialog is closed, the error logged and the
     * list rebuilt.
     */
    private void onPaymentError(Throwable error)
    {
        dismissProgressDialog();

        Logger2.getInstance().logException(error);

        updateView();

        // Must follow updateView, which recreates addCardView in the visible state; hiding it
        // earlier would affect only the discarded row.
        if (addCardView != null && addCardView.getVisibility() == VISIBLE) {
            addCardView.setVisibility(GONE);
        }
    }

    /**
     * Handles success of the delayed card load: the dialog is closed and the list rebuilt so it
     * shows the fresh cards.
     */
    private void onPaymentDone()
    {
        dismissProgressDialog();

        updateView();
    }

    /**
     * Sends a click to the edit-copy setters or to the global setters; a null type is ignored.
     */
    private void selectPaymentType(PaymentType paymentType, String cardId)
    {
        if (paymentType == null) {
            return;
        }

        if (isOrderEditMode()) {
            switch (paymentType) {
                case CASH:
                    // In order-edit mode GP has no case and falls to default, so it is ignored
                    // there; SBER gets its own setter.
                    selectOrderCash();
                    break;
                case CASHLESS:
                    selectOrderCashless();
                    break;
                case CARD:
                    setUseCardForOrderEdit(cardId);
                    break;
                case SBER:
                    setUseSberForOrderEdit(cardId);
                    break;
                case QR:
                    selectOrderQr();
                    break;
                default:
                    break;
            }
        } else {
            switch (paymentType) {
                case CASH:
                    selectCash();
                    break;
                case CASHLESS:
                    selectCashless();
                    break;
                case CARD:
                // Outside order editing, CARD and SBER both go through setUseCard.
                case SBER:
                    setUseCard(cardId);
                    break;
                case QR:
                    selectQr();
                    break;
                case GP:
                    selectGooglePay();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Besides selecting cash, marks cash as preferred in the controller.
     */
    private void selectCash()
    {
        PaymentController.getInstance().getPaymentOptions().setUseCash();
        PaymentController.getInstance().setCashPreferred(true);

        onPaymentOptionsChanged();

        // Only on the finish-order screen is the cash sum flagged as changed and the listener told
        // about the new type; this happens after onPaymentOptionsChanged has run.
        if (viewState == ReturnScreen.FINISH_ORDER_SCREEN) {
            PaymentController.getInstance().getPaymentOptions().setCashSumChanged();
            if (listener != null) {
                listener.onPaymentTypeChanged(PaymentType.CASH);
            }
        }
    }

    /**
     * Writes the card id into the global options. On the finish-order screen it also flags the
     * card sum as changed and reports CARD, even when the click came from a card with
     * isSberPayCard().
     */
    private void setUseCard(String cardId)
    {
        PaymentController.getInstance().getPaymentOptions().setUseCard(cardId);

        onPaymentOptionsChanged();

        if (viewState == ReturnScreen.FINISH_ORDER_SCREEN) {
            PaymentController.getInstance().getPaymentOptions().setCardSumChanged();
            if (listener != null) {
                listener.onPaymentTypeChanged(PaymentType.CARD);
            }
        }
    }

    /**
     * Without an auth token only a message is shown and the selection stays as it was.
     */
    private void selectGooglePay()
    {
        if (!AuthManager.getInstance().hasToken()) {
            showErrorMessage(R.string.auth_required);
        } else {
            PaymentController.getInstance().getPaymentOptions().setUseGooglePay();

            AnalyticsManager.getInstance().trackCustomEvent("on_gpay_select", new Bundle());
            AnalyticsManager.getInstance().trackGooglePaySelected();

            onPaymentOptionsChanged();

            if (viewState == ReturnScreen.FINISH_ORDER_SCREEN) {
                // GP is flagged through the card sum, the same flag setUseCard uses.
                PaymentController.getInstance().getPaymentOptions().setCardSumChanged();
                if (listener != null) {
                    listener.onPaymentTypeChanged(PaymentType.GP);
                }
            }
        }
    }

    /**
     * Starts registering a new card through the controller; the result is handled in
     * handleCardResult, the failure in onPaymentCardError.
     */
    private void payWithNewCard()
    {
        PaymentController paymentController = PaymentController.getInstance();

        String cardPhone = paymentController.getSelectedCardId();

        // The gate request starts with four empty fields; only the card phone may be filled in
        // below.
        CardForGate cardForGate = new CardForGate("", "", "", "");

        // A non-empty id from getSelectedCardId() is passed on as the card phone, and the
        // controller's selection is then cleared so it is used only once.
        if(cardPhone != null && !cardPhone.isEmpty())
        {
            cardForGate.setCardPhone(cardPhone);

            paymentController.setSelectedCard(null);
        }

        if(listener != null) {
            // The listener stays in the loading state until handleCardResult or onPaymentCardError
            // sets it back to false.
            listener.setLoadingState(true);
        }

        // The request runs on the io scheduler and its result is delivered on the main thread,
        // where the view can be updated.
        Disposable disposable = paymentController
            .createCommonCard(cardForGate)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(commonCard -> {
                    handleCardResult(paymentController, commonCard);
                },
                throwable -> {
                    onPaymentCardError(paymentController, throwable);
                });

        disposables.add(disposable);
    }

    /**
     * Picks the next step from the kind of card returned and the controller's modes. Every branch
     * ends with the listener's loading state set back to false.
     */
    private void handleCardResult(PaymentController paymentController, CommonCard commonCard) {
        String path;

        if (commonCard instanceof CardForGate) {
            CardForGate card = (CardForGate) commonCard;

            // Push mode: an authorization id means the request went through, so a wait dialog is
            // shown whose end listener re-enables the add rows; without one an error is shown and
            // the rows are re-enabled at once.
            if (paymentController.isPushMode()) {
                if (card.getAuthorizationId() != null) {
                    showSberWaitDialog(getEndListener());
                } else {
                    showErrorMessage(R.string.dialog_about_unable_to_cancel_order_title);
                    updateSberPayOption(true);
                    updateAddCardOption(true);
                }
                if (listener != null) {
                    listener.setLoadingState(false);
                }
                // Returns early so the branches below do not run in push mode; the loading state
                // was already cleared just above.
                return;
            } else if (paymentController.isPaymentBlocked() && !card.needToOpenSBOL()) {
                path = card.getAuthorizationPath();
                showCardAgreement(path);
            } else if (card.needToOpenSBOL()) {
                openAuthorizationPathIfNotEmpty(card.getAuthorizationPath());
            } else if (listener != null) {
                listener.onAuthorizationPath(card.getAuthorizationPath());
            }
        } else if (commonCard instanceof CardForStorage && paymentController.isPaymentBlocked()) {
            path = null;
            showCardAgreement(path);
        }
        if (listener != null) {
            listener.setLoadingState(false);
        }
    }

    /**
     * Push mode re-enables both add rows and shows an error. The loading state is always cleared,
     * and the error is logged last.
     */
    private void onPaymentCardError(PaymentController paymentController, Throwable error) {
        if (paymentController.isPushMode()) {
            updateSberPayOption(true);
            updateAddCardOption(true);
            showErrorMessage(R.string.dialog_about_unable_to_cancel_order_title);
        }

        if(listener != null) {
            listener.setLoadingState(false);
        }

        // For isStripeGateway() the flow goes on even after the error: the agreement dialog with
        // no path when blocked, otherwise a null path to the listener.
        if (paymentController.isStripeGateway()) {
            if (PaymentController.getInstance().isPaymentBlocked()) {
                showCardAgreement(null);
            } else if (listener != null) {
                listener.onAuthorizationPath(null);
            }
        }

        Logger2.getInstance().logException(error);
    }

    /**
     * Same pattern as selectCash, but it flags the cashless sum and reports CASHLESS; it does not
     * touch the cash-preferred flag.
     */
    private void selectCashless()
    {
        PaymentOptions paymentOptions = PaymentController.getInstance().getPaymentOptions();

        paymentOptions.setUseCashless();

        onPaymentOptionsChanged();

        if (viewState == ReturnScreen.FINISH_ORDER_SCREEN) {
            paymentOptions.setCashlessSumChanged();
            if (listener != null) {
                listener.onPaymentTypeChanged(PaymentType.CASHLESS);
            }
        }
    }

    /**
     * Used in the delayed card-load chain: the first load's result is ignored and a second load
     * with true is started. The returned completable finishes when that stream finishes, and its
     * items are discarded.
     */
    private static CompletableSource resolveOrderCards(PaymentController paymentController, List ignored)
    {
        return paymentController.loadCardsAsync(true).ignoreElements();
    }

    /**
     * Selects QR; on the finish-order screen it flags the cash sum, the same flag selectCash uses,
     * and reports QR.
     */
    private void selectQr()
    {
        PaymentController.getInstance().getPaymentOptions().setUseQR();

        onPaymentOptionsChanged();

        if (viewState == ReturnScreen.FINISH_ORDER_SCREEN) {
            PaymentController.getInstance().getPaymentOptions().setCashSumChanged();
            if (listener != null) {
                listener.onPaymentTypeChanged(PaymentType.QR);
            }
        }
    }

    private void scrollToBottom()
    {
        if(scroller != null)
        {
            scroller.fullScroll(View.FOCUS_DOWN);
        }
    }

    /**
     * Because && binds tighter than ||, the bold promo-used subtitle appears either when the
     * referral is active, unused and has a non-empty code title, or whenever promo is enabled.
     */
    private void updateReferralOption()
    {
        if(referralCodeView != null)
        {
            PromotionFacade promotionFacade = PromotionFacade.getInstance();

            String code = promotionFacade.getCodeTitle();

            if(promotionFacade.isReferralActive() && !promotionFacade.isReferralCodeUsed() && !TextUtils.isEmpty(code)
                || promotionFacade.isPromoEnabled())
            {
                referralCodeView.setSubtitle(R.string.link_to_payment_option_promo_used_subtitle_no_value);

                referralCodeView.setSubtitleTypeFaceBold(true);
            }
            else
            {
                referralCodeView.setSubtitle(R.string.menu_payment_item_subtitle);

                referralCodeView.setSubtitleTypeFaceBold(false);
            }
        }
    }

    /**
     * The first matching branch sets the title, upper-cased: the referral code when the referral
     * is active, otherwise the selected promo title when promo is enabled, otherwise the default
     * text.
     */
    private void updateReferralTitle()
    {
        if(referralCodeView != null)
        {
            PromotionFacade promotionFacade = PromotionFacade.getInstance();

            if(promotionFacade.isReferralActive())
            {
                referralCodeView.setTitle(promotionFacade.getReferralCode().toUpperCase());
            }
            else if(promotionFacade.isPromoEnabled())
            {
                referralCodeView.setTitle(promotionFacade.getSelectedCodeTitle().toUpperCase());
            }
            else if(promotionFacade.isReferralActive() && !promotionFacade.isReferralCodeUsed())
            {
                referralCodeView.setTitle(promotionFacade.getReferralCode().toUpperCase());
            }
            else
            {
                referralCodeView.setTitle(R.string.link_to_payment_option_promo_title);
            }
        }
    }

    /**
     * Skipped entirely when QR payment is disabled, since addQrOption then built no row.
     */
    private void updateQrOption()
    {
        if(!PaymentController.getInstance().isQrPaymentEnabled())
        {
            return;
        }

        if(qrView != null)
        {
            boolean isQrSelected = isPaymentTypeSelected(PaymentType.QR, null);

            // A selected row gets the full-colour icon, the active radio icon and alpha 1; an
            // unselected row gets tinted icons and alpha 0.35. The cash, card, balance and GP rows
            // repeat the same pattern.
            qrView.setIconAndLayout(isQrSelected
                ? BitmapUtils.getDrawable(R.drawable.ic_qr)
                : BitmapUtils.getTintedDrawable(R.drawable.ic_qr, R.color.icon_disabled_color), false, false);

            qrView.setActiveTitle(isQrSelected);

            qrView.setCheckIcon(isQrSelected
                ? BitmapUtils.getIconDrawable(R.drawable.icon_radio_button_active)
                : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));

            qrView.setAlpha(isQrSelected ? 1f : 0.35f);
        }
    }

    /**
     * Bonus values are shown only on the main screen and in order editing. The loading indicator
     * is stopped before updateBonusValue fills in or clears the value.
     */
    private void updateBonusOption()
    {
        if(bonusView != null && (viewState == ReturnScreen.MAIN_SCREEN || viewState == ReturnScreen.ORDER_EDIT))
        {
            bonusView.setValueLoading(false);

            updateBonusValue();
        }
    }

    private void onEntityCashlessClick(View v)
    {
        selectPaymentType(PaymentType.CASHLESS, null);
    }

    private void onIndividualCashlessClick(View v)
    {
        selectPaymentType(PaymentType.CASHLESS, null);
    }

    /**
     * selectedClient is the client captured when the row was built. Entity rows that need an
     * invoice ask for an entity refill; the others ask for an ordinary refill.
     */
    private void onEntityAddFundsClick(ClientInfo selectedClient, View v)
    {
        if (listener != null && selectedClient != null) {
            if (entityBalanceView.shouldRequestInvoice()) {
                listener.onEntityRefillRequested();
            } else {
                listener.onRefillRequested();
            }
        }
    }

    /**
     * The refill is requested only when the client may refill the balance by bank card; otherwise
     * the tap does nothing.
     */
    private void onIndividualAddFundsClick(ClientInfo selectedClient, View v)
    {
        if(listener != null && selectedClient != null && selectedClient.isCanRefillBalanceByBankCard())
        {
            listener.onRefillRequested();
        }
    }

    /**
     * Returns early when cash is not allowed; addCashOption then built no cash row in this pass.
     */
    private void updateCashOption()
    {
        if(!isCashPaymentAllowed())
        {
            return;
        }

        if(cashView != null)
        {
            boolean isCashSelected = isPaymentTypeSelected(PaymentType.CASH, null);

            cashView.setIconAndLayout(isCashSelected
                    ? BitmapUtils.getDrawable(R.drawable.ic_cash)
                    : BitmapUtils.getTintedDrawable(R.drawable.ic_cash, R.color.icon_disabled_color), true, false);

            cashView.setActiveTitle(isCashSelected);

            cashView.setCheckIcon(isCashSelected
                    ? BitmapUtils.getIconDrawable(R.drawable.icon_radio_button_active)
                    : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));

            cashView.setAlpha(isCashSelected ? 1f : 0.35f);
        }
    }

    private void updateIndividualBalance()
    {
        if(individualBalanceView != null)
        {
            ClientInfo client = getSelectedClientInfo();

            // Only individual clients are handled here; for any other client type the amount on
            // the row is left as it is.
            if(client != null && client.isIndividualClientType())
            {
                // Clients not allowed to view their balance get no amount at all.
                // isFormattedPriceEnabled() chooses between a bare price and a titled total.
                if (client.isTaxophoneCanViewBalance()) {
                    if (PaymentController.getInstance().isFormattedPriceEnabled()) {
                        String balance = PaymentController.getInstance().formatPrice(client.getCashlessValue());
                        individualBalanceView.setAmount(balance);
                    } else {
                        String balance = PaymentController.getInstance().formatTotal(client.getCashlessValue());
                        String title = getResources().getString(R.string.funds_filling_screen_amount_title);
                        individualBalanceView.setAmount(String.format(title, balance));
                    }
                } else {
                    individualBalanceView.setAmount(null);
                }
            }
        }
    }

    /**
     * Same steps as updateIndividualBalance, but for entity clients and entityBalanceView.
     */
    private void updateEntityBalance()
    {
        if(entityBalanceView != null)
        {
            ClientInfo client = getSelectedClientInfo();

            if(client != null && client.isEntityClientType())
            {
                if (client.isTaxophoneCanViewBalance()) {
                    if (PaymentController.getInstance().isFormattedPriceEnabled()) {
                        double cashlessValue = client.getCashlessValue();
                        String balance = PaymentController.getInstance().formatPrice(cashlessValue);

                        entityBalanceView.setAmount(balance);
                    }
                    else
                    {
                        String balance = PaymentController.getInstance().formatTotal(client.getCashlessValue());
                        String title = getResources().getString(R.string.funds_filling_screen_amount_title);

                        entityBalanceView.setAmount(String.format(title, balance));
                    }
                } else {
                    entityBalanceView.setAmount(null);
                }
            }
        }
    }

    /**
     * The analytics event is sent only when a listener exists to open the bonus screen.
     */
    private void onBonusClick()
    {
        if(listener != null)
        {
            listener.onBonusOpened();

            AnalyticsManager.getInstance().trackCustomEvent("on_bonus_opened", new Bundle());
        }
    }

    private void onQrClick(View v)
    {
        selectPaymentType(PaymentType.QR, null);
    }

    private void onCashClick(View v)
    {
        selectPaymentType(PaymentType.CASH, null);
    }

    /**
     * Cards with isSberPayCard() are routed as SBER, so in order-edit mode they go to
     * setUseSberForOrderEdit.
     */
    private void onCardClick(CardForStorage card, View v)
    {
        PaymentType paymentType = card.isSberPayCard() ? PaymentType.SBER : PaymentType.CARD;

        selectPaymentType(paymentType, card.getCardId());
    }

    private void onReferralCodeClick()
    {
        if(listener != null)
        {
            listener.onCodesOpened();

            AnalyticsManager.getInstance().trackCustomEvent("on_codes_opened", new Bundle());
        }
    }

    /**
     * Clears the controller's gpay-pending flag, so a plain card add is not taken for the flow
     * started by onSberPayClick.
     */
    private void onAddCardClick(PaymentController paymentController, View v)
    {
        PaymentController.getInstance().setGpayPending(false);

        int retries = paymentController.getPaymentRetries();

        // A retries value of 0 means no limit. With retries at 3 and 3 cards stored, the limit
        // message is shown and nothing is started.
        if(retries != 0 && paymentController.getCardsCount() >= retries)
        {
            showErrorMessage(R.string.activity_add_card_limit);
        }
        else
        {
            // Both add rows are disabled while the add runs; they are re-enabled by startAddCard
            // when there is no token, or by the result and error handlers.
            updateAddCardOption(false);
            updateSberPayOption(false);
            startAddCard();
        }
    }

    /**
     * Uses the same card limit check as onAddCardClick.
     */
    private void onSberPayClick(PaymentController paymentController, View v) {
        int retries = paymentController.getPaymentRetries();

        if (retries != 0 && paymentController.getCardsCount() >= retries) {
            showErrorMessage(R.string.activity_add_card_limit);
        } else {
            // Push mode opens a dialog first, the agreement dialog when payment is blocked and the
            // confirmation dialog otherwise. Its start listener runs startAddCard and its end
            // listener re-enables both rows.
            if (paymentController.isPushMode()) {
                updateSberPayOption(false);
                updateAddCardOption(false);

                if (paymentController.isPaymentBlocked())
                    showCardAgreementDialog(getStartListener(), getEndListener());
                else
                    showSberConfirmationDialog(getStartListener(), getEndListener());
            } else {
                // Outside push mode this is the plain add-card flow, with the gpay-pending flag
                // set to true before it starts.
                paymentController.setGpayPending(true);

                updateSberPayOption(false);
                updateAddCardOption(false);
                startAddCard();
            }
        }
    }

    private void onGooglePayClick(View v)
    {
        selectPaymentType(PaymentType.GP, null);
    }

    /**
     * The family-edit callback posts onFamilyEditConfirmed 100 ms later, while the add-family
     * analytics event is sent at once.
     */
    private void onFamilyAddClick(View v)
    {
        getFamilyEditClickListener().run();

        notifyAddFamilyAccount();
    }

    /**
     * Handles each emission of the controller's cards subject after an add. On success it
     * re-enables the add rows and picks the first card; on either result the list is then rebuilt.
     */
    private void onAddCardResult(boolean isCardAdded)
    {
        if(isCardAdded)
        {
            showErrorMessage(R.string.activity_add_card_success);

            updateAddCardOption(true);
            updateSberPayOption(true);

            AnalyticsManager.getInstance().trackCustomEvent("on_card_add", new Bundle());
            AnalyticsManager.getInstance().trackHistoryOpened();

            selectFirstCard();
        }

        // Also runs when no card was added; the rebuild recreates the add rows in their enabled
        // state.
        updateView();
    }

    private void onAddCardError(Throwable throwable)
    {
        // Replaces the updating placeholder with the current card rows before the error is shown.
        refreshCardList();

        showErrorMessage(R.string.activity_add_card_error);

        Logger2.getInstance().logException(throwable);

        updateAddCardOption(true);
        updateSberPayOption(true);
    }

    /**
     * Runs for every emission of the delete subject, whatever its value.
     */
    private void onDeleteCardSuccess()
    {
        updateView();

        showErrorMessage(R.string.activity_delete_card_success);
    }

    /**
     * The placeholder is replaced by the current card rows, so the list stays usable after a
     * failed delete.
     */
    private void onDeleteCardError(Throwable throwable)
    {
        refreshCardList();

        showErrorMessage(R.string.activity_delete_card_error);

        Logger2.getInstance().logException(throwable);
    }

    /**
     * Delay before the card load in startCardsLoading: 2000 ms inside FinishOrderActivity, 1000 ms
     * elsewhere.
     */
    private long getTimeOut() {
        return getContext() instanceof FinishOrderActivity ? 2000 : 1000;
    }

    private void createProgressDialog()
    {
        // Created only once per view and reused by showCardsProgress and dismissProgressDialog.
        if(progressDialog == null)
        {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getResources().getString(R.string.payment_option_cards_load_msg));
            progressDialog.setCancelable(true);
            // Any dismissal, including dismissProgressDialog after a finished load, goes through
            // onProgressDismissed and so through cancelCardsLoading.
            progressDialog.setOnDismissListener(dialog -> onProgressDismissed(dialog));
        }
    }

    /**
     * Without an auth token the add rows are re-enabled at once, because no request will run that
     * could re-enable them later.
     */
    private void startAddCard() {
        if (!AuthManager.getInstance().hasToken()) {
            showErrorMessage(R.string.auth_required);

            updateAddCardOption(true);
            updateSberPayOption(true);
        } else {
            payWithNewCard();
        }
    }

    private void showCardsProgress()
    {
        // The isShowing check keeps a second show() call from stacking on a dialog that is already
        // visible.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void showUpdatingCards()
    {
        // Takes out the old card rows and any earlier placeholder first, so at most one
        // placeholder is present.
        removeCardViews();

        // The placeholder is appended at the end of optionsLayout. It is not put in cardViews;
        // updatingCardView tracks it so removeCardViews can remove it.
        updatingCardView = new PaymentOptionsItemView(getContext());
        updatingCardView.setIconAndLayout(BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.icon_disabled_color), false, false);
        updatingCardView.setTitle(R.string.select_payment_options_updating_cards);
        updatingCardView.setActiveTitle(false);
        updatingCardView.setCardProgress(true);
        updatingCardView.setRemoveCardImageVisibility(false);

        optionsLayout.addView(updatingCardView);
    }

    private void dismissProgressDialog()
    {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Disposes the delayed card-load chain and clears the field; a chain that is already disposed
     * is left alone.
     */
    private void cancelCardsLoading()
    {
        if(cardsSubscription != null && !cardsSubscription.isDisposed())
        {
            cardsSubscription.dispose();

            cardsSubscription = null;
        }
    }

    /**
     * Removes the placeholder and every card row from the layout, then empties cardViews so later
     * index pairing starts from nothing.
     */
    private void removeCardViews()
    {
        optionsLayout.removeView(updatingCardView);

        for (View v : cardViews) {
            optionsLayout.removeView(v);
        }

        cardViews.clear();
    }

    /**
     * Main screen only. The bonus is reset, the current client's promo codes are loaded, and the
     * list is rebuilt on the main thread when they arrive; errors are logged.
     */
    private void subscribeToPaymentUpdates()
    {
        if(viewState != ReturnScreen.MAIN_SCREEN) {
            return;
        }

        PromotionFacade.getInstance().resetBonus();

        final Completable updatesObservable = loadSelectedBalance()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());

        Action doOnBalanceUpdated = this::updateView;

        Disposable updatesSubscription = updatesObservable.subscribe(doOnBalanceUpdated, Logger2.getInstance()::logException);

        disposables.add(updatesSubscription);
    }

    @NonNull
    private Completable loadSelectedBalance()
    {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClientInfo();

        if(clientInfo != null)
        {
            return PromotionFacade.getInstance().loadPromoCodes(clientInfo.getId()).ignoreElement();
        }
        else
        {
            return Completable.complete();
        }
    }

    /**
     * Main screen only. Nothing is loaded when isSberPayReady() is set, when balance is disabled,
     * or when there is no auth token.
     */
    private void startCardsLoading()
    {
        if (viewState != ReturnScreen.MAIN_SCREEN) {
            return;
        }

        PaymentController paymentController = PaymentController.getInstance();

        if(paymentController.isSberPayReady() || !paymentController.isBalanceEnabled() || !AuthManager.getInstance().hasToken())
        {
            return;
        }

        // The blocking progress dialog is shown only when there is no active order or the user
        // owns it.
        if (isOrderOwner()) {
            showCardsProgress();
        }

        final long TIME_OUT = getTimeOut();

        // Waits the timeout, loads cards with false, then starts a second load with true through
        // resolveOrderCards. Success goes to onPaymentDone and failure to onPaymentError, both on
        // the main thread.
        final Completable cardsUpdatesObservable = Completable
            .timer(TIME_OUT, TimeUnit.MILLISECONDS)
            .andThen(paymentController.loadCardsSingle(false))
                .flatMapCompletable(result -> resolveOrderCards(paymentController, result))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());

        Action doOnCardsUpdated = this::onPaymentDone;

        cardsSubscription = cardsUpdatesObservable.subscribe(doOnCardsUpdated, throwable -> {
            onPaymentError(throwable);
        });

        disposables.add(cardsSubscription);
    }

    /**
     * With no active order the user counts as the owner; otherwise the order's own flag decides.
     */
    private boolean isOrderOwner() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        if (activeOrder == null) {
            return true;
        } else {
            return activeOrder.isOrderOwner();
        }
    }

    /**
     * Each emission of the controller's delete subject is treated as a success, whatever its
     * value; an error goes to onDeleteCardError.
     */
    private void getDeletingCardUpdates()
    {
        PaymentController paymentController = PaymentController.getInstance();

        Disposable subscription = paymentController.getDeleteSubject()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(o -> onCardDeleted(o), e -> onDeleteCardError(e));

        disposables.add(subscription);
    }

    /**
     * Each emission from the balance subject re-enables both add rows, whatever its value. The
     * subscription lasts until unsubscribeFromBalance runs on detach.
     */
    private void subscribeToBalance() {
        PaymentController paymentController = PaymentController.getInstance();

        balanceSubscription = paymentController.getBalanceSubject()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(o -> resetAddOptions(o), e -> logError(e));
    }

    private void unsubscribeFromBalance() {
        if (balanceSubscription != null) {
            balanceSubscription.dispose();

            balanceSubscription = null;
        }
    }

    private static void logError(Throwable e) {
        Logger2.getInstance().logException(e);
    }

    private void onCardDeleted(Boolean result)
    {
        onDeleteCardSuccess();
    }

    /**
     * Subscribes only while attached and when the controller has a subject. The raw Observable is
     * why the item is cast to Boolean and the error to Throwable.
     */
    private void getAddingCardUpdates() {
        PaymentController paymentController = PaymentController.getInstance();

        Observable cardsSubject = paymentController.getCardsSubject();

        if (isAttachedToWindow() && cardsSubject != null) {
            Disposable subscription = cardsSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    o -> onAddCardResult((Boolean) o),
                    e -> onAddCardError((Throwable) e)
                );

            disposables.add(subscription);
        }
    }

    private void addCashOption()
    {
        // A family account, tested with false, gets no cash row; the null field makes
        // updateCashOption skip it.
        if(isFamilyAccountForSelectedClient(false))
        {
            cashView = null;

            return;
        }

        // When cash is not allowed, no row is built and cashView is not reset.
        if(isCashPaymentAllowed())
        {
            cashView = new PaymentOptionsItemView(getContext());
            cashView.setTitle(R.string.statistics_cash_text);
            cashView.setClickListener(v -> onCashClick(v));

            optionsLayout.addView(cashView);

            cashView.setRemoveCardImageVisibility(false);
        }
    }

    /**
     * With QR disabled the field is nulled, so updateQrOption has nothing to paint.
     */
    private void addQrOption()
    {
        if(!PaymentController.getInstance().isQrPaymentEnabled())
        {
            qrView = null;

            return;
        }

        qrView = new PaymentOptionsItemView(getContext());
        qrView.setTitle(R.string.select_payment_options_qr);
        qrView.setClickListener(v -> onQrClick(v));

        optionsLayout.addView(qrView);

        qrView.setRemoveCardImageVisibility(false);
    }

    private void addEntityBalanceOption()
    {
        // The entity row is created and added for every client type; updateBalanceOptions later
        // hides it unless the client is an entity.
        entityBalanceView = new CashlessIndividualItemView(getContext());

        ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();
        ClientInfo client = getSelectedClientInfo();

        entityBalanceView.setTitle(R.string.activity_balance_item_client_type_entity);

        // The client name is set as the subtitle only after client info has loaded; before that
        // only the title shows.
        if(clientInfoManager.isClientInfoLoaded() && client != null)
        {
            entityBalanceView.setSubTitle(client.getName());
        }

        // Both listeners capture the client found at build time, so a tap acts on that client even
        // if the selection changes before the next rebuild.
        entityBalanceView.setAddFundsClickListener(v -> onEntityAddFundsClick(client, v));
        entityBalanceView.setClickListener(v -> onEntityCashlessClick(v));

        optionsLayout.addView(entityBalanceView);

        final String cashLessComment = getCashLessComment();

        // The limit comment is shown only when it is non-empty and the client may view its
        // balance; otherwise it is cleared.
        if(!cashLessComment.isEmpty() && client != null && client.isTaxophoneCanViewBalance())
        {
            entityBalanceView.setComment(cashLessComment);
        }
        else
        {
            entityBalanceView.setComment(null);
        }

        // The family-edit control appears only on the main screen, and only when
        // isFamilyEditAllowed() passes.
        boolean visible = isFamilyEditAllowed() && viewState == ReturnScreen.MAIN_SCREEN;

        entityBalanceView.setFamilyEditVisible(visible, getFamilyEditClickListener());
    }

    private void addIndividualBalanceOption()
    {
        individualBalanceView = new CashlessIndividualItemView(getContext());

        ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();
        ClientInfo client = getSelectedClientInfo();

        if(clientInfoManager.isClientInfoLoaded() && client != null)
        {
            // Clients with employees, and family accounts of simple users, get the family title
            // instead of the individual one.
            if (client.hasEmployees() || client.isFamilyAccountForSimpleUser()) {
                individualBalanceView.setTitle(R.string.nav_item_favorites_family_msg);
            } else {
                individualBalanceView.setTitle(R.string.activity_balance_item_client_type_individual);
            }
            individualBalanceView.setSubTitle(client.getName());
        }

        individualBalanceView.setClickListener(v -> onIndividualCashlessClick(v));
        individualBalanceView.setAddFundsClickListener(v -> onIndividualAddFundsClick(client, v));

        optionsLayout.addView(individualBalanceView);

        final String cashLessComment = getCashLessComment();

        if(!cashLessComment.isEmpty() && client != null && client.isTaxophoneCanViewBalance())
        {
            individualBalanceView.setComment(cashLessComment);
        }
        else
        {
            individualBalanceView.setComment(null);
        }

        // The amounts are filled in once the balance is loaded, and at once on the finish-order
        // screen, because the balance is not reloaded there.
        if(viewState == ReturnScreen.FINISH_ORDER_SCREEN || userDataLoadComplete)
        {
            // Both rows are filled here, so this method must run after addEntityBalanceOption, as
            // updateView orders it.
            updateIndividualBalance();
            updateEntityBalance();
        }

        boolean visible = isFamilyEditAllowed() && viewState == ReturnScreen.MAIN_SCREEN;

        individualBalanceView.setFamilyEditVisible(visible, getFamilyEditClickListener());
    }

    /**
     * Builds up to two lines for a balance row: an "available" line and a minimum-limit line. With
     * no selected client it returns an empty string, which makes both callers clear the comment.
     */
    private String getCashLessComment()
    {
        ClientInfo client = getSelectedClientInfo();

        if(client == null)
        {
            return "";
        }

        // Lines are added only when their condition holds, so the result can be empty even with a
        // client.
        StringBuilder builder = new StringBuilder();

        PaymentController paymentController = PaymentController.getInstance();

        String availableText = paymentController.getCashlessAvailableText();

        // The "available" line is added only when the controller supplies text and the client uses
        // the minimum limit. If isFormattedPriceEnabled() is set, the amount is reformatted from the
        // numeric value and the controller's text is ignored.
        if(!TextUtils.isEmpty(availableText) && client.useCashlessMinLimit())
        {
            String line;

            if (PaymentController.getInstance().isFormattedPriceEnabled()) {
                String price = paymentController.formatPrice(paymentController.getCashlessAvailable());
                line = getContext().getString(R.string.activity_balance_cashless_available, price);
            } else {
                line = getContext().getString(R.string.activity_balance_cashless_available, availableText);
            }

            builder.append(line);
        }

        // The second line is added only for clients flagged to use the remaining cashless amount.
        if(client.useCashlessLeft())
        {
            // The controller's format string receives the client's remaining cashless amount as a
            // Double. Under isFormattedPriceEnabled() this formatted text only gates the line, and the
            // line shows the minimum limit instead.
            String leftText = String.format(paymentController.getCashlessLeftFormat(), Double.valueOf(client.getCashlessLeft()));

            if(!TextUtils.isEmpty(leftText))
            {
                // The newline separates this line from the "available" line above.
                builder.append("\n");

                String line;

                if (PaymentController.getInstance().isFormattedPriceEnabled()) {
                    String price = PaymentController.getInstance().formatPrice(PaymentController.getInstance().getCashlessMinLimit());
                    line = getContext().getString(R.string.activity_balance_cashless_min_limit, price);
                } else {
                    line = getContext().getString(R.string.activity_balance_cashless_min_limit, leftText);
                }

                builder.append(line);
            }
        }

        return builder.toString();
    }

    /**
     * Family accounts, tested with true, get no GP row, and the null field makes
     * updateGooglePayOption skip it.
     */
    private void addGooglePayOption() {
        if(isFamilyAccountForSelectedClient(true)) {
            googlePayView = null;
            return;
        }

        // In order editing no GP row is built, which matches selectPaymentType having no GP case
        // in that mode.
        if (isOrderEditMode()) {
            return;
        }

        if(isGooglePayAvailable()) {
            googlePayView = new PaymentOptionsItemView(getContext());
            googlePayView.setTitle("Google Pay");
            googlePayView.setRemoveCardImageVisibility(false);
            googlePayView.setClickListener(v -> onGooglePayClick(v));

            optionsLayout.addView(googlePayView);

            // The title starts active when the global options already use GP; updateAllOptions
            // then paints the full selected state.
            boolean isOptionsGooglePay = PaymentController.getInstance().getPaymentOptions().useGooglePay();
            googlePayView.setActiveTitle(isOptionsGooglePay);
        }
    }

    private void addFamilyOption()
    {
        // The add-family row is shown only on the main screen, when isFamilyOptionVisible() passes
        // and shouldHideAddCard() is false.
        if (viewState == ReturnScreen.MAIN_SCREEN && isFamilyOptionVisible() && !shouldHideAddCard())
        {
            familyView = new PaymentOptionsItemView(getContext());
            updateFamilyOption(true);
            familyView.setClickListener(v -> onFamilyAddClick(v));
            familyView.setRemoveCardImageVisibility(false);
            familyView.setRippleBackground();

            optionsLayout.addView(familyView);
        }
    }

    private void addReferralOption()
    {
        // Order editing never shows the referral row.
        if (isOrderEditMode()) {
            return;
        }
        final ClientInfo selectedClientInfo = getSelectedClientInfo();
        // The row needs promo enabled, the main screen, a selected client, and a client that is
        // not a simple user's family account.
        if(PromotionFacade.getInstance().isPromoEnabled() && viewState == ReturnScreen.MAIN_SCREEN
            && selectedClientInfo != null && !selectedClientInfo.isFamilyAccountForSimpleUser())
        {
            referralCodeView = new LinkToPaymentOptionView(getContext());

            updateReferralTitle();

            updateReferralOption();

            referralCodeView.setVisibility(VISIBLE);
            referralCodeView.setIcon(BitmapUtils.getTintedDrawable(R.drawable.icon_referral_code, R.color.accent));
            referralCodeView.setIconPadding(R.dimen.smallest_margin);
            referralCodeView.setLinkIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_attrs_more, R.color.accent));
            referralCodeView.setClickListener(this::onReferralCodeClick);

            optionsLayout.addView(referralCodeView);

            // Layout params exist only once the view is in the layout, which is why this follows
            // addView; the extra bottom margin is added only when bonus is disabled.
            if (!PaymentController.getInstance().isBonusEnabled()) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) referralCodeView.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.bottomMargin = (int) PaymentOptionsListView.this.getResources().getDimension(R.dimen.small_margin);
                    referralCodeView.setLayoutParams(layoutParams);
                    requestLayout();
                }
            }
        }
    }

    private void addSberPayOption() {
        // Family accounts, tested with false, get no sberPayView row; the null field makes
        // updateSberPayOption return at once.
        if(isFamilyAccountForSelectedClient(false))
        {
            sberPayView = null;

            return;
        }

        PaymentController paymentController = PaymentController.getInstance();

        // The row also needs the Sber flags to be neither disabled nor hidden, and
        // canPayWithSber() and isSberPayAvailable() from the base class to pass.
        if (paymentController.isSberPayDisabled() || paymentController.isSberPayHidden() || !canPayWithSber() || !isSberPayAvailable())
            return;

        sberPayView = new PaymentOptionsItemView(getContext());
        updateSberPayOption(true);
        sberPayView.setClickListener(v -> onSberPayClick(paymentController, v));
        sberPayView.setRemoveCardImageVisibility(false);
        sberPayView.setRippleBackground();

        optionsLayout.addView(sberPayView);
    }

    /**
     * The add-card row is built only when canPayWithSber() passes; otherwise addCardView keeps its
     * old value.
     */
    private void addAddCardOption()
    {
        PaymentController paymentController = PaymentController.getInstance();

        if(canPayWithSber())
        {
            addCardView = new PaymentOptionsItemView(getContext());
            updateAddCardOption(true);
            addCardView.setClickListener(v -> onAddCardClick(paymentController, v));
            addCardView.setRemoveCardImageVisibility(false);
            addCardView.setRippleBackground();

            optionsLayout.addView(addCardView);
        }
    }

    /**
     * Chooses whether the bonus row appears and sets its subtitle and spacing. In ORDER_EDIT it
     * reads the edit copy, elsewhere the global options.
     */
    private void addBonusOption()
    {
        ClientInfo clientInfo = getSelectedClientInfo();
        PaymentController paymentController = PaymentController.getInstance();
        PaymentOptions paymentOptions = null;

        if (viewState == ReturnScreen.ORDER_EDIT) {
            paymentOptions = getPaymentOptions();
        } else {
            paymentOptions = paymentController.getPaymentOptions();
        }

        // A simple user's family account that may not use bonus gets no row, and neither does
        // order editing with a bonus value of 0 or less.
        if (clientInfo != null && clientInfo.isFamilyAccountForSimpleUser() && !clientInfo.isFamilyAccountUseBonus()) {
            bonusView = null;
            return;
        }

        if (clientInfo != null) {
            if (viewState == ReturnScreen.ORDER_EDIT && clientInfo.getBonusValue() <= 0) {
                bonusView = null;
                return;
            }
        }

        // Stops unless a client exists and one of these holds: the bonus is always shown; bonus is
        // enabled on the main or edit screen; or, on the finish-order screen, bonus, finish bonus
        // and finish-bonus-allowed are all on.
        if(clientInfo == null ||
            ((!paymentController.isBonusEnabled() || viewState != ReturnScreen.MAIN_SCREEN && viewState != ReturnScreen.ORDER_EDIT)
            && (!paymentController.isBonusEnabled() || viewState != ReturnScreen.FINISH_ORDER_SCREEN || !paymentController.isFinishBonusEnabled() || !paymentController.isFinishBonusAllowed())
            && !paymentController.isBonusAlwaysShown())) {
            return;
        }

        bonusView = new LinkToPaymentOptionView(getContext());
        bonusView.setTitle(R.string.select_payment_options_bonus);
        bonusView.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
        bonusView.setVisibility(VISIBLE);
        bonusView.setIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_bonus, R.color.accent));
        bonusView.setIconPadding(R.dimen.smallest_margin);
        bonusView.setLinkIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_attrs_more, R.color.accent));
        // In effect the row reads as used when useBonus() is set or the whole-number part of the
        // bonus sum is above 0. A sum of 0.5 with useBonus() false keeps the unused subtitle.
        if (paymentOptions != null && (paymentOptions.useBonus() || paymentOptions.getBonusSum() > 0.0) && ((int) paymentOptions.getBonusSum() > 0 || paymentOptions.useBonus())) {
            bonusView.setSubtitle(R.string.link_to_payment_option_bonus_used_subtitle);
            bonusView.setSubtitleTypeFaceBold(true);
        } else {
            bonusView.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
            bonusView.setSubtitleTypeFaceBold(false);
        }

        bonusView.setClickListener(this::onBonusClick);

        optionsLayout.addView(bonusView);

        // Params exist only after addView. A top margin is added when the referral row is shown
        // above, that is, promo enabled on the main screen.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bonusView.getLayoutParams();

        if (layoutParams != null) {
            layoutParams.bottomMargin = (int) PaymentOptionsListView.this.getResources().getDimension(R.dimen.small_margin);
            if (PromotionFacade.getInstance().isPromoEnabled() && viewState == ReturnScreen.MAIN_SCREEN) {
                layoutParams.topMargin = (int) PaymentOptionsListView.this.getResources().getDimension(R.dimen.small_margin);
            }
            bonusView.setLayoutParams(layoutParams);
            requestLayout();
        }
    }

    /**
     * Builds one stored-card row and appends it to both cardViews and optionsLayout, keeping the
     * two in the same order as cards.
     */
    private void addCardOption(final CardForStorage card) {
        PaymentOptionsItemView paymentOptionsItemView = new PaymentOptionsItemView(getContext());
        paymentOptionsItemView.setClickListener(v -> onCardClick(card, v));

        // The remove control is offered only outside order editing and when the client is not a
        // family account tested with false.
        boolean isFamilyVisibleForSimpleUser = isFamilyAccountForSelectedClient(false);
        boolean isVisible = !isFamilyVisibleForSimpleUser;

        if (viewState == ReturnScreen.ORDER_EDIT) {
            isVisible = false;
        }
        if (isVisible) {
            paymentOptionsItemView.setRemoveCardClickListener(v -> onCardRemoveClick(card, v));
        }

        paymentOptionsItemView.setTitle(card.getNumber());

        String commission = PaymentController.getInstance().getCardCommission();
        // The commission comment is skipped when the commission is empty or the exact string "0";
        // a value such as "0.0" is still shown.
        if ((!TextUtils.isEmpty(commission) && !commission.equals("0")))
            paymentOptionsItemView.setComment(getContext().getString(R.string.select_payment_options_card_commission, commission));

        paymentOptionsItemView.setRemoveCardImageVisibility(isVisible);

        cardViews.add(paymentOptionsItemView);

        optionsLayout.addView(paymentOptionsItemView);
    }

    /**
     * Spinners are turned on only before the balance has loaded, only for clients who may view it,
     * and only on the main or edit screens.
     */
    private void showBalanceProgress() {
        final ClientInfo client = getSelectedClientInfo();

        if (!userDataLoadComplete && client != null && client.isTaxophoneCanViewBalance()
            && (viewState == ReturnScreen.MAIN_SCREEN || viewState == ReturnScreen.ORDER_EDIT)) {
            if (entityBalanceView != null && entityBalanceView.getVisibility() == VISIBLE) {
                entityBalanceView.setProgress(true);
            }
            if (individualBalanceView != null && individualBalanceView.getVisibility() == VISIBLE) {
                individualBalanceView.setProgress(true);
            }
        }
    }

    /**
     * Looks two levels up; when the grandparent is a PaymentOptionsMenuView it is told directly,
     * and updateView then skips the listener if it is that same object.
     */
    private void notifyParentRefresh() {
        ViewParent parent = getParent().getParent();
        if (parent instanceof PaymentOptionsMenuView) {
            ((PaymentOptionsMenuView) parent).onPaymentOptionsUpdated();
        }
    }

    /**
     * The context must be a FragmentActivity. The dialog cannot be cancelled by touch or back; its
     * listener handles closing.
     */
    private void showCardAgreement(String url)
    {
        CardAgreementDialog dialog = new CardAgreementDialog();
        dialog.setAuthorizationPath(url);
        dialog.setCancelable(false);
        dialog.setListener(getCardAgreementDialogListener());

        FragmentActivity activity = (FragmentActivity) getContext();

        dialog.showDialog(activity.getSupportFragmentManager(), "CARD_AGREEMENT_DIALOG_TAG");
    }

    @NonNull
    private CardAgreementDialog.Listener getCardAgreementDialogListener()
    {
        // Cancel and dismiss both re-enable the add rows, messages are shown as toasts through
        // showErrorMessage, and agreement hands the URL to the listener.
        return new CardAgreementDialog.Listener()
        {
            @Override
            public void onCancel()
            {
                updateAddCardOption(true);
                updateSberPayOption(true);
            }

            @Override
            public void onMessage(int resourceId)
            {
                showErrorMessage(resourceId);
            }

            @Override
            public void onAgreed(String url)
            {
                if(listener != null)
                {
                    listener.onAuthorizationPath(url);
                }
            }

            @Override
            public void onDismiss()
            {
                updateAddCardOption(true);
                updateSberPayOption(true);
            }
        };
    }

    /**
     * Card rows are handled only when balance is enabled and cash is not denied for the order.
     */
    private void checkCardUpdates()
    {
        PaymentController paymentController = PaymentController.getInstance();

        if(paymentController.isBalanceEnabled() && !paymentController.isCashDeniedForOrder())
        {
            // An add in progress shows the placeholder and waits for its result; a delete in
            // progress does the same with the delete subject; otherwise the card rows are rebuilt
            // now.
            if(paymentController.isLoadingCards())
            {
                showUpdatingCards();
                getAddingCardUpdates();
            }
            else if (paymentController.isCardDeleting())
            {
                showUpdatingCards();
                getDeletingCardUpdates();
            }
            else
            {
                refreshCardList();
            }
        }
    }

    /**
     * The scroll is posted with a 500 ms delay rather than run at once, so it acts on the list
     * after the placeholder just added.
     */
    private void scheduleScrollToBottom() {
        if (scroller != null) {
            scroller.postDelayed(this::scrollToBottom, 500);
        }
    }

    private void refreshCardList() {
        // Returns at once when a refresh is already running, so a nested call cannot rebuild the
        // rows halfway through.
        if (cardsRefreshing) {
            return;
        }

        cardsRefreshing = true;

        cards = getCards();

        removeCardViews();

        for (CardForStorage card : cards) {
            addCardOption(card);
        }

        // Only this method paints the selected state of card rows; addCardOption leaves each row
        // unstyled.
        updateCardOptions();

        cardsRefreshing = false;
    }

    /**
     * Pairs cards.get(i) with cardViews.get(i), so it expects one row for each card in the same
     * order, as refreshCardList builds them. When either list is empty nothing is painted.
     */
    private void updateCardOptions()
    {
        if(cards.size() == 0 || cardViews.size() == 0)
        {
            return;
        }

        for(int i = 0; i < cards.size(); i++)
        {
            CardForStorage card = cards.get(i);

            PaymentOptionsItemView cardOption = cardViews.get(i);

            updateCardOption(card, cardOption);
        }
    }

    private void updateCardOption(CardForStorage card, PaymentOptionsItemView cardView) {
        // Selection is always tested as CARD, including for cards with isSberPayCard().
        boolean isCardSelected = isPaymentTypeSelected(PaymentType.CARD, card.getCardId());

        //Иконка оплата картой
        if (card.isBrandVisa()) {
            Drawable drawable = isCardSelected ?
                getResources().getDrawable(R.drawable.ic_visa)
                : BitmapUtils.getTintedDrawable(R.drawable.ic_visa, R.color.icon_disabled_color);
            // The brand icons use true for the second layout argument, while the generic bank-card
            // icon below uses false.
            cardView.setIconAndLayout(drawable, true, false);
        } else if (card.isBrandMasterCard()) {
            Drawable drawable = isCardSelected ?
                getResources().getDrawable(R.drawable.ic_mastercard)
                : BitmapUtils.getTintedDrawable(R.drawable.ic_mastercard, R.color.icon_disabled_color);
            cardView.setIconAndLayout(drawable, true, false);
        } else if (card.isSberPayCard()) {
            Drawable drawable = isCardSelected ?
                getResources().getDrawable(R.drawable.ic_sberpay_logo_04)
                : BitmapUtils.getTintedDrawable(R.drawable.ic_sberpay_logo_04, R.color.icon_disabled_color);
            cardView.setIconAndLayout(drawable, true, false);
        } else {
            Drawable icon = isCardSelected ? BitmapUtils.getDrawable(R.drawable.ic_bank_card) :
                BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.icon_disabled_color);
            cardView.setIconAndLayout(icon, false, false);
        }

        cardView.setActiveTitle(isCardSelected);

        cardView.setCheckIcon(isCardSelected
            ? BitmapUtils.getIconDrawable(R.drawable.icon_radio_button_active)
            : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));

        cardView.setAlpha(isCardSelected ? 1f : 0.35f);
    }

    /**
     * A simple user's family account sees the gate owner's cards only when it may use a bank card,
     * and otherwise an empty list. Other clients get the controller's storage; with no client the
     * list is empty.
     */
    private List<CardForStorage> getCards() {
        ClientInfo selectedClient = getSelectedClientInfo();
        List<CardForStorage> cards = null;
        if (selectedClient != null) {
            if (selectedClient.isFamilyAccountForSimpleUser()) {
                if (selectedClient.isFamilyAccountUseBankCard()) {
                    String ownerId = selectedClient.getPaymentGateOwnerId();
                    cards = PaymentController.getInstance().getCardsForOwner(ownerId);
                } else {
                    cards = new ArrayList<>();
                }
            } else {
                cards = PaymentController.getInstance().getCardsStorage();
            }
        } else {
            cards = new ArrayList<>();
        }

        return cards;
    }

    private void updateTitleVisibility() {
        // The title is shown only in order editing; on every other screen it is cleared and
        // hidden.
        if (viewState == ReturnScreen.ORDER_EDIT) {
            titleView.setText(R.string.nav_item_payments_methods);
            titleView.setVisibility(VISIBLE);
        } else {
            titleView.setText(null);
            titleView.setVisibility(GONE);
        }
    }

    /**
     * Repaints the balance, cash, QR and GP rows; card rows are painted separately by
     * updateCardOptions.
     */
    private void updateAllOptions()
    {
        updateBalanceOptions();

        updateCashOption();

        updateQrOption();

        updateGooglePayOption();
    }

    /**
     * Entity clients and clients that are not family super users never see the add-family row.
     * Otherwise it is shown when the current client or the owner client is a family super user
     * without employees.
     */
    private boolean isFamilyOptionVisible() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClientInfo();

        if (clientInfo != null) {
            if (clientInfo.isEntityClientType() || !clientInfo.isFamilyAccountForSuperUser()) {
               return false;
            }
        }

        ClientInfo parentClient = ClientInfoManager.getInstance().getOwnerClientInfo();

        return (clientInfo != null &&  clientInfo.isFamilyAccountForSuperUser() && !clientInfo.hasEmployees())
            || (parentClient != null && parentClient.isFamilyAccountForSuperUser() && !parentClient.hasEmployees());
    }

    private void updateBalanceOptions()
    {
        // At most one balance row stays visible. Entity clients show the entity row when the
        // controller allows it, individual clients show theirs when isCashlessAccountUsable
        // passes, and any other type hides both.
        if(isEntityClient())
        {
            individualBalanceView.setVisibility(GONE);
            individualBalanceView.setClickable(false);

            PaymentController paymentController = PaymentController.getInstance();

            boolean isCashlessSelected = isPaymentTypeSelected(PaymentType.CASHLESS, null);

            entityBalanceView.setVisibility(!paymentController.isEntityBalanceVisible() ? GONE : VISIBLE);

            entityBalanceView.setIcon(isCashlessSelected
                ? BitmapUtils.getDrawable(R.drawable.ic_acc_business_large)
                : BitmapUtils.getTintedDrawable(R.drawable.ic_acc_business_large, R.color.icon_disabled_color));

            entityBalanceView.setActiveTitle(isCashlessSelected);

            entityBalanceView.setCheckIcon(isCashlessSelected
                ? BitmapUtils.getIconDrawable(R.drawable.icon_radio_button_active)
                : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));

            entityBalanceView.setAlpha(isCashlessSelected ? 1f : 0.35f);
        }
        else if(isIndividualClient())
        {
            entityBalanceView.setVisibility(GONE);
            entityBalanceView.setClickable(false);

            ClientInfo client = getSelectedClientInfo();

            boolean isIndividualBalanceVisible = isCashlessAccountUsable(client);

            boolean isCashlessSelected = isPaymentTypeSelected(PaymentType.CASHLESS, null);

            individualBalanceView.setVisibility(!isIndividualBalanceVisible ? GONE : VISIBLE);

            individualBalanceView.setIcon(isCashlessSelected
                ? BitmapUtils.getDrawable(R.drawable.ic_individual)
                : BitmapUtils.getTintedDrawable(R.drawable.ic_individual, R.color.icon_disabled_color));

            individualBalanceView.setActiveTitle(isCashlessSelected);

            individualBalanceView.setCheckIcon(isCashlessSelected
                ? BitmapUtils.getIconDrawable(R.drawable.icon_radio_button_active)
                : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));

            individualBalanceView.setAlpha(isCashlessSelected ? 1f : 0.35f);
        }
        else
        {
            individualBalanceView.setVisibility(GONE);
            entityBalanceView.setVisibility(GONE);
        }
    }

    /**
     * A simple user's family account needs both the family cashless permission and a cashless
     * account; any other client needs only the account. A null client gives false.
     */
    public static boolean isCashlessAccountUsable(@Nullable ClientInfo client) {
        if(client != null)
        {
            if (client.isFamilyAccountForSimpleUser()) {
                return client.isFamilyAccountUseCashless() && client.isUseCashlessAccount();
            }

            return client.isUseCashlessAccount();
        }

        return false;
    }

    /**
     * A null client leaves the value as it is; a client who may not view the balance, or client
     * info that has not loaded, clears it.
     */
    private void updateBonusValue()
    {
        ClientInfo client = getSelectedClientInfo();

        if(client != null)
        {
            if(bonusView != null && client.isTaxophoneCanViewBalance())
            {
                if (ClientInfoManager.getInstance().isClientInfoLoaded()) {
                    PaymentOptions paymentOptions = PaymentController.getInstance().getPaymentOptions();
                    PaymentOptions paymentOptionsForEdit = getPaymentOptions();
                    // Once bonus is in use in either the global options or the edit copy, no value
                    // is shown.
                    if ((paymentOptions != null && paymentOptions.useBonus()) || (paymentOptionsForEdit != null
                        && (paymentOptionsForEdit.useBonus() || paymentOptionsForEdit.getBonusSum() > 0))) {
                        bonusView.setValue(null);
                        return;
                    }
                    double percentValue = PaymentController.getInstance().getCommission();
                    if (percentValue > 0) {
                        // The controller's getGatewayKey() string is used as the format pattern
                        // for the commission percentage; a percentage of 0 or less shows the
                        // no-bonus subtitle instead.
                        bonusView.setValue(String.format(PaymentController.getInstance().getGatewayKey(), percentValue));
                    } else {
                        bonusView.setValue(null);
                        bonusView.setSubtitle(R.string.no_bonus_str);
                    }
                } else {
                    bonusView.setValue(null);
                }
            }
            else if(bonusView == null)
            {
                return;
            }
            else
            {
                bonusView.setValue(null);
            }
        }
    }

    private void updateGooglePayOption() {
        // Returns when GP is disabled or no row was built in this pass.
        if (!PaymentController.getInstance().isGpayEnabled() || googlePayView == null)
            return;

        boolean isGPaySelected = isPaymentTypeSelected(PaymentType.GP, null);

        googlePayView.setActiveTitle(isGPaySelected);

        googlePayView.setCheckIcon(isGPaySelected
            ? BitmapUtils.getIconDrawable(R.drawable.icon_radio_button_active)
            : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));

        // The unselected mark is tinted on a white (#FFFFFF) background instead of with the plain
        // tint used by the other rows.
        googlePayView.setIconAndLayout(isGPaySelected
                ? ContextCompat.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray)
                : BitmapUtils.getTintedDrawableOnColor(R.drawable.ic_google_pay_mark_800_gray, R.color.icon_disabled_color, Color.parseColor("#FFFFFF")),
            true, false);

        googlePayView.setAlpha(isGPaySelected ? 1f : 0.35f);
    }

    /**
     * Sets the add-family row's title and either its enabled look and clickability or its disabled
     * look; it does nothing when no row was built.
     */
    private void updateFamilyOption(boolean enabled) {
        if (familyView == null) {
            return;
        }

        familyView.setTitle(R.string.add_family_acc_item_title);

        if (enabled) {
            familyView.setIconAndLayout(BitmapUtils.getDrawable(R.drawable.ic_add_family_item), false, false);
            familyView.setActiveTitle(true);
            familyView.setCheckIcon(BitmapUtils.getIconDrawable(R.drawable.ic_add_bank_card));
            familyView.setClickable(true);
        } else {
            familyView.setIconAndLayout(BitmapUtils.getTintedDrawable(R.drawable.ic_add_family_item, R.color.icon_disabled_color), false, false);
            familyView.setActiveTitle(false);
            familyView.setCheckIcon(BitmapUtils.getTintedIcon(R.drawable.ic_add_bank_card, R.color.footer_button_view_disabled_color));
            familyView.setClickable(false);
        }
    }

    private void updateSberPayOption(boolean enabled) {
        if (sberPayView == null) {
            return;
        }

        sberPayView.setTitle(R.string.add_sber_pay);

        // The icon is loaded again on each call; its alpha is 255 out of 255 when enabled and 75
        // when disabled.
        Drawable icon = AppCompatResources.getDrawable(getContext(), R.drawable.ic_sberpay_logo_04);

        if (enabled) {
            if (icon != null) {
                icon.setAlpha(255);
            }
            sberPayView.setIconAndLayout(icon, true,true);

            sberPayView.setActiveTitle(true);
            sberPayView.setCheckIcon(BitmapUtils.getIconDrawable(R.drawable.ic_add_bank_card));
            sberPayView.setClickable(true);
        } else {
            if (icon != null) {
                icon.setAlpha(75);
            }
            sberPayView.setIconAndLayout(icon, true,true);

            sberPayView.setActiveTitle(false);
            sberPayView.setCheckIcon(BitmapUtils.getTintedIcon(R.drawable.ic_sberpay_logo_04, R.color.footer_button_view_disabled_color));
            sberPayView.setClickable(false);
        }
    }

    /**
     * Switches the add-card row between its active, clickable look and a tinted, non-clickable
     * one; it does nothing when no row was built.
     */
    private void updateAddCardOption(boolean enabled) {
        if (addCardView == null) {
            return;
        }

        addCardView.setTitle(R.string.select_payment_options_add_card);

        if (enabled) {
            addCardView.setIconAndLayout(BitmapUtils.getDrawable(R.drawable.ic_add_card), false, false);
            addCardView.setActiveTitle(true);
            addCardView.setCheckIcon(BitmapUtils.getIconDrawable(R.drawable.ic_add_bank_card));
            addCardView.setClickable(true);
        } else {
            addCardView.setIconAndLayout(BitmapUtils.getTintedDrawable(R.drawable.ic_add_card, R.color.icon_disabled_color), false, false);
            addCardView.setActiveTitle(false);
            addCardView.setCheckIcon(BitmapUtils.getTintedIcon(R.drawable.ic_add_bank_card, R.color.footer_button_view_disabled_color));
            addCardView.setClickable(false);
        }
    }

    /**
     * In order editing the edit copy is read, and types without a case there, such as GP, fall
     * through to false. Otherwise the global options are read, and a null options object gives
     * false.
     */
    private boolean isPaymentTypeSelected(PaymentType paymentType, String cardId) {
        if (paymentType == null) {
            return false;
        }

        if (isOrderEditMode()) {
            switch (paymentType) {
                case CASHLESS:
                    // Cashless counts as selected both when used alone and when mixed with cash.
                    return paymentOptionsForEdit.useCashless() || paymentOptionsForEdit.useCashlessAndCash();
                case CASH:
                    return paymentOptionsForEdit.useCash();
                case CARD:
                    return paymentOptionsForEdit.useCard(cardId);
                case SBER:
                    return paymentOptionsForEdit.useCard(cardId);
                case QR:
                    return paymentOptionsForEdit.useQR();
            }
        } else {
            PaymentOptions paymentOptions = PaymentController.getInstance().getPaymentOptions();

            if(paymentOptions == null)
            {
                return false;
            }

            switch (paymentType) {
                case CASHLESS:
                    return paymentOptions.useCashless() || paymentOptions.useCashlessAndCash();
                case CASH:
                    return paymentOptions.useCash();
                case CARD:
                    return paymentOptions.useCard(cardId);
                case QR:
                    return paymentOptions.useQR();
                case GP:
                    return paymentOptions.useGooglePay();
            }
        }

        return false;
    }

    /**
     * True with no current client, or when the client has no cashless account and balance is
     * disabled or cash is denied for the order.
     */
    protected boolean shouldHideAddCard() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClientInfo();
        PaymentController paymentController = PaymentController.getInstance();

        return clientInfo == null || (!clientInfo.isUseCashlessAccount() && (!paymentController.isBalanceEnabled() || paymentController.isCashDeniedForOrder()));
    }

    /**
     * The emitted value is ignored; every balance update re-enables both add rows.
     */
    private void resetAddOptions(Boolean isSuccess) {
        updateAddCardOption(true);
        updateSberPayOption(true);
    }

    /**
     * End listener for the Sber dialogs, which re-enables both add rows when the dialog's
     * animation ends.
     */
    private PropertyAnimation.EndListener getEndListener() {
        return this::resetAddOptionsAfterAnimation;
    }

    private void resetAddOptionsAfterAnimation() {
        updateSberPayOption(true);
        updateAddCardOption(true);
    }

    /**
     * Start listener for the Sber dialogs, which begins the card add through startAddCard.
     */
    private PropertyAnimation.EndListener getStartListener() {
        return this::startAddCard;
    }

    ///////////////////////////
    //    Inner classes      //
    ///////////////////////////

    public interface PaymentOptionsListener
    {
        /**
         * Set to true while a new-card request runs and back to false on its result or error.
         */
        void setLoadingState(boolean isOrderLoading);

        void onCodesOpened();

        void onBonusOpened();

        /**
         * Called from the finish-order selectors, and from every order-edit selector.
         */
        void onPaymentTypeChanged(PaymentType paymentType);

        void onRefillRequested();

        void onEntityRefillRequested();

        void onFamilyEditRequested();

        /**
         * Called after every rebuild (unless the listener is the grandparent) and after every
         * selection change.
         */
        void onPaymentOptionsUpdated();

        /**
         * May receive null, as on a gateway error or when a card needs no path.
         */
        void onAuthorizationPath(String url);

        /**
         * Called on the finish-order screen each time the selection changes.
         */
        void onFinishOrderCashChanged();

        /**
         * The second argument is filled with canScrollUp.
         */
        void onScrollPositionChanged(boolean canScroll, boolean isTop);
    }

    /**
     * CARD and SBER both select a stored card; SBER means a card with isSberPayCard() and uses its
     * own setter only in order editing.
     */
    public enum PaymentType {
        CASH,
        CASHLESS,
        CARD,
        QR,
        GP,
        SBER
    }

    /**
     * Should be set before updateView and before attach, since both read it to decide what to
     * build and load.
     */
    public void setViewState(@NonNull ReturnScreen viewState) {
        this.viewState = viewState;
    }

    /**
     * On the finish-order and edit screens, the active order's client is looked up in the client
     * list by id. A missing order, an id of 0 or less, or no match falls back to the current
     * client.
     */
    @Override
    protected ClientInfo getSelectedClientInfo() {
        if ((viewState == ReturnScreen.FINISH_ORDER_SCREEN || viewState == ReturnScreen.ORDER_EDIT)) {
            CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
            if (order != null) {
                final int clientId = order.getClientId();
                if (clientId > 0) {
                    final List<ClientInfo> mainClients = ClientInfoManager.getInstance().getClientInfoList();
                    if (mainClients != null && !mainClients.isEmpty()) {
                        for (ClientInfo client : mainClients) {
                            if (client != null && client.getId() == clientId) {
                                return client;
                            }
                        }
                    }
                }
            }
        }

        return ClientInfoManager.getInstance().getCurrentClientInfo();
    }

    /**
     * Requires a current client without a cash denial, with GP enabled and isSberPayReady() set.
     */
    private boolean isGooglePayAvailable()
    {
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClientInfo();

        if (client == null) {
            return false;
        }

        if (client.isCashDenied()) {
            return false;
        }

        return PaymentController.getInstance().isGpayEnabled() && PaymentController.getInstance().isSberPayReady();
    }

    public boolean isEntityClient()
    {
        ClientInfo clientInfo = getSelectedClientInfo();

        if(clientInfo != null)
        {
            return clientInfo.isEntityClientType();
        }

        return false;
    }

    public boolean isIndividualClient()
    {
        ClientInfo clientInfo = getSelectedClientInfo();

        if(clientInfo != null)
        {
            return clientInfo.isIndividualClientType();
        }

        return false;
    }

    /**
     * Entity clients and clients that are not family super users are refused. Otherwise editing is
     * allowed when the current client has employees and is the only client in the list, or when
     * the owner client is a family super user with employees.
     */
    private boolean isFamilyEditAllowed() {
        ClientInfo parentClient = ClientInfoManager.getInstance().getCurrentClientInfo();

        if (parentClient != null) {
            if (parentClient.isEntityClientType() || !parentClient.isFamilyAccountForSuperUser()) {
                return false;
            }
        }

        List<ClientInfo> mainClients = ClientInfoManager.getInstance().getClientInfoList();
        ClientInfo childClient = ClientInfoManager.getInstance().getOwnerClientInfo();

        return (parentClient != null && parentClient.isFamilyAccountForSuperUser()
            && mainClients != null && mainClients.size() == 1 && parentClient.hasEmployees())
           || (childClient != null && childClient.isFamilyAccountForSuperUser() && childClient.hasEmployees());
    }

    /**
     * The callback goes through requestFamilyEdit, so the listener is reached only after the delay
     * there.
     */
    private BaseActivity.ActionCallback getFamilyEditClickListener() {
        return this::requestFamilyEdit;
    }

    /**
     * Both the listener request and its analytics event happen only when a listener is set.
     */
    private void onFamilyEditConfirmed() {
        if (listener != null) {
            listener.onFamilyEditRequested();
            notifyEditFamilyAccount();
        }
    }

    /**
     * The Handler is bound to the calling thread's looper, and the confirmation runs 100 ms later
     * on that thread.
     */
    private void requestFamilyEdit() {
        Handler handler = new Handler();
        handler.postDelayed(this::onFamilyEditConfirmed, 100);
    }

    /**
     * Passing a non-null copy together with ORDER_EDIT turns on order-edit mode.
     */
    public void setPaymentOptions(PaymentOptionsForEdit options) {
        this.paymentOptionsForEdit = options;
    }

    private void notifyPaymentOptionChange() {
        Bundle params = new Bundle();
        AnalyticsManager.getInstance().trackCustomEvent("on_payment_option_change", params);
    }

    private void notifyAddFamilyAccount() {
        Bundle params = new Bundle();
        AnalyticsManager.getInstance().trackCustomEvent("on_add_family_account", params);
    }

    private void notifyEditFamilyAccount() {
        Bundle params = new Bundle();
        AnalyticsManager.getInstance().trackCustomEvent("on_edit_family_account", params);
    }

    /**
     * Called by the confirm dialog's positive button; it deletes pendingDeleteCard in the
     * background, shows the placeholder and waits on the delete subject.
     */
    public void onCardDeleteConfirmed()
    {
        PaymentController.getInstance().deleteCardAsync(pendingDeleteCard);

        showUpdatingCards();
        getDeletingCardUpdates();
    }

    public PaymentOptionsForEdit getPaymentOptions() {
        return paymentOptionsForEdit;
    }

    /**
     * Puts the rows into a loading look. The bonus value loads only while no bonus is used and its
     * sum is exactly 0.0; the entity amount is cleared and visible balance rows get a spinner.
     */
    public void showBalanceProgressState() {
        PaymentOptions paymentOptions = PaymentController.getInstance().getPaymentOptions();
        if (bonusView != null && paymentOptions != null
            && !paymentOptions.useBonus()
            && paymentOptions.getBonusSum() == 0.0) {
            bonusView.setValue(null);
            bonusView.setValueLoading(true);
        }
        final ClientInfo client = getSelectedClientInfo();
        if (entityBalanceView != null && client != null && client.isTaxophoneCanViewBalance()) {
            entityBalanceView.setAmount(null);
            if (entityBalanceView.getVisibility() == VISIBLE) {
                entityBalanceView.setProgress(true);
            }
        }
        if (individualBalanceView != null && client != null && client.isTaxophoneCanViewBalance()) {
            if (individualBalanceView.getVisibility() == VISIBLE) {
                individualBalanceView.setProgress(true);
            }
        }
    }

    /**
     * Both conditions are needed: ORDER_EDIT without a copy, or a copy on another screen, uses the
     * global options.
     */
    private boolean isOrderEditMode() {
        return paymentOptionsForEdit != null && viewState == ReturnScreen.ORDER_EDIT;
    }

    /**
     * Each order-edit setter checks the mode again, writes to the edit copy, repaints, and tells
     * the listener on any screen.
     */
    private void setUseCardForOrderEdit(String cardId) {
        if (isOrderEditMode()) {
            paymentOptionsForEdit.setUseCard(cardId);
            onPaymentOptionsChanged();
            if (listener != null) {
                listener.onPaymentTypeChanged(PaymentType.CARD);
            }
        }
    }

    private void setUseSberForOrderEdit(String cardId) {
        if (isOrderEditMode()) {
            paymentOptionsForEdit.setUseSber(cardId);
            onPaymentOptionsChanged();
            if (listener != null) {
                listener.onPaymentTypeChanged(PaymentType.SBER);
            }
        }
    }

    private void selectOrderCash() {
        if (isOrderEditMode()) {
            // Cash and cashless also flag their sum as changed on the copy; the QR, card and Sber
            // setters do not.
            paymentOptionsForEdit.setUseCash();
            paymentOptionsForEdit.setCashSumChanged();
            onPaymentOptionsChanged();
            if (listener != null) {
                listener.onPaymentTypeChanged(PaymentType.CASH);
            }
        }
    }

    private void selectOrderCashless() {
        if (isOrderEditMode()) {
            paymentOptionsForEdit.setUseCashless();
            paymentOptionsForEdit.setCashlessSumChanged();
            onPaymentOptionsChanged();
            if (listener != null) {
                listener.onPaymentTypeChanged(PaymentType.CASHLESS);
            }
        }
    }

    private void selectOrderQr() {
        if (isOrderEditMode()) {
            paymentOptionsForEdit.setUseQR();
            onPaymentOptionsChanged();
            if (listener != null) {
                listener.onPaymentTypeChanged(PaymentType.QR);
            }
        }
    }

    /**
     * Worked case: balance on, client cash-denied and cashless not disabled gives false; the same
     * client with cashless disabled gives true.
     */
    private boolean isCashPaymentAllowed() {
        final ClientInfo client = ClientInfoManager.getInstance().getCurrentClientInfo();
        if (client == null) {
            return true;
        }

        final PaymentController paymentController = PaymentController.getInstance();

        final boolean isBalanceFlag = paymentController.isBalanceEnabled();
        final boolean isCashlessAllowed = client.isUseCashlessAccount();
        final boolean isCashlessDisabled = PaymentController.getInstance().isCashlessDisabled();

        // When balance, cashless use and the cashless-disabled flag are all off, cash is always
        // allowed. Otherwise cash is allowed unless denied, and always while cashless is disabled.
        // With no client, cash is allowed.
        if (!isBalanceFlag && !isCashlessAllowed && !isCashlessDisabled) {
            return true;
        }

        return !client.isCashDenied() || isCashlessDisabled;
    }

    private void onPaymentOptionsChanged()
    {
        // Always reads the global options, even in order editing, and expects them to be non-null.
        PaymentOptions paymentOptions = PaymentController.getInstance().getPaymentOptions();

        // The whole trip sum is moved to the current payment type only when the hold is not
        // insufficient and the view is not in order editing.
        if (!paymentOptions.isHoldInsufficient() && viewState != ReturnScreen.ORDER_EDIT) {
            paymentOptions.setWholeTripSumForCurrentPaymentType();
        }

        if (viewState == ReturnScreen.FINISH_ORDER_SCREEN && listener != null) {
            listener.onFinishOrderCashChanged();
        }
        // Repaints the non-card rows and then the card rows, so every radio icon shows the new
        // selection before the listener is told.
        updateAllOptions();
        updateCardOptions();

        if(listener != null)
        {
            listener.onPaymentOptionsUpdated();
        }

        // The analytics event for a changed payment option is sent only from the finish-order
        // screen.
        if (viewState == ReturnScreen.FINISH_ORDER_SCREEN) {
            notifyPaymentOptionChange();
        }
    }
}
