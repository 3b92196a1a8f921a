/*
 * One Robolectric test of background reading for catalogue peripheral 22 given the blood-pressure
 * values. Handing the peripheral to PassiveBluetoothManager is expected to request
 * BluetoothService. The test builds and starts that service itself, then waits until the listener
 * has a record and the server holds one for user-1.
 */
package com.belnovel.mobile.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.belnovel.mobile.record.Record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.RecordsServer;
import standin.StandInServer;
import standin.ble.BleDeviceStandIn;
import standin.ble.BleStandIn;

/**
 * A passive peripheral is read in the background: PassiveBluetoothManager starts BluetoothService, which reads the
 * device it finds, hands the reading to the PassiveBluetoothReceiver's listener and submits it to the records server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PassiveBluetoothTest
{
    @Test
    public void readsAPassivePeripheralInTheBackground() throws Exception
    {
        RecordsServer.install(StandInServer.start());
        BluetoothPeripheral peripheral = BluetoothReadingTest.startLibrary(22);
        BleStandIn standIn = BleStandIn.install(new BleDeviceStandIn(22, BluetoothReadingTest.values(BluetoothReadingTest.BP)));
        final List<Record> read = new ArrayList<>();
        // Only onSuccess collects; the other callbacks stay empty because the test looks only at
        // the records.
        PassiveBluetoothManager.BluetoothListener listener = new PassiveBluetoothManager.BluetoothListener()
        {
            public void onBackgroundScanStart(Set<BluetoothPeripheral> peripherals) { }

            public void onBackgroundScanStop() { }

            public void onPeripheralDiscovered(BluetoothPeripheral peripheral) { }

            public void onSuccess(BluetoothPeripheral peripheral, List<Record> records)
            {
                read.addAll(records);
            }

            public void onFail(BluetoothPeripheral peripheral, BluetoothPeripheralController.BluetoothError error) { }
        };
        PassiveBluetoothManager.getInstance().setBluetoothListener(listener);

        PassiveBluetoothManager.getInstance().setPassivePeripherals(Collections.singleton(peripheral));
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric records started services instead of running them, so the next
        // started-service intent is taken from the application and the service is created and
        // given its start command with flags 0 and start id 1.
        Robolectric.buildService(BluetoothService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        standIn.runUntil(() -> !read.isEmpty() && !RecordsServer.records("user-1").isEmpty(), 60);
        standIn.close();

        // 128 is the systolic value in BluetoothReadingTest.BP, so the server must have stored
        // what the device sent.
        assertEquals("128", RecordsServer.records("user-1").get(0).get("Systolic").getAsString());
    }
}
