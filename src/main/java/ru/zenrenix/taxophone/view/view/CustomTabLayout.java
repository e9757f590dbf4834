/*
 * Two-tab switcher built from a layout with two text views. The selected tab gets the rounded
 * selected background and the other tab gets the unselected start or end shape. A tap selects its
 * tab at once, updates both backgrounds and notifies the listener with index 0 or 1. Titles and an
 * index set in code are only stored by their setters; they appear at the next updateView, which
 * does not notify the listener.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;

import base.BaseView;

public class CustomTabLayout extends BaseView {

    public interface OnTabSelectedListener {

        public void onTabSelected(int tabIndex);
    }

    private TextView firstTabView;
    private TextView secondTabView;

    private int selectedIndex;

    private String firstTitle;
    private String secondTitle;

    private OnTabSelectedListener listener;

    public CustomTabLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    private void setupTabClicks() {
        firstTabView.setOnClickListener(this::selectFirstTab);
        secondTabView.setOnClickListener(this::selectSecondTab);
    }

    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_custom_tab, this, true);
        findTabViews();
        setupTabClicks();
    }

    private void findTabViews() {
        firstTabView = findViewById(R.id.tab_title_0);
        secondTabView = findViewById(R.id.tab_title_1);
    }

    /**
     * The index is set before the listener runs, so getSelectedTabIndex inside the callback
     * already returns 0; tapping the tab that is already selected still notifies.
     */
    private void selectFirstTab(View v) {
        selectedIndex = 0;
        firstTabView.setBackgroundResource(R.drawable.custom_rounded_tab_background_selected);
        secondTabView.setBackgroundResource(R.drawable.custom_rounded_tab_background_unselected_end);
        if (listener != null) {
            listener.onTabSelected(selectedIndex);
        }
    }

    private void selectSecondTab(View v) {
        selectedIndex = 1;
        secondTabView.setBackgroundResource(R.drawable.custom_rounded_tab_background_selected);
        firstTabView.setBackgroundResource(R.drawable.custom_rounded_tab_background_unselected_start);
        if (listener != null) {
            listener.onTabSelected(selectedIndex);
        }
    }

    @Override
    public void updateView() {
        firstTabView.setText(firstTitle);
        secondTabView.setText(secondTitle);

        // Indices other than 0 and 1 leave both backgrounds as they were, while the titles are
        // still applied.
        switch (selectedIndex) {
            case 0:
                firstTabView.setBackgroundResource(R.drawable.custom_rounded_tab_background_selected);
                secondTabView.setBackgroundResource(R.drawable.custom_rounded_tab_background_unselected_end);
                break;
            case 1:
                secondTabView.setBackgroundResource(R.drawable.custom_rounded_tab_background_selected);
                firstTabView.setBackgroundResource(R.drawable.custom_rounded_tab_background_unselected_start);
                break;
        }
    }

    public int getSelectedTabIndex() {
        return selectedIndex;
    }

    public void setListener (OnTabSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * There is no range check, redraw or listener call; updateView applies the new index.
     */
    public void setSelectedTabIndex (int tabIndex) {
        this.selectedIndex = tabIndex;
    }

    /**
     * Only the first two entries are used; null or a one-element array is ignored and the earlier
     * titles stay.
     */
    public void setTabTitles (String[] titles) {
        if (titles != null && titles.length > 1) {
            firstTitle = titles[0];
            secondTitle = titles[1];
        }
    }
}
