/*
 * Gives smooth scrolls a scroller that ends with the target item's start edge on the list's start
 * edge, at the same density-scaled speed as CustomLayoutManager.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CustomLayoutManager2 extends LinearLayoutManager {

    public CustomLayoutManager2(Context context) {
        super(context);
    }

    public CustomLayoutManager2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        final RecyclerView.SmoothScroller smoothScroller = new StartSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private static class StartSmoothScroller extends LinearSmoothScroller {

        StartSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // Ignores the snap preference. boxStart 0 and viewStart 250 give -250, which moves the
            // view back to the start edge; a view already at the start gives 0.
            return boxStart - viewStart;
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // Gives 50/densityDpi milliseconds per pixel, which is 0.15625 at 320 dpi.
            return 50f / displayMetrics.densityDpi;
        }
    }
}
