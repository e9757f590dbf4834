/*
 * Loading placeholder for a two-line text block: both lines pulse in the placeholder color from
 * construction on, and callers choose whether one or two lines show, or hide both.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;

import base.BaseView;

public class MultiLineViewPlaceholder extends BaseView {

    private TextView firstLine;
    private TextView secondLine;

    public MultiLineViewPlaceholder(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_state_double_line_view_placeholder2, this, true);

        // Lines must be found before the pulse starts, since the pulse works on each line's
        // background.
        findLines();
        applyPlaceholderColor();
    }

    private void findLines() {
        firstLine = findViewById(R.id.ph_line_0);
        secondLine = findViewById(R.id.ph_line_1);
    }

    private void applyPlaceholderColor() {
        ViewAnimUtils.startColorPulse(
                getContext(), ViewAnimUtils.getGradientBackground(firstLine), R.color.placeholder_color);
        ViewAnimUtils.startColorPulse(
                getContext(), ViewAnimUtils.getGradientBackground(secondLine), R.color.placeholder_color);
    }

    public void hideLines() {
        firstLine.setVisibility(View.GONE);
        secondLine.setVisibility(View.GONE);
    }

    /**
     * The second line is always made visible; the flag only controls the first, so false shows one
     * line and true shows two.
     */
    public void setDoubleLineMode(boolean doubleLineMode) {
        if (doubleLineMode) firstLine.setVisibility(View.VISIBLE);
        else firstLine.setVisibility(View.GONE);
        secondLine.setVisibility(View.VISIBLE);
    }

    /**
     * Holds no data, so the refresh hook does nothing.
     */
    @Override
    protected void updateView() {

    }
}
