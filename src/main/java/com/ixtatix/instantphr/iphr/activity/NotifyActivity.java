/*
 * Turns a tapped notification into the matching results screen. It reads the record guid and
 * person hash from the launch intent, finds the stored account whose PHRPERSONHASH setting equals
 * that hash, and loads that account's details. It then finishes and opens ResultActivity for that
 * account and record.
 */
package com.ixtatix.instantphr.iphr.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.database.PhrDatabaseHelper;
import com.ixtatix.instantphr.iphr.model.ListItem;
import com.ixtatix.instantphr.iphr.model.ReadingDetails;

/**
 * <b>>NotifyActivity</b>
 *
 * <p>
 *     Activity to be displayed when a notification was clicked
 *     The user is navigated to the ResultActivity to view the results
 */
public class NotifyActivity extends AppCompatActivity {

    private static String TAG = NotifyActivity.class.getCanonicalName();
    protected int recordCount = 0;
    protected String dbHash = "";
    protected String recordGuid = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify);

        // Every extra is read as a String, including count, which is only logged.
        Intent notify = getIntent();
        if (notify != null) {
            recordGuid = notify.getStringExtra("rguid");
            dbHash = notify.getStringExtra("dphash");
            String countStr = notify.getStringExtra("count");
            Log.d(TAG, " recordId = " + recordGuid + " DbHash : " + dbHash + " count" + countStr);


            PhrDatabaseHelper dbHelper = PhrDatabaseHelper.getInstance(getApplicationContext());

            // First get the account based on the DbHash
            ListItem foundAccount = dbHelper.getAccountSettingByKeyValue("PHRPERSONHASH", dbHash);
            // isUnset marks a lookup that found no account for the hash; in that case the
            // screen closes without navigating.
            if(!foundAccount.isUnset()) {
                // Retrieve the ReadingDetails
                ReadingDetails selectedAccount = dbHelper.getAccount(foundAccount.getAccountId());
                Log.d(TAG, "Selected Account =" + selectedAccount.getSource());

                // Navigate to the ResultActivity and finish this one
                Intent results = new Intent(this, ResultActivity.class);
                // The settings row's position doubles as the account id, used both to load the
                // ReadingDetails above and as the AccountId extra.
                results.putExtra("AccountId", foundAccount.getAccountId());
                results.putExtra("Account", selectedAccount.getSource());
                results.putExtra("RecordId", recordGuid);
                // Finishing first keeps this screen off the back stack beneath ResultActivity.
                finish();
                startActivity(results);
            } else {
                finish();
            }
        } else
        {
            // No data provided, close the activity
            finish();
        }
    }
}
