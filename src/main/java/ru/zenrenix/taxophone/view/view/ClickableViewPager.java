/*
 * ViewPager subclass that reports single taps to a listener while swipes still page. Every touch
 * event goes through an OnTouchListener to a GestureDetector, which calls onViewPagerClick only
 * for a confirmed single tap.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ClickableViewPager extends CustomViewPager {

    public static interface OnViewPagerClickListener {

        public void onViewPagerClick(ViewPager viewPager);
    }

    private OnViewPagerClickListener listener;

    private class SingleTapListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * A confirmed tap excludes the first tap of a double tap; it returns true whether or not a
         * listener is set.
         */
        @Override
        public boolean onSingleTapConfirmed (MotionEvent e) {
            if (listener != null) {
                listener.onViewPagerClick(ClickableViewPager.this);
            }
            return true;
        }
    }

    public ClickableViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setupTouchListener();
    }

    private void setupTouchListener() {
        GestureDetector detector = new GestureDetector(getContext(), new SingleTapListener());

        // Returning false passes each event on to the pager, so the detector only observes; any
        // later setOnTouchListener call would replace this detector.
        setOnTouchListener((v, e) -> {
            detector.onTouchEvent(e);
            return false;
        });
    }

    public void setOnViewPagerClickListener(OnViewPagerClickListener listener) {
        this.listener = listener;
    }
}
