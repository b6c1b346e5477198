/*
 * Robolectric tests drive SetUserDataActivity through its pages against a local AccountServer,
 * with an account already signed in. start builds that state for each test and launches the
 * activity. page finds whichever fragment fills the content frame, and next clicks that fragment's
 * Next button and runs pending main-thread work. Tests reach a later page only by calling next
 * again and again, so they rely on the page order gender, rulers, photo, and on each page's Next
 * accepting its default values. The last test waits for the save to finish, then reads what the
 * server and the local database hold.
 */
package com.melridor.me;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;

import com.cloud.server.AccountServer;
import com.melridor.account.DeviceInfo2;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.SetUserDataActivity;
import com.melridor.ui.fragment.HeightWeightFragment;
import com.melridor.ui.fragment.PhotoFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** M4–M7: the profile set-up as the Me tab starts it, page by page, then saved to the cloud. */
@RunWith(RobolectricTestRunner.class)
public class SetUserDataTest {

    /**
     * Created fresh in start and stopped in stopServer, so no test sees another test's accounts or
     * uploads.
     */
    private AccountServer server;
    private SetUserDataActivity activity;

    @Before
    public void start() throws Exception {
        // FileProvider keeps its roots in a static cache, which holds an earlier test's storage folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        server = Me.server();
        // The activity runs with this account's sign-in already stored, so the save in
        // savingSendsTheProfileAndThePhoto reaches this server's account.
        Me.signIn(server, Me.ann(1));
        Intent intent = new Intent(Me.context(), SetUserDataActivity.class)
                .putExtra("isNeedToStartMainActivity", false).putExtra("photoUrl", "http://127.0.0.1/none.jpg");
        activity = Robolectric.buildActivity(SetUserDataActivity.class, intent).setup().get();
        // Runs the fragment transactions and other work posted during setup, so page() already
        // returns the first page.
        Me.idle();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Fragment page() {
        // Returns null when no fragment is attached to the frame; callers then fail with a
        // NullPointerException.
        return activity.getSupportFragmentManager().findFragmentById(R.id.set_user_data_content);
    }

    private void next() {
        page().getView().findViewById(R.id.next).performClick();
        // The page change is posted, so without this idle page() would still return the old
        // fragment.
        Me.idle();
    }

    // M4: female with the mother option.
    @Test
    public void theGenderPage() {
        View sex = page().getView();
        sex.findViewById(R.id.female).performClick();
        // The mother option appears only once female is picked, so it is checked before its
        // checkbox is clicked.
        assertEquals(View.VISIBLE, sex.findViewById(R.id.isMother).getVisibility());
        sex.findViewById(R.id.sex_checkbox).performClick();
        next();
        assertEquals("female", activity.userProfile.getGender());
        assertTrue(activity.userProfile.isMother());
        assertTrue(page() instanceof HeightWeightFragment);
    }

    // M5: 50 px a unit on the rulers: 8500 -> 170 cm, 3250 -> 65 kg.
    @Test
    public void theRulerPage() {
        next();
        View rulers = page().getView();
        // Scrolling the ruler views is enough to update the height and weight texts; no touch
        // events are needed.
        rulers.findViewById(R.id.scaleView).scrollTo(8500, 0);
        rulers.findViewById(R.id.scaleView2).scrollTo(3250, 0);
        assertEquals("170 cm", Me.text(rulers, R.id.txt_height));
        assertEquals("65.0 kg", Me.text(rulers, R.id.txt_weight));
        next();
        // The profile takes the ruler values only when Next is pressed, so they are checked after
        // next().
        assertEquals(170f, activity.userProfile.getHeight(), 0.01f);
        assertEquals(65f, activity.userProfile.getWeight(), 0.01f);
        assertTrue(page() instanceof PhotoFragment);
    }

    // M6 and its branch: no Next without a nickname; the picked photo is cropped to 128x128.
    @Test
    public void thePhotoPage() {
        next();
        next();
        PhotoFragment photo = (PhotoFragment) page();
        EditText nickname = (EditText) photo.getView().findViewById(R.id.nickname);
        // Clearing the field is enough to disable Next; this rule is checked before any photo is
        // chosen.
        nickname.setText("");
        assertFalse(photo.getView().findViewById(R.id.next).isEnabled());

        String picked = new File(android.os.Environment.getExternalStorageDirectory(), "picked.jpg").getPath();
        ArrayList<String> result = new ArrayList<String>();
        result.add(picked);
        // Request code 2 with the selector's result list is handled as a chosen photo, and the
        // fragment answers it by starting a crop.
        photo.onActivityResult(2, Activity.RESULT_OK, new Intent().putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, result));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The picture is handed over as a content URI built through FileProvider, not as a file
        // path, which is why start empties the FileProvider cache.
        assertEquals("content", crop.getData().getScheme());
        assertEquals(128, crop.getIntExtra("outputX", 0));
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop's result carries no data; the fragment takes the picture from the output URI it
        // gave the crop.
        photo.onActivityResult(3, Activity.RESULT_OK, null);
        // The stored path is compared as a suffix because the URI only ends with it.
        assertTrue(cropped.toString().endsWith(activity.getSelectedImagePath()));

        nickname.setText("Annie");
        next();
        assertEquals("Annie", activity.userProfile.getNickname());
    }

    // With no app to crop, the picked photo is kept as it is.
    @Test
    public void withoutACropAppThePickedPhotoIsKept() {
        next();
        next();
        // With activity checking on, Robolectric throws ActivityNotFoundException when no activity
        // resolves an intent, so the crop request fails.
        shadowOf(activity.getApplication()).checkActivities(true);
        ArrayList<String> result = new ArrayList<String>();
        result.add(new File(android.os.Environment.getExternalStorageDirectory(), "picked.jpg").getPath());
        page().onActivityResult(2, Activity.RESULT_OK, new Intent().putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, result));
        // The fragment falls back to the picked file's own path.
        assertEquals(result.get(0), activity.getSelectedImagePath());
    }

    // M7: past the last page the profile and the photo go to the cloud; the result is 1112.
    @Test
    public void savingSendsTheProfileAndThePhoto() throws Exception {
        next();
        next();
        // A small file in the cache folder is set as the cropped image, so the save has a photo to
        // upload.
        File photo = new File(Me.context().getCacheDir(), "cropped.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        out.close();
        activity.setImagePath(photo.getPath());
        // Next on the last page starts the save.
        next();
        // The upload finishes off the main thread, and the activity finishing marks the end of the
        // save.
        Me.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(1112, shadowOf(activity).getResultCode());
        JSONObject member = server.profile(Me.gid).getJSONObject("runMemberProfile");
        // No nickname is typed in this test; the saved name is the one the photo page already
        // held.
        assertEquals("Ann", member.getString("name"));
        // Height and weight reach the server as text with two decimals, so 170f becomes "170.00".
        assertEquals("170.00", member.getString("height"));
        assertEquals("65.00", member.getString("weight"));
        assertNotNull(server.avatar(Me.gid));
        // The same profile is also kept in the local settings.
        DeviceInfo2 stored = Me.db().getSettings();
        assertEquals("Ann", stored.getNickname());
    }
}
