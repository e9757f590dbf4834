/*
 * Shows a fixed number of pages of crew lists. Each page is a CrewListFragment whose kind comes
 * from getFragmentType and whose title is titles[position], so titles needs at least count
 * entries. Fragments are kept in a HashMap by position. That map is filled both when getItem
 * creates a fragment and when instantiateItem gets one back from the base class, and each kept
 * fragment gets the same listener. The refresh, update and item height methods walk that map.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.Collection;
import java.util.HashMap;

import app.crews.CrewsManager;
import ru.zenrenix.taxophone.view.fragments.CrewListFragment;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewPagerView;

public class CrewPagerAdapter extends FragmentStatePagerAdapter {

    private final int count;
    private final HashMap fragments = new HashMap<>();
    private final CrewListFragment.CrewListCallback listener;
    private final String[] titles;

    public CrewPagerAdapter(FragmentManager fm, String[] titles, CrewListFragment.CrewListCallback listener,
            int count) {
        // Only the page on screen is resumed; the other pages stay at most started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.count = count;
        this.listener = listener;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    /**
     * Returns the kept fragment for the position, or makes a new one and keeps it.
     */
    @Override
    public Fragment getItem(int position) {
        CrewListFragment fragment = (CrewListFragment) fragments.get(position);
        if (fragment == null) {
            fragment = CrewListFragment.newInstance(getFragmentType(position), listener);
            fragments.put(position, fragment);
        }
        return fragment;
    }

    /**
     * A page the system recreated is handed back here without getItem, so it gets the listener and
     * its place in the map as a new one does.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        CrewListFragment fragment = (CrewListFragment) super.instantiateItem(container, position);
        fragment.setListener(listener);
        fragments.put(position, fragment);
        return fragment;
    }

    /**
     * Page 0 and any page past 2 are NEAREST, and page 2 is FAVORITE. Page 1 is FEATURED whenever
     * featured crews are available, else FAVORITE when favorites are, else NEAREST. For example,
     * featured off and favorites on give FAVORITE.
     */
    public SelectCrewPagerView.FragmentType getFragmentType(int position) {
        SelectCrewPagerView.FragmentType type = SelectCrewPagerView.FragmentType.NEAREST;
        boolean featuredEnabled = CrewsManager.getInstance().isAvailable();
        boolean favoritesEnabled = CrewsManager.getInstance().isFavoritesAvailable();

        switch (position) {
            case 0:
                type = SelectCrewPagerView.FragmentType.NEAREST;
                break;

            case 1:
                if (featuredEnabled && favoritesEnabled) {
                    type = SelectCrewPagerView.FragmentType.FEATURED;
                } else if (featuredEnabled && !favoritesEnabled) {
                    type = SelectCrewPagerView.FragmentType.FEATURED;
                } else if (!featuredEnabled && favoritesEnabled) {
                    type = SelectCrewPagerView.FragmentType.FAVORITE;
                } else if (!featuredEnabled && !favoritesEnabled) {
                    type = SelectCrewPagerView.FragmentType.NEAREST;
                }
                break;

            case 2:
                type = SelectCrewPagerView.FragmentType.FAVORITE;
                break;
        }

        return type;
    }

    /**
     * Returns the item height of the first cached fragment with a non-zero height, in HashMap order
     * rather than page order, or 0 if there is none.
     */
    public int getFirstFragmentItemHeight() {
        if (!fragments.isEmpty()) {
            Collection values = fragments.values();
            if (!values.isEmpty()) {
                for (Object value : values) {
                    Fragment fragment = (Fragment) value;
                    if (fragment != null) {
                        CrewListFragment crewListFragment = (CrewListFragment) fragment;
                        if (crewListFragment.getItemHeight() != 0) {
                            return crewListFragment.getItemHeight();
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Calls refreshAdapter on every kept fragment, in map order.
     */
    public void refreshFragments() {
        if (!fragments.isEmpty()) {
            Collection values = fragments.values();
            if (!values.isEmpty()) {
                for (Object value : values) {
                    Fragment fragment = (Fragment) value;
                    if (fragment != null) {
                        ((CrewListFragment) fragment).refreshAdapter();
                    }
                }
            }
        }
    }

    /**
     * Calls reload on every kept fragment, in map order.
     */
    public void updateFragments() {
        if (!fragments.isEmpty()) {
            Collection values = fragments.values();
            if (!values.isEmpty()) {
                for (Object value : values) {
                    Fragment fragment = (Fragment) value;
                    if (fragment != null) {
                        ((CrewListFragment) fragment).reload();
                    }
                }
            }
        }
    }
}
