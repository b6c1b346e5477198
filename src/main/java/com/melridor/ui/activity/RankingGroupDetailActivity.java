package com.melridor.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melridor.cloud.callback.CommentListeners;
import com.melridor.bluetooth.pairing.DataSyncManager;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.fragment.RankingTabDateGroupDetailFragment;

public class RankingGroupDetailActivity extends AppCompatActivity implements View.OnClickListener {
    private RankingTabDateGroupDetailFragment rankingFragment;
    Button quitButton;
    private DataSyncManager groupService = new DataSyncManager();
    public String teamId;
    TextView groupNameView;

    public String browseWindow;

    public int memberCount;
    TextView groupCodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking_group_detail);
        addRankingFragment(savedInstanceState);
        initView();
    }

    private void initView() {
        quitButton = (Button) findViewById(R.id.btn_quit_group_right_top);
        groupNameView = (TextView)findViewById(R.id.tv_ranking_detail_group_name);
        groupCodeView = (TextView)findViewById(R.id.tv_ranking_detail_group_code);

        ((ImageView) findViewById(R.id.ic_back)).setOnClickListener(this);
        (findViewById(R.id.btn_quit_group_right_top)).setOnClickListener(this);

        teamId = String.format("%d", getIntent().getIntExtra("teamID", 0));
        browseWindow = getIntent().getStringExtra("browseWindow");

        String groupName = getIntent().getStringExtra("teamName");
        groupNameView.setText(groupName);
        if(getIntent().getBooleanExtra("selfTeam", false))
        {
            quitButton.setVisibility(View.VISIBLE);
            groupCodeView.setVisibility(View.VISIBLE);
        }
        else
        {
            quitButton.setVisibility(View.INVISIBLE);
            groupCodeView.setVisibility(View.GONE);
        }
    }

    private void addRankingFragment(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            rankingFragment = new RankingTabDateGroupDetailFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fl_ranking_group_detail_list, rankingFragment, "TAG_RankingTabDateGroupDetailFragment")
                    .commit();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ic_back:
                this.finish();
                break;
            case R.id.btn_quit_group_right_top:
                AlertDialog.Builder builder2 = new AlertDialog.Builder(RankingGroupDetailActivity.this);
                builder2.setCancelable(false);
                if (memberCount > 1) {
                    builder2.setMessage(getString(R.string.String_Ranking_Quit_Group_Hint));
                }
                else
                {
                    builder2.setMessage(getString(R.string.String_Ranking_Quit_Group_Hint2) + getString(R.string.String_Ranking_Quit_Group_Hint));
                }
                builder2.setPositiveButton(R.string.String_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        groupService.quitTeam(RankingGroupDetailActivity.this, DataSyncManager.SyncTarget.Cloud, teamId, new CommentListeners.GroupRequestCallback() {
                            @Override
                            public void onSuccess(String joinedGroupName) {
                                Intent intent = new Intent(RankingGroupDetailActivity.this, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                RankingGroupDetailActivity.this.finish();
                            }

                            @Override
                            public void onError(int errorCode, String reason) {
                                if (errorCode == 601) {
                                    reason = getString(R.string.ERR_601_DEVICE_NETWORK_NOT_ENABLE);
                                }
                                Toast.makeText(RankingGroupDetailActivity.this, "errorCode : "+errorCode+", reason : "+reason, Toast.LENGTH_SHORT).show();
                            }
                        });
                        dialog.dismiss();
                    }
                });
                builder2.setNegativeButton(R.string.String_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder2.show();
                break;
        }
    }
}
