/*
 * Static placeholder for the crews pager: it inflates its layout into itself once on construction
 * and never updates afterwards, since refreshContent is empty.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;

import base.BaseView;

public class CrewsPagerPlaceholder extends BaseView {

    public CrewsPagerPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView(){
        LayoutInflater.from(getContext()).inflate(R.layout.layout_crew_pager_placeholder, this, true);
    }

    @Override
    protected void refreshContent() {

    }
}
