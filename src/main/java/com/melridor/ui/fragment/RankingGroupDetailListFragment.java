/*
 * Lists the ranking rows of one category as strings in a ListView through RankingGroupAdapter.
 * newInstance stores the type as the title and also in the arguments under "name", and onCreate
 * reads the title back from there. The list and the header views are wired in onViewCreated.
 * showRankingData, which may be called from any thread, moves to the UI thread and replaces the
 * rows, the group code and the update time. The two header text views are looked up in the hosting
 * activity's layout, not in the fragment's own.
 */
package com.melridor.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.bluetooth.pairing.DataRepository;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.adapter.RankingGroupAdapter;
import com.melridor.ui.tab.BaseFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 功能說明：依排名類別顯示排名資料
 */
public class RankingGroupDetailListFragment extends BaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private RankingGroupAdapter adapter;
    private ListView listView;
    private View rootView;
    private List<String> rankingList;
    private final DataRepository accountManager = new DataRepository();
    private String title = "";

    private TextView lastUpdateTimeView;
    private TextView groupCodeView;
    private String groupCode = "";

    /**
     * Rating type and status go only to the BaseFragment setters; only the type is also put in the
     * arguments bundle.
     */
    public static RankingGroupDetailListFragment newInstance(String type, int ratingTypes, int status) {
        RankingGroupDetailListFragment fragment = new RankingGroupDetailListFragment();
        fragment.setTitle(type);
        fragment.setRatingType(ratingTypes);
        fragment.setStatus(status);
        Bundle bundle = new Bundle();
        bundle.putString("name", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the name that newInstance saved in the arguments.
        title = getArguments().getString("name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ranking_total_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        initView();
    }

    private void initView() {
        // The adapter keeps this same list; showRankingData changes it in place, so the reference
        // must not be replaced.
        rankingList = new ArrayList<>();
        adapter = new RankingGroupAdapter(rankingList, getContext());
        listView = (ListView) rootView.findViewById(R.id.lv_ranking_total_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        // These IDs must exist in the activity's layout; findViewById returns null otherwise.
        lastUpdateTimeView = (TextView) getActivity().findViewById(R.id.tv_ranking_detail_last_update_time);
        groupCodeView = (TextView) getActivity().findViewById(R.id.tv_ranking_detail_group_code);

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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        switch (scrollState) {
            case SCROLL_STATE_IDLE:
                if (absListView.getLastVisiblePosition() == absListView.getCount() - 1) {

                }
                break;
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Needs the fragment to be attached and its view created, because it uses getActivity and the
     * views and list set up in initView.
     */
    public void showRankingData(final List<String> data, JSONObject selfObject, final String groupCode) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RankingGroupDetailListFragment.this.groupCode = groupCode;
                // Stamps the time of display, in the device's default time zone, not the time the
                // data was produced.
                String dateString = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
                lastUpdateTimeView.setText(getContext().getString(R.string.String_Ranking_Last_Update_Time, dateString));
                groupCodeView.setText(getContext().getString(R.string.String_Ranking_Display_Group_Code, RankingGroupDetailListFragment.this.groupCode));
                // Clear plus addAll keeps the list the adapter holds, and notifyDataSetChanged
                // then redraws the rows.
                rankingList.clear();
                rankingList.addAll(data);
                adapter.notifyDataSetChanged();
            }
        });
    }
}
