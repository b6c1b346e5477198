/*
 * Serves pages to a pager from a caller-supplied fragment list, one page per entry, in list order.
 */
package com.melridor.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class PagerFragmentAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> fragments;

    public PagerFragmentAdapter(final FragmentManager fragmentManager, final ArrayList<Fragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(final int position) {
        // FragmentPagerAdapter asks for a position only when it holds no fragment for it yet, and
        // the list's instance is returned as it is.
        return fragments.get(position);
    }

}
