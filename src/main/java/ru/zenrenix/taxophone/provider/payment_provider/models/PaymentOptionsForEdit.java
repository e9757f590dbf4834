package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

/**
 * A copy of the payment choice of a created order, changed in the order's edit views and handed
 * back to PaymentController.updateFromEdit when the change is confirmed.
 */
@Keep
public class PaymentOptionsForEdit extends PaymentOptions {

    public PaymentOptionsForEdit(PaymentOptions options) {
        super(options);
    }

    /**
     * Makes the sums agree with the chosen type before they are taken over: no negative sums, no
     * cashless share without cashless, no bonus above the order's total.
     */
    public void validateOptions() {
        setCashSum(Math.max(getCashSum(), 0));
        setCashlessSum(useCashless() ? Math.max(getCashlessSum(), 0) : 0);
        setCardSum(Math.max(getCardSum(), 0));
        double bonus = Math.max(getBonusSum(), 0);
        if (getTotalSum() > 0 && bonus > getTotalSum()) {
            bonus = getTotalSum();
        }
        if (!useBonus()) {
            bonus = 0;
            setUseBonusMax(false);
        }
        setBonusSum(bonus);
    }
}
