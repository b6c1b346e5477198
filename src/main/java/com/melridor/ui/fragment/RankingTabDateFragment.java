/*
 * Shows the overall ranking as four pager tabs (day, week, month and year), each a
 * RankingTotalListFragment. Starting the fragment and selecting a tab both call loadTab on a new
 * thread. loadTab turns the tab index into a ranking type and requests the current ranking from
 * the cloud with the present time. On success it stores the reply in
 * RankingMainFragment.responseJson and hands it to the matching page. onStart must run before any
 * reply arrives, since it finds the RankingMainFragment that onSuccess writes to.
 */
package com.melridor.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melridor.bluetooth.callback.DataCallbacks;
import com.melridor.bluetooth.pairing.DataRepository;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.adapter.TabPagerAdapter;
import com.melridor.ui.tab.BaseFragment;
import com.melridor.ui.tab.SlidingTabLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class RankingTabDateFragment extends Fragment {
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    private FragmentPagerAdapter pagerAdapter;
    private RankingTotalListFragment dayFragment;
    private RankingTotalListFragment weekFragment;
    private RankingTotalListFragment monthFragment;
    private RankingTotalListFragment yearFragment;
    /**
     * Used by every load, and loads started from separate threads can overlap.
     */
    private final DataRepository rankingService = new DataRepository();

    /**
     * Set by onStart from the fragment manager; loadTab's onSuccess writes each reply into it.
     */
    private RankingMainFragment rankingMainFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_base_layout, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Final so the colorizer below can read it; positions in this list match pager positions 0
        // to 3.
        final LinkedList tabFragments = createTabFragments();
        pagerAdapter = new TabPagerAdapter(getFragmentManager(), tabFragments);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (SlidingTabLayout) view.findViewById(R.id.tabs);
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                // Each page reports the colors given to its newInstance: an orange indicator and a
                // divider of 0.
                return ((BaseFragment) tabFragments.get(position)).getIndicatorColor();
            }

            @Override
            public int getDividerColor(int position) {
                return ((BaseFragment) tabFragments.get(position)).getDividerColor();
            }

        });
        tabLayout.setBackgroundColor(Color.parseColor("#2f2f2f"));
        tabLayout.setCustomTabView(R.layout.tab_title, R.id.txtTabTitle, R.id.imgTabIcon);
        tabLayout.setViewPager(viewPager);

        tabLayout.setForegroundGravity(Gravity.FILL);

        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                // A new thread starts for each selection, so switching tabs quickly runs several
                // loads at once, and each reply goes to the page for its own index.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadTab(position);
                    }
                }).start();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Keeps the first fragment tagged "TAG_RankingMainFragment"; if none has that tag, the
        // field keeps its previous value.
        FragmentManager fm = getFragmentManager();
        List<Fragment> fragments = fm.getFragments();

        for (Fragment f : fragments) {
            if (f.getTag() != null) {
                if (f.getTag().equals("TAG_RankingMainFragment")) {
                    rankingMainFragment = (RankingMainFragment) f;
                    break;
                }
            }
        }

        // Every start reloads the day tab, whichever tab is shown. RankingMainFragment also calls
        // onStart directly when its tab is shown again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadTab(0);
            }
        }).start();
    }

    private LinkedList<BaseFragment> createTabFragments() {
        int color = Color.parseColor("#FF6900");

        LinkedList<BaseFragment> tabFragments = new LinkedList<>();
        // Each field keeps the instance that restoredPage returns for pager positions 0 to 3, and
        // that same instance goes into the adapter list, so loadTab's replies reach the pages the
        // adapter shows.
        dayFragment = TabPagerAdapter.restoredPage(getFragmentManager(), R.id.pager, 0, RankingTotalListFragment.newInstance(getContext().getString(R.string.String_Ranking_Day), color, 0));
        weekFragment = TabPagerAdapter.restoredPage(getFragmentManager(), R.id.pager, 1, RankingTotalListFragment.newInstance(getContext().getString(R.string.String_Ranking_Week), color, 0));
        monthFragment = TabPagerAdapter.restoredPage(getFragmentManager(), R.id.pager, 2, RankingTotalListFragment.newInstance(getContext().getString(R.string.String_Ranking_Month), color, 0));
        yearFragment = TabPagerAdapter.restoredPage(getFragmentManager(), R.id.pager, 3, RankingTotalListFragment.newInstance(getContext().getString(R.string.String_Ranking_Year), color, 0));

        tabFragments.add(dayFragment);
        tabFragments.add(weekFragment);
        tabFragments.add(monthFragment);
        tabFragments.add(yearFragment);

        return tabFragments;
    }

    private void loadTab(final int tab) {
        // An index outside 0 to 3 leaves the type null, and it is sent that way.
        String rankingType = null;

        if (tab == 0)
            rankingType = "day";
        else if (tab == 1)
            rankingType = "week";
        else if (tab == 2)
            rankingType = "month";
        else if (tab == 3)
            rankingType = "year";

        // The local time of the request, on a 24-hour clock, formatted afresh on each call.
        String asDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

        // Once the user has left the screen there is no activity, and nothing is loaded.
        final FragmentActivity activity = getActivity();
        if (activity == null) return;

        rankingService.getRanking(activity, DataRepository.DataSource.Cloud, rankingType, "current", asDate, 1, -1, new DataCallbacks.RankingDataCallback() {
            @Override
            public void onSuccess(String response) {
                // Every tab's reply overwrites responseJson, so the main screen's self row acts on
                // whichever tab loaded last.
                rankingMainFragment.responseJson = response;

                // tab is the index captured when the load started, not the page shown now.
                if (tab == 0) {
                    dayFragment.showRankingData(response);
                } else if (tab == 1) {
                    weekFragment.showRankingData(response);
                } else if (tab == 2) {
                    monthFragment.showRankingData(response);
                } else if (tab == 3) {
                    yearFragment.showRankingData(response);
                }
            }

            @Override
            public void onError(int errorCode, String reason) {
                // Only the network-off error is shown; any other error leaves the page as it was,
                // with no message.
                if (errorCode == 601) {
                    reason = activity.getString(R.string.ERR_601_DEVICE_NETWORK_NOT_ENABLE);
                    Toast.makeText(activity, "errorCode : " + errorCode + ", reason : " + reason, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }


}
