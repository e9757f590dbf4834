/*
 * Gives the app's screens shared dialogs and exit paths. Each show method builds a confirm dialog
 * or a dedicated dialog fragment and wires its buttons to callbacks; most forbid cancelling by
 * back or outside touch. Flags keep the wrong-auth, payment-failure and progress dialogs from
 * stacking. A one-second interval counts a cost-changed dialog down and runs a function at its
 * end, and fragments queued while the screen is away are added on the next onResume. The exit
 * paths either open the exit screen or end the whole process, and subclasses supply onAuthFinished
 * for the wrong-auth dialog's button.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.format.PhoneUtils;
import app.format.UrlOpener;

import api.ApiErrorException;

import io.reactivex.Flowable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import company.TaxiCompanyProvider;

import app.logging.Logger2;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.view.activities.ExitActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

import io.reactivex.schedulers.Schedulers;

import startup.InitialDataLoader;

import dialogs.AttributeErrorDialog;
import dialogs.BlackListDialog;
import dialogs.CostChangedDialog;
import dialogs.InsufficientFundsDialog;
import dialogs.OrderCostChangedDialog;
import dialogs.ProgressDialog;
import dialogs.RetryDialog;

import tellato.VtmSelector;

import fragments.BaseDialogFragment;
import dialogs.ConfirmDialog;

import callbacks.ChangeVtmCallback;
import callbacks.NetworkErrorCallback;
import callbacks.PhoneCallHelper;

import clientinfo.ClientInfoManager;

import androidx.core.app.ActivityCompat;

/**
 * Abstract because onAuthFinished has no body here. The black-list dialog gets this activity as
 * its listener in showBlackListDialog.
 */
public abstract class DialogsActivity extends PermissionsActivity implements BlackListDialog.Listener {
    /**
     * Set on the first showWrongAuthDialog call and never cleared in this class, so that dialog
     * appears at most once per activity instance.
     */
    private boolean wrongAuthDialogShown;
    /**
     * Guards the payment-failure dialog. It is cleared by dismissErrorDialog, or 750 ms after that
     * dialog is dismissed.
     */
    private boolean errorDialogShown;
    /**
     * True from showing the progress dialog until the next hide call, so repeated show calls add
     * only one dialog.
     */
    private boolean progressDialogShown;
    /**
     * Holds at most one running countdown. It is disposed when a new countdown starts, on the
     * final tick and in onDestroy.
     */
    protected Disposable countdownSubscription;
    /**
     * First in, first out: queueFragmentDialog appends and onResume removes from index 0.
     */
    private final ArrayList pendingFragments = new ArrayList<>();

    /**
     * Checks that VTM email is available.
     *
     * @return True if available.
     */

    private boolean isVtmEmailAvailable() {
        final VtmSelector vtmSelector = VtmSelector.getInstance();
        final VtmInfo selectedVtm = vtmSelector.getSelectedVtmInGroup();
        // No selected VTM means no email, so the result is false without asking the provider.
        if (selectedVtm != null) {
            final TaxiCompanyProvider bradaDexProvider = TaxiCompanyProvider.getInstance();
            final String email = bradaDexProvider.getVtmEmail(selectedVtm);
            // Valid only if the provider accepts the address; callSupport falls back to the phone
            // otherwise.
            return bradaDexProvider.isEmailValid(email);
        }
        return false;
    }

    /**
     * Gets a client name.
     *
     * @return Name.
     */

    private String getClientName() {
        final ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();
        final ClientInfo clientInfo = clientInfoManager.getClientInfo();
        if (clientInfo != null) {
            return clientInfo.getName();
        }
        // A null name is passed as is to the insufficient-funds dialog.
        return null;
    }

    /**
     * Launches exit activity and finishes current activity with result 1.
     */

    private void finishWithResult() {
        launchExitActivity();
        // Result code 1 is set before finish so the calling screen receives it.
        setResult(1);
        finish();
    }

    /**
     * Dismisses snackbar.
     *
     * @param view Clicked view.
     */

    private void dismissSnackbar(View view) {
        // The clicked view is not used. Clearing the field lets showSnackbar know none is showing.
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    /**
     * Resets a result error dialog flag.
     */

    private void resetErrorDialogFlag() {
        errorDialogShown = false;
    }

    /**
     * Resets an error result flag after seven hundred fifty milliseconds.
     */

    private void scheduleResetErrorFlag() {
        // A Handler made with no looper argument posts to the looper of the thread that creates
        // it, here the thread running the dismiss listener.
        final Handler handler = new Handler();
        // For 750 ms after dismissal errorDialogShown stays true, so a payment failure reported in
        // that window shows no new dialog.
        handler.postDelayed(
                () -> resetErrorDialogFlag(), 750);
    }

    /**
     * Launches exit activity and finishes current activity.
     */

    private void exitOnNotAllowed() {
        launchExitActivity();
        // Result code 1 is set before finish, the same sequence finishWithResult uses.
        setResult(1);
        finish();
    }

    /**
     * Runs a given callback if possible.
     *
     * @param positiveCallback Callback.
     */

    private static void runPositiveCallback(BaseActivity.ActionCallback positiveCallback) {
        // A null callback means the button only closes the dialog.
        if (positiveCallback != null) {
            positiveCallback.run();
        }
    }

    /**
     * Runs a given callback if possible.
     *
     * @param negativeCallback Callback.
     */

    private static void runNegativeCallback(BaseActivity.ActionCallback negativeCallback) {
        // Null-tolerant like runPositiveCallback; used for the route dialog's negative button.
        if (negativeCallback != null) {
            negativeCallback.run();
        }
    }

    /**
     * Runs a given callback if possible.
     *
     * @param errorCallback Callback.
     */

    private static void runErrorCallback(BaseActivity.ActionCallback errorCallback) {
        // Null-tolerant; used for the route dialog's neutral button.
        if (errorCallback != null) {
            errorCallback.run();
        }
    }

    /**
     * Exits process.
     */

    private static void exitProcess() {
        // Ends the whole process with status 0. It is the only action the retry dialog is given.
        Runtime.getRuntime().exit(0);
    }

    /**
     * Remaining seconds for "cost changed" dialog.
     *
     * @param dialog   Fragment dialog.
     * @param function Function to call.
     * @param ticks    Counter.
     * @return Remaining seconds.
     */

    private Long tickCountdown(DialogFragment dialog, Runnable function, Long ticks) {
        final long PERIOD_SEC = 5L;
        // Interval ticks count 0, 1, 2 and so on, so remaining runs 5, 4, 3, 2, 1, 0, -1. Tick 6
        // yields -1, and with a one-second first delay that comes about seven seconds after
        // startCountdown.
        final long remaining = PERIOD_SEC - ticks;
        return onCountdownTick(dialog, remaining, function);
    }

    /**
     * Updates the cost changed dialog; on the last tick dismisses it, runs the function
     * and stops the countdown.
     *
     * @param dialog   Fragment dialog.
     * @param function Function to call.
     * @param ticks    Remaining seconds.
     * @return Remaining seconds.
     */

    private long onCountdownTick(DialogFragment dialog, long ticks, Runnable function) {
        // Only a CostChangedDialog is updated or ended. For any other dialog the ticks pass
        // through and the countdown runs until disposed elsewhere.
        if (dialog instanceof CostChangedDialog) {
            final CostChangedDialog costChangedDialog =
                    (CostChangedDialog) dialog;

            // -1 is the step after the 0 display: the dialog closes, the function runs and the
            // interval stops.
            if (ticks == -1) {
                // getDialog can be null if the fragment's dialog was never created or is already
                // gone.
                if (dialog.getDialog() != null) {
                    dialog.getDialog().dismiss();
                }

                if (function != null) {
                    function.run();
                }

                // Clearing the field keeps startCountdown and onDestroy from disposing it again.
                if (countdownSubscription != null) {
                    countdownSubscription.dispose();
                    countdownSubscription = null;
                }
            }

            // The cast to int is lossless because the values only run from 5 down to -1.
            costChangedDialog.setRemainingSeconds((int) ticks);
        }

        // The return value feeds only the map step, and the bare subscribe ignores it.
        return ticks;
    }

    /**
     * Adds a fragment dialog to queue.
     *
     * @param fragment Dialog fragment.
     */

    public void queueFragmentDialog(DialogFragment fragment) {
        // Nothing is shown here; the fragment is added on the next onResume, even if the activity
        // is resumed already.
        pendingFragments.add(fragment);
    }

    /**
     * Resets session data and restarts main client session.
     */

    protected void resetSessionAndRestart() {
        final VtmSelector vtmSelector = VtmSelector.getInstance();
        // The selection and the session are reset before InitialActivity starts, so it begins
        // without the old VTM or session.
        vtmSelector.resetSelection();

        final InitialDataLoader initialDataLoader = InitialDataLoader.getInstance();
        initialDataLoader.resetSession();

        InitialActivity.startFrom(this);
        // finish removes this screen so back does not return to the old session.
        finish();
    }

    /**
     * Dismisses error dialog.
     */

    protected void dismissErrorDialog() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // The same fixed tag that showPaymentFailureDialog uses, so this closes that dialog.
        BaseDialogFragment.dismissByTag(fragmentManager, "5148abae-e89a-445e-8d32-ac6d2b1be4ea");
        // Cleared at once, unlike the 750 ms delay after a dismissal by button.
        errorDialogShown = false;
    }

    /**
     * Runs when the deprecated-version dialog's button is pressed; empty unless a subclass
     * overrides it.
     */
    public void onConfirmUpdate() {
        // do nothing
    }

    /**
     * Launches exit activity.
     */

    protected void launchExitActivity() {
        final Intent intent = new Intent(this, ExitActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP: if an ExitActivity is already in the task, the activities above
        // it are finished instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Runs when the server no longer accepts the client's authorization.
     */

    protected abstract void onAuthFinished();

    /**
     * Shows a short message.
     *
     * @param resId Message.
     */

    protected void showToast(int resId) {
        // LENGTH_SHORT keeps the message up briefly; the id must name a string resource.
        android.widget.Toast.makeText(this, resId, android.widget.Toast.LENGTH_SHORT).show();
    }

    /**
     * Closes activity.
     */

    @Override
    public void closeScreen() {
        // Only this activity finishes; the rest of the task stays.
        finish();
    }

    /**
     * Forces exit application.
     */

    public void exitApp() {
        // This removes the task from recents, then finishAffinity closes the other activities of
        // the same affinity, and exit(0) then ends the process itself.
        finishAndRemoveTask();
        ActivityCompat.finishAffinity(this);
        Runtime.getRuntime().exit(0);
    }

    /**
     * Calls support and finishes activity.
     */

    public void callSupportAndExit() {
        String phone = TaxiCompanyProvider.getInstance().getPhone();

        // The company phone comes first; only a null or empty one falls back to the selected VTM's
        // phone. That VTM may be null when passed to the provider.
        if (phone == null || phone.isEmpty()) {
            final VtmSelector vtmSelector = VtmSelector.getInstance();
            final VtmInfo selectedVtm = vtmSelector.getSelectedVtmInGroup();
            final TaxiCompanyProvider bradaDexProvider = TaxiCompanyProvider.getInstance();
            phone = bradaDexProvider.getVtmPhone(selectedVtm);
        }

        if (phone != null && !phone.isEmpty()) {
            PhoneUtils.callPhone(this, phone);
        }

        // The app exits whether or not a call was placed, even when both phones are empty.
        finishAndRemoveTask();
        ActivityCompat.finishAffinity(this);
        Runtime.getRuntime().exit(0);
    }

    /**
     * Shows change VTM dialog and handles its actions.
     *
     * @param changeVtmCallback Callback.
     */

    protected void showChangeVtmDialog(final ChangeVtmCallback changeVtmCallback) {
        ConfirmDialog.AlertDialogBuilder builder = new ConfirmDialog.AlertDialogBuilder(this);
        builder.setTitle(R.string.dialog_change_vtm_title);
        builder.setMessage(R.string.dialog_change_vtm_msg);
        // The neutral button confirms the change through the callback; the positive button is
        // labeled cancel and, having a null action, only closes.
        builder.setNeutralButton(R.string.dialog_change_vtm_btn, changeVtmCallback::onConfirm);
        builder.setPositiveButton(R.string.app_cancel, null);
        builder.setCancelable(false);

        String tag = ConfirmDialog.AlertDialogBuilder.createTag();
        builder.show(tag);
    }

    /**
     * Shows client not registered error dialog.
     */

    protected void showNotRegisteredDialog() {
        ConfirmDialog.AlertDialogBuilder builder = new ConfirmDialog.AlertDialogBuilder(this);
        builder.setTitle(R.string.dialog_alert_title);
        builder.setMessage(R.string.activity_start_client_not_registered_error);
        // The only button leaves through the exit screen with result 1.
        builder.setNeutralButton(R.string.app_error_dialog_btn, this::finishWithResult);
        builder.setCancelable(false);

        String tag = ConfirmDialog.AlertDialogBuilder.createTag();
        builder.show(tag);
    }

    /**
     * Shows wrong auth dialog for API errors.
     *
     * @param error Error.
     * @return False if the error was handled.
     */

    protected boolean handleError(Throwable error) {
        boolean errorHandled = false;

        // Only an ApiErrorException is handled here, by the wrong-auth dialog. A null error fails
        // instanceof and counts as unhandled.
        if (error instanceof ApiErrorException) {
            showWrongAuthDialog();
            errorHandled = true;
        }

        // Inverted: true means the caller must still handle the error. For example, an
        // ApiErrorException returns false, while any other throwable returns true.
        return !errorHandled;
    }

    /**
     * Shows progress dialog with a desired text.
     *
     * @param show    Show or hide.
     * @param message Text to show.
     */

    protected void showProgressDialog(boolean show, String message) {
        final String PROGRESS_DIALOG_TAG = "TAXOPHONE_PROGRESS_DIALOG_TAG";
        if (show) {
            // A second show call while one is up does nothing, including any new message.
            if (!progressDialogShown) {
                progressDialogShown = true;

                ProgressDialog progressDialog = new ProgressDialog();
                progressDialog.setCancelable(false);
                progressDialog.setMessage(message);

                final FragmentManager fragmentManager = getSupportFragmentManager();
                progressDialog.show(fragmentManager, PROGRESS_DIALOG_TAG, this);

                // Runs the add immediately so the fragment is in the manager by tag, ready for a
                // hide that follows at once.
                fragmentManager.executePendingTransactions();
            }
        } else {
            // Hiding always dismisses by tag and clears the flag, even if no progress dialog was
            // shown.
            BaseDialogFragment.dismissByTag(getSupportFragmentManager(), PROGRESS_DIALOG_TAG);

            progressDialogShown = false;
        }
    }

    /**
     * Shows crew type change snackbar with a dismissal action.
     *
     * @param actionView View to show the snackbar in.
     */

    protected void showSnackbar(View actionView) {
        // Only one snackbar is kept: the old one is dismissed before the new one is made.
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }

        // The 8,000 ms duration set next replaces the LENGTH_LONG passed to make.
        final int DURATION = 8_000;
        snackbar = (Snackbar) Snackbar.make(actionView, R.string.crew_type_change_msg, Snackbar.LENGTH_LONG)
                .setAction(R.string.user_photo_select_dialog_negative, this::dismissSnackbar)
                .setDuration(DURATION);

        // getColor with a resource id; the color is applied to the action text.
        snackbar.setActionTextColor(
                this.getResources().getColor(R.color.accent));
        // On any dismissal, by timeout, action or swipe, onDismissed forwards to
        // onSnackbarDismissed, which calls dismiss on the bar it gets.
        snackbar.addCallback(
                new Snackbar.Callback() {
                    public void onSnackbarDismissed(Snackbar bar, int event) {
                        if (bar != null) {
                            bar.dismiss();
                        }
                    }

                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        onSnackbarDismissed(transientBottomBar, event);
                    }
                });
        snackbar.show();
    }

    /**
     * Shows a deprecated version warning dialog.
     */

    protected void showDeprecatedVersionDialog() {
        ConfirmDialog.AlertDialogBuilder builder = new ConfirmDialog.AlertDialogBuilder(this);
        builder.setTitle(R.string.dialog_confirmation_title);
        builder.setMessage(R.string.deprecated_version_dialog_message);
        // Its only button runs onConfirmUpdate, and since it cannot be cancelled, the dialog
        // closes only through that button.
        builder.setNeutralButton(R.string.deprecated_version_dialog_negative_btn, this::onConfirmUpdate);
        builder.setCancelable(false);

        String tag = ConfirmDialog.AlertDialogBuilder.createTag();
        builder.show(tag);
    }

    /**
     * Shows cannot cancel order error dialog.
     */

    protected void showCannotCancelDialog() {
        ConfirmDialog.AlertDialogBuilder builder = new ConfirmDialog.AlertDialogBuilder(this);
        builder.setTitle(R.string.dialog_about_unable_to_cancel_order_title);
        builder.setMessage(R.string.available_crews_status_unavailable_status);
        builder.setNeutralButton(R.string.app_ok, null);
        // The one cancellable dialog here: back or outside touch closes it as the OK button does.
        builder.setCancelable(true);

        String tag = ConfirmDialog.AlertDialogBuilder.createTag();
        builder.show(tag);
    }

    /**
     * Shows black list error dialog.
     */

    protected void showBlackListDialog() {
        final String BLACK_LIST_DIALOG_TAG = "BLACK_LIST_DIALOG_TAG";
        BlackListDialog blackListDialogFragment = new BlackListDialog();
        // This activity receives the black-list dialog's events through BlackListDialog.Listener.
        blackListDialogFragment.setListener(this);
        blackListDialogFragment.setCancelable(false);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        blackListDialogFragment.show(fragmentManager, BLACK_LIST_DIALOG_TAG);
    }

    /**
     * Shows attribute error dialog.
     *
     * @param name                   Attribute name.
     * @param canRetry               Can retry.
     * @param canCancel              Can cancel.
     * @param attributeErrorCallback Callback.
     */

    protected void showAttributeErrorDialog(String name,
                                            boolean canRetry,
                                            boolean canCancel,
                                            AttributeErrorDialog.Listener attributeErrorCallback) {
        final String ATTRIBUTE_VALUE_ERROR_DIALOG_TAG = "ATTRIBUTE_VALUE_ERROR_DIALOG_TAG";
        AttributeErrorDialog attributeErrorDialogFragment = new AttributeErrorDialog();
        // A null or empty name leaves the dialog's value unset.
        if (name != null && !name.isEmpty()) {
            attributeErrorDialogFragment.setValue(name);
        }

        attributeErrorDialogFragment.setCanRetry(canRetry);
        attributeErrorDialogFragment.setCanCancel(canCancel);
        attributeErrorDialogFragment.setListener(attributeErrorCallback);
        attributeErrorDialogFragment.setCancelable(false);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        attributeErrorDialogFragment.show(fragmentManager, ATTRIBUTE_VALUE_ERROR_DIALOG_TAG);
    }

    /**
     * Shows insufficient funds dialog.
     *
     * @param balanceAllowed                  Balance top-up allowed.
     * @param cardAllowed                     Card allowed.
     * @param showBalance                     Balance information available.
     * @param insufficientFundsDialogListener Callback.
     */

    protected void showInsufficientFundsDialog(boolean balanceAllowed,
                                               boolean cardAllowed,
                                               boolean showBalance,
                                               InsufficientFundsDialog.Listener insufficientFundsDialogListener) {
        final String INSUFFICIENT_FUNDS_DIALOG_TAG = "INSUFFICIENT_FUNDS_DIALOG_TAG";
        InsufficientFundsDialog insufficientFundsDialogFragment = new InsufficientFundsDialog();
        insufficientFundsDialogFragment.setCancelable(false);
        insufficientFundsDialogFragment.setTopUpAvailable(balanceAllowed);
        insufficientFundsDialogFragment.setCardAvailable(cardAllowed);
        // The client name may be null when no client info is loaded.
        insufficientFundsDialogFragment.setClientName(getClientName());
        insufficientFundsDialogFragment.setShowBalance(showBalance);
        insufficientFundsDialogFragment.setListener(insufficientFundsDialogListener);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        insufficientFundsDialogFragment.show(fragmentManager, INSUFFICIENT_FUNDS_DIALOG_TAG);
    }

    /**
     * Shows payment failure error dialog.
     */

    protected void showPaymentFailureDialog() {
        // While one payment-failure dialog is up, or within 750 ms of its dismissal, further calls
        // do nothing.
        if (!errorDialogShown) {
            errorDialogShown = true;

            ConfirmDialog.AlertDialogBuilder builder = new ConfirmDialog.AlertDialogBuilder(this);
            builder.setTitle(R.string.finish_order_activity_payment_failure_title);
            builder.setMessage(R.string.no_internet_connection);

            // Without call support there is no call button, and the positive button's exit is the
            // only way out.
            if (PhoneCallHelper.isCallSupported()) {
                builder.setNeutralButton(R.string.call_and_exit_dialog_call_btn, this::callSupportAndExit);
            }

            builder.setPositiveButton(R.string.app_error_dialog_btn, this::exitApp);
            builder.setCancelable(false);
            // The flag is reset only after dismissal plus a 750 ms delay.
            builder.setOnDismissListener(this::scheduleResetErrorFlag);

            // A fixed tag instead of createTag, so dismissErrorDialog can find this dialog.
            builder.show("5148abae-e89a-445e-8d32-ac6d2b1be4ea");
        }
    }

    /**
     * Shows cannot proceed error dialog. Finishes activity on error.
     */

    protected void showMobileAppNotAllowedDialog() {
        ConfirmDialog.AlertDialogBuilder builder = new ConfirmDialog.AlertDialogBuilder(this);
        builder.setTitle(R.string.dialog_alert_title);
        builder.setMessage(R.string.activity_start_mobile_app_not_allowed);
        // The button leaves through the exit screen with result 1, the same sequence
        // finishWithResult uses.
        builder.setNeutralButton(R.string.app_error_dialog_btn, this::exitOnNotAllowed);
        builder.setCancelable(false);

        final String tag = ConfirmDialog.AlertDialogBuilder.createTag();
        builder.show(tag);
    }

    /**
     * Shows network error dialog.
     *
     * @param networkErrorCallback Callback.
     */

    public void showNetworkErrorDialog(NetworkErrorCallback networkErrorCallback) {
        ConfirmDialog.AlertDialogBuilder builder = new ConfirmDialog.AlertDialogBuilder(this);
        builder.setTitle(R.string.dialog_alert_title);
        builder.setMessage(R.string.dialog_network_error_msg);
        builder.setNeutralButton(R.string.dialog_network_error_neutral_btn, networkErrorCallback::onNeutralClicked);

        String phone = TaxiCompanyProvider.getInstance().getPhone();
        // The call button appears only when the company phone is non-empty; unlike
        // callSupportAndExit, there is no VTM phone fallback.
        if (!TextUtils.isEmpty(phone)) {
            builder.setNegativeButton(R.string.call_and_exit_dialog_call_btn, networkErrorCallback::onCallClicked);
        }

        VtmSelector vtmSelector = VtmSelector.getInstance();
        // The city-offer button needs visible cities or at least one VTM.
        if (vtmSelector.hasVisibleCities() || vtmSelector.hasVtms()) {
            builder.setExtraButton(R.string.dialog_city_offer_btn, networkErrorCallback::onCityOfferClicked);
        }

        // Up to four buttons, each routed to its own callback method.
        builder.setPositiveButton(R.string.dialog_network_error_positive_btn, networkErrorCallback::onRetryClicked);
        builder.setCancelable(false);

        final String tag = ConfirmDialog.AlertDialogBuilder.createTag();
        builder.show(tag);
    }

    /**
     * Show dialog with the order cost changed warning message.
     *
     * @param orderCostChangedDialogCallback Callback.
     */

    protected void showOrderCostChangedDialog(OrderCostChangedDialog.OrderCostChangedDialogListener orderCostChangedDialogCallback) {
        final String ORDER_COST_CHANGED_DIALOG_TAG = "ORDER_COST_CHANGED_DIALOG_TAG";
        final OrderCostChangedDialog orderCostChangedDialogFragment = new OrderCostChangedDialog(orderCostChangedDialogCallback);
        orderCostChangedDialogFragment.setCancelable(false);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        orderCostChangedDialogFragment.show(fragmentManager, ORDER_COST_CHANGED_DIALOG_TAG);
    }

    /**
     * Shows route validation dialog.
     *
     * @param responseData     Validation response.
     * @param positiveCallback Callback.
     * @param negativeCallback Callback.
     * @param errorCallback    Callback.
     */

    protected void showRouteValidationDialog(OrderForCreatingResponse.Data responseData,
                                             final BaseActivity.ActionCallback positiveCallback,
                                             final BaseActivity.ActionCallback negativeCallback,
                                             final BaseActivity.ActionCallback errorCallback) {
        // Missing data or route info shows nothing, and no callback runs.
        if (responseData == null || responseData.getRouteInfo() == null) return;

        ConfirmDialog.AlertDialogBuilder builder = new ConfirmDialog.AlertDialogBuilder(this);
        builder.setTitle(R.string.dialog_alert_title);
        builder.setMessage(responseData.message);

        builder.setPositiveButton(R.string.validate_dialog_positive_btn, () -> runPositiveCallback(positiveCallback));
        // The negative option appears only when the response allows creating the order.
        if (responseData.canCreateOrder) {
            builder.setNegativeButton(R.string.validate_dialog_negative_btn, () -> runNegativeCallback(negativeCallback));
        }

        builder.setNeutralButton(R.string.app_error_dialog_btn, () -> runErrorCallback(errorCallback));
        builder.setCancelable(false);

        String tag = ConfirmDialog.AlertDialogBuilder.createTag();
        builder.show(tag);
    }

    /**
     * Shows retry dialog whose action exits the process.
     */

    protected void showRetryDialog() {
        // The dialog is given exitProcess, so its action ends the process rather than retrying
        // anything here.
        final RetryDialog retryDialog = new RetryDialog(DialogsActivity::exitProcess);
        retryDialog.setCancelable(false);

        retryDialog.show(
                getSupportFragmentManager(), RetryDialog.TAG);
    }

    /**
     * Shows authorization error dialog.
     */

    protected void showWrongAuthDialog() {
        // The flag is checked before building, so repeated API errors show only one dialog.
        if (!wrongAuthDialogShown) {
            wrongAuthDialogShown = true;

            ConfirmDialog.AlertDialogBuilder builder = new ConfirmDialog.AlertDialogBuilder(this);
            builder.setTitle(R.string.dialog_alert_title);
            builder.setMessage(R.string.wrong_auth_dialog_msg);
            // Its button runs onAuthFinished; in AppRestoringActivity that restarts the app and
            // ends the process.
            builder.setNeutralButton(R.string.error_dialog_service_temporarily_unavailable_msg, this::onAuthFinished);
            builder.setCancelable(false);

            final String tag = ConfirmDialog.AlertDialogBuilder.createTag();
            builder.show(tag);
        }
    }

    /**
     * Starts cost change countdown with a cost change dialog.
     *
     * @param dialog   Fragment dialog.
     * @param function Function.
     */

    protected void startCountdown(DialogFragment dialog, Runnable function) {
        final long FIRST_DELAY = 1_000L;
        final long EVERY_DELAY = 1_000L;
        // The previous countdown is disposed so two intervals never drive dialogs at once.
        if (countdownSubscription != null) {
            countdownSubscription.dispose();
        }
        // Ticks are produced on the computation scheduler and handled on the main thread, since
        // dialog views may be touched only there. The first tick comes after 1 s and the next
        // every 1 s.
        countdownSubscription = Flowable.interval(FIRST_DELAY, EVERY_DELAY, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .map(ticks -> tickCountdown(dialog, function, (Long) ticks))
                .subscribe();
    }

    /**
     * Calls support service by phone or sends email.
     */

    @Override
    public void callSupport() {
        final VtmSelector vtmSelector = VtmSelector.getInstance();
        final VtmInfo selectedVtm = vtmSelector.getSelectedVtmInGroup();

        // Email is preferred whenever the selected VTM has a valid address; the phone is used only
        // otherwise.
        if (isVtmEmailAvailable()) {
            final TaxiCompanyProvider bradaDexProvider = TaxiCompanyProvider.getInstance();
            final String email = bradaDexProvider.getVtmEmail(selectedVtm);
            // The address goes into a mailto URI for the email opener.
            final String intentText = String.format("mailto:%s", email);
            UrlOpener.sendEmail(this, intentText);
        } else {
            final TaxiCompanyProvider bradaDexProvider = TaxiCompanyProvider.getInstance();
            final String phone = bradaDexProvider.getVtmPhone(selectedVtm);
            // A null VTM phone means neither email nor call happens.
            if (phone != null) {
                PhoneUtils.callPhone(this, phone);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing before super stops ticks from touching a dialog or running the function after
        // the activity is destroyed.
        if (countdownSubscription != null) {
            countdownSubscription.dispose();
            countdownSubscription = null;
        }
        super.onDestroy();
    }

    /**
     * Shows queued dialog fragments.
     */

    @Override
    protected void onResume() {
        super.onResume();

        if (pendingFragments != null) {
            try {
                // Drained in queue order. Each fragment is removed before its add is committed
                // with state loss allowed, and the commit is not run immediately.
                while (!pendingFragments.isEmpty()) {
                    final DialogFragment fragment = (DialogFragment) pendingFragments.remove(0);
                    getSupportFragmentManager().beginTransaction()
                            .add(fragment, null)
                            .commitAllowingStateLoss();
                }
            } catch (IllegalStateException exception) {
                // The fragment whose add threw has already been removed; any later ones stay
                // queued for the next onResume.
                Logger2.getInstance().logException(exception);
            }
        }
    }
}
