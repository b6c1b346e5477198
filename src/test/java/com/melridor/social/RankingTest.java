/*
 * Drives the ranking screens against a live AccountServer that Social starts: the Ranking tab of
 * MainActivity, the team detail screen, the create and join screen, the screen listing my several
 * groups, and the groups finder. Each test first seeds teams, members and steps over HTTP through
 * Social, then builds a screen and waits for the server's answer with waitForRows or
 * Social.waitFor, because replies arrive asynchronously. The pages of each ViewPager are reached
 * through TabPagerAdapter.getFragment, and every ranking list is found by the same
 * lv_ranking_total_list id. setUp starts the server and adds Bob as a second account, and tearDown
 * stops the server.
 */
package com.melridor.social;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.GroupsActivity;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.activity.RankingGroupDetailActivity;
import com.melridor.ui.activity.RankingJoinGroupActivity;
import com.melridor.ui.activity.RankingSelfMultiGroupActivity;
import com.melridor.ui.adapter.TabPagerAdapter;
import com.melridor.ui.fragment.GroupsListFragment;
import com.melridor.ui.fragment.RankingMainFragment;
import com.melridor.ui.fragment.RankingTotalListFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** R1–R11: the Ranking tab of the main screen, group details, creating, joining and quitting groups. */
@RunWith(RobolectricTestRunner.class)
public class RankingTest {

    /**
     * Bob's account id and session token; Bob acts as the second phone in tests that need another
     * member or a team that is not mine.
     */
    private int bobGid;
    private String bob;

    @Before
    public void setUp() throws Exception {
        Social.start();
        bobGid = Social.server.addAccount("bob@example.com", "secret");
        bob = Social.server.newToken(bobGid);
    }

    @After
    public void tearDown() {
        Social.server.stop();
    }

    /**
     * Joins a team by its code as the holder of cookie, so a test can add a member without the
     * join screen; the body has the same shape joiningByCodeOpensTheGroup checks for the app's own
     * join.
     */
    private void joinByCode(String cookie, int memberGid, int team) throws Exception {
        Social.call(cookie, "POST", "v20180807/fit/joinTeam",
                new JSONObject().put("memberGID", memberGid).put("teamCode", Social.server.teamCode(team)).toString());
    }

    /** The main screen on its Ranking tab. */
    private static MainActivity rankingTab() {
        MainActivity main = Social.startMain();
        // Idling after the click lets the Ranking fragment attach before tab() looks it up by its
        // tag.
        main.findViewById(R.id.tab_ranking).performClick();
        Social.idle();
        return main;
    }

    private static View tab(MainActivity main) {
        // If the Ranking tab was never opened, the tag lookup finds nothing and this line throws,
        // so callers must go through rankingTab first.
        return main.getSupportFragmentManager().findFragmentByTag("TAG_RankingMainFragment").getView();
    }

    private static <T> T page(FragmentActivity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The cast is unchecked, and the caller's target type picks T; for example,
        // RankingTotalListFragment day = page(main, 0) yields the day page.
        @SuppressWarnings("unchecked") T page = (T) ((TabPagerAdapter) pager.getAdapter()).getFragment(position);
        return page;
    }

    private static ListView list(FragmentActivity activity, int position) {
        // Position 0 is the day page and position 1 the week page, as theWeekTabAsksForTheWeek
        // relies on.
        return (ListView) ((android.support.v4.app.Fragment) page(activity, position)).getView().findViewById(R.id.lv_ranking_total_list);
    }

    private static void waitForRows(final ListView list, final int rows) throws Exception {
        // The wait ends only when the count equals rows exactly, so a list that is still empty or
        // has extra rows keeps it waiting.
        Social.waitFor(() -> list.getAdapter().getCount() == rows);
    }

    /** Me in Team A with 12000 steps today, Bob in Team B with 30000; returns Team A's id. */
    private int twoTeams() throws Exception {
        // Bob's 30000 steps beat my 12000, so Team B is row 0 and Team A, my team, shows rank 2.
        int a = Social.team(Social.token, "Team A");
        Social.steps(Social.token, Social.gid, 12000);
        Social.team(bob, "Team B");
        Social.steps(bob, bobGid, 30000);
        return a;
    }

    @Test
    public void theRankingTabShowsTodaysTeamsAndMyOwnRow() throws Exception {
        twoTeams();
        MainActivity main = rankingTab();
        ListView day = list(main, 0);
        waitForRows(day, 2);
        // A null convertView makes the adapter build a fresh row to read.
        View first = day.getAdapter().getView(0, null, day);
        assertEquals("Team B", Social.text(first, R.id.tv_ranking_group_name));
        assertEquals("30000 steps", Social.text(first, R.id.tv_ranking_group_step));
        // The first row carries the rank_1 icon, checked through the resource id the drawable was
        // created from.
        assertEquals(R.drawable.rank_1, shadowOf(((android.widget.ImageView) first.findViewById(R.id.iv_ranking_group_icon)).getDrawable()).getCreatedFromResId());
        View tab = tab(main);
        assertEquals("2", Social.text(tab, R.id.tv_ranking_self_index));
        assertEquals("Team A", Social.text(tab, R.id.tv_ranking_self_name));
        assertEquals("12000 steps", Social.text(tab, R.id.tv_ranking_self_step));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.ll_ranking_self_item).getVisibility());
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.btn_ranking_join_group).getVisibility());
    }

    // After a recreation (a turn of the screen) the pager shows its restored pages: those get the ranking.
    @Test
    public void afterARecreationTheShownTabsGetTheRanking() throws Exception {
        twoTeams();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.tab_ranking).performClick();
        Social.idle();
        waitForRows(list(controller.get(), 0), 2);
        // recreate destroys the activity and builds a new one, so the list is looked up again from
        // controller.get(); the earlier views belong to the old instance.
        controller.recreate();
        Social.idle();
        ListView day = list(controller.get(), 0);
        assertTrue(day.isShown());
        waitForRows(day, 2);
    }

    @Test
    public void theWeekTabAsksForTheWeek() throws Exception {
        twoTeams();
        final MainActivity main = rankingTab();
        waitForRows(list(main, 0), 2);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        waitForRows(list(main, 1), 2);
        final RankingMainFragment ranking = (RankingMainFragment) main.getSupportFragmentManager().findFragmentByTag("TAG_RankingMainFragment");
        // responseJson holds the fragment's latest reply, and the wait ends once that reply's type
        // is "week", proving page 1 sent its own query.
        Social.waitFor(() -> new JSONObject(ranking.responseJson).getString("type").equals("week"));
    }

    @Test
    public void aTeamRowAndMyOwnRowOpenTheirDetails() throws Exception {
        int a = twoTeams();
        MainActivity main = rankingTab();
        ListView day = list(main, 0);
        waitForRows(day, 2);
        // Row 0 is Team B, which is not mine, so the detail intent must carry selfTeam false.
        day.performItemClick(day.getAdapter().getView(0, null, day), 0, 0);
        Intent team = shadowOf(main).getNextStartedActivity();
        assertEquals(RankingGroupDetailActivity.class.getName(), team.getComponent().getClassName());
        assertEquals("Team B", team.getStringExtra("teamName"));
        // The default is true, so this passes only if the extra is present and false.
        assertFalse(team.getBooleanExtra("selfTeam", true));
        assertEquals("day", team.getStringExtra("browseWindow"));

        tab(main).findViewById(R.id.layout_ranking_self_item).performClick();
        Intent own = shadowOf(main).getNextStartedActivity();
        // The default of 0 makes a missing teamID fail against Team A's id.
        assertEquals(a, own.getIntExtra("teamID", 0));
        assertEquals("Team A", own.getStringExtra("teamName"));
        assertEquals("day", own.getStringExtra("browseWindow"));
    }

    @Test
    public void withoutAGroupTheJoinButtonsShowAndOpenTheJoinScreen() throws Exception {
        Social.team(bob, "Team B");
        MainActivity main = rankingTab();
        waitForRows(list(main, 0), 1);
        View tab = tab(main);
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.ll_ranking_self_item).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.btn_join_group_right_top).getVisibility());
        tab.findViewById(R.id.btn_ranking_join_group).performClick();
        Intent join = shadowOf(main).getNextStartedActivity();
        assertEquals(RankingJoinGroupActivity.class.getName(), join.getComponent().getClassName());
        // Masking keeps only the NO_HISTORY bit, so other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, join.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY);
    }

    @Test
    public void myRankZeroShowsDashesAndMinusOneHidesTheRow() throws Exception {
        // My team posts no steps while Bob's posts 500; the test's name ties the "--" shown below
        // to a rank of 0 in the reply.
        Social.team(Social.token, "Team A");
        Social.team(bob, "Team B");
        Social.steps(bob, bobGid, 500);
        MainActivity main = rankingTab();
        waitForRows(list(main, 0), 2);
        View tab = tab(main);
        assertEquals("--", Social.text(tab, R.id.tv_ranking_self_index));

        RankingTotalListFragment day = page(main, 0);
        // A hand-made reply is fed straight to the day page without the server; its self rank of
        // -1 must hide my row and show the join button.
        day.showRankingData("{\"type\":\"day\",\"self\":[{\"rank\":-1,\"name\":\"Team A\",\"steps\":0}],\"teams\":[]}");
        Social.idle();
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.ll_ranking_self_item).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.btn_ranking_join_group).getVisibility());
    }

    @Test
    public void offlineTheRankingToastsTheNetworkError() throws Exception {
        Social.offline();
        rankingTab();
        // The toast text is the 601 network error built by Social.offlineToast.
        Social.waitForToast(Social.offlineToast());
    }

    /** The detail screen as its callers start it, the server answering at once. */
    private RankingGroupDetailActivity detail(int team, String name, boolean selfTeam) {
        // These are the extras the callers pass; no browseWindow is given.
        Intent intent = new Intent().putExtra("teamID", team).putExtra("teamName", name).putExtra("selfTeam", selfTeam);
        return Robolectric.buildActivity(RankingGroupDetailActivity.class, intent).setup().get();
    }

    @Test
    public void myGroupsDetailRanksItsMembersWithTheCode() throws Exception {
        int a = twoTeams();
        // Bob joins Team A, so its detail lists two members.
        joinByCode(bob, bobGid, a);
        RankingGroupDetailActivity detail = detail(a, "Team A", true);
        ListView day = list(detail, 0);
        waitForRows(day, 2);
        View first = day.getAdapter().getView(0, null, day);
        // Bob is row 0 with the rank_1 icon; his 30000 steps are above my 12000.
        assertEquals("bob@example.com", Social.text(first, R.id.tv_ranking_group_name));
        assertEquals(R.drawable.rank_1, shadowOf(((android.widget.ImageView) first.findViewById(R.id.iv_ranking_group_icon)).getDrawable()).getCreatedFromResId());
        View root = detail.getWindow().getDecorView();
        assertEquals("Team A", Social.text(root, R.id.tv_ranking_detail_group_name));
        // The code line is built from the server's own code for the team, so the screen must show
        // the exact code the server issued.
        assertEquals("Group code: " + Social.server.teamCode(a), Social.text(root, R.id.tv_ranking_detail_group_code));
        // The quit button shows because the detail was opened with selfTeam true.
        assertEquals(View.VISIBLE, root.findViewById(R.id.btn_quit_group_right_top).getVisibility());
    }

    /** Quits my group from its detail; returns the confirmation's text. */
    private String quit(final RankingGroupDetailActivity detail, int members) throws Exception {
        waitForRows(list(detail, 0), members);
        detail.findViewById(R.id.btn_quit_group_right_top).performClick();
        // This is the confirmation dialog that the quit button opens; its message is returned so
        // callers can check which warning was shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The quit request is asynchronous, so the test polls until the detail starts its next
        // activity.
        Social.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent main = shadowOf(detail).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // This is an exact match of the whole flag set, so only NEW_TASK and CLEAR_TOP may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
        return message;
    }

    @Test
    public void quittingMyGroupGoesBackToTheMainScreen() throws Exception {
        int a = twoTeams();
        joinByCode(bob, bobGid, a);
        String message = quit(detail(a, "Team A", true), 2);
        assertEquals(Social.string(R.string.String_Ranking_Quit_Group_Hint), message);
        // The quit request's body must name my gid and the team's id.
        assertEquals(new JSONObject().put("memberGID", Social.gid).put("teamID", a).toString(), Social.server.lastBody("quitTeam"));
        // After the quit, only Bob remains in Team A.
        assertEquals(Arrays.asList(bobGid), Social.server.teamMembers(a));
    }

    @Test
    public void theLastMemberQuittingIsWarnedAndTheGroupGoes() throws Exception {
        // Solo has me as its only member, so quitting empties it.
        int a = Social.team(Social.token, "Solo");
        String message = quit(detail(a, "Solo", true), 1);
        // The last member gets the Hint2 warning placed in front of the usual quit text.
        assertEquals(Social.string(R.string.String_Ranking_Quit_Group_Hint2) + Social.string(R.string.String_Ranking_Quit_Group_Hint), message);
        // A null member list shows that the server no longer has the team.
        assertNull(Social.server.teamMembers(a));
    }

    private static void submit(RankingJoinGroupActivity join, int tab, String text) {
        // Tab 0 creates a group by name and tab 1 joins one by code; both use the same edit field
        // and button ids.
        View page = ((android.support.v4.app.Fragment) page(join, tab)).getView();
        ((TextView) page.findViewById(R.id.et_edit_join_group)).setText(text);
        page.findViewById(R.id.btn_edit_join_group).performClick();
    }

    @Test
    public void creatingAGroupOpensItsDetailWithAQuitButton() throws Exception {
        final RankingJoinGroupActivity join = Robolectric.buildActivity(RankingJoinGroupActivity.class).setup().get();
        submit(join, 0, "Runners");
        Social.waitFor(() -> shadowOf(join).peekNextStartedActivity() != null);
        Intent detail = shadowOf(join).getNextStartedActivity();
        assertEquals("Runners", detail.getStringExtra("teamName"));
        assertTrue(detail.getBooleanExtra("selfTeam", false));
        assertEquals(Arrays.asList(Social.gid), Social.server.teamMembers(detail.getIntExtra("teamID", 0)));
    }

    @Test
    public void anEmptyGroupNameIsRefusedWith400() throws Exception {
        RankingJoinGroupActivity join = Robolectric.buildActivity(RankingJoinGroupActivity.class).setup().get();
        submit(join, 0, "");
        // The refusal comes without a request: the toast carries code 400, and the server never
        // saw a /fit/team path.
        assertEquals("errorCode : 400, reason : " + Social.string(R.string.String_Ranking_Group_Name_Invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(Social.server.requests().toString().contains("/fit/team"));
    }

    // The answer to a join that arrives once the screen is left is still shown.
    @Test
    public void anAnswerAfterLeavingTheJoinScreenIsShown() throws Exception {
        ActivityController<RankingJoinGroupActivity> join = Robolectric.buildActivity(RankingJoinGroupActivity.class).setup();
        // The submit and the whole teardown run while this test holds Social.server's monitor, and
        // the toast is awaited only after the block is left.
        synchronized (Social.server) {
            submit(join.get(), 1, "nosuch");
            join.pause().stop().destroy();
        }
        Social.waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void joiningByCodeOpensTheGroup() throws Exception {
        int b = Social.team(bob, "Team B");
        final RankingJoinGroupActivity join = Robolectric.buildActivity(RankingJoinGroupActivity.class).setup().get();
        // Tab 1 takes Team B's code as the server issued it.
        submit(join, 1, Social.server.teamCode(b));
        Social.waitFor(() -> shadowOf(join).peekNextStartedActivity() != null);
        assertEquals("Team B", shadowOf(join).getNextStartedActivity().getStringExtra("teamName"));
        assertEquals(new JSONObject().put("memberGID", Social.gid).put("teamCode", Social.server.teamCode(b)).toString(),
                Social.server.lastBody("joinTeam"));
    }

    @Test
    public void inTwoGroupsMyRowListsThemAndEachOpensAsMine() throws Exception {
        twoTeams();
        joinByCode(Social.token, Social.gid, 2);
        final MainActivity main = rankingTab();
        // The wait ends only when my row is visible, which means the reply listing my groups has
        // arrived.
        Social.waitFor(() -> tab(main).findViewById(R.id.ll_ranking_self_item).getVisibility() == View.VISIBLE);
        tab(main).findViewById(R.id.layout_ranking_self_item).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RankingSelfMultiGroupActivity.class.getName(), intent.getComponent().getClassName());

        RankingSelfMultiGroupActivity mine = Robolectric.buildActivity(RankingSelfMultiGroupActivity.class, intent).setup().get();
        ListView groups = (ListView) mine.findViewById(R.id.lv_ranking_total_list);
        waitForRows(groups, 2);
        assertEquals("Team B", Social.text(groups.getAdapter().getView(1, null, groups), R.id.tv_ranking_group_name));
        // Position 1 is Team B, and it must open as one of my own teams.
        groups.performItemClick(null, 1, 1);
        Intent detail = shadowOf(mine).getNextStartedActivity();
        assertEquals(2, detail.getIntExtra("teamID", 0));
        assertTrue(detail.getBooleanExtra("selfTeam", false));
    }

    @Test
    public void theGroupsPageFindsAGroupAndOpensTheList() {
        RankingJoinGroupActivity join = Robolectric.buildActivity(RankingJoinGroupActivity.class).setup().get();
        ((android.widget.LinearLayout) join.findViewById(R.id.title_right)).getChildAt(0).performClick();
        Intent intent = shadowOf(join).getNextStartedActivity();
        assertEquals(GroupsActivity.class.getName(), intent.getComponent().getClassName());
        GroupsActivity host = Robolectric.buildActivity(GroupsActivity.class, intent).setup().get();
        host.findViewById(R.id.btn_add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog.findViewById(R.id.finded_groups);
        // The found-group entry stays hidden until a search runs.
        assertEquals(View.GONE, found.getVisibility());
        dialog.findViewById(R.id.btn_find).performClick();
        assertEquals(View.VISIBLE, found.getVisibility());
        found.performClick();
        Social.idle();
        // Picking the found group must put GroupsListFragment into the host's layout and dismiss
        // the dialog.
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.layout) instanceof GroupsListFragment);
        assertFalse(dialog.isShowing());
    }
}
