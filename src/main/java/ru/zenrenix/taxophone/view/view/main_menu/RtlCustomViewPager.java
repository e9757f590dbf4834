/*
 * Mirrors a CustomViewPager for right-to-left layouts: the pager and every child added while RTL
 * are flipped 180° around the Y axis. The two flips cancel out, so page content shows upright
 * while the paging order runs reversed.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ru.zenrenix.taxophone.view.view.CustomViewPager;

public class RtlCustomViewPager extends CustomViewPager {
    public RtlCustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);

        if (layoutDirection == LAYOUT_DIRECTION_RTL) {
            setRotationY(180f);
        }
    }

    @Override
    public void onViewAdded(View child) {
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            child.setRotationY(180f);
        }
        super.onViewAdded(child);
    }
}
