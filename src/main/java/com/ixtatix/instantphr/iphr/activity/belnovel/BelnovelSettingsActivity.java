/*
 * Settings screen for connected devices, opened from the settings item of BelnovelHomeActivity's
 * menu. The up arrow returns to the devices home.
 */
package com.ixtatix.instantphr.iphr.activity.belnovel;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import ca.mywellnessfile.phr.R;

public class BelnovelSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_belnovel_settings);
        setTitle(R.string.title_belnovel_settings);
        //enable home as up
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
