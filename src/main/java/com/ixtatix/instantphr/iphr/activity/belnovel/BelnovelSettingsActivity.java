/*
 * Settings screen for connected devices, opened from the settings item of BelnovelHomeActivity's
 * menu. Its one switch turns background readings on and off: on, SessionManager is syncing and its
 * Bluetooth peripherals are handed to PassiveBluetoothManager, which reads them in the background;
 * off, an empty set stops that. The up arrow returns to the devices home.
 */
package com.ixtatix.instantphr.iphr.activity.belnovel;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import ca.mywellnessfile.phr.R;

import com.belnovel.mobile.ble.BluetoothPeripheral;
import com.belnovel.mobile.ble.PassiveBluetoothManager;
import com.ixtatix.instantphr.iphr.model.session.SessionManager;

import java.util.HashSet;

public class BelnovelSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_belnovel_settings);
        setTitle(R.string.title_belnovel_settings);
        //enable home as up
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Switch backgroundReadings = (Switch) findViewById(R.id.switchBackgroundReadings);
        backgroundReadings.setChecked(SessionManager.getInstance().isSyncing());
        backgroundReadings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SessionManager.getInstance().setSyncing(isChecked);
                PassiveBluetoothManager.getInstance().setPassivePeripherals(isChecked
                        ? SessionManager.getInstance().getBluetoothPeripherals()
                        : new HashSet<BluetoothPeripheral>());
            }
        });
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
