/*
 * Shows a blocking screen while the device has no connection and offers two ways out of it.
 * Opening it records NONETWORK in AppConfig's shared connection state, and both buttons set
 * NETWORK_RECOVERED as they leave. Retry leaves only after AppConfig reports a live connection,
 * while Quit leaves at once and picks its target from the stored accounts. Back presses are
 * swallowed, so these two buttons are the only exits.
 */
package com.ixtatix.instantphr.iphr.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.database.AppConfig;
import com.ixtatix.instantphr.iphr.database.NetworkState;
import com.ixtatix.instantphr.iphr.database.PhrDatabaseHelper;

/**
 * <b>NoNetworkActivity </b>
 *
 * <p>
 * Activity that displays an alert to the user informing the network
 * is not available
 * </p>
 */
public class NoNetworkActivity extends AppCompatActivity {

    public final static String TAG = NoNetworkActivity.class.toString();

    public Button retryButton;
    public Button quitButton;
    public TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_network);
        // Use the custom title-only action bar layout
        getSupportActionBar().setCustomView(R.layout.mainappbartitleonlyactivity);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        titleView = findViewById(R.id.txtActionBarTitle);
        titleView.setText(R.string.title_activity_no_network);
        retryButton = findViewById(R.id.btnRetry);
        quitButton = findViewById(R.id.btnQuit);
        retryButton.setOnClickListener(retryListener);
        quitButton.setOnClickListener(quitListener);
        // The state stays NONETWORK until one of the button handlers below replaces it as it
        // leaves this screen.
        AppConfig.setConnectionState(NetworkState.NONETWORK);
    }

    /*
     * Back navigation is disabled on this screen
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.no_network, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action; every other item goes to the base
            // class.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private View.OnClickListener retryListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // If network not available toast will be shown otherwise its going to the SelectAccountActivity
            if (!AppConfig.isNetworkConnected(NoNetworkActivity.this)) {
                // Still offline: the screen stays open and only a long toast is shown, so the user
                // can press Retry again.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.title_nonetwork), Toast.LENGTH_LONG).show();
            } else {
                // Clears the current account in the shared AccountManager before leaving, so the
                // account list opens with no selection.
                AccountManager.getInstance().clear();
                Intent getAccounts = new Intent(NoNetworkActivity.this, SelectAccountActivity.class);
                // FORCED=1 goes to SelectAccountActivity; CLEAR_TOP drops activities stacked above
                // an existing instance of it instead of adding a second one on top.
                getAccounts.putExtra("FORCED", 1);
                getAccounts.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                finish();
                // finish() runs before startActivity, so this screen is not left under the account
                // list; the state change to NETWORK_RECOVERED follows the launch.
                startActivity(getAccounts);
                // Network recovered, reset the connection state
                AppConfig.setConnectionState(NetworkState.NETWORK_RECOVERED);
            }
        }
    };

    private View.OnClickListener quitListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Need to navigate to previous activity again
            Intent previousActivityIntent;

            PhrDatabaseHelper dbHelper = PhrDatabaseHelper.getInstance(NoNetworkActivity.this);

            // Any stored account means the account list opens with the same extra and flags as
            // Retry; an empty store sends the user to SetupProfileActivity with no extras or
            // flags.
            if (dbHelper.getAccountsWithProjectName().size() != 0) {
                previousActivityIntent = new Intent(NoNetworkActivity.this, SelectAccountActivity.class);
                previousActivityIntent.putExtra("FORCED", 1);
                previousActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                previousActivityIntent = new Intent(NoNetworkActivity.this, SetupProfileActivity.class);
            }
            // Quit leaves whether or not a connection exists and, unlike Retry, does not clear
            // AccountManager; the state is set to NETWORK_RECOVERED on both branches.
            finish();
            startActivity(previousActivityIntent);
            // Network recovered, reset the connection state
            AppConfig.setConnectionState(NetworkState.NETWORK_RECOVERED);
        }
    };

}
