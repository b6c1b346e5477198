/*
 * Runs the main ranking screen. It hides its self row and join buttons at first, adds
 * RankingTabDateFragment for the date tabs, and reacts to clicks on the join buttons and the self
 * row. RankingTabDateFragment writes responseJson after each successful ranking load, and a
 * self-row click reads it to decide which screen to open.
 */
package com.melridor.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.RankingGroupDetailActivity;
import com.melridor.ui.activity.RankingJoinGroupActivity;
import com.melridor.ui.activity.RankingSelfMultiGroupActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankingMainFragment extends Fragment implements View.OnClickListener {

    /**
     * Holds the last ranking reply, a JSON object with "type" and a "self" array. It is null until
     * the first load succeeds, and until then a self-row click does nothing.
     */
    public String responseJson;

    private RankingTabDateFragment rankingTabDateFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ranking_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        addTotalListFragment(savedInstanceState);
    }

    /**
     * All these views start invisible; their click listeners are set anyway, so they respond once
     * shown.
     */
    private void initView() {
        if (getView() != null) {
            getView().findViewById(R.id.ll_ranking_self_item).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.layout_ranking_self_item).setOnClickListener(this);
            getView().findViewById(R.id.layout_ranking_self_item).setOnClickListener(this);
            getView().findViewById(R.id.btn_ranking_join_group).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.btn_ranking_join_group).setOnClickListener(this);
            getView().findViewById(R.id.btn_join_group_right_top).setOnClickListener(this);
            getView().findViewById(R.id.btn_join_group_right_top).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.txt_lastUpdateTime).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * MainActivity shows and hides its tabs rather than starting them, and a hidden tab's pager makes
     * no pages: once shown and laid out, the date tabs load as they do on start.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && rankingTabDateFragment != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    rankingTabDateFragment.onStart();
                }
            });
        }
    }

    /**
     * 加入排行榜的TabLayout
     */
    private void addTotalListFragment(Bundle savedInstanceState) {
        // Adds the tabs only on a first start. After recreation the fragment manager restores the
        // tabs fragment itself, and adding it again would duplicate it. In that case the field
        // stays null, and onHiddenChanged does not reload.
        if (savedInstanceState == null) {
            rankingTabDateFragment = new RankingTabDateFragment();
            // Added to the activity's fragment manager rather than a child manager; that is the
            // manager RankingTabDateFragment searches by tag for the main fragment.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_ranking_total_list, rankingTabDateFragment)
                    .commit();
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent ;

        switch (view.getId()) {
            case R.id.btn_ranking_join_group:
            case R.id.btn_join_group_right_top:
                intent = new Intent(getActivity(), RankingJoinGroupActivity.class);
                // NO_HISTORY keeps the join screen out of the back stack once the user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                startActivityForResult(intent, 0);
                break;
            case R.id.layout_ranking_self_item:
                try {
                    // A null or malformed responseJson throws and is caught below, so the click is
                    // ignored.
                    JSONObject obj = new JSONObject(responseJson);

                    String type = obj.optString("type");
                    // Each entry of "self" is itself a JSON object string describing one of the
                    // user's groups.
                    JSONArray self = obj.optJSONArray("self");

                    List<String> selfList = new ArrayList<String>();
                    if (self != null) {
                        for (int i = 0; i < self.length(); i++) {
                            selfList.add(self.getString(i));
                        }
                    }

                    if (selfList.size() > 1) { // in several groups: the list of the user's own groups
                        startActivityForResult(new Intent(getActivity(), RankingSelfMultiGroupActivity.class), 0);
                        // Leaves the switch from inside the try, skipping the single-group path
                        // below.
                        break;
                    }
                    intent = new Intent(getActivity(), RankingGroupDetailActivity.class);
                    // With an empty "self" array, get(0) throws and is caught, so nothing opens.
                    // For one entry such as {"teamID":7,"name":"A"}, the detail screen gets teamID
                    // 7 and teamName "A".
                    JSONObject team = new JSONObject(selfList.get(0));
                    intent.putExtra("selfTeam", false);
                    intent.putExtra("teamID", team.optInt("teamID"));
                    intent.putExtra("teamName", team.optString("name"));
                    // Unlike the join screen, this sends selfTeam false and passes the reply's
                    // type on as browseWindow.
                    intent.putExtra("browseWindow", type);
                    startActivityForResult(intent, 0);
                } catch(Exception e) {

                }
                break;
        }
    }
}
