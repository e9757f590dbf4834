/*
 * Runs a chain of checks before an order is created, showing a blocking or confirming dialog for
 * the first check that fails and reporting the outcome to a ChecksCallback. runOrderChecks tests
 * the checks in a fixed order and stops at the first failure. A dialog answer sets a confirmation
 * flag and calls runOrderChecks again with the stored callback, so the chain resumes past the
 * answered check. Per-dialog "shown" flags stop the same dialog from stacking on repeated runs;
 * listeners clear them after a delay, and resetAllOrderDialogsFlags clears them all at once.
 * Order, address, payment, crew and client state come from shared singletons, and subclasses
 * supply the reactions to dialog outcomes.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import io.reactivex.disposables.Disposable;

import app.tracking.CrewTypesCache;

import app.crews.CrewsManager;

import app.order.OrderProvider;

import java.math.BigDecimal;
import java.util.List;

import analytics.AnalyticsManager;

import app.orders2.PaymentController;

import ordertime.TimeProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.view.activities.FireBaseActivity;

import auth.AuthManager;

import app.orders.AppSettings;
import dialogs.CostChangedDialog;

import app.logging.Logger2;

import fragments.BaseDialogFragment;
import dialogs.ConfirmDialog;

import xh.BonusFormatter;

import app.location.MapSettings;

import clientinfo.ClientInfoManager;

/**
 * Base activity holding the check chain and its dialog state. As a CostChangedDialog.Callback it
 * receives the cost-change dialog's answers through onPreCostError and onCostChangeDeclined.
 */
public abstract class OrderChecksActivity extends FireBaseActivity implements CostChangedDialog.Callback {

    //region ChecksCallback
    public interface ChecksCallback {
        /**
         * Called with false each time the chain stops, including while a dialog waits for an
         * answer. It can therefore fire several times during one order attempt before a final
         * true.
         */
        void onChecksResult(boolean _isChecksCompletedSuccessfully);
    }
    //endregion

    //region Fields
    private boolean _isStrictAddressesDialogShown;
    /**
     * Fields named "...Shown" guard against opening a second copy of a dialog. Fields named
     * "...Confirmed" or "...Chosen" record an answer so that the matching check is skipped on the
     * next run. resetAllOrderDialogsFlags clears both kinds.
     */
    private boolean _isNonStrictAddressesDialogShown;
    private boolean _isEntranceDialogShown;
    private boolean _isPhoneDialogShown;
    private boolean _isPaymentMethodsDialogShown;
    /**
     * When true, the coordinate check in runOrderChecks is skipped even if checkAddressCoordinates
     * still fails.
     */
    private boolean _isNonStrictAddressesDialogConfirmed;
    private boolean _isTimezoneDialogShown;
    private boolean _isTimezoneChangeDialogConfirmed;
    /**
     * Set by confirmBradaDexSelect. It suppresses the no-crews warning until the flags are reset.
     */
    private boolean _isBradaDexSelectConfirmed;
    private boolean _isEntranceRequiredDialogShown;
    private boolean _isBonusDialogShown;
    private boolean _isBonusDialogConfirmed;
    private boolean _isRadiusDialogShown;
    private boolean _isCashlessOfferDialogShown;
    /**
     * Set once the user answers the cashless offer, either by choosing cash or cashless, so the
     * offer is not asked again in the same attempt.
     */
    private boolean _isPaymentMethodChosen;
    /**
     * Last callback passed to runOrderChecks or checkDepartureAddress. Dialog handlers reuse it to
     * rerun the chain, so it must be set before any dialog can call back.
     */
    private ChecksCallback _callback;
    /**
     * Disposed and nulled by dismissCostChangedDialog and onPreCostError. A null value means there
     * is nothing to dispose.
     */
    private Disposable _countdownSubscription;
    private boolean _isAgreementDialogShown;
    private boolean _isCostChangedDialogShown;
    private boolean _isCostChangeDialogConfirmed;
    private boolean _isCrewsNotFoundWarningShown;
    private boolean _isPreOrderErrorDialogShown;
    //endregion

    //region Methods
    private String getStrictAddressesAlertMessage() {
        // The placeholder receives a newline followed by the address error from OrderProvider, so
        // the error text starts on its own line.
        return String.format(getString(R.string.dialog_strict_addresses_check_alert),
                "\n" + OrderProvider.getInstance().getAddressError());
    }

    /**
     * Uses the same template as the strict-address alert, but names the departure address instead
     * of a provider error.
     */
    private String getDepartureAddressAlertMessage() {
        return String.format(getString(R.string.dialog_strict_addresses_check_alert),
                "\n" + TaxophoneApplication.instance().getString(R.string.departure_address));
    }

    private String getNonStrictAddressesAlertMessage() {
        // Unlike the strict message, the warning text is passed straight to getString as a format
        // argument, without a leading newline.
        String addressErrorText = OrderProvider.getInstance().getAddressWarning();
        return getString(R.string.dialog_non_strict_addresses_check_alert, addressErrorText);
    }

    /**
     * Departure is tested first. A missing departure names the departure label, otherwise a
     * missing arrival names the arrival label, and when both are present the result is an empty
     * string. Newlines are stripped from the labels so they read inline in the sentence.
     */
    private String getAuctionErrorMessage() {
        AddressBeforeCreating addressArrival = OrderProvider.getInstance().getDestinationAddress();
        AddressBeforeCreating addressDeparture = OrderProvider.getInstance().getDepartureAddress();
        String auctionErrorMessageTemplate = getString(R.string.dialog_auction_addresses_check_error);
        String addressText = "";
        if (addressDeparture == null || addressDeparture.isEmptyAddress()) {
            addressText =
                    String.format(
                            auctionErrorMessageTemplate,
                            getString(R.string.departure_address_lable).replaceAll("\n", "")
                    );
        } else if (addressArrival == null || addressArrival.isEmptyAddress()) {
            addressText =
                    String.format(
                            auctionErrorMessageTemplate,
                            getString(R.string.arrival_address_lable).replaceAll("\n", "")
                    );
        }
        return addressText;
    }

    /**
     * Uses the same priority as getAuctionErrorMessage, so the address the user is sent to edit
     * matches the one the message names. Returns null when both addresses are present and
     * non-empty.
     */
    private AddressIndex getMissingAddressIndex() {
        AddressBeforeCreating arrivalAddress = OrderProvider.getInstance().getDestinationAddress();
        AddressBeforeCreating departureAddress = OrderProvider.getInstance().getDepartureAddress();
        if (departureAddress != null && !departureAddress.isEmptyAddress()) {
            if (arrivalAddress != null && !arrivalAddress.isEmptyAddress()) {
                return null;
            }
            return AddressIndex.ARRIVAL;
        }
        return AddressIndex.DEPARTURE;
    }

    private void enterEntranceForCurrentAddress() {
        // Corrects the address that OrderProvider reports as needing correction. This is the
        // positive button of the strict-address dialog.
        enterEntranceForAddress(OrderProvider.getInstance().getAddressIndexToCorrect());
    }

    private void enterEntranceForMissingAddress() {
        // Positive button of the auction missing-address dialog. It may pass null to
        // enterEntranceForAddress if both addresses are filled by the time the button is pressed.
        enterEntranceForAddress(getMissingAddressIndex());
    }

    /**
     * Returns null when there is no client info. Otherwise one of three templates is filled with
     * the client name.
     */
    private String getCashlessOfferMessage(ClientInfo _clientInfo) {
        String message = null;

        if (_clientInfo != null) {
            String username = _clientInfo.getName();
            // Entity clients are tested first. Because && binds tighter than ||, the family text
            // applies to a simple-user family account, or to a super-user family account that has
            // employees. A super user without employees gets the individual text.
            if (_clientInfo.getClientType().equals(ClientInfo.ClientType.ENTITY)) {
                message = String.format(getString(R.string.dialog_cashless_offer_entity_msg), username);
            } else if (_clientInfo.isFamilyAccountForSimpleUser()
                    || _clientInfo.isFamilyAccountForSuperUser() && _clientInfo.hasEmployees()) {
                message = String.format(getString(R.string.dialog_cashless_offer_family_msg), username);
            } else {
                message = String.format(getString(R.string.dialog_cashless_offer_individual_msg), username);
            }
        }

        return message;
    }

    /**
     * Returns an empty string when there is no uncreated order or no departure timezone. The
     * timezone dialog then shows a blank message rather than failing.
     */
    private String getTimezoneWarningMessage() {
        UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
        if (uncreatedOrder == null) {
            return "";
        }
        TaxophoneTimeZone departureTimezone = uncreatedOrder.getDepartureTimezone();
        if (departureTimezone == null) {
            return "";
        }
        TimeProvider timeProvider = TimeProvider.getInstance();
        String departureDateString = timeProvider.formatDate(uncreatedOrder.getDepartureTimeInDateFormat(), true);
        String departureTimezoneString = timeProvider.formatTimezone(departureTimezone);
        // Fills the warning with the formatted departure date and the departure timezone.
        return String.format(getString(R.string.timezone_dialog_warning_mgs), departureDateString, departureTimezoneString);
    }

    /**
     * The cost recorded in PaymentController wins when it is positive. Otherwise, with auction
     * available, the preliminary cost for the selected crew type is used, and anything else gives
     * 0. Example: controller cost 0, auction available, preliminary cost 350 gives 350.
     */
    private double getAuctionCostForCurrentCrew() {
        double cost = PaymentController.getInstance().getAuctionCost();
        if (cost > 0) {
            return cost;
        }
        if (OrderProvider.getInstance().isAuctionAvailable()) {
            OrderPreliminaryInfo orderPreliminaryInfo = OrderProvider.getInstance().getPreliminaryInfo();
            CrewType type = CrewTypesCache.getInstance().getSelectedCrewType();

            if (orderPreliminaryInfo != null && type != null) {
                return orderPreliminaryInfo.getCostForCrewGroup(type).getCost();
            }
        }

        return 0;
    }

    /**
     * Used after the max-orders and in-past rejections so the next attempt starts without a chosen
     * crew.
     */
    private void clearSelectedCrew() {
        UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null) {
            uncreatedOrder.setSelectedCrew(null);
        }
    }

    /**
     * The callback runs first. After 750 ms the shown flag is cleared and the countdown is
     * disposed. Until then, a rerun of the checks still sees the flag set and does not open this
     * dialog again.
     */
    private void dismissCostChangedDialog(final Runnable _finishCallback, DialogInterface _dialog) {
        if (_finishCallback != null) {
            _finishCallback.run();
        }
        new Handler().postDelayed(() -> {
            _isCostChangedDialogShown = false;
            if (_countdownSubscription != null) {
                _countdownSubscription.dispose();
                _countdownSubscription = null;
            }
        }, 750L);
    }

    /**
     * Unlike the dismiss path, the cancel path only clears the flag and leaves the countdown
     * subscription alone.
     */
    private void cancelCostChangedDialog(final Runnable _finishCallback, DialogInterface _dialog) {
        if (_finishCallback != null) {
            _finishCallback.run();
        }
        new Handler().postDelayed(() -> _isCostChangedDialogShown = false, 750L);
    }

    /**
     * Passed to startCountdown. It clears the flag at once, without the 750 ms delay the listeners
     * use.
     */
    private void resetCostChangedOnDismiss() {
        _isCostChangedDialogShown = false;
    }

    /**
     * The timezone cancel and dismiss handlers behave the same way: they run the callback, then
     * clear the shown flag after 750 ms.
     */
    private void cancelTimezoneDialog(final Runnable _finishCallback, DialogInterface _dialog) {
        if (_finishCallback != null) {
            _finishCallback.run();
        }
        new Handler().postDelayed(() -> _isTimezoneDialogShown = false, 750L);
    }

    private void dismissTimezoneDialog(final Runnable _finishCallback, DialogInterface _dialog) {
        if (_finishCallback != null) {
            _finishCallback.run();
        }
        new Handler().postDelayed(() -> _isTimezoneDialogShown = false, 750L);
    }

    /**
     * Only the cancel path needs this delayed reset. The accept and decline buttons clear the flag
     * directly.
     */
    private void cancelAgreementDialog(final Runnable _finishCallback, DialogInterface _dialog) {
        if (_finishCallback != null) {
            _finishCallback.run();
        }
        new Handler().postDelayed(() -> _isAgreementDialogShown = false, 750L);
    }

    /**
     * Clears the flag before handing over to the subclass, so a rerun from onAgreegmentAccepted
     * can show the agreement again.
     */
    private void acceptAgreement() {
        _isAgreementDialogShown = false;
        onAgreegmentAccepted();
    }

    /**
     * Clears the flag in the same way as acceptAgreement, then hands the decline over to the
     * subclass.
     */
    private void declineAgreement() {
        _isAgreementDialogShown = false;
        onAgreegmentDeclined();
    }

    /**
     * Here the reset is scheduled before the callback runs. Because the reset is delayed either
     * way, the flag still outlives the callback.
     */
    private void dismissNonStrictAddressesDialog(final Runnable _finishCallback, DialogInterface _dialog) {
        new Handler().postDelayed(() -> _isNonStrictAddressesDialogShown = false, 750L);
        if (_finishCallback != null) {
            _finishCallback.run();
        }
    }

    private void cancelNonStrictAddressesDialog(final Runnable _finishCallback, DialogInterface _dialog) {
        new Handler().postDelayed(() -> _isNonStrictAddressesDialogShown = false, 750L);
        if (_finishCallback != null) {
            _finishCallback.run();
        }
    }

    /**
     * The bonus dialog handlers use the same schedule-then-callback order. The flag clears 750 ms
     * later whichever way the dialog closes.
     */
    private void dismissBonusDialog(final Runnable _finishCallback, DialogInterface _dialog) {
        new Handler().postDelayed(() -> _isBonusDialogShown = false, 750L);
        if (_finishCallback != null) {
            _finishCallback.run();
        }
    }

    private void cancelBonusDialog(final Runnable _finishCallback, DialogInterface _dialog) {
        new Handler().postDelayed(() -> _isBonusDialogShown = false, 750L);
        if (_finishCallback != null) {
            _finishCallback.run();
        }
    }

    /**
     * Negative button of the bonus dialog. It clears the order-creating state before notifying the
     * subclass that checks were cancelled.
     */
    private void onBonusDialogCancelled() {
        OrderProvider.getInstance().setOrderCreating(false);
        onChecksCancelled();
    }

    /**
     * Both the client and the crew side must allow auctions. The crew side counts as allowing them
     * if OrderProvider reports auction availability or the selected crew type supports auctions.
     * Example: client allowed, provider false, crew type supports auctions gives true; null client
     * info gives false.
     */
    private boolean isAuctionAvailable() {
        boolean isAuctionAvailable = OrderProvider.getInstance().isAuctionAvailable();
        boolean selectedCrewTypeSupportAuction = false;
        boolean clientSupportAuction = false;
        CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();

        if (clientInfo != null) {
            clientSupportAuction = clientInfo.canUseAuctionOrders();
        }
        if (isAuctionAvailable || (selectedCrewType != null && selectedCrewType.canUseAuctionOrders())) {
            selectedCrewTypeSupportAuction = true;
        }
        return clientSupportAuction && selectedCrewTypeSupportAuction;
    }

    /**
     * The departure-address dialog clears its flag after 100 ms instead of 750 ms. That flag is
     * also read by checkDepartureAddress.
     */
    private void dismissStrictAddressesDialog(final Runnable _finishCallback, DialogInterface _dialog) {
        if (_finishCallback != null) {
            _finishCallback.run();
        }
        new Handler().postDelayed(() -> _isStrictAddressesDialogShown = false, 100L);
    }

    private void cancelStrictAddressesDialog(final Runnable _finishCallback, DialogInterface _dialog) {
        if (_finishCallback != null) {
            _finishCallback.run();
        }
        new Handler().postDelayed(() -> _isStrictAddressesDialogShown = false, 100L);
    }

    /**
     * The entrance, entrance-required, radius and cashless-offer pairs below share one pattern:
     * schedule the 750 ms flag reset, then run the callback.
     */
    private void cancelEntranceDialog(final Runnable _finishCallback, DialogInterface _dialog) {
        new Handler().postDelayed(() -> _isEntranceDialogShown = false, 750L);
        if (_finishCallback != null) {
            _finishCallback.run();
        }
    }

    private void dismissEntranceDialog(final Runnable _finishCallback, DialogInterface _dialog) {
        new Handler().postDelayed(() -> _isEntranceDialogShown = false, 750L);
        if (_finishCallback != null) {
            _finishCallback.run();
        }
    }

    private void cancelEntranceRequiredDialog(final Runnable _finishCallback, DialogInterface _dialog) {
        new Handler().postDelayed(() -> _isEntranceRequiredDialogShown = false, 750L);
        if (_finishCallback != null) {
            _finishCallback.run();
        }
    }

    private void dismissEntranceRequiredDialog(final Runnable _finishCallback, DialogInterface _dialog) {
        new Handler().postDelayed(() -> _isEntranceRequiredDialogShown = false, 750L);
        if (_finishCallback != null) {
            _finishCallback.run();
        }
    }

    private void cancelRadiusDialog(final Runnable _finishCallback, DialogInterface _dialog) {
        new Handler().postDelayed(() -> _isRadiusDialogShown = false, 750L);
        if (_finishCallback != null) {
            _finishCallback.run();
        }
    }

    private void dismissRadiusDialog(final Runnable _finishCallback, DialogInterface _dialog) {
        new Handler().postDelayed(() -> _isRadiusDialogShown = false, 750L);
        if (_finishCallback != null) {
            _finishCallback.run();
        }
    }

    private void cancelCashlessOfferDialog(final Runnable _finishCallback, DialogInterface _dialog) {
        new Handler().postDelayed(() -> _isCashlessOfferDialogShown = false, 750L);
        if (_finishCallback != null) {
            _finishCallback.run();
        }
    }

    private void dismissCashlessOfferDialog(final Runnable _finishCallback, DialogInterface _dialog) {
        new Handler().postDelayed(() -> _isCashlessOfferDialogShown = false, 750L);
        if (_finishCallback != null) {
            _finishCallback.run();
        }
    }

    /**
     * The crews-not-found, pre-order-error, phone and payment-methods pairs run the callback
     * first, then schedule the 750 ms reset.
     */
    private void cancelCrewsNotFoundDialog(final Runnable _finishCallback, DialogInterface _dialog) {
        if (_finishCallback != null) {
            _finishCallback.run();
        }
        new Handler().postDelayed(() -> _isCrewsNotFoundWarningShown = false, 750L);
    }

    private void dismissCrewsNotFoundDialog(final Runnable _finishCallback, DialogInterface _dialog) {
        if (_finishCallback != null) {
            _finishCallback.run();
        }
        new Handler().postDelayed(() -> _isCrewsNotFoundWarningShown = false, 750L);
    }

    private void cancelPreOrderErrorDialog(final Runnable _finishCallback, DialogInterface _dialog) {
        if (_finishCallback != null) {
            _finishCallback.run();
        }
        new Handler().postDelayed(() -> _isPreOrderErrorDialogShown = false, 750L);
    }

    private void dismissPreOrderErrorDialog(final Runnable _finishCallback, DialogInterface _dialog) {
        if (_finishCallback != null) {
            _finishCallback.run();
        }
        new Handler().postDelayed(() -> _isPreOrderErrorDialogShown = false, 750L);
    }

    private void cancelPhoneDialog(final Runnable _finishCallback, DialogInterface _dialog) {
        if (_finishCallback != null) {
            _finishCallback.run();
        }
        new Handler().postDelayed(() -> _isPhoneDialogShown = false, 750L);
    }

    private void dismissPhoneDialog(final Runnable _finishCallback, DialogInterface _dialog) {
        if (_finishCallback != null) {
            _finishCallback.run();
        }
        new Handler().postDelayed(() -> _isPhoneDialogShown = false, 750L);
    }

    private void cancelPaymentMethodDialog(final Runnable _finishCallback, DialogInterface _dialog) {
        if (_finishCallback != null) {
            _finishCallback.run();
        }
        new Handler().postDelayed(() -> _isPaymentMethodsDialogShown = false, 750L);
    }

    private void dismissPaymentMethodDialog(final Runnable _finishCallback, DialogInterface _dialog) {
        if (_finishCallback != null) {
            _finishCallback.run();
        }
        new Handler().postDelayed(() -> _isPaymentMethodsDialogShown = false, 750L);
    }

    /**
     * Needs the auction-order flag, a positive recorded auction cost, and client and crew support
     * as tested by isAuctionAvailable.
     */
    protected boolean isAuctionOrderAvailable() {
        return PaymentController.getInstance().isAuctionOrder()
                && PaymentController.getInstance().getAuctionCost() > 0
                && isAuctionAvailable();
    }

    /**
     * Reads OrderProvider's auction mode instead of PaymentController's auction-order flag, and
     * needs no cost. Client and selected crew type must both support auctions.
     */
    protected boolean isAuctionOrderWithTypeCheck() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        boolean isClientInfoValid = clientInfo != null && clientInfo.canUseAuctionOrders();
        boolean isAuctionMode = OrderProvider.getInstance().isAuctionMode();
        CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
        boolean isAuctionOrder =
                isClientInfoValid
                        && isAuctionMode
                        && selectedCrewType != null
                        && selectedCrewType.canUseAuctionOrders();
        return isAuctionOrder;
    }

    /**
     * True only when one of the two auction tests holds and at least one of the departure or
     * arrival addresses is missing or empty.
     */
    private boolean isEntranceNeeded() {
        AddressBeforeCreating arrivalAddress = OrderProvider.getInstance().getDestinationAddress();
        AddressBeforeCreating departureAddress = OrderProvider.getInstance().getDepartureAddress();

        return (isAuctionOrderAvailable() || isAuctionOrderWithTypeCheck())
                && (arrivalAddress == null || arrivalAddress.isEmptyAddress() || departureAddress == null || departureAddress.isEmptyAddress());
    }

    /**
     * Does nothing for a null dialog or an empty tag. executePendingTransactions commits the
     * fragment at once, so the getDialog() call that follows in the callers can see the created
     * dialog.
     */
    private void showDialog(BaseDialogFragment _dialog, boolean cancelable, String tag) {
        if (_dialog != null && !TextUtils.isEmpty(tag)) {
            _dialog.setCancelable(cancelable);
            _dialog.showWithTag(getSupportFragmentManager(), tag);
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Attaches dismiss and cancel listeners chosen by tag. Each listener runs the given callback
     * and clears the matching shown flag. Unknown tags, a null dialog or an empty tag get no
     * listeners. An IllegalStateException from the switch is logged and not rethrown.
     */
    private void bindDialogDismissal(Dialog dialog, String tag, Runnable callback) {
        if (dialog == null || tag == null || tag.isEmpty()) {
            return;
        }
        try {
            switch (tag) {
                // entrance / strict addresses dialog
                case "da245850-ba53-4de4-8df3-54b275bc720c":
                    dialog.setOnDismissListener(_dialog -> dismissEntranceDialog(callback, _dialog));
                    dialog.setOnCancelListener(_dialog -> cancelEntranceDialog(callback, _dialog));
                    break;
                // non-strict addresses dialog
                case "c72a7b28-6939-4abc-b9da-bf556e3b9162":
                    dialog.setOnDismissListener(_dialog -> dismissNonStrictAddressesDialog(callback, _dialog));
                    dialog.setOnCancelListener(_dialog -> cancelNonStrictAddressesDialog(callback, _dialog));
                    break;
                // bonus dialog
                case "f53fbd51-46f5-48f1-b4dd-abe1818262ef":
                    dialog.setOnDismissListener(_dialog -> dismissBonusDialog(callback, _dialog));
                    dialog.setOnCancelListener(_dialog -> cancelBonusDialog(callback, _dialog));
                    break;
                // entrance required dialog
                case "1949a6ab-da3d-42e4-bc65-1184f381105a":
                    dialog.setOnDismissListener(_dialog -> cancelEntranceRequiredDialog(callback, _dialog));
                    dialog.setOnCancelListener(_dialog -> dismissEntranceRequiredDialog(callback, _dialog));
                    break;
                // radius dialog
                case "4a13e6cf-2ea8-407c-b96a-36c3a4ed5fab":
                    dialog.setOnDismissListener(_dialog -> dismissRadiusDialog(callback, _dialog));
                    dialog.setOnCancelListener(_dialog -> cancelRadiusDialog(callback, _dialog));
                    break;
                // cashless offer dialog
                case "713e5e82-9a18-4c9a-8f43-044c62e2f752":
                    dialog.setOnDismissListener(_dialog -> dismissCashlessOfferDialog(callback, _dialog));
                    dialog.setOnCancelListener(_dialog -> cancelCashlessOfferDialog(callback, _dialog));
                    break;
                // crews not found dialog
                case "8f2004e9-31c8-4684-bb5b-f20cf614b8c8":
                    dialog.setOnDismissListener(_dialog -> dismissCrewsNotFoundDialog(callback, _dialog));
                    dialog.setOnCancelListener(_dialog -> cancelCrewsNotFoundDialog(callback, _dialog));
                    break;
                // phone to dial dialog
                case "8504cc2e-1654-4e16-8d22-0bdc8c3ce1ae":
                    dialog.setOnDismissListener(_dialog -> cancelPhoneDialog(callback, _dialog));
                    dialog.setOnCancelListener(_dialog -> dismissPhoneDialog(callback, _dialog));
                    break;
                // departure address dialog
                case "2cbfb6fb-6776-4290-821a-53aeb4d57a0d":
                    dialog.setOnDismissListener(_dialog -> dismissStrictAddressesDialog(callback, _dialog));
                    dialog.setOnCancelListener(_dialog -> cancelStrictAddressesDialog(callback, _dialog));
                    break;
                // timezone dialog
                case "c37b43e5-01f7-4413-a7f7-df85a317647a":
                    dialog.setOnDismissListener(_dialog -> cancelTimezoneDialog(callback, _dialog));
                    dialog.setOnCancelListener(_dialog -> dismissTimezoneDialog(callback, _dialog));
                    break;
                // no payment methods dialog
                case "300b2b32-753a-4541-85a4-ebcaa1aaad04":
                    dialog.setOnDismissListener(_dialog -> dismissPaymentMethodDialog(callback, _dialog));
                    dialog.setOnCancelListener(_dialog -> cancelPaymentMethodDialog(callback, _dialog));
                    break;
                // This tag is also used by showDialog, bindDialogDismissal and dismissAllDialogs
                // for the cost-changed dialog. All of these must agree on the same string.
                case "ORDER_COST_CHANGED_DIALOG_TAG":
                    dialog.setOnDismissListener(_dialog -> dismissCostChangedDialog(callback, _dialog));
                    dialog.setOnCancelListener(_dialog -> cancelCostChangedDialog(callback, _dialog));
                    break;
                // auction pre-order error dialog
                case "b8227016-a904-49e5-8b03-6c4cea60396e":
                    dialog.setOnDismissListener(_dialog -> dismissPreOrderErrorDialog(callback, _dialog));
                    dialog.setOnCancelListener(_dialog -> cancelPreOrderErrorDialog(callback, _dialog));
                    break;
                // client agreement dialog
                case "5fcb058a-f65b-4062-8d8b-3c4f65db7a0d":
                    // The agreement dialog gets only a cancel listener. Its buttons clear the flag
                    // through acceptAgreement and declineAgreement.
                    dialog.setOnCancelListener(_dialog -> cancelAgreementDialog(callback, _dialog));
                    break;
            }
        } catch (IllegalStateException ex) {
            Logger2.getInstance().logException(ex);
        }
    }

    /**
     * Dismisses the tagged fragments one by one. The shown flags are not touched here.
     */
    protected void dismissAllDialogs() {
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "da245850-ba53-4de4-8df3-54b275bc720c");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "c72a7b28-6939-4abc-b9da-bf556e3b9162");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "f53fbd51-46f5-48f1-b4dd-abe1818262ef");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "1949a6ab-da3d-42e4-bc65-1184f381105a");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "4a13e6cf-2ea8-407c-b96a-36c3a4ed5fab");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "713e5e82-9a18-4c9a-8f43-044c62e2f752");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "8f2004e9-31c8-4684-bb5b-f20cf614b8c8");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "8504cc2e-1654-4e16-8d22-0bdc8c3ce1ae");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "2cbfb6fb-6776-4290-821a-53aeb4d57a0d");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "c37b43e5-01f7-4413-a7f7-df85a317647a");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "300b2b32-753a-4541-85a4-ebcaa1aaad04");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "ORDER_COST_CHANGED_DIALOG_TAG");
    }

    /**
     * Clears both the shown and the confirmed flags, so the next run asks every question again.
     * _callback and the countdown subscription are left as they are.
     */
    private void resetAllOrderDialogsFlags() {
        _isStrictAddressesDialogShown = false;
        _isNonStrictAddressesDialogShown = false;
        _isNonStrictAddressesDialogConfirmed = false;
        _isEntranceDialogShown = false;
        _isTimezoneDialogShown = false;
        _isTimezoneChangeDialogConfirmed = false;
        _isRadiusDialogShown = false;
        _isAgreementDialogShown = false;
        _isCashlessOfferDialogShown = false;
        _isPaymentMethodChosen = false;
        _isPhoneDialogShown = false;
        _isEntranceRequiredDialogShown = false;
        _isBonusDialogShown = false;
        _isBonusDialogConfirmed = false;
        _isCostChangedDialogShown = false;
        _isCostChangeDialogConfirmed = false;
        _isPaymentMethodsDialogShown = false;
        _isBradaDexSelectConfirmed = false;
        _isCrewsNotFoundWarningShown = false;
        _isPreOrderErrorDialogShown = false;
    }

    /**
     * Returns false whenever crew tracking is disabled, whatever crews exist. It returns true only
     * for a non-null, non-empty active list.
     */
    protected boolean hasAvailableCrews() {
        if (CrewsManager.getInstance().isCrewsTrackingEnabled()) {
            List activeCrews = CrewsManager.getInstance().getActiveCrews();
            return activeCrews != null && !activeCrews.isEmpty();
        }
        return false;
    }

    /** Checks and their dialogs run only on a screen that is not finishing or destroyed. */
    protected boolean isActivityActive() {
        return !isFinishing() && !isDestroyed();
    }

    /**
     * Запускает метод из callback в случае прохождения всех проверку, иначе - обрабатывает ошибку
     *
     * @param _callback - метод который будет выполнен в случае прохождения проверок
     */
    protected void runOrderChecks(final ChecksCallback _callback) {
        // Returns without calling the callback when the screen is finishing or destroyed.
        if (!isActivityActive()) {
            return;
        }

        // Stored so that dialog handlers such as confirmTimezoneChange can rerun the chain with
        // the same callback.
        this._callback = _callback;
        OrderProvider orderProvider = OrderProvider.getInstance();
        UncreatedOrder uncreatedOrder = orderProvider.getUncreatedOrder();

        // Bus and partner selections are refused at once, without a dialog and without resetting
        // any flags.
        if (CrewTypesCache.getInstance().isBusesSelected()) {
            _callback.onChecksResult(false);
            return;
        }

        if (CrewTypesCache.getInstance().isPartnerSelected()) {
            _callback.onChecksResult(false);
            return;
        }
        // A prior order combined with an auction is refused. The flag is set before the dialog is
        // shown and is cleared 750 ms after the dialog closes.
        if (!_isPreOrderErrorDialogShown && uncreatedOrder.isPrior()
                && (orderProvider.isAuctionAvailable() || PaymentController.getInstance().isAuctionOrder())) {
            _isPreOrderErrorDialogShown = true;
            ConfirmDialog dialog = new ConfirmDialog.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessageRes(R.string.auction_pre_order_error)
                    .setPositiveButton(R.string.app_error_dialog_btn, null)
                    .setCancelable(true)
                    .create("b8227016-a904-49e5-8b03-6c4cea60396e");
            showDialog(dialog, false, "b8227016-a904-49e5-8b03-6c4cea60396e");
            bindDialogDismissal(dialog.getDialog(), "b8227016-a904-49e5-8b03-6c4cea60396e", dialog::dismiss);
            _callback.onChecksResult(false);
            return;
        }
        CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        // This gate uses a broader OR than isAuctionAvailable. Either the auction-order flag or
        // provider availability is enough, as long as both the crew type and the client support
        // auctions.
        boolean isAuctionOrder = PaymentController.getInstance().isAuctionOrder() || orderProvider.isAuctionAvailable();
        if (isAuctionOrder && selectedCrewType != null && selectedCrewType.canUseAuctionOrders() && clientInfo != null && clientInfo.canUseAuctionOrders()) {
            final double minAuctionCost = selectedCrewType.getMinAuctionCost();
            final double maxAuctionCost = selectedCrewType.getMaxAuctionCost();
            double currentCost = getAuctionCostForCurrentCrew();

            // A bound of 0 or less disables that side of the range. Example: min 100, max 0
            // rejects a cost of 80 but accepts 5000. The callback hears false first, and
            // onAuctionPriceOutOfRange is posted 250 ms later.
            if ((currentCost < minAuctionCost && minAuctionCost > 0) || (currentCost > maxAuctionCost && maxAuctionCost > 0)) {
                _callback.onChecksResult(false);
                new Handler().postDelayed(this::onAuctionPriceOutOfRange, 250L);
                return;
            }
        }
        // Once the order count reaches the maximum, order creation is stopped. This dialog is
        // shown untagged and with no shown flag, so each run that reaches the limit opens it
        // again.
        if (orderProvider.getTaxophoneOrdersCount() >= orderProvider.getMaxOrdersCount()) {
            orderProvider.setOrderCreating(false);
            new ConfirmDialog.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessageRes(R.string.orders_max_limit_warning)
                    .setPositiveButton(R.string.app_error_dialog_btn, null)
                    .setCancelable(true).show(null);
            // Flags are reset and the selected crew is cleared, so the user restarts from a clean
            // state after closing the alert.
            resetAllOrderDialogsFlags();
            _callback.onChecksResult(false);
            clearSelectedCrew();
            return;
        }
        // An order time in the past is handled like the max-orders case: alert, reset the flags,
        // clear the crew, report false.
        if (TimeProvider.getInstance().isInPast()) {
            orderProvider.setOrderCreating(false);
            new ConfirmDialog.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessageRes(R.string.activity_main_order_in_past_warning)
                    .setPositiveButton(R.string.app_error_dialog_btn, null)
                    .setCancelable(true)
                    .show(null);
            resetAllOrderDialogsFlags();
            clearSelectedCrew();
            _callback.onChecksResult(false);
            return;
        }

        // From here the checks form an else-if chain, so at most one of these dialogs opens per
        // run. Strict validation failure sends the user to correct the address that OrderProvider
        // names.
        if (!orderProvider.validateAddresses()) {
            // This branch and the auction missing-address branch share _isEntranceDialogShown and
            // the same tag, so only one of the two dialogs can be open at a time.
            if (!_isEntranceDialogShown) {
                _isEntranceDialogShown = true;
                ConfirmDialog dialog = new ConfirmDialog.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_alert_title)
                        .setMessage(getStrictAddressesAlertMessage())
                        .setPositiveButton(R.string.enter_entrance_msg, this::enterEntranceForCurrentAddress)
                        .setNegativeButton(R.string.app_error_dialog_btn, this::onChecksCancelled)
                        .setCancelable(false)
                        .create("da245850-ba53-4de4-8df3-54b275bc720c");
                showDialog(dialog, false, "da245850-ba53-4de4-8df3-54b275bc720c");
                bindDialogDismissal(dialog.getDialog(), "da245850-ba53-4de4-8df3-54b275bc720c", dialog::dismiss);
            }
            _callback.onChecksResult(false);
        } else if (isEntranceNeeded()) {
            if (!_isEntranceDialogShown) {
                _isEntranceDialogShown = true;
                ConfirmDialog dialog = new ConfirmDialog.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_alert_title)
                        .setMessage(getAuctionErrorMessage())
                        .setPositiveButton(R.string.enter_entrance_msg, this::enterEntranceForMissingAddress)
                        .setNegativeButton(R.string.app_error_dialog_btn, this::onChecksCancelled)
                        .setCancelable(false)
                        .create("da245850-ba53-4de4-8df3-54b275bc720c");
                showDialog(dialog, false, "da245850-ba53-4de4-8df3-54b275bc720c");
                bindDialogDismissal(dialog.getDialog(), "da245850-ba53-4de4-8df3-54b275bc720c", dialog::dismiss);
            }
            _callback.onChecksResult(false);
        } else if (!orderProvider.checkAddressCoordinates() && !_isNonStrictAddressesDialogConfirmed) {
            if (!_isNonStrictAddressesDialogShown) {
                _isNonStrictAddressesDialogShown = true;
                ConfirmDialog dialog = new ConfirmDialog.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_alert_title)
                        .setMessage(getNonStrictAddressesAlertMessage())
                        .setPositiveButton(R.string.app_ok, this::confirmNonStrictAddresses)
                        .setCancelable(true)
                        .create("da245850-ba53-4de4-8df3-54b275bc720c");
                showDialog(dialog, true, "c72a7b28-6939-4abc-b9da-bf556e3b9162");
                bindDialogDismissal(dialog.getDialog(), "c72a7b28-6939-4abc-b9da-bf556e3b9162", dialog::dismiss);
            }
            _callback.onChecksResult(false);
        } else if (orderProvider.isEntranceRequired() && orderProvider.hasNoEntrance()) {
            if (!_isEntranceRequiredDialogShown) {
                _isEntranceRequiredDialogShown = true;
                ConfirmDialog dialog = new ConfirmDialog.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_alert_title)
                        .setMessageRes(R.string.address_editable_entrance_required_dialog_msg)
                        .setPositiveButton(R.string.enter_entrance_msg, this::confirmEntranceRequired)
                        .setNegativeButton(R.string.app_error_dialog_btn, this::onEntranceRequiredCancelled)
                        .setCancelable(false)
                        .create("1949a6ab-da3d-42e4-bc65-1184f381105a");
                showDialog(dialog, false, "1949a6ab-da3d-42e4-bc65-1184f381105a");
                bindDialogDismissal(dialog.getDialog(), "1949a6ab-da3d-42e4-bc65-1184f381105a", dialog::dismiss);
            }
            _callback.onChecksResult(false);
        } else if (!MapSettings.getInstance().isOrderInServiceArea(true)) {
            if (!_isRadiusDialogShown) {
                _isRadiusDialogShown = true;
                ConfirmDialog dialog = new ConfirmDialog.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_alert_title)
                        .setMessageRes(R.string.not_in_radius_of_taxi)
                        .setPositiveButton(R.string.app_ok, this::onChecksCancelled)
                        .setCancelable(false)
                        .create("4a13e6cf-2ea8-407c-b96a-36c3a4ed5fab");
                showDialog(dialog, false, "4a13e6cf-2ea8-407c-b96a-36c3a4ed5fab");
                bindDialogDismissal(dialog.getDialog(), "4a13e6cf-2ea8-407c-b96a-36c3a4ed5fab", dialog::dismiss);
            }
            _callback.onChecksResult(false);
        } else if (PaymentController.getInstance().isCashlessPaymentUsed()
                && PaymentController.getInstance().isNotPaymentBlocked() && !_isPaymentMethodChosen) {
            if (!_isCashlessOfferDialogShown) {
                _isCashlessOfferDialogShown = true;
                ConfirmDialog dialog = new ConfirmDialog.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_confirmation_title)
                        .setMessage(getCashlessOfferMessage(ClientInfoManager.getInstance().getClientInfo()))
                        .setPositiveButton(R.string.app_yes, this::choosePaymentCashless)
                        .setNegativeButton(R.string.app_no, this::choosePaymentCash)
                        .setCancelable(false)
                        .create("713e5e82-9a18-4c9a-8f43-044c62e2f752");
                showDialog(dialog, false, "713e5e82-9a18-4c9a-8f43-044c62e2f752");
                bindDialogDismissal(dialog.getDialog(), "713e5e82-9a18-4c9a-8f43-044c62e2f752", dialog::dismiss);
            }
            _callback.onChecksResult(false);
        } else if (PaymentController.getInstance().isBonusAvailable() && !_isBonusDialogConfirmed) {
            if (!_isBonusDialogShown) {
                _isBonusDialogShown = true;

                BigDecimal bonusValue = BigDecimal.valueOf(BonusFormatter.getBonusValue());

                // The formatter returns a template that String.format then fills with the
                // BigDecimal bonus value.
                String bonusTemplate = BonusFormatter.formatBonus(R.string.dialog_bonus_hint_msg, bonusValue.doubleValue());
                ConfirmDialog dialog = new ConfirmDialog.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_confirmation_title)
                        .setMessage(String.format(bonusTemplate, bonusValue))
                        .setPositiveButton(R.string.app_yes, this::acceptBonus)
                        .setNeutralButton(R.string.app_no, this::declineBonus)
                        .setNegativeButton(R.string.app_cancel, this::onBonusDialogCancelled)
                        .setCancelable(false)
                        .create("f53fbd51-46f5-48f1-b4dd-abe1818262ef");
                showDialog(dialog, false, "f53fbd51-46f5-48f1-b4dd-abe1818262ef");
                bindDialogDismissal(dialog.getDialog(), "f53fbd51-46f5-48f1-b4dd-abe1818262ef", dialog::dismiss);
            }
            _callback.onChecksResult(false);
        } else {
            // The no-crews warning applies only to non-prior orders when the setting is on and the
            // active crew list is non-null but empty. A null list skips the warning.
            List activeCrews = CrewsManager.getInstance().getActiveCrews();
            if (uncreatedOrder != null && !uncreatedOrder.isPrior()
                    && AppSettings.isNotifyNoCarsFoundInCurrentCrewGroup()
                    && activeCrews != null
                    && activeCrews.isEmpty()
                    && !_isBradaDexSelectConfirmed) {
                if (!_isCrewsNotFoundWarningShown) {
                    _isCrewsNotFoundWarningShown = true;
                    ConfirmDialog dialog = new ConfirmDialog.AlertDialogBuilder(this)
                            .setTitle(R.string.dialog_alert_title)
                            .setMessageRes(R.string.crews_not_found_warning_text_2)
                            .setPositiveButton(R.string.activity_taxi_company_select_button, this::confirmBradaDexSelect)
                            .setNegativeButton(R.string.app_cancel, this::onChecksCancelled)
                            .setCancelable(false)
                            .create("8f2004e9-31c8-4684-bb5b-f20cf614b8c8");
                    showDialog(dialog, false, "8f2004e9-31c8-4684-bb5b-f20cf614b8c8");
                    bindDialogDismissal(dialog.getDialog(), "8f2004e9-31c8-4684-bb5b-f20cf614b8c8", dialog::dismiss);
                }
                _callback.onChecksResult(false);
                return;
            }
            // The phone check applies only when a phone to dial is set and AuthManager rejects it.
            // Order creation is stopped only when the dialog is first shown.
            String phoneToDial = orderProvider.getPhoneToDial();
            if (!TextUtils.isEmpty(phoneToDial) && !AuthManager.getInstance().isValidFor(phoneToDial)) {
                if (!_isPhoneDialogShown) {
                    _isPhoneDialogShown = true;
                    orderProvider.setOrderCreating(false);
                    ConfirmDialog dialog = new ConfirmDialog.AlertDialogBuilder(this)
                            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                            .setMessageRes(R.string.phone_to_dial_dialog_error)
                            .setPositiveButton(R.string.phone_to_dial_dialog_error_positive_btn, this::onPhoneDialogConfirmed)
                            .setNegativeButton(R.string.app_cancel, this::onPhoneDialogCancelled)
                            .setCancelable(false)
                            .create("8504cc2e-1654-4e16-8d22-0bdc8c3ce1ae");
                    showDialog(dialog, false, "8504cc2e-1654-4e16-8d22-0bdc8c3ce1ae");
                    bindDialogDismissal(dialog.getDialog(), "8504cc2e-1654-4e16-8d22-0bdc8c3ce1ae", dialog::dismiss);
                }
                _callback.onChecksResult(false);
            } else if (uncreatedOrder != null && !_isTimezoneChangeDialogConfirmed && uncreatedOrder.isPrior()
                    && !TimeProvider.getInstance().getCurrentTimezone().equals(uncreatedOrder.getDepartureTimezone())) {
                if (!_isTimezoneDialogShown) {
                    _isTimezoneDialogShown = true;
                    ConfirmDialog dialog = new ConfirmDialog.AlertDialogBuilder(this)
                            .setTitle(R.string.dialog_confirmation_title)
                            .setMessage(getTimezoneWarningMessage())
                            .setPositiveButton(R.string.app_yes, this::confirmTimezoneChange)
                            .setNegativeButton(R.string.app_no, this::onChecksCancelled)
                            .setCancelable(false)
                            .create("c37b43e5-01f7-4413-a7f7-df85a317647a");
                    showDialog(dialog, false, "c37b43e5-01f7-4413-a7f7-df85a317647a");
                    bindDialogDismissal(dialog.getDialog(), "c37b43e5-01f7-4413-a7f7-df85a317647a", dialog::dismiss);
                }
                _callback.onChecksResult(false);
            } else if (!PaymentController.getInstance().isPaymentAllowed(clientInfo) && !PaymentController.getInstance().getPaymentOptions().useQR()) {
                if (!_isPaymentMethodsDialogShown) {
                    _isPaymentMethodsDialogShown = true;
                    ConfirmDialog dialog = new ConfirmDialog.AlertDialogBuilder(this)
                            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                            .setMessageRes(R.string.no_payments_available_dialog_msg)
                            .setPositiveButton(R.string.nav_item_payments_methods, this::onPaymentMethodsRequested)
                            .setNegativeButton(R.string.app_cancel, this::onPaymentMethodsCancelled)
                            .setCancelable(false)
                            .create("300b2b32-753a-4541-85a4-ebcaa1aaad04");
                    showDialog(dialog, false, "300b2b32-753a-4541-85a4-ebcaa1aaad04");
                    bindDialogDismissal(dialog.getDialog(), "300b2b32-753a-4541-85a4-ebcaa1aaad04", dialog::dismiss);
                    _callback.onChecksResult(false);
                }
            } else if (!_isAgreementDialogShown && selectedCrewType != null && selectedCrewType.isUseClientAgreement()) {
                _isAgreementDialogShown = true;
                String offerUrl = selectedCrewType.getAgreementOfferUrl();
                ConfirmDialog.AlertDialogBuilder builder = new ConfirmDialog.AlertDialogBuilder(this);
                builder.setTitle(R.string.offer_dialog_title);
                builder.setMessage(selectedCrewType.getOfferText());
                builder.setNegativeButton(R.string.offer_dialog_negative, () -> runOrderChecks(_callback));
                // The accepting neutral button is added only when the offer URL starts with
                // "http".
                if (offerUrl != null && offerUrl.startsWith("http")) {
                    builder.setNeutralButton(R.string.offer_dialog_positive, this::acceptAgreement);
                    builder.setNeutralButtonColor(R.color.dialog_offer_button_text_color);
                }
                builder.setPositiveButton(R.string.app_error_dialog_btn, this::declineAgreement);
                builder.setPositiveButtonColor(R.color.dialog_offer_button_text_color);
                builder.setCancelable(false);
                ConfirmDialog dialog = builder.create("5fcb058a-f65b-4062-8d8b-3c4f65db7a0d");
                showDialog(dialog, false, "5fcb058a-f65b-4062-8d8b-3c4f65db7a0d");
                bindDialogDismissal(dialog.getDialog(), "5fcb058a-f65b-4062-8d8b-3c4f65db7a0d", dialog::dismiss);
            } else {
                // The cost-changed dialog is offered only before it has been confirmed, when no
                // crews are available, the provider asks for a cost check and the change is
                // positive. Its countdown gets resetCostChangedOnDismiss as its callback.
                if (!_isCostChangeDialogConfirmed
                        && !hasAvailableCrews()
                        && OrderProvider.getInstance().shouldCheckCostChange()
                        && getCostChange() > 0.0
                        && !_isCostChangedDialogShown) {
                    _isCostChangedDialogShown = true;
                    CostChangedDialog dialog = new CostChangedDialog(getSelectedCost(), this);
                    showDialog(dialog, false, "ORDER_COST_CHANGED_DIALOG_TAG");
                    bindDialogDismissal(dialog.getDialog(), "ORDER_COST_CHANGED_DIALOG_TAG", dialog::dismiss);
                    startCountdown(dialog, this::resetCostChangedOnDismiss);
                    _callback.onChecksResult(false);
                    return;
                }
                // Every check passed. Flags are reset so the next order attempt asks every
                // question again, then the callback hears true.
                resetAllOrderDialogsFlags();
                _callback.onChecksResult(true);
            }
        }
    }

    /**
     * Empty default. Subclasses override it to open address editing. The index may be null when
     * both addresses are already filled.
     */
    public void enterEntranceForAddress(AddressIndex addressIndexToCorrect) {
    }
    //endregion

    /**
     * Вызывается когда стоимость аукционного заказа вне допустимого диапазона
     */
    protected abstract void onAuctionPriceOutOfRange();

    /**
     * Вызывается когда пользователь отменил оформление заказа в одном из диалогов
     */
    public void onChecksCancelled() {
    }

    /**
     * Вызывается когда пользователь согласился заполнить поле с номером подъезда
     */
    public void confirmEntranceRequired() {
        // Only forwards to the protected hook. No flag is set and the checks are not rerun here.
        onEntranceRequiredConfirmed();
    }

    /**
     * Вызывается когда пользователь отказался указывать подъезд
     */
    public void onEntranceRequiredCancelled() {
    }

    /**
     * Вызывается когда пользователь согласился заполнить поле с номером подъезда
     */
    protected void onEntranceRequiredConfirmed() {
    }

    /**
     * Вызывается когда пользователь согласился с правилами перевозки
     */
    protected abstract void onAgreegmentAccepted();

    /**
     * Вызывается когда пользователь отклонил правила перевозки
     */
    protected abstract void onAgreegmentDeclined();

    /**
     * Empty hook for the negative button of the no-payment-methods dialog.
     */
    public void onPaymentMethodsCancelled() {
    }

    /**
     * Вызывается когда пользователь пришёл для исправления данных об используемых методах оплаты
     */
    public void onPaymentMethodsRequested() {

    }

    /**
     * Marks the no-crews warning as answered, then reruns the chain, which now passes that
     * warning.
     */
    public void confirmBradaDexSelect() {
        _isBradaDexSelectConfirmed = true;
        runOrderChecks(_callback);
    }

    /**
     * Empty hook for the phone dialog. That check has no confirmation flag, so a rerun shows it
     * again while the phone stays invalid.
     */
    public void onPhoneDialogCancelled() {
    }

    public void onPhoneDialogConfirmed() {
    }

    /**
     * Marks the timezone change as accepted, then reruns the chain past the timezone check.
     */
    public void confirmTimezoneChange() {
        _isTimezoneChangeDialogConfirmed = true;
        runOrderChecks(_callback);
    }

    /**
     * Вызывается когда пользователь отказался использовать бонусы
     */
    public void declineBonus() {
        // Marks the bonus question as answered and turns bonus use off before rerunning, so the
        // bonus check passes.
        _isBonusDialogConfirmed = true;
        PaymentController.getInstance()
                .getPaymentOptions()
                .setUseBonus(false);
        runOrderChecks(_callback);
    }

    /**
     * Вызывается когда пользователь согласился воспользоваться бонусным счётом
     */
    public void acceptBonus() {
        // Does nothing when client info is null. In that case the bonus dialog closes without a
        // rerun and without a result.
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo != null) {
            _isBonusDialogConfirmed = true;
            PaymentController.getInstance().getPaymentOptions().setUseBonus(true);
            if (clientInfo.useBonusMax()) {
                // When the client uses the maximum bonus, the bonus sum is set to the client's
                // bonus maximum.
                PaymentController.getInstance().getPaymentOptions().setBonusSum(clientInfo.getBonusMax());
            }
            runOrderChecks(_callback);

            Bundle params = new Bundle();
            // The analytics event is sent with an empty bundle after the rerun has started, and
            // then flushed at once.
            AnalyticsManager.getInstance().trackCustomEvent("on_bonus_active_dialog", params);
            AnalyticsManager.getInstance().flushEventsNow();
        }
    }

    /**
     * Вызывается когда пользователь согласился рассчитываться наличными средствами
     */
    public void choosePaymentCash() {
        // A cash choice counts only when payment is not blocked; otherwise all flags reset and the
        // checks are not rerun.
        if (PaymentController.getInstance().isNotPaymentBlocked()) {
            _isPaymentMethodChosen = true;
            PaymentController.getInstance().getPaymentOptions().setUseCash();
            runOrderChecks(_callback);
        } else {
            resetAllOrderDialogsFlags();
        }
    }

    /**
     * Вызывается когда пользователь согласился рассчитываться средствами с корпоративного счёта
     */
    public void choosePaymentCashless() {
        // Unlike the cash choice, the cashless choice does not test whether payment is blocked.
        _isPaymentMethodChosen = true;
        PaymentController.getInstance().getPaymentOptions().setUseCashless();
        runOrderChecks(_callback);
    }

    /**
     * Вызывается когда пользователь подтвердил заказ с неточными адресами
     */
    public void confirmNonStrictAddresses() {
        // Lets the chain pass the coordinate check even though the coordinates still fail it.
        _isNonStrictAddressesDialogConfirmed = true;
        runOrderChecks(_callback);
    }

    /**
     * Marks the cost change as confirmed and requests the pre-cost before rerunning, so the rerun
     * does not open the cost dialog again. The countdown is disposed after the rerun.
     */
    @Override
    public void onPreCostError() {
        _isCostChangeDialogConfirmed = true;
        OrderProvider.getInstance().setPreCostRequested(true);
        runOrderChecks(_callback);
        if (_countdownSubscription != null) {
            _countdownSubscription.dispose();
            _countdownSubscription = null;
        }
    }

    /**
     * A separate single check. Because && binds tighter than ||, it passes when the departure is
     * present, or when the departure dialog is already flagged as shown. Example: a first call
     * with an empty departure shows the dialog and reports false; a call while that flag is still
     * set reports true.
     */
    protected void checkDepartureAddress(ChecksCallback _callback) {
        boolean isChecksCompleted = false;
        this._callback = _callback;
        AddressBeforeCreating departureAddress = OrderProvider.getInstance().getDepartureAddress();
        if (departureAddress != null && !departureAddress.isEmptyAddress() || _isStrictAddressesDialogShown) {
            resetAllOrderDialogsFlags();
            isChecksCompleted = true;
        } else {
            _isStrictAddressesDialogShown = true;
            ConfirmDialog confirmDialog = new ConfirmDialog.AlertDialogBuilder(OrderChecksActivity.this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(getDepartureAddressAlertMessage())
                    .setPositiveButton(R.string.app_ok, null)
                    .setCancelable(false)
                    .create("2cbfb6fb-6776-4290-821a-53aeb4d57a0d");
            showDialog(confirmDialog, false, "2cbfb6fb-6776-4290-821a-53aeb4d57a0d");
            bindDialogDismissal(confirmDialog.getDialog(), "2cbfb6fb-6776-4290-821a-53aeb4d57a0d", confirmDialog::dismiss);
        }
        _callback.onChecksResult(isChecksCompleted);
    }

    /**
     * Empty implementation of the cost-change decline from the callback interface.
     */
    @Override
    public void onCostChangeDeclined() {

    }
}
