/*
 * Lists stored medicine names and adds new ones. onCreate fills drugNames with the ids of the
 * repository's entity records. The add button saves a new record and appends its name to the same
 * list the adapter shows.
 */
package com.melridor.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.melridor.account.EntityRecord;
import com.melridor.bluetooth.pairing.DataRepository;
import com.melridor.bluetooth.pairing.DataSyncManager;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.adapter.DrugListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The medicine reminders: the stored config records, one a medicine keyed by its name. A name is
 * added with saveConfig; DrugListAdapter's row button removes one (removeConfig).
 */
public class DrugReminderActivity extends BaseTitleActivity {

    /**
     * Shared with the adapter, so changes made here show after notifyDataSetChanged.
     */
    private final List<String> drugNames = new ArrayList<String>();
    private DrugListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_reminder);
        setTitle(getString(R.string.me_drug_title));

        for (EntityRecord record : new DataRepository().getEntityRecords(this)) {
            drugNames.add(record.getId());
        }
        adapter = new DrugListAdapter(drugNames, this);
        ((ListView) findViewById(R.id.lv_drug_list)).setAdapter(adapter);

        final EditText nameEdit = (EditText) findViewById(R.id.et_drug_name);
        findViewById(R.id.btn_drug_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEdit.getText().toString().trim();
                // Blank names and names already listed are ignored, so each name is saved once;
                // the match is exact and case-sensitive.
                if (name.isEmpty() || drugNames.contains(name)) return;
                EntityRecord record = new EntityRecord();
                record.setId(name);
                // The record holds only its id, which is the name.
                new DataSyncManager().saveConfig(DrugReminderActivity.this, record);
                drugNames.add(name);
                adapter.notifyDataSetChanged();
                // The field is cleared only after an add, so a rejected name stays in it.
                nameEdit.setText("");
            }
        });
    }
}
