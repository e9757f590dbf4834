/*
 * Static placeholder for the crews list: it inflates its layout into itself once on construction
 * and never updates afterwards, since refreshContent is empty.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;

import base.BaseView;

public class CrewsListPlaceholder extends BaseView {

    public CrewsListPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView(){
        LayoutInflater.from(getContext()).inflate(R.layout.layout_crew_list_placeholder, this, true);
    }

    @Override
    protected void refreshContent() {

    }
}
