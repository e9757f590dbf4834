/*
 * Two-line skeleton for an order-state row: after inflating its layout it finds both placeholder
 * lines and starts a pulsing placeholder colour on each background. findViews must run before
 * applyPlaceholderColors, because the latter uses the fields it sets. Nothing changes afterwards,
 * since refreshContent is empty.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;

import base.BaseView;

public class DoubleLineViewPlaceholder extends BaseView {
    private TextView line0;
    private TextView line1;

    public DoubleLineViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView(){
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_state_double_line_view_placeholder, this, true);

        findViews();
        applyPlaceholderColors();
    }

    private void findViews(){
        line0 = findViewById(R.id.ph_line_0);
        line1 = findViewById(R.id.ph_line_1);
    }

    /**
     * Both lines pulse with the same placeholder colour resource.
     */
    private void applyPlaceholderColors(){
        ViewAnimUtils.startColorPulse(getContext(), ViewAnimUtils.getGradientBackground(line0), R.color.placeholder_color);
        ViewAnimUtils.startColorPulse(getContext(), ViewAnimUtils.getGradientBackground(line1), R.color.placeholder_color);
    }

    @Override
    protected void refreshContent() {

    }
}
