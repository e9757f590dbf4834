/*
 * Loading skeleton that matches JaldaToBottomView, with the same cancel, call and back-to-history
 * slots shown as colour-pulsing shapes. The constructor starts the pulses for the order layout,
 * and setDisplayType starts the history pulses on a switch into HISTORY. updateState shows the
 * slots for ORDER or HISTORY using GONE. ATTRS or a null type leaves the visibility unchanged.
 */
package ru.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;

import base.BaseView;

public class JaldaToPlaceholderView extends BaseView {
    private ConstraintLayout cancelPlaceholder;
    private ConstraintLayout driverCallPlaceholder;
    private ConstraintLayout backHistoryPlaceholder;

    private JaldaToBottomView.DisplayType displayType;

    public JaldaToPlaceholderView(Context context) {
        super(context);
        initLayout();
    }

    /**
     * Returns null when the slot itself is missing.
     */
    private ImageView findImageView(ViewGroup view) {
        if (view != null) {
            return view.findViewById(R.id.order_button_image);
        }
        return null;
    }

    private TextView findTextView(ViewGroup view) {
        if (view != null) {
            return view.findViewById(R.id.button_text);
        }

        return null;
    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_sp_transport_bottom_view_placeholder, this, true);

        findViews();
        // Called from the constructor, when displayType is still null, so this always takes the
        // order branch; setDisplayType starts the history animation when the type becomes HISTORY.
        animatePlaceholders();
    }

    private void findViews() {
        cancelPlaceholder = findViewById(R.id.order_cancel_button_placeholder);
        driverCallPlaceholder = findViewById(R.id.driver_call_button_placeholder);
        backHistoryPlaceholder = findViewById(R.id.back_history_button_placeholder);
    }

    /**
     * In each slot both the icon's gradient drawable and the text's gradient background pulse
     * towards placeholder_color.
     */
    private void animatePlaceholders() {
        if (displayType == JaldaToBottomView.DisplayType.HISTORY) {
            ViewAnimUtils.startColorPulse(
                    getContext(),
                    ViewAnimUtils.getGradientDrawable(findImageView(backHistoryPlaceholder)),
                    R.color.placeholder_color
            );

            ViewAnimUtils.startColorPulse(
                    getContext(),
                    ViewAnimUtils.getGradientBackground(findTextView(backHistoryPlaceholder)),
                    R.color.placeholder_color
            );
        } else {
            // Mirrors JaldaToBottomView: the call placeholder animates only when a phone
            // is available.
            if (BundlesStatusActivity.DriverCallHelper.hasCompanyPhone() || BundlesStatusActivity.DriverCallHelper.hasDriverPhone()) {
                ViewAnimUtils.startColorPulse(
                        getContext(),
                        ViewAnimUtils.getGradientDrawable(findImageView(driverCallPlaceholder)),
                        R.color.placeholder_color
                );
                ViewAnimUtils.startColorPulse(
                        getContext(),
                        ViewAnimUtils.getGradientBackground(findTextView(driverCallPlaceholder)),
                        R.color.placeholder_color
                );
            }

            ViewAnimUtils.startColorPulse(
                    getContext(),
                    ViewAnimUtils.getGradientDrawable(findImageView(cancelPlaceholder)),
                    R.color.placeholder_color
            );

            ViewAnimUtils.startColorPulse(
                    getContext(),
                    ViewAnimUtils.getGradientBackground(findTextView(cancelPlaceholder)),
                    R.color.placeholder_color
            );
        }
    }

    private void showHistoryPlaceholder() {
        backHistoryPlaceholder.setVisibility(VISIBLE);
        // GONE, unlike INVISIBLE in the bottom view, frees the space of the hidden slots.
        driverCallPlaceholder.setVisibility(GONE);
        cancelPlaceholder.setVisibility(GONE);
    }

    private void showOrderPlaceholder() {
        cancelPlaceholder.setVisibility(VISIBLE);
        // This matches JaldaToBottomView's phone check, so the call placeholder appears exactly
        // when the real call button will.
        boolean hasNumbers = BundlesStatusActivity.DriverCallHelper.hasCompanyPhone() || BundlesStatusActivity.DriverCallHelper.hasDriverPhone();
        if (hasNumbers) {
            driverCallPlaceholder.setVisibility(VISIBLE);
        } else {
            driverCallPlaceholder.setVisibility(GONE);
        }

        backHistoryPlaceholder.setVisibility(GONE);
    }

    @Override
    protected void updateState() {
        // ATTRS has no placeholder layout, so the slots keep their previous visibility.
        if (displayType == JaldaToBottomView.DisplayType.ORDER) {
            showOrderPlaceholder();
        } else if (displayType == JaldaToBottomView.DisplayType.HISTORY) {
            showHistoryPlaceholder();
        }
    }

    public void setDisplayType(JaldaToBottomView.DisplayType displayType) {
        // Only a change into HISTORY starts the pulse. For example, null to HISTORY starts it,
        // HISTORY to HISTORY does not, and ORDER to HISTORY starts it again. Visibility is updated
        // only when updateState runs.
        boolean startHistory = displayType == JaldaToBottomView.DisplayType.HISTORY
                && this.displayType != JaldaToBottomView.DisplayType.HISTORY;
        this.displayType = displayType;
        if (startHistory) {
            animatePlaceholders();
        }
    }
}
