/*
 * Shows up to three round order buttons on the crew selection screen: cancel, confirm and auto
 * search. Click handlers are attached only if the user may manage the active order, meaning there
 * is no active order or the user owns it. When exactly two buttons are visible, the side
 * guidelines move inward with a 500 ms transition; otherwise they sit nearer the edges. Clicks go
 * to a ButtonsListener, and refresh() sets the lower-cased button texts, attaches the cancel click
 * and lays out the guidelines again.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import app.crews.CrewsManager;

import app.order.OrderProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewTransitions;
import ru.zenrenix.taxophone.view.activities.base.DialogsActivity;
import ru.zenrenix.taxophone.view.view.base.ConstrainedTextView;

import dialogs.ConfirmDialog;

import base.BaseView;

import analytics.AnalyticsManager;

import app.logging.Logger2;

import colors.ColorResolver;

public class CrewButtonsView extends BaseView {

    /**
     * Callbacks for the screen that hosts these buttons; onCrewConfirmRequested hands over a
     * success and an error callback that the listener is expected to invoke.
     */
    public interface ButtonsListener {
        void onOrderCancelRequested();
        void onOrderConfirmRequested();
        void onCrewConfirmRequested(OrderStatusView.VoidCallback onConfirmed, OrderStatusView.ErrorCallback onError);
        void onOrderCancelled();
    }

    private ConstraintLayout rootLayout;
    private ConstraintLayout cancelButton;
    private ConstraintLayout confirmButton;
    private ConstraintLayout autoSearchButton;

    private Guideline startGuideline;
    private Guideline endGuideline;

    private ButtonsListener listener;

    public CrewButtonsView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Views must be found before images and clicks are set up. The confirm and auto search clicks
     * are attached once here, using ownership as it is at construction, while the cancel click is
     * attached in refresh().
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_activity_buttons_view, this, true);
        findViews();
        updateButtonImages();

        setupConfirmClick();
        setupAutoSearchClick();
    }

    private void setupAutoSearchClick() {
        View autoSearchBack = autoSearchButton.findViewById(R.id.order_button_clickable_back);
        // When the user cannot manage the order no click listener is attached, and nothing here
        // attaches one later.
        if (autoSearchBack != null && canManageOrder()) {
            autoSearchBack.setOnClickListener(this::onAutoSearchClick);
        }
    }

    private void setupConfirmClick() {
        View confirmBack = confirmButton.findViewById(R.id.order_button_clickable_back);
        if (confirmBack != null && canManageOrder()) {
            confirmBack.setOnClickListener(this::onConfirmClick);
        }
    }

    private void updateButtonImages() {
        if (autoSearchButton != null) {
            ImageView image = autoSearchButton.findViewById(R.id.order_button_image);
            if (image != null) {
                image.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_auto_search));
            }
        }
        if (cancelButton != null) {
            ImageView image = cancelButton.findViewById(R.id.order_button_image);
            if (image != null) {
                image.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_order_cancel));
                enlargePadding(image);
            }
        }
        if (confirmButton != null) {
            ImageView image = confirmButton.findViewById(R.id.order_button_image);
            if (image != null) {
                image.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_confirm));
            }
        }
    }

    /**
     * Multiplies each padding by 1.25 and truncates, so 8 px becomes 10 px and 6 px becomes 7 px;
     * it runs once per instance from updateButtonImages, so the growth does not compound.
     */
    private void enlargePadding(ImageView imageView) {
        double scale = 1.25;
        imageView.setPadding(
                (int) (imageView.getPaddingLeft() * scale),
                (int) (imageView.getPaddingTop() * scale),
                (int) (imageView.getPaddingRight() * scale),
                (int) (imageView.getPaddingBottom() * scale)
        );
        imageView.requestLayout();
    }

    private void findViews() {
        rootLayout = findViewById(R.id.root);
        cancelButton = findViewById(R.id.cancel_order_button);
        confirmButton = findViewById(R.id.confirm_button);
        // The confirm button starts hidden and fully transparent; setConfirmVisible sets its alpha
        // back to 1, and updateGuidelinesForCrew fades it in or out.
        confirmButton.setVisibility(GONE);
        confirmButton.setAlpha(0);
        autoSearchButton = findViewById(R.id.auto_search_button);
        startGuideline = findViewById(R.id.guideline_0);
        endGuideline = findViewById(R.id.guideline_1);
    }

    /**
     * Called from refresh(), so each refresh sets the cancel click again, replacing the previous
     * listener.
     */
    private void setupCancelClick() {
        View clickBack = cancelButton.findViewById(R.id.order_button_clickable_back);
        if (clickBack != null && canManageOrder()) {
            clickBack.setOnClickListener(this::onCancelClick);
        }
    }

    private boolean canManageOrder() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        return (order == null || order.isOrderOwner());
    }

    private void setCancelText() {
        if (cancelButton != null) {
            ConstrainedTextView textView = cancelButton.findViewById(R.id.button_text);
            if (textView != null) {
                // toLowerCase() without arguments uses the device's default locale.
                textView.setLimitedText(getResources().getString(R.string.available_crews_status_cancel_order_dialog_title).toLowerCase());
            }
        }
    }

    private void setConfirmText() {
        if (confirmButton != null) {
            ConstrainedTextView textView = confirmButton.findViewById(R.id.button_text);
            if (textView != null) {
                textView.setLimitedText(getResources().getString(R.string.bottom_view_confirm_bnt_txt).toLowerCase());
            }
        }
    }

    private void setAutoSearchText() {
        if (autoSearchButton != null) {
            ConstrainedTextView textView = autoSearchButton.findViewById(R.id.button_text);
            if (textView != null) {
                textView.setLimitedText(getResources().getString(R.string.select_crew_view_auto_search_button).toLowerCase());
            }
        }
    }

    /**
     * Gives 0.12 when exactly two buttons are visible and 0.07 otherwise; the end guideline
     * mirrors this with 0.88 and 0.93. With confirm and cancel visible and auto search gone the
     * count is 2, so 0.12 is used, while one or three visible buttons give 0.07.
     */
    private float getStartGuidelinePercent() {
        return (hasTwoButtonsVisible()) ? 0.12f : 0.07f;
    }

    private float getEndGuidelinePercent() {
        return (hasTwoButtonsVisible()) ? 0.88f : 0.93f;
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE buttons do not.
     */
    private boolean hasTwoButtonsVisible() {
        int count = 0;
        if (confirmButton.getVisibility() == VISIBLE) count++;
        if (autoSearchButton.getVisibility() == VISIBLE) count++;
        if (cancelButton.getVisibility() == VISIBLE) count++;
        return count == 2;
    }

    /**
     * Alpha is reset first because findViews left the button transparent. The guidelines are
     * updated after the visibility change so the button count is current, and then cancel and auto
     * search are enabled or dimmed according to ownership.
     */
    public void setConfirmVisible(boolean visible) {
        confirmButton.setAlpha(1);
        confirmButton.setVisibility(visible ? VISIBLE : GONE);
        updateGuidelines();
        boolean canManageOrder = canManageOrder();
        updateButtonState(cancelButton, canManageOrder);
        updateButtonState(autoSearchButton, canManageOrder);
    }

    /**
     * Only visible buttons are changed. A disabled button gets alpha 0.4, loses clickability on
     * itself and on its clickable back, gets the non-selector round background and a plain text
     * color instead of the state list.
     */
    private void updateButtonState(ConstraintLayout button, boolean enabled) {
        if (button.getVisibility() == View.VISIBLE) {
            button.setAlpha(enabled ? 1 : 0.4F);
            button.setEnabled(enabled);
            button.setClickable(enabled);
            View back = button.findViewById(R.id.order_button_clickable_back);
            if (back != null) {
                back.setEnabled(enabled);
                back.setClickable(enabled);
                back.setBackgroundResource(enabled ? R.drawable.selector_round_button : R.drawable.shape_round_button);
            }
            ConstrainedTextView textView = button.findViewById(R.id.button_text);
            if (textView != null) {
                if (enabled) {
                    textView.setTextColor(ColorResolver.getColorStateList(getContext(), R.color.order_state_buttons));
                } else {
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                }
            }
        }
    }

    private void updateGuidelines() {
        // The 500 ms transition is begun before the guideline params change so the move animates;
        // TransitionManager.endTransitions then applies the pending changes at once.
        AutoTransition transition = new AutoTransition();
        transition.setDuration(500L);
        TransitionManager.beginDelayedTransition(rootLayout, transition);
        // start guideline
        ConstraintLayout.LayoutParams startParams = (ConstraintLayout.LayoutParams) startGuideline.getLayoutParams();
        float startPercent = getStartGuidelinePercent();
        // Layout params are written back only when the percent actually differs, so an unchanged
        // guideline requests no layout.
        if (startParams.guidePercent != startPercent) {
            startParams.guidePercent = startPercent;
            startGuideline.setLayoutParams(startParams);
        }
        // end guideline
        ConstraintLayout.LayoutParams endParams = (ConstraintLayout.LayoutParams) endGuideline.getLayoutParams();
        float endPercent = getEndGuidelinePercent();
        if (endParams.guidePercent != endPercent) {
            endParams.guidePercent = endPercent;
            endGuideline.setLayoutParams(endParams);
        }
        TransitionManager.endTransitions(rootLayout);
    }

    /**
     * Fades the confirm button in when OrderProvider has a selected crew and out when it has none,
     * handing updateGuidelines to fadeVisibility as its callback.
     */
    public void updateGuidelinesForCrew() {
        boolean isCrewSelected = OrderProvider.getInstance().getSelectedCrew() != null;
        ViewTransitions.fadeVisibility(confirmButton, isCrewSelected, this::updateGuidelines);
    }

    /**
     * Clicking the cancel button asks the listener for crew confirmation. On success
     * notifyOrderConfirmed forwards onOrderConfirmRequested; on failure an error dialog is shown
     * and the error is logged.
     */
    private void onCancelClick(View view) {
        if (listener != null) {
            listener.onCrewConfirmRequested(this::notifyOrderConfirmed, this::onConfirmFailed);
        }
    }

    private void notifyOrderConfirmed() {
        listener.onOrderConfirmRequested();
    }

    private void onConfirmFailed(Throwable e) {
        showCancelErrorDialog();
        app.logging.Logger2.getInstance().logException(e);
    }

    private void onAutoSearchClick(View view) {
        cancelOrder();
    }

    /**
     * Always records the analytics events and clears the selected crew in OrderProvider; a new
     * guid is generated and onOrderCancelled is sent only when a listener is set.
     */
    public void cancelOrder() {
        AnalyticsManager.getInstance().trackCrewSearchRestarted();
        trackAutoSearch();
        OrderProvider.getInstance().setSelectedCrew(null);
        if (listener != null) {
            OrderProvider.getInstance().generateGuid();
            listener.onOrderCancelled();
        }
    }

    /**
     * With a listener, generates a new guid, puts CrewsManager into loading state and calls
     * onOrderCancelRequested. The two analytics events are tracked whether or not a listener is
     * set.
     */
    private void onConfirmClick(View view) {
        if (listener != null) {
            OrderProvider.getInstance().generateGuid();
            CrewsManager.getInstance().setLoading(true);
            listener.onOrderCancelRequested();
        }
        AnalyticsManager.getInstance().trackLoginMethod("by_call_button");
        trackCrewConfirm();
    }

    public void setListener(ButtonsListener listener) {
        this.listener = listener;
    }

    /**
     * Casts the context to DialogsActivity, so this view must be hosted in one, otherwise the cast
     * throws ClassCastException.
     */
    private void showCancelErrorDialog() {
        new ConfirmDialog.Builder((DialogsActivity) getContext())
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.dialog_about_unable_to_cancel_order_msg)
                .setPositiveButton(R.string.app_ok, null)
                .setCancelable(true)
                .show(ConfirmDialog.Builder.getDefaultTag());
    }

    @Override
    public void refresh() {
        setConfirmText();
        setAutoSearchText();
        setCancelText();
        setupCancelClick();
        updateGuidelines();
    }

    private void trackCrewConfirm() {
        AnalyticsManager.getInstance().trackCustomEvent("on_crew_confirm", new Bundle());
    }

    private void trackAutoSearch() {
        AnalyticsManager.getInstance().trackCustomEvent("on_auto_search", new Bundle());
    }
}
