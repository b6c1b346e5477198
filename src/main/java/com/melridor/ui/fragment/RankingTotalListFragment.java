/*
 * Shows a ranked list of teams, each row kept as a raw JSON string, and fills in the user's own
 * ranking row and the join buttons, which live in another fragment's view. initView finds the
 * fragment tagged "TAG_RankingMainFragment" and keeps references to its text views, own-row layout
 * and both join buttons. showRankingData takes a JSON payload and, on the UI thread, updates those
 * widgets and replaces the list rows. onItemClick parses the tapped row and opens
 * RankingGroupDetailActivity with the team id, the team name and the last "type" value received.
 */
package com.melridor.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.RankingGroupDetailActivity;
import com.melridor.ui.adapter.RankingAdapter;
import com.melridor.ui.tab.BaseFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankingTotalListFragment extends BaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    /**
     * Holds one JSON object string per team row, in list order; onItemClick reads the row at the
     * clicked position from here.
     */
    private List<String> teamList;
    private RankingAdapter adapter;


    private ListView listView;
    private View rootView;

    private TextView selfIndexText;
    private TextView selfNameText;
    private TextView selfStepText;
    private TextView lastUpdateText;
    private LinearLayout selfItemLayout;
    private Button joinGroupTopButton;
    private Button joinGroupButton;

    /**
     * Set from the payload's "type" field; null until showRankingData has parsed a payload, and
     * passed on to the detail screen.
     */
    private String browseWindow;

    private String title = "";

    /**
     * The title is also saved in the arguments under "name" so that onCreate can restore it when
     * the system re-creates the fragment.
     */
    public static RankingTotalListFragment newInstance(String title, int color, int resId) {
        final RankingTotalListFragment fragment = new RankingTotalListFragment();
        fragment.setTitle(title);
        fragment.setIndicatorColor(color);
        fragment.setIconResId(resId);

        Bundle bundle = new Bundle();
        bundle.putString("name", title);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments with "name", which only newInstance supplies here.
        title = getArguments().getString("name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ranking_total_list,container,false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        initView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    private void initView(){
        teamList = new ArrayList<String>();

        adapter = new RankingAdapter(teamList,getContext());

        listView = (ListView)rootView.findViewById(R.id.lv_ranking_total_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        // The own-row widgets belong to the fragment tagged TAG_RankingMainFragment, and its view
        // must already exist. If no fragment has that tag, these fields stay null.
        List<Fragment> fragmentList = getFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            // Untagged fragments are skipped, and the loop stops at the first match.
            if(fragment.getTag()!=null){
                if(fragment.getTag().equals("TAG_RankingMainFragment")){

                    selfIndexText = (TextView)fragment.getView().findViewById(R.id.tv_ranking_self_index);
                    selfNameText = (TextView)fragment.getView().findViewById(R.id.tv_ranking_self_name);
                    selfStepText = (TextView)fragment.getView().findViewById(R.id.tv_ranking_self_step);

                    lastUpdateText = (TextView) fragment.getView().findViewById(R.id.txt_lastUpdateTime);
                    selfItemLayout = (LinearLayout)fragment.getView().findViewById(R.id.ll_ranking_self_item);

                    joinGroupTopButton = (Button) fragment.getView().findViewById(R.id.btn_join_group_right_top);
                    joinGroupButton = (Button) fragment.getView().findViewById(R.id.btn_ranking_join_group);
                    break;
                }
            }
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // If the row is not valid JSON, the exception is caught and no screen opens. A missing
        // "teamID" gives 0 and a missing "name" gives an empty string.
        try {
            String data = teamList.get(position);
            JSONObject jObj = new JSONObject(data);
            Intent intent = new Intent(getActivity(), RankingGroupDetailActivity.class);
            intent.putExtra("selfTeam", false);
            intent.putExtra("teamID", jObj.optInt("teamID"));
            intent.putExtra("teamName", jObj.optString("name"));
            intent.putExtra("browseWindow", browseWindow);
            startActivityForResult(intent, 0);
        }catch (Exception e){

        }
    }

    @Override
    public void onScrollStateChanged(AbsListView listView, int state) {
        switch (state) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                //捲軸滑到底
                if (listView.getLastVisiblePosition() == listView.getCount() - 1){
                }
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Safe to call from a background thread, because all view work is posted to the UI thread. The
     * payload is an object with a "type" string, a "self" array and a "teams" array.
     */
    public void showRankingData(final String jsonData){
        // Once the user has left the screen the page has no activity, and nothing is shown.
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The shown time is the device's local time at the moment the data arrives, not a
                // time taken from the payload.
                lastUpdateText.setVisibility(View.VISIBLE);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                String dateString = simpleDateFormat.format(new Date());
                lastUpdateText.setText(getContext().getString(R.string.String_Ranking_Last_Update_Time,dateString));
                try{
                    JSONObject object = new JSONObject(jsonData);

                    // A missing "type" gives an empty string.
                    browseWindow = object.optString("type");
                    JSONArray self = object.optJSONArray("self");

                    List<String> selfList;

                    selfList = new ArrayList<String>();
                    // A missing "self" or "teams" array counts as empty. Each element is kept as
                    // text and parsed again where it is used.
                    if(self != null) {
                        for (int i = 0; i < self.length(); i++) {
                            String dataString = self.getString(i);
                            selfList.add(dataString);
                        }
                    }

                    JSONArray teams = object.optJSONArray("teams");

                    List<String> teamEntries;
                    teamEntries = new ArrayList<String>();
                    if(teams != null) {
                        for (int i = 0; i < teams.length(); i++) {
                            String dataString = teams.getString(i);
                            teamEntries.add(dataString);
                        }
                    }

                    // Only the first "self" entry is used. A rank of -1 hides the own row. A rank
                    // of 0, or a missing rank (optInt gives 0), shows "--". Any other rank, for
                    // example 5, shows "5".
                    if(selfList.size()>0){
                        JSONObject selfObject = new JSONObject(selfList.get(0));
                        int rank = selfObject.optInt("rank");
                        if(rank!=-1) {
                            selfItemLayout.setVisibility(View.VISIBLE);
                            String index = (rank == 0) ? ("--") : (Integer.toString(rank));
                            String name = selfObject.optString("name");
                            selfIndexText.setText(index);
                            selfNameText.setText(name);
                            selfStepText.setText(getContext().getString(R.string.String_Ranking_Steps, selfObject.optInt("steps")));
                        }else{
                            selfItemLayout.setVisibility(View.INVISIBLE);
                        }
                    }else{
                        selfItemLayout.setVisibility(View.INVISIBLE);
                    }
                    // The join buttons show while the user has no ranked group (the own row hidden).
                    joinGroupButton.setVisibility(selfItemLayout.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                    // The top button always copies the bottom button's visibility, so both appear
                    // or hide together.
                    joinGroupTopButton.setVisibility(joinGroupButton.getVisibility());

                    // Clearing and then refilling replaces every row, so entries from earlier
                    // payloads never linger.
                    teamList.clear();
                    teamList.addAll(teamEntries);
                    adapter.notifyDataSetChanged();
                }catch (Exception e){
                }
            }
        });
    }
}
