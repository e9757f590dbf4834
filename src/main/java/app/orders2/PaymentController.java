/*
 * Keeps the app's payment state in one lazily created shared instance and connects screens to the
 * payment back end. It holds the current PaymentOptions, session flags and the RxJava subjects
 * that report card loading and deletion. It reads configuration from PaymentSettings, PaymentFlags
 * and PaymentFeatureConfig, and saves per-order and per-client choices through OrderPaymentStore,
 * keyed by order id, client id and the key from VtmSelector. Blocking calls to CardManager,
 * CardPaymentManager, GooglePaymentManager and PaymentRequest are wrapped in Single, Flowable,
 * Observable or Completable, and the polling variants tick every 3000 ms starting at once. Card
 * lists live in CardCache: loads, family syncs and deletions update it and then bring each
 * client's stored card link in line with it. Many methods read the active order from OrderProvider
 * and do nothing, or return false, when there is none.
 */
package app.orders2;

import android.content.Context;
import android.text.TextUtils;

import app.order.OrderProvider;
import app.tracking.CrewTypesCache;

import auth.AuthManager;

import clientinfo.ClientInfoManager;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import features.PaymentFeatureConfig;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.ReplaySubject;

import androidx.core.util.Pair;

import org.reactivestreams.Publisher;

import payment.invoice.InvoiceCreator;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.language2.LanguageManager;

import app.logging.Logger2;

import paymentprefs.CardCache;
import paymentprefs.OrderPaymentStore;
import paymentprefs.PaymentFlags;
import paymentprefs.PaymentSettings;

import app.promotion.PromotionFacade;

import tellato.VtmSelector;

import startup.InitialDataLoader;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.client_info_provider.models.FakeClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.payment_provider.internal.card.CardManager;
import ru.zenrenix.taxophone.provider.payment_provider.internal.card.CardMetaTextLoader;
import ru.zenrenix.taxophone.provider.payment_provider.internal.payment.CardPaymentManager;
import ru.zenrenix.taxophone.provider.payment_provider.internal.payment.GooglePaymentManager;
import ru.zenrenix.taxophone.provider.payment_provider.internal.payment.PaymentTypeHelper;
import ru.zenrenix.taxophone.provider.payment_provider.internal.payment.PaymentRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import ru.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayRefillTransactionParams;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionCreationParams;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionUpdateParams;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import ru.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;

/**
 * Some methods reach their own state through getInstance() and others through this; inside the
 * single shared instance both point to the same object.
 */
public class PaymentController {

    /**
     * Values stored in bonusActivatedFrom; resetState sets it to 0, which matches neither, so both
     * isBonusActivatedFrom checks are false until a screen sets a source again.
     */
    public static final int BONUS_FROM_MAIN = 1;
    public static final int BONUS_FROM_PAYMENTS = 2;

    /**
     * Static rather than per instance, set by setSberPayEnabled and read by isCashPaymentAllowed;
     * resetState does not clear it.
     */
    private static boolean sberPayReady;
    private static PaymentController instance;

    private String paymentToken;
    private String lastCardId;
    private String paymentReference;
    /**
     * True from startCardLoad until handleCardsResult or the doOnError step runs; setCardsLoaded
     * can also set it directly.
     */
    private boolean loadingCards;
    /**
     * A fresh ReplaySubject for each card load; null before the first load and again after
     * resetState.
     */
    private ReplaySubject<Boolean> cardsSubject;
    /**
     * Load counter raised by every startCardLoad and every createCommonCard call;
     * handleCardsResult compares its own number against it so that only the newest load writes the
     * cache. resetState does not reset it.
     */
    private int cardLoads;
    private boolean cardDeleting;
    private ReplaySubject<Boolean> deleteSubject;
    /**
     * When true, refreshCardsList leaves the payment type alone on an empty card list instead of
     * switching to cash or cashless.
     */
    private boolean cashPreferred;
    /**
     * Together with gpayPending and sberPayPending this feeds isInProgress.
     */
    private boolean payWithCard;
    private boolean gpayPending;
    /**
     * Cleared whenever setCardChanged is called, whatever value is passed.
     */
    private String selectedCardId;
    private boolean sberPayPending;
    private boolean sberPayMode;
    private boolean cardChanged;
    /**
     * Read by needsCardAgreement; nothing in resetState clears it.
     */
    private boolean authorizationOpened;
    private String pendingCardPhone;
    private int bonusActivatedFrom;
    /**
     * resetState swaps in a new subject, so anyone still subscribed to the old one gets no further
     * balance events.
     */
    private PublishSubject<Boolean> balanceSubject = PublishSubject.create();
    private PaymentTypeHelper bonusCalculator = new PaymentTypeHelper();
    /**
     * Replaced by the constructor, resetState and resetOptions and never set to null here; several
     * methods still null-check it, while the rest call it directly.
     */
    private PaymentOptions paymentOptions;
    private payment2.GooglePayRequests paymentClientHelper;
    /**
     * Built once in the constructor; after resetState both this and paymentClientHelper are null,
     * and their getters return null.
     */
    private PaymentsClient googlePayClient;

    /**
     * The helper gets the gateway name and merchant id that PaymentSettings holds at the first
     * getInstance call; later settings changes do not reach this client.
     */
    private PaymentController() {
        paymentOptions = new PaymentOptions();
        paymentClientHelper = new payment2.GooglePayRequests();
        paymentClientHelper.setCallback(createGatewayParams());
        googlePayClient = paymentClientHelper.createPaymentsClient();
    }

    /**
     * Double-checked creation: the unsynchronized check skips the lock once the instance exists,
     * and the second check inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static PaymentController getInstance() {
        if (instance == null) {
            synchronized (PaymentController.class) {
                if (instance == null) {
                    instance = new PaymentController();
                }
            }
        }
        return instance;
    }

    /**
     * Resets the order-related fields, but selectedCardId, sberPayMode, cardChanged,
     * authorizationOpened, pendingCardPhone, cardLoads, the static sberPayReady and
     * bonusCalculator keep their values. Code that holds an old cardsSubject or deleteSubject
     * keeps that reference.
     */
    public void resetState() {
        paymentOptions = new PaymentOptions();
        paymentToken = null;
        lastCardId = null;
        paymentReference = null;
        loadingCards = false;
        cardsSubject = null;
        cardDeleting = false;
        deleteSubject = null;
        googlePayClient = null;
        paymentClientHelper = null;
        cashPreferred = false;
        balanceSubject = PublishSubject.create();
        payWithCard = false;
        gpayPending = false;
        sberPayPending = false;
        bonusActivatedFrom = 0;
    }

    public PaymentOptions getPaymentOptions() {
        return paymentOptions;
    }


    /**
     * Replaces only the options object; the session flags and subjects stay as they are.
     */
    public void resetOptions() {
        paymentOptions = new PaymentOptions();
    }

    /**
     * Does nothing when either the edit state or the current options are null.
     */
    public void updateFromEdit(PaymentOptionsForEdit options) {
        if (options != null && paymentOptions != null) {
            paymentOptions.updateFromEditState(options);
        }
    }

    /**
     * Delegates to PaymentOptions.partialReInit, so which fields survive is decided there.
     */
    public void reinitPaymentOptions() {
        if (paymentOptions != null) {
            paymentOptions.partialReInit();
        }

    }

    public int getBonusCalcState() {
        return bonusCalculator.getAmountDecimals();
    }

    public boolean isPaymentReady() {
        return isGpayAllowed();
    }

    public int getPaymentRetries() {
        return PaymentSettings.getPaymentRetries();
    }

    /**
     * Stores the value under the order id as a string, with no check on the id.
     */
    public void storeBonusValue(long id, String value) {
        OrderPaymentStore.saveOrderValue(String.valueOf(id), value);
    }

    /**
     * Stores the currently selected VTM key as the value for the active order; without an active
     * order nothing is written.
     */
    public void saveActiveOrderValue() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            String key = VtmSelector.getInstance().getSelectedVtmKey();
            OrderPaymentStore.saveOrderValue(String.valueOf(order.getOrderId()), key);
        }
    }

    /**
     * Ids of zero or below return "" without touching the store.
     */
    public String getCachedBonus(long id) {
        String res = "";
        if (id > 0) {
            res = OrderPaymentStore.getCachedBonus(id);
        }
        return res;
    }

    /**
     * Non-positive ids are treated as having no cached value.
     */
    public boolean hasCachedValue(long id) {
        if (id <= 0) return false;
        return OrderPaymentStore.hasCachedValue(id);
    }

    public String getOrderCardValue(long id) {
        return OrderPaymentStore.getOrderCardValue(id);
    }

    /**
     * Non-positive ids are ignored, so no flag is written for them.
     */
    public void setBonusFlag(long id, boolean val) {
        if (id <= 0) return;
        OrderPaymentStore.setBonusFlag(id, val);
    }

    public void saveCardId(String value) {
        OrderPaymentStore.saveCardId(value);
    }

    /**
     * Works on the active order only; with no active order this is a no-op.
     */
    public void clearOrderCard() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            OrderPaymentStore.clearOrderCard(order.getOrderId());
        }
    }

    public void clearOrderBonus() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            OrderPaymentStore.clearOrderBonus(order.getOrderId());
        }
    }

    public void clearOrderPayment(CreatedOrder createdOrder) {
    	if (createdOrder != null) {
            OrderPaymentStore.clearOrderPayment(createdOrder.getOrderId());
        }
    }

    /**
     * Reports false when options are missing rather than failing.
     */
    public boolean hasBonusParams() {
        if (paymentOptions != null) {
            return paymentOptions.isBonusParamExists();
        }
        return false;
    }

    public void setUseBonus(boolean val) {
        if (paymentOptions != null) {
            paymentOptions.setUseBonus(val);
        }
    }

    /** Which bonus switch turned the bonus on: the payment methods screen's or the main screen's. */
    public void setBonusActivatedFrom(int source) {
        // Turning the bonus off does not clear this value; both isBonusActivatedFrom checks also
        // require useBonus, so they become false anyway.
        bonusActivatedFrom = source;
    }

    public boolean isBonusActivatedFromPayments() {
        // Calls paymentOptions directly, relying on it having been set by the constructor or a
        // reset.
        return bonusActivatedFrom == BONUS_FROM_PAYMENTS && paymentOptions.useBonus();
    }

    public boolean isBonusActivatedFromMain() {
        return bonusActivatedFrom == BONUS_FROM_MAIN && paymentOptions.useBonus();
    }

    public void setBonusSum(double value) {
        if (paymentOptions != null) {
            paymentOptions.setBonusSum(value);
        }
    }

    public void clearBonusParams() {
        if (paymentOptions != null) {
            paymentOptions.clearBonusOptionsParams();
        }
    }

    /**
     * Caps the corrected bonus at the order total: bonus 500 with total 320 stores 320, bonus 200
     * with total 320 stores 200.
     */
    public void fixBonusSum() {
        if (paymentOptions != null) {
            paymentOptions.setCorrectedBonusSum(Math.min(paymentOptions.getBonusSum(), paymentOptions.getTotalSum()));
        }
    }

    /**
     * Only acts when a bonus is in use and both options and a current client exist; otherwise the
     * stored flag stays untouched.
     */
    public void updateBonusFlag() {
        ClientInfo info =
                ClientInfoManager.getInstance().getCurrentClient();
        if (paymentOptions != null && info != null) {
            double total = paymentOptions.getTotalSum();
            boolean useBonus = paymentOptions.useBonus();
            double bonusSum = paymentOptions.getBonusSum();
            double clientMaxBonus = info.getBonusMaxValue();
            if (useBonus) {
                // Exact double comparison: with total 250.0 the flag is true when the bonus sum is
                // 250.0 or the client's bonus maximum is 250.0, and false for 249.99.
                setOrderBonusFlag(total == bonusSum || total == clientMaxBonus);
            }
        }
    }

    public void dropChangeFlags() {
        if (paymentOptions != null) {
            paymentOptions.dropChangeFlags();
        }
    }

    public boolean isImplicitBonusUsed() {
        if (paymentOptions == null) {
            return false;
        } else {
            return isBonusEnabled() && paymentOptions.isUseImplicitBonuses();
        }
    }

    /**
     * Family members of a simple user are checked against the cards cached for their payment gate
     * owner, everyone else against the general card cache.
     */
    public boolean hasCardsFor(ClientInfo info) {
        //no client - no cards
        if (info == null) {
            return false;
        }
        if (info.isFamilyAccountForSimpleUser()) {
            //family
            List<CardForStorage> cards = getCardsForOwner(info.getPaymentGateOwnerId());
            return cards != null && !cards.isEmpty();
        } else {
            List<CardForStorage> cards = getCardsStorage();
            return cards != null && !cards.isEmpty();
        }
    }

    /**
     * The only false case is a client whose balance is enabled, who has no cards, no cashless
     * account, and for whom cashless is not disabled; a null client is allowed.
     */
    public boolean isPaymentAllowed(ClientInfo currentClient) {
        if (currentClient == null) {
            return true;
        }
        // balance, cashless account and cashless payment are all unavailable
        if (!isBalanceEnabled() && !currentClient.isUseCashlessAccount() &&
                !isCashlessDisabled()) {
            return true;
        }
        if (hasCardsFor(currentClient)
                || currentClient.isUseCashlessAccount()
                || isCashlessDisabled()) {
            return true;
        }
        return false;
    }

    public PaymentsClient getGooglePayClient() {
        return googlePayClient;
    }

    public payment2.GooglePayRequests getPaymentClientHelper() {
        return paymentClientHelper;
    }

    /**
     * The update parameters are built when this is called, while the server call runs only on
     * subscription and on the subscriber's thread. Without a stored transaction it emits TRUE
     * without a call.
     */
    public Single<Boolean> getGpayUpdateResult() {
        PaymentController tools = PaymentController.getInstance();
        PaymentOptions options = tools.getPaymentOptions();
        if (options != null && options.getGPayTransaction() != null) {
            GpayTransactionUpdateParams params = getGpayUpdateParams();
            return Single.fromCallable(() -> updateGpayTransactionDirect(params)).
                    map(this::onOrderChanged);
        } else {
            return Single.just(Boolean.TRUE);
        }
    }

    /**
     * A true result removes the active order's card record, so the order no longer points to a
     * card once the transaction update succeeds.
     */
    private Boolean onOrderChanged(Boolean result) {
        if (result) {
            CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
            if (order != null) {
                removeOrderCard(String.valueOf(order.getOrderId()));
            }
        }
        return result;
    }

    public boolean isGpayAllowed() {
        return PaymentSettings.isGpayAllowed();
    }

    /**
     * Null-safe comparison against the literal gateway type "stripe_pg".
     */
    public boolean isStripeGateway() {
        return PaymentSettings.getGatewayType() != null &&
                PaymentSettings.getGatewayType().equals("stripe_pg");
    }

    public void setGpayPending(boolean pending) {
        gpayPending = pending;
    }

    public boolean isGpayEnabled() {
        return PaymentSettings.isGpayEnabled();
    }

    public boolean isBonusEnabled() {
        return PaymentSettings.isBonusEnabled();
    }

    public boolean isPaymentFeatureEnabled() {
        return PaymentFeatureConfig.isEnabled();
    }

    public boolean isPaymentFeatureVisible() {
        return PaymentFeatureConfig.isVisible();
    }

    public boolean isCalcCompleted() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        return PaymentFeatureConfig.isPayAfterCalcEnabled() &&
                order != null &&
                "calc_completed".equals(order.getState());
    }

    public boolean isPaymentFeatureRequired() {
        return PaymentFeatureConfig.isRequired();
    }

    public boolean isAutoPayEnabled() {
        return PaymentFeatureConfig.isAutoPayEnabled();
    }

    /**
     * Calls equals on the form type directly, so it needs PaymentSettings to return a non-null
     * form type.
     */
    public boolean isApplicationMode() {
        String mode = PaymentSettings.getPaymentFormType();
        return mode.equals("application");
    }

    /**
     * Reads the payment mode, not the form type that isApplicationMode and isWebformMode read.
     */
    public boolean isPushMode() {
        String mode = getPaymentMode();
        return mode != null && mode.equals("push");
    }

    public boolean isWebformMode() {
        String mode = PaymentSettings.getPaymentFormType();
        return mode != null && mode.equals("webform");
    }

    public boolean isDeeplinkMode() {
        String mode = getPaymentMode();
        return mode != null && mode.equals("deeplink");
    }

    /**
     * Cash only means no external bank card flow, neither Google Pay nor a card chosen, and the
     * cash-only flag set.
     */
    public boolean isCashOnly() {
        return (!isBankCardFlow()) && !paymentOptions.useGooglePay() &&
                !paymentOptions.useCard() &&
                PaymentFlags.isCashOnlyEnabled();
    }

    public boolean isGpayOnly() {
        // isGpayActive reads the same PaymentSettings value that isGpayOnlyCard reads, so the two
        // methods return the same result.
        return paymentOptions.useGooglePay() && !isGpayActive();
    }

    public boolean isGpayOnlyCard() {
        return paymentOptions.useGooglePay() && !PaymentSettings.isGpayActive();
    }

    public boolean isSberPaymentSystemOnly() {
        return paymentOptions.isSberPaymentSystem() && !PaymentSettings.isSberPayDisabled();
    }

    /**
     * A plain bank card payment: the client uses a bank card outside the external flow, with
     * neither QR nor the Sber payment system chosen, and the active order's card is not a SberPay
     * card.
     */
    public boolean isBankCardOnly() {
        return paymentOptions.isClientUseBankCard()
                && !PaymentSettings.isExternalCardFlow()
                && !paymentOptions.isQrPaymentSystem()
                && !paymentOptions.isSberPaymentSystem()
                && !isSberPayOrderCard();
    }

    public boolean isBankCardClient() {
        return paymentOptions.isClientUseBankCard() && !PaymentSettings.isExternalCardFlow();
    }

    /**
     * Finds the card stored for the active order under the current VTM key and, comparing ids
     * case-insensitively, returns the SberPay flag of the first cached card that matches; false
     * when any link is missing.
     */
    public boolean isSberPayOrderCard() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        String key = VtmSelector.getInstance().getSelectedVtmKey();
        if (order != null && key != null) {
            String orderCardId = getCardIdForOrder(String.valueOf(order.getOrderId()), key);
            if (orderCardId != null && !orderCardId.isEmpty()) {
                List<CardForStorage> cards = getCardsStorage();                
                if (cards != null && !cards.isEmpty()) {
                    for (CardForStorage card : cards) {
                        if (card.getCardId().equalsIgnoreCase(orderCardId)) {
                            return card.isSberPayCard();
                        }
                    }
                }
            }
        }
        return false;
    }

    public boolean hasSberPayCard() {
        // Gated by isPaymentReady, so no card counts while Google Pay is not allowed;
        // getCardsStorage never returns null.
        if (!isPaymentReady()) {
            return false;
        }
        List<CardForStorage> cards = getCardsStorage();
        for (CardForStorage card : cards) {
            if (card != null && card.isSberPayCard()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opposite of isBankCardClient on the external flow setting: true only when the client uses a
     * bank card and the external card flow is on.
     */
    public boolean isBankCardFlow() {
        return paymentOptions.isClientUseBankCard() && PaymentSettings.isExternalCardFlow();
    }

    public boolean isCashEnabled() {
        return PaymentFlags.isCashEnabled();
    }

    public boolean isBonusAvailableFlag() {
        return PaymentFlags.isBonusAvailable();
    }

    /**
     * A family member whose account may not use bonuses is refused first; everyone else needs the
     * bonus system and cash enabled, and no bonus already in use.
     */
    public boolean isBonusAvailable() {
        ClientInfo info = ClientInfoManager.getInstance().getCurrentClient();
        if (info != null && info.isFamilyAccountForSimpleUser()) {
            if (!info.isFamilyAccountUseBonus()) {
                return false;
            }
        }
        return PaymentSettings.isBonusSystemEnabled()
                && isCashEnabled() && !paymentOptions.useBonus();
    }

    /**
     * Requires an auth token, payments enabled and the static sberPayReady flag, and the client
     * must be absent or of type INDIVIDUAL.
     */
    public boolean isCashPaymentAllowed() {
        boolean authDone = AuthManager.getInstance().hasToken();
        ClientInfo client =
                ClientInfoManager.getInstance().getCurrentClient();
        PaymentController tools = PaymentController.getInstance();
        boolean res = authDone && tools.isPaymentEnabled()
                && tools.isSberPayReady();
        res &= client == null ||
                client.getClientType() == ClientInfo.ClientType.INDIVIDUAL;
        return res;
    }

    public boolean isOrderFlagSet() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            return OrderPaymentStore.isOrderFlagSet(String.valueOf(order.getOrderId()));
        }
        return false;
    }

    /**
     * Needs both the selected cashless option and a client that actually uses a cashless account.
     */
    public boolean isCashlessPaymentUsed() {
        ClientInfo info = ClientInfoManager.getInstance().getCurrentClient();
        return info != null && paymentOptions.useCashless() && info.isUseCashlessAccount();
    }

    /**
     * Auction options are keyed by crew type id; with no crew type selected the key 0 is used.
     */
    private int getCrewTypeId() {
        CrewType crewType =
                CrewTypesCache.getInstance().getSelectedCrewType();
        return crewType != null ? crewType.getCrewTypeId().intValue() : 0;
    }

    /**
     * getClientOrFake lets the FakeClientInfo answer canUseAuctionOrders when no client is logged
     * in.
     */
    public boolean isAuctionOrder() {
        if (paymentOptions != null && getClientOrFake().canUseAuctionOrders()) {
            return paymentOptions.isAuction(getCrewTypeId());
        }
        return false;
    }

    public void setAuctionFlag(boolean flag) {
        if (paymentOptions != null && getClientOrFake().canUseAuctionOrders()) {
            paymentOptions.setAuction(flag, getCrewTypeId());
        }
    }

    public void setAuctionCost(double cost) {
        if (paymentOptions != null && getClientOrFake().canUseAuctionOrders()) {
            // Negative costs are clamped: -50 is stored as 0, 120 stays 120.
            paymentOptions.setAuctionCost(Math.max(cost, 0d), getCrewTypeId());
        }
    }

    /**
     * Returns -1 when auctions are unavailable, so a caller can tell this apart from a real cost
     * of 0.
     */
    public double getAuctionCost() {
        if (paymentOptions != null && getClientOrFake().canUseAuctionOrders()) {
            return paymentOptions.getAuctionCost(getCrewTypeId());
        }
        return -1;
    }

    /**
     * Same lookup as isAuctionOrder but for a given crew type; a null crew type maps to key 0.
     */
    public boolean isAuctionForCrew(CrewType crewType) {
        if (paymentOptions != null && getClientOrFake().canUseAuctionOrders()) {
            return paymentOptions.isAuction(
                    crewType != null ? crewType.getCrewTypeId().intValue() : 0);
        }
        return false;
    }

    public double getAuctionCostForCrew(CrewType crewType) {
        if (paymentOptions != null && getClientOrFake().canUseAuctionOrders()) {
            return paymentOptions.getAuctionCost(
                    crewType != null ? crewType.getCrewTypeId().intValue() : 0);
        }
        return -1;
    }

    public boolean isPaymentRestricted() {
        return PaymentSettings.isPaymentRestricted();
    }

    public String getGatewayToken() {
        return PaymentSettings.getGatewayToken();
    }

    private String getGatewayName() {
        return PaymentSettings.getGatewayName();
    }

    public String getGatewayKey() {
        return PaymentSettings.getGatewayKey();
    }

    public int getGatewayKeyCode() {
        // The stored key string is turned into an int by PaymentTypeHelper.parseCode.
        return PaymentTypeHelper.parseCode(PaymentSettings.getGatewayKey());
    }

    private String getMerchantId() {
        return PaymentSettings.getMerchantId();
    }

    /**
     * The third constructor argument is always null here; only the gateway name and merchant id
     * come from settings.
     */
    private payment2.GatewayParams createGatewayParams() {
        payment2.GatewayParams params =
                new payment2.GatewayParams(getGatewayName(), getMerchantId(), null);
        return params;
    }

    public double getCommissionRate() {
        return PaymentFlags.getCommissionRate();
    }

    public double getCommission() {
        return PaymentFlags.getCommission();
    }

    public double getCommissionValue() {
        return PaymentFlags.getCommissionValue();
    }

    public String getCurrencyCode() {
        return PaymentFlags.getCurrencyCode();
    }

    public String getPaymentReference() {
        return paymentReference;
    }

    public void setPaymentReference(String value) {
        paymentReference = value;
    }

    public String getMerchantCode() {
        return PaymentSettings.getMerchantCode();
    }

    public String getGatewayCode() {
        return PaymentSettings.getGatewayCode();
    }

    public String getMerchantName() {
        return PaymentSettings.getMerchantName();
    }

    public String getPaymentMethodCode() {
        return PaymentSettings.getPaymentMethodCode();
    }

    private String getPaymentMode() {
        return PaymentSettings.getPaymentMode();
    }

    public double getTotalWithCommission() {
        // getTotalSum returns a boxed Double that is unboxed here. Example: total 400 with a card
        // commission of 12 gives 412.
        return getTotalSum() + paymentOptions.getCardCommission();
    }

    public Double getTotalSum() {
        return paymentOptions.getTotalSum();
    }

    public boolean isOnline() {
        return PaymentSettings.isOnline();
    }

    public boolean isPaymentEnabled() {
        return PaymentSettings.isPaymentEnabled();
    }

    public boolean isCashAllowedForClient() {
        return isCashAllowedFor(ClientInfoManager.getInstance().getCurrentClient());
    }

    public boolean isPaymentBlocked() {
        return PaymentSettings.isPaymentBlocked();
    }

    public boolean isNotPaymentBlocked() {
        return !PaymentSettings.isPaymentBlocked();
    }

    /**
     * Without an auth token the answer is false. Individual clients also must not be family
     * members of a simple user, entity clients only need to be online and not cash-denied, and a
     * null client or any other type gets false.
     */
    public boolean isCashAllowedFor(ClientInfo client) {
        boolean authDone = AuthManager.getInstance().hasToken();
        if (authDone) {
            PaymentController tools = PaymentController.getInstance();
            if (client != null) {
                if (client.isIndividualClientType()) {
                    return tools.isOnline() &&
                            !client.isFamilyAccountForSimpleUser() &&
                            !client.isCashDenied();
                } else if (client.isEntityClientType()) {
                    return tools.isOnline() && !client.isCashDenied();
                }
            }
        }
        return false;
    }

    /**
     * Clears both the stored card and the stored payment type of the current client, so the next
     * selection starts fresh.
     */
    public void updateClientLinks() {
        ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
        if (currentClient != null) {
            clearCardForClient(currentClient.getId());
            clearCashForClient(currentClient.getId());
        }
    }

    public boolean isCashlessDisabled() {
        return !PaymentSettings.isCashlessEnabled();
    }

    /**
     * True only when Google Pay is allowed and the SberPay setting is off; when Google Pay is not
     * allowed this returns false.
     */
    public boolean isSberPayDisabled() {
        return isGpayAllowed() && PaymentSettings.isSberPayDisabled();
    }

    /**
     * Only multi-client setups can deny cash here, and only when cashless is allowed as an
     * alternative.
     */
    public boolean isCashDeniedForOrder() {
        boolean denied = false;
        if (ClientInfoManager.getInstance().isMultiClient()) {
            ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
            if (currentClient != null) {
                denied = currentClient.isCashDenied() && isCashlessAllowed();
            }
        }
        return denied;
    }

    public boolean isLocalPaymentEnabled() {
        return PaymentFlags.isLocalPaymentEnabled();
    }

    /**
     * Runs a transaction update either when Google Pay is chosen for an active order, the Google
     * Pay setting is inactive and a transaction is stored, or when the SberPay branch is active;
     * otherwise it completes at once.
     */
    public Completable getPaymentBar() {
        PaymentController tools = PaymentController.getInstance();
        OrderProvider provider = OrderProvider.getInstance();
        GpayTransaction transaction = tools.getPaymentOptions().getGPayTransaction();
        if ((tools.getPaymentOptions().useGooglePay()
                && provider.getActiveOrder() != null
                && !tools.isGpayActive() && transaction != null)
                || (!tools.isSberPayDisabled()
                && tools.isSberPayActive() && tools.isGpayAllowed())) {
            return tools.getGpayUpdateResult().ignoreElement();
        } else {
            return Completable.complete();
        }
    }

    /**
     * Defer makes each subscription start its own poll.
     */
    public Flowable<TipsTransaction> loadCardsAsync(String finalSignature) {
        return Flowable.defer(() -> loadCardsDelayed(finalSignature));
    }

    /**
     * Emits a tips transaction at once and then every 3000 ms without ending by itself; the tick
     * value is ignored, and an IOException from the server ends the stream with an error.
     */
    private static Publisher<TipsTransaction> loadCardsDelayed(String finalSignature) {
        return Flowable.interval(0L,
                3000L, TimeUnit.MILLISECONDS)
                .map(it -> loadTipsTransaction(finalSignature, it));
    }

    private static TipsTransaction loadTipsTransaction(String finalSignature,
                                                       Long it) throws IOException {
        return CardPaymentManager.getTipsTransaction(finalSignature);
    }

    /**
     * Calls equals on the gateway type directly, so it needs a non-null type, unlike
     * isStripeGateway.
     */
    public boolean isBisysGateway() {
        return PaymentSettings.getGatewayType().equals("bisys");
    }

    /**
     * Google Pay chosen as payment takes priority over SberPay. With neither case, an empty
     * transaction is emitted instead of calling the server.
     */
    public Single<GpayTransaction> createPaymentTransaction() {
        PaymentController tools = PaymentController.getInstance();
        if (tools.getPaymentOptions().useGooglePay()) {
            return tools.createGpayTransactionSingle();
        }
        // Same SberPay condition as in getPaymentBar and getPaymentStateSingle.
        if (!tools.isSberPayDisabled() && tools.isSberPayActive() && tools.isGpayAllowed()) {
            return tools.createSberPayTransactionSingle();
        }
        return Single.just(GpayTransaction.EMPTY_TRAN);
    }

    /**
     * Both branches call updateGpayTransactionSingle; when neither Google Pay nor SberPay applies,
     * TRUE is emitted without a server call.
     */
    public Single<Boolean> getPaymentStateSingle() {
        PaymentController tools = PaymentController.getInstance();
        if (tools.getPaymentOptions().useGooglePay()) {
            return getInstance().updateGpayTransactionSingle();
        } else if (!tools.isSberPayDisabled() &&
                tools.isSberPayActive() && tools.isGpayAllowed()) {
            return getInstance().updateGpayTransactionSingle();
        } else {
            return Single.just(Boolean.TRUE);
        }
    }

    /**
     * SberPay counts as active only when Google Pay is allowed, SberPay is chosen in the options,
     * and the setting does not disable it.
     */
    public boolean isSberPayActive() {
        return isGpayAllowed()
                && paymentOptions.useSberPay()
                && !PaymentSettings.isSberPayDisabled();
    }

    public boolean isGpayActive() {
        return PaymentSettings.isGpayActive();
    }

    public boolean isCardUsed() {
        return getPaymentOptions().useCard() && !PaymentSettings.isExternalCardFlow();
    }

    public boolean isPayWithCard() {
        return payWithCard;
    }

    public void setPayWithCard(boolean payWithCard) {
        this.payWithCard = payWithCard;
    }

    public boolean isOrderPaidFlag(CreatedOrder order) {
        if (order != null) {
            return OrderPaymentStore.isOrderPaid(order.getOrderId());
        }
        return false;
    }

    public boolean isCardPaymentAllowed() {
        // With the bonus system on, this needs the bonus flag and cash enabled; with it off, both
        // operands read cash enabled, so only that flag matters.
        return (PaymentSettings.isBonusSystemEnabled() ? isBonusAvailableFlag() : isCashEnabled())
                && PaymentFlags.isCashEnabled();
    }

    public void removeOrderCard(String orderId) {
        OrderPaymentStore.removeOrderCard(orderId);
    }

    /**
     * The active order is only a gate: the flag is written without the order id.
     */
    public void setCardFlag(boolean flag) {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            OrderPaymentStore.setCardFlag(flag);
        }
    }

    public void removeCardFromCache(String cardId) {
        OrderPaymentStore.removeCardFromCache(cardId);
    }

    private void forgetCard(String cardId) {
        OrderPaymentStore.removeDeletedCard(cardId);
    }

    /**
     * The store entry is cleared first. A non-numeric id makes the first parse throw, so none of
     * the three cached entries is cleared and the exception is only logged.
     */
    public void clearOrderData(String orderId) {
        OrderPaymentStore.clearOrder(orderId);
        try {
            clearCachedBonus(Long.parseLong(orderId));
            clearCachedOrder(Long.parseLong(orderId));
            clearCachedOrderValue(Long.parseLong(orderId));
        } catch (Throwable e) {
            Logger2.getInstance().logException(e);
        }
    }

    public void clearCache() {
        CardCache.clear();
    }

    public void clearSavedBonus(long orderId) {
        if (orderId > 0) {
            OrderPaymentStore.clearSavedBonus(orderId);
        }
    }

    public void clearCachedBonus(long orderId) {
        OrderPaymentStore.clearCachedBonus(orderId);
    }

    public void clearCachedOrder(long orderId) {
        OrderPaymentStore.clearCachedOrder(orderId);
    }

    /**
     * Unlike clearCache, this also drops the cards cached per payment gate owner.
     */
    public void clearCashCache() {
        CardCache.clear();
        CardCache.clearOwnerCards();
    }

    /**
     * Non-positive ids and empty codes are ignored.
     */
    public void storeBonusCode(long orderId, String code) {
        if (orderId <= 0 || code == null || code.isEmpty()) {
            return;
        }
        OrderPaymentStore.storeBonusCode(orderId, code);
    }

    /**
     * Removes the stored value keyed by the order id and the given code; empty codes and
     * non-positive ids are ignored.
     */
    public void setBonusDetail(long orderId, String code) {
        if (code == null || code.isEmpty()) {
            return;
        }
        if (orderId <= 0) {
            return;
        }
        OrderPaymentStore.removeOrderValue(String.valueOf(orderId), code);
    }

    public void clearCachedOrderValue(long orderId) {
        OrderPaymentStore.clearCachedOrderValue(orderId);
    }

    //cards
    public boolean isLoadingCards() {
        return loadingCards;
    }

    public void setCashPreferred(boolean pref) {
        cashPreferred = pref;
    }

    public boolean isCashPreferred() {
        return cashPreferred;
    }

    public int getCardsCount() {
        return CardCache.getCardsCount();
    }

    /** The most cards the service lets a client store; 0 means no limit. */
    public int getMaxCardsCount() {
        // Returned as configured; counting against it is left to the caller with getCardsCount.
        return PaymentSettings.getMaxCardsCount();
    }

    public boolean isCardDeleting() {
        return cardDeleting;
    }

    public PublishSubject<Boolean> getBalanceSubject() {
        return balanceSubject;
    }

    public ReplaySubject<Boolean> getCardsSubject() {
        return cardsSubject;
    }

    public ReplaySubject<Boolean> getDeleteSubject() {
        return deleteSubject;
    }

    public boolean isCardChanged() {
        return cardChanged;
    }

    /**
     * Any change of this flag also forgets the selected card id.
     */
    public void setCardChanged(boolean changed) {
        cardChanged = changed;
        setSelectedCard(null);
    }

    public String getSelectedCardId() {
        return selectedCardId;
    }

    public void setSelectedCard(String cardId) {
        selectedCardId = cardId;
    }

    public boolean isPaymentOptionChanged(PaymentOptionsForEdit edit) {
        if (edit != null && paymentOptions != null) {
            return paymentOptions.isPaymentOptionChanged(edit);
        }
        return false;
    }

    public void setSberPayEnabled(boolean enabled) {
        // Writes the static field, so the value is shared by the whole process.
        sberPayReady = enabled;
    }

    public boolean isSberPayReady() {
        return sberPayReady;
    }

    public boolean isSberPayPending() {
        return sberPayPending;
    }

    public void setSberPayPending(boolean pending) {
        sberPayPending = pending;
    }

    /** Whether the card being added goes through SberPay rather than the payment gate's form. */
    public boolean isSberPayMode() {
        // Set by setSberPayMode; resetState leaves it as it is.
        return sberPayMode;
    }

    public void setSberPayMode(boolean sberPayMode) {
        this.sberPayMode = sberPayMode;
    }

    /**
     * For each individual client with a stored card, checks the card against the owner's family
     * cards when the client has a gate owner id, or against the general cards otherwise, and
     * clears the stored card and payment type when it is gone. Entity clients are never touched.
     */
    private void updateClientCardLinks() {
        //remove card info on wrong card
        List<ClientInfo> clients = ClientInfoManager.getInstance().getClients();
        List<CardForStorage> cards = getCardsStorage();
        if (clients != null) {
            for (ClientInfo client : clients) {
                if (client != null) {
                    String cardId = getCardIdForClient(client.getId());
                    if (cardId != null && !cardId.isEmpty()) {
                        if (client.isIndividualClientType()) {
                            if (client.getPaymentGateOwnerId() != null &&
                                    !client.getPaymentGateOwnerId().isEmpty()) {
                                //family
                                List<CardForStorage> familyCards =
                                        getCardsForOwner(client.getPaymentGateOwnerId());
                                if (!containsCard(cardId, familyCards)) {
                                    clearCardForClient(client.getId());
                                    clearCashForClient(client.getId());
                                }
                            } else {
                                //individual
                                if (!containsCard(cardId, cards)) {
                                    clearCardForClient(client.getId());
                                    clearCashForClient(client.getId());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Case-insensitive id match; an empty list or empty id is never a match.
     */
    private boolean containsCard(String cardId, List<CardForStorage> cards) {
        if (cards == null || cards.isEmpty()
                || cardId == null || cardId.isEmpty()) {
            return false;
        }
        for (CardForStorage card : cards) {
            if (card != null && card.getCardId().equalsIgnoreCase(cardId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empty or null ids are ignored, so an existing link is not overwritten with nothing.
     */
    public void setCardForClient(String cardId, int clientId) {
        if (cardId != null && !cardId.isEmpty()) {
            OrderPaymentStore.setClientCardId(cardId, clientId);
        }
    }

    /**
     * Non-positive ids return null without a store lookup.
     */
    public String getCardIdForClient(int id) {
        if (id > 0) {
            return OrderPaymentStore.getClientCardId(String.valueOf(id));
        }
        return null;
    }

    public void setCardForClientType(String payType, int clientId) {
        OrderPaymentStore.setClientPaymentType(payType, clientId);
    }

    public String getCardIdForOrder(String orderId, String vtmKey) {
        return OrderPaymentStore.getOrderCardId(orderId, vtmKey);
    }

    public String getPaymentType(int clientId) {
        return OrderPaymentStore.getPaymentType(clientId);
    }

    public void clearCardForClient(int clientId) {
        if (clientId > 0) {
            OrderPaymentStore.clearClientCard(String.valueOf(clientId));
        }
    }

    public void clearCashForClient(int clientId) {
        if (clientId > 0) {
            OrderPaymentStore.clearClientPaymentType(clientId);
        }
    }

    /**
     * Does nothing outside multi-client mode; otherwise clears the saved payment type and every
     * option for each client in the list.
     */
    public void clearClientsPaymentOptions() {
        if (!ClientInfoManager.getInstance().isMultiClient()) {
            return;
        }
        List<ClientInfo> clients = ClientInfoManager.getInstance().getClients();
        if (clients != null && !clients.isEmpty()) {
            for (ClientInfo client : clients) {
                int id = client.getId();
                OrderPaymentStore.clearClientPaymentType(id);
                paymentOptions.clearAllPaymentOptions(id);
            }
        }
    }

    //payment
    public void setPaymentToken(String token) {
        paymentToken = token;
    }

    /**
     * Stored for later reads through getLastCardId; resetState clears it.
     */
    public void setLastCardId(String cardId) {
        lastCardId = cardId;
    }

    public void clearCardValue(long clientId) {
        if (clientId > 0) {
            OrderPaymentStore.clearCardValue(clientId);
        }
    }

    public void clearCachedCard(long clientId) {
        OrderPaymentStore.clearCachedCard(clientId);
    }

    public void clearCardPayment(CreatedOrder order) {
        if (order != null) {
            OrderPaymentStore.clearCardPayment(order.getOrderId());
        }
    }

    public boolean hasOrderCard() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            return OrderPaymentStore.hasOrderCard(order.getOrderId());
        }
        return false;
    }

    public boolean hasOrderBonusFlag() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            return OrderPaymentStore.hasOrderBonusFlag(order.getOrderId());
        }
        return false;
    }

    public boolean hasOrderPaid() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            return OrderPaymentStore.hasOrderPaid(order.getOrderId());
        }
        return false;
    }

    /**
     * Looks the flag up under the active order id together with the current VTM key, so a
     * different key gives a different answer.
     */
    public boolean hasOrderFlag() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            String key = VtmSelector.getInstance().getSelectedVtmKey();
            return OrderPaymentStore.hasOrderFlag(
                    String.valueOf(order.getOrderId()), key);
        }
        return false;
    }

    public boolean isOrderMarked() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            String key = VtmSelector.getInstance().getSelectedVtmKey();
            return OrderPaymentStore.isOrderMarked(
                    String.valueOf(order.getOrderId()), key);
        }
        return false;
    }

    public String getPaymentTitle(Context context) {
        // Returns the user agent string that PaymentTypeHelper builds for the context.
        return PaymentTypeHelper.getUserAgent(context);

    }

    public void setOrderCardFlag(boolean flag) {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            String key = VtmSelector.getInstance().getSelectedVtmKey();
            OrderPaymentStore.setOrderCardFlag(
                    flag, String.valueOf(order.getOrderId()), key);
        }
    }

    public void setOrderBonusFlag(boolean flag) {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            OrderPaymentStore.setOrderBonusFlag(order.getOrderId(), flag);
        }
    }

    public void setCardFlagOnAssign(boolean flag) {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            String key = VtmSelector.getInstance().getSelectedVtmKey();
            // The order id, key and flag are passed to the store in this order, unlike
            // setOrderCardFlag, which takes the flag first.
            OrderPaymentStore.setAssignCardFlag(String.valueOf(order.getOrderId()),
                    key, flag);
        }
    }

    public void clearOrderFlag() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            String key = VtmSelector.getInstance().getSelectedVtmKey();
            OrderPaymentStore.removeOrderValue(String.valueOf(order.getOrderId()), key);
        }
    }

    public double getBonusSum() {
        if (paymentOptions != null) {
            return paymentOptions.getBonusSum();
        } else {
            return 0d;
        }
    }

    /**
     * Caps the corrected bonus at the total when read: corrected 300 with total 250 gives 250.
     */
    public double getCorrectedBonus() {
        if (paymentOptions != null) {
            return Math.min(paymentOptions.getCorrectedBonusSum(),
                    paymentOptions.getTotalSum());
        } else {
            return 0d;
        }
    }

    public double getFinalPrice(double original) {
        // Non-positive prices are returned unchanged without asking the options.
        if (paymentOptions != null && original > 0) {
            return paymentOptions.getFinalPrice(original);
        }
        return original;
    }

    public double getFinalPriceForCrew(double original, double defaultPrice) {
        if (paymentOptions != null && original > 0) {
            return paymentOptions.getFinalPriceForCrewType(original, defaultPrice);
        }
        return original;
    }

    public void resetBonusOnly() {
        resetBonuses();
    }

    public void resetPaymentState() {
        // Order matters: a saved cash preference is cleared first, mixed cash and cashless becomes
        // cashless, bonuses are reset, and the client's default cashless setting is applied last
        // so it wins.
        applyCashPreference();
        applyCashlessIfAvailable();
        resetBonuses();
        applyDefaultCashless();
    }

    /** Set once the finish screen has closed the order's payment. */
    private boolean orderFinished;

    /**
     * Only this setter touches the flag.
     */
    public void setOrderFinished(boolean orderFinished) {
        this.orderFinished = orderFinished;
    }


    public boolean canShowDiscount() {
        if (paymentOptions != null) {
            return paymentOptions.canShowDiscount();
        }
        return false;
    }

    public void reInitAuctionOptions() {
        if (paymentOptions != null) {
            paymentOptions.reInitAuctionOptions();
        }
    }

    public void reSaveSelectedPaymentTypes() {
        // No null check, so options must exist.
        paymentOptions.reSaveSelectedPaymentTypes();
    }

    /** Amounts go through formatPrice when the gateway code is no format pattern for them. */
    public boolean isFormattedPriceEnabled() {
        return !getGatewayCode().contains("%");
    }

    public String formatPrice(double sum) {
        return PaymentTypeHelper.formatPrice(sum);
    }

    public String formatTotal(double sum) {
        // The gateway code is used as a String.format pattern with the system locale; with a
        // pattern of "%.2f", 12.5 would become "12.50" in an English locale.
        String code = getGatewayCode();
        return String.format(LanguageManager.getInstance().getSystemLocale(), code, sum);
    }

    /**
     * First confirms the payment by id and token, then hands the result to
     * CardPaymentManager.observePayment for the final state.
     */
    public Single<CardPayment> loadPaymentSingle(String payId, String payToken) {
        return Single.
                fromCallable(() -> loadPaymentByIds(payId, payToken)).
                flatMap(CardPaymentManager::observePayment);
    }

    /**
     * Defer postpones the blocking awaitCardPayment call until subscription, and RxJava's 3000 ms
     * timeout is applied to what it emits.
     */
    public Observable<CardPayment> loadPaymentTimeout(String orderId) {
        return Observable.defer(() -> loadCardInfo(orderId)).
                timeout(3000L, TimeUnit.MILLISECONDS);
    }

    private static ObservableSource<CardPayment> loadCardInfo(String orderId) throws IOException {
        return Observable.just(CardPaymentManager.awaitCardPayment(orderId));
    }

    private static CardPayment loadPaymentByIds(String payId, String payToken)
            throws IOException {
        return CardPaymentManager.confirmCardPayment(payId, payToken);
    }

    /**
     * Waits up to 40000 ms for the server list to go past count; the raw Pair carries the card
     * list first and a Boolean second.
     */
    private static Pair loadCardsWithTimeout(int count) throws IOException {
        return CardManager.waitForCards(count, 40000L);
    }

    /**
     * Runs on the background thread after the card wait finishes. It clears loadingCards before
     * anything can throw, so a failed load still ends the loading state. A null card list becomes
     * an IOException, which reaches cardsSubject as an error. A missing result.second counts as false.
     * Only the newest load stores the cards: one that a newer load or an add of a card (createCommonCard)
     * followed would raise the count the newer load waits beyond, so it would wait for one card more.
     */
    private Boolean handleCardsResult(Pair result, int load) throws IOException {
        List<CardForStorage> cards = (List<CardForStorage>) result.first;
        // A missing second value is read as false, so no cards are saved.
        boolean hasCards = result.second != null ? (Boolean) result.second : false;
        loadingCards = false;
        if (cards == null) throw new IOException();
        if (hasCards && load == cardLoads) {
            CardCache.saveCards(cards);
        }
        // Runs for every load, including an older one or one without cards, after any save, so the
        // default card choice follows the list just loaded.
        selectDefaultCard(cards);
        return hasCards;
    }

    /**
     * Starts one loader for each family member of a simple user who may pay by bank card and has a
     * gate owner id, and merges them so lists arrive in completion order. An error from any loader
     * ends the merged stream; with no loaders a single empty list is emitted.
     */
    public Flowable<List<CardForStorage>> loadCardsAsync(boolean force) {
        List<ClientInfo> clientList = ClientInfoManager.getInstance().getClients();
        if (clientList != null && !clientList.isEmpty()) {
            List<Single<List<CardForStorage>>> loaders = new ArrayList<>();
            for (ClientInfo client : clientList) {
                if (client != null && client.isFamilyAccountForSimpleUser()
                        && client.isFamilyAccountUseBankCard()) {
                    if (client.getPaymentGateOwnerId() == null
                            || client.getPaymentGateOwnerId().isEmpty()) {
                        continue;
                    }
                    loaders.add(loadCardsForGate(force, client.getPaymentGateOwnerId()));
                }
            }
            if (!loaders.isEmpty()) {
                return Single.merge(loaders);
            }
        }
        return Flowable.just(new ArrayList<>());
    }

    private Single<List<CardForStorage>> loadCardsForGate(boolean force,
                                 String id) {
        // The server call runs on subscription, and its list is synced into the cache and client
        // links before it is emitted.
        return Single.fromCallable(() -> loadCardsForClient(force, id)).
                map(cards -> syncCardsForClient(id, cards));
    }

    private static List<CardForStorage> loadCardsForClient(boolean force,
                                           String id) throws IOException {
        return CardManager.loadCardsForOwner(force, id, false);
    }

    /**
     * With the balance off, the list is emptied in place, an empty list is stored for the owner
     * and client links are checked again. Otherwise the list is stored and the owner's client gets
     * a valid card. Example: saved type "card" with card A and a list of [B, C] drops the type and
     * assigns B.
     */
    private List<CardForStorage> syncCardsForClient(String id, List<CardForStorage> cards) {
        if (!isBalanceEnabled()) {
            cards.clear();
            CardCache.saveCardsForOwner(id, cards);
            updateClientCardLinks();
        } else {
            CardCache.saveCardsForOwner(id, cards);
            ClientInfo client = ClientInfoManager.getInstance().getClientByOwner(id);
            int clientId = ClientInfoManager.getInstance().getCurrentClientId();
            if (client != null && !cards.isEmpty()) {
                String cardId = PaymentController.getInstance().getCardIdForClient(client.getId());
                String paymentType = getPaymentType(client.getId());
                // getPaymentType must return non-null here, since equalsIgnoreCase is called on
                // its result.
                if (paymentType.equalsIgnoreCase("card")) {
                    boolean clientCard = false;
                    for (CardForStorage card : cards) {
                        if (card != null && card.getCardId().equalsIgnoreCase(cardId)) {
                            clientCard = true;
                            break;
                        }
                    }
                    if (!clientCard) {
                        paymentType = null;
                    }
                }
                //if no PaymentType for client and some family cards exist
                if (paymentType == null || paymentType.isEmpty()) {
                    CardForStorage family = cards.get(0);
                    if (family != null) {
                        setCardForClient(family.getCardId(), client.getId());
                        setCardForClientType("card", client.getId());
                        //check if current client is same
                        if (clientId > 0 && client.getId() == clientId) {
                            if (ClientInfoManager.getInstance().getClientById(clientId) != null) {
                                paymentOptions.setSelectedCardId(family.getCardId());
                            }
                        }
                    }
                }
            } else if (client != null && cards.isEmpty()) {
                // An empty family list removes the client's stored card so it does not point to a
                // card that is gone.
                clearCardForClient(client.getId());
            }
        }
        return cards;
    }

    public Single<List<CardForStorage>> loadCardsSingle(boolean isInit) {
        return Single.
                fromCallable(() -> loadCardsList(isInit)).
                map(this::refreshCardsList);
    }

    private static List<CardForStorage> loadCardsList(boolean isInit) throws IOException {
        return CardManager.loadCards(isInit, true);
    }

    /**
     * With the balance off, the list is emptied and cash or cashless is chosen; an empty list
     * without a cash preference does the same. Otherwise a logged-in client gets a default card
     * and no client gets cash. The list is always cached afterwards.
     */
    private List<CardForStorage> refreshCardsList(List<CardForStorage> cards) {

        if (!isBalanceEnabled()) {
            cards.clear();
            if (!isCashlessAllowed()) {
                paymentOptions.setUseCash();
            } else {
                paymentOptions.setUseCashless();
            }
        } else if ((cards.isEmpty()) && (!cashPreferred)) {
            if (!isCashlessAllowed()) {
                paymentOptions.setUseCash();
            } else {
                paymentOptions.setUseCashless();
            }
        } else if (ClientInfoManager.getInstance().getCurrentClient() != null) {
            // Выбор карты по умолчанию
            selectDefaultCard(cards);
        } else {
            paymentOptions.setUseCash();
        }

        CardCache.saveCards(cards);
        List<ClientInfo> clientList = ClientInfoManager.getInstance().getClients();
        if (clientList != null && !clientList.isEmpty()) {
            for (ClientInfo client : clientList) {
                if (client != null) {
                    String payType = OrderPaymentStore.getSavedPaymentType(client.getId());
                    String cardId = OrderPaymentStore.getClientCardId("" + client.getId());
                    // Clients whose saved type is "card" but who have no stored card id get the
                    // first card as the options' card; the options are shared, so this applies to
                    // the current selection whichever client matched.
                    if (payType.equals("card") && TextUtils.isEmpty(cardId) && !cards.isEmpty()) {
                        CardForStorage card = cards.get(0);
                        if (card != null) {
                            PaymentController.
                                    getInstance().getPaymentOptions().
                                    setUseCard(card.getCardId());
                        }
                    }
                }
            }
        }
        return cards;
    }

    /**
     * Leaves the choice alone for no client, a cashless account or cashless disabled. Otherwise
     * the first card is used when the client's saved card is not in the list; a null saved id
     * never matches, so the first card is chosen.
     */
    private void selectDefaultCard(List<CardForStorage> cards) {
        ClientInfo currentClient =
                ClientInfoManager.getInstance().getCurrentClient();
        if (currentClient == null || currentClient.isUseCashlessAccount() ||
                isCashlessDisabled()) {
            return;
        }
        if (!cards.isEmpty() && cards.get(0) != null) {
            boolean hasClientCard = false;
            String clientCardId =
                    getCardIdForClient(currentClient.getId());
            for (CardForStorage card : cards) {
                if (card.getCardId().equalsIgnoreCase(clientCardId)) {
                    hasClientCard = true;
                    break;
                }
            }
            if (!hasClientCard) {
                paymentOptions.setUseCard(cards.get(0).getCardId());
            }
        }
    }

    /**
     * A last payment type of "cash" clears the current client's saved type only while cashless is
     * enabled; the store must return a non-null type.
     */
    private void applyCashPreference() {
        ClientInfo currentClient =
                ClientInfoManager.getInstance().getCurrentClient();
        String payType = OrderPaymentStore.getLastPaymentType();
        if (currentClient != null && payType.equalsIgnoreCase("cash") &&
                !isCashlessDisabled()) {
            OrderPaymentStore.clearClientPaymentType(currentClient.getId());
        }
    }

    public boolean isPaymentTypeAllowed() {
        return PaymentSettings.isPaymentTypeAllowed() && isNotPaymentBlocked();
    }

    public boolean isBalanceEnabled() {
        return PaymentSettings.isBalanceEnabled();
    }

    public boolean isCashlessAllowed() {
        // A client id of -1 means there is no current client, and the general flag is used instead
        // of the per-client one.
        int clientId = ClientInfoManager.getInstance().getCurrentClientId();
        if (clientId != -1) {
            return PaymentFlags.isCashlessAllowed(clientId);
        }
        return PaymentFlags.isCashlessAllowed();
    }

    private void applyCashlessIfAvailable() {
        // Mixed cash and cashless is narrowed to cashless.
        if (paymentOptions.useCashlessAndCash()) {
            paymentOptions.setUseCashless();
        }
    }

    private void resetBonuses() {
        paymentOptions.resetSelectedBonuses();
    }

    private void applyDefaultCashless() {
        // Applies only when cashless is allowed and the current client uses cashless by default.
        ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
        if (isCashlessAllowed() && currentClient != null &&
                currentClient.useCashlessByDefault()) {
            paymentOptions.setUseCashless();
        }
    }

    public void setCorrectedBonus(double val) {
        if (paymentOptions != null) {
            // Stores the smaller of the value and the total: 600 with total 450 stores 450.
            paymentOptions.setCorrectedBonusSum(Math.min(val, paymentOptions.getTotalSum()));
        }
    }

    public void setDeviceInfoField(DeviceInfo info) {
        if (paymentOptions != null) {
            paymentOptions.setDeviceInfo(info);
        }
    }

    public DeviceInfo getCurrentDeviceInfo() {
        if (paymentOptions != null) {
            return paymentOptions.getDeviceInfo();
        }
        return null;
    }

    /**
     * Lets the auction methods ask a FakeClientInfo instead of checking for null.
     */
    private ClientInfo getClientOrFake() {
        ClientInfo info =
                ClientInfoManager.getInstance().getCurrentClient();
        return info != null ? info : new FakeClientInfo();
    }

    public void clearExternalCache() {
        CardCache.clear();
    }

    /**
     * Each load replaces cardsSubject with a fresh subject. A caller must fetch getCardsSubject
     * after calling this method; a reference held from an earlier load will not see this result.
     * The subject replays the result to a caller that subscribes after the load has ended.
     */
    public void startCardLoad() {
        // Loading is marked before any work starts, so isLoadingCards is true at once.
        loadingCards = true;
        cardsSubject = ReplaySubject.create();
        // Taken before the request, so waitForCards waits for the list to go past the count cached
        // at this moment.
        int count = CardCache.getCardsCount();
        // Each load keeps its own number so that handleCardsResult can tell whether a newer load
        // or card add has happened since.
        int load = ++cardLoads;
        Observable.fromCallable(() -> loadCardsWithTimeout(count)).
                subscribeOn(Schedulers.io()).
                observeOn(Schedulers.io()).
                map(result -> handleCardsResult(result, load)).
                doOnError(error -> loadingCards = false).
                subscribe(cardsSubject);
    }

    /**
     * Each call replaces deleteSubject, so callers must fetch it after calling this; a false
     * server answer reaches the subject as an IOException.
     */
    public void deleteCardAsync(CardForStorage card) {
        cardDeleting = true;
        deleteSubject = ReplaySubject.create();
        Observable.fromCallable(() -> deleteCardRemote(card)).
                subscribeOn(Schedulers.io()).
                observeOn(Schedulers.io()).
                map(result -> handleCardDeleted(card, result)).
                subscribe(deleteSubject);
    }

    private static Boolean deleteCardRemote(CardForStorage card) {
        return CardManager.deleteCard(card.getCardId());
    }

    /**
     * On success the card leaves the cache, its stored record is removed, and every client's
     * payment options are cleared in multi-client mode so none still points to it.
     */
    private Boolean handleCardDeleted(CardForStorage card, Boolean deleted) throws IOException {
        cardDeleting = false;
        if (!deleted) {
            throw new IOException();
        }
        CardCache.removeCard(card);
        forgetCard(card.getCardId());
        clearClientsPaymentOptions();
        return Boolean.TRUE;
    }

    public Single<Boolean> updateCardFamilyAsync(String cardId, boolean includeFamily) {
        // An empty id fails at once with IllegalArgumentException, without a server call.
        if (TextUtils.isEmpty(cardId)) {
            return Single.error(new IllegalArgumentException("empty card id error"));
        }
        return Single.
                fromCallable(() -> updateCardFamily(cardId, includeFamily)).
                map(response -> updateStorageFamily(cardId, includeFamily, response));
    }

    private static Boolean updateCardFamily(String cardId,
                                            boolean includeFamily) throws IOException {
        return CardManager.updateFamilyAvailable(cardId, includeFamily);
    }

    /**
     * After a true response, every cached card whose id equals the given one exactly
     * (case-sensitive, unlike containsCard) gets the new family flag; a false response changes
     * nothing.
     */
    private Boolean updateStorageFamily(String cardId, boolean includeFamily, Boolean response) {
        if (response) {
            List<CardForStorage> cards = getCardsStorage();
            for (CardForStorage card : cards) {
                if (card.getCardId().equals(cardId)) {
                    card.setFamilyAvailable(includeFamily);
                }
            }
        }
        return response;
    }

    /**
     * A null card from the server becomes an IOException; a real one is added to the card cache
     * before it is emitted.
     */
    public Single<CardForStorage> createCardAsync(CardForGate card, String linkTo) {
        return Single.
                fromCallable(() -> createCardForStorage(card, linkTo)).
                map(PaymentController::requireStorageCard);
    }

    private static CardForStorage createCardForStorage(CardForGate card,
                                                       String linkTo) throws IOException {
        return CardManager.confirmAuthorization(card, linkTo);
    }

    private static CardForStorage requireStorageCard(CardForStorage card) throws IOException {
        if (card == null) {
            throw new IOException();
        }
        CardCache.addCard(card);
        return card;
    }

    public Single<CommonCard> createCommonCard(CardForGate card) {
        // Raised when this method is called, not on subscription, so an older startCardLoad that
        // finishes later no longer writes the cache. The deep link string is read on the calling
        // thread.
        cardLoads++;
        String sber = TaxophoneApplication.instance().getString(R.string.sber_deeplink);
        return Single.
                fromCallable(() -> getCommonCard(card, sber)).
                map(PaymentController::requireCard);
    }

    private CommonCard getCommonCard(CardForGate card, String sber) throws IOException {
        return CardManager.bindCard(card, isBonusPayAvailable(), sber);
    }

    /**
     * Turns a null bound card into an IOException instead of emitting null.
     */
    private static CommonCard requireCard(CommonCard newCard) throws IOException {
        if (newCard == null) {
            throw new IOException();
        }
        return newCard;
    }

    private boolean isBonusPayAvailable() {
        // In deeplink mode it needs payments ready and a pending Google Pay payment; in push mode,
        // payments ready; any other mode gives false.
        return isDeeplinkMode() ? isPaymentReady() && gpayPending : isPushMode() && isPaymentReady();
    }

    public List<CardForStorage> getCardsStorage() {
        // Never returns null: a missing cache becomes a new empty list, which is not stored back.
        List<CardForStorage> cards = CardCache.getCards();
        return cards == null ? new ArrayList<>() : cards;
    }

    public List<CardForStorage> getCardsForOwner(String ownerId) {
        // An empty owner id gives an empty list; otherwise the cache's result is returned as is,
        // and callers such as hasCardsFor still check it for null.
        if (ownerId != null && !ownerId.isEmpty()) {
            return CardCache.getCardsForOwner(ownerId);
        }
        return new ArrayList<>();
    }

    public Flowable<CardPayment> loadPaymentFuture(CreatedOrder order, boolean force) {
        return Flowable.defer(() -> loadOrderPayment(order, force));
    }

    public Single<CardPayment> loadPaymentAsync(CreatedOrder order, boolean force) {
        return Single.fromCallable(() -> loadPaymentForOrder(order, force));
    }

    /**
     * Polls the order payment every 3000 ms from the start and records each result; the tick value
     * is ignored.
     */
    private Publisher<CardPayment> loadOrderPayment(CreatedOrder order, boolean force) {
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS).
                map(it -> loadPaymentForOrderDelayed(order, force, it)).
                map(it -> recordPayment(order, it));
    }

    /**
     * Fake payments are not stored. A failed payment clears the order's cached card and card
     * payment; a successful one saves its id, again on every tick.
     */
    private static CardPayment recordPayment(CreatedOrder order, CardPayment payment) {
        if (!payment.isFake()) {
            if (!payment.isFailed()) {
                OrderPaymentStore.savePaymentId(order.getOrderId(), payment.getPaymentId());
            } else {
                OrderPaymentStore.clearCachedCard(order.getOrderId());
                OrderPaymentStore.clearCardPayment(order.getOrderId());
            }
        }
        return payment;
    }

    public Single<CardPayment> loadOrderPaymentSingle(CreatedOrder order, boolean force) {
        // A single lookup whose result is then observed through CardPaymentManager.observePayment.
        return Single.fromCallable(() -> loadOrderPaymentDirect(order, force)).
                flatMap(CardPaymentManager::observePayment);
    }

    private CardPayment loadOrderPaymentDirect(CreatedOrder order, boolean force) throws IOException {
        return loadPaymentForOrderCore(order, force);
    }

    public Flowable<CashlessTransaction> loadBonusCardFuture(String cardId) {
        return Flowable.defer(() -> loadBonusCardDelayed(cardId));
    }

    /**
     * Same 3000 ms poll as the other loaders, here for the cashless transaction of the card.
     */
    private static Publisher<CashlessTransaction> loadBonusCardDelayed(String cardId) {
        return Flowable.
                interval(0L, 3000L, TimeUnit.MILLISECONDS).
                map(it -> loadCashlessTransaction(cardId, it));
    }

    private static CashlessTransaction loadCashlessTransaction(String cardId,
                                                               Long it) throws IOException {
        return CardPaymentManager.getCashlessTransaction(cardId);
    }

    public Single<String> loadCardTokens() {
        return Single.fromCallable(CardMetaTextLoader::getMetaText);
    }

    public Flowable<CardPayment> loadPaymentFutureAsync(CreatedOrder order, boolean force) {
        return Flowable.defer(() -> loadOrderPaymentTimed(order, force));
    }

    /**
     * Polls like loadOrderPayment but emits results without recording them in the store.
     */
    private Publisher<CardPayment> loadOrderPaymentTimed(CreatedOrder order, boolean force) {
        return Flowable.interval(0L,
                3000L, TimeUnit.MILLISECONDS).
                map(it -> loadPaymentForOrderTimed(order, force, it));
    }

    private CardPayment loadPaymentForOrderTimed(CreatedOrder order, boolean force,
                                                 Long it) throws IOException {
        return loadPaymentForOrderCore(order, force);
    }

    private CardPayment loadPaymentForOrderDelayed(CreatedOrder order, boolean force,
                                                   Long it) throws IOException {
        return loadPaymentForOrderCore(order, force);
    }

    private CardPayment loadPaymentForOrder(CreatedOrder order, boolean force) throws IOException {
        return loadPaymentForOrderCore(order, force);
    }

    /**
     * A null order gives a null result, which RxJava's fromCallable and map report as a
     * NullPointerException. A family member of a simple user is looked up through the owner's gate
     * id; an unknown or missing client uses the standard lookup.
     */
    private CardPayment loadPaymentForOrderCore(CreatedOrder order, boolean force) throws IOException {
        CardPayment response = null;
        if (order != null) {
            ClientInfo orderClient = null;
            int clientId = order.getClientId();
            if (clientId > 0) {
                orderClient = ClientInfoManager.getInstance().getClientById(clientId);
            }
            if (orderClient != null) {
                if (orderClient.isFamilyAccountForSimpleUser()) {
                    response = CardPaymentManager.getOrderPaymentForApp(
                            orderClient.getPaymentGateOwnerId(), order, force);
                } else {
                    response = CardPaymentManager.getOrderPayment(order, force);
                }
            } else {
                response = CardPaymentManager.getOrderPayment(order, force);
            }
        }
        return response;
    }

    public Flowable<CardPayment> payWithCardAsync(String cardId, double value) {
        return Flowable.defer(() -> payWithCardSource(cardId, value));
    }

    /**
     * Defer delays the payWithCard call until subscription, so each new subscription calls it
     * again.
     */
    private static Publisher<CardPayment> payWithCardSource(String cardId, double value) throws IOException {
        return Flowable.just(CardPaymentManager.payWithCard(cardId, value));
    }

    public Flowable<CardPayment> payWithCardAsInitiatorAsync(String cardId, String ownerId, double value) {
        return Flowable.defer(() -> loadCardPaymentWithId(cardId, ownerId, value));
    }

    private static Publisher<CardPayment> loadCardPaymentWithId(String cardId,
                                                String ownerId,
                                                double value)
            throws IOException {
        // Same as payWithCardSource, but the payment is made on behalf of the given owner id.
        return Flowable.just(CardPaymentManager.payWithCardAsInitiator(cardId, ownerId, value));
    }

    /**
     * Emits the same order object it was given, after the commission from the payment has been
     * applied to the options.
     */
    public Single<CreatedOrder> createCardPaymentAsync(CreatedOrder order, String cardId, double value) {
        return Single.
                fromCallable(() -> createCardPayment(cardId, value)).
                map(it -> applyCommission(order, it));
    }

    private static CardPayment createCardPayment(String cardId,
                                                 double value) {
        return CardPaymentManager.requestCardPayment(cardId, value);
    }

    /**
     * The commission arrives as text; "15.5" is applied as 15.5, while text that does not parse is
     * logged and leaves the commission unchanged.
     */
    private static CreatedOrder applyCommission(CreatedOrder order, CardPayment payment) {
        if (payment.getCommission() != null) {
            PaymentOptions options = PaymentController.getInstance().paymentOptions;
            if (options != null) {
                try {
                    double commission = Double.parseDouble(payment.getCommission());
                    options.updateCommission(commission);
                } catch (NullPointerException | NumberFormatException e) {
                    Logger2.getInstance().logException(e);
                }
            }
        }
        return order;
    }

    /**
     * The balance transfer runs only on subscription.
     */
    public Single<CashlessTransaction> loadCashlesTransactionSingle(String orderId,
                                            double value) {
        return Single.
                fromCallable(() -> createCashlessTransaction(orderId, value));
    }

    private static CashlessTransaction createCashlessTransaction(String orderId,
                                                                 double value)
            throws IOException {
        return CardPaymentManager.transferBalance(orderId, value);
    }

    /**
     * The parameters are chosen and built at call time: general ones without an active order,
     * card-order ones with one. The server call passes true, and the result is stored only if
     * Google Pay is still chosen when it arrives.
     */
    public Single<GpayTransaction> createGpayTransactionSingle() {
        OrderProvider provider = OrderProvider.getInstance();
        GpayTransactionCreationParams params;
        if (provider.getActiveOrder() == null) {
            params = getGpayCreationParams();
        } else {
            params = getGpayCreationParamsForCard();
        }
        return Single.fromCallable(() -> createGpayTransaction(params)).
                map(this::storeGpayTransaction);
    }

    /**
     * Like the Google Pay variant, but the server call passes false, and the result is kept only
     * while SberPay is chosen.
     */
    public Single<GpayTransaction> createSberPayTransactionSingle() {
        GpayTransactionCreationParams params;
        if (OrderProvider.getInstance().getActiveOrder() == null) {
            params = getGpayCreationParamsNew();
        } else {
            params = getGpayCreationParamsRefill();
        }
        return Single.fromCallable(() -> createGpayTransactionLocal(params)).
                map(this::storeSberPayTransaction);
    }

    public Single<Boolean> createInvoiceSingle(CreateInvoiceParam param) {
        return Single.fromCallable(() -> createInvoice(param));
    }

    private static Boolean createInvoice(CreateInvoiceParam param) throws Exception {
        return InvoiceCreator.createInvoice(param);
    }

    /**
     * Only the "bisys" gateway asks the server and stores the result in the options; other
     * gateways get DeviceInfo.getEmpty().
     */
    public Single<DeviceInfo> loadDeviceInfoSingle(String id) {
        if (isBisysGateway()) {
            return Single.fromCallable(() -> loadDeviceInfo(id)).
                    map(this::storeDeviceInfo);
        }
        return Single.just(DeviceInfo.getEmpty());
    }

    private static DeviceInfo loadDeviceInfo(String id) {
        return CardPaymentManager.getDeviceInfo(id);
    }

    public Single<TipsTransaction> createTipsSingle(String cardId, double value) {
        return Single.
                fromCallable(() -> createTipsTransaction(cardId, value));
    }

    private static TipsTransaction createTipsTransaction(String cardId,
                                                         double value) throws IOException {
        return CardPaymentManager.createTipsTransaction(cardId, value);
    }

    /**
     * Order of effects: the confirmed send runs first, local sums change only after it succeeds,
     * and promo codes reload last. If sending fails, neither the local sums nor the promo codes
     * change. The promo step is built at call time, so the client check uses the client current
     * then.
     */
    public Completable updatePaymentSums(double bonusSum, double cashSum, double cashlessSum,
                                    double cardSum, boolean withPromo) {
        return Completable.fromAction(() -> sendSumsConfirmed(bonusSum, cashSum, cashlessSum, cardSum, withPromo)).
                doOnComplete(() -> applySums(cashSum, cashlessSum, cardSum, bonusSum)).
                andThen(reloadPromoCodes(withPromo));
    }

    /**
     * Unchanged sums are sent as they are. After a change, the changed part gets the total minus
     * the bonus and the rest get 0; card wins, but only for a bank card client, then cashless,
     * then cash. Example: total 1000, bonus 200 and a changed cashless sum send cashless 800, cash
     * 0, card 0. Local sums are not updated here.
     */
    public Completable sendPaymentSums(boolean withPromo, boolean confirm) {
        double bonusSum;
        double cashSum;
        double cashlessSum;
        double cardSum;
        if (!paymentOptions.isSumChanged() && !paymentOptions.isBonusSumChanged()) {
            bonusSum = paymentOptions.getBonusSum();
            cashSum = paymentOptions.getCashSum();
            cashlessSum = paymentOptions.getCashlessSum();
            cardSum = paymentOptions.getCardSum();
        } else {
            bonusSum = paymentOptions.getBonusSum();
            if (paymentOptions.isCardSumChanged() && paymentOptions.isClientUseBankCard()) {
                cardSum = paymentOptions.getTotalSum() - bonusSum;
                cashSum = 0.0;
                cashlessSum = 0.0;
            } else if (paymentOptions.isCashlessSumChanged()) {
                cashlessSum = paymentOptions.getTotalSum() - bonusSum;
                cashSum = 0.0;
                cardSum = 0.0;
            } else if (paymentOptions.isCashSumChanged()) {
                cashSum = paymentOptions.getTotalSum() - bonusSum;
                cashlessSum = 0.0;
                cardSum = 0.0;
            } else {
                cashSum = paymentOptions.getCashSum();
                cashlessSum = paymentOptions.getCashlessSum();
                cardSum = paymentOptions.getCardSum();
            }
        }
        // Copies into effectively final locals so the lambda can capture them.
        double finalBonusSum = bonusSum;
        double finalCashSum = cashSum;
        double finalCashlessSum = cashlessSum;
        double finalCardSum = cardSum;
        return Completable.fromAction(() -> sendSums(finalBonusSum, finalCashSum, finalCashlessSum,
                finalCardSum, withPromo, confirm)).andThen(reloadPromoCodes(withPromo));
    }

    private static void sendSums(double bonusSum, double cashSum, double cashlessSum,
                                 double cardSum, boolean withPromo, boolean confirm) throws IOException {
        // The confirm flag is passed through, while sendSumsConfirmed always passes true.
        PaymentRequest.sendPayment(bonusSum, cashSum, cashlessSum, cardSum, withPromo, confirm);
    }

    private static void sendSumsConfirmed(double bonusSum, double cashSum, double cashlessSum,
                                          double cardSum, boolean withPromo) throws IOException {
        PaymentRequest.sendPayment(bonusSum, cashSum, cashlessSum, cardSum, withPromo, true);
    }

    private void applySums(double cashSum, double cashlessSum, double cardSum, double bonusSum) {
        paymentOptions.setCashSum(cashSum);
        paymentOptions.setCashlessSum(cashlessSum);
        paymentOptions.setCardSum(cardSum);
        paymentOptions.setBonusSum(bonusSum);
    }

    // reloads the client's promo codes when requested and allowed
    private Completable reloadPromoCodes(boolean withPromo) {
        ClientInfo info = ClientInfoManager.getInstance().getCurrentClient();
        if (info != null && withPromo && info.isCanUsePromoCodes()) {
            return PromotionFacade.getInstance().loadPromoCodes(info.getId()).ignoreElement();
        }
        return Completable.complete();
    }

    private GpayTransactionCreationParams getGpayCreationParams() {
        return GooglePaymentManager.buildCreationParams();
    }

    private GpayTransactionCreationParams getGpayCreationParamsForCard() {
        return GooglePaymentManager.buildCreationParamsForCard();
    }

    private GpayTransactionCreationParams getGpayCreationParamsNew() {
        return GooglePaymentManager.buildCreationParamsNew();
    }

    private GpayTransactionCreationParams getGpayCreationParamsRefill() {
        return GooglePaymentManager.buildCreationParamsRefill();
    }

    private static GpayTransaction createGpayTransaction(GpayTransactionCreationParams params) throws IOException {
        return GooglePaymentManager.createTransaction(params, true);
    }

    private static GpayTransaction createGpayTransactionLocal(GpayTransactionCreationParams params) throws IOException {
        return GooglePaymentManager.createTransaction(params, false);
    }

    /**
     * Kept only while Google Pay is still chosen. Gson skips final, transient and static fields,
     * and the JSON replaces the stored transaction.
     */
    private GpayTransaction storeGpayTransaction(GpayTransaction result) {
        if (paymentOptions.useGooglePay() && result != null) {
            paymentOptions.setGPayTransaction(result);
            Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
            String savedJson = gson.toJson(result);
            saveGpayJson(savedJson);
        }
        return result;
    }

    /**
     * Same storage as storeGpayTransaction, but gated on SberPay being chosen; both write through
     * saveGpayJson, so the last stored transaction of either kind is kept.
     */
    private GpayTransaction storeSberPayTransaction(GpayTransaction result) {
        if (paymentOptions.useSberPay() && result != null) {
            paymentOptions.setGPayTransaction(result);
            Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
            String savedJson = gson.toJson(result);
            saveGpayJson(savedJson);
        }
        return result;
    }

    private void saveGpayJson(String jsonString) {
        OrderPaymentStore.saveGpayTransaction(jsonString);
    }

    private GpayTransactionUpdateParams getGpayUpdateParams() {
        return GooglePaymentManager.buildUpdateParams();
    }

    private GpayTransactionUpdateParams getGpayUpdateParamsAlt() {
        return GooglePaymentManager.buildUpdateParamsAlt();
    }

    /**
     * Uses GooglePaymentManager.updateTransaction, whereas getGpayUpdateResult goes through
     * updateTransactionAsync.
     */
    private static Boolean updateGpayTransaction(GpayTransactionUpdateParams params) throws IOException {
        return GooglePaymentManager.updateTransaction(params);
    }

    private static Boolean updateGpayTransactionDirect(GpayTransactionUpdateParams params) throws IOException {
        return GooglePaymentManager.updateTransactionAsync(params);
    }

    /**
     * Without an active order the crew is null and the order id 0. The token goes into the
     * parameters, and the card refill call gets a null token.
     */
    public Single<CashlessTransaction> refillGpay(PaymentOptions.GpayCardInfo card, String token, double value) {
        GpayRefillTransactionParams params =
                GooglePaymentManager.buildRefillParams(card,
                        token, value, OrderProvider.getInstance().getActiveOrder() != null
                                ? OrderProvider.getInstance().getActiveOrder().getAssignedCrew() : null,
                        OrderProvider.getInstance().getActiveOrder() != null
                                ? OrderProvider.getInstance().getActiveOrder().getOrderId() : 0L);
        return Single.fromCallable(() -> refillGpayTransaction(params));
    }

    private static CashlessTransaction refillGpayTransaction(GpayRefillTransactionParams params) throws IOException {
        return GooglePaymentManager.createRefillTransactionForCard(params, null);
    }

    /**
     * The parameters carry no crew or order data, and the call goes to createRefillTransaction
     * instead of the card variant.
     */
    public Single<CashlessTransaction> refillSberPay(PaymentOptions.GpayCardInfo card, String token, double value) {
        GpayRefillTransactionParams params =
                GooglePaymentManager.buildSberPayRefillParams(card, token, value);
        return Single.fromCallable(() -> refillWithGpay(params));
    }

    /**
     * The token is left out of the parameters and passed to the refill call separately, and the
     * payment system is set to a lower-cased literal.
     */
    public Single<CashlessTransaction> refillWithCardSingle(PaymentOptions.GpayCardInfo card, String token, double value) {
        GpayRefillTransactionParams params = GooglePaymentManager.buildRefillParams(card, null,
                value, OrderProvider.getInstance().getActiveOrder() != null
                        ? OrderProvider.getInstance().getActiveOrder().getAssignedCrew() : null,
                OrderProvider.getInstance().getActiveOrder() != null
                        ? OrderProvider.getInstance().getActiveOrder().getOrderId() : 0L);
        params.setPaymentSystem("SberPay".toLowerCase());
        return Single.fromCallable(() -> refillWithCard(params, token));
    }

    private static CashlessTransaction refillWithGpay(GpayRefillTransactionParams params) throws IOException {
        return GooglePaymentManager.createRefillTransaction(params);
    }

    private static CashlessTransaction refillWithCard(GpayRefillTransactionParams params, String token) throws IOException {
        return GooglePaymentManager.createRefillTransactionForCard(params, token);
    }

    private DeviceInfo storeDeviceInfo(DeviceInfo devInfo) {
        setDeviceInfoField(devInfo);
        return devInfo;
    }

    /**
     * Matches only an exception whose message is exactly "158", ignoring case; a null message
     * never matches.
     */
    public boolean isError158(Throwable throwable) {
        return throwable != null && throwable.getMessage() != null &&
                throwable.getMessage().equalsIgnoreCase("158");
    }

    public Single<Boolean> updateGpayTransactionSingle() {
        // Uses the alternative update parameters, built at call time, and runs on subscription.
        GpayTransactionUpdateParams params = getGpayUpdateParamsAlt();
        return Single.fromCallable(() -> updateGpayTransaction(params));
    }

    public String getPaymentToken() {
        return paymentToken;
    }

    /** The card list has arrived (or not yet, when false). */
    public void setCardsLoaded(boolean loaded) {
        // Inverts the argument, so setCardsLoaded(true) ends the loading state.
        loadingCards = !loaded;
    }

    public String getLastCardId() {
        return lastCardId;
    }

    /** The payment gate's id of this app's owner, sent with automatic payments. */
    public String getPaymentGate() {
        return InitialDataLoader.getInstance().getStoredPaymentGateOwner();
    }

    /** Keeps the chosen card and the bonus flag of a new order under its id. */
    public void storeCardAndBonus(String orderId) {
        // The card id and order flag are stored only when a card is chosen with a non-empty id.
        // The bonus flag is always written, and a non-numeric order id is logged instead of
        // failing.
        String cardId = paymentOptions.getUseCard();
        if (paymentOptions.useCard() && cardId != null && !cardId.isEmpty()) {
            OrderPaymentStore.saveCardId(cardId);
            OrderPaymentStore.setOrderCardFlag(true, orderId, VtmSelector.getInstance().getSelectedVtmKey());
        }
        try {
            OrderPaymentStore.setOrderBonusFlag(Long.parseLong(orderId), paymentOptions.useBonus());
        } catch (NumberFormatException e) {
            Logger2.getInstance().logException(e);
        }
    }

    /** The current client pays from a cashless account. */
    public boolean isCashlessAccount() {
        ClientInfo info = ClientInfoManager.getInstance().getCurrentClient();
        // A missing client counts as not using a cashless account.
        return info != null && info.isUseCashlessAccount();
    }

    /** Paying by card or wallet charges a sum worked out in advance, which needs the destination. */
    public boolean isDestinationRequired() {
        return paymentOptions != null && paymentOptions.isClientUseBankCard() && !isBankCardFlow();
    }

    /** Something is being paid now (a card, Google Pay or SberPay payment is under way). */
    public boolean isInProgress() {
        return payWithCard || gpayPending || sberPayPending;
    }

    public boolean isQrPaymentEnabled() {
        return isPaymentEnabled() && PaymentSettings.isQrEnabled();
    }

    public boolean isSberPayHidden() {
        return PaymentSettings.isSberPayHidden();
    }

    public boolean isFinishBonusEnabled() {
        return PaymentSettings.isFinishBonusEnabled();
    }

    public boolean isFinishBonusAllowed() {
        return isBonusAvailableFlag() && isBonusEnabled();
    }

    public boolean isBonusAlwaysShown() {
        return PaymentSettings.isBonusAlwaysShown();
    }

    public boolean isEntityBalanceVisible() {
        return PaymentSettings.isEntityBalanceVisible();
    }

    /** What the current client may still spend from the cashless account above its minimum. */
    public double getCashlessAvailable() {
        ClientInfo info = ClientInfoManager.getInstance().getCurrentClient();
        // Never negative: 1500 left with a 200 minimum gives 1300, while 100 left gives 0.
        return info != null ? Math.max(info.getCashlessLeft() - getCashlessMinLimit(), 0) : 0;
    }

    /** The available cashless sum as text, or "" without a cashless account. */
    public String getCashlessAvailableText() {
        // Formatted with formatPrice, not with the gateway code pattern.
        return isCashlessAccount() ? formatPrice(getCashlessAvailable()) : "";
    }

    /**
     * Returns the gateway code itself, the same pattern formatTotal uses.
     */
    public String getCashlessLeftFormat() {
        return getGatewayCode();
    }

    public double getCashlessMinLimit() {
        return PaymentSettings.getCashlessMinLimit();
    }

    /** The card commission in percent as text; "0" when there is none. */
    public String getCardCommission() {
        // A positive rate goes through formatPrice, so it is formatted like an amount.
        double rate = getCommissionRate();
        return rate > 0 ? formatPrice(rate) : "0";
    }

    public String getPendingCardPhone() {
        return pendingCardPhone;
    }

    /** The phone that a card bound through the bank app is to be registered with. */
    public void setPendingCardPhone(String phone) {
        // Stored until it is replaced; resetState does not clear it.
        pendingCardPhone = phone;
    }

    public void setAuthorizationOpened(boolean opened) {
        // Controls needsCardAgreement, which asks for the agreement in webform mode only while
        // this is false.
        authorizationOpened = opened;
    }

    /** The card form of the gate asks for the agreement unless its authorization page was opened. */
    public boolean needsCardAgreement() {
        return isWebformMode() && !authorizationOpened;
    }
}
