/*
 * Keeps the client's payment choice and the order's sums as mutable state written by the order
 * views, by the server's order state and by the edit copy. updateFromNewState merges in the
 * server's bill and automatic payment. While the change flags are set, the client's edited sums
 * and type are kept instead, until dropChangeFlags clears the flags. reSaveSelectedPaymentTypes
 * stores the chosen type and card so that partialReInit can put them back after wiping the last
 * order's sums, bonuses, auction prices and wallet transaction. The bonus helpers work out the
 * discount and final prices from the bonus and total sums.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.orders2.PaymentController;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.AutoPaymentForState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.BillForState;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

/**
 * The payment choice of the order being made or run: the payment type (cash, cashless, a bank
 * card, Google Pay, QR, SberPay), the sums split between them, bonuses, the auction price of each
 * crew type, and the state of the automatic card payment that the server reports.
 * The payment type strings are the server's pay_system values ("card", "gpay", "qr", "sber_pay").
 */
@Keep
public class PaymentOptions {

    /**
     * These strings are matched with equals against currentPaymentType. setCurrentPaymentType
     * turns null or empty into TYPE_CASH, and every other writer copies a constant or a value that
     * is already set, so the current type is never null.
     */
    public static final String TYPE_CASH = "cash";
    public static final String TYPE_CASHLESS = "cashless";
    public static final String TYPE_CARD = "card";
    public static final String TYPE_GPAY = "gpay";
    public static final String TYPE_QR = "qr";
    public static final String TYPE_SBER_PAY = "sber_pay";

    /**
     * Values of the server's automatic payment state and hold state. A hold_insufficient hold
     * counts as a failed hold.
     */
    private static final String STATE_FAILED = "failed";
    private static final String STATE_SUCCESS = "success";
    private static final String STATE_WAITING_CONFIRM = "waiting_confirm";
    private static final String STATE_HOLD_INSUFFICIENT = "hold_insufficient";

    /** What Google Pay reports about the card it paid with (paymentMethodData.info). */
    @Keep
    public static class GpayCardInfo {
        public String cardNetwork;
        public String cardDetails;
    }

    /**
     * useCard holds the card id for both the card type and the SberPay type. It is not cleared
     * when another type is chosen, which is why useCard(String) also checks the type.
     */
    private String currentPaymentType = TYPE_CASH;
    private String useCard;
    /**
     * Written only by reSaveSelectedPaymentTypes and cleared by clearAllPaymentOptions.
     * partialReInit restores from them only when savedPaymentType is not null.
     */
    private String savedPaymentType;
    private String savedCard;
    /**
     * Set through setPaymentTypeChanged. While it is true, updateFromNewState keeps the client's
     * type and card rather than the server's pay system.
     */
    private boolean paymentTypeChanged;

    private double totalSum;
    private double cashSum;
    private double cashlessSum;
    private double cardSum;
    private double bonusSum;
    /**
     * The bonus sum from the server's bill. getCalculatedBonusSum prefers it over bonusSum
     * whenever it is above zero.
     */
    private double correctedBonusSum;
    private double cardCommission;
    /**
     * Each flag marks a sum the client edited. isSumChanged covers the cash, cashless and card
     * flags, which protect those three sums in updateFromNewState. bonusSumChanged on its own
     * protects correctedBonusSum.
     */
    private boolean cashSumChanged;
    private boolean cashlessSumChanged;
    private boolean cardSumChanged;
    private boolean bonusSumChanged;

    private boolean useBonus;
    private boolean useBonusMax;

    /**
     * Keyed by crew type id. An id that is missing reads as no auction and a cost of zero.
     */
    private final Map<Integer, Boolean> auction = new HashMap<>();
    private final Map<Integer, Double> auctionCost = new HashMap<>();

    /**
     * Empty rather than null, so the state checks can call isEmpty and equals without a null
     * check. updateFromNewState also stores a null state as empty.
     */
    private String autoPaymentState = "";
    private String autoPaymentHoldState = "";
    private GpayTransaction gPayTransaction;
    private GpayCardInfo gPayCardInfo;
    private String gPayToken;
    private DeviceInfo deviceInfo;

    public PaymentOptions() {
    }

    /** A copy of the choice and the sums, for editing a created order. */
    protected PaymentOptions(PaymentOptions options) {
        // Copies only the type, card, sums and bonus settings. The change flags, saved choice,
        // auction maps, automatic payment states and wallet data start at their defaults in the
        // copy.
        currentPaymentType = options.currentPaymentType;
        useCard = options.useCard;
        totalSum = options.totalSum;
        cashSum = options.cashSum;
        cashlessSum = options.cashlessSum;
        cardSum = options.cardSum;
        bonusSum = options.bonusSum;
        correctedBonusSum = options.correctedBonusSum;
        cardCommission = options.cardCommission;
        useBonus = options.useBonus;
        useBonusMax = options.useBonusMax;
    }

    public String getCurrentPaymentType() {
        return currentPaymentType;
    }

    public void setCurrentPaymentType(String type) {
        currentPaymentType = type == null || type.isEmpty() ? TYPE_CASH : type;
    }

    public boolean useCash() {
        return TYPE_CASH.equals(currentPaymentType);
    }

    public boolean useCashless() {
        return TYPE_CASHLESS.equals(currentPaymentType);
    }

    /** Cashless covers only part of the order and cash pays the rest. */
    public boolean useCashlessAndCash() {
        // False when either share is zero; for example, cashless 300 with cash 0 means cashless
        // pays it all.
        return useCashless() && cashlessSum > 0 && cashSum > 0;
    }

    public boolean useCard() {
        return TYPE_CARD.equals(currentPaymentType);
    }

    public boolean useCard(String cardId) {
        // Needs both the card type and the same id, so a card id left over from a SberPay choice
        // does not count.
        return useCard() && cardId != null && cardId.equals(useCard);
    }

    public boolean useGooglePay() {
        return TYPE_GPAY.equals(currentPaymentType);
    }

    public boolean useQR() {
        return TYPE_QR.equals(currentPaymentType);
    }

    public boolean useSberPay() {
        return TYPE_SBER_PAY.equals(currentPaymentType);
    }

    public void setUseCash() {
        currentPaymentType = TYPE_CASH;
    }

    public void setUseCashless() {
        currentPaymentType = TYPE_CASHLESS;
    }

    public void setUseCard(String cardId) {
        currentPaymentType = TYPE_CARD;
        useCard = cardId;
    }

    public void setUseGooglePay() {
        currentPaymentType = TYPE_GPAY;
    }

    public void setUseQR() {
        currentPaymentType = TYPE_QR;
    }

    public void setUseSber(String cardId) {
        currentPaymentType = TYPE_SBER_PAY;
        useCard = cardId;
    }

    public String getUseCard() {
        return useCard;
    }

    public void setSelectedCardId(String cardId) {
        useCard = cardId;
    }

    /** The client pays by a bank card in some form: a stored card, Google Pay, QR or SberPay. */
    public boolean isClientUseBankCard() {
        return useCard() || useGooglePay() || useQR() || useSberPay();
    }

    public boolean isClientUseCashless() {
        return useCashless();
    }

    public boolean isGooglePaymentSystem() {
        return useGooglePay();
    }

    public boolean isQrPaymentSystem() {
        return useQR();
    }

    public boolean isSberPaymentSystem() {
        return useSberPay();
    }

    /** A bank card payment that no wallet or QR system pays automatically. */
    public boolean isNoAutoPaymentSystem() {
        return !useGooglePay() && !useQR() && !useSberPay();
    }

    public CardForStorage getUsedBankCard() {
        // Searches the controller's stored cards. Returns null when no card is chosen, when the
        // list is null or when no card matches.
        return findCard(PaymentController.getInstance().getCardsStorage(), useCard);
    }

    /** A family member pays with the cards of the family's owner. */
    public CardForStorage getUsedFamilyBankCard(String ownerId, int clientId) {
        // Searches the owner's card list with the same matching rule as getUsedBankCard.
        return findCard(PaymentController.getInstance().getCardsForOwner(ownerId), useCard);
    }

    private static CardForStorage findCard(List<CardForStorage> cards, String cardId) {
        if (cards != null && cardId != null) {
            for (CardForStorage card : cards) {
                // Ids are compared ignoring case and null entries are skipped. If the list holds
                // duplicates, the first match wins.
                if (card != null && cardId.equalsIgnoreCase(card.getCardId())) {
                    return card;
                }
            }
        }
        return null;
    }

    public void setPaymentTypeChanged() {
        paymentTypeChanged = true;
    }

    public void setPaymentTypeUnChanged() {
        paymentTypeChanged = false;
    }

    public boolean isPaymentTypeChanged() {
        return paymentTypeChanged;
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

    public double getCorrectedBonusSum() {
        return correctedBonusSum;
    }

    public void setCorrectedBonusSum(double sum) {
        correctedBonusSum = sum;
    }

    /** The bonus that the order really uses: the corrected sum once it is known. */
    public double getCalculatedBonusSum() {
        // A corrected sum of zero or less counts as not known. For example, corrected 0 with bonus
        // 150 gives 150, and corrected 120 gives 120.
        return correctedBonusSum > 0 ? correctedBonusSum : bonusSum;
    }

    public double getCardCommission() {
        return cardCommission;
    }

    public void updateCommission(double commission) {
        cardCommission = commission;
    }

    public void setCashSumChanged() {
        cashSumChanged = true;
    }

    public void setCashlessSumChanged() {
        cashlessSumChanged = true;
    }

    public void setCardSumChanged() {
        cardSumChanged = true;
    }

    public void setBonusSumChanged() {
        bonusSumChanged = true;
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

    public boolean isBonusSumChanged() {
        return bonusSumChanged;
    }

    public boolean isSumChanged() {
        // The bonus flag is left out, so a bonus edit alone does not stop the bill from replacing
        // the cash, cashless and card sums.
        return cashSumChanged || cashlessSumChanged || cardSumChanged;
    }

    public void dropChangeFlags() {
        cashSumChanged = false;
        cashlessSumChanged = false;
        cardSumChanged = false;
        bonusSumChanged = false;
        paymentTypeChanged = false;
    }

    /** The whole trip, less the bonus, goes to the sum of the chosen payment type. */
    public void setWholeTripSumForCurrentPaymentType() {
        // For example, a total of 500 with a bonus of 120 in use gives 380 to the chosen type and
        // 0 to the others. A bonus above the total gives 0 rather than a negative sum. All four
        // bank card forms (card, wallet, QR and SberPay) put the rest into cardSum.
        double rest = Math.max(totalSum - (useBonus ? bonusSum : 0), 0);
        cashSum = useCash() ? rest : 0;
        cashlessSum = useCashless() ? rest : 0;
        cardSum = isClientUseBankCard() ? rest : 0;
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

    /** Bonuses are on, but no sum was chosen: the server takes what it can. */
    public boolean isUseImplicitBonuses() {
        return useBonus && bonusSum == 0;
    }

    public boolean isBonusParamExists() {
        return useBonus || useBonusMax || bonusSum > 0;
    }

    public boolean useBonusForTripWholeAmount() {
        // True only once the total is known (above zero); for example, total 400 with a bonus of
        // 400 or more.
        return useBonus && totalSum > 0 && bonusSum >= totalSum;
    }

    public void clearBonusOptionsParams() {
        resetSelectedBonuses();
        bonusSum = 0;
        correctedBonusSum = 0;
        bonusSumChanged = false;
    }

    public void resetSelectedBonuses() {
        useBonus = false;
        useBonusMax = false;
    }

    /** Cashless pays only what the account holds; it is not chosen by the client. */
    public boolean isCashlessImplicit() {
        return !useCashless() && cashlessSum > 0;
    }

    public double getDiscount() {
        // The bonus is capped by the total only once the total is known. With total 0 the cap is
        // Double.MAX_VALUE, so bonus 150 with total 100 gives 100, and with total 0 it gives 150.
        return useBonus ? Math.min(getCalculatedBonusSum(), totalSum > 0 ? totalSum : Double.MAX_VALUE) : 0;
    }

    public boolean canShowDiscount() {
        return getDiscount() > 0;
    }

    public double getFinalPrice(double original) {
        // Unlike getDiscount, this subtracts the whole bonus with no cap by the total and clamps
        // the price at zero. For example, 300 with a bonus of 500 gives 0.
        return Math.max(original - (useBonus ? getCalculatedBonusSum() : 0), 0);
    }

    /** The discount of the chosen crew type (whose price is defaultPrice) applied to another price. */
    public double getFinalPriceForCrewType(double original, double defaultPrice) {
        double discount = useBonus ? getCalculatedBonusSum() : 0;
        // A defaultPrice of zero or less leaves the discount uncapped. For example, bonus 200,
        // defaultPrice 150 and original 180 give 180 - 150 = 30.
        if (defaultPrice > 0) {
            discount = Math.min(discount, defaultPrice);
        }
        return Math.max(original - discount, 0);
    }

    public boolean isAuction(int crewTypeId) {
        Boolean value = auction.get(crewTypeId);
        // An absent crew type id gives null from the map, so the value is checked before unboxing.
        return value != null && value;
    }

    public void setAuction(boolean value, int crewTypeId) {
        auction.put(crewTypeId, value);
    }

    public double getAuctionCost(int crewTypeId) {
        Double value = auctionCost.get(crewTypeId);
        return value != null ? value : 0;
    }

    public void setAuctionCost(double cost, int crewTypeId) {
        auctionCost.put(crewTypeId, cost);
    }

    public void reInitAuctionOptions() {
        auction.clear();
        auctionCost.clear();
    }

    /** Keeps the chosen type and card, so that partialReInit and the next order start from them. */
    public void reSaveSelectedPaymentTypes() {
        savedPaymentType = currentPaymentType;
        savedCard = useCard;
    }

    /** A new order: sums, bonuses, auction and transactions start over; the saved choice stays. */
    public void partialReInit() {
        totalSum = 0;
        cashSum = 0;
        cashlessSum = 0;
        cardSum = 0;
        cardCommission = 0;
        // clearBonusOptionsParams also switches useBonus and useBonusMax off. dropChangeFlags lets
        // the next bill fill in the sums again.
        clearBonusOptionsParams();
        dropChangeFlags();
        reInitAuctionOptions();
        autoPaymentState = "";
        autoPaymentHoldState = "";
        gPayTransaction = null;
        gPayToken = null;
        // With no saved choice, the current type and card stay as they were rather than going back
        // to cash.
        if (savedPaymentType != null) {
            currentPaymentType = savedPaymentType;
            useCard = savedCard;
        }
    }

    /** Forgets the choice saved for a client whose payment options were dropped. */
    public void clearAllPaymentOptions(int clientId) {
        // Unlike partialReInit, this resets only the choice and leaves the sums, bonuses and flags
        // untouched.
        savedPaymentType = null;
        savedCard = null;
        currentPaymentType = TYPE_CASH;
        useCard = null;
    }

    /** The server's bill and automatic payment of the order. */
    public void updateFromNewState(BillForState bill, AutoPaymentForState autoPayment, String clientName) {
        if (bill != null) {
            // The total is always taken from the bill. The split sums are kept if the client
            // edited any of them, and correctedBonusSum is kept if the client edited the bonus.
            totalSum = bill.getSum();
            if (!isSumChanged()) {
                cashSum = bill.getCashSum();
                cashlessSum = bill.getCashlessSum();
                cardSum = bill.getBankCardSum();
            }
            if (!bonusSumChanged) {
                correctedBonusSum = bill.getBonusSum();
            }
        }
        if (autoPayment != null) {
            String paySystem = typeOf(autoPayment.getPaySystem());
            // When typeOf gives null for an unmapped pay system, the type stays as it is. An empty
            // card id keeps the card already chosen.
            if (!paymentTypeChanged && paySystem != null) {
                currentPaymentType = paySystem;
                if (autoPayment.getCardId() != null && !autoPayment.getCardId().isEmpty()) {
                    useCard = autoPayment.getCardId();
                }
            }
            // The states are updated whenever an automatic payment is present, even if the client
            // changed the type.
            autoPaymentState = autoPayment.getState() != null ? autoPayment.getState() : "";
            autoPaymentHoldState = autoPayment.getHoldState() != null ? autoPayment.getHoldState() : "";
        }
    }

    /** The payment type of the server's pay system; null for one this app does not offer. */
    private static String typeOf(OrdersHistoryItem.PaySystem paySystem) {
        if (paySystem == null) {
            return null;
        }
        // Any other enum value falls through to default and gives null.
        switch (paySystem) {
            case CARD:
                return TYPE_CARD;
            case GOOGLE_PAY:
                return TYPE_GPAY;
            case QR:
                return TYPE_QR;
            case SBER_PAY:
                return TYPE_SBER_PAY;
            default:
                return null;
        }
    }

    /** The edit of a created order is taken over as the current choice. */
    public void updateFromEditState(PaymentOptionsForEdit edit) {
        // The type, card, sums and bonus settings are overwritten, not merged. The cash, cashless
        // and card flags are OR-ed, so an edit can set them but never clears one that was already
        // set. totalSum and correctedBonusSum stay as they are.
        currentPaymentType = edit.getCurrentPaymentType();
        useCard = edit.getUseCard();
        cashSum = edit.getCashSum();
        cashlessSum = edit.getCashlessSum();
        cardSum = edit.getCardSum();
        bonusSum = edit.getBonusSum();
        useBonus = edit.useBonus();
        useBonusMax = edit.isUseBonusMax();
        cashSumChanged |= edit.isCashSumChanged();
        cashlessSumChanged |= edit.isCashlessSumChanged();
        cardSumChanged |= edit.isCardSumChanged();
    }

    public boolean isPaymentOptionChanged(PaymentOptionsForEdit edit) {
        // Relies on currentPaymentType never being null. Card ids are compared null-safely and the
        // bonus sums as exact doubles. Any sum flag set on the edit counts as a change.
        return !currentPaymentType.equals(edit.getCurrentPaymentType())
                || (useCard != null ? !useCard.equals(edit.getUseCard()) : edit.getUseCard() != null)
                || useBonus != edit.useBonus()
                || useBonusMax != edit.isUseBonusMax()
                || bonusSum != edit.getBonusSum()
                || edit.isSumChanged();
    }

    public boolean autoPaymentStateIsEmpty() {
        return autoPaymentState.isEmpty();
    }

    public boolean autoPaymentStateIsFailed() {
        return STATE_FAILED.equals(autoPaymentState);
    }

    public boolean autoPaymentStateIsSuccess() {
        return STATE_SUCCESS.equals(autoPaymentState);
    }

    public boolean autoPaymentStateIsWaitingConfirm() {
        return STATE_WAITING_CONFIRM.equals(autoPaymentState);
    }

    public boolean autoPaymentHoldStateIsFailed() {
        return STATE_FAILED.equals(autoPaymentHoldState) || isHoldInsufficient();
    }

    public boolean autoPaymentHoldStateIsSuccess() {
        return STATE_SUCCESS.equals(autoPaymentHoldState);
    }

    public boolean autoPaymentHoldStateIsWaitingConfirm() {
        return STATE_WAITING_CONFIRM.equals(autoPaymentHoldState);
    }

    /** The card had not enough money to hold the order's cost. */
    public boolean isHoldInsufficient() {
        return STATE_HOLD_INSUFFICIENT.equals(autoPaymentHoldState);
    }

    public GpayTransaction getGPayTransaction() {
        return gPayTransaction;
    }

    public void setGPayTransaction(GpayTransaction transaction) {
        gPayTransaction = transaction;
    }

    public GpayCardInfo getgPayCardInfo() {
        return gPayCardInfo;
    }

    public void setgPayCardInfo(GpayCardInfo info) {
        gPayCardInfo = info;
    }

    public String getgPayToken() {
        return gPayToken;
    }

    public void setgPayToken(String token) {
        gPayToken = token;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo info) {
        deviceInfo = info;
    }
}
