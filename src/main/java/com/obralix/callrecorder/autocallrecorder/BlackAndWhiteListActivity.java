/*
 * Edits one of two stored number lists, chosen once in onCreate from
 * PreferencesUtils.isRecordAllCallsType: the excluded list when every call is recorded, the
 * only-record list otherwise. Each add or remove writes straight to SQLController, and reload then
 * rebuilds the shown list from the database, so the screen never edits its list in memory.
 */
package com.obralix.callrecorder.autocallrecorder;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.obralix.callrecorder.R;
import com.obralix.callrecorder.database.SQLController;

import java.util.ArrayList;

/**
 * The number list the settings spinner chose: numbers never recorded while every call is recorded,
 * or the only numbers recorded otherwise. Adds a typed number, removes one per row.
 */
public class BlackAndWhiteListActivity extends SubScreenActivity {
    /**
     * The adapter's backing list; only reload changes it, and each change is followed by
     * notifyDataSetChanged.
     */
    private final ArrayList<String> numbers = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private EditText edtNumber;
    /**
     * Read once, so a preference changed elsewhere takes effect only when the screen is created
     * again.
     */
    private boolean recordAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_and_white_list);
        recordAll = PreferencesUtils.isRecordAllCallsType(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(recordAll ? R.string.excluded_list_new : R.string.some_numbers_list);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        edtNumber = findViewById(R.id.edt_number);
        adapter = new ArrayAdapter<String>(this, R.layout.item_number, R.id.tv_number, numbers) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                final String number = getItem(position);
                // Rows are recycled, so the click listener is set again on every bind to capture
                // the number at this position, not the one the row showed before.
                row.findViewById(R.id.btn_remove_number).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (recordAll) {
                            SQLController.getInstance(BlackAndWhiteListActivity.this).removeExcludeNumber(number);
                        } else {
                            SQLController.getInstance(BlackAndWhiteListActivity.this).removeOnlyRecordNumber(number);
                        }
                        reload();
                    }
                });
                return row;
            }
        };
        ((ListView) findViewById(R.id.list_numbers)).setAdapter(adapter);
        findViewById(R.id.btn_add_number).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = edtNumber.getText().toString().trim();
                // The input is trimmed first, so a blank or spaces-only entry shows a toast and
                // writes nothing.
                if (number.isEmpty()) {
                    showToast(R.string.msg_enter_number);
                    return;
                }
                if (recordAll) {
                    SQLController.getInstance(BlackAndWhiteListActivity.this).addExcludeNumber(number);
                } else {
                    SQLController.getInstance(BlackAndWhiteListActivity.this).addOnlyRecordNumber(number);
                }
                // The field is cleared after the write so the next number can be typed.
                edtNumber.setText("");
                reload();
            }
        });
        // Fills the list the first time; the adapter must exist before this runs, because reload
        // notifies it.
        reload();
    }

    private void reload() {
        numbers.clear();
        SQLController sql = SQLController.getInstance(this);
        numbers.addAll(recordAll ? sql.getExcludeNumberArr() : sql.getOnlyRecordNumberArr());
        adapter.notifyDataSetChanged();
    }
}
