/*
 * Shows the payment step at the end of an order: an order statistics block, a payment options
 * list, a bonus panel and a pay button, all inflated from one layout with this view set as their
 * listener. The displayMode field switches between two panels: onBonusOpened shows the bonus view
 * in place of the options and statistics, and onCommit, also reached through the pay button in
 * bonus mode, switches back and recomputes the payment split. Amounts come from the
 * PaymentController singleton; notifySumsChanged splits the amount that is not paid with bonuses
 * into cash, cashless and card parts by payment type. User actions and the computed sums are
 * passed to a FinishOrderListener set through setListener.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;

import analytics.AnalyticsManager;

import app.map.model.ReturnScreen;

import app.orders2.PaymentController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuBonusView;

import base.BaseView;

public class FinishOrderPaymentOptionsView extends BaseView implements PaymentOptionsListView.PaymentOptionsListener, MenuBonusView.MenuBonusListener {

    private OrderStatisticsView statisticsView;
    private ProgressBar loadProgress;
    private View whiteFlap;
    private PaymentOptionsListView paymentOptionsView;
    private FooterButtonView payButton;
    private TextView qrPayMessage;
    private MenuBonusView bonusView;
    private FinishOrderListener listener;
    /**
     * Starts in payment mode; updateContent refreshes the options list and the button text only in
     * this mode, so a refresh while bonuses are open keeps the bonus button text.
     */
    private DisplayMode displayMode = DisplayMode.PAYMENT_OPTION;

    public interface FinishOrderListener {
        void onRefillRequested();
        void onEntityRefillRequested();
        void onPaymentConfirmed();
        void onPaymentTypeSelected(PaymentOptionsListView.PaymentType paymentType);
        void onBonusModeClosed();
        void onBonusStarted();
        void onBonusRefreshed();
        void onPaymentOptionRestored();

        void onPaymentSumsChanged(double bonusSum, double cashSum, double cashlessSum, double cardSum);
        void onAuthorizationPath(String path);
    }

    public FinishOrderPaymentOptionsView(Context context) {
        super(context);

        bindViews();
    }

    private void bindViews() {
        // With attachToRoot set, inflate returns this view, so the lookups below through mainView
        // and through this reach the same children.
        View mainView = LayoutInflater.from(getContext()).inflate(R.layout.layout_finish_order_activity_payment_options_view, this, true);
        statisticsView = mainView.findViewById(R.id.finish_order_statistics);
        payButton = mainView.findViewById(R.id.pay_button);
        qrPayMessage = mainView.findViewById(R.id.qr_pay_message);
        qrPayMessage.setText(R.string.qr_pay_message);
        paymentOptionsView = mainView.findViewById(R.id.finish_order_payment_options);
        paymentOptionsView.setListener(this);
        paymentOptionsView.setViewState(ReturnScreen.FINISH_ORDER_SCREEN);

        bonusView = mainView.findViewById(R.id.finish_order_bonus_view);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.CREATED_ORDER);
        bonusView.setListener(this);

        whiteFlap = findViewById(R.id.white_flap);
        loadProgress = findViewById(R.id.load_progress);
    }

    @Override
    public void updateContent() {
        statisticsView.setCurrentDisplayType(OrderStatisticsView.DisplayType.PAYMENT);

        if (displayMode == DisplayMode.PAYMENT_OPTION) {
            paymentOptionsView.updateView();
            payButton.setText(R.string.finish_order_pay_button_text);
        }
        // Set again on every refresh, replacing the previous click listener.
        payButton.setClickListener(this::onPayClicked);
    }

    private void onPayClicked(View v) {
        // In bonus mode the button confirms the bonus choice: onCommit restores the payment panels
        // before the listener hears that bonus mode closed; otherwise the payment is confirmed and
        // an analytics event is sent.
        if (isBonusMode()) {
            onCommit();
            if (listener != null) listener.onBonusModeClosed();
        } else {
            if (listener != null) listener.onPaymentConfirmed();
            trackPaymentConfirmation();
        }
    }

    private void trackPaymentConfirmation() {
        AnalyticsManager.getInstance().trackCustomEvent("on_payment_confirmation_click", new Bundle());
    }

    public boolean isBonusMode() {
        return displayMode == DisplayMode.BONUS_OPTIONS;
    }

    public void updateAfterCardAdding() {
        paymentOptionsView.updateView();
    }

    public void refreshPaymentsOnResume() {
        // Marks user data as loaded, undoing resetPaymentOptions, before the list refreshes.
        paymentOptionsView.setUserDataLoadComplete(true);
        paymentOptionsView.onResumeRefresh();
    }

    public void refreshPaymentsOnStart() {
        // Does the same as refreshPaymentsOnResume.
        paymentOptionsView.setUserDataLoadComplete(true);
        paymentOptionsView.onResumeRefresh();
    }

    private void updatePaymentSums()
    {
        // The amount left after bonuses is the total minus the corrected bonus sum: a total of 500
        // with 120 in bonuses passes 380.
        double orderCost = PaymentController.getInstance().getTotalSum();
        double bonusSum = PaymentController.getInstance().getPaymentOptions().getCorrectedBonusSum();
        notifySumsChanged(PaymentController.getInstance().getPaymentOptions().getCurrentPaymentType(), orderCost  - bonusSum);
    }

    /**
     * The bonus part is read again from PaymentController; a payment type that matches no case
     * leaves the cash, cashless and card parts at 0.
     */
    public void notifySumsChanged(String paymentMode, double orderCost) {
        double bonusCost = PaymentController.getInstance().getPaymentOptions().getCorrectedBonusSum();
        double cardCost = 0;
        double cashlessCost = 0;
        double cashCost = 0;
        switch (paymentMode) {
            // A QR payment is counted in the cash part.
            case "qr":
            case "cash":
                cashCost = orderCost;
                break;
            case "card":
            case "gPay": {
                PaymentController pc = PaymentController.getInstance();
                // A bank card flow or active Google Pay puts the amount in the cash part,
                // otherwise it goes to the card part; the card sum is marked changed in both
                // cases.
                if (pc.isBankCardFlow() || pc.isGpayActive())
                    cashCost = orderCost;
                else
                    cardCost = orderCost;
                pc.getPaymentOptions().setCardSumChanged();
                break;
            }
            case "cashless":
                cashlessCost = orderCost;
                PaymentController.getInstance().getPaymentOptions().setCashlessSumChanged();
                break;
            case "cashless_n_cash":
                // Cashless covers up to the commission rate and cash takes the rest: with a rate
                // of 300, an amount of 380 gives 300 cashless and 80 cash, and 250 gives 250
                // cashless and 0 cash.
                if (orderCost <= PaymentController.getInstance().getCommissionRate()) {
                    cashlessCost = orderCost;
                } else {
                    cashlessCost = PaymentController.getInstance().getCommissionRate();
                    cashCost = orderCost - cashlessCost;
                }
                PaymentController.getInstance().getPaymentOptions().setCashlessSumChanged();
                break;
        }
        if (listener != null)
            listener.onPaymentSumsChanged(bonusCost, cashCost, cashlessCost, cardCost);
    }

    public void setQrMessageVisible(boolean visible) {
        qrPayMessage.setVisibility(visible ? VISIBLE : GONE);
    }

    public void refreshStatistics() {
        statisticsView.updateContent();
    }

    @Override
    public void onAuthorizationPath(String path)
    {
        listener.onAuthorizationPath(path);
    }

    @Override
    public void onRefillRequested()
    {
        if (listener != null)
            listener.onRefillRequested();
    }

    @Override
    public void onFamilyEditRequested()
    {
    }

    @Override
    public void onBonusOpened() {
        // Switches to bonus mode: the bonus view replaces the options and statistics, the listener
        // hears of the start and then the refresh, the button is relabelled and the keyboard
        // opens.
        displayMode = DisplayMode.BONUS_OPTIONS;
        bonusView.setVisibility(VISIBLE);
        bonusView.refresh();
        paymentOptionsView.setVisibility(GONE);
        statisticsView.setVisibility(GONE);
        if (listener != null) {
            listener.onBonusStarted();
            listener.onBonusRefreshed();
        }
        payButton.setText(R.string.fragment_referral_code_checked_button);
        showKeyboard();
    }

    @Override
    public void onCodesOpened() {}

    @Override
    public void onCommit() {
        // Reverses onBonusOpened; the keyboard is hidden both through the bonus view's scheduled
        // hide and directly.
        statisticsView.setVisibility(VISIBLE);
        paymentOptionsView.setVisibility(VISIBLE);
        bonusView.setVisibility(GONE);
        bonusView.refreshCurrentBonus();
        bonusView.scheduleHideKeyboard();
        hideKeyboard(bonusView);
        displayMode = DisplayMode.PAYMENT_OPTION;
        payButton.setText(R.string.finish_order_pay_button_text);
        if (listener != null) listener.onPaymentOptionRestored();

        // Runs last, after the listener hears that payment options are restored, so the new split
        // follows that callback.
        updatePaymentSums();
    }

    @Override
    public void onScrollPositionChanged(boolean end, boolean animate) {
    }

    @Override
    public void onPaymentTypeChanged(PaymentOptionsListView.PaymentType paymentType) {
        // The QR message is hidden and the type forwarded only when a listener is set.
        if (listener != null) {
            qrPayMessage.setVisibility(GONE);
            listener.onPaymentTypeSelected(paymentType);
        }
    }

    @Override
    public void onChanged() {
    }

    @Override
    public void onFinishOrderCashChanged() {
        // A cash change in the options list marks the payment type as changed in the controller.
        PaymentController.getInstance().getPaymentOptions().setPaymentTypeChanged();
    }

    @Override
    public void onEntityRefillRequested() {
        if (listener != null) listener.onEntityRefillRequested();
    }

    public void setListener(FinishOrderListener finishOrderListener) {
        listener = finishOrderListener;
    }

    public void setPayButtonState(boolean state) {
        payButton.setEnabled(state);
    }

    @Override
    public void setLoadingState(boolean state) {
        // The white overlay and the progress bar are shown and hidden together.
        loadProgress.setVisibility(state ? VISIBLE : GONE);
        whiteFlap.setVisibility(state ? VISIBLE : GONE);
    }

    @Override
    public void onPaymentOptionsUpdated() {

    }

    public void resetPaymentOptions() {
        // Marks user data as not loaded and shows the balance progress state until one of the
        // refresh methods sets it loaded again.
        paymentOptionsView.setUserDataLoadComplete(false);
        paymentOptionsView.showBalanceProgressState();
    }

    @Keep
    private enum DisplayMode {
        PAYMENT_OPTION,
        BONUS_OPTIONS
    }
}
