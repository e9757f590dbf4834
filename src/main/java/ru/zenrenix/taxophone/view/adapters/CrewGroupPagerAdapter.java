/*
 * Supplies one detail fragment per crew type to a fragment pager. A fragment already created for a
 * crew type with the same id is reused instead of creating a new one. Every fragment created here
 * is kept in an internal list and gets the current scroll listener at creation, so
 * setFragmentListener must come before pages are created for the listener to reach them.
 * setCrewTypes does not call notifyDataSetChanged itself.
 */
package ru.zenrenix.taxophone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.fragments.CrewGroupDetailInfoFragment;

import widgets.BaseCrewTypesPager;

public class CrewGroupPagerAdapter extends FragmentStatePagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private List<CrewType> crewTypes;
    private BaseCrewTypesPager.CrewGroupListener fragmentListener;

    public CrewGroupPagerAdapter(FragmentManager fm) {
        super(fm, 1);
    }

    /**
     * A linear search by crew type id through the fragments created in getItem. Null entries and
     * fragments without a crew type are skipped, and a null crew type finds nothing.
     */
    private CrewGroupDetailInfoFragment findFragment(CrewType crewType) {
        if (crewType == null) {
            return null;
        }

        for (Fragment fragment :  fragments) {
            if (fragment == null) {
                continue;
            }

            CrewGroupDetailInfoFragment castedFragment = (CrewGroupDetailInfoFragment) fragment;
            CrewType fragmentType = castedFragment.getCrewType();

            if (fragmentType == null) {
                continue;
            }

            if (fragmentType.getCrewTypeId().equals(crewType.getCrewTypeId())) {
                return castedFragment;
            }
        }

        return null;
    }

    @Override
    public int getCount() {
        if (crewTypes != null) {
            return crewTypes.size();
        }

        return 0;
    }

    /**
     * Created fragments are appended to the list and never removed here. A crew type whose id
     * reappears after setCrewTypes gets its earlier fragment back.
     */
    @Override
    public Fragment getItem(int position) {
        CrewType type = crewTypes.get(position);
        CrewGroupDetailInfoFragment foundFragment = findFragment(type);
        if (foundFragment != null) {
            return foundFragment;
        }

        CrewGroupDetailInfoFragment fragment = CrewGroupDetailInfoFragment.newInstance(type);
        fragment.setScrollListener(fragmentListener);
        fragments.add(fragment);
        return fragment;
    }

    public void setCrewTypes(List<CrewType> crewTypes) {
        this.crewTypes = crewTypes;
    }

    public void setFragmentListener(BaseCrewTypesPager.CrewGroupListener listener) {
        this.fragmentListener = listener;
    }
}
