/*
 * Screen for joining a ranking group: it hosts RankingTabJoinGroupFragment in the input container
 * and adds a white text action to the title bar that opens GroupsActivity.
 */
package com.melridor.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melridor.fit.ncsist.R;
import com.melridor.ui.fragment.RankingTabJoinGroupFragment;

public class RankingJoinGroupActivity extends BaseTitleActivity {
    private RankingTabJoinGroupFragment joinFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking_join_group);
        setTitle(this.getString(R.string.String_Ranking_Join_Group_Title));
        addJoinFragment(savedInstanceState);
        initView();
    }

    private void initView() {
        // The action is a plain TextView built in code and handed to the title bar through
        // addViewRight.
        TextView groups = new TextView(this);
        groups.setText(getString(R.string.social_groups_add));
        groups.setTextColor(Color.WHITE);
        addViewRight(groups);
        groups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RankingJoinGroupActivity.this, GroupsActivity.class));
            }
        });
    }

    private void addJoinFragment(Bundle savedInstanceState) {
        // Adds the fragment only on first creation; after recreation the FragmentManager has
        // already restored it, and adding it again would duplicate it.
        if (savedInstanceState == null) {
            joinFragment = new RankingTabJoinGroupFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fl_join_group_input, joinFragment)
                    .commit();
        }
    }
}
