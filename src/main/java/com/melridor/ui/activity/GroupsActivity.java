package com.melridor.ui.activity;

import android.os.Bundle;

import com.melridor.fit.ncsist.R;
import com.melridor.ui.fragment.GroupsFragment;

/**
 * Hosts GroupsFragment (find and apply to groups) in the container R.id.layout, which the fragment
 * swaps to GroupsListFragment. Opened from RankingJoinGroupActivity's title bar.
 */
public class GroupsActivity extends BaseTitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups);
        setTitle(getString(R.string.social_groups_add));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.layout, new GroupsFragment()).commit();
        }
    }
}
