/*
 * Lists the groups the user belongs to and opens a group's detail screen when one is tapped.
 * initView wires the adapter to teamItems and calls loadTeams. loadTeams fetches a JSON object
 * from the cloud and keeps each element of its teams array as a JSON string. showTeams moves to
 * the UI thread, refills teamItems (the list given to the adapter), notifies the adapter and
 * stamps the refresh time. onItemClick parses the tapped string back into JSON to read teamID and
 * name.
 */
package com.melridor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melridor.bluetooth.callback.DataCallbacks;
import com.melridor.bluetooth.pairing.DataRepository;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.adapter.GroupNameAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankingSelfMultiGroupActivity extends BaseTitleActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private ListView teamListView;
    final private DataRepository teamService = new DataRepository();
    private List<String> teamItems;
    private GroupNameAdapter teamAdapter;

    private TextView lastUpdateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking_self_multi_group);
        setTitle(this.getString(R.string.String_Feature_Ranking));
        initView();
    }

    private void initView() {
        teamItems = new ArrayList<>();
        teamAdapter = new GroupNameAdapter(teamItems, this);
        teamListView = (ListView) findViewById(R.id.lv_ranking_total_list);
        teamListView.setAdapter(teamAdapter);
        teamListView.setOnItemClickListener(this);
        teamListView.setOnScrollListener(this);

        lastUpdateView = (TextView)findViewById(R.id.tv_ranking_self_group_last_update_time);
        // Hidden until the first successful load fills it in.
        lastUpdateView.setVisibility(View.INVISIBLE);

        loadTeams();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // optInt and optString give 0 and an empty string for missing keys; selfTeam true
            // makes the detail screen show the quit button and group code.
            String jsonString = teamItems.get(position);
            JSONObject teamInfo = new JSONObject(jsonString);
            Intent intent = new Intent(this, RankingGroupDetailActivity.class);
            intent.putExtra("selfTeam", true);
            intent.putExtra("teamID", teamInfo.optInt("teamID"));
            intent.putExtra("teamName", teamInfo.optString("name"));
            this.startActivityForResult(intent, 0);
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            if (view.getLastVisiblePosition() == view.getCount() - 1) {
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    private void showTeams(List<String> result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Formatted in the device's default time zone, so it records when this client last
                // refreshed, not a server time.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                String lastUpdate = sdf.format(new Date());

                lastUpdateView.setText(getString(R.string.String_Ranking_Last_Update_Time, lastUpdate));
                lastUpdateView.setVisibility(View.VISIBLE);

                // Clearing and refilling the same list object keeps the reference that was handed
                // to the adapter.
                teamItems.clear();
                teamItems.addAll(result);
                teamAdapter.notifyDataSetChanged();
            }
        });
    }

    private void loadTeams()
    {
        teamService.getTeams(RankingSelfMultiGroupActivity.this, DataRepository.DataSource.Cloud, new DataCallbacks.JsonStringListener() {
            @Override
            public void onSuccess(String json) {
                try {

                    JSONObject result = new JSONObject(json);
                    JSONArray teams = result.optJSONArray("teams");
                    List<String> items = new ArrayList<>();
                    // A response with no teams array gives an empty list, which still clears the
                    // rows and updates the timestamp.
                    if (teams != null) {

                        for(int i=0; i<teams.length(); i++)
                        {
                            // getString on an element that is a JSON object returns its serialized
                            // text, which onItemClick later parses back.
                            items.add(teams.getString(i));
                        }
                    }

                    showTeams(items);
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(int errorCode, String reason) {
                // Code 601 is replaced with the localized no-network message; other codes are
                // shown with the reason as received.
                if (errorCode == 601) {
                    reason = getString(R.string.ERR_601_DEVICE_NETWORK_NOT_ENABLE);
                }
                Toast.makeText(RankingSelfMultiGroupActivity.this, "errorCode : " + errorCode + ", reason : " + reason, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
