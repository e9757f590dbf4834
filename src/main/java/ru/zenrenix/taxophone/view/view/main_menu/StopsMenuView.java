/*
 * Shows the stop lists of all routes in RouteManager as ViewPager pages, one per route, with an
 * optional TabLayout as page indicator. The page being shown is tracked in currentPosition.
 * resetContent reloads the routes and jumps to the page of currentRoute. commitCurrentRoute writes
 * the route on the current page back to RouteManager as selected and clears the selected stop. The
 * tab strip and the stop-list callback are supplied from outside; tabs are only linked if the
 * strip is set before routes are loaded.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import routes.RouteManager;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;
import ru.zenrenix.taxophone.view.adapters.StopListPagerAdapter;
import ru.zenrenix.taxophone.view.fragments.StopListFragment;

import base.BaseView;

// Класс для отображения списка остановок маршрутов
public class StopsMenuView extends BaseView {
    private ViewPager pager;
    private StopListPagerAdapter pagerAdapter;
    private Vibrator vibrator;
    private TabLayout tabLayout;
    private StopListFragment.StopListCallback stopListener;

    /**
     * Index of the page shown. It is updated on page selection and when resetContent jumps to
     * currentRoute, and read by commitCurrentRoute.
     */
    private int currentPosition;
    /**
     * Route whose page resetContent should show, matched by id rather than by reference.
     */
    private Route currentRoute;

    public StopsMenuView(Context context) {
        super(context);
        initLayout();
    }

    private void initLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_menu_stops_view, this, true);
        pager = findViewById(R.id.pager);
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        createAdapter();
        addPageListener();

        // With clipping to padding off, neighbouring pages can draw in the pager's padding; the
        // page margin sets the gap between pages.
        pager.setClipToPadding(false);
        int paddingMargin = (int) getContext().getResources().getDimension(R.dimen.crew_groups_page_margin);
        pager.setPageMargin(paddingMargin);

        registerScrollableView(pager);
    }

    private void createAdapter() {
        // The pager adapter needs a fragment manager, so it is created only when the context is an
        // AppCompatActivity; otherwise pagerAdapter stays null.
        if (getContext() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getContext();
            pagerAdapter = new StopListPagerAdapter(activity.getSupportFragmentManager());
        }
    }

    private void updateRoutes() {
        List<Route> routes = RouteManager.getInstance().getRoutes();

        // A missing list is treated as no routes.
        if (routes == null) {
            routes = new ArrayList<>();
        }

        pagerAdapter.setRoutes(routes);
        pagerAdapter.notifyDataSetChanged();
        if (tabLayout != null) {
            // Tabs are tied to the pager only when there is at least one route and route selection
            // is enabled in RouteManager.
            if (routes.size() > 0 && RouteManager.getInstance().isRouteSelectionEnabled()) {
                tabLayout.setupWithViewPager(pager, true);
            }
        }
        pagerAdapter.notifyDataSetChanged();

        styleTabs();
    }

    @Override
    protected void resetContent() {
        updateRoutes();

        if (currentRoute == null) {
            return;
        }

        final List<Route> routes = RouteManager.getInstance().getRoutes();

        if (routes == null) {
            return;
        }

        final int size = routes.size();
        // Pages follow the RouteManager list order, so the index of the route with currentRoute's
        // id is its page.
        for (int i = 0; i < size; ++i) {
            final Route route = routes.get(i);
            if ((route == null) || (route.getId() != currentRoute.getId())) {
                continue;
            }

            currentPosition = i;
            pager.setCurrentItem(i);
            break;
        }
    }

    protected void addPageListener() {
        final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
            }
        };

        pager.addOnPageChangeListener(pageChangeListener);
        pager.setAdapter(pagerAdapter);
    }

    public boolean onBackPressed() {
        if (stopListener != null) {
            // Tells the callback not to load route transport; the back press is always reported as
            // handled.
            stopListener.setNeedToLoadRouteTransport(false);
        }

        return true;
    }

    public void commitCurrentRoute() {
        final List<Route> routes = RouteManager.getInstance().getRoutes();
        // An index outside the current route list, or a null route at that index, leaves the
        // selection unchanged.
        if ((routes == null) || (currentPosition < 0) || (currentPosition >= routes.size())) {
            return;
        }

        final Route route = routes.get(currentPosition);
        if (route == null) {
            return;
        }

        RouteManager.getInstance().setSelectedRoute(route);
        // The selected stop is cleared along with the route change.
        RouteManager.getInstance().clearStop();
    }

    protected void styleTabs() {
        if (tabLayout == null) {
            return;
        }

        // The TabLayout's first child is taken as the container of tab views. Every tab but the
        // last gets a 12 px end margin and is disabled, so it ignores taps; the last tab is left
        // unchanged.
        ViewGroup viewGroup = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0; i < viewGroup.getChildCount() - 1; i++) {
            View v = viewGroup.getChildAt(i);
            ViewGroup.MarginLayoutParams layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
            layoutParams.setMarginEnd(12);
            v.setLayoutParams(layoutParams);
            v.setEnabled(false);
        }

        tabLayout.requestLayout();
    }

    public void setCurrentRoute(Route route) {
        currentRoute = route;
    }

    public void setIndicator(TabLayout indicator) {
        this.tabLayout = indicator;
    }

    public void setListener(StopListFragment.StopListCallback listener) {
        this.stopListener = listener;
        // The callback is passed on only if the adapter already exists; otherwise it is just
        // stored here.
        if (pagerAdapter != null) {
            pagerAdapter.setListener(listener);
        }
    }
}
