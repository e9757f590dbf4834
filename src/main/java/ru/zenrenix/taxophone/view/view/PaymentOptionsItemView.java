/*
 * One row of the payment options list, with icon, title, comment, amount, check mark, a
 * card-loading spinner and a remove-card icon. The views are bound once in the constructor.
 * setIconAndLayout sizes and positions the icon and title according to whether the row is the GPay
 * item. The row's own bottom margin is applied on attach, when the parent's layout params exist.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;

public class PaymentOptionsItemView extends ConstraintLayout {

    private View itemView;
    private ImageView icon;
    private TextView titleView;
    protected TextView commentView;
    private TextView amountView;
    private ImageView checkIcon;
    private ProgressBar cardProgress;
    private ImageView removeCardIcon;

    public PaymentOptionsItemView(Context context) {
        super(context);
        initViews();
    }

    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.list_item_payment_options, this, true);

        itemView = findViewById(R.id.item_payment_options_view);
        icon = findViewById(R.id.item_payment_options_icon);
        titleView = findViewById(R.id.item_payment_options_title);
        commentView = findViewById(R.id.item_payment_options_comment);
        amountView = findViewById(R.id.item_payment_options_amount);
        checkIcon = findViewById(R.id.item_payment_options_check);
        cardProgress = findViewById(R.id.item_payment_options_cards_progress);
        removeCardIcon = findViewById(R.id.item_payment_card_remove);
    }

    private void updateIconLayout(boolean isGooglePayItem, boolean isCenter) {
        MarginLayoutParams layoutParams = (MarginLayoutParams) icon.getLayoutParams();

        // The GPay icon is 1.15 times the normal size, and the cast truncates. For example, a
        // 100-pixel base height becomes 115.
        layoutParams.height = (int) (getResources().getDimension(R.dimen.payment_item_height) * (isGooglePayItem ? 1.15f : 1));
        layoutParams.width = (int) (getResources().getDimension(R.dimen.payment_item_width) * (isGooglePayItem ? 1.15f : 1));

        // The GPay icon has no padding and its own start margin. Other icons get nano_margin
        // padding on every side.
        if (isGooglePayItem) {
            icon.setPadding(0, 0, 0, 0);
            layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.gpay_options_start_margin);
        } else {
            int padding = (int) getResources().getDimension(R.dimen.nano_margin);
            icon.setPadding(padding, padding, padding, padding);
            layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.payment_options_start_margin);
        }

        // CENTER draws the image at its own size. CENTER_INSIDE scales it down only if it is
        // larger than the view.
        icon.setScaleType(isCenter ? ImageView.ScaleType.CENTER : ImageView.ScaleType.CENTER_INSIDE);

        icon.setLayoutParams(layoutParams);
        icon.requestLayout();
    }

    private void updateBottomMargin() {
        // The cast assumes a LinearLayout parent. Null params, when there is no parent yet, skip
        // the update.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
        if (layoutParams != null) {
            layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.micro_margin);
            setLayoutParams(layoutParams);
            requestLayout();
        }

    }

    /**
     * A null or empty comment gives the title a small_margin bottom margin, and a non-empty
     * comment sets that margin to 0.
     */
    private void updateCommentMargin(String title) {
        MarginLayoutParams nameParams = (MarginLayoutParams) titleView.getLayoutParams();

        if (title == null || title.isEmpty()) {
            nameParams = (MarginLayoutParams) titleView.getLayoutParams();
            nameParams.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
        } else {
            nameParams = (MarginLayoutParams) titleView.getLayoutParams();
            nameParams.bottomMargin = 0;
        }

        titleView.setLayoutParams(nameParams);
    }

    private void setTitleLayout(boolean isGPayItem) {
        MarginLayoutParams layoutParams = (MarginLayoutParams) titleView.getLayoutParams();

        if (isGPayItem) {
            layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.gpay_options_title_start_margin);
        } else {
            layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.normal_margin);
        }
        titleView.setLayoutParams(layoutParams);
        titleView.requestLayout();
    }

    public void setRippleBackground() {
        itemView.setBackgroundResource(R.drawable.payment_ripple_no_shadow_background);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Called here because the parent assigns the layout params by the time the view is
        // attached.
        updateBottomMargin();
    }

    public void setIconAndLayout(Drawable icon, boolean isGPayItem, boolean isCenter) {
        this.icon.setImageDrawable(icon);
        updateIconLayout(isGPayItem, isCenter);
        setTitleLayout(isGPayItem);
    }

    public void setActiveAmount(boolean isActive) {
        if (isActive) {
            amountView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
        } else {
            amountView.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        }
    }

    public void setActiveTitle(boolean isActive) {
        if (isActive) {
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
        } else {
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        }
    }

    public void setAmount(String amount) {
        amountView.setText(amount);
    }

    public void setCardProgress(boolean show) {
        cardProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setCheckIcon(Drawable icon) {
        checkIcon.setImageDrawable(icon);
    }

    public void setClickListener(OnClickListener listener) {
        this.itemView.setOnClickListener(listener);
    }

    /**
     * Changes only the inner row's focusable and clickable flags. Its enabled state and this
     * view's own clickable flag are left unchanged.
     */
    @Override
    public void setClickable(boolean clickable) {
        itemView.setFocusable(clickable);
        itemView.setClickable(clickable);
    }

    public void setComment(String comment) {
        commentView.setText(comment);
        // The comment view is made visible even for empty text. The title margin adapts to it in
        // updateCommentMargin.
        commentView.setVisibility(View.VISIBLE);

        updateCommentMargin(comment);
    }

    public void setIcon(int resId) {
        this.icon.setImageResource(resId);
    }

    public void setRemoveCardClickListener(OnClickListener onClick) {
        removeCardIcon.setOnClickListener(onClick);
    }

    public void setRemoveCardImageVisibility(boolean visibility) {
        removeCardIcon.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

}
