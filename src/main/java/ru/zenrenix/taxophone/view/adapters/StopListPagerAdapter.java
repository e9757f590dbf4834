/*
 * Pages through routes, one StopListFragment per route, and reuses a fragment already made for a
 * route with the same id. getItem looks in the fragments list first; otherwise it creates a
 * fragment with the current listener and adds it to the list. setListener must therefore be called
 * before pages are created for those fragments to receive it.
 */
package ru.zenrenix.taxophone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.routes_provider.models.Route;
import ru.zenrenix.taxophone.view.fragments.StopListFragment;

public class StopListPagerAdapter extends FragmentStatePagerAdapter {
    private List<Route> routes;
    private final List<StopListFragment> fragments = new ArrayList<>();
    private StopListFragment.StopListCallback listener;

    public StopListPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    private StopListFragment findFragment(Route route) {
        if (route == null)
            return null;

        for (StopListFragment fr : fragments
        ) {
            // Fragments match on route id only, so a different Route object that carries an
            // existing id gets the fragment made earlier.
            boolean routeMatching = fr != null
                    && fr.getRoute() != null
                    && fr.getRoute().getId() == route.getId();

            if (routeMatching)
                return fr;
        }
        return null;
    }

    @Override
    public int getCount() {
        return routes != null ? routes.size() : 0;
    }

    @Override
    public Fragment getItem(int i) {
        Route route = routes.get(i);
        Fragment fragment = findFragment(route);
        if (fragment != null)
            return fragment;

        fragment = StopListFragment.newInstance(route, listener);
        // The list only grows: fragments are never removed here, even after setRoutes.
        fragments.add((StopListFragment) fragment);
        return fragment;
    }

    public void setListener(StopListFragment.StopListCallback listener) {
        this.listener = listener;
    }

    public void setRoutes(List<Route> routes) {
        // Null becomes an empty list, so getCount reports no pages.
        if (routes == null)
            routes = new ArrayList<>();

        this.routes = routes;
    }
}
