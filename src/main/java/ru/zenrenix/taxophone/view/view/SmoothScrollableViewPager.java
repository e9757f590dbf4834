/*
 * A ViewPager whose page changes always take 400 ms on a decelerating curve, and whose swiping can
 * be switched off. The constructor puts a FixedSpeedScroller in place of the pager's own scroller,
 * and setScrollable(false) makes both touch handlers refuse every event.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

import app.logging.Logger2;

import ru.zenrenix.taxophone.view.view.main_menu.RtlViewPager;

public class SmoothScrollableViewPager extends RtlViewPager {

    public static class FixedSpeedScroller extends Scroller {

        FixedSpeedScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignores the requested duration, so every scroll started through this scroller lasts
            // 400 ms.
            super.startScroll(startX, startY, dx, dy, 400);
        }
    }

    private boolean scrollable = true;

    public boolean isScrollable() {
        return scrollable;
    }

    public SmoothScrollableViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        replaceScroller();
    }

    private void replaceScroller() {
        try {
            // Replaces the scroller held in ViewPager's field mScroller through reflection. If
            // that field is absent, the exception is printed and the default scroller stays.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scrollerField.set(this, new FixedSpeedScroller(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Any IllegalArgumentException from the pager's intercept handling is logged, and the
        // event is then not intercepted.
        try {
            return scrollable && super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Logger2.getInstance().logException(e);
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollable && super.onTouchEvent(ev);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

}
