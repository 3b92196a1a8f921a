/*
 * Lets the user start a reading either from a recently used peripheral or from a peripheral type,
 * for Bluetooth or OCR devices as chosen by the isBLE extra. onCreate loads the recent peripherals
 * for that mode from SessionManager. It also builds a deduplicated, sorted list of reading types
 * from the library's supported peripherals, and one PeripheralTypeAdapter shows both. Choosing a
 * type opens SelectPeripheralActivity. Choosing a recent peripheral stores it again and opens the
 * Bluetooth or VitalSnap flow directly. onResume refreshes the recents and closes the screen once
 * AppFlags.readingSubmitted is set.
 */
package com.ixtatix.instantphr.iphr.activity.belnovel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.AppFlags;
import com.ixtatix.instantphr.iphr.adapter.PeripheralTypeAdapter;
import com.ixtatix.instantphr.iphr.model.session.ReadingType;
import com.ixtatix.instantphr.iphr.model.session.SessionManager;
import com.ixtatix.instantphr.iphr.vitals.RecordComparator;
import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.ble.BluetoothPeripheral;
import com.belnovel.mobile.ocr.OCRPeripheral;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecentDevicesActivity extends AppCompatActivity {
    private static String tag = "RecentDevicesActivity";
    /**
     * The distinct reading types offered for the current mode, rebuilt on every onCreate.
     */
    public List<ReadingType> devices;
    private PeripheralTypeAdapter adapter;
    /**
     * Taken from the isBLE extra, default false. It selects which recents and which supported
     * peripherals are listed, and it is passed to every activity launched from here.
     */
    private boolean isBleMode;
    /**
     * This is the listener to handle the click listener for the entire peripheral.
     */
    private final PeripheralTypeAdapter.SelectionListener listener = new PeripheralTypeAdapter.SelectionListener() {
        @Override
        public void onTypeSelected(ReadingType type) {
            // Passes the chosen type and the mode on; SelectPeripheralActivity lists only
            // peripherals of that type.
            Intent intent = new Intent(RecentDevicesActivity.this, SelectPeripheralActivity.class);
            intent.putExtra("peripheral_type", type);
            intent.putExtra("isBLE", isBleMode);
            Log.d(tag, "Clicked " + type.name());
            startActivity(intent);
        }

        @Override
        public void onDeviceSelected(Peripheral peripheral) {
            // Stores the selection in SessionManager's recent peripherals for this mode before the
            // reading flow opens.
            SessionManager.getInstance().addPeripheral(peripheral, isBleMode);
            Intent intent = null;
            switch (peripheral.getConnectionType()) {
                // A recent Bluetooth peripheral opens BluetoothActivity in reading mode with
                // isPairing false, so pairing is skipped. OCR peripherals open the VitalSnap
                // instructions instead.
                case BT:
                    BluetoothPeripheral btperipheral = (BluetoothPeripheral) peripheral;
                    intent = new Intent(RecentDevicesActivity.this, BluetoothActivity.class);
                    intent.putExtra("peripheral", btperipheral);
                    intent.putExtra("isPairing", false);
                    intent.putExtra("isBLE", isBleMode);
                    break;
                case OCR:
                    intent = new Intent(RecentDevicesActivity.this, VitalSnapInstructionsActivity.class);
                    intent.putExtra("peripheral", peripheral);
                    intent.putExtra("isBLE", isBleMode);
                    break;
            }
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_devices);

        Intent intent = getIntent();
        isBleMode = intent.getBooleanExtra("isBLE", false);
        Log.d(tag, "IsBLEMode =" + isBleMode);

        RecyclerView peripheralList = (RecyclerView) findViewById(R.id.activity_select_peripheral_type_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        adapter = new PeripheralTypeAdapter(getApplicationContext());
        adapter.setListener(listener);
        List<Peripheral> pers = SessionManager.getInstance().getPeripherals(isBleMode);

        devices = new ArrayList<ReadingType>();
        adapter.setPeripherals(pers);

        // Several supported peripherals can map to one reading type; the contains check keeps each
        // type once, e.g. three peripherals of one type add a single entry.
        if (isBleMode) {

            List<BluetoothPeripheral> result = BluetoothPeripheral.getSupportedPeripherals();
            for (BluetoothPeripheral curr : result) {
                ReadingType type = ReadingType.fromPeripheralType(curr.getType());
                if (!devices.contains(type)) devices.add(type);
            }
        } else {

            List<OCRPeripheral> result = OCRPeripheral.getSupportedPeripherals();
            for (OCRPeripheral curr : result) {
                ReadingType type = ReadingType.fromPeripheralType(curr.getType());
                if (!devices.contains(type)) devices.add(type);
            }
        }

        // RecordComparator fixes the display order before the list reaches the adapter.
        Collections.sort(devices, new RecordComparator());
        adapter.setTypes(devices);


        if (peripheralList != null) {
            peripheralList.setLayoutManager(layoutManager);
            peripheralList.setAdapter(adapter);
        }
        // Set the title.
        setTitle("Add new device");
        //enable home as up
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // whenever we return to this activity we refresh the recent peripherals.
        if (adapter != null) {
            // The list built in onCreate may be stale after a selection added a peripheral
            // elsewhere, so it is reloaded from SessionManager on every resume.
            adapter.setPeripherals(SessionManager.getInstance().getPeripherals(isBleMode));
            adapter.notifyDataSetChanged();
        }

        // BluetoothActivity's success dialog sets this flag, so after a submission this screen
        // closes itself on the way back.
        if (AppFlags.readingSubmitted) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow behaves like back, returning to whatever opened this screen.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
