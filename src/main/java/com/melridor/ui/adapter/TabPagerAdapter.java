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

    /**
     * The page at position of the pager pagerId in fm: after a recreation fm has restored the page
     * and the pager shows that one, not page, so the restored one takes page's title and colour.
     */
    public static <T extends BaseFragment> T restoredPage(FragmentManager fm, int pagerId, int position, T page) {
        @SuppressWarnings("unchecked")
        T restored = (T) fm.findFragmentByTag("android:switcher:" + pagerId + ":" + position);
        if (restored == null) return page;
        restored.setTitle(page.getTitle().toString());
        restored.setIndicatorColor(page.getIndicatorColor());
        return restored;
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
