/*
 * Pages through a list of crews, creating one AvailableCrewFragment per page and remembering each
 * fragment under its crew id so that all of them can later be told to go back.
 * FragmentStatePagerAdapter calls getItem whenever it needs a new page, and only the current page
 * is resumed. The CompositeDisposable given to the constructor is handed to every fragment
 * created.
 */
package ru.zenrenix.taxophone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import io.reactivex.disposables.CompositeDisposable;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.view.fragments.AvailableCrewFragment;

public class CrewPagerAdapter2 extends FragmentStatePagerAdapter {
    /**
     * Keyed by crew id, so a second getItem for the same crew replaces the older fragment in the
     * map.
     */
    private final HashMap<Integer, AvailableCrewFragment> fragmentsByCrewId = new HashMap<>();
    private final CompositeDisposable listener;
    private List<CrewInfo> crews;

    public CrewPagerAdapter2(FragmentManager fm, CompositeDisposable listener) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return crews != null ? crews.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        CrewInfo crewInfo = crews.get(position);
        AvailableCrewFragment availableCrewFragment = AvailableCrewFragment.newInstance(crewInfo, listener);
        this.fragmentsByCrewId.put(crewInfo.getId(), availableCrewFragment);
        return availableCrewFragment;
    }

    /**
     * Calls onBackClick on every remembered fragment and then forgets them all; releaseFragments
     * on its own keeps the map.
     */
    public void destroyFragments() {
        releaseFragments();
        fragmentsByCrewId.clear();
    }

    public void releaseFragments(){
        if (!this.fragmentsByCrewId.isEmpty()){
            Collection<AvailableCrewFragment> fragments = this.fragmentsByCrewId.values();
            if (!fragments.isEmpty()){
                for (AvailableCrewFragment fragment: fragments
                     ) {
                    if (fragment != null)
                        fragment.onBackClick();
                }
            }
        }
    }

    public void setCrews(List<CrewInfo> crews) {
        // Only the reference is replaced, and getCount reads it for the page count.
        this.crews = crews;
    }
}
