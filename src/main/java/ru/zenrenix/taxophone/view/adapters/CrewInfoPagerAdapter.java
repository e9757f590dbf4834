/*
 * Pages one CrewInfoFragment per order, each built from the order's id when the pager asks for
 * that position. setOrders must run before the pager queries getCount. Each getItem call appends
 * its new fragment to the list that getFragments returns. Revisiting a page can therefore add a
 * second entry for it, until clearFragments empties the list.
 */
package ru.zenrenix.taxophone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.view.fragments.CrewInfoFragment;

public class CrewInfoPagerAdapter extends FragmentStatePagerAdapter {
    private final List<CrewInfoFragment> fragments = new ArrayList<>();

    private List<JaldaToOrder> orders;

    public CrewInfoPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Fragment getItem(int position) {
        final CrewInfoFragment fragment = CrewInfoFragment.newInstance(orders.get(position).getId());
        fragments.add(fragment);

        return fragment;
    }

    public void clearFragments() {
        fragments.clear();
    }

    public List<CrewInfoFragment> getFragments() {
        return fragments;
    }

    public void setOrders(List<JaldaToOrder> orders) {
        this.orders = orders;
    }
}
