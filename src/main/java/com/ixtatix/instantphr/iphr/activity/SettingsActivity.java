/*
 * Settings screen that lists the stored accounts and opens ViewAccountSettingActivity for the
 * tapped one, passing its sequence. The add-site action saves AccountManager state before starting
 * CodeInputActivity, which lets SelectAccountActivity's Cancel restore the earlier account. Only
 * accounts whose status is "PinPending" or "Pending" get a delete entry in the context menu. After
 * a delete, and on every restart, the list is reloaded from PhrDatabaseHelper and the adapter is
 * rebuilt.
 */
package com.ixtatix.instantphr.iphr.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.adapter2.AccountSettingAdapter;
import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.database.AppConfig;
import com.ixtatix.instantphr.iphr.database.PhrDatabaseHelper;
import com.ixtatix.instantphr.iphr.model.ReadingDetails;

import java.util.List;

public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = SettingsActivity.class.toString();
    /**
     * Context-menu positions index into this list, so it is replaced together with the adapter.
     */
    List<ReadingDetails> accounts;
    private AccountSettingAdapter listAdapter;

    private ListView accountListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        accountListView = (ListView) findViewById(R.id.listView);
        accounts = PhrDatabaseHelper.getInstance(this).getAccountsWithProjectName();
        registerForContextMenu(accountListView);
        listAdapter = new AccountSettingAdapter(this, accounts);
        accountListView.setAdapter(listAdapter);

        accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ReadingDetails details = (ReadingDetails) parent.getItemAtPosition(position);
                Intent intent = new Intent(SettingsActivity.this, ViewAccountSettingActivity.class);
                // "siteid" carries the account's sequence, which is the same key used to delete
                // its account row and settings.
                intent.putExtra("siteid",details.getSequence());
                startActivity(intent);
            }
        });
        // The up arrow is handled in onOptionsItemSelected as a plain back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.mnuAddSite) {
            // State is saved before leaving, so the earlier account can be brought back if adding
            // the site is cancelled.
            AccountManager.getInstance().saveState();
            Intent intent = new Intent(this, CodeInputActivity.class);
            intent.putExtra("select", 1);
            startActivity(intent);
            return true;
        }

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.listView) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Only accounts still in "PinPending" or "Pending" status get a header and a delete
            // item; for other accounts nothing is added.
            if(accounts.get(info.position).getUnit().compareTo("PinPending") == 0 || accounts.get(info.position).getUnit().compareTo("Pending") == 0) {
                menu.setHeaderTitle(accounts.get(info.position).getLabel());
                menu.add(getApplicationContext().getString(R.string.text_delete));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final AlertDialog.Builder builder = new AlertDialog.Builder( this)
                .setTitle(getApplicationContext().getString(R.string.title_dialog_confirm_delete))
                .setMessage(getApplicationContext().getString(R.string.text_dialog_confirm_delete_text))
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                        PhrDatabaseHelper phrDatabaseHelper = PhrDatabaseHelper.getInstance(SettingsActivity.this);
                        // Deletes both the account row and its settings by sequence. The list is
                        // then reloaded and the adapter rebuilt, so positions match the database
                        // again.
                        phrDatabaseHelper.deleteAccount(accounts.get(info.position).getSequence());
                        phrDatabaseHelper.deleteAccountSettingsForSite(accounts.get(info.position).getSequence());
                        accounts =  phrDatabaseHelper.getAccountsWithProjectName();
                        listAdapter = new AccountSettingAdapter(SettingsActivity.this, accounts);
                        accountListView.setAdapter(listAdapter);
                        listAdapter.notifyDataSetChanged();
                    }
                })
                .setNeutralButton(getApplicationContext().getString(R.string.cancel), null);

        builder.create().show();

        return true;
    }
    @Override
    protected void onRestart() {
        Log.d(TAG, "onRestart...");
        super.onRestart();
        // The screen is closed when another screen asked to exit or when no account is logged in.
        // The list is still reloaded below in either case.
        if(AppConfig.isExitRequested()) {
            finish();
        }

        if(!AccountManager.getInstance().isLoggedIn())
            finish();

        PhrDatabaseHelper phrDatabaseHelper =  PhrDatabaseHelper.getInstance(this);

        accounts = phrDatabaseHelper.getAccountsWithProjectName();

        listAdapter = new AccountSettingAdapter(this, accounts);
        accountListView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();

    }





}
