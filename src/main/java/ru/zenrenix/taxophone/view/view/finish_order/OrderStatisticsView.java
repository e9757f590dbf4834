/*
 * Shows a finished trip's time, distance and cost, with an invoice table below them of up to five
 * label/value rows plus two extra value cells. The data source depends on displayType: PAYMENT and
 * COMPLETION read the active order and the PaymentController singleton, while HISTORY reads the
 * stored history item. updateContent fills the summary texts and then calls showInvoice.
 * showInvoice builds an InvoiceParams, makes the first three rows visible and hands off to
 * InvoiceRenderer, which rewrites text, visibility, height and margins on the shared row views.
 * Call setCurrentDisplayType before setCurrentHistoryItem, because the latter redraws at once
 * using whatever type is stored.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.order.OrderProvider;
import app.orders.AppSettings;

import app.orders2.PaymentController;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrderDetails;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrderHistoryPaymentOptions;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;

import clientinfo.ClientInfoManager;

import base.BaseView;

public class OrderStatisticsView extends BaseView {
    private TextView title;
    private TextView time;
    private TextView cost;
    private TextView distance;
    /**
     * Label cells of the five invoice rows, each paired with the value view of the same ordinal.
     * The renderer hides, resizes, re-margins or clears these cells from one render to the next,
     * so every layout path has to reset what an earlier path may have changed.
     */
    private TextView firstLineText;
    private TextView secondLineText;
    private TextView thirdLineText;
    private TextView fourLineText;
    private TextView fiveLineText;
    private TextView firstLineValue;
    private TextView secondLineValue;
    private TextView thirdLineValue;
    private TextView fourLineValue;
    private TextView fiveLineValue;
    /**
     * Extra value cells that the three-row layouts use in place of the per-row value views. The
     * renderer pairs payment12 with the first and second labels and payment23 with the second and
     * third labels.
     */
    private TextView payment12LineValue;
    private TextView payment23LineValue;
    private View root;
    /**
     * Holds one of the DisplayType strings and defaults to PAYMENT. The switches and equals checks
     * compare it by content, so any other string takes updateContent's default branch and gets no
     * background or padding change.
     */
    private String displayType = DisplayType.PAYMENT;
    /**
     * Supplies the invoice and summary only in HISTORY mode. The renderer's client lookups read it
     * whenever it is non-null, in any mode, and fall back to the active order only when it is
     * null.
     */
    private OrdersHistoryItem historyItem;

    /**
     * Plain holder for the amounts of one invoice. The renderer treats a sum as present only when
     * it is greater than 0.0, so zero or negative sums produce no row. paySystem stays null when
     * none of the pay flags match.
     */
    public static class InvoiceParams {
        public double bonusSum;
        public double cashSum;
        public double cashlessSum;
        public double cardSum;
        public double cardCommission;
        public String clientName;
        public OrdersHistoryItem.PaySystem paySystem;

        public InvoiceParams(double bonusSum, double cashSum, double cashlessSum, double cardSum, double cardCommission, String clientName, OrdersHistoryItem.PaySystem paySystem) {
            this.bonusSum = bonusSum;
            this.cashSum = cashSum;
            this.cashlessSum = cashlessSum;
            this.cardSum = cardSum;
            this.cardCommission = cardCommission;
            this.clientName = clientName;
            this.paySystem = paySystem;
        }
    }

    /**
     * Inner class with no state of its own that writes straight into the outer view's row fields.
     * showInvoice creates a fresh one for every render.
     */
    private class InvoiceRenderer {
        /**
         * A null params leaves the table untouched. Any positive bonus picks the bonus layout,
         * which puts the bonus in the fifth row and collapses the first. For example, bonus 50
         * with card 200 takes the bonus path, while bonus 0 with cash 300 takes the cashless path,
         * which starts at row one.
         */
        void render(InvoiceParams params) {
            if (params == null) {
                return;
            }

            if (params.bonusSum > 0.0) {
                renderBonusLayout(params);
            } else {
                renderCashlessLayout(params);
            }
        }

        private void renderBonusLayout(InvoiceParams params) {
            PaymentController paymentController = PaymentController.getInstance();

            // The bonus row is formatted with String.format, using the pattern string that
            // PaymentController.getGatewayKey returns and the bonus sum as its argument.
            setFifthLine(OrderStatisticsView.this.getResources().getString(R.string.order_statistics_bonuses),
                    String.format(paymentController.getGatewayKey(), params.bonusSum));

            // Row one stays VISIBLE but gets zero height, so it takes no space and the payment
            // lines start at row two. renderCashlessLayout restores the label height later.
            firstLineText.setVisibility(View.VISIBLE);
            firstLineValue.setVisibility(View.VISIBLE);
            firstLineValue.setHeight(0);
            firstLineText.setHeight(0);

            fiveLineText.setVisibility(View.VISIBLE);
            fiveLineValue.setVisibility(View.VISIBLE);

            if (params.cardSum > 0.0) {
                // SberPay shows one line in row two. Row three and the payment23 cell are hidden
                // so that nothing from a previous multi-row render stays on screen.
                if (params.paySystem == OrdersHistoryItem.PaySystem.SBER_PAY) {
                    payment23LineValue.setVisibility(View.GONE);
                    thirdLineText.setVisibility(View.GONE);
                    thirdLineValue.setVisibility(View.GONE);
                    setSecondLine("SberPay", paymentController.formatTotal(params.cardSum));
                } else {
                    // For other card systems, row two's label gets the client type, row three's
                    // label gets the pay-system label, and the amount goes to payment23. payment12
                    // is hidden, and setThreeRows hides the second and third value views.
                    thirdLineText.setVisibility(View.VISIBLE);
                    payment12LineValue.setVisibility(View.GONE);

                    payment23LineValue.setVisibility(View.VISIBLE);
                    setThreeRows(
                            secondLineText,
                            thirdLineText,
                            payment23LineValue,
                            getOrderClientTypeLabel(),
                            getPaySystemLabel(params),
                            paymentController.formatTotal(params.cardSum)
                    );
                }

                // A positive commission shows row four with a smallest_margin top gap. The return
                // skips the trailing block that would hide row four again. For example, card 200
                // with commission 12.5 leaves row four showing 12.5 through formatTotal.
                if (params.cardCommission > 0.0) {
                    fourLineText.setVisibility(View.VISIBLE);
                    fourLineValue.setVisibility(View.VISIBLE);

                    setFourthLine(
                            OrderStatisticsView.this.getResources().getString(R.string.order_statistics_card_commission),
                            paymentController.formatTotal(params.cardCommission)
                    );

                    setTopMargin(
                            fourLineText,
                            (int) OrderStatisticsView.this.getResources().getDimension(R.dimen.smallest_margin)
                    );
                    return;
                }
            } else {
                // With no card sum, split cash and cashless use rows two and three. The cash label
                // comes from a resource, and the cashless label from getPaymentLabel.
                if (params.cashSum > 0.0 && params.cashlessSum > 0.0) {
                    setSecondLineWithLabel(R.string.order_statistics_cash, paymentController.formatTotal(params.cashSum));
                    setThirdLine(getPaymentLabel(params.clientName), paymentController.formatTotal(params.cashlessSum));
                } else {
                    // Cashless only: a single row two, with payment12 hidden.
                    if (params.cashlessSum > 0.0) {
                        setSecondLine(getPaymentLabel(params.clientName), paymentController.formatTotal(params.cashlessSum));
                        payment12LineValue.setVisibility(View.GONE);
                    } else if (params.cashSum > 0.0) {
                        int labelRes = params.paySystem == OrdersHistoryItem.PaySystem.QR
                                ? R.string.select_payment_options_qr
                                : R.string.order_statistics_cash;

                        setSecondLineWithLabel(labelRes, paymentController.formatTotal(params.cashSum));
                    } else {
                        // No sum at all leaves row two with empty label and value.
                        setSecondLine(null, null);
                        setRowVisibility(thirdLineText, thirdLineValue, View.INVISIBLE);
                    }

                    // All single-row cases clear and collapse row three and empty the payment23
                    // text, so that a split render done earlier leaves nothing behind.
                    thirdLineText.setText(null);
                    thirdLineValue.setText(null);
                    thirdLineText.setVisibility(View.GONE);
                    thirdLineValue.setVisibility(View.GONE);
                    payment23LineValue.setText(null);
                }
                // Row four's texts are cleared on every path without a card sum.
                fourLineText.setText(null);
                fourLineValue.setText(null);
            }

            // Reached on every path except card-with-commission. It hides row four and resets the
            // top margin that the commission case adds.
            fourLineText.setVisibility(View.GONE);
            fourLineValue.setVisibility(View.GONE);
            setTopMargin(fourLineText, 0);
        }

        /**
         * Lays out invoices without a bonus starting at row one. It first undoes what the bonus
         * layout may have set: the fifth row hidden and emptied, both extra value cells emptied,
         * and the first label's zero height replaced.
         */
        private void renderCashlessLayout(InvoiceParams params) {
            PaymentController paymentController = PaymentController.getInstance();

            // Возвращаем таблицу в изначальное положение
            setTopMargin(secondLineText, 0);

            fiveLineText.setVisibility(View.GONE);
            fiveLineValue.setVisibility(View.GONE);
            fiveLineText.setText(null);
            fiveLineValue.setText(null);

            payment12LineValue.setText(null);
            payment23LineValue.setText(null);

            // Gives the first label a normal_margin height before
            // ViewAnimUtils.setHeightWrapContent is applied to it, replacing the 0 that
            // renderBonusLayout sets.
            firstLineText.setHeight((int) OrderStatisticsView.this.getResources().getDimension(R.dimen.normal_margin));
            ViewAnimUtils.setHeightWrapContent(firstLineText);

            if (params.cardSum > 0.0) {
                // SberPay uses row one only. Row two becomes INVISIBLE, so it keeps its space, and
                // row three becomes GONE.
                if (params.paySystem == OrdersHistoryItem.PaySystem.SBER_PAY) {
                    String positionText = "SberPay";
                    // With formatted prices the SBER_PAY row shows the card sum through formatPrice.
                    // Otherwise it shows it through formatTotal.
                    String payment = PaymentController.getInstance().isFormattedPriceEnabled() ? paymentController.formatPrice(params.cardSum) : paymentController.formatTotal(params.cardSum);
                    setFirstLine(positionText, payment);

                    secondLineText.setVisibility(View.INVISIBLE);
                    secondLineValue.setVisibility(View.INVISIBLE);
                    thirdLineText.setVisibility(View.GONE);
                    thirdLineValue.setVisibility(View.GONE);
                } else {
                    // Other card systems put the client type in row one's label, the pay-system
                    // label in row two's label and the amount in payment12. The commission
                    // argument decides whether row three is hidden.
                    setThreeRowsWithCommission(
                            firstLineText,
                            secondLineText,
                            payment12LineValue,
                            getOrderClientTypeLabel(),
                            getPaySystemLabel(params),
                            paymentController.formatTotal(params.cardSum),
                            params.cardCommission
                    );
                }

                // A positive commission fills row three, which setThreeRowsWithCommission left
                // visible because the commission is not 0.0. For example, commission 15 shows the
                // card-commission label with formatTotal(15).
                if (params.cardCommission > 0.0) {
                    setThirdLineWithLabel(R.string.order_statistics_card_commission, paymentController.formatTotal(params.cardCommission));
                }
            } else if (params.cashSum > 0.0 && params.cashlessSum > 0.0) {
                if (PaymentController.getInstance().isFormattedPriceEnabled()) {
                    String cashString = paymentController.formatPrice(params.cashSum);
                    setFirstLine(OrderStatisticsView.this.getResources().getString(R.string.order_statistics_cash), cashString);

                    cashString = paymentController.formatPrice(params.cashlessSum);
                    setSecondLine(getPaymentLabel(params.clientName), cashString);
                } else {
                    setFirstLineWithLabel(R.string.order_statistics_cash, paymentController.formatTotal(params.cashSum));
                    setSecondLine(getPaymentLabel(params.clientName), paymentController.formatTotal(params.cashlessSum));
                }
            } else if (params.cashlessSum > 0.0) {
                // For cashless only, a known client gets its type label in row one, the client
                // name in row two and the amount in payment12. Without a match, a single row one
                // shows the payment label.
                ClientInfo client = findOrderClient();

                if (client != null) {
                    String cashString = PaymentController.getInstance().isFormattedPriceEnabled() ? paymentController.formatPrice(params.cashlessSum) : paymentController.formatTotal(params.cashlessSum);
                    setThreeRowsWithCommission(
                            firstLineText,
                            secondLineText,
                            payment12LineValue,
                            getClientTypeLabel(client),
                            params.clientName,
                            cashString,
                            params.cardCommission
                    );
                } else if (PaymentController.getInstance().isFormattedPriceEnabled()) {
                    String cashString = paymentController.formatPrice(params.cashlessSum);
                    setFirstLine(getPaymentLabel(params.clientName), cashString);
                } else {
                    setFirstLine(getPaymentLabel(params.clientName), paymentController.formatTotal(params.cashlessSum));
                }
            } else {
                // The remaining case has no card sum and no cashless sum. payment12 is hidden, and
                // a cash sum fills row one while rows two and three are hidden. When every sum is
                // zero, no row text is changed here.
                payment12LineValue.setVisibility(View.GONE);
                if (params.cashSum > 0.0) {
                    int labelRes = params.paySystem == OrdersHistoryItem.PaySystem.QR
                            ? R.string.select_payment_options_qr
                            : R.string.order_statistics_cash;

                    setFirstLineWithLabel(labelRes, paymentController.formatTotal(params.cashSum));
                    setRowVisibility(secondLineText, secondLineValue, View.INVISIBLE);
                    setRowVisibility(thirdLineText, thirdLineValue, View.GONE);
                }
            }
        }

        /**
         * Returns "" when there is no card sum, which makes setThreeRows hide that label.
         * GOOGLE_PAY and APPLE_PAY get fixed labels and QR gets the QR string. CARD, SBER_PAY and
         * a null pay system all fall through to the card label.
         */
        private String getPaySystemLabel(InvoiceParams params) {
            if (params.cardSum <= 0.0) {
                return "";
            }

            if (params.paySystem == OrdersHistoryItem.PaySystem.GOOGLE_PAY) {
                return "Google Pay:";
            } else if (params.paySystem == OrdersHistoryItem.PaySystem.APPLE_PAY) {
                return "Apple Pay:";
            } else if (params.paySystem == OrdersHistoryItem.PaySystem.QR) {
                return OrderStatisticsView.this.getResources().getString(R.string.select_payment_options_qr);
            }

            return OrderStatisticsView.this.getResources().getString(R.string.order_statistics_card);
        }

        /**
         * Takes the client id from the history item's details when a history item is set,
         * otherwise from the active order. It returns null when the details or the order are
         * missing, when the id is zero or negative, or when no client in ClientInfoManager has
         * that id.
         */
        private ClientInfo findOrderClient() {
            int clientId;

            if (historyItem != null) {
                OrderDetails details = historyItem.getHistoryItemDetails();
                if (details == null) {
                    return null;
                }

                clientId = details.getClientId();
            } else {
                CreatedOrder createdOrder = OrderProvider.getInstance().getActiveOrder();
                if (createdOrder == null) {
                    return null;
                }

                clientId = createdOrder.getClientId();
            }

            if (clientId <= 0) {
                return null;
            }

            return findClientById(ClientInfoManager.getInstance().getClients(), clientId);
        }

        /**
         * Linear scan that returns the first non-null client with a matching id. A null or empty
         * list, or no match, gives null.
         */
        private ClientInfo findClientById(List<ClientInfo> clients, int targetId) {
            if (clients == null || clients.isEmpty()) {
                return null;
            }

            for (ClientInfo client : clients) {
                if (client != null && client.getId() == targetId) {
                    return client;
                }
            }

            return null;
        }

        /**
         * With a history item set, family owner and family member orders both get the family label
         * and every other order gets the individual label; the entity label never comes from this
         * path. Without a history item, the active order's client is looked up, and "" is returned
         * when the order is missing, the id is not positive or no client matches. An empty result
         * makes the three-row helpers hide that label.
         */
        private String getOrderClientTypeLabel() {
            if (historyItem != null) {
                if (historyItem.isFamilyOwnerOrder()) {
                    return OrderStatisticsView.this.getResources().getString(R.string.nav_item_favorites_family_msg);
                }

                if (historyItem.isFamilyMemberOrder()) {
                    return OrderStatisticsView.this.getResources().getString(R.string.nav_item_favorites_family_msg);
                }

                return OrderStatisticsView.this.getResources().getString(R.string.activity_balance_item_client_type_individual);
            }

            CreatedOrder createdOrder = OrderProvider.getInstance().getActiveOrder();
            if (createdOrder == null) {
                return "";
            }

            int clientId = createdOrder.getClientId();
            if (clientId <= 0) {
                return "";
            }

            return getClientTypeLabel(findClientById(ClientInfoManager.getInstance().getClients(), clientId));
        }

        /**
         * Checked in order entity, family, individual, so a client flagged as both entity and
         * family gets the entity label. A null client gives "".
         */
        private String getClientTypeLabel(ClientInfo clientInfo) {
            if (clientInfo == null) {
                return "";
            }

            if (clientInfo.isEntityClientType()) {
                return OrderStatisticsView.this.getResources().getString(R.string.activity_balance_item_client_type_entity);
            }

            if (clientInfo.isFamilyAccountForSimpleUser()) {
                return OrderStatisticsView.this.getResources().getString(R.string.nav_item_favorites_family_msg);
            }

            return OrderStatisticsView.this.getResources().getString(R.string.activity_balance_item_client_type_individual);
        }

        /**
         * The WithLabel helpers resolve a string resource in the outer view's resources and then
         * delegate to the matching row setter.
         */
        private void setFirstLineWithLabel(int stringRes, String value) {
            String label = OrderStatisticsView.this.getResources().getString(stringRes);
            setFirstLine(label, value);
        }

        private void setSecondLineWithLabel(int stringRes, String value) {
            String label = OrderStatisticsView.this.getResources().getString(stringRes);
            setSecondLine(label, value);
        }

        private void setThirdLineWithLabel(int stringRes, String value) {
            String label = OrderStatisticsView.this.getResources().getString(stringRes);
            setThirdLine(label, value);
        }

        /**
         * The row setters write text only. Visibility is left to the caller and to the visibility
         * that showInvoice set beforehand.
         */
        private void setFirstLine(String label, String value) {
            setRowTexts(firstLineText, firstLineValue, label, value);
        }

        private void setSecondLine(String label, String value) {
            setRowTexts(secondLineText, secondLineValue, label, value);
        }

        private void setThirdLine(String label, String value) {
            setRowTexts(thirdLineText, thirdLineValue, label, value);
        }

        private void setFourthLine(String label, String value) {
            setRowTexts(fourLineText, fourLineValue, label, value);
        }

        private void setFifthLine(String label, String value) {
            setRowTexts(fiveLineText, fiveLineValue, label, value);
        }

        /**
         * Each of the three passed views is GONE when its text is null or empty and VISIBLE
         * otherwise. Whichever views are passed in, the second and third value views are always
         * hidden afterwards, because the amount shows in the extra value cell instead.
         */
        private void setThreeRows(
                TextView leftFirst,
                TextView leftSecond,
                TextView right,
                String text1,
                String text2,
                String valueText
        ) {
            leftFirst.setVisibility(TextUtils.isEmpty(text1) ? View.GONE : View.VISIBLE);
            leftSecond.setVisibility(TextUtils.isEmpty(text2) ? View.GONE : View.VISIBLE);
            right.setVisibility(TextUtils.isEmpty(valueText) ? View.GONE : View.VISIBLE);

            leftFirst.setText(text1);
            leftSecond.setText(text2);
            right.setText(valueText);

            secondLineValue.setVisibility(View.GONE);
            thirdLineValue.setVisibility(View.GONE);
        }

        /**
         * Sets visibility by emptiness like setThreeRows, then hides the first and second value
         * views. Row three's label and value are hidden only when commission is exactly 0.0, so a
         * positive commission keeps row three available for the commission line set by the caller.
         */
        private void setThreeRowsWithCommission(
                TextView leftFirst,
                TextView leftSecond,
                TextView right,
                String primary,
                String secondary,
                String amount,
                double commission
        ) {
            leftFirst.setVisibility(TextUtils.isEmpty(primary) ? View.GONE : View.VISIBLE);
            leftSecond.setVisibility(TextUtils.isEmpty(secondary) ? View.GONE : View.VISIBLE);
            right.setVisibility(TextUtils.isEmpty(amount) ? View.GONE : View.VISIBLE);

            leftFirst.setText(primary);
            leftSecond.setText(secondary);
            right.setText(amount);

            if (commission == 0.0) {
                thirdLineText.setVisibility(View.GONE);
            }

            firstLineValue.setVisibility(View.GONE);
            secondLineValue.setVisibility(View.GONE);

            if (commission == 0.0) {
                thirdLineValue.setVisibility(View.GONE);
            }
        }

        /**
         * Writes a label and a value into a pair of views. Null clears the text.
         */
        private void setRowTexts(TextView textView, TextView valueView, String label, String value) {
            textView.setText(label);
            valueView.setText(value);
        }

        /**
         * A null view is ignored. The layout params are cast to MarginLayoutParams, so any other
         * params type throws ClassCastException. requestLayout makes the new margin take effect on
         * the next layout pass.
         */
        private void setTopMargin(View view, int topMargin) {
            if (view == null) {
                return;
            }

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

            if (params != null) {
                params.topMargin = topMargin;
            }

            view.setLayoutParams(params);
            view.requestLayout();
        }
    }

    /**
     * Inflates and binds the child views in the constructor, so every row field is set before any
     * setter or updateContent can run.
     */
    public OrderStatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    /**
     * Only stores the type and does not redraw. updateContent or setCurrentHistoryItem must follow
     * for the new type to show.
     */
    public void setCurrentDisplayType(String displayType) {
        this.displayType = displayType;
    }

    /**
     * Stores the item and redraws at once using the current displayType.
     */
    public void setCurrentHistoryItem(OrdersHistoryItem item) {
        historyItem = item;
        updateContent();
    }

    private void inflateLayout() {
        // With attachToRoot set to true, inflate adds the layout under this view and returns this
        // view, so bindViews searches the whole inflated tree.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_order_statistics, this, true);
        bindViews(view);
    }

    private void bindViews(View view) {
        root = view.findViewById(R.id.statistics_root);
        title = view.findViewById(R.id.order_statistics_title);
        time = view.findViewById(R.id.order_statistics_time);
        cost = view.findViewById(R.id.order_statistics_cost);
        distance = view.findViewById(R.id.order_statistics_distance);
        payment12LineValue = view.findViewById(R.id.payment_1_2_line_value);
        payment23LineValue = view.findViewById(R.id.payment_2_3_line_value);
        firstLineText = view.findViewById(R.id.order_statistics_first_line_text);
        secondLineText = view.findViewById(R.id.order_statistics_second_line_text);
        thirdLineText = view.findViewById(R.id.order_statistics_third_line_text);
        fourLineText = view.findViewById(R.id.order_statistics_four_line_text);
        fiveLineText = view.findViewById(R.id.order_statistics_five_line_text);
        firstLineValue = view.findViewById(R.id.order_statistics_first_line_value);
        secondLineValue = view.findViewById(R.id.order_statistics_second_line_value);
        thirdLineValue = view.findViewById(R.id.order_statistics_third_line_value);
        fourLineValue = view.findViewById(R.id.order_statistics_four_line_value);
        fiveLineValue = view.findViewById(R.id.order_statistics_five_line_value);
    }

    @Override
    public void updateContent() {
        OrderProvider orderProvider = OrderProvider.getInstance();

        // A switch on a String compares with equals and throws NullPointerException for null, so
        // displayType must never be null here.
        switch (displayType) {
            // PAYMENT and COMPLETION differ only in the title string. Both use the medium text
            // size, active-order summary values and the live invoice.
            case DisplayType.PAYMENT: {
                title.setVisibility(View.VISIBLE);
                title.setText(R.string.finish_order_payment_options_title);
                applyTextSize(false);
                setSummaryTexts(
                        orderProvider.getTripTime(),
                        orderProvider.getTripDistance(),
                        getAmountString()
                );
                showInvoice();
                break;
            }

            case DisplayType.COMPLETION: {
                title.setVisibility(View.VISIBLE);
                title.setText(R.string.order_state_finished_desc);
                applyTextSize(false);
                setSummaryTexts(
                        orderProvider.getTripTime(),
                        orderProvider.getTripDistance(),
                        getAmountString()
                );
                showInvoice();
                break;
            }

            // HISTORY hides the title and uses the smaller text size. The summary and invoice are
            // filled only once the item's details are loaded and payment options exist; otherwise
            // the previous texts stay on screen.
            case DisplayType.HISTORY: {
                title.setVisibility(View.GONE);
                title.setText(null);
                applyTextSize(true);

                if (historyItem != null && historyItem.isDetailsLoaded()) {
                    OrderHistoryPaymentOptions paymentOptions = historyItem.getPaymentOptions();
                    if (paymentOptions != null) {
                        PaymentController paymentController = PaymentController.getInstance();
                        double totalSum = paymentOptions.getTotalSum();

                        // The total is formatted with formatPrice when formatted prices are
                        // enabled and with formatTotal otherwise. showInvoice follows in either
                        // branch.
                        if (PaymentController.getInstance().isFormattedPriceEnabled()) {
                            String total = PaymentController.getInstance().formatPrice(totalSum);
                            setSummaryTexts(
                                    paymentOptions.getTripTimeText(),
                                    paymentOptions.getTripDistanceText(),
                                    total
                            );
                            showInvoice();
                        } else {
                            setSummaryTexts(
                                    paymentOptions.getTripTimeText(),
                                    paymentOptions.getTripDistanceText(),
                                    paymentController.formatTotal(totalSum)
                            );
                            showInvoice();
                        }
                    }
                }
                break;
            }

            // Any unknown type shows the summary but hides the first three rows, and leaves the
            // title and text sizes as they were.
            default: {
                setSummaryTexts(
                        orderProvider.getTripTime(),
                        orderProvider.getTripDistance(),
                        getAmountString()
                );
                hideLineRows();
                break;
            }
        }

        // Must run after the rows are rendered, because the HISTORY bottom padding depends on the
        // third row's final visibility and text.
        updateBackgroundAndPadding();
    }

    /**
     * Sizes are applied in pixels, truncated to int from the dimension value. Only time, distance
     * and the first three rows change size. Title, cost, rows four and five and the extra value
     * cells keep their layout sizes.
     */
    private void applyTextSize(boolean isHistory) {
        int textSize = (int) (isHistory
                ? getResources().getDimension(R.dimen.secondary_text_size)
                : getResources().getDimension(R.dimen.medium_text_size));

        time.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        distance.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        firstLineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        secondLineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        thirdLineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        firstLineValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        secondLineValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        thirdLineValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * PAYMENT and COMPLETION get the shadowed background with margin-based padding. HISTORY gets
     * rounded corners, with a medium bottom padding only when the third value view is visible and
     * its text is not "", and a small one otherwise. Other types leave the background and padding
     * unchanged.
     */
    private void updateBackgroundAndPadding() {
        switch (displayType) {
            case DisplayType.PAYMENT:
            case DisplayType.COMPLETION: {
                root.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bottom_sided_rect_shadow_background));
                root.setPadding(
                        (int) getResources().getDimension(R.dimen.normal_margin),
                        (int) getResources().getDimension(R.dimen.smallest_margin),
                        (int) getResources().getDimension(R.dimen.normal_margin),
                        (int) getResources().getDimension(R.dimen.small_margin)
                );
                break;
            }

            case DisplayType.HISTORY: {
                root.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.round_corners_background));
                root.setPadding(
                        (int) getResources().getDimension(R.dimen.large_icon_size),
                        (int) getResources().getDimension(R.dimen.small_margin),
                        (int) getResources().getDimension(R.dimen.large_icon_size),
                        (int) getResources().getDimension((thirdLineValue.getVisibility() == View.VISIBLE && !thirdLineValue.getText().equals(""))
                                ? R.dimen.medium_margin
                                : R.dimen.small_margin)
                );
                break;
            }
        }
    }

    /**
     * Hides only the first three rows. Rows four and five and the extra value cells keep whatever
     * state the last render left.
     */
    private void hideLineRows() {
        setRowVisibility(firstLineText, firstLineValue, View.GONE);
        setRowVisibility(secondLineText, secondLineValue, View.GONE);
        setRowVisibility(thirdLineText, thirdLineValue, View.GONE);
    }

    /**
     * Time and distance are always written. Cost is cleared whenever AppSettings turns off showing
     * the trip cost on completion.
     */
    private void setSummaryTexts(String timeText, String distanceText, String costText) {
        time.setText(timeText);
        cost.setText(AppSettings.isShowTripCostOnCompletion() ? costText : null);
        distance.setText(distanceText);
    }

    /**
     * Hides the rows when there are no params, which happens only in HISTORY mode with no item, or
     * when showing the cost is turned off. Otherwise it makes the first three rows visible before
     * rendering, so the renderer only has to hide what a given layout does not use.
     */
    private void showInvoice() {
        InvoiceParams invoiceParams = getInvoiceParams();

        if (invoiceParams == null || !AppSettings.isShowTripCostOnCompletion()) {
            hideLineRows();
            return;
        }

        setRowVisibility(firstLineText, firstLineValue, View.VISIBLE);
        setRowVisibility(secondLineText, secondLineValue, View.VISIBLE);
        setRowVisibility(thirdLineText, thirdLineValue, View.VISIBLE);

        new InvoiceRenderer().render(invoiceParams);
    }

    private void setRowVisibility(TextView textView, TextView valueView, int visibility) {
        textView.setVisibility(visibility);
        valueView.setVisibility(visibility);
    }

    /**
     * A null or empty name gives the generic cashless label; otherwise the name gets a trailing
     * colon, for example "Client" becomes "Client:".
     */
    private String getPaymentLabel(String clientName) {
        if (TextUtils.isEmpty(clientName)) {
            return getResources().getString(R.string.order_statistics_cashless);
        }

        return clientName + ":";
    }

    /**
     * In PAYMENT or COMPLETION mode, when a card is selected or the card sum is positive, the
     * amount is the total with commission; otherwise it is the plain total. Both are formatted
     * with formatTotal. For example, a card payment with total 500 and commission 10 shows the
     * figure returned by getTotalWithCommission.
     */
    private String getNonHoldCostAmountValue() {
        PaymentController paymentController = PaymentController.getInstance();
        double amount;

        boolean hasCardPayment = paymentController.getPaymentOptions().useCard()
                || paymentController.getPaymentOptions().getCardSum() > 0.0;

        if ((displayType.equals(DisplayType.COMPLETION) || displayType.equals(DisplayType.PAYMENT))
                && hasCardPayment) {
            amount = paymentController.getTotalWithCommission();
        } else {
            amount = paymentController.getTotalSum();
        }

        return paymentController.formatTotal(amount);
    }

    /**
     * In every mode, an insufficient hold returns the plain total through formatTotal. Otherwise,
     * formatted prices show the plain total through formatPrice, and any remaining case goes to
     * getNonHoldCostAmountValue, which may add the commission.
     */
    private String getAmountString() {
        PaymentController paymentController = PaymentController.getInstance();

        if (displayType.equals(DisplayType.COMPLETION)) {
            if (paymentController.getPaymentOptions().isHoldInsufficient()) {
                return paymentController.formatTotal(paymentController.getTotalSum());
            }
        } else if (paymentController.getPaymentOptions().isHoldInsufficient()) {
            return paymentController.formatTotal(paymentController.getTotalSum());
        }

        if (PaymentController.getInstance().isFormattedPriceEnabled()) {
            return paymentController.formatPrice(paymentController.getTotalSum());
        }

        return getNonHoldCostAmountValue();
    }

    /**
     * PAYMENT and COMPLETION read the live payment options and the active order's client name.
     * HISTORY reads the history item and returns null when there is none. Any other type returns
     * params with all sums zero. cardCommission is only filled in live modes and stays 0.0 for
     * history.
     */
    private InvoiceParams getInvoiceParams() {
        PaymentController paymentController = PaymentController.getInstance();

        double bonuses = 0.0;
        double cash = 0.0;
        double cashless = 0.0;
        double card = 0.0;
        double cardCommission = 0.0;
        String clientName = null;
        OrdersHistoryItem.PaySystem paySystem = null;

        if (displayType.equals(DisplayType.COMPLETION) || displayType.equals(DisplayType.PAYMENT)) {
            PaymentOptions paymentOptions = paymentController.getPaymentOptions();

            bonuses = paymentOptions.getBonusSum();
            cash = paymentOptions.getCashSum();
            cashless = paymentOptions.getCashlessSum();
            card = paymentOptions.getCardSum();
            cardCommission = paymentOptions.getCardCommission();

            CreatedOrder createdOrder = OrderProvider.getInstance().getActiveOrder();
            if (createdOrder != null) {
                clientName = createdOrder.getClientName();
            }

            // Pay-system precedence for live orders is SberPay, card, Google Pay, QR. There is no
            // Apple Pay check on this path, so paySystem stays null when none of these flags is
            // set.
            if (paymentOptions.useSberPay()) {
                paySystem = OrdersHistoryItem.PaySystem.SBER_PAY;
            } else if (paymentOptions.useCard()) {
                paySystem = OrdersHistoryItem.PaySystem.CARD;
            } else if (paymentOptions.useGooglePay()) {
                paySystem = OrdersHistoryItem.PaySystem.GOOGLE_PAY;
            } else if (paymentOptions.useQR()) {
                paySystem = OrdersHistoryItem.PaySystem.QR;
            }
        } else if (displayType.equals(DisplayType.HISTORY)) {
            if (historyItem == null) {
                return null;
            }

            OrderHistoryPaymentOptions paymentOptions = historyItem.getPaymentOptions();
            // Missing history payment options leave every sum at 0.0. The client name and pay
            // system are still read from the item.
            if (paymentOptions != null) {
                bonuses = paymentOptions.getBonusSum();
                cash = paymentOptions.getCashSum();
                cashless = paymentOptions.getCashlessSum();
                card = paymentOptions.getCardSum();
            }

            clientName = historyItem.getClientName();

            // History precedence is SberPay, card, Google Pay, Apple Pay, QR. The first flag that
            // is set wins.
            if (historyItem.isSberPayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.SBER_PAY;
            } else if (historyItem.isCardPayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.CARD;
            } else if (historyItem.isGooglePayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.GOOGLE_PAY;
            } else if (historyItem.isApplePayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.APPLE_PAY;
            } else if (historyItem.isQrPayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.QR;
            }
        }

        return new InvoiceParams(bonuses, cash, cashless, card, cardCommission, clientName, paySystem);
    }

    /**
     * String constants stored in displayType. They are compared with switch and equals, so the
     * text, not the reference, decides the mode.
     */
    public static class DisplayType {
        public static final String HISTORY = "history";
        public static final String PAYMENT = "payment";
        public static final String COMPLETION = "completion";
    }
}
