/*
 * Answers yes-or-no payment questions using PaymentController's current payment options,
 * PaymentSettings flags and the active order's state, and none of the checks change any state. The
 * card checks need card selected and the external card flow off in settings. The SberPay check
 * needs SberPay selected and not disabled in settings. The auto-payment checks also need a
 * non-empty auto-payment state.
 */
package payment3;

import app.order.OrderProvider;

import app.orders2.PaymentController;

import paymentprefs.PaymentSettings;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

public abstract class PaymentMethods {
    public static boolean isCardWithBonusForWholeTrip() {
        return PaymentController.getInstance().getPaymentOptions().useCard() &&
                !PaymentSettings.isExternalCardFlow() &&
                PaymentController.getInstance().getPaymentOptions().useBonus() &&
                PaymentController.getInstance().getPaymentOptions().useBonusForTripWholeAmount();
    }

    public static boolean isCardAutoPayment() {
        return PaymentController.getInstance().getPaymentOptions().useCard() &&
                !PaymentSettings.isExternalCardFlow() &&
                !PaymentController.getInstance().getPaymentOptions().autoPaymentStateIsEmpty();
    }

    public static boolean isCashAvailable() {
        // Cash or cashless counts only when bonus is not restricted, so a selected bonus without
        // the available flag makes this false even with cash selected.
        return !isBonusRestricted() &&
                (PaymentController.getInstance().getPaymentOptions().useCash() || PaymentController.getInstance().getPaymentOptions().useCashless());
    }

    public static boolean isSberPayAutoPayment() {
        return PaymentController.getInstance().getPaymentOptions().useSberPay() &&
                !PaymentSettings.isSberPayDisabled() &&
                !PaymentController.getInstance().getPaymentOptions().autoPaymentStateIsEmpty();
    }


    public static boolean isOrderPayable() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        if (activeOrder == null)
            return false;
        // An order is payable in the pay_type_defined or finished state, or at calc_completed when
        // the controller accepts only cash; with no active order it returns false.
        return "pay_type_defined".equals(activeOrder.getState()) ||
                "finished".equals(activeOrder.getState()) ||
                isCalcCompletedCashOnly();
    }

    private static boolean isCalcCompletedCashOnly() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        return activeOrder != null &&
                "calc_completed".equals(activeOrder.getState()) &&
                PaymentController.getInstance().isCashOnly();
    }

    public static boolean isBonusRestricted() {
        // Bonus counts as restricted only when it is selected while the controller's available
        // flag is off, so an unselected bonus is never restricted.
        return PaymentController.getInstance().getPaymentOptions().useBonus() && !PaymentController.getInstance().isBonusAvailableFlag();
    }
}
