/*
 * Lists the library-supported peripherals of the one reading type passed in the intent, in a
 * two-column grid sorted by name. The list comes from the Bluetooth or the OCR catalogue depending
 * on isBLE. Picking a peripheral stores it in SessionManager's recents. It then launches the
 * Bluetooth flow, which pairs first when the peripheral requires it, or the VitalSnap instructions
 * for OCR devices.
 */
package com.ixtatix.instantphr.iphr.activity.belnovel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.AppFlags;
import com.ixtatix.instantphr.iphr.adapter.PeripheralAdapter;
import com.ixtatix.instantphr.iphr.model.session.ReadingType;
import com.ixtatix.instantphr.iphr.model.session.SessionManager;
import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.ble.BluetoothPeripheral;
import com.belnovel.mobile.ocr.OCRPeripheral;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectPeripheralActivity extends AppCompatActivity {

    /**
     * From the isBLE extra, default false. It chooses the catalogue and the recents list that a
     * selection is stored in.
     */
    private boolean isBle;
    private final PeripheralAdapter.OnPeripheralClickListener listener = new PeripheralAdapter.OnPeripheralClickListener() {
        @Override
        public void onPeripheralSelected(Peripheral peripheral) {
            // First add this peripheral to the recently used peripherals.
            SessionManager.getInstance().addPeripheral(peripheral, isBle);
            Intent intent = null;
            switch (peripheral.getConnectionType()) {
                case BT:
                    BluetoothPeripheral bluetoothPeripheral = (BluetoothPeripheral) peripheral;
                    intent = new Intent(SelectPeripheralActivity.this, BluetoothActivity.class);
                    intent.putExtra("peripheral", bluetoothPeripheral);
                    // isPairing follows requiresPairing, so a first use of a device that must pair
                    // starts in pairing mode; BluetoothActivity then relaunches itself to read.
                    intent.putExtra("isPairing", bluetoothPeripheral.requiresPairing());
                    break;
                case OCR:
                    intent = new Intent(SelectPeripheralActivity.this, VitalSnapInstructionsActivity.class);
                    intent.putExtra("peripheral", peripheral);
                    break;
            }
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_peripheral);

        Intent intent = getIntent();
        isBle = intent.getBooleanExtra("isBLE", false);
        // Requires the peripheral_type extra, because type is dereferenced below without a null
        // check.
        ReadingType type = (ReadingType) intent.getSerializableExtra("peripheral_type");

        RecyclerView peripheralList = (RecyclerView) findViewById(R.id.activity_select_peripheral_list);
        GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 2);
        PeripheralAdapter adapter = new PeripheralAdapter(getApplicationContext());
        adapter.setListener(listener);

        List<Peripheral> peripherals = new ArrayList<>();
        if (isBle) {
            peripherals.addAll(BluetoothPeripheral.getSupportedPeripherals());
        } else {
            peripherals.addAll(OCRPeripheral.getSupportedPeripherals());
        }

        List<Peripheral> matching = new ArrayList<>();
        for (Peripheral ph : peripherals) {
            // Keeps only peripherals whose type equals the requested type's peripheralType; e.g. a
            // catalogue of 10 with 3 of that type leaves 3.
            if (ph.getType() == type.peripheralType) matching.add(ph);
        }
        // Sorts ascending by name with compareTo, so every matching peripheral must have a
        // non-null name.
        Collections.sort(matching, new Comparator<Peripheral>() {
            @Override
            public int compare(Peripheral lhs, Peripheral rhs) {
                return compareNames(lhs, rhs);
            }

            public int compareNames(Peripheral lhs, Peripheral rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        adapter.setPeripherals(matching);
        if (peripheralList != null) {
            peripheralList.setLayoutManager(layoutManager);
            peripheralList.setAdapter(adapter);
        }

        // Set the title to the label of the peripheral type.
        setTitle(type.labelResId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home finishes this screen instead of navigating up, returning to the activity that
            // opened it.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a successful submission (the user saw the success dialog) close this screen.
        if (AppFlags.readingSubmitted) {
            finish();
        }
    }
}
