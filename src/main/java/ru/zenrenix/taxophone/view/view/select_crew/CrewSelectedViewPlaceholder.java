/*
 * Static placeholder for the crew-selected order state: it inflates its layout into itself on
 * construction and never changes afterwards, since refreshContent is empty.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;

import base.BaseView;

public class CrewSelectedViewPlaceholder extends BaseView {

    public CrewSelectedViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView(){
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_state_crew_selected_view_placeholder, this, true);
    }

    @Override
    protected void refreshContent() {

    }
}
