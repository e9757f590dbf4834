/*
 * Row in the payment options list for a client's cashless balance, with title, amount, comment, an
 * add-funds button and an optional family-edit link. At construction it reads the current client
 * from ClientInfoManager once. From that it chooses between an invoice button and an add-funds
 * button and sizes the comment area. Both private updates run only from initViews, so later client
 * changes reach the row only through the public setters. The active flag set by setActiveTitle
 * gates add-funds clicks. Placeholders stand in for the amount and comment while loading and are
 * hidden once setAmount or setProgress(false) runs.
 */
package ru.zenrenix.taxophone.view.view;

import app.order.OrderProvider;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;


import app.orders2.PaymentController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.select_crew.MultiLineViewPlaceholder;
import ru.zenrenix.taxophone.view.view.select_crew.SingleLineViewPlaceholder2;

import auth.AuthManager;

import clientinfo.ClientInfoManager;

public class CashlessIndividualItemView extends ConstraintLayout {

    private ImageView icon;
    private TextView titleView;
    protected TextView subtitleView;
    private TextView amountView;
    private TextView commentView;
    private ImageView checkIcon;
    private MultiLineViewPlaceholder multiLinePlaceholder;
    private SingleLineViewPlaceholder2 singleLinePlaceholder;
    private View itemView;
    private Button addFundsButton;
    private boolean active;
    private ImageView familyEditIcon;
    private TextView familyEditTitle;
    private View familyEditView;

    public CashlessIndividualItemView(Context context) {
        super(context);
        initViews();
    }

    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.cashless_for_individual_item_view, this, true);
        findViews();
        // findViews must run first, because both update methods touch the bound views.
        updateAddFundsState();
        updateCommentLayout();
    }

    /**
     * With no client info nothing changes and the layout defaults stay. Invoice mode takes
     * priority: the button becomes an invoice request and stays visible even if cash is denied.
     * Otherwise, cash-denied hides only the button. A family simple user, no card refill or no
     * balance view hides both the button and the amount.
     */
    private void updateAddFundsState() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo != null) {
            if (shouldRequestInvoice()) {
                addFundsButton.setText(R.string.request_invoice_btn_text);
                addFundsButton.setVisibility(View.VISIBLE);
                return;
            } else {
                addFundsButton.setText(R.string.add_funds_bnt_title);
            }

            boolean canRefillBalanceByBankCard = clientInfo.isCanRefillBalanceByBankCard();
            boolean taxophoneCanViewBalance = clientInfo.isTaxophoneCanViewBalance();
            boolean isFamilyAccountForSimple = clientInfo.isFamilyAccountForSimpleUser();
            if (clientInfo.isCashDenied()) {
                addFundsButton.setVisibility(View.GONE);
            } else if (isFamilyAccountForSimple || !canRefillBalanceByBankCard || !taxophoneCanViewBalance) {
                addFundsButton.setVisibility(View.GONE);
                amountView.setVisibility(View.GONE);
            } else {
                // Reaching here means card refill and balance viewing are both allowed. The button
                // is enabled, and the inner check decides whether the amount and its loading
                // placeholders are shown.
                addFundsButton.setEnabled(canRefillBalanceByBankCard);
                if (canRefillBalanceByBankCard && (taxophoneCanViewBalance || clientInfo.isEntityClientType())) {
                    addFundsButton.setVisibility(View.VISIBLE);
                    amountView.setVisibility(VISIBLE);
                    singleLinePlaceholder.setVisibility(VISIBLE);
                    multiLinePlaceholder.setVisibility(VISIBLE);
                } else {
                    addFundsButton.setVisibility(View.GONE);
                    amountView.setVisibility(View.GONE);
                    singleLinePlaceholder.setVisibility(View.GONE);
                    multiLinePlaceholder.setVisibility(View.GONE);
                }
            }
        }
    }

    private void findViews() {
        itemView = findViewById(R.id.item_payment_options_view);
        icon = findViewById(R.id.item_payment_options_icon);
        titleView = findViewById(R.id.item_payment_options_title);
        subtitleView = findViewById(R.id.item_payment_options_subtitle);
        amountView = findViewById(R.id.item_payment_options_amount);
        singleLinePlaceholder = findViewById(R.id.line_placeholder);
        checkIcon = findViewById(R.id.item_payment_options_check);
        addFundsButton = findViewById(R.id.item_payment_options_add_funds);
        commentView = findViewById(R.id.item_payment_options_comment);
        multiLinePlaceholder = findViewById(R.id.multi_line_placeholder);
        familyEditIcon = findViewById(R.id.family_edit_icon);
        familyEditTitle = findViewById(R.id.family_edit_title);
        familyEditView = findViewById(R.id.family_edit_clickable);
    }

    public void setActiveTitle(boolean isActive) {
        active = isActive;
        if (isActive) {
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
        } else {
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        }
        // The button's enabled state follows the active flag and overrides whatever
        // updateAddFundsState set.
        addFundsButton.setEnabled(active);
    }

    public void setAddFundsClickListener(final OnClickListener addFundsClickListener) {
        // Clicks go through dispatchAddFundsClick, so they are dropped while the row is inactive
        // even if the button is enabled.
        addFundsButton.setOnClickListener(view -> dispatchAddFundsClick(addFundsClickListener, view));
    }

    private void dispatchAddFundsClick(OnClickListener addFundsClickListener, View view) {
        if (active) {
            // Обработка клика только с активным полем (в ActiveTitle)
            addFundsClickListener.onClick(view);
        }
    }

    public void setAmount(String amount) {
        amountView.setText(amount);
        // A real amount replaces both loading placeholders.
        singleLinePlaceholder.setVisibility(GONE);
        multiLinePlaceholder.setVisibility(GONE);
    }

    public void setCheckIcon(Drawable icon) {
        checkIcon.setImageDrawable(icon);
    }

    public void setClickListener(OnClickListener listener) {
        this.itemView.setOnClickListener(listener);
    }

    /**
     * Toggles the inner row and the add-funds button instead of this view, and also enables or
     * disables both.
     */
    @Override
    public void setClickable(boolean clickable) {
        itemView.setFocusable(clickable);
        itemView.setClickable(clickable);
        itemView.setEnabled(clickable);

        addFundsButton.setFocusable(clickable);
        addFundsButton.setClickable(clickable);
        addFundsButton.setEnabled(clickable);
    }

    public void setComment(String comment) {
        commentView.setText(comment);
        commentView.setVisibility(TextUtils.isEmpty(comment) ? GONE : VISIBLE);
    }

    public void setIcon(Drawable icon) {
        this.icon.setImageDrawable(icon);
    }

    /**
     * Ignored unless the client may view the balance. While loading, the amount and comment become
     * INVISIBLE, keeping their space, and the placeholders show. When loading is done, the comment
     * shows only if a cashless limit is in use.
     */
    public void setProgress(boolean isShow) {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo != null && clientInfo.isTaxophoneCanViewBalance()) {
            amountView.setVisibility(isShow ? View.INVISIBLE : View.VISIBLE);
            commentView.setVisibility(!isShow ? (hasCashlessLimit() ? View.VISIBLE : View.GONE) : View.INVISIBLE);
            singleLinePlaceholder.setVisibility(!isShow ? View.GONE : View.VISIBLE);
            multiLinePlaceholder.setVisibility(!isShow ? View.GONE : View.VISIBLE);
        }
    }

    private boolean hasCashlessLimit() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();

        return clientInfo != null && (clientInfo.useCashlessMinLimit() || clientInfo.useCashlessLeft());
    }

    public void setSubTitle(String title) {
        subtitleView.setText(title);
    }

    /**
     * Shapes the comment and multi-line placeholder from the client's cashless limits. Currency
     * info counts only if a currency code exists and the minimum limit is used. Balance info
     * counts only if the formatted remaining amount is non-empty and the left limit is used. With
     * both, the comment gets a normal_margin top margin and the placeholder uses double-line mode.
     * With one, it gets smallest_margin and single-line mode. With neither, the placeholder
     * collapses to zero height.
     */
    private void updateCommentLayout() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo != null) {
            String currencyCode = PaymentController.getInstance().getCurrencyCode();
            String balance = String.format(PaymentController.getInstance().getGatewayCode(),
                    clientInfo.getCashlessLeft());

            final boolean hasCurrencyInfo = !TextUtils.isEmpty(currencyCode) && clientInfo.useCashlessMinLimit();
            final boolean hasBalanceInfo = !TextUtils.isEmpty(balance) && clientInfo.useCashlessLeft();
            if (hasCurrencyInfo || hasBalanceInfo) {
                final boolean hasBalanceAndCurrency = hasCurrencyInfo && hasBalanceInfo;

                int topMargin = (int) (getContext().getResources().getDimension(hasBalanceAndCurrency ?
                        R.dimen.normal_margin : R.dimen.smallest_margin));
                MarginLayoutParams commentLayoutParams =
                        (MarginLayoutParams) commentView.getLayoutParams();
                commentLayoutParams.topMargin = topMargin;
                commentView.setLayoutParams(commentLayoutParams);
                commentView.requestLayout();

                multiLinePlaceholder.setDoubleLineMode(hasBalanceAndCurrency);
            } else {
                ViewAnimUtils.setHeightZero(multiLinePlaceholder);
                multiLinePlaceholder.hideLines();
            }
        }
    }

    /**
     * Returns true only when AuthManager reports not supported, a client exists with the invoice
     * flag set, and there are no orders. A null order list counts as none. For example, with the
     * invoice flag on and one order, the result is false.
     */
    public boolean shouldRequestInvoice() {
        if (AuthManager.getInstance().isSupported()) {
            return false;
        }
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null) {
            return false;
        }
        boolean isUseInvoice = clientInfo.isUseInvoiceForPayment();
        return isUseInvoice && (OrderProvider.getInstance().getOrders() == null ||
                OrderProvider.getInstance().getOrders().size() == 0);
    }

    /**
     * Visible mode fills the icon and title and wires clicks. Hidden mode clears them and removes
     * the listener, so no old callback stays attached.
     */
    public void setFamilyEditVisible(boolean isVisible, BaseActivity.ActionCallback callback) {
        if (isVisible) {
            Drawable icon = BitmapUtils.getTintedDrawable(R.drawable.ic_edit_family_item, R.color.add_photo_link_color);
            familyEditIcon.setImageDrawable(icon);
            familyEditTitle.setText(R.string.edit_family_acc_item_title);

            familyEditIcon.setVisibility(VISIBLE);
            familyEditTitle.setVisibility(VISIBLE);
            familyEditView.setVisibility(VISIBLE);
            familyEditView.setClickable(true);
            familyEditView.setFocusable(true);
            familyEditView.setOnClickListener(view -> dispatchFamilyEditClick(callback, view));
        } else {
            familyEditIcon.setImageDrawable(null);
            familyEditTitle.setText(null);

            familyEditIcon.setVisibility(GONE);
            familyEditTitle.setVisibility(GONE);
            familyEditView.setVisibility(GONE);
            familyEditView.setClickable(false);
            familyEditView.setFocusable(false);
            familyEditView.setOnClickListener(null);
        }
    }

    /**
     * A null callback makes the click do nothing, including the title click. The title's
     * performClick runs before the callback.
     */
    private void dispatchFamilyEditClick(BaseActivity.ActionCallback callback, View view) {
        if (callback != null) {
            familyEditTitle.performClick();
            callback.run();
        }
    }
}
