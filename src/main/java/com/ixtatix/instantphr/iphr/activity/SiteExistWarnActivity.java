/*
 * Shows a warning screen, reached when a site being added already exists, and offers three ways
 * out of it. Cancel restores the previously saved account and returns to the main screen. View
 * opens the account list marked as existing. Continue goes on to web registration. The cancel path
 * reads AccountManager's saved state, and when no state was saved it restarts account selection in
 * a fresh task instead. Back presses are ignored, so the user must pick one of the buttons.
 */
package com.ixtatix.instantphr.iphr.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.database.AppConfig;

public class SiteExistWarnActivity extends AppCompatActivity {

    protected Button cancelButton;
    protected Button continueButton;
    protected Button viewButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_exist_warn);

        getSupportActionBar().setCustomView(R.layout.mainappbartitleonlyactivity);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        cancelButton = (Button) findViewById(R.id.btnExistCancel);
        continueButton = (Button) findViewById(R.id.btnExistContinue);
        viewButton = (Button) findViewById(R.id.btnExistView);


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saved index, account and URL are all read before clearSavedState() runs.
                // Moving the clear earlier would leave load, setAccountInfo and setMenuXml
                // without the values they restore.
                if (AccountManager.getInstance().hasSavedState()){
                    finish();
                    AccountManager.getInstance().load(AccountManager.getInstance().getSavedIndex(), SiteExistWarnActivity.this, false);
                    AppConfig.setAccountInfo(AccountManager.getInstance().getSavedAccount());
                    AccountManager.getInstance().setMenuXml(AccountManager.getInstance().getSavedMenuXml());
                    AccountManager.getInstance().clearSavedState();
                    Intent mainIntent = new Intent(SiteExistWarnActivity.this, MainActivity.class);
                    mainIntent.putExtra("first", true);
                    // CLEAR_TOP pops any activities stacked above an existing MainActivity, so the
                    // restored account opens on a single main screen rather than a second copy.
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    SiteExistWarnActivity.this.startActivity(mainIntent);
                }else {
                    Intent mainIntent = new Intent(getApplicationContext(), SelectAccountActivity.class);
                    finish();
                    // NEW_TASK together with CLEAR_TASK discards the whole back stack, so
                    // SelectAccountActivity becomes the task root and nothing behind it can be
                    // returned to.
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    SiteExistWarnActivity.this.startActivity(mainIntent);
                }
            }
        });

        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity is not finished here, so leaving the account list comes back to
                // this warning.
                Intent mainIntent = new Intent(getApplicationContext(), SelectAccountActivity.class);
                mainIntent.putExtra("isExisting", true);
                SiteExistWarnActivity.this.startActivity(mainIntent);
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing before starting registration keeps this warning off the back stack, so
                // backing out of registration does not land here again.
                finish();
                Intent intent = new Intent(SiteExistWarnActivity.this, WebRegisterActivity.class);
                SiteExistWarnActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.site_exist_warn, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        return;
    }
}
