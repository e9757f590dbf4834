/*
 * Shows a loading skeleton of three order buttons. It inflates a placeholder layout into itself,
 * looks up the three button containers, and starts a pulsing placeholder colour on each button's
 * image drawable and on its text background. All of this runs once from the constructor, and the
 * view holds no other state.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;

import base.BaseView;

public class BottomsPlaceholderView extends BaseView {

    private ConstraintLayout firstButtonPlaceholder;
    private ConstraintLayout secondButtonPlaceholder;
    private ConstraintLayout thirdButtonPlaceholder;

    public BottomsPlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    protected void onInflated() {

    }

    /**
     * Returns null instead of searching when the container was not found in the layout.
     */
    private ImageView findOrderButtonImage(ViewGroup group) {
        if (group != null)
            return group.findViewById(R.id.order_button_image);
        return null;
    }

    private TextView findButtonText(ViewGroup group) {
        if (group != null)
            return group.findViewById(R.id.button_text);
        return null;
    }

    private void initView() {
        // Inflation must come first, because bindViews looks up the containers among the children
        // added here.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_bottom_view_placeholder, this, true);
        bindViews();
        applyPlaceholderColors();
    }

    private void bindViews() {
        firstButtonPlaceholder = findViewById(R.id.btn0_placeholder);
        secondButtonPlaceholder = findViewById(R.id.btn1_placeholder);
        thirdButtonPlaceholder = findViewById(R.id.btn2_placeholder);
    }

    private void applyPlaceholderColors() {
        // Each button gets two pulses, one on the gradient drawable of its image and one on the
        // gradient background of its label, all with the same placeholder colour.
        ViewAnimUtils.startColorPulse(getContext(), ViewAnimUtils.getGradientDrawable(findOrderButtonImage(firstButtonPlaceholder)), R.color.placeholder_color);
        ViewAnimUtils.startColorPulse(getContext(), ViewAnimUtils.getGradientBackground(findButtonText(firstButtonPlaceholder)), R.color.placeholder_color);

        ViewAnimUtils.startColorPulse(getContext(), ViewAnimUtils.getGradientDrawable(findOrderButtonImage(secondButtonPlaceholder)), R.color.placeholder_color);
        ViewAnimUtils.startColorPulse(getContext(), ViewAnimUtils.getGradientBackground(findButtonText(secondButtonPlaceholder)), R.color.placeholder_color);

        ViewAnimUtils.startColorPulse(getContext(), ViewAnimUtils.getGradientDrawable(findOrderButtonImage(thirdButtonPlaceholder)), R.color.placeholder_color);
        ViewAnimUtils.startColorPulse(getContext(), ViewAnimUtils.getGradientBackground(findButtonText(thirdButtonPlaceholder)), R.color.placeholder_color);
    }

}
