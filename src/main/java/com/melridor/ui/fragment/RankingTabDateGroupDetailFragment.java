/*
 * Shows one group's ranking as four pager tabs (day, week, month and year), each a
 * RankingGroupDetailListFragment, inside RankingGroupDetailActivity. onViewCreated builds the
 * pager, then picks the first tab from the activity's browseWindow and starts its load through
 * postLoadTab; later tab selections also load. loadTab runs on its own thread and asks the cloud
 * for the group ranking of the activity's teamId. It parses the reply into the self entry, invite
 * code and member list, writes the member count back to the activity and hands the data to the
 * page for that tab. The host must be RankingGroupDetailActivity, since both the tab choice and
 * the request read its fields.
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
import android.widget.Toast;

import com.melridor.bluetooth.callback.DataCallbacks;
import com.melridor.bluetooth.pairing.DataRepository;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.RankingGroupDetailActivity;
import com.melridor.ui.adapter.TabPagerAdapter;
import com.melridor.ui.tab.BaseFragment;
import com.melridor.ui.tab.SlidingTabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankingTabDateGroupDetailFragment extends Fragment {
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    private FragmentPagerAdapter pagerAdapter;

    private RankingGroupDetailListFragment dayListFragment;
    private RankingGroupDetailListFragment weekListFragment;
    private RankingGroupDetailListFragment monthListFragment;
    private RankingGroupDetailListFragment yearListFragment;

    /**
     * Used by every load, and loads started from separate threads can overlap.
     */
    private final DataRepository rankingService = new DataRepository();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_base_layout, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Final so the colorizer below can read it; list positions match pager positions 0 to 3.
        final LinkedList tabFragments = createTabFragments();
        pagerAdapter = new TabPagerAdapter(getFragmentManager(), tabFragments);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (SlidingTabLayout) view.findViewById(R.id.tabs);
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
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
                // loadTab already starts its own thread, so this outer thread does nothing but
                // start that one.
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

        // Cast without a check, so the host activity must be RankingGroupDetailActivity.
        RankingGroupDetailActivity activity = (RankingGroupDetailActivity) getActivity();
        // browseWindow picks the first tab, ignoring letter case: "Week" selects position 1 and
        // loads "week". A non-null value other than the four names selects nothing and starts no
        // load, while null opens and loads the day tab.
        if (activity.browseWindow != null) {
            if (activity.browseWindow.equalsIgnoreCase("day")) {
                viewPager.setCurrentItem(0);
                postLoadTab(0);
            } else if (activity.browseWindow.equalsIgnoreCase("week")) {
                viewPager.setCurrentItem(1);
                postLoadTab(1);
            } else if (activity.browseWindow.equalsIgnoreCase("month")) {
                viewPager.setCurrentItem(2);
                postLoadTab(2);
            } else if (activity.browseWindow.equalsIgnoreCase("year")) {
                viewPager.setCurrentItem(3);
                postLoadTab(3);
            }
        } else {
            viewPager.setCurrentItem(0);
            postLoadTab(0);
        }
    }

    /** Starts loadTab once the pager has attached its pages: a reply before that would find no page to show it. */
    private void postLoadTab(final int tab) {
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                loadTab(tab);
            }
        });
    }

    private LinkedList<BaseFragment> createTabFragments() {
        int color = Color.parseColor("#FF6900");

        LinkedList<BaseFragment> tabFragments = new LinkedList<BaseFragment>();
        // Each field keeps the instance that restoredPage returns for positions 0 to 3, and that
        // same instance goes into the adapter list, so replies reach the pages the adapter shows.
        dayListFragment = TabPagerAdapter.restoredPage(getFragmentManager(), R.id.pager, 0, RankingGroupDetailListFragment.newInstance(getContext().getString(R.string.String_Ranking_Day), color, 0));
        weekListFragment = TabPagerAdapter.restoredPage(getFragmentManager(), R.id.pager, 1, RankingGroupDetailListFragment.newInstance(getContext().getString(R.string.String_Ranking_Week), color, 0));
        monthListFragment = TabPagerAdapter.restoredPage(getFragmentManager(), R.id.pager, 2, RankingGroupDetailListFragment.newInstance(getContext().getString(R.string.String_Ranking_Month), color, 0));
        yearListFragment = TabPagerAdapter.restoredPage(getFragmentManager(), R.id.pager, 3, RankingGroupDetailListFragment.newInstance(getContext().getString(R.string.String_Ranking_Year), color, 0));

        tabFragments.add(dayListFragment);
        tabFragments.add(weekListFragment);
        tabFragments.add(monthListFragment);
        tabFragments.add(yearListFragment);

        return tabFragments;
    }

    private void loadTab(final int tab) {
        // loadTab runs on its own thread, so it can be called directly from the main thread, as it
        // is from postLoadTab.
        new Thread(new Runnable() {
            @Override
            public void run() {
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

                // The local time of the request, taken on the loading thread when the load runs.
                String asDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

                // The host activity supplies the teamId for the request. Once the user has left
                // the screen there is none, and nothing is loaded.
                final RankingGroupDetailActivity activity = (RankingGroupDetailActivity) getActivity();
                if (activity == null) return;

                // activity.teamId picks the group. It is read when this thread runs, not when the
                // tab was chosen.
                rankingService.getRankingGroup(activity, DataRepository.DataSource.Cloud, activity.teamId, rankingType, "current", asDate, 1, -1, new DataCallbacks.RankingGroupCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            // A reply that fails to parse is caught below: the page keeps its old
                            // data and memberCount is left unchanged.
                            JSONObject obj = new JSONObject(response);

                            // A missing "self" gives null and a missing "code" gives an empty
                            // string; both reach the page as they are.
                            JSONObject selfObj = obj.optJSONObject("self");

                            String inviteCode = obj.optString("code");

                            JSONArray members = obj.optJSONArray("members");

                            // Each member is kept as its string form. A missing "members" array
                            // gives an empty list and a memberCount of 0.
                            List<String> memberList = new ArrayList<String>();
                            if (members != null) {
                                for (int i = 0; i < members.length(); i++) {
                                    memberList.add(members.getString(i));
                                }
                            }

                            // Written back to the activity before the page is filled, and
                            // overwritten by each tab's reply.
                            activity.memberCount = memberList.size();

                            // tab is the index captured when the load started, so a reply fills
                            // its own tab's page even after the user has switched tabs.
                            if (tab == 0) {
                                dayListFragment.showRankingData(memberList, selfObj, inviteCode);
                            } else if (tab == 1) {
                                weekListFragment.showRankingData(memberList, selfObj, inviteCode);
                            } else if (tab == 2) {
                                monthListFragment.showRankingData(memberList, selfObj, inviteCode);
                            } else if (tab == 3) {
                                yearListFragment.showRankingData(memberList, selfObj, inviteCode);
                            }
                        } catch(Exception e) {

                        }
                    }

                    @Override
                    public void onError(int errorCode, String reason) {
                        // Only the network-off error is shown; other errors leave the page
                        // unchanged and show no message.
                        if (errorCode == 601) {
                            reason = activity.getString(R.string.ERR_601_DEVICE_NETWORK_NOT_ENABLE);
                            Toast.makeText(activity, "errorCode : " + errorCode + ", reason : " + reason, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }
}
