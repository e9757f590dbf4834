/*
 * Shows a trip-completion summary panel: a headline cost with a payment icon, then a detail block
 * with total cost, how the payment was split, bonus, card commission, trip time and distance.
 * Every value is read when it is drawn, from the stored or controller-supplied PaymentOptions, the
 * active order, the client list and the card storage, so refreshContent must be called whenever
 * those change. The detail block starts at zero height, and its full height is measured once after
 * the first layout. That height, the draggable handle and the collapsed flag are exposed to an
 * outside component that does the expanding and collapsing. When the trip-cost setting is off,
 * hideDetails hides nearly everything, leaving only the title and the info button.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import app.order.OrderProvider;
import app.orders.AppSettings;

import java.util.List;

import app.orders2.PaymentController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;

import app.logging.Logger2;


import ru.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistoryMapper;

import tellato.VtmSelector;

import clientinfo.ClientInfoManager;

import base.BaseView;
import colors.ColorResolver;

public class NewOrderStatisticsView extends BaseView {

    /**
     * When set, a tap on the info button opens the history screen for this item instead of calling
     * the listener.
     */
    @Nullable private OrdersHistoryItem currentHistoryItem;
    /**
     * A null listener disables the info button entirely, including the history-item path, because
     * onInfoClicked checks this field first.
     */
    @Nullable private InfoClickListener listener;
    /**
     * Takes precedence over the controller's current options in getPaymentOptions. Null means use
     * the controller's options.
     */
    @Nullable private PaymentOptions lastLoadedPaymentOptions;

    private View statisticsRoot;

    private TextView titleView;
    private ImageView infoButton;
    private ImageView iconView;
    private ImageView icon2View;
    private TextView costView;
    private TextView fullCostView;

    private ConstraintLayout detailContainer;

    private TextView totalCostLabel;
    private TextView totalCostValue;

    private TextView bonusCostLabel;
    private TextView bonusCostValue;

    private TextView paymentTypeLabel;
    private TextView paymentTypeValue;

    private TextView paymentType2LineLabel;
    private TextView paymentType2LineValue;

    private TextView paymentTypeNameLabel;

    private TextView timeLabel;
    private TextView timeValue;

    private TextView distLabel;
    private TextView distValue;

    private FrameLayout draggableContainer;

    private TextView commissionLabel;
    private TextView commissionValue;

    /**
     * Read once when the view is constructed. Changing the setting later has no effect on an
     * existing instance.
     */
    private final boolean hideDetails = !AppSettings.isShowTripCostOnCompletion();

    /**
     * Natural height of the detail block, captured on the first global layout. It stays 0 until
     * then, so getMaxSize returns 0 if it is asked too early.
     */
    private int maxSize;
    /**
     * Top of the draggable container, captured in the same first-layout pass as maxSize.
     */
    private int draggableTop;
    /**
     * Starts true in initDetails and changes only through setCollapsed. The view itself never
     * reads it to change its layout.
     */
    private boolean collapsed;

    /**
     * Inflates and fills in every value immediately, so the payment and order state present at
     * construction is what appears until refreshContent runs.
     */
    public NewOrderStatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    @Override
    protected void refreshContent() {
        // The header is recomputed before the rows, but neither reads what the other wrote. The
        // ordering that matters is inside updateAllRows.
        updateCostViews();
        updateAllRows();
    }

    private void registerLayoutListener() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so later layout passes, such as
                // after a refresh that changes row count, do not update maxSize or draggableTop.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // This runs after the constructor has finished and the rows are filled, so the
                // measured height includes the populated rows even though the container was set to
                // zero height in initDetails.
                maxSize = ViewAnimUtils.measureHeight(detailContainer);
                draggableTop = draggableContainer.getTop();
            }
        });
    }

    /**
     * Maps the client to a label. The entity check wins over the family check, any other non-null
     * client gets the individual label, and a null client gives an empty string.
     */
    private String getClientTypeName(@Nullable ClientInfo clientInfo) {
        if (clientInfo != null) {
            if (clientInfo.isEntityClientType()) {
                return getResources().getString(R.string.activity_balance_item_client_type_entity);
            } else if (clientInfo.isFamilyAccountForSimpleUser()) {
                return getResources().getString(R.string.nav_item_favorites_family_msg);
            } else {
                return getResources().getString(R.string.activity_balance_item_client_type_individual);
            }
        }

        return "";
    }

    @Nullable
    private Drawable loadDrawable(@DrawableRes int resLogo) {
        // A resource id of 0 means no drawable. A missing resource is logged and also yields null,
        // which leaves the icon view blank.
        if (resLogo != 0) {
            try {
                return ResourcesCompat.getDrawable(getContext().getResources(), resLogo, null);
            } catch (Resources.NotFoundException e) {
                Logger2.getInstance().logException(e);
            }
        }
        return null;
    }

    /**
     * Searches the controller's whole card storage for a case-insensitive id match. A null or
     * empty id returns null without reading the storage, and null entries in the list are skipped.
     */
    @Nullable
    private CardForStorage findStoredCard(@Nullable String linkedCardId) {
        if (linkedCardId != null && !linkedCardId.isEmpty()) {
            List<CardForStorage> cards = PaymentController.getInstance().getCardsStorage();

            if (cards != null && !cards.isEmpty()) {
                for (CardForStorage card : cards) {
                    if (card != null && card.getCardId().equalsIgnoreCase(linkedCardId)) {
                        return card;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Same matching as findStoredCard, but only over the cards registered to the client's payment
     * gate owner. It returns null without a client.
     */
    @Nullable
    private CardForStorage findStoredCardForClient(@Nullable String linkedCardId, @Nullable ClientInfo clientInfo) {
        if (linkedCardId != null && !linkedCardId.isEmpty() && clientInfo != null) {
            List<CardForStorage> cards = PaymentController.getInstance().getCardsForOwner(clientInfo.getPaymentGateOwnerId());
            if (cards != null && !cards.isEmpty()) {
                for (CardForStorage card : cards) {
                    if (card != null && card.getCardId().equalsIgnoreCase(linkedCardId)) {
                        return card;
                    }
                }
            }
        }

        return null;
    }

    @NonNull
    private String formatMoney(double money) {
        // The controller flag is checked on every call, so switching it changes the format at the
        // next refresh.
        return PaymentController.getInstance().isFormattedPriceEnabled() ?
                PaymentController.getInstance().formatPrice(money) :
                PaymentController.getInstance().formatTotal(money);
    }

    private void initViews() {
        // Inflates with attachToRoot true, so the layout's views become children of this view and
        // findViewById can resolve them.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_new_statistics, this, true);

        // Binding must come first, because every later step writes to the bound fields.
        // initDetails then fills the rows before the layout listener fires.
        bindViews();
        updateVisibility();
        registerLayoutListener();
        initDetails();
        setupInfoClick();
    }

    private void bindViews() {
        //noinspection ConstantConditions
        statisticsRoot = findViewById(R.id.statistics_root);
        //noinspection ConstantConditions
        titleView = findViewById(R.id.statistics_title);
        //noinspection ConstantConditions
        infoButton = findViewById(R.id.statistics_info);
        //noinspection ConstantConditions
        iconView = findViewById(R.id.statistics_icon);
        //noinspection ConstantConditions
        icon2View = findViewById(R.id.statistics_icon_2);
        //noinspection ConstantConditions
        costView = findViewById(R.id.statistics_cost);
        //noinspection ConstantConditions
        fullCostView = findViewById(R.id.statistics_full_cost);
        // Adds strike-through to whatever flags the layout set. This field shows the full trip
        // cost next to the reduced cost when a bonus applies.
        fullCostView.setPaintFlags(fullCostView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        //noinspection ConstantConditions
        detailContainer = findViewById(R.id.statistics_detail_container);

        //noinspection ConstantConditions
        totalCostLabel = findViewById(R.id.statistics_total_cost_lable);
        //noinspection ConstantConditions
        totalCostValue = findViewById(R.id.statistics_total_cost_value);

        //noinspection ConstantConditions
        bonusCostLabel = findViewById(R.id.statistics_bonus_cost_lable);
        //noinspection ConstantConditions
        bonusCostValue = findViewById(R.id.statistics_bonus_cost_value);

        //noinspection ConstantConditions
        paymentTypeLabel = findViewById(R.id.statistics_payment_type_lable);
        //noinspection ConstantConditions
        paymentTypeValue = findViewById(R.id.statistics_payment_type_value);

        //noinspection ConstantConditions
        paymentType2LineLabel = findViewById(R.id.statistics_payment_type_2_line_lable);
        // The second payment row starts hidden. updatePaymentRows shows it only when a split
        // payment needs it.
        paymentType2LineLabel.setVisibility(View.GONE);
        //noinspection ConstantConditions
        paymentType2LineValue = findViewById(R.id.statistics_payment_type_2_line_value);
        paymentType2LineValue.setVisibility(View.GONE);

        //noinspection ConstantConditions
        paymentTypeNameLabel = findViewById(R.id.statistics_payment_type_name_lable);
        // updateVisibility, called right after binding, sets this label back to visible unless
        // hideDetails is true. updatePaymentRows then decides its final state.
        paymentTypeNameLabel.setVisibility(View.GONE);

        //noinspection ConstantConditions
        timeLabel = findViewById(R.id.statistics_time_lable);
        //noinspection ConstantConditions
        timeValue = findViewById(R.id.statistics_time_value);

        //noinspection ConstantConditions
        distLabel = findViewById(R.id.statistics_dist_lable);
        //noinspection ConstantConditions
        distValue = findViewById(R.id.statistics_dist_value);

        //noinspection ConstantConditions
        draggableContainer = findViewById(R.id.statistics_draggable_container);

        //noinspection ConstantConditions
        commissionLabel = findViewById(R.id.statistics_payment_comm_lable);
        //noinspection ConstantConditions
        commissionValue = findViewById(R.id.statistics_comm_value);
    }

    /**
     * True only when the options exist and the bonus sum is strictly positive.
     */
    private boolean hasBonus() {
        PaymentOptions paymentOptions = getPaymentOptions();
        return paymentOptions != null && paymentOptions.getBonusSum() > 0;
    }

    /**
     * Decided by whether the controller holds a cached value under the active order's id, not by
     * the payment options. It is false when there is no active order.
     */
    private boolean isGooglePay() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            return PaymentController.getInstance().hasCachedValue(order.getOrderId());
        }

        return false;
    }

    /**
     * Needs both the QR flag and a positive card sum. For example, the QR flag with a card sum of
     * 0 gives false.
     */
    private boolean isQrPayment() {
        PaymentOptions paymentOptions = getPaymentOptions();
        return paymentOptions != null && paymentOptions.isQrPaymentSystem() && paymentOptions.getCardSum() > 0;
    }

    /**
     * Like isQrPayment, but for the Sber payment-system flag. A positive card sum is still
     * required.
     */
    private boolean isSberPay() {
        PaymentOptions paymentOptions = getPaymentOptions();
        return paymentOptions != null && paymentOptions.isSberPaymentSystem() && paymentOptions.getCardSum() > 0;
    }

    private void onInfoClicked(View view) {
        if (listener != null) {
            // With a history item set, the item is handed to the mapper before the activity
            // starts, so the history screen can read it. The listener is not called on this path.
            if (currentHistoryItem != null) {
                OrdersHistoryMapper.getInstance().setCurrentItem(currentHistoryItem);
                OrdersHistoryActivity.launch(getContext(), currentHistoryItem != null, null);
            } else {
                listener.onInfoClick();
            }
        }
    }

    /**
     * Fills the first payment row with the title, shows the subtitle under it, and puts the sum on
     * the right. Under hideDetails only the subtitle label is cleared, and the row keeps the GONE
     * state set by updateVisibility.
     */
    private void setTitleAndSubtitleRow(String title, String subtitle, double sum) {
        if (hideDetails) {
            paymentTypeNameLabel.setText(null);
            paymentTypeNameLabel.setVisibility(View.GONE);
            return;
        }

        if (!TextUtils.isEmpty(title)) {
            paymentTypeLabel.setText(title);
            paymentTypeLabel.setVisibility(View.VISIBLE);
        } else {
            paymentTypeLabel.setText(null);
            // With no title, the label becomes INVISIBLE rather than GONE, so it keeps its space
            // and the amount is still shown.
            paymentTypeLabel.setVisibility(View.INVISIBLE);
        }

        if (!TextUtils.isEmpty(subtitle)) {
            paymentTypeNameLabel.setText(subtitle);
            paymentTypeNameLabel.setVisibility(View.VISIBLE);
        } else {
            paymentTypeNameLabel.setText(null);
            paymentTypeNameLabel.setVisibility(View.GONE);
        }

        paymentTypeValue.setText(formatMoney(sum));
        paymentTypeValue.setVisibility(View.VISIBLE);
    }


    private void setFirstPaymentRow(String name, double sum) {
        // The row is hidden only when the name is null and the sum is exactly zero. For example,
        // (null, 0) hides the row, while ("", 0) shows an empty label with a formatted zero.
        if (hideDetails || (name == null && sum == 0)) {
            paymentTypeLabel.setVisibility(View.GONE);
            paymentTypeValue.setVisibility(View.GONE);
        } else {
            paymentTypeLabel.setText(name);
            paymentTypeValue.setText(formatMoney(sum));

            paymentTypeLabel.setVisibility(View.VISIBLE);
            paymentTypeValue.setVisibility(View.VISIBLE);
        }
    }

    private void setSecondPaymentRow(String name, double sum) {
        // Same rule as the first row. A null name with a nonzero sum still shows the row, with an
        // empty label.
        if (hideDetails || (name == null && sum == 0)) {
            paymentType2LineLabel.setVisibility(View.GONE);
            paymentType2LineValue.setVisibility(View.GONE);
        } else {
            paymentType2LineLabel.setText(name);
            paymentType2LineValue.setText(formatMoney(sum));

            paymentType2LineLabel.setVisibility(View.VISIBLE);
            paymentType2LineValue.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies hideDetails to every header and detail section once, at construction. The bonus,
     * commission and second payment rows are not listed here; their own update methods set their
     * visibility.
     */
    private void updateVisibility() {
        iconView.setVisibility(hideDetails ? View.GONE : View.VISIBLE);
        icon2View.setVisibility(hideDetails ? View.GONE : View.VISIBLE);
        costView.setVisibility(hideDetails ? View.GONE : View.VISIBLE);
        fullCostView.setVisibility(hideDetails ? View.GONE : View.VISIBLE);

        detailContainer.setVisibility(hideDetails ? View.GONE : View.VISIBLE);

        totalCostLabel.setVisibility(hideDetails ? View.GONE : View.VISIBLE);
        totalCostValue.setVisibility(hideDetails ? View.GONE : View.VISIBLE);

        bonusCostLabel.setVisibility(hideDetails ? View.GONE : View.VISIBLE);
        bonusCostValue.setVisibility(hideDetails ? View.GONE : View.VISIBLE);

        paymentTypeLabel.setVisibility(hideDetails ? View.GONE : View.VISIBLE);
        paymentTypeValue.setVisibility(hideDetails ? View.GONE : View.VISIBLE);

        paymentTypeNameLabel.setVisibility(hideDetails ? View.GONE : View.VISIBLE);

        timeLabel.setVisibility(hideDetails ? View.GONE : View.VISIBLE);
        timeValue.setVisibility(hideDetails ? View.GONE : View.VISIBLE);

        distLabel.setVisibility(hideDetails ? View.GONE : View.VISIBLE);
        distValue.setVisibility(hideDetails ? View.GONE : View.VISIBLE);

        draggableContainer.setVisibility(hideDetails ? View.GONE : View.VISIBLE);

        if (hideDetails) {
            // The root background is forced to white only in the hidden mode. Otherwise the
            // layout's own background stays.
            statisticsRoot.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
        }
    }

    private void updateBonusRow() {
        PaymentController paymentController = PaymentController.getInstance();

        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions != null && paymentOptions.getBonusSum() > 0) {
            bonusCostLabel.setText(R.string.select_payment_options_bonus);
            // The string from the controller's getGatewayKey is used as the format pattern, with
            // the bonus sum as its only argument.
            bonusCostValue.setText(String.format(paymentController.getGatewayKey(), paymentOptions.getBonusSum()));

            bonusCostLabel.setVisibility(View.VISIBLE);
            bonusCostValue.setVisibility(View.VISIBLE);
        } else {
            // Text is cleared as well as hidden, so an earlier bonus amount cannot reappear if
            // visibility is changed elsewhere.
            bonusCostLabel.setText(null);
            bonusCostValue.setText(null);

            bonusCostLabel.setVisibility(View.GONE);
            bonusCostValue.setVisibility(View.GONE);
        }
    }

    private void updateCommissionRow() {
        PaymentController paymentController = PaymentController.getInstance();

        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions != null && paymentOptions.getCardCommission() > 0) {
            commissionLabel.setText(R.string.order_statistics_card_commission);
            // As in the bonus row, the string from getGatewayCode is the format pattern and the
            // commission is its argument.
            commissionValue.setText(String.format(paymentController.getGatewayCode(), paymentOptions.getCardCommission()));

            commissionLabel.setVisibility(View.VISIBLE);
            commissionValue.setVisibility(View.VISIBLE);
        } else {
            commissionLabel.setText(null);
            commissionValue.setText(null);

            commissionLabel.setVisibility(View.GONE);
            commissionValue.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the payment rows from the cash, cashless and card sums. When the options are null,
     * the rows keep whatever they showed before.
     */
    private void updatePaymentRows() {
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions != null) {
            double cashSum = paymentOptions.getCashSum();
            double cashlessSum = paymentOptions.getCashlessSum();
            double cardSum = paymentOptions.getCardSum();

            // Hides the second row first, so a split shown at an earlier refresh disappears unless
            // one of the branches below sets it again.
            setSecondPaymentRow(null, 0);

            // Cashless takes the first row whenever it is positive, and cash, if any, moves to the
            // second row.
            if (cashlessSum > 0) {
                setTitleAndSubtitleRow(getTitle(), getSubtitle(), cashlessSum);

                if (cashSum > 0) {
                    setSecondPaymentRow(getResources().getString(R.string.statistics_cash_text), cashSum);
                }
            } else {
                if (cashSum > 0) {
                    // Cash alone or cash with card: the first row uses getTitle and getSubtitle.
                    // For cash 300 and card 200, getTitle sees the card sum and returns the
                    // client-type label, so the first row pairs that label with 300, and the
                    // second row shows the card title with 200.
                    setTitleAndSubtitleRow(getTitle(), getSubtitle(), cashSum);

                    if (cashlessSum > 0) {
                        setSecondPaymentRow(getClientTypeName(getClientInfoFromOrder()), cashlessSum);
                    } else if (cardSum > 0) {
                        setSecondPaymentRow(getCardTitle(), cardSum);
                    }
                } else if (cardSum > 0) {
                    // For SberPay the first row is hidden and the whole card sum appears in the
                    // second row, labelled with the literal name.
                    if (isSberPay()) {
                        paymentTypeLabel.setVisibility(View.GONE);
                        paymentTypeValue.setVisibility(View.GONE);

                        setSecondPaymentRow("SberPay", cardSum);
                    } else {
                        setTitleAndSubtitleRow(getTitle(), getSubtitle(), cardSum);

                        if (cashSum > 0) {
                            setSecondPaymentRow(getResources().getString(R.string.statistics_cash_text), cashSum);
                        }
                    }
                } else {
                    // No positive sum at all hides the first row and the subtitle, so the detail
                    // block shows no payment lines.
                    setFirstPaymentRow(null, 0);
                    paymentTypeNameLabel.setVisibility(View.GONE);
                }
            }
        }
    }

    @NonNull
    private String getCardTitle() {
        // Google Pay is checked before QR, so an order with a cached controller value is labelled
        // Google Pay even if the QR flag is set.
        if (isGooglePay()) {
            return "Google Pay:";
        } else if (isQrPayment()) {
            return getResources().getString(R.string.select_payment_options_qr);
        } else {
            return getResources().getString(R.string.order_statistics_card);
        }
    }

    /**
     * Looks up the active order's client by id in the client list. It falls back to the default
     * client when there is no order, no list, or no match, and may still return null.
     */
    @Nullable
    private ClientInfo getClientInfoFromOrder() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            int clientId = order.getClientId();

            List<ClientInfo> clients = ClientInfoManager.getInstance().getClients();
            if (clients != null && !clients.isEmpty()) {
                for (ClientInfo client : clients) {
                    if (client != null && client.getId() == clientId) {
                        return client;
                    }
                }
            }
        }

        return ClientInfoManager.getInstance().getDefaultClient();
    }

    /**
     * Picks the headline payment icon, first splitting on whether a bonus was applied and then
     * checking the sums in a fixed order. It returns null when the options are missing or no
     * branch matches, for example a non-entity client that is not a personal or family account.
     */
    @Nullable
    private Drawable getPaymentOptionImageRes() {
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions != null) {
            if (paymentOptions.getBonusSum() > 0.0) {
                // Bonus plus cashless: the icon follows the client type. Any cash share switches
                // it to the cash icon, so entity with cash 0 shows the business icon, and entity
                // with cash 50 shows cash.
                if (paymentOptions.getCashlessSum() > 0.0) {
                    ClientInfo clientInfo = getClientInfoFromOrder();
                    if (clientInfo != null) {
                        if (clientInfo.isEntityClientType()) {
                            if (paymentOptions.getCashSum() == 0.0) {
                                return BitmapUtils.getDrawable(R.drawable.ic_acc_business_large);
                            } else {
                                return BitmapUtils.getDrawable(R.drawable.ic_cash);
                            }
                        } else if (clientInfo.isPersonalAccount()
                                || clientInfo.isFamilyAccountForSimpleUser()
                                || clientInfo.isFamilyAccountForSuperUser()) {
                            if (paymentOptions.getCashSum() == 0.0) {
                                return BitmapUtils.getDrawable(R.drawable.ic_individual);
                            } else {
                                return BitmapUtils.getDrawable(R.drawable.ic_cash);
                            }
                        }
                    } else {
                        return BitmapUtils.getDrawable(R.drawable.ic_individual);
                    }
                } else if (paymentOptions.getCardSum() > 0.0) {
                    // The global card storage is searched before the client owner's cards, so the
                    // first match by id wins.
                    CardForStorage cardForStorage = findStoredCard(getSelectedCardId());
                    if (cardForStorage == null) {
                        cardForStorage = findStoredCardForClient(getSelectedCardId(), getClientInfoFromOrder());
                    }

                    if (cardForStorage != null) {
                        // QR is checked before the card brand, so a stored Visa card still shows
                        // the QR icon when the QR condition holds.
                        if (isQrPayment()) {
                            return BitmapUtils.getDrawable(R.drawable.ic_qr);
                        } else if (cardForStorage.isBrandVisa()) {
                            return loadDrawable(R.drawable.ic_visa);
                        } else if (cardForStorage.isBrandMasterCard()) {
                            return loadDrawable(R.drawable.ic_mastercard);
                        } else if (isSberPay()) {
                            return loadDrawable(R.drawable.ic_sberpay_logo_04);
                        } else {
                            return BitmapUtils.getDrawable(R.drawable.ic_bank_card);
                        }
                    } else {
                        if (isQrPayment()) {
                            return BitmapUtils.getDrawable(R.drawable.ic_qr);
                        } else {
                            return BitmapUtils.getDrawable(R.drawable.ic_bank_card);
                        }
                    }
                } else if (paymentOptions.isGooglePaymentSystem()) {
                    return ColorResolver.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray);
                } else if (isQrPayment()) {
                    return BitmapUtils.getDrawable(R.drawable.ic_qr);
                } else if (paymentOptions.useCard()) {
                    CardForStorage card = findStoredCard(getSelectedCardId());
                    if (card != null) {
                        if (card.isBrandVisa()) {
                            return loadDrawable(R.drawable.ic_visa);
                        } else if (card.isBrandMasterCard()) {
                            return loadDrawable(R.drawable.ic_mastercard);
                        } else if (isSberPay()) {
                            return loadDrawable(R.drawable.ic_sberpay_logo_04);
                        } else {
                            return BitmapUtils.getDrawable(R.drawable.ic_bank_card);
                        }
                    } else {
                        return BitmapUtils.getDrawable(R.drawable.ic_bank_card);
                    }

                } else if (!paymentOptions.isCashlessImplicit()) {
                    return BitmapUtils.getDrawable(R.drawable.ic_cash);
                } else {
                    ClientInfo clientInfo = getClientInfoFromOrder();
                    if (clientInfo != null) {
                        if (clientInfo.isEntityClientType()) {
                            return BitmapUtils.getDrawable(R.drawable.ic_acc_business_large);
                        } else {
                            return BitmapUtils.getDrawable(R.drawable.ic_individual);
                        }
                    }
                }
            } else {
                // Without a bonus, any cash share wins over cashless and card. QR overrides the
                // cash icon.
                if (paymentOptions.getCashSum() > 0.0) {
                    if (isQrPayment()) {
                        return BitmapUtils.getDrawable(R.drawable.ic_qr);
                    }
                    return BitmapUtils.getDrawable(R.drawable.ic_cash);
                } else if (paymentOptions.getCashlessSum() > 0.0) {
                    ClientInfo clientInfo = getClientInfoFromOrder();
                    if (clientInfo != null) {
                        if (clientInfo.isEntityClientType()) {
                            if (paymentOptions.getCashSum() == 0.0) {
                                return BitmapUtils.getDrawable(R.drawable.ic_acc_business_large);
                            } else {
                                return BitmapUtils.getDrawable(R.drawable.ic_cash);
                            }
                        } else if (clientInfo.isPersonalAccount()
                                || clientInfo.isFamilyAccountForSimpleUser()
                                || clientInfo.isFamilyAccountForSuperUser()) {
                            if (paymentOptions.getCashSum() == 0.0) {
                                return BitmapUtils.getDrawable(R.drawable.ic_individual);
                            } else {
                                return BitmapUtils.getDrawable(R.drawable.ic_cash);
                            }
                        }
                    } else {
                        return BitmapUtils.getDrawable(R.drawable.ic_individual);
                    }
                } else if (paymentOptions.getCardSum() > 0.0) {
                    // Google Pay, QR and SberPay are decided before any card lookup. Only plain
                    // card payments reach the brand check below.
                    if (isGooglePay()) {
                        return ColorResolver.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray);
                    } else if (isQrPayment()) {
                        return BitmapUtils.getDrawable(R.drawable.ic_qr);
                    } else if (isSberPay()) {
                        return loadDrawable(R.drawable.ic_sberpay_logo_04);
                    }

                    CardForStorage card = findStoredCard(getSelectedCardId());
                    if (card == null) {
                        card = findStoredCardForClient(getSelectedCardId(), getClientInfoFromOrder());
                    }

                    if (card != null) {
                        if (card.isBrandVisa()) {
                            return loadDrawable(R.drawable.ic_visa);
                        } else if (card.isBrandMasterCard()) {
                            return loadDrawable(R.drawable.ic_mastercard);
                        } else if (isSberPay()) {
                            return loadDrawable(R.drawable.ic_sberpay_logo_04);
                        } else {
                            return BitmapUtils.getDrawable(R.drawable.ic_bank_card);
                        }
                    } else {
                        if (isQrPayment()) {
                            return BitmapUtils.getDrawable(R.drawable.ic_qr);
                        } else {
                            return BitmapUtils.getDrawable(R.drawable.ic_bank_card);
                        }
                    }
                }
            }
        }

        return null;
    }

    @Nullable
    private PaymentOptions getPaymentOptions() {
        // Options set through setLastLoadedPaymentOptions shadow the controller's live options
        // until they are reset to null.
        return lastLoadedPaymentOptions != null ?
                lastLoadedPaymentOptions :
                PaymentController.getInstance().getPaymentOptions();
    }

    @Nullable
    private String getSelectedCardId() {
        PaymentController paymentController = PaymentController.getInstance();

        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        final String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();

        // A card id is only looked up when there is an active order and a non-empty selected key.
        if (order != null && vtmKey != null && !vtmKey.isEmpty()) {
            // The controller is queried with the order id as a string together with the selected
            // key.
            String cardId = paymentController.getCardIdForOrder(String.valueOf(order.getOrderId()), vtmKey);

            if (cardId != null && !cardId.isEmpty()) {
                return cardId;
            }

            // If no card id is stored for the order, the value from the controller's
            // getCachedBonus for the same order id is returned instead.
            return paymentController.getCachedBonus(order.getOrderId());
        }

        return null;
    }

    /**
     * Builds the line under the first payment title. It returns null without options, client or
     * order, and also when neither card nor cashless is positive, so a cash-only trip shows no
     * subtitle.
     */
    @Nullable
    private String getSubtitle() {
        ClientInfo clientInfo = getClientInfoFromOrder();
        PaymentOptions paymentOptions = getPaymentOptions();
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();

        if (paymentOptions != null && clientInfo != null && order != null) {
            if (clientInfo.isEntityClientType()) {
                // For every client type a positive non-QR card sum gives the card string. Only
                // after that does the cashless sum pick a name.
                if (paymentOptions.getCardSum() > 0.0 && !paymentOptions.isQrPaymentSystem()) {
                    return getResources().getString(R.string.order_statistics_card_new);
                } else if (paymentOptions.getCashlessSum() > 0.0) {
                    return clientInfo.getName();
                }
            } else if (clientInfo.isFamilyAccountForSuperUser()) {
                if (paymentOptions.getCardSum() > 0.0 && !paymentOptions.isQrPaymentSystem()) {
                    return getResources().getString(R.string.order_statistics_card_new);
                } else if (paymentOptions.getCashlessSum() > 0.0) {
                    // For a family super user, normal and owner orders show the client's own name.
                    // Any other order shows the order's client name and customer.
                    if (order.isNormalOrder() || order.isFamilyOwnerOrder()) {
                        return clientInfo.getName();
                    } else {
                        // Joins the order's client name and customer with a single space.
                        return String.format("%1$s %2$s", order.getClientName(), order.getCustomer());
                    }
                }
            } else if (clientInfo.isFamilyAccountForSimpleUser()) {
                if (paymentOptions.getCardSum() > 0.0 && !paymentOptions.isQrPaymentSystem()) {
                    return getResources().getString(R.string.order_statistics_card_new);
                } else if (paymentOptions.getCashlessSum() > 0.0) {
                    // For a simple family user the order's names are used only on family-member
                    // orders. Other orders show the client's own name.
                    if (order.isFamilyMemberOrder()) {
                        return String.format("%1$s %2$s", order.getClientName(), order.getCustomer());
                    } else {
                        return clientInfo.getName();
                    }
                }
            } else {
                if (paymentOptions.getCardSum() > 0.0 && !paymentOptions.isQrPaymentSystem()) {
                    return getResources().getString(R.string.order_statistics_card_new);
                } else if (paymentOptions.getCashlessSum() > 0.0) {
                    return clientInfo.getName();
                }
            }
        }

        return null;
    }

    /**
     * Chooses the first payment row's label. QR wins whenever there is any cashless or card sum,
     * then the client type decides, and a trip with neither sum gets the cash label. It returns
     * null without options or client.
     */
    @Nullable
    private String getTitle() {
        PaymentOptions paymentOptions = getPaymentOptions();
        ClientInfo clientInfo = getClientInfoFromOrder();

        if (paymentOptions != null && clientInfo != null) {
            if (paymentOptions.getCashlessSum() > 0.0
                    || paymentOptions.getCardSum() > 0.0) {
                if (paymentOptions.isQrPaymentSystem()) {
                    return getResources().getString(R.string.select_payment_options_qr);
                } else if (clientInfo.isEntityClientType()) {
                    return getResources().getString(R.string.activity_balance_item_client_type_entity);
                } else if (clientInfo.isFamilyAccountForSuperUser()) {
                    // A family super user gets the individual label, and a simple family user gets
                    // the family label.
                    return getResources().getString(R.string.activity_balance_item_client_type_individual);
                } else if (clientInfo.isFamilyAccountForSimpleUser()) {
                    return getResources().getString(R.string.nav_item_favorites_family_msg);
                } else {
                    return getResources().getString(R.string.activity_balance_item_client_type_individual);
                }
            } else {
                return getResources().getString(R.string.statistics_cash_text);
            }
        }

        return null;
    }

    /**
     * For mixed payments the headline shows only the cash share plus commission. For example,
     * total 500, cash 300, card 200 and commission 10 give 310, while card-only total 500 with
     * commission 10 gives 510.
     */
    @NonNull
    private String getTotalOrderCost() {
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions != null) {
            double totalSum = paymentOptions.getTotalSum();
            double cardSum = paymentOptions.getCardSum();
            double cash = paymentOptions.getCashSum();
            double cashless = paymentOptions.getCashlessSum();
            double commission = paymentOptions.getCardCommission();

            if (cash > 0.0 && (cashless > 0.0 || cardSum > 0.0)) {
                return formatMoney(cash + commission);
            }

            return formatMoney(totalSum + commission);
        }

        // No options gives an empty string rather than a formatted zero.
        return "";
    }

    /**
     * Full trip cost including commission. For example, total 500 and commission 10 give 510,
     * which is also the struck-through figure when a bonus applies.
     */
    @NonNull
    private String getTripCost() {
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions != null) {
            return formatMoney(paymentOptions.getTotalSum() + paymentOptions.getCardCommission());
        }

        return "";
    }

    /**
     * Amount paid after the bonus: the first positive of cash, cashless and card, plus commission.
     * For example, bonus 100, card 400 and commission 10 give 410. With no bonus or no positive
     * sum it returns a formatted zero.
     */
    @NonNull
    private String getWithBonusCost() {
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions != null && paymentOptions.getBonusSum() > 0.0) {
            double cash = paymentOptions.getCashSum();
            double cashless = paymentOptions.getCashlessSum();
            double card = paymentOptions.getCardSum();
            double commission = paymentOptions.getCardCommission();

            if (cash > 0.0) {
                return formatMoney(cash + commission);
            } else if (cashless > 0.0) {
                return formatMoney(cashless + commission);
            } else if (card > 0.0) {
                return formatMoney(card + commission);
            }
        }

        return formatMoney(0.0);
    }

    private void setupInfoClick() {
        // The method reference binds to this instance, so clicks always see the current listener
        // and history item.
        infoButton.setOnClickListener(this::onInfoClicked);
    }

    private void initDetails() {
        // Starts collapsed at zero height. The outside controller expands the block to getMaxSize.
        ViewAnimUtils.setHeightZero(detailContainer);

        collapsed = true;

        // The content is filled here, before the first layout, so the height measured in the
        // layout listener includes the rows.
        updateCostViews();
        updateAllRows();
    }

    private void updateTotalCost() {
        totalCostLabel.setText(R.string.statistics_total_cost_text);
        totalCostValue.setText(getTripCost());
    }

    private void updateDistance() {
        distLabel.setText(R.string.statistics_dist_text);
        // The distance text comes straight from the order provider, unformatted by this view.
        distValue.setText(OrderProvider.getInstance().getTripDistance());
    }

    /**
     * Sets the time row's top margin based on whether the subtitle under the payment title is
     * visible: medium when it is, the larger octa_2 margin when it is not. The label and value are
     * filled either way.
     */
    private void updateTime() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) timeLabel.getLayoutParams();

        if (paymentTypeNameLabel.getVisibility() == View.VISIBLE) {
            // Missing layout params skip the margin change, but the time text is still set before
            // returning.
            if (params != null) {
                params.topMargin = (int) getResources().getDimension(R.dimen.medium_margin);

                timeLabel.setLayoutParams(params);
                timeLabel.requestLayout();
                timeValue.requestLayout();
            } else {
                timeLabel.setText(R.string.requirements_views_pre_order_time);
                timeValue.setText(OrderProvider.getInstance().getTripTime());
                return;
            }
        } else {
            if (params != null) {
                params.topMargin = (int) getResources().getDimension(R.dimen.octa_2_margin);

                timeLabel.setLayoutParams(params);
                timeLabel.requestLayout();
                timeValue.requestLayout();
            } else {
                timeLabel.setText(R.string.requirements_views_pre_order_time);
                timeValue.setText(OrderProvider.getInstance().getTripTime());
                return;
            }
        }

        timeLabel.setText(R.string.requirements_views_pre_order_time);
        timeValue.setText(OrderProvider.getInstance().getTripTime());
    }

    /**
     * updatePaymentRows must run before updateTime, because updateTime reads the subtitle label's
     * visibility, which updatePaymentRows sets, to choose its margin.
     */
    private void updateAllRows() {
        updateTotalCost();
        updatePaymentRows();
        updateCommissionRow();
        updateBonusRow();
        updateTime();
        updateDistance();
    }

    private void updateCostViews() {
        // The info icon and title are set even in the hidden mode, so the panel always shows at
        // least a header.
        infoButton.setImageResource(R.drawable.tariff_info_selector);
        titleView.setText(R.string.statistics_title_text);

        if (!hideDetails) {
            String withBonusCost = getWithBonusCost();
            String tripCost = getTripCost();

            // With a bonus, the headline is the reduced amount and the full trip cost is shown
            // struck through beside it.
            if (hasBonus()) {
                costView.setText(withBonusCost);
                fullCostView.setText(tripCost);
                fullCostView.setVisibility(View.VISIBLE);
            } else {
                costView.setText(tripCost);
                fullCostView.setText(null);

                // Without a bonus, the headline ends up as getTotalOrderCost, which for mixed
                // payments is just the cash share plus commission.
                costView.setText(getTotalOrderCost());
                fullCostView.setVisibility(View.GONE);
            }

            // Google Pay uses the second icon slot. The first is made INVISIBLE, keeping its
            // space, and the second is GONE otherwise.
            if (isGooglePay()) {
                icon2View.setImageDrawable(getPaymentOptionImageRes());
                icon2View.setVisibility(View.VISIBLE);

                iconView.setVisibility(View.INVISIBLE);
            } else {
                iconView.setImageDrawable(getPaymentOptionImageRes());
                iconView.setVisibility(View.VISIBLE);

                icon2View.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Accessors for the outside component that animates the detail block between getMinSize and
     * getMaxSize.
     */
    public View getDetailView() {
        return detailContainer;
    }

    public int getMinSize() {
        return 0;
    }

    /**
     * Returns 0 until the first global layout has been measured.
     */
    public int getMaxSize() {
        return maxSize;
    }

    public View getDraggableView() {
        return draggableContainer;
    }

    /**
     * Captured once on the first layout, so later layout changes are not reflected.
     */
    public int getDraggableTop() {
        return draggableTop;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * Only records the state for callers. No height or visibility changes here.
     */
    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    /**
     * Read at the next info tap, where a non-null item sends the user to the history screen.
     */
    public void setCurrentHistoryItem(@Nullable OrdersHistoryItem currentHistoryItem) {
        this.currentHistoryItem = currentHistoryItem;
    }

    /**
     * Does not redraw. Call refreshContent afterwards for the new options to appear. Passing null
     * returns to the controller's options.
     */
    public void setLastLoadedPaymentOptions(@Nullable PaymentOptions lastLoadedPaymentOptions) {
        this.lastLoadedPaymentOptions = lastLoadedPaymentOptions;
    }

    public void setListener(@Nullable InfoClickListener listener) {
        this.listener = listener;
    }

    /**
     * Called on an info tap only when no history item is set and a listener is registered.
     */
    public interface InfoClickListener {
        void onInfoClick();
    }

}
