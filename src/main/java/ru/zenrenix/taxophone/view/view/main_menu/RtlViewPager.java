/*
 * Does the same as RtlCustomViewPager, but on androidx ViewPager. In RTL, the pager and each child
 * added are rotated 180° around Y, so children stay readable while paging direction is mirrored.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class RtlViewPager extends ViewPager {
    public RtlViewPager(Context context, AttributeSet attrs) {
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
