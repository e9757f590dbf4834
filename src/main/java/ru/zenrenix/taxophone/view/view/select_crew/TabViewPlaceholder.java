/*
 * Loading placeholder for a row of three tabs; each tab's background pulses in the placeholder
 * color from construction on, and the view holds no data, so refreshing does nothing.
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

public class TabViewPlaceholder extends BaseView {

    private TextView tab0;
    private TextView tab1;
    private TextView tab2;

    public TabViewPlaceholder(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_tab_view_placeholder, this, true);

        // Tabs must be found first, since each pulse works on that tab's background.
        findTabs();
        applyPlaceholderColor();
    }

    private void findTabs() {
        tab0 = findViewById(R.id.tab00);
        tab1 = findViewById(R.id.tab01);
        tab2 = findViewById(R.id.tab02);
    }

    /**
     * Each tab gets its own pulse call, one after another, with the same color.
     */
    private void applyPlaceholderColor() {
        ViewAnimUtils.startColorPulse(
                getContext(), ViewAnimUtils.getGradientBackground(tab0), R.color.placeholder_color);
        ViewAnimUtils.startColorPulse(
                getContext(), ViewAnimUtils.getGradientBackground(tab1), R.color.placeholder_color);
        ViewAnimUtils.startColorPulse(
                getContext(), ViewAnimUtils.getGradientBackground(tab2), R.color.placeholder_color);
    }

    @Override
    protected void updateView() {

    }
}
