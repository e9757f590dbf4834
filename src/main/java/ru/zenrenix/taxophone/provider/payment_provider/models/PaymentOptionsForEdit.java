package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

/**
 * A copy of the payment choice of a created order, changed in the order's edit views and handed
 * back to PaymentController.updateFromEdit when the change is confirmed.
 */
@Keep
public class PaymentOptionsForEdit {

    private String currentPaymentType;
    private String useCard;
    private final double totalSum;
    private double cashSum;
    private double cashlessSum;
    private double cardSum;
    private double bonusSum;
    private boolean useBonus;
    private boolean useBonusMax;
    private boolean cashSumChanged;
    private boolean cashlessSumChanged;
    private boolean cardSumChanged;

    public PaymentOptionsForEdit(PaymentOptions options) {
        currentPaymentType = options.getCurrentPaymentType();
        useCard = options.getUseCard();
        totalSum = options.getTotalSum();
        cashSum = options.getCashSum();
        cashlessSum = options.getCashlessSum();
        cardSum = options.getCardSum();
        bonusSum = options.getBonusSum();
        useBonus = options.useBonus();
        useBonusMax = options.isUseBonusMax();
    }

    public String getCurrentPaymentType() {
        return currentPaymentType;
    }

    public String getUseCard() {
        return useCard;
    }

    public boolean useCash() {
        return PaymentOptions.TYPE_CASH.equals(currentPaymentType);
    }

    public boolean useCashless() {
        return PaymentOptions.TYPE_CASHLESS.equals(currentPaymentType);
    }

    public boolean isClientUseCashless() {
        return useCashless();
    }

    public boolean useCashlessAndCash() {
        return useCashless() && cashlessSum > 0 && cashSum > 0;
    }

    public boolean useCard(String cardId) {
        return PaymentOptions.TYPE_CARD.equals(currentPaymentType) && cardId != null && cardId.equals(useCard);
    }

    public boolean useQR() {
        return PaymentOptions.TYPE_QR.equals(currentPaymentType);
    }

    public void setUseCash() {
        currentPaymentType = PaymentOptions.TYPE_CASH;
    }

    public void setUseCashless() {
        currentPaymentType = PaymentOptions.TYPE_CASHLESS;
    }

    public void setUseCard(String cardId) {
        currentPaymentType = PaymentOptions.TYPE_CARD;
        useCard = cardId;
    }

    public void setUseQR() {
        currentPaymentType = PaymentOptions.TYPE_QR;
    }

    public void setUseSber(String cardId) {
        currentPaymentType = PaymentOptions.TYPE_SBER_PAY;
        useCard = cardId;
    }

    public double getTotalSum() {
        return totalSum;
    }

    public double getCashSum() {
        return cashSum;
    }

    public void setCashSum(double sum) {
        cashSum = sum;
    }

    public double getCashlessSum() {
        return cashlessSum;
    }

    public void setCashlessSum(double sum) {
        cashlessSum = sum;
    }

    public double getCardSum() {
        return cardSum;
    }

    public void setCardSum(double sum) {
        cardSum = sum;
    }

    public double getBonusSum() {
        return bonusSum;
    }

    public void setBonusSum(double sum) {
        bonusSum = sum;
    }

    public boolean useBonus() {
        return useBonus;
    }

    public void setUseBonus(boolean use) {
        useBonus = use;
    }

    public boolean isUseBonusMax() {
        return useBonusMax;
    }

    public void setUseBonusMax(boolean use) {
        useBonusMax = use;
    }

    public void setCashSumChanged() {
        cashSumChanged = true;
    }

    public void setCashlessSumChanged() {
        cashlessSumChanged = true;
    }

    public boolean isCashSumChanged() {
        return cashSumChanged;
    }

    public boolean isCashlessSumChanged() {
        return cashlessSumChanged;
    }

    public boolean isCardSumChanged() {
        return cardSumChanged;
    }

    public boolean isSumChanged() {
        return cashSumChanged || cashlessSumChanged || cardSumChanged;
    }

    public void dropChangeFlags() {
        cashSumChanged = false;
        cashlessSumChanged = false;
        cardSumChanged = false;
    }

    /**
     * Makes the sums agree with the chosen type before they are taken over: no negative sums, no
     * cashless share without cashless, no bonus above the order's total.
     */
    public void validateOptions() {
        cashSum = Math.max(cashSum, 0);
        cashlessSum = useCashless() ? Math.max(cashlessSum, 0) : 0;
        cardSum = Math.max(cardSum, 0);
        bonusSum = Math.max(bonusSum, 0);
        if (totalSum > 0 && bonusSum > totalSum) {
            bonusSum = totalSum;
        }
        if (!useBonus) {
            bonusSum = 0;
            useBonusMax = false;
        }
    }
}
