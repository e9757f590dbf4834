/*
 * Loading placeholder of one text line, inflated from
 * layout_order_state_single_line_view_placeholder2, whose background pulses in the placeholder
 * color from construction on.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;

import base.BaseView;

public class SingleLineViewPlaceholder2 extends BaseView {

    private TextView textView;

    public SingleLineViewPlaceholder2(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_state_single_line_view_placeholder2, this, true);

        // Lookup comes first because the pulse works on the line's background.
        findTextView();
        applyPlaceholderColor();
    }

    private void findTextView() {
        textView = findViewById(R.id.ph_line);
    }

    private void applyPlaceholderColor() {
        ViewAnimUtils.startColorPulse(
                getContext(), ViewAnimUtils.getGradientBackground(textView), R.color.placeholder_color);
    }

    /**
     * Holds no data, so the refresh hook does nothing.
     */
    @Override
    protected void updateView() {

    }
}
