/*
 * Bottom bar for the bundle order screen, with cancel, driver-call, back-to-history and close
 * controls. setDisplayType picks a mode and updateState lays it out. ORDER shows cancel plus an
 * optional call button, HISTORY shows the back button, and ATTRS shows close. Cancel and back both
 * route clicks to onCancelClick, which notifies the listener and records cancelRequested; close
 * calls onCloseRequested, and the call click handler comes from the caller. The ORDER layout
 * depends on whether every JaldaToService bundle item is completed and whether DriverCallHelper
 * has a phone.
 */
package ru.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import app.transport.special.JaldaToService;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;

import base.BaseView;

public class JaldaToBottomView extends BaseView {
    private ConstraintLayout rootView;
    /**
     * Each of these three is a composite button whose children order_button_clickable_back,
     * order_button_image and button_text are looked up by id.
     */
    private ConstraintLayout cancelButton;
    private ConstraintLayout driverCallButton;
    private ConstraintLayout backHistoryButton;
    private Button closeButton;

    private BottomViewListener listener;

    /**
     * Null until setDisplayType is called; updateState does nothing while it is null.
     */
    private DisplayType displayType;
    /**
     * Set once the cancel or back action fires with a listener present, and never reset in this
     * class.
     */
    private boolean cancelRequested;
    /**
     * Ensures the icon padding is enlarged only once, however often updateState runs.
     */
    private boolean iconPadded;

    public JaldaToBottomView(Context context) {
        super(context);
        initLayout();
    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_special_transport_bottom_view, this, true);

        // The driver-call button gets no click handler here; it has none until
        // setCallDriverClickHandler is called.
        findViews();
        bindCancelAction();
        bindCloseButton();
        bindBackAction();
    }

    private void bindCloseButton() {
        closeButton.setText(R.string.fragment_referral_code_checked_button);
        closeButton.setOnClickListener(this::onCloseClick);
    }

    private void findViews() {
        rootView = findViewById(R.id.root_view);
        cancelButton = findViewById(R.id.order_cancel_button);
        driverCallButton = findViewById(R.id.driver_call_button);
        backHistoryButton = findViewById(R.id.back_history_button);
        closeButton = findViewById(R.id.close_attrs);
    }

    private boolean allOrdersCompleted() {
        JaldaToService service = JaldaToService.getInstance();
        List<JaldaToOrder> bundleItems = service.getCurrentBundleItems();

        // An empty bundle counts as not completed, so the cancel text is shown. Null entries are
        // skipped, so [completed, null] gives true.
        if (bundleItems.isEmpty()) {
            return false;
        }

        for (JaldaToOrder order : bundleItems) {
            if (order != null && !order.isOrderCompleted()) {
                return false;
            }
        }

        return true;
    }

    private void onCloseClick(View view) {
        if (listener != null) {
            listener.onCloseRequested();
        }
    }

    private void onCancelClick(View view) {
        if (listener != null) {
            listener.onCancelRequested();
            // The flag is set only when a listener received the request.
            cancelRequested = true;
        }
    }

    /**
     * Attaching both sides to the root's edges centres the cancel button across the full width,
     * which is used when the call button is hidden.
     */
    private void alignCancelToRoot() {
        ConstraintLayout root = rootView;

        ConstraintSet set = new ConstraintSet();
        // Cloning copies the current constraints, so only the cancel button's horizontal anchors
        // change.
        set.clone(root);

        set.connect(
                R.id.order_cancel_button,
                ConstraintSet.END,
                R.id.root_view,
                ConstraintSet.END
        );

        set.connect(
                R.id.order_cancel_button,
                ConstraintSet.START,
                R.id.root_view,
                ConstraintSet.START
        );

        set.applyTo(root);
    }

    /**
     * Attaching both sides to guideline_start centres the cancel button on that guideline, leaving
     * room for the call button.
     */
    private void alignCancelToGuideline() {
        ConstraintLayout root = rootView;

        ConstraintSet set = new ConstraintSet();
        set.clone(root);

        set.connect(
                R.id.order_cancel_button,
                ConstraintSet.END,
                R.id.guideline_start,
                ConstraintSet.END
        );

        set.connect(
                R.id.order_cancel_button,
                ConstraintSet.START,
                R.id.guideline_start,
                ConstraintSet.START
        );

        set.applyTo(root);
    }

    /**
     * Clicks go to the inner clickable child, not the container. A null root or listener makes
     * this a no-op.
     */
    private void bindButtonClick(ViewGroup root, OnClickListener listener) {
        if (root == null || listener == null) {
            return;
        }

        View clickableView = root.findViewById(R.id.order_button_clickable_back);
        if (clickableView != null) {
            clickableView.setOnClickListener(listener);
        }
    }

    /**
     * Disabling turns off the clickable child and dims the icon to 45% opacity; the text is left
     * unchanged.
     */
    private void setButtonEnabled(ViewGroup root, boolean enabled) {
        if (root == null) {
            return;
        }

        View clickableView = root.findViewById(R.id.order_button_clickable_back);
        if (clickableView != null) {
            clickableView.setEnabled(enabled);
        }

        ImageView iconView = root.findViewById(R.id.order_button_image);
        if (iconView != null) {
            iconView.setAlpha(enabled ? 1f : .45f);
        }
    }

    private void setButtonIcon(ViewGroup root, @DrawableRes int iconRes) {
        if (root == null) {
            return;
        }

        ImageView imageView = root.findViewById(R.id.order_button_image);
        if (imageView != null) {
            imageView.setImageDrawable(BitmapUtils.getDrawable(iconRes));
        }
    }

    private void bindCancelAction() {
        setCancelAction(cancelButton);
    }

    private void bindBackAction() {
        // The back-to-history button shares the cancel action, so it also calls onCancelRequested
        // and sets cancelRequested.
        setCancelAction(backHistoryButton);
    }

    private void showAttrsState() {
        closeButton.setVisibility(VISIBLE);
        // INVISIBLE, unlike GONE, keeps the hidden buttons' space in the layout.
        backHistoryButton.setVisibility(INVISIBLE);
        driverCallButton.setVisibility(INVISIBLE);
        cancelButton.setVisibility(INVISIBLE);
    }

    private void showHistoryState() {
        setButtonText(backHistoryButton, R.string.bundles_history_menu_title);
        setButtonIcon(backHistoryButton, R.drawable.ic_back_to_history);
        backHistoryButton.setVisibility(VISIBLE);
        driverCallButton.setVisibility(INVISIBLE);
        cancelButton.setVisibility(INVISIBLE);
        closeButton.setVisibility(INVISIBLE);
    }

    private void showOrderState() {
        // Shows "close" when every bundle order is completed and "cancel" otherwise.
        @StringRes int cancelTextRes = allOrdersCompleted() ? R.string.special_transport_close_bundle : R.string.special_transport_cancel_bundle;
        setCancelButtonText(cancelTextRes);
        setButtonIcon(cancelButton, R.drawable.ic_order_cancel);

        // Without this flag, each ORDER refresh would grow the padding again, for example 8 to 10
        // to 12 to 15.
        if (!iconPadded) {
            iconPadded = true;
            ImageView iconView = cancelButton.findViewById(R.id.order_button_image);
            applyIconPadding(iconView);
        }

        cancelButton.setVisibility(VISIBLE);

        // This is the same phone check the placeholder view uses, so both show the call slot in
        // the same cases.
        boolean hasNumbers = BundlesStatusActivity.DriverCallHelper.hasCompanyPhone() || BundlesStatusActivity.DriverCallHelper.hasDriverPhone();
        if (hasNumbers) {
            driverCallButton.setVisibility(VISIBLE);
            setButtonText(driverCallButton, R.string.call_and_exit_dialog_call_btn);
            setButtonIcon(driverCallButton, R.drawable.ic_phone);
            alignCancelToGuideline();
        } else {
            driverCallButton.setVisibility(INVISIBLE);
            alignCancelToRoot();
        }

        backHistoryButton.setVisibility(INVISIBLE);
        closeButton.setVisibility(INVISIBLE);
    }

    /**
     * Every side is derived from the left padding, so the result is square. For example, left 8
     * and top 4 both become 10.
     */
    private void applyIconPadding(ImageView imageView) {
        if (imageView != null) {
            imageView.setPadding(
                    (int) (imageView.getPaddingLeft() * 1.25f),
                    (int) (imageView.getPaddingLeft() * 1.25f),
                    (int) (imageView.getPaddingLeft() * 1.25f),
                    (int) (imageView.getPaddingLeft() * 1.25f)
            );
            imageView.requestLayout();
        }
    }

    private void setCancelAction(ViewGroup targetView) {
        bindButtonClick(targetView, this::onCancelClick);
    }

    @Override
    public void updateState() {
        // Any other value, including null, leaves every button as it was.
        if (displayType == DisplayType.ORDER) {
            showOrderState();
        } else if (displayType == DisplayType.HISTORY) {
            showHistoryState();
        } else if (displayType == DisplayType.ATTRS) {
            showAttrsState();
        }
    }

    public boolean isCancelRequested() {
        return cancelRequested;
    }

    public void setButtonText(ViewGroup root, @StringRes int textRes) {
        if (root == null) {
            return;
        }

        TextView textView = root.findViewById(R.id.button_text);
        if (textView != null) {
            textView.setText(textRes);
        }
    }

    public void setCallDriverClickHandler(OnClickListener listener) {
        bindButtonClick(driverCallButton, listener);
    }

    public void setCancelButtonText(@StringRes int textRes) {
        setButtonText(cancelButton, textRes);
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setDriverCallEnableState(boolean enabled) {
        setButtonEnabled(driverCallButton, enabled);
    }

    public void setListener(BottomViewListener listener) {
        this.listener = listener;
    }

    public interface BottomViewListener {
        void onCancelRequested();

        void onCloseRequested();
    }

    @Keep
    public enum DisplayType {
        ORDER, HISTORY, ATTRS
    }
}
