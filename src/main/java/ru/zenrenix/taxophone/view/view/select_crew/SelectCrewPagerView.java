/*
 * Hosts a tab bar over a ViewPager of crew list pages and relays their events to one
 * PageEventListener. The page count and titles come from CrewsManager flags when the view is
 * built: a nearest page always, a most-rated page when crews are available and a favourites page
 * when favourites are enabled. The hosting context must be an AppCompatActivity, whose fragment
 * manager backs the adapter. List events from CrewListFragment and page selections from the
 * ViewPager become listener calls; with no listener set they are dropped.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.crews.CrewsManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.adapters.CrewPagerAdapter;
import ru.zenrenix.taxophone.view.fragments.CrewListFragment;

import base.BaseView;

public class SelectCrewPagerView extends BaseView implements CrewListFragment.CrewListCallback, ViewPager.OnPageChangeListener {

    private TabLayout tabLayout;
    private ViewPager pager;
    private PageEventListener listener;
    private CrewPagerAdapter adapter;

    public SelectCrewPagerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    private void disableLongClicks() {
        for (View view : tabLayout.getTouchables()) {
            // Returning true marks each long press on a tab as handled, so it goes no further.
            view.setOnLongClickListener(view1 -> consumeLongClick(view1));
        }
    }

    private static boolean consumeLongClick(View view) {
        return true;
    }

    private void initView() {
        // Order matters: views are looked up before the adapter uses them, and the tab views that
        // long-click handling and ripple tinting touch exist only after setupAdapter links the
        // tabs to the pager.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_pager_view, this, true);
        findViews();
        setupAdapter();
        disableLongClicks();
        tintRippleIndicators();

        // SDK_INT above 30 means API level 31 or newer, where overscroll effects stay on; older
        // levels turn them off.
        if (Build.VERSION.SDK_INT > 30) {
            pager.setOverScrollMode(ViewPager.OVER_SCROLL_ALWAYS);
        } else {
            pager.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);
        }
    }

    private void setupAdapter() {
        // Titles and adapter share this count, so there is one title per page.
        int tabCount = getTotalPagerPagesCount();
        String[] tabTitles = buildTabTitles(tabCount);

        FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        adapter = new CrewPagerAdapter(fm, tabTitles, this, tabCount);
        pager.setAdapter(adapter);

        // Give the TabLayout the ViewPager
        tabLayout.setupWithViewPager(pager);
        pager.addOnPageChangeListener(this);
    }

    @NonNull
    private String[] buildTabTitles(int tabCount) {
        // Each tab constant must be a valid index for tabCount, or the write throws. With both
        // flags false the count is 1 and only the TAB_NEAREST slot is filled.
        String[] tabTitles = new String[tabCount];

        tabTitles[OrderContentView.TAB_NEAREST] = getContext().getString(R.string.select_crew_view_tab_nearest);

        if (CrewsManager.getInstance().isAvailable()) {
            tabTitles[OrderContentView.TAB_MOST_RATED] = getContext().getString(R.string.select_crew_view_tab_most_rated);
        }

        if (CrewsManager.getInstance().isFavoritesEnabled()) {
            // With favourites on but crews unavailable there is no most-rated page, so the
            // favourites title takes the TAB_MOST_RATED slot instead; the count is then 2.
            if (CrewsManager.getInstance().isAvailable()) {
                tabTitles[OrderContentView.TAB_FAVOURITE] = getContext().getString(R.string.select_crew_view_tab_favorite);
            } else {
                tabTitles[OrderContentView.TAB_MOST_RATED] = getContext().getString(R.string.select_crew_view_tab_favorite);
            }
        }

        return tabTitles;
    }

    private void findViews() {
        tabLayout = findViewById(R.id.tabs);
        pager = findViewById(R.id.pager);
    }

    private void tintRippleIndicators() {
        // Counts the tabs that setupWithViewPager created, so this must run after it.
        int tabCount = tabLayout.getTabCount();
        int secondColor = ContextCompat.getColor(getContext(), R.color.st_transport_indicator_dots_color);

        for (int i = 0; i < tabCount; i++) {
            // Get the View within the TabLayout
            View view = tabLayout.getChildAt(0);

            // The TabLayout's first child is the strip holding one view per tab; its child i is
            // tab i.
            if (view instanceof ViewGroup) {
                // Get the tab view within the TabLayout
                View tabView = ((ViewGroup) view).getChildAt(i);

                // If this tabView is not null, continue
                if (tabView != null) {
                    Drawable tabDrawable = tabView.getBackground();
                    // If the background is a RippleDrawable, cast it and change colours
                    if (tabDrawable instanceof RippleDrawable) {
                        ((RippleDrawable) tabDrawable).setColor(ColorStateList.valueOf(secondColor));
                    }
                }
            }
        }
    }

    @Override
    protected void updateView() {
        // Refreshes the pages through the adapter; the null check skips the call when no adapter
        // exists.
        refreshAdapter();
    }

    private void refreshAdapter() {
        if (adapter != null) {
            adapter.updateFragments();
        }
    }

    private int getTotalPagerPagesCount() {
        // Starts at 1 for the nearest page; e.g. both flags true gives 3.
        int count = 1;
        if (CrewsManager.getInstance().isAvailable()) count++;
        if (CrewsManager.getInstance().isFavoritesEnabled()) count++;
        return count;
    }

    /**
     * Loading start and finish toggle the listener's active flag: false while a list loads, true
     * once it is done.
     */
    @Override
    public void onLoadingFinished() {
        if (listener != null) {
            listener.onListActiveChanged(true);
        }
    }

    /**
     * A crew picked in any page reaches the listener as onListAction.
     */
    @Override
    public void onCrewSelected() {
        if (listener != null) {
            listener.onListAction();
        }
    }

    @Override
    public void onScrollPositionChanged(boolean isTop, boolean isEmpty) {
        if (listener != null) {
            listener.onListStateChanged(isTop, isEmpty);
        }
    }

    @Override
    public void onLoadingStarted() {
        if (listener != null) {
            listener.onListActiveChanged(false);
        }
    }

    public void notifyPagesChanged() {
        adapter.refreshFragments();
    }

    /**
     * Asks the adapter's first page for the height of one list item.
     */
    public int getItemHeight() {
        return adapter.getFirstFragmentItemHeight();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Not Implemented.
    }

    @Override
    public void onPageSelected(int position) {
        PageEventListener listener;// Changing the page
        // The adapter maps the position to a page kind; a null kind or no listener ends here.
        FragmentType ft = adapter.getFragmentType(position);
        if (ft == null || this.listener == null) {
            return;
        }

        Integer orderType;
        // Maps the page kind to a tab constant: FEATURED to TAB_MOST_RATED, FAVORITE to
        // TAB_FAVOURITE, and NEAREST or anything else to TAB_NEAREST.
        switch (ft) {
            case FEATURED:
                listener = this.listener;
                orderType = OrderContentView.TAB_MOST_RATED;
                break;
            case FAVORITE:
                listener = this.listener;
                orderType = OrderContentView.TAB_FAVOURITE;
                break;
            case NEAREST:
            default:
                listener = this.listener;
                orderType = OrderContentView.TAB_NEAREST;
                break;
        }
        listener.onTabSelected(orderType);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Not Implemented.
    }

    @Keep
    public enum FragmentType {
        NEAREST,
        FEATURED,
        FAVORITE,
    }

    public interface PageEventListener {
        void onTabSelected(@Nullable Integer orderType);

        void onListStateChanged(boolean isTop, boolean isEmpty);

        void onListAction();

        /**
         * Receives false when a page starts loading and true when it finishes.
         */
        void onListActiveChanged(boolean isItTab);
    }

    public void setListener(PageEventListener listener) {
        this.listener = listener;
    }
}
