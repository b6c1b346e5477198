/*
 * Robolectric tests that drive the workout screens against a server that Social.start brings up
 * before every test and that is stopped after it. Each test posts workouts and photos through
 * Social.call, builds the list, pace, photo, comment, analysis or recorder screen, and checks its
 * views, the intents it starts and what reached the server. workout must run before stored, and
 * stored is needed only where a screen is opened by id without the list screen first. Tests
 * reaching the list from the main screen first turn the other health cards off, so that the
 * pager's page 0 is the Sport page.
 */
package com.melridor.social;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.account.ActivityModel;
import com.melridor.database.DatabaseHelper;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.ActivityTrackerActivity;
import com.melridor.ui.activity.FullPhotoActivity;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.activity.PaceActivity;
import com.melridor.ui.activity.PhotoActivity;
import com.melridor.ui.activity.PingLunActivity;
import com.melridor.ui.activity.ProfessionalAnalysisActivity;
import com.melridor.ui.activity.SportListActivity;
import com.melridor.ui.fragment.SportFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** S1–S9 and H12: the workout list, pace, photos, comments, analysis and the recorder. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutsTest {

    /**
     * A fresh server for every test means each one sees only what it posts; the recorder test's
     * read of workout 1 relies on that.
     */
    @Before
    public void setUp() throws Exception {
        Social.start();
    }

    @After
    public void tearDown() {
        Social.server.stop();
    }

    /** A workout of mine on the server; returns its id. */
    private static int workout(int type, String title, JSONObject extra) throws Exception {
        // Every workout starts from the same base: a fixed start time and a record of 5000 m in
        // 1800 s, which the list shows as 5.00 km (5000 / 1000).
        JSONObject act = new JSONObject().put("type", type).put("title", title).put("startTime", "2024-05-01 07:30:00")
                .put("record", new JSONObject().put("distance", 5000).put("duration", 1800));
        // Keys from extra are put over the base, so a record key in extra would replace the whole
        // default record rather than merge into it.
        for (java.util.Iterator<String> it = extra.keys(); it.hasNext(); ) {
            String key = it.next();
            act.put(key, extra.get(key));
        }
        // The id is read from the server's JSON reply to the POST; tests pass it on as the
        // ActivityID extra.
        return Social.call(Social.token, "POST", "v20141216/runApp/activity", act.toString()).getInt("id");
    }

    /** What the list's sync stores for a server workout. */
    private static void stored(int id) {
        // Builds the model from the server's stored JSON and inserts it as a one-element list, so
        // a screen that looks the workout up by id finds it without the list screen having synced.
        DatabaseHelper.getInstance(Social.context()).insertActivities(new ArrayList<>(Arrays.asList(ActivityModel.fromJson(Social.server.activity(id)))));
    }

    /** The Sport page (the only health card left on) of the main screen. */
    private static SportFragment sportPage(MainActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        return (SportFragment) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0);
    }

    private static MainActivity mainWithSportPage() {
        // commit writes these four flags synchronously, so the main screen built next already
        // reads them.
        Social.context().getSharedPreferences("health_item_isShow", 0).edit().putBoolean("step", false).putBoolean("sleep", false)
                .putBoolean("hr_spo2_bp", false).putBoolean("weight", false).commit();
        return Social.startMain();
    }

    @Test
    public void allActivitiesListsTheSyncedWorkouts() throws Exception {
        // Type 1 is the kind whose list icon is health_ic_1, checked at the end; the recorder test
        // pairs type 2 with health_ic_2.
        workout(1, "Morning run", new JSONObject());
        MainActivity main = mainWithSportPage();
        // Robolectric records the intent this tap starts instead of launching it, so the test
        // builds SportListActivity itself from that intent.
        sportPage(main).getView().findViewById(R.id.all_sport).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SportListActivity.class.getName(), intent.getComponent().getClassName());

        SportListActivity list = Robolectric.buildActivity(SportListActivity.class, intent).setup().get();
        final ListView listView = (ListView) list.findViewById(R.id.lv_sport_list);
        // The row appears only after the list's sync answers, so the test waits for exactly one.
        Social.waitFor(() -> listView.getAdapter().getCount() == 1);
        // getView with no convertView inflates and binds a new row, so its texts can be read
        // without laying the ListView out.
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("Morning run", Social.text(row, R.id.type_name));
        assertEquals("5.00", Social.text(row, R.id.distance));
        assertEquals("km", Social.text(row, R.id.distance_unit));
        assertEquals(R.drawable.health_ic_1, shadowOf(((ImageView) row.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aTappedLapWorkoutOpensItsPaceSplitsAndALapsSplits() throws Exception {
        // Each split's values pair the km number with its pace, so the second split becomes the
        // row "2 km" / "5:45 /km".
        JSONArray km = new JSONArray().put(new JSONObject().put("values", new JSONArray().put("1").put("5:30")))
                .put(new JSONObject().put("values", new JSONArray().put("2").put("5:45")));
        // Each lap's own pace holds only the first km split, so a lap's pace screen shows one row.
        JSONObject lap = new JSONObject().put("lapPace", new JSONObject().put("kmSplits", new JSONArray().put(km.get(0))));
        // Type 4 with six identical laps; tapping its row opens a chooser dialog instead of a
        // screen.
        int id = workout(4, "Morning run", new JSONObject().put("pace", new JSONObject().put("kmSplits", km)).put("laps", new JSONArray().put(lap).put(lap).put(lap).put(lap).put(lap).put(lap)));
        SportListActivity list = Robolectric.buildActivity(SportListActivity.class).setup().get();
        final ListView listView = (ListView) list.findViewById(R.id.lv_sport_list);
        Social.waitFor(() -> listView.getAdapter().getCount() == 1);
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
        // Item 0 opens the pace of the whole workout, carrying its id as ActivityID.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(PaceActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getIntExtra("ActivityID", 0));

        PaceActivity pace = Robolectric.buildActivity(PaceActivity.class, intent).setup().get();
        ListView splits = (ListView) pace.findViewById(R.id.lv_activitypace);
        // One row per km split: 2 for the two entries of km.
        assertEquals(2, splits.getAdapter().getCount());
        View row = splits.getAdapter().getView(1, null, splits);
        assertEquals("2 km", Social.text(row, R.id.tv_activitypace_distance));
        assertEquals("5:45 /km", Social.text(row, R.id.tv_activitypace_duration));
        assertEquals("Morning run", pace.getTitle().toString());

        // The row is tapped again only to reopen the chooser and count its items.
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
        // Six laps: four screens and the five laps that PaceActivity shows.
        assertEquals(9, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        // With four screen entries first, index 4 is the first lap; its pace screen shows that
        // lap's single split.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        PaceActivity firstLap = Robolectric.buildActivity(PaceActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals(1, ((ListView) firstLap.findViewById(R.id.lv_activitypace)).getAdapter().getCount());
    }

    @Test
    public void aWorkoutWithoutSplitsSaysNoData() throws Exception {
        // No pace in extra, so this workout has no km splits at all.
        int id = workout(3, "Swim", new JSONObject());
        stored(id);
        Intent intent = new Intent(Social.context(), PaceActivity.class).putExtra("ActivityID", id);
        PaceActivity pace = Robolectric.buildActivity(PaceActivity.class, intent).setup().get();
        // Without splits, the pace view shows the String_No_Data text instead.
        assertEquals(Social.string(R.string.String_No_Data), Social.text(pace.getWindow().getDecorView(), R.id.pace));
    }

    @Test
    public void photosOpenFullSizeAtTheTappedOne() throws Exception {
        int id = workout(1, "Morning run", new JSONObject());
        // Three photo bodies, so the grid has cells 0 to 2.
        for (int i = 0; i < 3; i++) {
            Social.call(Social.token, "POST", "v20141216/runApp/activity/" + id + "/photo", "photo" + i);
        }
        stored(id);
        // The count of loader threads before any photo screen opens is the baseline the test must
        // get back to at its end.
        int loaders = picassoDispatchers();
        // The controller is kept so this screen can be taken through pause, stop and destroy at
        // the end.
        ActivityController<PhotoActivity> photosScreen = Robolectric.buildActivity(PhotoActivity.class, new Intent().putExtra("ActivityID", id)).setup();
        PhotoActivity photos = photosScreen.get();
        GridView grid = (GridView) photos.findViewById(R.id.grid_view);
        assertEquals(3, grid.getAdapter().getCount());
        // Waiting for the request for photo/2 makes sure the grid's loads have gone out before the
        // tap.
        Social.waitFor(() -> Social.server.requests().toString().contains("GET /v20141216/runApp/activity/photo/2"));
        // A tap at position 1, the middle photo, which the started intent carries as its position
        // extra.
        grid.performItemClick(null, 1, 1);
        Intent intent = shadowOf(photos).getNextStartedActivity();
        assertEquals(FullPhotoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("position", -1));

        ActivityController<FullPhotoActivity> fullScreen = Robolectric.buildActivity(FullPhotoActivity.class, intent).setup();
        ViewPager pager = (ViewPager) fullScreen.get().findViewById(R.id.viewpager);
        // The full-size pager holds all three photos and opens at the tapped index.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // Each screen's image loader, with its threads, goes with the screen.
        fullScreen.pause().stop().destroy();
        // The screens are destroyed in reverse order of opening, the full-size one first.
        photosScreen.pause().stop().destroy();
        // Loader threads end after destroy rather than at once, hence the wait; a count still
        // above the baseline means a screen kept its loader running.
        Social.waitFor(() -> picassoDispatchers() == loaders);
    }

    /**
     * Counts live threads by name; for example, two open photo screens with one loader each would
     * add 2 to the baseline.
     */
    private static int picassoDispatchers() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            count += thread.getName().equals("Picasso-Dispatcher") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void aPostedCommentShowsInTheList() throws Exception {
        int id = workout(1, "Morning run", new JSONObject());
        stored(id);
        final PingLunActivity comments = Robolectric.buildActivity(PingLunActivity.class, new Intent().putExtra("ActivityID", id)).setup().get();
        final ListView list = (ListView) comments.findViewById(R.id.lv_activitycomment);
        // A workout without comments starts with an empty list.
        assertEquals(0, list.getAdapter().getCount());
        ((TextView) comments.findViewById(R.id.et_activitycomment)).setText("Nice!");
        comments.findViewById(R.id.btn_activitycomment_send).performClick();
        // The row appears only after the server's reply is handled, so the test waits for it.
        Social.waitFor(() -> list.getAdapter().getCount() == 1);
        // The JSON texts are compared as strings, so the body must carry exactly refID and content
        // in this order.
        assertEquals(new JSONObject().put("refID", id).put("content", "Nice!").toString(), Social.server.lastBody("comment"));
        assertEquals("Nice!", Social.text(list.getAdapter().getView(0, null, list), R.id.tv_activitycomment_listitem_content));
        // A successful send clears the input.
        assertEquals("", Social.text(comments.getWindow().getDecorView(), R.id.et_activitycomment));
    }

    @Test
    public void commentTimesReadAsRelativeText() {
        Context context = Social.context();
        // Times are fed in as UTC in yyyy-MM-dd HH:mm:ss.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis(), minute = 60000L;
        // Five minutes back still reads as Just now, while 30 minutes keeps its count.
        assertEquals("Just now", PingLunActivity.formatRelativeTime(utc.format(new Date(now - 5 * minute)), context));
        assertEquals("30 minutes ago", PingLunActivity.formatRelativeTime(utc.format(new Date(now - 30 * minute)), context));
        // 90 minutes reads as 2 hours, so 1.5 hours is not cut down to 1.
        assertEquals("2 hours ago", PingLunActivity.formatRelativeTime(utc.format(new Date(now - 90 * minute)), context));
        // 40 days (40 × 1440 minutes) reads as 1 months, with the plural kept.
        assertEquals("1 months ago", PingLunActivity.formatRelativeTime(utc.format(new Date(now - 40 * 1440 * minute)), context));
        // A text that is not a date comes back unchanged.
        assertEquals("yesterday", PingLunActivity.formatRelativeTime("yesterday", context));
    }

    @Test
    public void theAnalysisPageIsTheChosenEnvironmentsPageOfTheWorkout() throws Exception {
        // Id 42 is never posted; the page only builds its URL from ActivityID.
        ProfessionalAnalysisActivity analysis = Robolectric.buildActivity(ProfessionalAnalysisActivity.class,
                new Intent().putExtra("ActivityID", 42)).setup().get();
        WebView web = (WebView) analysis.findViewById(R.id.wb_activityfullmap);
        // No environment selector app here: Production.
        assertEquals("https://run.tracker.example/activity/view/analytics/42", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theRecorderSavesAWorkoutThatTheListShows() throws Exception {
        MainActivity main = mainWithSportPage();
        sportPage(main).getView().findViewById(R.id.start_sport).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityTrackerActivity.class.getName(), intent.getComponent().getClassName());

        Application app = (Application) Social.context();
        // Permissions and an enabled GPS provider are set before the tracker is built, so they are
        // in place when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final ActivityTrackerActivity tracker = Robolectric.buildActivity(ActivityTrackerActivity.class, intent).setup().get();
        // Cycle is picked before start, which the saved workout shows as type 2 titled Cycle.
        tracker.findViewById(R.id.rb_tracker_cycle).performClick();
        tracker.findViewById(R.id.btn_tracker_start).performClick();
        // The two fixes are 0.009° of latitude apart, about 1.0 km (0.009 × 111.2 km), which the
        // tracker shows as 1.00 km.
        shadowOf(locations).simulateLocation(at(25.0330, 121.5654));
        // Advancing the main looper 2 s gives the second fix a later elapsed time than the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(locations).simulateLocation(at(25.0420, 121.5654));
        Social.idle();
        assertEquals("1.00 km", Social.text(tracker.getWindow().getDecorView(), R.id.tv_tracker_distance));

        // The same button now ends the recording; the tracker saves the workout and finishes.
        tracker.findViewById(R.id.btn_tracker_start).performClick();
        Social.waitFor(() -> tracker.isFinishing());
        JSONObject saved = Social.server.activity(1);
        assertEquals(2, saved.getInt("type"));
        assertEquals("Cycle", saved.getString("title"));
        // The saved distance may differ from 1000 by up to 10 m.
        assertEquals(1000, saved.getJSONObject("record").getDouble("distance"), 10);

        SportListActivity list = Robolectric.buildActivity(SportListActivity.class).setup().get();
        final ListView listView = (ListView) list.findViewById(R.id.lv_sport_list);
        Social.waitFor(() -> listView.getAdapter().getCount() == 1);
        // The recorded cycle shows the type 2 icon, health_ic_2.
        assertEquals(R.drawable.health_ic_2, shadowOf(((ImageView) listView.getAdapter().getView(0, null, listView).findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Both clocks are stamped at creation, so each fix is newer than the one before it.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void offlineTheListToastsTheNetworkError() throws Exception {
        // With the app offline, the list's sync fails and its network error shows as a toast.
        Social.offline();
        Robolectric.buildActivity(SportListActivity.class).setup();
        Social.waitForToast(Social.string(R.string.ERR_601_DEVICE_NETWORK_NOT_ENABLE));
    }
}
