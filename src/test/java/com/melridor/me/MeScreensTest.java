/*
 * Builds each screen the Me tab opens directly with Robolectric and checks its behaviour: linking
 * a QQ login, the stored medicine list, the about text and the customer-service mail. The linking
 * test needs a running AccountServer and a signed-in user from the Me helpers. stopServer shuts
 * that server down after each test, and tests that never set it skip the stop. QqSignIn outcomes
 * are scripted before the checkbox is clicked, so the sign-in result is fixed in advance.
 */
package com.melridor.me;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cloud.server.AccountServer;
import com.melridor.account.EntityRecord;
import com.melridor.bluetooth.pairing.DataSyncManager;
import com.melridor.contract.ContractHelper;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.CopyRightActivity;
import com.melridor.ui.activity.CustomerServiceActivity;
import com.melridor.ui.activity.DrugReminderActivity;
import com.melridor.ui.activity.OtherIntoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import qq.signin.QqSignIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** M9, N20, M11, M12: the screens the Me tab opens, as it starts them. */
@RunWith(RobolectricTestRunner.class)
public class MeScreensTest {

    /**
     * Set only by tests that need the account server; it stays null otherwise.
     */
    private AccountServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    // M9: QQ signs in, the link goes to the cloud, the box stays checked.
    @Test
    public void linkingQq() throws Exception {
        server = Me.server();
        Me.signIn(server, Me.ann(1));
        // acceptNext scripts the next sign-in to succeed with this open id and token.
        QqSignIn.acceptNext("qq-open-id", "qq-token", 7776000);
        OtherIntoActivity other = Robolectric.buildActivity(OtherIntoActivity.class).setup().get();
        final CheckBox qq = (CheckBox) other.findViewById(R.id.qq_checkbox);
        qq.performClick();
        // The link is read back from the server's list for Me.gid, and the box state is polled
        // separately. Both change after performClick has returned.
        Me.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.links(Me.gid).isEmpty();
            }
        });
        Me.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return qq.isChecked();
            }
        });
        // The stored login keeps the open id that was handed to acceptNext.
        assertEquals("qq-open-id", ContractHelper.getQqLogin(other).getString("openid"));
    }

    // M9 branch: a refused QQ sign-in leaves the box unchecked and says why.
    @Test
    public void aRefusedQqSignIn() {
        // The refusal is scripted with code -2 and a message, and that message is the text the
        // toast must show.
        QqSignIn.refuseNext(-2, "The user refused");
        OtherIntoActivity other = Robolectric.buildActivity(OtherIntoActivity.class).setup().get();
        CheckBox qq = (CheckBox) other.findViewById(R.id.qq_checkbox);
        qq.performClick();
        Me.idle();
        assertFalse(qq.isChecked());
        assertNull(ContractHelper.getQqLogin(other));
        assertEquals("The user refused", ShadowToast.getTextOfLatestToast());
    }

    // N20: the stored medicines; a row's button removes one, a name is added.
    @Test
    public void theMedicineList() {
        // Each medicine is an EntityRecord whose id is its name, saved through
        // DataSyncManager.saveConfig before the screen is built.
        for (String name : new String[]{"Aspirin", "VitC"}) {
            EntityRecord record = new EntityRecord();
            record.setId(name);
            new DataSyncManager().saveConfig(Me.context(), record);
        }
        DrugReminderActivity drugs = Robolectric.buildActivity(DrugReminderActivity.class).setup().get();
        ListView list = (ListView) drugs.findViewById(R.id.lv_drug_list);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        // Row 0's img_add button removes that row's medicine from both the list and the database,
        // which leaves VitC as the only row.
        adapter.getView(0, null, list).findViewById(R.id.img_add).performClick();
        assertEquals(1, adapter.getCount());
        assertEquals("VitC", adapter.getItem(0));
        assertNull(Me.db().getEntityRecord("Aspirin"));

        ((EditText) drugs.findViewById(R.id.et_drug_name)).setText("Iron");
        drugs.findViewById(R.id.btn_drug_add).performClick();
        assertEquals(2, adapter.getCount());
        assertEquals(2, Me.db().getEntityRecords().size());
    }

    // M11: About tells what the app is.
    @Test
    public void about() {
        CopyRightActivity about = Robolectric.buildActivity(CopyRightActivity.class).setup().get();
        assertTrue(Me.text(about.getWindow().getDecorView(), R.id.tv_copy_right).contains("Copyright"));
    }

    // M12: customer service writes to its mail address with its subject.
    @Test
    public void customerServiceMail() {
        CustomerServiceActivity service = Robolectric.buildActivity(CustomerServiceActivity.class).setup().get();
        assertEquals("support@melridor.example", Me.text(service.getWindow().getDecorView(), R.id.tv_customer_service_mail));
        service.findViewById(R.id.btn_customer_service_mail).performClick();
        // The started intent carries the mail intent under EXTRA_INTENT, so the mail's data and
        // subject are read from that inner intent.
        Intent mail = shadowOf(service).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@melridor.example", mail.getData().toString());
        assertEquals("MelriDor Fit: a question", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
