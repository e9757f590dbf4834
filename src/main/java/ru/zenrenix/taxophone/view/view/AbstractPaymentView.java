/*
 * Base view for payment screens that decides whether the bank-app payment can be offered and runs
 * that payment's dialog chain. Subclasses supply the selected client through
 * getSelectedClientInfo, and the availability checks read it. Null means no client is chosen. The
 * chain goes from card agreement to confirmation, with an optional new-phone step. Each step
 * passes the same two callbacks on: paymentCallback fires when the user confirms or enters a
 * phone, and dialogCloseCallback fires when a dialog is dismissed. The dialogs cast the view's
 * context to an activity to reach its fragment manager, and payment state is kept in the
 * PaymentController singleton.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.format.UrlOpener;

import java.util.Locale;

import app.installcheck.SberbankInstallChecker;
import app.language2.LanguageManager;
import app.orders2.PaymentController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.view.activities.base.PermissionsActivity;

import auth.AuthManager;

import dialogs.CardAgreementDialog;
import dialogs.SberConfirmationDialog;
import dialogs.SberNewPhoneDialog;

import app.logging.Logger2;

import dialogs.ConfirmDialog;

import base.BaseView;

public abstract class AbstractPaymentView extends BaseView {

    /**
     * Each view instance has its own checker, and only isSberPayAvailable uses it, in deeplink
     * mode.
     */
    protected final SberbankInstallChecker sberChecker = new SberbankInstallChecker();

    public AbstractPaymentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Supplies the client whose account type drives the checks below. It may return null, and each
     * caller handles that with its own fallback.
     */
    abstract protected ClientInfo getSelectedClientInfo();

    /**
     * In deeplink mode the result depends on whether the bank app is installed on this device.
     * Otherwise it is just the push-mode flag, so with deeplink off and push on the result is true
     * and the install is never checked.
     */
    protected boolean isSberPayAvailable() {
        return PaymentController.getInstance().isDeeplinkMode() ?
          sberChecker.isSberbankInstalled(getContext()) : PaymentController.getInstance().isPushMode();
    }

    /**
     * defaultState is returned only when no client is selected. Otherwise the client's
     * family-for-simple-user flag decides.
     */
    protected boolean isFamilyAccountForSelectedClient(boolean defaultState) {
        ClientInfo clientInfo = getSelectedClientInfo();
        return clientInfo == null ? defaultState : clientInfo.isFamilyAccountForSimpleUser();
    }

    protected boolean canPayWithSber() {
        ClientInfo clientInfo = getSelectedClientInfo();
        PaymentController paymentController = PaymentController.getInstance();

        // With no selected client the account-type restriction cannot be checked, so only the
        // balance and cash-denied flags decide.
        if (clientInfo == null) {
            return paymentController.isBalanceEnabled() && !paymentController.isCashDeniedForOrder();
        }

        // Оплата СберПэй только для Семейного аккаунта прикрепленного к ЛС или ЮЛ
        return paymentController.isBalanceEnabled() && !paymentController.isCashDeniedForOrder()
          && (clientInfo.isFamilyAccountForSuperUser() || clientInfo.isPersonalAccount() || clientInfo.isEntityClientType());
    }

    /**
     * A non-empty path is opened as an intent target, and SberPay is then marked pending so the
     * result can be picked up later. Null or empty input does nothing and leaves the pending flag
     * untouched.
     */
    protected void openAuthorizationPathIfNotEmpty(String authorizationPath) {
        if (authorizationPath != null && !authorizationPath.isEmpty()) {
            UrlOpener.openIntentUriIfResolvable(this.getContext(), authorizationPath, Logger2.getInstance());

            PaymentController.getInstance().setSberPayPending(true);
        }
    }

    /**
     * Starts the dialog chain. Agreeing moves on to the confirmation dialog with the same
     * callbacks. onCancel does nothing itself, so closing is reported only through onDismiss.
     */
    protected void showCardAgreementDialog(final PropertyAnimation.EndListener paymentCallback,
                                           final PropertyAnimation.EndListener dialogCloseCallback) {
        CardAgreementDialog cardAgreementDialog = new CardAgreementDialog();
        cardAgreementDialog.setAuthorizationPath(null);
        cardAgreementDialog.setCancelable(false);
        cardAgreementDialog.setListener(new CardAgreementDialog.Listener() {
            @Override
            public void onCancel() {}

            @Override
            public void onAgreed(String phone) {
                showSberConfirmationDialog(paymentCallback, dialogCloseCallback);
            }

            @Override
            public void onMessage(int dialogType) {
                // The error goes only to a PermissionsActivity host, and other hosts drop it.
                if (getContext() instanceof PermissionsActivity) {
                    FragmentActivity activity = (FragmentActivity) getContext();
                    ((PermissionsActivity)activity).showErrorMessage(dialogType);
                }
            }

            @Override
            public void onDismiss() {
                if (dialogCloseCallback != null) {
                    dialogCloseCallback.onEnd();
                }
            }
        });
        // Requires the view's context to be a FragmentActivity, because that activity's fragment
        // manager hosts the dialog.
        cardAgreementDialog.showDialog(((FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_AGREEMENT_DIALOG_TAG");
    }

    protected void showSberConfirmationDialog(final PropertyAnimation.EndListener paymentCallback,
                                              final PropertyAnimation.EndListener dialogCloseCallback) {
        FragmentActivity activity = (AppCompatActivity) getContext();
        // onConfirm finishes through paymentCallback. onChangePhone hands off to the new-phone
        // dialog with the same callbacks, so the chain still ends in one of them.
        DialogFragment dialog = new SberConfirmationDialog(new SberConfirmationDialog.Callbacks() {

            @Override
            public void onConfirm() {
                if (paymentCallback != null) {
                    paymentCallback.onEnd();
                }
            }

            @Override
            public void onChangePhone() {
                showSberNewPhoneDialog(paymentCallback, dialogCloseCallback);
            }

            @Override
            public void onDismiss() {
                if (dialogCloseCallback != null) {
                    dialogCloseCallback.onEnd();
                }
            }
        });

        dialog.setCancelable(false);
        dialog.show(activity.getSupportFragmentManager(), "SBER_CONFIRMATION_DIALOG");
    }

    /**
     * Nothing happens unless the host is an AppCompatActivity, and in that case
     * dialogCloseCallback is not called either. The button text is upper-cased with the app's
     * system locale. The close callback runs right after show, not when the user taps the button.
     */
    public void showSberWaitDialog(PropertyAnimation.EndListener dialogCloseCallback) {
        if (getContext() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getContext();
            Locale locale = LanguageManager.getInstance().getSystemLocale();
            new ConfirmDialog.AlertDialogBuilder(activity)
              .setTitle(R.string.spber_pay_phone_confirmation_dialog_wait_title)
              .setMessage(R.string.spber_pay_phone_confirmation_dialog_wait_msg)
              .setPositiveButton(getContext().getString(R.string.spber_pay_phone_confirmation_dialog_wait_btn).toUpperCase(locale), null)
              .setCancelable(true)
              .show(null);
            if (dialogCloseCallback != null) {
                dialogCloseCallback.onEnd();
            }
        }
    }

    protected void showSberNewPhoneDialog(final PropertyAnimation.EndListener paymentCallback,
                                          final PropertyAnimation.EndListener dialogCloseCallback) {
        FragmentActivity activity = (AppCompatActivity) getContext();
        SberNewPhoneDialog sberNewPhoneDialog = new SberNewPhoneDialog(new SberNewPhoneDialog.Callbacks() {

            @Override
            public void onPhoneEntered(String phone) {
                // The entered phone goes through transformKey before it is stored as the selected
                // card, so the controller gets the transformed form, not the raw input.
                phone = AuthManager.getInstance().transformKey(phone);
                PaymentController.getInstance().setSelectedCard(phone);
                if (paymentCallback != null) {
                    paymentCallback.onEnd();
                }

            }

            @Override
            public void onDismiss() {
                if (dialogCloseCallback != null) {
                    dialogCloseCallback.onEnd();
                }
            }
        });
        sberNewPhoneDialog.setCancelable(false);
        // The dialog is prefilled with the stored login.
        sberNewPhoneDialog.setPhone(AuthManager.getInstance().getStoredLogin());
        sberNewPhoneDialog.show(activity.getSupportFragmentManager(), "SBER_NEW_PHONE_DIALOG_DIALOG");
    }

    /**
     * Only a PermissionsActivity host gets the message; other hosts ignore it.
     */
    protected void showErrorMessage(int messageId) {
        if (getContext() instanceof PermissionsActivity) {
            ((PermissionsActivity)getContext()).showErrorMessage(messageId);
        }
    }
}
