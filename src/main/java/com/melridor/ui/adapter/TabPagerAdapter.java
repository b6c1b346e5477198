package com.melridor.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.melridor.ui.tab.BaseFragment;

import java.util.LinkedList;

/**
 * Tab order follows the order of the list. Title and icon come from the same fragment at each
 * position.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    LinkedList<BaseFragment> fragments = null;

    @Override
    public Fragment getItem(int position) {
        // The held instance is returned every time rather than a new fragment being created.
        return getFragment(position);
    }

    public TabPagerAdapter(FragmentManager fm, LinkedList<BaseFragment> fragments) {
        super(fm);
        // A null list becomes an empty one, so getCount returns 0 instead of throwing.
        if (fragments == null) this.fragments = new LinkedList<BaseFragment>();
        else this.fragments = fragments;
    }

    public BaseFragment getFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragments.get(position).getTitle();
    }

    public int getPageIcon(int position) {
        return fragments.get(position).getIconResId();
    }
}
