/*
 * Shows a two-tab pager in which both tabs are RankingJoinGroupFragment pages, one titled with the
 * create-group string and one with the join-group string. onViewCreated builds the tab list, wraps
 * it in a TabPagerAdapter, gives that adapter to the ViewPager, then styles the SlidingTabLayout
 * and binds it to the same pager. The tab colorizer reads indicator and divider colors back from
 * that list by position, so the list order is also the page order.
 */
package com.melridor.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melridor.fit.ncsist.R;
import com.melridor.ui.adapter.TabPagerAdapter;
import com.melridor.ui.tab.BaseFragment;
import com.melridor.ui.tab.SlidingTabLayout;

import java.util.LinkedList;

public class RankingTabJoinGroupFragment extends Fragment {
    private SlidingTabLayout tabLayout;
    private FragmentPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * The two tab pages are kept in fields as well as in the list; each call to onViewCreated
     * replaces them with new instances.
     */
    private RankingJoinGroupFragment createGroupFragment;
    private RankingJoinGroupFragment joinGroupFragment;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.tab_base_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // 連接 LinkedList 跟 TabPagerAdapter ，用來建立 ViewPager
        final LinkedList<BaseFragment> tabs = createTabs();
        pagerAdapter = new TabPagerAdapter(getFragmentManager(), tabs);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (SlidingTabLayout) view.findViewById(R.id.tabs);
        // The position passed in indexes straight into the tab list, so it must stay within its
        // two entries.
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return tabs.get(position).getIndicatorColor();
            }

            @Override
            public int getDividerColor(int position) {
                return tabs.get(position).getDividerColor();
            }
        });

        // The tab bar uses a dark gray background, while the pages carry the orange indicator
        // color.
        tabLayout.setBackgroundColor(Color.parseColor("#2f2f2f"));
        tabLayout.setCustomTabView(R.layout.tab_title, R.id.txtTabTitle, R.id.imgTabIcon);

        tabLayout.setViewPager(viewPager);
        tabLayout.setForegroundGravity(Gravity.FILL);

    }

    private LinkedList<BaseFragment> createTabs() {

        final int iconColor = Color.parseColor("#FF6900");

        //宣告 LinkedList 來存放 PageFragment 的資料
        final LinkedList<BaseFragment> list = new LinkedList<BaseFragment>();


        // 新增 RankingJoinGroupFragment 到 LinkedList 裡面

        String string_create_group = getContext().getString(R.string.String_Ranking_Create_Group);
        // Both tabs get the same orange color and icon resource 0, so the title string is the only
        // difference between them.
        createGroupFragment = RankingJoinGroupFragment.newInstance(string_create_group, iconColor, 0);
        list.add(createGroupFragment);

        String string_join_group = getContext().getString(R.string.String_Ranking_Join_Group);
        joinGroupFragment = RankingJoinGroupFragment.newInstance(string_join_group, iconColor, 0);
        list.add(joinGroupFragment);

        return list;
    }
}
